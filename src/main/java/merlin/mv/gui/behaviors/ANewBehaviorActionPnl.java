package merlin.mv.gui.behaviors;

public class ANewBehaviorActionPnl {
}

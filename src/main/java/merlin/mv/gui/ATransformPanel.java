package merlin.mv.gui;

public class ATransformPanel {
}

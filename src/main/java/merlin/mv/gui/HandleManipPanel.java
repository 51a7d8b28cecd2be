package merlin.mv.gui;

public class HandleManipPanel {
}

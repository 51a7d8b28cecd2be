package merlin.mv.gui;

public class VectorPanel {
}

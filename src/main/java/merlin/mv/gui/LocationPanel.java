package merlin.mv.gui;

public class LocationPanel {
}

package thunderheadeng.gui;

public class guiJFXFileChooser {
}

package thunderheadeng.gui;

public class guiJFXDirectoryChooser {
}

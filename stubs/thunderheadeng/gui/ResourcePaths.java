package thunderheadeng.gui;

public class ResourcePaths {
}

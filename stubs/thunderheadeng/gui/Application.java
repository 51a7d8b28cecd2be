package thunderheadeng.gui;

public abstract class Application {
}

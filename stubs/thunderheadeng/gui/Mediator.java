package thunderheadeng.gui;

public class Mediator {
}

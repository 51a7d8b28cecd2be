package thunderheadeng.gui;

public interface IAdditionalLogParams {
}

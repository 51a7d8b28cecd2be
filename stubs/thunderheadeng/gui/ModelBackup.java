package thunderheadeng.gui;

public class ModelBackup {
}

package merlin.actions;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.Version;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

/**
 * Shows the program's name, version and the Java runtime it runs on.
 */
public class AboutAction extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new AboutAction(), Intl.intl("&About...,-,About " + Version.NAME));

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The message is HTML so the dialog shows a bold name and line breaks. The nine %s take
        // the name, version, Java version and vendor, and the OS name, version and architecture,
        // in that order.
        String msg = String.format("<html><b>%s</b><br>%s %s<br><br>%s %s (%s)<br>%s %s %s</html>",
            Version.NAME, Intl.intl("Version"), Version.REVISION,
            Intl.intl("Java"), System.getProperty("java.version"), System.getProperty("java.vendor"),
            System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
        // The title is translated before formatting, so a translation must keep exactly one %s.
        JOptionPane.showMessageDialog(app.getActiveFrame(), msg, String.format(Intl.intl("About %s"), Version.NAME),
                                      JOptionPane.INFORMATION_MESSAGE, guiUtil.loadMerlinIcon("pathfinderSplash2.png"));
    }
}

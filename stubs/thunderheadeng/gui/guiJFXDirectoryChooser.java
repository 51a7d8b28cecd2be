// Replacement for the maker's library class thunderheadeng.gui.guiJFXDirectoryChooser (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;

import javax.swing.JFileChooser;

/** Folder chooser, shown with Swing's JFileChooser. Returns null when cancelled or without a display. */
public class guiJFXDirectoryChooser
{
    private final String d_initialDir;
    private final String d_title;
    private Component d_parent;

    /**
     * @param initialDir folder shown first, or null
     * @param title      dialog title; null or empty for the standard one
     */
    public guiJFXDirectoryChooser(String initialDir, String title)
    {
        d_initialDir = initialDir;
        d_title = title;
    }

    /** Lets the user pick a folder; @return it, or null */
    public File showDirDialog()
    {
        if (GraphicsEnvironment.isHeadless())
            return null;
        File dir = d_initialDir == null || d_initialDir.isEmpty() ? null : new File(d_initialDir);
        while (dir != null && !dir.isDirectory())
            dir = dir.getParentFile();
        JFileChooser fc = new JFileChooser(dir);
        fc.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);
        if (d_title != null && !d_title.isEmpty())
            fc.setDialogTitle(d_title);
        if (d_initialDir != null && !d_initialDir.isEmpty())
            fc.setSelectedFile(new File(d_initialDir));
        Component parent = d_parent;
        if (parent == null && Application.getApp() != null)
            parent = Application.getApp().getActiveFrame();
        if (fc.showDialog(parent, "Select Folder") != JFileChooser.APPROVE_OPTION)
            return null;
        return fc.getSelectedFile();
    }
}

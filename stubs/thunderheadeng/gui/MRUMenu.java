// Replacement for the maker's library class thunderheadeng.gui.MRUMenu (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

/**
 * Menu of the most recently used files, newest first: "1 name", "2 name", ... (the full path as
 * tooltip). Choosing one calls the open callback with its path. The list can be kept in properties.
 */
public class MRUMenu extends JMenu
{
    private static final long serialVersionUID = 1L;

    private final int d_maxFiles;
    private final List<String> d_files = new ArrayList<>();
    private Consumer<String> d_onOpen;

    public MRUMenu(String title, int maxFiles, Consumer<String> onOpen)
    {
        super(title);
        d_maxFiles = Math.max(1, maxFiles);
        d_onOpen = onOpen;
        rebuild();
    }

    /** Puts the file first (moving it up if it is already there). */
    public void addFile(String path)
    {
        if (path == null || path.isEmpty())
            return;
        String abs = new File(path).getAbsolutePath();
        d_files.removeIf(p -> p.equals(abs));
        d_files.add(0, abs);
        while (d_files.size() > d_maxFiles)
            d_files.remove(d_files.size() - 1);
        rebuild();
    }

    public void removeFile(String path)
    {
        if (path == null)
            return;
        String abs = new File(path).getAbsolutePath();
        if (d_files.removeIf(p -> p.equals(abs)))
            rebuild();
    }

    /** Reads the list stored under keyPrefix0, keyPrefix1, ... */
    public void load(Properties props, String keyPrefix)
    {
        d_files.clear();
        for (int i = 0; i < d_maxFiles; i++) {
            String p = props.getProperty(keyPrefix + i);
            if (p == null)
                break;
            if (!p.isEmpty() && !d_files.contains(p))
                d_files.add(p);
        }
        rebuild();
    }

    /** Stores the list under keyPrefix0, keyPrefix1, ... */
    public void store(Properties props, String keyPrefix)
    {
        for (int i = 0; i < d_maxFiles; i++)
            props.remove(keyPrefix + i);
        for (int i = 0; i < d_files.size(); i++)
            props.setProperty(keyPrefix + i, d_files.get(i));
    }

    private void rebuild()
    {
        removeAll();
        for (int i = 0; i < d_files.size(); i++) {
            String path = d_files.get(i);
            JMenuItem item = new JMenuItem((i + 1) + " " + new File(path).getName());
            if (i < 9)
                item.setMnemonic('1' + i);
            item.setToolTipText(path);
            item.addActionListener(e -> {
                if (d_onOpen != null)
                    d_onOpen.accept(path);
            });
            add(item);
        }
        setEnabled(!d_files.isEmpty());
    }
}

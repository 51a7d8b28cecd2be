// Replacement for the maker's library class thunderheadeng.gui.guiJFXFileChooser (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import javafx.stage.FileChooser.ExtensionFilter;

/**
 * File chooser taking JavaFX extension filters, shown with Swing's JFileChooser (the JavaFX toolkit
 * is not used): each filter becomes a FileNameExtensionFilter of its extensions ("*.pth" -> "pth").
 * Returns null when cancelled, or when there is no display.
 */
public class guiJFXFileChooser
{
    private static final Logger LOGGER = Logger.getLogger(guiJFXFileChooser.class.getName());

    private final String d_initialFileName;
    private final String d_initialDir;
    private final String d_title;
    private final boolean d_allSupportedFilter;
    private final boolean d_allFilesFilter;
    private final boolean d_appendExtension;
    private final List<ExtensionFilter> d_filters;
    private Component d_parent;

    /**
     * @param initialFileName    file name (or path) offered first, or null
     * @param initialDir         folder shown first, or null for the working folder
     * @param title              dialog title, or null for the standard one
     * @param allSupportedFilter whether to offer a filter of all the filters' extensions together (chosen first)
     * @param allFilesFilter     whether to offer "All Files"
     * @param appendExtension    when saving, whether a name without extension gets the chosen filter's
     * @param filters            the filters, in order
     */
    public guiJFXFileChooser(String initialFileName, String initialDir, String title,
                             boolean allSupportedFilter, boolean allFilesFilter, boolean appendExtension,
                             ExtensionFilter... filters)
    {
        d_initialFileName = initialFileName;
        d_initialDir = initialDir;
        d_title = title;
        d_allSupportedFilter = allSupportedFilter;
        d_allFilesFilter = allFilesFilter;
        d_appendExtension = appendExtension;
        d_filters = filters == null ? List.of() : Arrays.asList(filters);
    }

    /** Same as the other constructor, with the filters in a collection. */
    public guiJFXFileChooser(String initialFileName, String initialDir, String title,
                             boolean allSupportedFilter, boolean allFilesFilter, boolean appendExtension,
                             java.util.Collection<? extends ExtensionFilter> filters)
    {
        this(initialFileName, initialDir, title, allSupportedFilter, allFilesFilter, appendExtension,
             filters == null ? new ExtensionFilter[0] : filters.toArray(new ExtensionFilter[0]));
    }

    /** The window the dialog is shown over (by default the application's active frame). */
    public void setParent(Component parent)
    {
        d_parent = parent;
    }

    /** Lets the user pick a file to open; @return it, or null */
    public File showOpenDialog()
    {
        JFileChooser fc = newChooser(false);
        if (fc == null)
            return null;
        if (fc.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION)
            return null;
        return fc.getSelectedFile();
    }

    /** Lets the user pick files to open; @return them, or null */
    public List<File> showOpenMultipleDialog()
    {
        JFileChooser fc = newChooser(false);
        if (fc == null)
            return null;
        fc.setMultiSelectionEnabled(true);
        if (fc.showOpenDialog(parent()) != JFileChooser.APPROVE_OPTION)
            return null;
        File[] files = fc.getSelectedFiles();
        if (files == null || files.length == 0)
            return fc.getSelectedFile() == null ? null : List.of(fc.getSelectedFile());
        return new ArrayList<>(Arrays.asList(files));
    }

    /** Lets the user pick a file to save to (asking before an existing file is replaced); @return it, or null */
    public File showSaveDialog()
    {
        JFileChooser fc = newChooser(true);
        if (fc == null)
            return null;
        while (true) {
            if (fc.showSaveDialog(parent()) != JFileChooser.APPROVE_OPTION)
                return null;
            File f = fc.getSelectedFile();
            if (f == null)
                return null;
            if (d_appendExtension && f.getName().indexOf('.') < 0) {
                String ext = firstExtension(fc.getFileFilter());
                if (ext != null)
                    f = new File(f.getParentFile(), f.getName() + "." + ext);
            }
            if (f.exists()) {
                int opt = JOptionPane.showConfirmDialog(parent(), f.getName() + " already exists.\nDo you want to replace it?",
                                                        "Confirm Save As", JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                if (opt != JOptionPane.YES_OPTION)
                    continue;
            }
            return f;
        }
    }

    private Component parent()
    {
        if (d_parent != null)
            return d_parent;
        Application app = Application.getApp();
        return app != null ? app.getActiveFrame() : null;
    }

    private JFileChooser newChooser(boolean save)
    {
        if (GraphicsEnvironment.isHeadless()) {
            LOGGER.warning("No display: cannot ask for a file");
            return null;
        }
        File dir = null;
        if (d_initialDir != null && !d_initialDir.isEmpty()) {
            dir = new File(d_initialDir);
            if (dir.isFile())
                dir = dir.getParentFile();
        }
        if (dir == null || !dir.isDirectory()) {
            Application app = Application.getApp();
            dir = new File(app != null ? app.getWorkingDir() : System.getProperty("user.dir"));
        }
        JFileChooser fc = new JFileChooser(dir);
        if (d_title != null)
            fc.setDialogTitle(d_title);
        fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
        fc.setAcceptAllFileFilterUsed(false);

        List<FileNameExtensionFilter> swingFilters = new ArrayList<>();
        Set<String> allExts = new LinkedHashSet<>();
        boolean anyAllFiles = false;
        for (ExtensionFilter xf : d_filters) {
            List<String> exts = extensions(xf);
            if (exts.isEmpty()) {
                anyAllFiles = true;
                continue;
            }
            allExts.addAll(exts);
            swingFilters.add(new FileNameExtensionFilter(xf.getDescription(), exts.toArray(new String[0])));
        }
        FileFilter first = null;
        if (d_allSupportedFilter && swingFilters.size() > 1 && !save) {
            FileNameExtensionFilter all = new FileNameExtensionFilter("All Supported Files", allExts.toArray(new String[0]));
            fc.addChoosableFileFilter(all);
            first = all;
        }
        for (FileNameExtensionFilter f : swingFilters) {
            fc.addChoosableFileFilter(f);
            if (first == null)
                first = f;
        }
        if (d_allFilesFilter || anyAllFiles || swingFilters.isEmpty()) {
            fc.setAcceptAllFileFilterUsed(true);
            if (first == null)
                first = fc.getAcceptAllFileFilter();
        }
        if (first != null)
            fc.setFileFilter(first);

        if (d_initialFileName != null && !d_initialFileName.isEmpty()) {
            File init = new File(d_initialFileName);
            if (!init.isAbsolute())
                init = new File(dir, d_initialFileName);
            fc.setSelectedFile(init);
        }
        return fc;
    }

    /** The extensions of a JavaFX filter without "*." ("*.*" or "*" give none, meaning all files). */
    static List<String> extensions(ExtensionFilter xf)
    {
        List<String> exts = new ArrayList<>();
        for (String e : xf.getExtensions()) {
            String s = e.trim();
            if (s.startsWith("*"))
                s = s.substring(1);
            if (s.startsWith("."))
                s = s.substring(1);
            if (s.isEmpty() || s.equals("*"))
                continue;
            exts.add(s);
        }
        return exts;
    }

    private static String firstExtension(FileFilter f)
    {
        if (f instanceof FileNameExtensionFilter) {
            String[] exts = ((FileNameExtensionFilter) f).getExtensions();
            if (exts.length > 0)
                return exts[0];
        }
        return null;
    }
}

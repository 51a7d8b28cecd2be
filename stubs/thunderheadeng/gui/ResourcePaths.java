// Replacement for the maker's library class thunderheadeng.gui.ResourcePaths (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * An ordered list of folders in which resources (documents, libraries, images) are searched.
 * Relative folders are taken from the application's install folder ("" is the install folder
 * itself).
 */
public class ResourcePaths
{
    private final Application d_app;
    private final List<String> d_dirs = new ArrayList<>();

    public ResourcePaths(Application app, String... dirs)
    {
        d_app = app;
        for (String d : dirs)
            addDir(d);
    }

    /** Adds a folder to search (after those already there). */
    public void addDir(String dir)
    {
        if (dir != null && !d_dirs.contains(dir))
            d_dirs.add(dir);
    }

    /** The folders, resolved, in search order. */
    public List<File> getDirs()
    {
        List<File> result = new ArrayList<>();
        for (String d : d_dirs)
            result.add(resolve(d));
        return result;
    }

    private File resolve(String dir)
    {
        File f = new File(dir);
        if (f.isAbsolute())
            return f;
        String base = d_app != null ? d_app.getInstallDir() : System.getProperty("user.dir");
        return dir.isEmpty() ? new File(base) : new File(base, dir);
    }

    /** The first existing file of the relative path in the folders, or null. */
    public File find(String path)
    {
        if (path == null)
            return null;
        File p = new File(path);
        if (p.isAbsolute())
            return p.exists() ? p : null;
        for (File dir : getDirs()) {
            File f = new File(dir, path);
            if (f.exists())
                return f;
        }
        return null;
    }
}

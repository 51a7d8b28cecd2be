// Replacement for the maker's library class thunderheadeng.io.IOUtil (not served by any registry), written from its callers.
package thunderheadeng.io;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;

/** File helpers. */
public final class IOUtil
{
    private IOUtil()
    {
    }

    /** A buffered writer that writes {@code file} (replacing it) in UTF-8. */
    public static PrintWriter newPrintWriterUTF8(File file) throws IOException
    {
        return new PrintWriter(new BufferedWriter(
            new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)));
    }

    /** A buffered writer that writes the file named {@code filename} (replacing it) in UTF-8. */
    public static PrintWriter newPrintWriterUTF8(String filename) throws IOException
    {
        return newPrintWriterUTF8(new File(filename));
    }

    /**
     * Resolves {@code path} against {@code relativeTo}: an absolute path is returned as it is, a
     * relative one is taken relative to the directory holding {@code relativeTo} when
     * {@code relativeToIsFile}, else relative to {@code relativeTo} itself. Returns null for a
     * null or empty path.
     */
    public static File resolvePath(String path, File relativeTo, boolean relativeToIsFile)
    {
        if (path == null || path.isEmpty())
        {
            return null;
        }
        File file = new File(path);
        if (file.isAbsolute() || relativeTo == null)
        {
            return file;
        }
        File dir = relativeToIsFile ? relativeTo.getAbsoluteFile().getParentFile() : relativeTo;
        if (dir == null)
        {
            return file;
        }
        return new File(dir, path).toPath().normalize().toFile();
    }
}

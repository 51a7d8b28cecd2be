// Replacement for the maker's library class thunderheadeng.io.FilenameManager (not served by any registry), written from its callers.
package thunderheadeng.io;

import java.io.File;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Set;

/** Helpers for file names: making names safe to use as file names, extensions, relative paths. */
public final class FilenameManager
{
    /** Characters not allowed in file names on common file systems. */
    private static final String ILLEGAL_CHARS = "\\/:*?\"<>|";

    /** Device names Windows does not allow as file names, with or without extension. */
    private static final Set<String> RESERVED_NAMES = Set.of(
        "CON", "PRN", "AUX", "NUL",
        "COM1", "COM2", "COM3", "COM4", "COM5", "COM6", "COM7", "COM8", "COM9",
        "LPT1", "LPT2", "LPT3", "LPT4", "LPT5", "LPT6", "LPT7", "LPT8", "LPT9");

    private FilenameManager()
    {
    }

    /**
     * Turns {@code name} into a name usable as a file or directory name: characters not allowed in
     * file names and control characters become '_', surrounding blanks and trailing dots are
     * removed, and a reserved device name gets a '_' appended to its base. A name that is already usable is
     * returned unchanged.
     */
    public static String formatFilename(String name)
    {
        if (name == null)
        {
            return null;
        }
        StringBuilder sb = new StringBuilder(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            sb.append(c < 32 || c == 127 || ILLEGAL_CHARS.indexOf(c) >= 0 ? '_' : c);
        }
        String result = sb.toString().strip();
        int end = result.length();
        while (end > 0 && result.charAt(end - 1) == '.')
        {
            end--;
        }
        result = result.substring(0, end).strip();
        String[] parts = splitFilename(result);
        if (RESERVED_NAMES.contains(parts[0].toUpperCase(Locale.ROOT)))
        {
            result = parts[0] + "_" + (parts[1].isEmpty() ? "" : "." + parts[1]);
        }
        return result;
    }

    /**
     * Splits a file name into the part before the last '.' and the extension after it (without
     * the dot). A name without extension, or whose only dot is its first character, gives an empty
     * extension.
     */
    public static String[] splitFilename(String name)
    {
        int sep = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
        int dot = name.lastIndexOf('.');
        if (dot <= sep + 1)
        {
            return new String[] { name, "" };
        }
        return new String[] { name.substring(0, dot), name.substring(dot + 1) };
    }

    /** The extension (without the dot) of the file named by {@code path}, or "" if it has none. */
    public static String getExtension(String path)
    {
        return splitFilename(new File(path).getName())[1];
    }

    /**
     * The path of {@code file} relative to {@code base}: to the directory holding {@code base}
     * when {@code baseIsFile}, else to {@code base} itself. When no relative path exists (other
     * drive or root), the absolute path of {@code file} is returned; null when {@code file} is
     * null.
     */
    public static String getRelativeFilename(File base, File file, boolean baseIsFile)
    {
        if (file == null)
        {
            return null;
        }
        Path target = file.getAbsoluteFile().toPath().normalize();
        if (base == null)
        {
            return target.toString();
        }
        File dir = baseIsFile ? base.getAbsoluteFile().getParentFile() : base.getAbsoluteFile();
        if (dir == null)
        {
            return target.toString();
        }
        Path from = dir.toPath().normalize();
        if (from.getRoot() == null || !from.getRoot().equals(target.getRoot()))
        {
            return target.toString();
        }
        try
        {
            return from.relativize(target).toString();
        }
        catch (IllegalArgumentException e)
        {
            return target.toString();
        }
    }
}

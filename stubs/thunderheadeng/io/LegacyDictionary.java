// Replacement for the maker's library class thunderheadeng.io.LegacyDictionary (not served by any registry), written from its callers.
package thunderheadeng.io;

import java.lang.reflect.Array;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Maps class names found in files of older versions to the classes that now read them. An entry
 * "before version V, class name N is read by class C" applies to files of a version below V; when
 * several entries for a name apply, the one with the lowest version wins, being the closest to the
 * file's own version.
 */
public class LegacyDictionary
{
    private final int d_fileVersion;
    private final Map<String, TreeMap<Integer, Class<?>>> d_entries = new HashMap<>();

    /** @param fileVersion the version of the file being read */
    public LegacyDictionary(int fileVersion)
    {
        d_fileVersion = fileVersion;
    }

    /** Files of a version below {@code version} name {@code clazz} as {@code legacyName}. */
    public void addLegClass(int version, String legacyName, Class<?> clazz)
    {
        d_entries.computeIfAbsent(legacyName, k -> new TreeMap<>()).put(version, clazz);
    }

    /**
     * The class that reads the class named {@code name} (as written by
     * {@link Class#getName()}, arrays included) in a file of this dictionary's version, or null when
     * no entry applies.
     */
    public Class<?> resolveClass(String name)
    {
        int dims = 0;
        while (dims < name.length() && name.charAt(dims) == '[')
        {
            dims++;
        }
        if (dims > 0)
        {
            // arrays: "[[Lpkg.Name;" holds elements of class pkg.Name
            if (!name.startsWith("L", dims) || !name.endsWith(";"))
            {
                return null;
            }
            Class<?> elem = resolveClass(name.substring(dims + 1, name.length() - 1));
            if (elem == null)
            {
                return null;
            }
            return Array.newInstance(elem, new int[dims]).getClass();
        }
        TreeMap<Integer, Class<?>> versions = d_entries.get(name);
        if (versions == null)
        {
            return null;
        }
        Map.Entry<Integer, Class<?>> entry = versions.higherEntry(d_fileVersion);
        return entry == null ? null : entry.getValue();
    }
}

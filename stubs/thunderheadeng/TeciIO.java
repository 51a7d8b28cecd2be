// Replacement for the maker's library class thunderheadeng.TeciIO (not served by any registry), written from its callers.
package thunderheadeng;

import java.io.IOException;
import java.io.ObjectStreamClass;

import thunderheadeng.io.LegacyDictionary;

/**
 * Reading support for the library's own classes in saved files: a file records the library
 * version it was written with, and classes of the library whose stored form changed since are
 * read by their legacy counterparts in {@code thunderheadeng.legacy.v<N>} (the form they had
 * before library version N).
 */
public class TeciIO
{
    /** Library classes whose stored form changed: (version of the change, class name). */
    private static final Object[][] CHANGED_CLASSES = {
        { 10, "thunderheadeng.scene3d.geom.DefMaterial" },
        { 17, "thunderheadeng.geometry.nmt.Model" },
    };

    private final LegacyDictionary d_dictionary;

    /** @param version the library version the file being read was written with */
    public TeciIO(int version)
    {
        d_dictionary = new LegacyDictionary(version);
        for (Object[] change : CHANGED_CLASSES)
        {
            int changedIn = (Integer) change[0];
            String name = (String) change[1];
            if (version < changedIn)
            {
                Class<?> legacy = findClass(legacyName(changedIn, name));
                if (legacy != null)
                {
                    d_dictionary.addLegClass(changedIn, name, legacy);
                }
            }
        }
    }

    /**
     * The class that reads the stored class {@code osc} in a file of this version, or null when
     * the stored class is read by itself.
     */
    public Class<?> resolveClass(ObjectStreamClass osc) throws IOException, ClassNotFoundException
    {
        return d_dictionary.resolveClass(osc.getName());
    }

    /**
     * The object to use for {@code obj} just read from the stream. The library replaces none of
     * its objects: legacy objects are kept as read, for the application to convert (as it does
     * with legacy materials), so {@code obj} itself is returned.
     */
    public Object resolveObject(Object obj) throws IOException
    {
        return obj;
    }

    private static String legacyName(int changedIn, String name)
    {
        return "thunderheadeng.legacy.v" + changedIn + name.substring("thunderheadeng".length());
    }

    private static Class<?> findClass(String name)
    {
        try
        {
            return Class.forName(name, false, TeciIO.class.getClassLoader());
        }
        catch (ClassNotFoundException | LinkageError e)
        {
            return null;
        }
    }
}

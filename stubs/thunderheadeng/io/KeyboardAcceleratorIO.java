// Replacement for the maker's library class thunderheadeng.io.KeyboardAcceleratorIO (not served by any registry), written from its callers.
package thunderheadeng.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.KeyStroke;

/**
 * Reads and writes the user's keyboard accelerators (key bindings of actions).
 * <p>
 * The file is a properties file: one line per action, keyed by the action's id, whose value lists
 * the action's key strokes separated by ';' in the form {@link KeyStroke#getKeyStroke(String)}
 * reads (for example {@code ctrl pressed C}); the first is the action's
 * {@link Action#ACCELERATOR_KEY}, the others its {@code AcceleratorKey1}, {@code AcceleratorKey2},
 * ... values. The value {@code none} means the action has no key.
 */
public final class KeyboardAcceleratorIO
{
    private static final Logger LOGGER = Logger.getLogger(KeyboardAcceleratorIO.class.getName());

    /** Action value key prefix of the additional accelerators (AcceleratorKey1, ...). */
    private static final String EXTRA_ACCELERATOR_KEY = "AcceleratorKey";

    private static final String NONE = "none";

    /** What an application supplies: where its bindings are kept and which actions have them. */
    public interface IHelper
    {
        /** The file holding the key bindings. */
        File getAcceleratorsFile();

        /** The actions whose keys can be bound, by a stable id. */
        Map<String, ? extends Action> getActions();
    }

    private KeyboardAcceleratorIO()
    {
    }

    /**
     * Sets the keys of the helper's actions from its file. Actions missing from the file, and all
     * actions when there is no file, keep their keys. A file that cannot be read is logged.
     */
    public static void loadHotKeys(IHelper helper)
    {
        File file = helper.getAcceleratorsFile();
        if (file == null || !file.isFile())
        {
            return;
        }
        Properties props = new Properties();
        try (InputStream in = Files.newInputStream(file.toPath()))
        {
            props.load(in);
        }
        catch (IOException | IllegalArgumentException e)
        {
            LOGGER.log(Level.WARNING, "Could not read keyboard accelerators from " + file, e);
            return;
        }
        for (Map.Entry<String, ? extends Action> entry : helper.getActions().entrySet())
        {
            String value = props.getProperty(entry.getKey());
            if (value != null)
            {
                setKeys(entry.getValue(), parseKeys(entry.getKey(), value));
            }
        }
    }

    /** Writes the keys of all the helper's actions to its file. Failure is logged. */
    public static void exportHotKeys(IHelper helper)
    {
        File file = helper.getAcceleratorsFile();
        if (file == null)
        {
            return;
        }
        Properties props = new Properties();
        for (Map.Entry<String, ? extends Action> entry : new TreeMap<>(helper.getActions()).entrySet())
        {
            props.setProperty(entry.getKey(), formatKeys(getKeys(entry.getValue())));
        }
        try
        {
            File dir = file.getAbsoluteFile().getParentFile();
            if (dir != null)
            {
                Files.createDirectories(dir.toPath());
            }
            try (OutputStream out = Files.newOutputStream(file.toPath()))
            {
                props.store(out, "Keyboard accelerators");
            }
        }
        catch (IOException e)
        {
            LOGGER.log(Level.WARNING, "Could not write keyboard accelerators to " + file, e);
        }
    }

    private static List<KeyStroke> getKeys(Action action)
    {
        List<KeyStroke> keys = new ArrayList<>();
        keys.add((KeyStroke) action.getValue(Action.ACCELERATOR_KEY));
        for (int i = 1; action.getValue(EXTRA_ACCELERATOR_KEY + i) instanceof KeyStroke key; i++)
        {
            keys.add(key);
        }
        return keys;
    }

    private static void setKeys(Action action, List<KeyStroke> keys)
    {
        action.putValue(Action.ACCELERATOR_KEY, keys.isEmpty() ? null : keys.get(0));
        int i = 1;
        for (; i < keys.size(); i++)
        {
            action.putValue(EXTRA_ACCELERATOR_KEY + i, keys.get(i));
        }
        for (; action.getValue(EXTRA_ACCELERATOR_KEY + i) != null; i++)
        {
            action.putValue(EXTRA_ACCELERATOR_KEY + i, null);
        }
    }

    private static String formatKeys(List<KeyStroke> keys)
    {
        List<String> parts = new ArrayList<>();
        for (KeyStroke key : keys)
        {
            if (key != null)
            {
                parts.add(key.toString());
            }
        }
        return parts.isEmpty() ? NONE : String.join("; ", parts);
    }

    private static List<KeyStroke> parseKeys(String id, String value)
    {
        List<KeyStroke> keys = new ArrayList<>();
        if (value.isBlank() || value.strip().equalsIgnoreCase(NONE))
        {
            return keys;
        }
        for (String part : value.split(";"))
        {
            KeyStroke key = KeyStroke.getKeyStroke(part.strip());
            if (key != null)
            {
                keys.add(key);
            }
            else
            {
                LOGGER.warning(String.format("Ignoring unknown key \"%s\" for \"%s\".", part.strip(), id));
            }
        }
        return keys;
    }
}

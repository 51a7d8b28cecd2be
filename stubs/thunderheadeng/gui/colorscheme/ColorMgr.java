// Replacement for the maker's library class thunderheadeng.gui.colorscheme.ColorMgr (not served by any registry), written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import thunderheadeng.util.IPropertySet;

/**
 * Keeps the color schemes and the current one; the colors of the program are those of the current
 * scheme. Listeners hear when they change. The schemes (their colors) and the current scheme's
 * name can be kept in properties ({@link #store}, {@link #load}).
 */
public class ColorMgr
{
    /** Key of the current scheme's name in the properties. */
    public static final String KEY_CURRENT = "ColorScheme.current";
    /** Prefix of the schemes' keys in the properties: ColorScheme.N.name and ColorScheme.N.&lt;key&gt;. */
    public static final String KEY_PREFIX = "ColorScheme.";

    private final List<ColorScheme> d_schemes = new ArrayList<>();
    private final List<ColorChangedListener> d_listeners = new ArrayList<>();
    private final Runnable d_schemeListener = this::fireCurrentChanged;
    private ColorScheme d_current;

    public void addScheme(ColorScheme scheme)
    {
        if (!d_schemes.contains(scheme))
            d_schemes.add(scheme);
    }

    /** Removes the scheme of the name; the first remaining one becomes current if it was. */
    public void removeScheme(String name)
    {
        ColorScheme s = getScheme(name);
        if (s == null)
            return;
        d_schemes.remove(s);
        if (s == d_current)
            setCurrentColorScheme(d_schemes.isEmpty() ? null : d_schemes.get(0));
    }

    public ColorScheme getScheme(String name)
    {
        for (ColorScheme s : d_schemes)
            if (s.getName().equals(name))
                return s;
        return null;
    }

    public void setCurrentColorScheme(ColorScheme scheme)
    {
        if (scheme == d_current)
            return;
        if (scheme != null)
            addScheme(scheme);
        if (d_current != null)
            d_current.removeChangeListener(d_schemeListener);
        d_current = scheme;
        if (d_current != null)
            d_current.addChangeListener(d_schemeListener);
        fireCurrentChanged();
    }

    public void setCurrentColorScheme(String name)
    {
        ColorScheme s = getScheme(name);
        if (s != null)
            setCurrentColorScheme(s);
    }

    /** The current scheme's color of the property (the property's default without a scheme). */
    public Color getColor(IPropertySet.Prop<Color> prop)
    {
        return d_current != null ? d_current.getColor(prop) : prop.defVal;
    }

    public ColorScheme getCurrentColorScheme()
    {
        return d_current;
    }

    public void addColorChangedListener(ColorChangedListener l)
    {
        if (!d_listeners.contains(l))
            d_listeners.add(l);
    }

    public void removeColorChangedListener(ColorChangedListener l)
    {
        d_listeners.remove(l);
    }

    public Collection<ColorChangedListener> getListeners()
    {
        return new ArrayList<>(d_listeners);
    }

    protected void fireCurrentChanged()
    {
        for (ColorChangedListener l : new ArrayList<>(d_listeners))
            l.colorsChanged(this);
    }

    /** Reads the stored schemes (updating those of the same name) and the current scheme. */
    public void load(Properties props)
    {
        for (int i = 0; ; i++) {
            String prefix = KEY_PREFIX + i + ".";
            String name = props.getProperty(prefix + "name");
            if (name == null)
                break;
            ColorScheme s = getScheme(name);
            if (s == null) {
                s = new ColorScheme(name);
                addScheme(s);
            }
            for (String key : props.stringPropertyNames()) {
                if (!key.startsWith(prefix) || key.equals(prefix + "name"))
                    continue;
                Color c = parseColor(props.getProperty(key));
                if (c != null)
                    s.setColor(key.substring(prefix.length()), c);
            }
        }
        String current = props.getProperty(KEY_CURRENT);
        if (current != null)
            setCurrentColorScheme(current);
    }

    /** Stores the schemes and the current scheme's name (replacing schemes stored before). */
    public void store(Properties props)
    {
        for (String key : props.stringPropertyNames())
            if (key.startsWith(KEY_PREFIX))
                props.remove(key);
        for (int i = 0; i < d_schemes.size(); i++) {
            ColorScheme s = d_schemes.get(i);
            String prefix = KEY_PREFIX + i + ".";
            props.setProperty(prefix + "name", s.getName());
            for (Map.Entry<Object, Color> e : s.getColors().entrySet())
                props.setProperty(prefix + e.getKey(), formatColor(e.getValue()));
        }
        if (d_current != null)
            props.setProperty(KEY_CURRENT, d_current.getName());
    }

    /** "#rrggbb", or "#aarrggbb" for a color that is not opaque. */
    public static String formatColor(Color c)
    {
        return c.getAlpha() == 255 ? String.format("#%06x", c.getRGB() & 0xFFFFFF) : String.format("#%08x", c.getRGB());
    }

    /** The color of "#rrggbb" or "#aarrggbb" text, or null. */
    public static Color parseColor(String s)
    {
        if (s == null)
            return null;
        String t = s.trim();
        if (t.startsWith("#"))
            t = t.substring(1);
        try {
            long v = Long.parseLong(t, 16);
            return t.length() > 6 ? new Color((int) v, true) : new Color((int) v);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}

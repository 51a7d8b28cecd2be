// Replacement for the maker's library class thunderheadeng.gui.colorscheme.ColorScheme (not served by any registry), written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import thunderheadeng.util.IPropertySet;

/**
 * A named set of colors, one per color property (its key); a property the scheme does not set has
 * its default color.
 */
public class ColorScheme
{
    private final String d_name;
    private final Map<Object, Color> d_colors = new LinkedHashMap<>();
    private final List<Runnable> d_listeners = new ArrayList<>();

    public ColorScheme(String name)
    {
        d_name = name;
    }

    public String getName()
    {
        return d_name;
    }

    public void setColor(IPropertySet.Prop<Color> prop, Color color)
    {
        setColor(prop.key, color);
    }

    /** Sets the color of the key (null removes it). */
    public void setColor(Object key, Color color)
    {
        Color old = color == null ? d_colors.remove(key) : d_colors.put(key, color);
        if (old == null ? color != null : !old.equals(color))
            for (Runnable l : new ArrayList<>(d_listeners))
                l.run();
    }

    /** The scheme's color of the property, or the property's default. */
    public Color getColor(IPropertySet.Prop<Color> prop)
    {
        Color c = d_colors.get(prop.key);
        return c != null ? c : prop.defVal;
    }

    /** The colors the scheme sets, by key. */
    public Map<Object, Color> getColors()
    {
        return new LinkedHashMap<>(d_colors);
    }

    void addChangeListener(Runnable l)
    {
        d_listeners.add(l);
    }

    void removeChangeListener(Runnable l)
    {
        d_listeners.remove(l);
    }

    @Override
    public String toString()
    {
        return d_name;
    }
}

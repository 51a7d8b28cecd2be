/*
 * Holds a typed property together with the text, editor supplier, formatter and clone function
 * that a GUI needs to show and edit it, and answers the IDisplayProp methods from those fields. In
 * development runs, each prop marked for scenarios is recorded by display name in a static map, so
 * that reusing a name is logged.
 */
package merlin.data.property;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.UnaryOperator;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.Application;
import thunderheadeng.util.TypedProp;

/** An {@link IPropertySet.Prop} with meta information used for displaying it in GUIs.
 * Unless absolutely necessary (and documented accordingly), values must be immutable.
 *
 * @param <T> value type
 */
public class DisplayProp<T> extends TypedProp<T> implements IDisplayProp<T>
{

    private static final Logger LOGGER = Logger.getLogger(DisplayProp.class.getSimpleName());
    // Unmodifiable after construction
    public final String groupName;
    public final String name;
    public final String desc;
    public final IDisplayProp.ValEditorSupplier<T> valEditorSupplier;
    public final IFormatValue<ICompElement, T> formatValue;
    /**
     * Applied by cloneValue; the builders default it to identity.
     */
    public final UnaryOperator<T> cloneValue;

    public DisplayProp(Object key, String groupName, String name, String desc, Class<T> type, T defVal, IDisplayProp.ValEditorSupplier<T> valEditorSupplier, UnaryOperator<T> cloneValue, IFormatValue<ICompElement, T> formatValue, Set<Object> markers)
    {
        super(key, type, defVal, markers);
        this.groupName = groupName;
        this.name = name;
        this.desc = desc;
        this.valEditorSupplier = valEditorSupplier;
        this.cloneValue = cloneValue;
        this.formatValue = formatValue;

        // Only scenario props are checked, and only when Application.isDev() is true, so other
        // runs never touch the map.
        if (markers.contains(MerlinData.SCENARIO_MARKER) && Application.isDev())
        {
            // put replaces any earlier key, so the map keeps the latest key per name. The warning
            // fires whenever the name was already recorded; for example, a second prop named Speed
            // logs both keys.
            var prevKey = s_scenarioPropNames.put(name, key);
            if (prevKey != null)
            {
                LOGGER.log(Level.WARNING, String.format("Property name %1$s is associated with both %2$s and %3$s.", name, prevKey, key));
            }
        }
    }

    @Override
    public String formatValue(ICompElement src, T value)
    {
        return formatValue.format(src, value);
    }

    @Override
    public T cloneValue(T value)
    {
        return cloneValue.apply(value);
    }

    @Override
    public String getGroupDisplayName()
    {
        return groupName;
    }

    @Override
    public String getDisplayName()
    {
        return name;
    }

    @Override
    public String getDisplayDesc()
    {
        return desc;
    }

    @Override
    public ValEditorSupplier<T> getValEditorSupplier()
    {
        return valEditorSupplier;
    }

    @Override
    public DisplayProp<T> asProp()
    {
        return this;
    }

    @Override
    public Stream<?> streamMarkers()
    {
        return markers.stream();
    }

    /* For checking that all scenario prop names are unique. */
    private static final Map<String, Object> s_scenarioPropNames = new HashMap<>();
}

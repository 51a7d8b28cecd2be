/*
 * Provides builders for DisplayProp: static build overloads pick the value type, with primitive
 * overloads boxing to their wrapper class, and return a Builder. Its attr methods set display
 * attributes before attrToProp creates the prop. The self-typed BuilderT parameter lets subclass
 * builders, such as the composite builder, chain these methods and get their own type back. A few
 * helpers return empty collections typed by an argument that is otherwise ignored.
 */
package merlin.data.property;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.unitsystem.MerlinUnitType;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.format.StringFormat;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

public class DisplayProps
{
    public static class TBuilder<T, PropT extends DisplayProp<T>, BuilderT extends TBuilder<T, PropT, BuilderT>>
            extends TypedProps.TBuilder<T, PropT, TBuilder<T, PropT, BuilderT>>
    {
        protected String groupName;
        protected String name;
        protected String desc;
        /**
         * Stays null unless attrValEditor is called; IDisplayProp treats a null supplier as not
         * editable.
         */
        protected IDisplayProp.ValEditorSupplier<T> valEditorSupplier;
        /**
         * Defaults to IFormatValue's switch-based formatter, and the clone to identity, which
         * suits immutable value types.
         */
        protected IFormatValue<ICompElement, T> formatValue = IFormatValue.getDefaultFormatVal();
        protected UnaryOperator<T> cloneValue = UnaryOperator.identity();

        protected BuilderT init(Object key, Class<T> type, T defVal, String name, String desc)
        {
            // Key, type and default go to the TypedProps builder; name and description are kept
            // here.
            super.init(key, type, defVal);
            this.name = name;
            this.desc = desc;
            return (BuilderT) this;
        }

        public BuilderT attrGroupName(String name)
        {
            this.groupName = name;
            return (BuilderT) this;
        }

        /**
         * Adapts a value-only function by ignoring the source element.
         */
        public BuilderT attrFormatValue(Function<T, String> format)
        {
            return attrFormatValue((src, val) -> format.apply(val));
        }

        public BuilderT attrFormatValue(IFormatValue<ICompElement, T> format)
        {
            this.formatValue = format;
            return (BuilderT) this;
        }

        public BuilderT attrValEditor(IDisplayProp.ValEditorSupplier<T> valEditor)
        {
            this.valEditorSupplier = valEditor;
            return (BuilderT) this;
        }

        public BuilderT attrCloneValue(UnaryOperator<T> cloneValue)
        {
            this.cloneValue = cloneValue;
            return (BuilderT) this;
        }

        /**
         * Adds MerlinData.SCENARIO_MARKER, which DisplayProp's constructor uses to check name
         * uniqueness in development runs.
         */
        public BuilderT attrMarkScenarioSupported()
        {
            return (BuilderT) attrAddMarkers(MerlinData.SCENARIO_MARKER);
        }

        /**
         * Passing false leaves the markers untouched rather than removing a scenario marker added
         * earlier.
         */
        public BuilderT attrMarkScenarioSupported(boolean supported)
        {
            if (supported)
            {
                return attrMarkScenarioSupported();
            }
            else
            {
                return (BuilderT) this;
            }
        }

        @Override
        public PropT attrToProp()
        {
            // The cast to PropT is unchecked, so subclasses whose PropT is not a plain DisplayProp
            // override this, as the composite builder does.
            return (PropT) new DisplayProp<>(key, groupName, name, desc, type, defVal,
                    valEditorSupplier, cloneValue, formatValue, markers);
        }
    }

    public static class Builder<T> extends TBuilder<T, DisplayProp<T>, Builder<T>>
    {
    }

    public static <T> Builder<T> build(Object key, Class<T> type, T defVal, String name, String desc)
    {
        return new Builder<T>().init(key, type, defVal, name, desc);
    }

    /**
     * Accepts a raw Class so that generic value types can be built without a matching Class<T>;
     * the cast back to Builder<T> is unchecked.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <T> Builder<T> buildGeneric(Object key, Class type, T defVal, String name, String desc)
    {
        return (Builder<T>) build(key, type, defVal, name, desc);
    }

    public static Builder<Double> build(Object key, double defVal, String name, String desc)
    {
        return build(key, Double.class, defVal, name, desc);
    }

    public static Builder<Float> build(Object key, float defVal, String name, String desc)
    {
        return build(key, Float.class, defVal, name, desc);
    }

    public static Builder<Integer> build(Object key, int defVal, String name, String desc)
    {
        return build(key, Integer.class, defVal, name, desc);
    }

    public static Builder<Long> build(Object key, long defVal, String name, String desc)
    {
        return build(key, Long.class, defVal, name, desc);
    }

    public static Builder<Short> build(Object key, short defVal, String name, String desc)
    {
        return build(key, Short.class, defVal, name, desc);
    }

    public static Builder<Byte> build(Object key, byte defVal, String name, String desc)
    {
        return build(key, Byte.class, defVal, name, desc);
    }

    public static Builder<Character> build(Object key, char defVal, String name, String desc)
    {
        return build(key, Character.class, defVal, name, desc);
    }

    public static Builder<Boolean> build(Object key, boolean defVal, String name, String desc)
    {
        return build(key, Boolean.class, defVal, name, desc);
    }

    public static Builder<String> build(Object key, String defVal, String name, String desc)
    {
        // String props get a text-field editor seeded with the default value.
        return build(key, String.class, defVal, name, desc)
                .attrValEditor((md, inline) -> new ValueFieldEditor<>(String.class, new ValueField<>(new StringFormat(), defVal)));
    }

    /**
     * Unit values are formatted with the unit supplier's current unit, which is read again each
     * time a value is formatted.
     */
    public static Builder<UnitDouble> build(Object key, UnitDouble defVal, String name, String desc, IUnitSrc usrc)
    {
        return defaults(build(key, UnitDouble.class, defVal, name, desc), usrc);
    }

    public static Builder<UnitDouble> build(Object key, UnitDouble defVal, String name, String desc, int unitType)
    {
        // The int unit type is wrapped in a MerlinUnitType to serve as the unit supplier.
        return build(key, defVal, name, desc, new MerlinUnitType(unitType));
    }

    /**
     * Generic over the builder type so that subclass builders of UnitDouble props can share this
     * formatter.
     */
    public static <PropT extends DisplayProp<UnitDouble>, BuilderT extends TBuilder<UnitDouble, PropT, BuilderT>> BuilderT defaults(BuilderT udBuilder, IUnitSrc usrc)
    {
        return udBuilder.attrFormatValue((src, ud) -> Global.format(ud, usrc.getUnit()));
    }

    /**
     * The argument only fixes T for type inference and is never read; the same holds for the
     * emptyMap and emptyList helpers below.
     */
    public static <T> Set<T> emptySet(T val)
    {
        return Collections.emptySet();
    }

    public static <T> Set<T> emptySet(Class<T> cls)
    {
        return Collections.emptySet();
    }

    public static <K, V> Map<K, V> emptyMap(K key, V val)
    {
        return Collections.emptyMap();
    }

    public static <K, V> Map<K, V> emptyMap(Class<K> keyClass, Class<V> valClass)
    {
        return Collections.emptyMap();
    }

    public static <T> List<T> emptyList(T val)
    {
        return Collections.emptyList();
    }

    public static <T> List<T> emptyList(Class<T> cls)
    {
        return Collections.emptyList();
    }
}

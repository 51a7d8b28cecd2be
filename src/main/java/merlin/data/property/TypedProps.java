/*
 * Fluent builders for TypedProp values that hold a key, a value class, a default value and a
 * marker set. The build overloads choose the boxed class from the type of the default, such as
 * Double.class for a double, and return a Builder ready for attr calls. TBuilder's self-type
 * parameter keeps chained calls typed as the subclass, and attrToProp creates the property from
 * the fields set so far.
 */
package merlin.data.property;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TypedProp;

public class TypedProps {
    /**
     * BuilderT is the concrete builder type, so attrMarkers and attrAddMarkers return the subclass
     * and chaining keeps its extra methods.
     */
    public static class TBuilder<T, PropT extends TypedProp<T>, BuilderT extends TBuilder<T, PropT, BuilderT>> implements IPropBuilder<T, PropT> {
        protected Object key;
        protected Class<T> type;
        protected T defVal;
        /**
         * Starts empty, so a property built without marker calls carries no markers.
         */
        protected Set<Object> markers = new HashSet<>();

        /**
         * Must run before attrToProp; the build methods call it, otherwise key and type stay null.
         */
        protected BuilderT init(Object key, Class<T> type, T defVal) {
            this.key = key;
            this.type = type;
            this.defVal = defVal;
            return (BuilderT) this;
        }

        public BuilderT attrMarkers(Object... markers) {
            return attrMarkers(Arrays.asList(markers));
        }

        public BuilderT attrMarkers(Collection<Object> markers) {
            // Replaces the whole marker set with a new set, discarding markers added earlier.
            this.markers = new HashSet<>(markers);
            return (BuilderT) this;
        }

        public BuilderT attrAddMarkers(Object... markers) {
            // Adds to the current markers instead of replacing them; repeats collapse because the
            // field is a set.
            this.markers.addAll(Arrays.asList(markers));
            return (BuilderT) this;
        }

        @Override
        public PropT attrToProp() {
            // Passes the builder's current marker set to the new TypedProp.
            return (PropT) new TypedProp<>(key, type, defVal, markers);
        }

    }

    public static class Builder<T> extends TBuilder<T, TypedProp<T>, Builder<T>> {}

    public static <T> Builder<T> build(Object key, Class<T> type, T defVal) {
        return new Builder<T>().init(key, type, defVal);
    }

    public static <T> Builder<T> build(Object key, Class<T> type) {
        // The default value is null.
        return TypedProps.build(key, type, null);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    public static <T> Builder<T> buildGeneric(Object key, Class type, T defVal) {
        return TypedProps.build(key, type, defVal);
    }

    public static Builder<UnitDouble> build(Object key, UnitDouble defVal) {
        return TypedProps.build(key, UnitDouble.class, defVal);
    }

    /**
     * The double default is boxed, so build(key, 1.5) yields a Builder of Double with default 1.5;
     * an int literal such as 5 selects the int overload instead.
     */
    public static Builder<Double> build(Object key, double defVal) {
        return TypedProps.build(key, Double.class, defVal);
    }

    public static Builder<Float> build(Object key, float defVal) {
        return TypedProps.build(key, Float.class, defVal);
    }

    public static Builder<Integer> build(Object key, int defVal) {
        return TypedProps.build(key, Integer.class, defVal);
    }

    public static Builder<Long> build(Object key, long defVal) {
        return TypedProps.build(key, Long.class, defVal);
    }

    public static Builder<Short> build(Object key, short defVal) {
        return TypedProps.build(key, Short.class, defVal);
    }

    public static Builder<Byte> build(Object key, byte defVal) {
        return TypedProps.build(key, Byte.class, defVal);
    }

    public static Builder<Character> build(Object key, char defVal) {
        return TypedProps.build(key, Character.class, defVal);
    }

    public static Builder<Boolean> build(Object key, boolean defVal) {
        return TypedProps.build(key, Boolean.class, defVal);
    }

    public static Builder<String> build(Object key, String defVal) {
        return TypedProps.build(key, String.class, defVal);
    }

}

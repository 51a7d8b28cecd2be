// Replacement for the maker's library interface thunderheadeng.util.IPropertySet (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A set of typed properties. Each property is described by a {@link Prop}: a key and a default
 * value. A property that is not defined in the set reads as its default.
 */
public interface IPropertySet {

    /** @return the value of the property, or its default value when it is not defined here. */
    <T> T get(Prop<T> prop);

    /** Defines the property with the given value (null is a value too). */
    <T> void set(Prop<T> prop, T val);

    /** @return whether the property has a value of its own here (rather than its default). */
    <T> boolean isDefined(Prop<T> prop);

    /** Removes the property's value, so it reads as its default again. */
    <T> void remove(Prop<T> prop);

    /**
     * Sets the value, or removes the property when the value equals the property's default, so a
     * set only holds values that differ from the defaults.
     */
    default <T> void setIfNotDefault(Prop<T> prop, T val) {
        if (Objects.equals(val, prop.defVal))
            remove(prop);
        else
            set(prop, val);
    }

    /**
     * @return the values of all public static fields declared by the class itself (not inherited)
     *         that hold a {@link Prop} (whatever the declared field type), in declaration order. Fields not yet initialized (still
     *         null) are skipped.
     */
    static List<Prop<?>> getAllDeclaredPublicStaticProps(Class<?> clazz) {
        List<Prop<?>> result = new ArrayList<>();
        for (Field field : clazz.getDeclaredFields()) {
            int mods = field.getModifiers();
            if (!Modifier.isPublic(mods) || !Modifier.isStatic(mods))
                continue;
            try {
                field.trySetAccessible(); // the class itself may be non-public
                Object value = field.get(null);
                if (value instanceof Prop<?> prop)
                    result.add(prop);
            } catch (IllegalAccessException e) {
                // not readable from here; skip it
            }
        }
        return result;
    }

    /** @return a map from each property's key to the property, in the order given. */
    static Map<Object, Prop<?>> getKeyToPropMap(Collection<? extends Prop<?>> props) {
        Map<Object, Prop<?>> result = new LinkedHashMap<>();
        for (Prop<?> prop : props)
            result.put(prop.key, prop);
        return result;
    }

    /**
     * Describes one property: its key (any value with equals/hashCode, e.g. a String or a number)
     * and its default value. Props are constants compared by identity; values are stored under the
     * key, so a property set read back from a file still finds its values.
     */
    class Prop<T> implements Serializable {
        private static final long serialVersionUID = 1L;

        /** Props by class and key, so a deserialized prop resolves to the live constant. */
        private static final Map<List<Object>, Prop<?>> s_registry = new ConcurrentHashMap<>();

        public final Object key;
        public final T defVal;

        public Prop(Object key, T defVal) {
            this.key = key;
            this.defVal = defVal;
            if (key != null)
                s_registry.putIfAbsent(List.of(getClass().getName(), key), this);
        }

        /** Reading a prop from a stream gives back the existing prop of the same class and key. */
        protected Object readResolve() throws ObjectStreamException {
            if (key == null)
                return this;
            Prop<?> live = s_registry.get(List.of(getClass().getName(), key));
            return live != null ? live : this;
        }

        @Override
        public String toString() {
            return String.valueOf(key);
        }
    }
}

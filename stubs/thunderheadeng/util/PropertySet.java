// Replacement for the maker's library class thunderheadeng.util.PropertySet (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Stream;

/**
 * The plain {@link IPropertySet}: a map from property keys to values, held by model objects and
 * saved with them. Values are stored under {@link IPropertySet.Prop#key}, so a set read back
 * from a file finds its values through the live property constants.
 */
public class PropertySet implements IPropertySet, Serializable, Cloneable {
    private static final long serialVersionUID = 1L;

    private LinkedHashMap<Object, Object> d_vals = new LinkedHashMap<>();

    public PropertySet() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T get(Prop<T> prop) {
        Object key = prop.key;
        if (d_vals.containsKey(key))
            return (T) d_vals.get(key);
        return prop.defVal;
    }

    /**
     * Declared with a raw prop (it still implements {@link IPropertySet#set}), so values read
     * through wildcard-typed props can be stored back without casts.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void set(Prop prop, Object val) {
        d_vals.put(prop.key, val);
    }

    /**
     * Declared with a raw prop like {@link #set}, so a value read through a wildcard-typed prop can
     * be copied to another set: sets the value, or removes the property when the value equals its
     * default.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void setIfNotDefault(Prop prop, Object val) {
        if (Objects.equals(val, prop.defVal))
            remove(prop);
        else
            set(prop, val);
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return d_vals.containsKey(prop.key);
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        d_vals.remove(prop.key);
    }

    /** Removes every value, so all properties read as their defaults. */
    public void clear() {
        d_vals.clear();
    }

    /**
     * Copies every value defined in the other set into this one, replacing values of the same
     * properties; values defined only here are kept.
     */
    public void merge(IPropertySet other) {
        if (other == null)
            return;
        if (other instanceof PropertySet ps) {
            d_vals.putAll(ps.d_vals);
            return;
        }
        throw new IllegalArgumentException("Cannot merge values from " + other.getClass().getName());
    }

    /** @return whether both sets give equal values (defaults included) for each listed property. */
    public boolean compare(PropertySet other, Prop<?>... props) {
        for (Prop<?> prop : props) {
            if (!Objects.equals(get(prop), other.get(prop)))
                return false;
        }
        return true;
    }

    /**
     * @return the live map from property keys to the values defined here; writing to it changes
     *         this set directly (used when migrating old stored formats).
     */
    public Map<Object, Object> getMap() {
        return d_vals;
    }

    /**
     * @return whether both sets give equal values (defaults included) for each given property,
     *         comparing values with {@link theUtil#equal(Object, Object, HashSet)} so cyclic
     *         references are compared once.
     */
    public boolean cyclicCompare(PropertySet other, Stream<? extends Prop<?>> props,
            HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (other == null)
            return false;
        return props.allMatch(prop -> theUtil.equal(get(prop), other.get(prop), comparedSet));
    }

    /** A copy with its own map; the values themselves are shared. */
    @Override
    @SuppressWarnings("unchecked")
    public PropertySet clone() {
        try {
            PropertySet copy = (PropertySet) super.clone();
            copy.d_vals = (LinkedHashMap<Object, Object>) d_vals.clone();
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof PropertySet other && d_vals.equals(other.d_vals);
    }

    @Override
    public int hashCode() {
        return d_vals.hashCode();
    }

    @Override
    public String toString() {
        return d_vals.toString();
    }
}

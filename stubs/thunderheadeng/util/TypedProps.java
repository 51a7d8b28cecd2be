// Replacement for the maker's library class thunderheadeng.util.TypedProps (not served by any registry), written from its callers.
package thunderheadeng.util;

/** Factory methods for {@link TypedProp}s. */
public final class TypedProps {
    private TypedProps() {
    }

    /** A property whose value type is the class of its (non-null) default value. */
    @SuppressWarnings("unchecked")
    public static <T> TypedProp<T> newProp(Object key, T defVal) {
        Class<?> type = defVal == null ? Object.class
                : defVal instanceof Enum<?> e ? e.getDeclaringClass() : defVal.getClass();
        return new TypedProp<>(key, (Class<T>) type, defVal);
    }

    /**
     * A property of the given type with no default value (it reads as null when not defined). The
     * class may be the raw class of a generic value type.
     */
    public static <T> TypedProp<T> newProp(Object key, Class<? super T> type) {
        return new TypedProp<>(key, type);
    }

    public static <T> TypedProp<T> newProp(Object key, Class<T> type, T defVal) {
        return new TypedProp<>(key, type, defVal);
    }
}

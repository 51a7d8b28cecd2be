// Replacement for the maker's library class thunderheadeng.util.TeciProps (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

/**
 * Preferences: a {@link Properties} table (so it loads from and saves to ".props" files) that
 * is also an {@link IPropertySet}. Typed properties are stored as text and converted back to the
 * property's value type when read; text that cannot be converted reads as the default.
 */
public class TeciProps extends Properties implements IPropertySet {
    private static final long serialVersionUID = 1L;

    public TeciProps() {
    }

    @Override
    public <T> T get(Prop<T> prop) {
        Object raw = get(keyOf(prop));
        if (raw == null && defaults != null)
            raw = defaults.get(keyOf(prop));
        if (raw == null)
            return prop.defVal;
        return fromStored(prop, raw);
    }

    @Override
    public <T> void set(Prop<T> prop, T val) {
        if (val == null)
            remove(keyOf(prop));
        else
            put(keyOf(prop), toText(val));
    }

    @Override
    public <T> boolean isDefined(Prop<T> prop) {
        return containsKey(keyOf(prop));
    }

    @Override
    public <T> void remove(Prop<T> prop) {
        remove(keyOf(prop));
    }

    public double getDouble(TypedProp<Double> prop) {
        Double val = get(prop);
        return val != null ? val : 0.0;
    }

    public float getFloat(TypedProp<Float> prop) {
        Float val = get(prop);
        return val != null ? val : 0f;
    }

    public int getInt(TypedProp<Integer> prop) {
        Integer val = get(prop);
        return val != null ? val : 0;
    }

    public long getLong(TypedProp<Long> prop) {
        Long val = get(prop);
        return val != null ? val : 0L;
    }

    public boolean getBoolean(TypedProp<Boolean> prop) {
        Boolean val = get(prop);
        return val != null && val;
    }

    public String getString(TypedProp<String> prop) {
        return get(prop);
    }

    /** Replaces the contents with those of a ".props" file. */
    public void load(File file) throws IOException {
        try (InputStream in = Files.newInputStream(file.toPath())) {
            clear();
            load(in);
        }
    }

    /** Writes the table to a ".props" file, creating its folder if needed. */
    public void save(File file, String comments) throws IOException {
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null)
            Files.createDirectories(dir.toPath());
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            store(out, comments);
        }
    }

    private static Object keyOf(Prop<?> prop) {
        // Keys of a properties file are text.
        return prop.key instanceof String ? prop.key : String.valueOf(prop.key);
    }

    /** @return the value's text form, as read back by {@link #fromText(Class, String)}. */
    static String toText(Object val) {
        if (val instanceof Enum<?> e)
            return e.name();
        return String.valueOf(val);
    }

    /** @return the stored value (text, or an object put directly) as the property's type. */
    @SuppressWarnings("unchecked")
    static <T> T fromStored(Prop<T> prop, Object raw) {
        Class<?> type = valueType(prop);
        if (type.isInstance(raw))
            return (T) raw;
        Object val = fromText(type, raw.toString().trim());
        return val != null ? (T) val : prop.defVal;
    }

    private static Class<?> valueType(Prop<?> prop) {
        if (prop instanceof TypedProp<?> tp && tp.type != null && tp.type != Object.class)
            return tp.type;
        if (prop.defVal != null)
            return prop.defVal instanceof Enum<?> e ? e.getDeclaringClass() : prop.defVal.getClass();
        return String.class;
    }

    /** @return the text converted to the type, or null when it cannot be converted. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    static Object fromText(Class<?> type, String text) {
        try {
            if (type == String.class || type == Object.class || type == CharSequence.class)
                return text;
            if (type == Boolean.class || type == boolean.class) {
                if (text.equalsIgnoreCase("true") || text.equals("1"))
                    return Boolean.TRUE;
                if (text.equalsIgnoreCase("false") || text.equals("0"))
                    return Boolean.FALSE;
                return null;
            }
            if (type == Integer.class || type == int.class)
                return Integer.valueOf(text);
            if (type == Long.class || type == long.class)
                return Long.valueOf(text);
            if (type == Double.class || type == double.class)
                return Double.valueOf(text);
            if (type == Float.class || type == float.class)
                return Float.valueOf(text);
            if (type == Short.class || type == short.class)
                return Short.valueOf(text);
            if (type == Byte.class || type == byte.class)
                return Byte.valueOf(text);
            if (type == Character.class || type == char.class)
                return text.isEmpty() ? null : text.charAt(0);
            if (type.isEnum())
                return Enum.valueOf((Class<? extends Enum>) type, text);
            if (type == File.class)
                return new File(text);
        } catch (IllegalArgumentException e) {
            // not a value of the type (NumberFormatException is one too)
        }
        return null;
    }
}

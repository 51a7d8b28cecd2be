// Replacement for the maker's library class thunderheadeng.util.SystemProps (not served by any registry), written from its callers.
package thunderheadeng.util;

/**
 * Typed access to the Java system properties (e.g. set with -Dtout=false): a property reads as
 * its default unless the system property with its key is set to a value of its type.
 */
public final class SystemProps {
    private SystemProps() {
    }

    public static <T> T get(TypedProp<T> prop) {
        String text = System.getProperty(String.valueOf(prop.key));
        if (text == null)
            return prop.defVal;
        return TeciProps.fromStored(prop, text);
    }
}

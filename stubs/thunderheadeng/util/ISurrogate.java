// Replacement for the maker's library class thunderheadeng.util.ISurrogate (not served by any registry), written from its callers.
package thunderheadeng.util;

/**
 * An object with a "surrogate" equality besides {@code equals}: two distinct objects (e.g. an
 * imported one and an existing one) are surrogate-equal when they describe the same thing.
 * {@link theUtil#equal(Object, Object)} uses it. An implementing class may also declare a method
 * {@code int surrogateHashCode()} (of any access); {@link theUtil#hashCode(Object)} calls it so
 * that surrogate-equal objects hash alike.
 */
public interface ISurrogate {
    boolean surrogateEquals(Object comparable);
}

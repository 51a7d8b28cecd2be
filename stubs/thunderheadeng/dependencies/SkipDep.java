// Replacement for the maker's library class thunderheadeng.dependencies.SkipDep (not served by any registry), written from its callers.
package thunderheadeng.dependencies;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a field that the dependency snapshot must not look into: references it holds are either
 * reported by the object itself through {@link IDirectDependent#takeDepSnapshot} or are not
 * dependencies at all (children, caches, back references).
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SkipDep
{
}

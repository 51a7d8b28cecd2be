// Replacement for the maker's library interface thunderheadeng.units.IUnitSrc (not served by any
// registry), written from its callers.
package thunderheadeng.units;

import org.jscience.physics.units.Unit;

/** A source of a unit, e.g. the display unit of a unit type in the current unit system. */
@FunctionalInterface
public interface IUnitSrc {
    /** @return the unit to use now. */
    Unit getUnit();
}

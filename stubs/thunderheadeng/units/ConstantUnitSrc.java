// Replacement for the maker's library class thunderheadeng.units.ConstantUnitSrc (not served by
// any registry), written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

import org.jscience.physics.units.Unit;

/** A unit source that always gives the same unit. */
public class ConstantUnitSrc implements IUnitSrc, Serializable {
    private static final long serialVersionUID = 1L;

    private final Unit d_unit;

    public ConstantUnitSrc(Unit unit) {
        d_unit = unit;
    }

    @Override
    public Unit getUnit() {
        return d_unit;
    }
}

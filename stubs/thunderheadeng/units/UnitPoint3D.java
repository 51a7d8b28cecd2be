// Replacement for the maker's library class thunderheadeng.units.UnitPoint3D (not served by any
// registry), written from its callers.
package thunderheadeng.units;

import java.io.Serializable;

import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.Unit;

/** An immutable 3D point whose coordinates share one length unit. */
public class UnitPoint3D implements Serializable {
    private static final long serialVersionUID = 1L;

    private final double d_x, d_y, d_z;
    private final Unit d_unit;

    public UnitPoint3D(double x, double y, double z, Unit unit) {
        if (unit == null)
            throw new NullPointerException("unit");
        d_x = x;
        d_y = y;
        d_z = z;
        d_unit = unit;
    }

    /** A point at p, whose coordinates are given in unit. */
    public UnitPoint3D(Tuple3d p, Unit unit) {
        this(p.x, p.y, p.z, unit);
    }

    /** A point from three coordinates; it takes the unit of x, y and z are converted into it. */
    public UnitPoint3D(UnitDouble x, UnitDouble y, UnitDouble z) {
        this(x.getRawValue(), y.getValue(x.getUnit()), z.getValue(x.getUnit()), x.getUnit());
    }

    /** @return point p, given in unit {@code from}, converted to unit {@code to}. */
    public static UnitPoint3D convert(Tuple3d p, Unit from, Unit to) {
        return new UnitPoint3D(UnitDouble.convert(p.x, from, to), UnitDouble.convert(p.y, from, to),
                UnitDouble.convert(p.z, from, to), to);
    }

    public Unit getUnit() {
        return d_unit;
    }

    /** @return a new Point3d holding the coordinates in the given unit. */
    public Point3d getPoint3dValue(Unit unit) {
        return new Point3d(UnitDouble.convert(d_x, d_unit, unit), UnitDouble.convert(d_y, d_unit, unit),
                UnitDouble.convert(d_z, d_unit, unit));
    }

    /** @return a new Vector3d holding the coordinates in the given unit. */
    public Vector3d getVector3dValue(Unit unit) {
        return new Vector3d(getPoint3dValue(unit));
    }

    public UnitDouble xu() {
        return new UnitDouble(d_x, d_unit);
    }

    public UnitDouble yu() {
        return new UnitDouble(d_y, d_unit);
    }

    public UnitDouble zu() {
        return new UnitDouble(d_z, d_unit);
    }

    /** @return the z coordinate, in the point's unit ({@link #getUnit()}). */
    public double z() {
        return d_z;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnitPoint3D o && Double.compare(d_x, o.d_x) == 0 && Double.compare(d_y, o.d_y) == 0
                && Double.compare(d_z, o.d_z) == 0 && d_unit.equals(o.d_unit);
    }

    @Override
    public int hashCode() {
        int h = Double.hashCode(d_x);
        h = 31 * h + Double.hashCode(d_y);
        h = 31 * h + Double.hashCode(d_z);
        return 31 * h + d_unit.hashCode();
    }

    /** @return e.g. "(1, 2, 0) m". */
    @Override
    public String toString() {
        return "(" + UnitDouble.formatNumber(d_x) + ", " + UnitDouble.formatNumber(d_y) + ", "
                + UnitDouble.formatNumber(d_z) + ") " + d_unit;
    }
}

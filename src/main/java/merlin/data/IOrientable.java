package merlin.data;

import javax.vecmath.Point3d;

import thunderheadeng.units.UnitDouble;

/**
 * An IOrientable is an object with a specified direction.
 * 
 */
public interface IOrientable {
	/**
	 * Points the object toward the given location.
	 */
	public void setOrientTarget(Point3d target);

	public void setOrient(UnitDouble orient);

	/**
	 * Checks whether the provided angle is valid for this object.
	 */
	public boolean isValidOrient(UnitDouble orient);
}

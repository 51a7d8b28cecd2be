package merlin.manip;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;

/**
 * Transform manip for rotation: by an angle about an axis through a base point. Copy i is rotated
 * by (i + 1) times the angle.
 */
public class RotateManip extends ATransformManip
{
	// Rotation base point
	private UnitPoint3D d_base = new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT);
	// Rotation axis
	private Vector3d d_axis = new Vector3d(0, 0, 1);
	// Rotation angle
	private UnitDouble d_angle = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);



	// INITIALIZATION
	//--------------------------------------------

	public RotateManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{
		super(mv, dispMgr, xformDispMgr);
	}



	// STATE
	//--------------------------------------------

	public void setBase(UnitPoint3D base)
	{
		// A null base, or a failed lock(), returns at once and leaves the transform unchanged.
		// release() is reached only after a successful lock().
		if (base == null || !lock())
			return;
		d_base = base;
		updateTransform();
		release();
	}

	public UnitPoint3D getBase()
	{
		return d_base;
	}

	/**
	 * A zero (or missing) axis is ignored, as no rotation can be made about it.
	 */
	public void setRotateAxis(Vector3d axis)
	{
		// A squared length under 1e-24 means a length under 1e-12. An axis that short cannot be
		// normalized, so the call is ignored.
		if (axis == null || axis.lengthSquared() < 1e-24 || !lock())
			return;
		// Copied, so later changes to the caller's vector do not alter the axis. getAxis also
		// returns a copy.
		d_axis = new Vector3d(axis);
		updateTransform();
		release();
	}

	public Vector3d getAxis()
	{
		return new Vector3d(d_axis);
	}

	public void setAngle(UnitDouble angle)
	{
		if (angle == null || !lock())
			return;
		d_angle = angle;
		updateTransform();
		release();
	}

	public UnitDouble getAngle()
	{
		return d_angle;
	}

	private void updateTransform()
	{
		final Point3d center = d_base.getPoint3dValue(Geometry.LENGTH_UNIT);
		final Vector3d axis = new Vector3d(d_axis);
		// Normalized on a copy, so the stored axis keeps the length it was given.
		axis.normalize();
		final double angle = d_angle.get(SI.RADIAN);
		// Copy i turns by (i + 1) angles. With 30 degrees, copies 0, 1 and 2 turn by 30, 60 and 90
		// degrees. A zero angle gives the identity for every copy.
		modify(i -> angle == 0 ? TransformUtil.IDENTITY : TransformUtil.rotate(center, axis, (i + 1) * angle));
	}

	@Override
	protected void reset()
	{
		// The base and axis are kept for the next rotation; only the angle starts again at zero.
		d_angle = new UnitDouble(0.0, NonSI.DEGREE_ANGLE);
	}

	@Override
	protected String getActionName()
	{
		return Intl.intl("Rotate");
	}
}

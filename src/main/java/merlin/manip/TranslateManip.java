/*
 * Feeds a translation vector into the base manip. setMoveVec converts the vector to length units
 * and passes TranslateTool's per-copy transforms to modify. reset clears the vector, and commits
 * are named Move.
 */
package merlin.manip;

import merlin.Intl;
import merlin.geom.Geometry;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;

import thunderheadeng.scene3d.tools.transform.TranslateTool;
import thunderheadeng.units.UnitPoint3D;

/**
 * Transform manip for translation
 */
public class TranslateManip extends ATransformManip
{
	// Translation vector
	private UnitPoint3D d_moveVec = null;



	// INITIALIZATION
	//--------------------------------------------

	public TranslateManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{
		super(mv, dispMgr, xformDispMgr);
	}



	// STATE
	//--------------------------------------------

	public void setMoveVec(UnitPoint3D moveVec)
	{
		// If lock() fails, the vector is dropped.
		if (!lock())
			return;
		d_moveVec = moveVec;

		// A null vector is stored but leaves the current transform unchanged; it does not reset it
		// to identity.
		if (d_moveVec != null) {
			modify(TranslateTool.generateTransforms(d_moveVec.getVector3dValue(Geometry.LENGTH_UNIT)));
			// modify has already fired TRANSFORM_CHANGED, so listeners receive it twice.
			firePropChanged(TRANSFORM_CHANGED);
		}

		release();
	}

	public UnitPoint3D getMoveVec()
	{
		return d_moveVec;
	}

	@Override
	protected void reset()
	{
		// Called from the base reset, so getMoveVec returns null after a cancel or a commit.
		d_moveVec = null;
	}

	@Override
	protected String getActionName()
	{
		return Intl.intl("Move");
	}
}

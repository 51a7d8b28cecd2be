package merlin.data.camera;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * An object that holds one camera state, which a view can be set to. In the model its geometry
 * is the camera's eye point; moving that point moves the camera and the point it looks at
 * together.
 */
public interface IViewObj extends IMerlinGeomSrc
{
	public void setCameraState(CameraRecord cs);

	public CameraRecord getCameraState();

	@Override
	public boolean isVisible();

	@Override
	public void setVisible(boolean visible);

	/** @return the camera's eye point, or nothing without a camera state */
	@Override
	public default IGeomNode getGeom()
	{
		CameraRecord cs = getCameraState();
		if (cs == null || cs.loc == null)
			return GeomNodeUtil.EMPTY_NODE;
		// Copies loc, so edits to the returned point do not move the camera.
		return GeomNodeUtil.newNode(new Point(new Point3d(cs.loc)));
	}

	/**
	 * Moves the camera (eye and reference point together) so the eye is at the given geometry (the
	 * centre of its bounds).
	 */
	@Override
	public default void setGeom(IGeomNode geom)
	{
		CameraRecord cs = getCameraState();
		if (cs == null || cs.loc == null || geom == null)
			return;
		AABox box = geom.getBoundingBox(new AABox());
		// Geometry without valid bounds, such as an empty node, leaves the camera where it is.
		if (!box.isValid())
			return;
		Vector3d move = new Vector3d();
		// Moving loc and ref by the same vector keeps the view direction. For example, eye (0,0,5)
		// looking at (0,0,0), moved to centre (2,0,5), looks at (2,0,0).
		move.sub(box.getCenter(), cs.loc);
		Point3d loc = new Point3d(cs.loc);
		loc.add(move);
		Point3d ref = cs.ref != null ? new Point3d(cs.ref) : null;
		if (ref != null)
			ref.add(move);
		// A new record is built from the moved points; cs itself is left unchanged.
		setCameraState(new CameraRecord(loc, ref, cs.up, cs.zoom, cs.zoomLoc, cs.near, cs.far, cs.frustum));
	}
}

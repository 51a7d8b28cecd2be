package merlin.legacy.v0013.data.geom;

import java.awt.geom.Area;

import thunderheadeng.geometry.SerShape;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.ShapeGeom;

/**
 * Old filled 2d shape in a plane; read back as the face covering the shape's area.
 */
public class FilledShape extends PlanarGeom {
	static final long serialVersionUID = 1L;

	private SerShape d_shape;

	@Override
	protected IGeom toGeom() {
		// Area turns the stored path into the region it encloses, resolving overlaps by the path's
		// winding rule.
		return new ShapeGeom(new Area(d_shape), getLWXform());
	}
}

package merlin.legacy.v0109.data.material;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.data.material.TexMappers;

/**
 * Old planar texture coordinates generator, measured from an origin. Replaced on read by the
 * current planar coordinates source of {@link TexMappers}.
 */
public class PlanarCoordMapper implements Serializable {
	static final long serialVersionUID = 1L;

	private Point3d d_origin;

	private Object readResolve() throws ObjectStreamException {
		// A missing origin is read as (0, 0, 0), so the converted source always gets a point.
		return TexMappers.newPlanarCoordMapper(d_origin != null ? d_origin : new Point3d());
	}
}

package merlin.legacy.v0013.data.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Old axis aligned box; replaced on read by {@link thunderheadeng.geometry.AABox}.
 */
public class AABox implements Serializable {
	/**
	 * Must stay 1L, or saved boxes no longer match this class when read.
	 */
	static final long serialVersionUID = 1L;

	private Point3d d_min;
	private Point3d d_max;

	private Object readResolve() throws ObjectStreamException {
		// a box saved without corners is the empty (invalid) box
		if (d_min == null || d_max == null)
			return new thunderheadeng.geometry.AABox();
		return new thunderheadeng.geometry.AABox(d_min, d_max);
	}
}

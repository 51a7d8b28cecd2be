package merlin.legacy.v0013.data.geom;

import java.awt.Shape;

import thunderheadeng.geometry.SerShape;

/**
 * Old outline of any 2d path in a plane.
 */
public class GeneralShape extends AOutlinedShape {
	static final long serialVersionUID = 1L;

	private SerShape d_shape;

	@Override
	protected Shape getShape() {
		// The stored path is outlined as it is, without resampling.
		return d_shape;
	}
}

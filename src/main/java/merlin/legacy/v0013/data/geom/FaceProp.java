package merlin.legacy.v0013.data.geom;

import java.awt.Color;
import java.io.Serializable;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * Display properties of old geometry: one color (with a transparency) shared by faces, lines and
 * points, plus the line width and point size.
 */
public class FaceProp implements Serializable {
	static final long serialVersionUID = 1L;

	/** Used for geometry saved without properties. */
	static final FaceProp DEFAULT = new FaceProp();

	private Color d_color;
	private float d_transparency;
	private double d_lineWidth = 1.0;
	private double d_pointSize = 1.0;

	/**
	 * Deserialization skips field initializers. Resetting here keeps 1.0 instead of Java's 0 when
	 * a stream lacks these fields.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		d_lineWidth = 1.0;
		d_pointSize = 1.0;
		in.defaultReadObject();
	}

	/**
	 * The color with the transparency folded into its alpha; white when none was saved.
	 */
	public Color getColor() {
		Color c = d_color != null ? d_color : Color.WHITE;
		// Transparency is clamped to 0..1 before it becomes alpha. For example, 0.25 gives opacity
		// 0.75 and alpha round(191.25) = 191.
		float opacity = Math.max(0.0f, Math.min(1.0f, 1.0f - d_transparency));
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), Math.round(opacity * 255));
	}

	/**
	 * @param primType one of {@link IGeom#PRIM_FACE}, {@link IGeom#PRIM_CURVE} or
	 *            {@link IGeom#PRIM_POINT}
	 * @return the current display properties for a primitive of that type
	 */
	public IPrimProps toPrimProps(byte primType) {
		switch (primType) {
		case IGeom.PRIM_CURVE:
			return new IPrimProps.Edge(getColor(), d_lineWidth, IPrimProps.DEF_STIPPLE, 0);
		case IGeom.PRIM_POINT:
			return new IPrimProps.Vertex(getColor(), d_pointSize);
		// Any other type, faces included, is drawn as a face.
		default:
			return new IPrimProps.Face(getColor(), null, 0);
		}
	}
}

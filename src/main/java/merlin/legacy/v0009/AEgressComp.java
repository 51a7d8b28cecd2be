package merlin.legacy.v0009;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;

/**
 * Base of the egress components of the first file format (the flat merlin.data package). The
 * reader replaces each one by the current component that {@link #fromLegacy()} builds.
 */
@SuppressWarnings("serial")
public abstract class AEgressComp extends NamedMerlinObj implements Serializable {

	static final long serialVersionUID = 1L;

	private boolean d_visible = true;

	/** The display color; its alpha still held the transparency then. */
	private Color d_color;

	/**
	 * @return the current component standing for this old one
	 */
	public abstract IEgressComp fromLegacy();

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Field initializers do not run while a serializable class is being read, so the default
		// is set here. defaultReadObject then overwrites it only when the stream holds the field.
		d_visible = true; // streams without the flag were visible
		in.defaultReadObject();
	}

	/**
	 * Copies the display settings shared by all components onto the converted component. The
	 * color keeps its alpha; the reader turns it into an opacity later.
	 * 
	 * @return comp
	 */
	protected <T extends merlin.data.egress.geom.AEgressComp> T fromLegacy(T comp) {
		// The color is copied with its alpha unchanged.
		comp.setColor(d_color);
		comp.setVisible(d_visible);
		return comp;
	}
}

package merlin.legacy.v0030.data.image;

import java.io.ObjectStreamException;
import java.io.Serializable;

import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.image.IImage;

/**
 * Old texture: an image repeated (or clamped) over faces. Replaced on read by the current
 * {@link thunderheadeng.scene3d.geom.Texture} on the default texture coordinates.
 */
public class Texture implements Serializable {
	static final long serialVersionUID = 1L;

	private IImage d_image;
	private boolean d_repeat = true;

	/**
	 * Field initializers do not run on deserialization, so the flag is reset before
	 * defaultReadObject.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		d_repeat = true; // streams without the flag repeated the image
		in.defaultReadObject();
	}

	private Object readResolve() throws ObjectStreamException {
		// This class stores no coordinate set, so the default UV set is used.
		return new thunderheadeng.scene3d.geom.Texture(d_image, Elements.DEFAULT_UV_SET, d_repeat);
	}
}

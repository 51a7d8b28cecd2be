package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

/**
 * Name and visibility of an old scene geometry; read only as part of an {@link AGeom}.
 */
public class GeomMeta implements Serializable {
	static final long serialVersionUID = 1L;

	private String d_name;
	private boolean d_visible = true;

	/**
	 * Field initializers do not run on deserialization, so the default is set here before the
	 * stream's fields overwrite it.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		d_visible = true; // streams without the flag were visible
		in.defaultReadObject();
	}

	public String getName() {
		return d_name;
	}

	public boolean isVisible() {
		return d_visible;
	}
}

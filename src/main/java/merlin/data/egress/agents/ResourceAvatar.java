package merlin.data.egress.agents;

import java.util.Objects;

/**
 * An avatar read from a model file of the avatar library, named by its path in that library,
 * e.g. "md5/BMan0001/BMan0001.bea".
 */
public class ResourceAvatar implements IAvatar {
	static final long serialVersionUID = 1L;

	/**
	 * The kinds of avatar the library holds.
	 */
	public static enum Type {
		OCCUPANT, VEHICLE
	}

	/** Path of the model file within the avatar library. */
	public final String path;

	public ResourceAvatar(String path) {
		this.path = path;
	}

	/**
	 * The file name without folder and extension, e.g. "BMan0001".
	 */
	@Override
	public String getName() {
		// Backslashes become slashes so paths with either separator split alike.
		String name = path.replace('\\', '/');
		int slash = name.lastIndexOf('/');
		if (slash >= 0)
			name = name.substring(slash + 1);
		int dot = name.lastIndexOf('.');
		// dot > 0 keeps a name that starts with its only dot whole; e.g. ".bea" stays ".bea".
		if (dot > 0)
			name = name.substring(0, dot);
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		// Compares the raw path, so "a/b.bea" and "a\\b.bea" differ though getName gives "b" for
		// both.
		return obj == this || (obj instanceof ResourceAvatar && Objects.equals(path, ((ResourceAvatar) obj).path));
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(path);
	}

	@Override
	public String toString() {
		return getName();
	}
}

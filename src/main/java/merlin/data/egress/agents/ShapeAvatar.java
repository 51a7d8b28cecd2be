package merlin.data.egress.agents;

import merlin.Intl;

/**
 * An avatar that shows the occupant or vehicle as its plain shape (cylinder or body outline)
 * instead of a model file. All shape avatars are alike.
 */
public class ShapeAvatar implements IAvatar {
	static final long serialVersionUID = 1L;

	@Override
	public String getName() {
		return Intl.intl("<shape>");
	}

	@Override
	public boolean equals(Object obj) {
		// Every shape avatar equals every other.
		return obj instanceof ShapeAvatar;
	}

	@Override
	public int hashCode() {
		// A fixed hash, which matches equals holding for all instances.
		return 0x5A9E7;
	}

	@Override
	public String toString() {
		return getName();
	}
}

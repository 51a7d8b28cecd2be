package merlin.legacy.v0029.data.egress.geom;

import java.awt.Color;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import merlin.data.NamedMerlinObj;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

/**
 * Blockage of a room in the oldest format, whose state told when it was open (passable). Replaced
 * on read by the later room blockage, whose state tells when it blocks.
 */
public class EgressBlockage extends NamedMerlinObj implements Serializable {
	static final long serialVersionUID = 1L;

	/** Speed factor inside the blockage while it blocks (0 stops occupants). */
	private double d_speedFactor;
	/** True while open; read from an {@link EgressState}. */
	private IVariant<Boolean> d_state;
	private Color d_color;
	private boolean d_visible = true;

	/**
	 * Field initializers do not run on deserialization, so streams without the flag read as
	 * visible.
	 */
	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		d_visible = true;
		in.defaultReadObject();
	}

	private Object readResolve() throws ObjectStreamException {
		IVariant<Boolean> blocking;
		// With no saved state the blockage blocks at all times.
		if (d_state == null) {
			blocking = new ConstVariant<>(true);
		} else {
			List<DiscreteVariant.Entry<Boolean>> entries = new ArrayList<>();
			// Each value is negated while its time is kept, so open becomes not blocking.
			for (DiscreteVariant.Entry<Boolean> entry : VariantUtil.getDiscreteValues(d_state, true)) {
				entries.add(new DiscreteVariant.Entry<>(entry.t, !entry.val));
			}
			blocking = VariantUtil.newVariant(entries);
		}
		merlin.legacy.v0151.data.egress.geom.EgressBlockage blkg = new merlin.legacy.v0151.data.egress.geom.EgressBlockage(
				getName(), d_speedFactor, blocking, d_color, d_visible);
		blkg.setResultsId(getResultsId());
		return blkg;
	}
}

package merlin.legacy.v0029.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.value.ConstVariant;

import thunderheadeng.units.UnitDouble;

/**
 * Old speed modifier, with one value for the whole simulation; replaced on read by the current
 * {@link merlin.data.egress.geom.SpeedModifier} holding that value at all times.
 */
public class SpeedModifier implements Serializable {
	static final long serialVersionUID = 1L;

	public final merlin.data.egress.geom.SpeedModifier.Type type;
	public final UnitDouble value;

	/**
	 * Final fields must be assigned here, and deserialization then sets them from the stream.
	 */
	private SpeedModifier() {
		type = null;
		value = null;
	}

	private Object readResolve() throws ObjectStreamException {
		// A missing type reads as FACTOR.
		merlin.data.egress.geom.SpeedModifier.Type t = type != null ? type
				: merlin.data.egress.geom.SpeedModifier.Type.FACTOR;
		// Without a saved value, the type's own default value is used.
		if (value == null)
			return new merlin.data.egress.geom.SpeedModifier(t, merlin.data.egress.geom.SpeedModifier.newValForType(t));
		merlin.data.egress.geom.SpeedModifier smod = new merlin.data.egress.geom.SpeedModifier(t, new ConstVariant<>(value));
		// the unchanged modifier stays the shared default instance
		return smod.equals(merlin.data.egress.geom.SpeedModifier.DEFAULT) ? merlin.data.egress.geom.SpeedModifier.DEFAULT : smod;
	}
}

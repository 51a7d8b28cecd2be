package merlin.legacy.v0029.data.egress.geom;

import java.io.Serializable;

import thunderheadeng.units.UnitDouble;

/**
 * Old scripted state changes of egress components: at given times a component opens or closes.
 * Only the nested types were saved, inside an {@link EgressState}.
 */
public class EgressScript {

	/**
	 * Private, since the class only groups the saved nested types.
	 */
	private EgressScript() {
	}

	/**
	 * Streams store enum constants by name, so renaming OPEN or CLOSE breaks reading.
	 */
	public static enum EventType {
		OPEN, CLOSE;
	}

	/**
	 * A change of state at a time from the start of the simulation.
	 */
	public static class TimeBasedEvent implements Serializable {
		static final long serialVersionUID = 1L;

		private UnitDouble d_time;
		private EventType d_type;

		public UnitDouble getTime() {
			return d_time;
		}

		public EventType getType() {
			return d_type;
		}
	}
}

package merlin.legacy.v0117.inferno.data2.ai;

import inferno.data2.ai.AssistedEvacTeam;

/**
 * Former holder of the assisted evacuation role type, saved with occupant profiles before 1.18.
 */
public final class AssistedEvacuationData {

	private AssistedEvacuationData() {
	}

	/**
	 * The old role type. Enum constants are read by name and never resolved by the stream, so the
	 * reader swaps each for the current type through {@link #convert()}.
	 */
	public static enum AssistedEvacuationRoleType {
		ASSISTING, NEEDS_ASSISTANCE, NONE;

		/**
		 * @return the current role type of the same name
		 */
		public AssistedEvacTeam.AssistedEvacuationRoleType convert() {
			// valueOf throws IllegalArgumentException when the current type lacks this name, so
			// both enums must keep the same constant names.
			return AssistedEvacTeam.AssistedEvacuationRoleType.valueOf(name());
		}
	}
}

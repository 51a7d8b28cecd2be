package merlin.legacy.v0118.data.egress.agents;

import inferno.data2.ai.AssistedEvacTeam.AssistedEvacuationRoleType;

import java.io.Serializable;
import java.util.Objects;

import merlin.data.AssistedEvacTeam;

/**
 * Holder of the occupant profile types of files before 1.19 that have no current counterpart.
 */
public final class OccProfile {

	private OccProfile() {
	}

	/**
	 * The assisted evacuation role an occupant had before 1.19: assisting with a team, needing
	 * assistance, or none. Still read as the value of the deprecated profile property; the reader
	 * turns roles into assist and wait-for-assistance behavior actions.
	 */
	public static class AssistedEvacRole implements Serializable {
		/** The reader maps the id the stream gives for this class to this one. */
		static final long serialVersionUID = -2393726934323289716L;

		/**
		 * Shared role for occupants without one; equals compares by value, so copies read from a
		 * stream still match it.
		 */
		public static final AssistedEvacRole NONE = new AssistedEvacRole(AssistedEvacuationRoleType.NONE, null, false);

		public final AssistedEvacuationRoleType type;
		/** The team the occupant assists with, for the ASSISTING role. */
		public final AssistedEvacTeam d_assistWithTeam;
		/** Whether the occupant can not move without assistance. */
		public final boolean d_requiresAssistance;

		public AssistedEvacRole(AssistedEvacuationRoleType type, AssistedEvacTeam assistWithTeam,
				boolean requiresAssistance) {
			this.type = type;
			this.d_assistWithTeam = assistWithTeam;
			this.d_requiresAssistance = requiresAssistance;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof AssistedEvacRole))
				return false;
			AssistedEvacRole role = (AssistedEvacRole) obj;
			// Teams are compared by identity, not equals; hashCode matches this by using the
			// identity hash.
			return type == role.type && d_assistWithTeam == role.d_assistWithTeam
					&& d_requiresAssistance == role.d_requiresAssistance;
		}

		@Override
		public int hashCode() {
			// System.identityHashCode gives 0 for a null team, so roles without a team hash
			// consistently.
			return Objects.hash(type, System.identityHashCode(d_assistWithTeam), d_requiresAssistance);
		}
	}
}

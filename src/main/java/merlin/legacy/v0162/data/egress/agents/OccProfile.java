package merlin.legacy.v0162.data.egress.agents;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Set;

import merlin.data.ObjsFilter;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Holder of the occupant profile types of files before 1.63 that have no current counterpart.
 */
public final class OccProfile {

	/**
	 * Never instantiated; this class only holds the nested types.
	 */
	private OccProfile() {
	}

	/**
	 * Which attractors (triggers) could influence an occupant before 1.63. Replaced on read by
	 * the equivalent attractor filter.
	 */
	public static class AttractorRestrictions implements Serializable {
		/**
		 * Must keep the value the files were written with.
		 */
		static final long serialVersionUID = 1L;

		public static enum Mode {
			/** Every attractor. */
			ALL,
			/** No attractor. */
			NONE,
			/** Only the listed attractors. */
			ONLY,
			/** Every attractor but the listed ones. */
			EXCEPT;
		}

		private Mode d_mode;
		private Set<Attractor> d_attractors;

		private Object readResolve() throws ObjectStreamException {
			// The saved set is copied into a linked identity set, which keeps the order it was
			// read in. A missing set becomes empty.
			Set<Attractor> attractors = d_attractors != null ? new LinkedIdentityHashSet<>(d_attractors)
					: Collections.emptySet();
			// A missing mode reads as ALL. ALL falls to the default branch, so it also accepts
			// every attractor.
			Mode mode = d_mode != null ? d_mode : Mode.ALL;
			switch (mode) {
			case NONE:
				// NONE ignores any attractors that were saved with it.
				return new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.<Attractor>emptySet());
			case ONLY:
				return new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, false, attractors);
			case EXCEPT:
				// EXCEPT builds the same list filter as ONLY; only the second argument differs
				// (true here).
				return new ObjsFilter<>(ObjsFilter.Mode.FROM_LIST, true, attractors);
			default:
				return ObjsFilter.acceptAll(Attractor.class);
			}
		}
	}
}

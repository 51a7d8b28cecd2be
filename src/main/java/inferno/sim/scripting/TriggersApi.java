package inferno.sim.scripting;

import inferno.data2.AttractorSim;
import inferno.sim.KB;

import java.io.Serializable;
import java.util.Collection;
import java.util.function.Function;
import java.util.stream.Stream;

/**
 * Set values for existing trigger parameters.
 * 
 *
 */
public class TriggersApi {
	public final ApiV1 v1;
	private KB d_kb;

	public TriggersApi(KB kb) {
		d_kb = kb;
		this.v1 = new ApiV1();
	}

	// setup the default name providers for different classes.
	private final static Function<Serializable, Stream<String>> s_getNames = obj -> {
		// Only AttractorSim has a name provider; any other type throws with its class name.
		switch (obj) {
		case AttractorSim trigger:
			return Stream.of(trigger.name);
		default:
			throw new IllegalArgumentException(obj.getClass().getName());
		}
	};

	public class ApiV1 {

		/**
		 * Find a trigger by name.
		 */
		public AttractorSim find(String name) {
			// Names are read straight from the name field of each attractor in the KB; the cast
			// fails for any other element type.
			return (AttractorSim) ScriptingUtil.find(name, obj -> ((AttractorSim) obj).name, TriggersApi.this.d_kb.getAllAttractors());
		}

		/**
		 * The value is passed on unchecked; any range limit is up to setInfluence.
		 */
		public void setInfluenceChance(AttractorSim trigger, double influence) {
			trigger.setInfluence(influence);
		}

		/**
		 * Get the chance that this trigger acts on an occupant that is visiting it.
		 */
		public double getInfluenceChance(AttractorSim trigger) {
			return trigger.getInfluence();
		}

		public void setIsIgnoreOccupantSusceptibility(AttractorSim trigger, boolean ignore) {
			trigger.setIgnoreSusceptibility(ignore);
		}
	}

}

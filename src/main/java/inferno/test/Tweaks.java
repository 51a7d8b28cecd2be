package inferno.test;

import inferno.sim.KB;

import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import merlin.data.MerlinData;
import merlin.data.SimParams;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/** Changes made to a test problem before it runs: once to the model read from the file, and once
 * to the simulator's knowledge base built from that model (see {@link ParsePth}).
 */
public class Tweaks
{

	/**
	 * A change to a problem. Both methods are called, the model one first; an implementation that
	 * only changes one of the two leaves the other as it is.
	 */
	public static interface ITweak
	{
		/**
		 * This is called on the model read from the file, before the knowledge base is built from
		 * it.
		 */
		public void tweak(MerlinData md);

		public void tweak(KB kb);
	}



	private Tweaks()
	{
	}



	/** A change to the model only. */
	public static ITweak model(Consumer<MerlinData> change)
	{
		return new ITweak() {
			// Only the model changes; the knowledge base is left as it is.
			@Override public void tweak(MerlinData md)	{ change.accept(md); }
			@Override public void tweak(KB kb)			{ }
		};
	}



	/** All the tweaks, in the order given; null entries are skipped. */
	public static ITweak all(ITweak... tweaks)
	{
		// The list is a view of the given array, and its entries are called in that order in both
		// passes.
		List<ITweak> list = Arrays.asList(tweaks);
		return new ITweak() {
			@Override public void tweak(MerlinData md)
			{
				for (ITweak t : list)
					if (t != null)
						t.tweak(md);
			}

			@Override public void tweak(KB kb)
			{
				for (ITweak t : list)
					if (t != null)
						t.tweak(kb);
			}
		};
	}



	/** Runs the model with reactive steering (true) or in SFPE mode (false). */
	public static ITweak steering(boolean reactive)
	{
		return model(md -> md.simParams.set(SimParams.REACTIVE_STEERING, reactive));
	}



	/** Runs the model with or without door queues (steering mode). */
	public static ITweak doorQueues(boolean useQueues)
	{
		return model(md -> md.simParams.set(SimParams.USE_DOOR_QUEUES, useQueues));
	}



	/** Stops the simulation at the given time (s): set in the model, and again in the knowledge
	 * base's parameters so that it holds whatever the model's own setting. */
	public static ITweak maxTime(double seconds)
	{
		return new ITweak() {
			@Override public void tweak(MerlinData md)
			{
				// The flag turns the limit on, and the time is set beside it.
				md.simParams.set(SimParams.RUNTIME_MAX_FLAG, Boolean.TRUE);
				md.simParams.set(SimParams.RUNTIME_MAX, new UnitDouble(seconds, SI.SECOND));
			}

			@Override public void tweak(KB kb)
			{
				// The limit is set directly here, in seconds, so it holds whatever the model's own
				// setting was.
				kb.getParams().max_time = seconds;
			}
		};
	}

}

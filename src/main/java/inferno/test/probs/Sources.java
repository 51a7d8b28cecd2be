package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.OccSourceObj;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.value.ConstVariant;
import merlin.data.value.ImpulseFunction1d;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.Urn;

/** Tests of occupants made during the run by sources: a room source releases one occupant a
 * second for 10 s, and a door source lets ten in at the door, each walking on to the exit; none is
 * there before the run starts, and all are out soon after the last one is made.
 */
public class Sources
{
	private static final String GROUP = "Sources";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "room_source", m -> room(m, false), Prob.occCount(10, 10), Prob.allCompleted(10),
					Prob.firstExitTime(1, 20), Prob.exitTime(10, 40)),
			new Prob(GROUP, "door_source", m -> room(m, true), Prob.occCount(10, 10), Prob.allCompleted(10),
					Prob.usage("Exit", 10, 10), Prob.firstExitTime(10, 25), Prob.exitTime(19, 45)));
	}

	/** A room 16 m long with an exit at its east end, and a source of ten occupants, released at 1,
	 * 2, ... 10 s: over its west third, or at an entrance in its west wall. */
	static void room(ProbModel m, boolean atDoor)
	{
		EgressRoom room = m.room("Room", 0, 0, 16, 6);
		m.door("Exit", 16, 2.5, 16, 3.5);
		// The source is placed over the room unless atDoor, in which case it is placed at the
		// entrance.
		IEgressComp comp = room;
		if (atDoor)
		{
			// one-way inwards, so that it is not an exit too
			EgressDoor entrance = m.door("Entrance", 0, 2.5, 0, 3.5);
			entrance.setState(new ConstVariant<>(EgressDoorDir.EAST));
			comp = entrance;
		}
		OccSourceObj source = new OccSourceObj("Source", comp);
		source.set(OccSourceObj.PROP_SEED, ProbModel.seed("Source"));
		// Ten release times, 1 to 10 s, one occupant each, which is what occCount(10, 10) checks.
		UnitDouble[] times = new UnitDouble[10];
		for (int k = 0; k < times.length; k++)
			times[k] = ProbModel.s(k + 1);
		// The flow rate is a set of impulses, one per time in times.
		source.set(OccSourceObj.PROP_FLOW_RATE, new ImpulseFunction1d(OccSourceObj.FLOWRATE_UNIT, times));
		// Each distribution holds a single entry, so every released occupant gets the default
		// profile and goes to the exits.
		source.set(OccSourceObj.PROP_PROFILE_DIST, new Urn<>(m.defProfile()));
		source.set(OccSourceObj.PROP_BEHAVIOR_DIST, new Urn<>(m.gotoExits()));
		m.md.occSources.add(source);
	}
}

package merlin.legacy.v0158.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.GeomComposite;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.tag.Tag;

import thunderheadeng.units.UnitDouble;

/**
 * Elevator of files before 1.59, whose levels had no delay yet. Its rooms' topology follows its
 * fields, as for the current elevator. Replaced on read by the equal current elevator.
 */
public class Elevator extends GeomComposite<ElevatorRoom> {
	static final long serialVersionUID = 2273482934324398172L;

	/**
	 * Door times of one level; replaced on read by the current level data with no delay.
	 */
	public static class LevelData implements Serializable {
		static final long serialVersionUID = 525324190123487L;

		public final UnitDouble openTime, closeTime;

		private LevelData() {
			// Final fields need an assignment here; deserialization sets them from the stream
			// without calling this constructor.
			openTime = closeTime = null;
		}

		private Object readResolve() throws ObjectStreamException {
			// The null third argument stands for the delay, which the old level data did not have.
			return merlin.legacy.v0160.data.egress.elevators.Elevator.newLevelData(openTime, closeTime, null);
		}
	}

	/** Values are current level data (replaced while reading). */
	private Map<ElevatorRoom, merlin.data.egress.elevators.Elevator.LevelData> d_roomLevelData;
	private ElevatorRoom d_dischargeRoom, d_initRoom;
	private List<ElevatorRoom> d_levelPriority;
	/** Read as a current timing model. */
	private IElevatorTimingModel d_timingModel;
	private UnitDouble d_openDelay, d_closeDelay, d_nominalLoad, d_callDistance;
	private boolean d_doubleDeck;
	/** Read as a current type. */
	private ElevatorType d_type;
	private Set<Tag> d_tags;

	private Elevator() {
		super("");
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Fields first, then each member's topology in getDeepMembers order; reading in any other
		// order would misread the stream.
		in.defaultReadObject();
		// same order as the elevator wrote it
		for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
			obj.readTopology(in);
		}
	}

	private Object readResolve() throws ObjectStreamException {
		// Built through the v0160 elevator factory, which the LevelData replacement above also
		// uses, so both stages end in one current elevator.
		return merlin.legacy.v0160.data.egress.elevators.Elevator.newElevator(getName(), getResultsId(), getMembers(),
				d_type, d_timingModel, d_roomLevelData, d_dischargeRoom, d_initRoom, d_levelPriority, d_openDelay,
				d_closeDelay, d_nominalLoad, d_callDistance, d_doubleDeck, d_tags);
	}
}

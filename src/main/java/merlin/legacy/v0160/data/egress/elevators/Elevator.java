package merlin.legacy.v0160.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.tag.Tag;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

/**
 * Elevator of files 1.59 and 1.60, before the timing models and elevator type moved out of the
 * editor's data. Its rooms' topology follows its fields, as for the current elevator. Replaced on
 * read by the equal current elevator.
 */
public class Elevator extends GeomComposite<ElevatorRoom> {
	/**
	 * Must keep the value the old files were written with; a different value makes reading them
	 * fail with InvalidClassException.
	 */
	static final long serialVersionUID = 2273482934324398172L;

	/**
	 * Door times of one level; replaced on read by the current level data.
	 */
	public static class LevelData implements Serializable {
		static final long serialVersionUID = 525324190123487L;

		public final UnitDouble openTime, closeTime, delay;

		private LevelData() {
			// Stream reading never runs this constructor, since the first non-serializable
			// superclass is Object. Fields absent from a file stay null, and newLevelData fills
			// those with defaults.
			openTime = closeTime = delay = null;
		}

		private Object readResolve() throws ObjectStreamException {
			return newLevelData(openTime, closeTime, delay);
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
		// The saved fields come first in the stream and the rooms' topology follows them, so the
		// fields must be read before the loop below.
		in.defaultReadObject();
		// same order as the elevator wrote it
		for (IEgressObj obj : getDeepMembers(IEgressObj.class)) {
			obj.readTopology(in);
		}
	}

	private Object readResolve() throws ObjectStreamException {
		// The current elevator takes this object's place in the object graph. Any field a file
		// lacks arrives here as null, or false for the boolean, and newElevator handles each case.
		return newElevator(getName(), getResultsId(), getMembers(), d_type, d_timingModel, d_roomLevelData,
				d_dischargeRoom, d_initRoom, d_levelPriority, d_openDelay, d_closeDelay, d_nominalLoad,
				d_callDistance, d_doubleDeck, d_tags);
	}

	/**
	 * Level data with missing times set to the defaults of new elevators.
	 */
	public static merlin.data.egress.elevators.Elevator.LevelData newLevelData(UnitDouble openTime,
			UnitDouble closeTime, UnitDouble delay) {
		// Each missing time gets its default on its own. A missing delay becomes 0 s rather than a
		// shared default.
		return new merlin.data.egress.elevators.Elevator.LevelData(
				openTime != null ? openTime : merlin.data.egress.elevators.Elevator.DEFAULT_OPEN_DOOR_TIME,
				closeTime != null ? closeTime : merlin.data.egress.elevators.Elevator.DEFAULT_CLOSE_DOOR_TIME,
				delay != null ? delay : new UnitDouble(0.0, SI.SECOND));
	}

	/**
	 * Builds the current elevator from the fields of an old one: its rooms first (so the rooms
	 * settings can refer to them), then each setting that was saved. Settings missing from the
	 * file keep the defaults of a new elevator.
	 */
	public static merlin.data.egress.elevators.Elevator newElevator(String name, long resultsId,
			Collection<ICompElement> rooms, ElevatorType type, IElevatorTimingModel timingModel,
			Map<ElevatorRoom, merlin.data.egress.elevators.Elevator.LevelData> levelData,
			ElevatorRoom dischargeRoom, ElevatorRoom initRoom, List<ElevatorRoom> levelPriority,
			UnitDouble openDelay, UnitDouble closeDelay, UnitDouble nominalLoad, UnitDouble callDistance,
			boolean doubleDeck, Set<Tag> tags) {
		// A file without a type gives an evacuation elevator.
		merlin.data.egress.elevators.Elevator elev = new merlin.data.egress.elevators.Elevator(name,
				type != null ? type : ElevatorType.EVAC);
		elev.setResultsId(resultsId);

		// Rooms are added first because the level data, discharge room, init room and priority
		// below refer to them.
		for (ICompElement room : rooms) {
			elev.add(room);
		}
		if (levelData != null) {
			for (Map.Entry<ElevatorRoom, merlin.data.egress.elevators.Elevator.LevelData> entry : levelData.entrySet()) {
				// Entries for rooms that are not members of the new elevator are dropped, and so
				// are entries with null data.
				if (elev.contains(entry.getKey()) && entry.getValue() != null)
					elev.setLevelData(entry.getKey(), entry.getValue());
			}
		}
		if (dischargeRoom != null)
			elev.setDischargeRoom(dischargeRoom);
		// Unlike the discharge room, the init room is passed on even when it is null.
		elev.setInitRoom(initRoom);
		// A missing priority list becomes an empty list, never null.
		elev.setLevelPriority(levelPriority != null ? levelPriority : Collections.emptyList());

		if (timingModel != null)
			elev.setTimingModel(timingModel);
		// The door delays are set as a pair. If either is missing, neither is set and both keep
		// the defaults of a new elevator.
		if (openDelay != null && closeDelay != null)
			elev.setDoorDelays(openDelay, closeDelay);
		if (nominalLoad != null)
			elev.setNominalLoad(nominalLoad);
		if (callDistance != null)
			elev.setCallDistance(callDistance);
		// Always set. An old file without this field reads it as false.
		elev.setDoubleDeck(doubleDeck);
		if (tags != null)
			elev.setTags(tags);
		return elev;
	}
}

/*
 * Models an elevator shaft as a composite whose members are ElevatorRoom objects, one per stop,
 * together with per-elevator settings such as door delays, nominal load, call distance, type,
 * timing model and tags. Per-room state (level data, priority order, discharge and initial room)
 * is keyed by room, never by Floor; every floor-facing getter or setter translates through
 * ElevatorUtil.getFloor and the current domain, so floor results are empty or null when there is
 * no domain. The property keys built in the static block are routed by getProperty and setProperty
 * to typed setters, each of which calls changedEvt, and bulk operations wrap their setter calls in
 * pauseUpdates and resumeUpdates. Shaft geometry is rebuilt on demand by stacking rooms
 * bottom-to-top and extruding their wall edges. Serialization writes member topology after the
 * default fields and reads it back in the same order.
 */
package merlin.data.egress.elevators;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.picking.IBoxCollector;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Stores data for elevators.
 * 
 */
public class Elevator extends GeomComposite<ElevatorRoom> implements IMerlinGeomSrc, ISurrogate, IDirectDependent<MerlinData> {
	static final long serialVersionUID = 2273482934324398172L;
	
	public static final UnitDouble DEFAULT_ELEVATOR_CALL_DIST = new UnitDouble(0.5, SI.METER);
	/**
	 * Default per-floor door times, used by getDefaultLevelData; these are separate from the
	 * elevator-wide open and close delays.
	 */
	public static final UnitDouble DEFAULT_OPEN_DOOR_TIME = new UnitDouble(3.5, SI.SECOND);
	public static final UnitDouble DEFAULT_CLOSE_DOOR_TIME = new UnitDouble(3.5, SI.SECOND);
	
	/**
	 * Plain string key with no display metadata, so it is matched only by identity in getProperty
	 * and setProperty.
	 */
	public static final Object PROP_DISCHARGE_ROOM; // <ElevatorRoom>
	public static final DisplayProp<Floor> PROP_DISCHARGE_FLOOR;
	public static final DisplayProp<UnitDouble> PROP_OPEN_DELAY;
	public static final DisplayProp<UnitDouble> PROP_CLOSE_DELAY;
	/**
	 * Read-only key: getProperty answers it with getServableFloors, but setProperty has no branch
	 * for it and hands it to the superclass.
	 */
	public static final Object PROP_SERVABLE_FLOORS;
	public static final DisplayProp<List<Floor>> PROP_FLOOR_PRIORITY;
	public static final DisplayProp<Map<Floor, LevelData>> PROP_LEVEL_DATA;
	public static final DisplayProp<UnitDouble> PROP_NOMINAL_LOAD;
	public static final DisplayProp<Boolean> PROP_DOUBLE_DECK;
	public static final DisplayProp<UnitDouble> PROP_CALL_DISTANCE;
	public static final DisplayProp<Floor> PROP_INIT_FLOOR;
	public static final DisplayProp<ElevatorType> PROP_TYPE;
	public static final DisplayProp<IElevatorTimingModel> PROP_TIMING_MODEL;
	
	public static final PropertyDefs<Elevator> LOCAL_PROPS;
	private static final Set<Object> ALL_PROPS;
	
	static {
		PROP_DISCHARGE_ROOM = "Elevator.DISCHARGE_ROOM";
		PROP_DISCHARGE_FLOOR = DisplayProps.<Floor>build("Elevator.DISCHARGE_FLOOR", Floor.class, null, Intl.intl("Discharge Floor"), "").attrMarkScenarioSupported().attrToProp();
		// The 5 second default matches the value the constructor assigns to d_openDelay and
		// d_closeDelay.
		PROP_OPEN_DELAY = DisplayProps.<UnitDouble>build("Elevator.OPEN_DELAY", new UnitDouble(5.0, SI.SECOND), Intl.intl("Open Delay"),
				Intl.intl("The minimum time an elevator door stays open on a pickup floor."), 1).attrMarkScenarioSupported().attrToProp();
		PROP_CLOSE_DELAY = DisplayProps.<UnitDouble>build("Elevator.CLOSE_DELAY", new UnitDouble(5.0, SI.SECOND), Intl.intl("Close Delay"),
				Intl.intl("The door closing delay after the last occupant goes through on a pickup floor."), 1).attrMarkScenarioSupported().attrToProp();
		PROP_SERVABLE_FLOORS = "Elevator.SERVABLE_FLOORS";
		// An empty priority list is shown as the top-down label rather than as an empty string.
		PROP_FLOOR_PRIORITY = DisplayProps.<List<Floor>>buildGeneric("Elevator.FLOOR_PRIORITY", List.class, DisplayProps.<Floor>emptyList(Floor.class),
				Intl.intl("Floor Priority"), "").attrMarkScenarioSupported().attrFormatValue((List<Floor> levels) -> {
					return (levels == null || levels.isEmpty()) ? Intl.intl("[top-down]") : levels.stream().map(Floor::getName).collect(Collectors.joining(", "));
				}).attrToProp();
		PROP_LEVEL_DATA = DisplayProps.<Map<Floor, LevelData>>buildGeneric("Elevator.LEVEL_DATA", Map.class, DisplayProps.<Floor, LevelData>emptyMap(Floor.class, LevelData.class),
				Intl.intl("Level Data"), "").attrMarkScenarioSupported().attrFormatValue((Map<Floor, LevelData> data) -> {
					// Each entry shows the floor name, its delay, and the sum of open and close
					// time; with the default 3.5 s times that sum is 7 s.
					return data.entrySet().stream().map(level -> String.format(Intl.intl("%1$s Delay: %2$s Open+Close Time: %3$s"), level.getKey().getName(),
							Global.format(level.getValue().delay), Global.format(level.getValue().openTime.add(level.getValue().closeTime))))
							.collect(Collectors.joining("; "));
				}).attrToProp();
		PROP_NOMINAL_LOAD = DisplayProps.<UnitDouble>build("Elevator.NOMINAL_LOAD", new UnitDouble(17.0, SIUS.unit(9)),
				Intl.intl("Nominal Load"), Intl.intl("The approximate number of people in a full load."), 9).attrMarkScenarioSupported().attrToProp();
		PROP_DOUBLE_DECK = DisplayProps.<Boolean>build("Elevator.DOUBLE_DECK", Boolean.FALSE, Intl.intl("Double-Deck"), String.format("<html>"
				+ Intl.intl("If checked, the elevator will use two decks to transport occupants."
				+ "<br>Additionally to the discharge level, the level on top of the discharge level will also be used for discharge.")
				+ "</html>")).attrMarkScenarioSupported().attrToProp();
		// The 0.5 m default mirrors DEFAULT_ELEVATOR_CALL_DIST, but the constructor does not
		// assign d_callDistance.
		PROP_CALL_DISTANCE = DisplayProps.<UnitDouble>build("Elevator.CALL_DISTANCE", new UnitDouble(0.5, SI.METER), Intl.intl("Call Distance"),
				Intl.intl("The distance away from the elevator door at which an occupant can call the elevator."), 0).attrMarkScenarioSupported().attrToProp();
		PROP_INIT_FLOOR = DisplayProps.<Floor>build("Elevator.INIT_FLOOR", Floor.class, null, Intl.intl("Initial Floor"), "").attrMarkScenarioSupported().attrToProp();
		PROP_TYPE = DisplayProps.<ElevatorType>build("Elevator.TYPE", ElevatorType.class, ElevatorType.EVAC, Intl.intl("Type"),
				"").attrMarkScenarioSupported().attrFormatValue(ElevatorType::getName).attrToProp();
		PROP_TIMING_MODEL = DisplayProps.<IElevatorTimingModel>build("Elevator.TIMING_MODEL", IElevatorTimingModel.class, IElevatorTimingModel.DEF_MODEL,
				Intl.intl("Timing Model"), "").attrMarkScenarioSupported().attrFormatValue(IElevatorTimingModel::toString).attrToProp();
		
		LOCAL_PROPS = new PropertyDefs<>(Elevator.class,
				GeomComposite.PROP_TYPES,
				PROP_DISCHARGE_ROOM, PROP_DISCHARGE_FLOOR, PROP_OPEN_DELAY, PROP_CLOSE_DELAY, PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA, PROP_FLOOR_PRIORITY,
				PROP_NOMINAL_LOAD, PROP_DOUBLE_DECK, PROP_CALL_DISTANCE, PROP_INIT_FLOOR, PROP_TYPE, PROP_TIMING_MODEL, MerlinData.TAGS);
		// ALL_PROPS extends the local property set with MerlinData.ENABLED; getPropTypes chooses
		// between the two.
		ALL_PROPS = Sets.appendLHS(LOCAL_PROPS.props(), MerlinData.ENABLED);
		TagsUtil.registerTagsDependency(LOCAL_PROPS);
	}
	
	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		// The dependency snapshot is taken over the property definitions, not by walking fields
		// directly.
		LOCAL_PROPS.takeDepSnapshot(this, deps);
	}
	
/**
 * Elevator level data. The default values are {@link Elevator#DEFAULT_OPEN_DOOR_TIME}, {@link Elevator#DEFAULT_CLOSE_DOOR_TIME}, and 0.
 * 
 */
	public static class LevelData implements Serializable {
		static final long serialVersionUID = 525324190123487L;
		
		public final UnitDouble openTime, closeTime, delay;
		
		public LevelData(UnitDouble openTime, UnitDouble closeTime, UnitDouble delay) {
			this.openTime = openTime;
			this.closeTime = closeTime;
			this.delay = delay;
		}
		
		@Override
		public int hashCode() {
			return -202497206 + Objects.hash(this.openTime, this.closeTime, this.delay);
		}
		
		@Override
		public boolean equals(Object obj) {
			if (obj == this)
				return true;
			if (!(obj instanceof LevelData))
				return false;
			LevelData ld = (LevelData)obj;
			return openTime.equals(ld.openTime) && closeTime.equals(ld.closeTime) && delay.equals(ld.delay);
		}
		
	}
	
	
	/**
	 * Keyed by room identity, holding at most one LevelData per member room; add() fills in a
	 * default and setLevelData(room, null) removes it.
	 */
	@SkipDep private Map<ElevatorRoom, LevelData> d_roomLevelData;
	@SkipDep private ElevatorRoom d_dischargeRoom, d_initRoom;
	
	/**
	 * Never edited in place: remove() copies it before deleting, and other writers replace the
	 * reference, which is why getRestoreObj and restoreFrom can share the same list object.
	 */
	@SkipDep private List<ElevatorRoom> d_levelPriority;
	
	private IElevatorTimingModel d_timingModel;
	private UnitDouble d_openDelay, d_closeDelay, d_nominalLoad, d_callDistance;
	private boolean d_doubleDeck;
	private ElevatorType d_type;
	private Set<Tag> d_tags;
	
	public Elevator(String name, ElevatorType type) {
		super(name);
		d_type = type;
		d_timingModel = IElevatorTimingModel.DEF_MODEL;
		d_roomLevelData = new LinkedIdentityHashMap<>();
		d_openDelay = new UnitDouble(5.0, SI.SECOND);
		d_closeDelay = new UnitDouble(5.0, SI.SECOND);
		// Rooms can only be reached after add(), so room-keyed state starts empty here; the first
		// added room becomes the discharge room.
		d_levelPriority = Collections.EMPTY_LIST;
		d_tags = new LinkedIdentityHashSet<>();
		d_nominalLoad = null;
		d_doubleDeck = false;
	}

	@Override
	public Predicate<ICompElement> getFilter() {
		return CompFilter.INSTANCE;
	}
	
	/**
	 * Admits only ElevatorRoom elements; any other element type, and any room that already has a
	 * parent in the domain hierarchy, is refused.
	 */
	private static class CompFilter implements Predicate<ICompElement> {
		public static final CompFilter INSTANCE = new CompFilter();
		
		@Override
		public boolean test(ICompElement obj) {
			if (obj instanceof ElevatorRoom) {
				ElevatorRoom er = (ElevatorRoom)obj;
				if (er.getDomain() != null && er.getDomain().hierarchy.getParent(er) != null) { // skip rooms that already have a parent in the domain hierarchy
					return false;
				}
				return true;
			}
			return false;
		}
	}
	
	@Override
	public Elevator getRestoreObj() {
		// The snapshot copies level data entries into the clone's map and shares the priority
		// list, discharge and initial rooms and tag set by reference.
		Elevator clone = (Elevator)super.getRestoreObj();
		clone.d_roomLevelData.putAll(d_roomLevelData);
		clone.d_levelPriority = d_levelPriority;
		clone.d_dischargeRoom = d_dischargeRoom;
		clone.d_initRoom = d_initRoom;
		clone.d_tags = d_tags;
		return clone;
	}
	
	@Override
	public Elevator clone() {
		// Room-keyed state is reset because it points at this elevator's rooms; nominal load is
		// copied as a new value and the tag set is passed through setTags.
		Elevator clone = (Elevator)super.clone();
		clone.d_roomLevelData = new LinkedIdentityHashMap<>();
		clone.d_levelPriority = Collections.EMPTY_LIST;
		clone.d_dischargeRoom = null;
		clone.d_initRoom = null;
		clone.setNominalLoad(d_nominalLoad);
		clone.setTags(d_tags);
		return clone;
	}
	
	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof Elevator)) return;
		Elevator elev = (Elevator)obj;
		pauseUpdates();
		// Members are restored first because setDischargeRoom and setInitRoom ignore any room that
		// contains() rejects.
		super.restoreFrom(obj);
		setDischargeRoom(elev.d_dischargeRoom);
		setInitRoom(elev.d_initRoom);
		setDoorDelays(elev.d_openDelay, elev.d_closeDelay);
		d_levelPriority = elev.d_levelPriority;
		// Level data is copied straight into the map, skipping setLevelData and its contains()
		// check.
		d_roomLevelData.clear();
		d_roomLevelData.putAll(elev.d_roomLevelData);
		setNominalLoad(elev.d_nominalLoad);
		setDoubleDeck(elev.isDoubleDeck());
		setCallDistance(elev.getCallDistance());
		setInitRoom(elev.getInitRoom());
		setType(elev.getType());
		setTimingModel(elev.getTimingModel());
		setTags(elev.getTags());
		changedEvt();
		resumeUpdates();
	}
	
	private void writeObject(ObjectOutputStream out) throws IOException {
		// After the default fields, each deep IEgressObj member writes its topology; readObject
		// must visit members in the same getDeepMembers order.
		out.defaultWriteObject();
		for (IEgressObj obj: getDeepMembers(IEgressObj.class)) {
			obj.writeTopology(out);
		}
	}
	
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		for (IEgressObj obj: getDeepMembers(IEgressObj.class)) {
			obj.readTopology(in);
		}
		// A stream without tag data leaves d_tags null, so it is replaced with an empty set to
		// keep getTags non-null.
		if (d_tags == null) {
			d_tags = new LinkedIdentityHashSet<>();
		}
	}
	
	@Override
	public void add(ICompElement obj) {
		// Anything that is not an ElevatorRoom is dropped silently, without an event.
		if (!(obj instanceof ElevatorRoom)) return;
		pauseUpdates();
		super.add(obj);
		ElevatorRoom room = (ElevatorRoom)obj;
		// Existing level data is kept, so a room added back with prior data does not lose it;
		// otherwise it gets default open and close times and a zero delay.
		if (!d_roomLevelData.containsKey(obj)) {
			setLevelData(room, getDefaultLevelData(room));
		}
		// Only the first room added while no discharge room is set becomes the discharge room; the
		// initial room is left unset.
		if (d_dischargeRoom == null) {
			setDischargeRoom((ElevatorRoom)obj);
		}
		resumeUpdates();
	}
		
	@Override
	public boolean remove(ICompElement obj) {
		pauseUpdates();
		boolean result = super.remove(obj);
		if (result) {
			// When the discharge or initial room is removed, the first remaining member in
			// getMembers order takes its place, or null if none remain; the cast relies on
			// CompFilter admitting only rooms.
			if (obj == d_dischargeRoom) {
				if (!isEmpty()) {
					setDischargeRoom((ElevatorRoom)getMembers().iterator().next());
				} else {
					setDischargeRoom(null);
				}
			}
			if (obj == d_initRoom) {
				if (!isEmpty()) {
					setInitRoom((ElevatorRoom)getMembers().iterator().next());
				} else {
					setInitRoom(null);
				}
			}
			setLevelData((ElevatorRoom)obj, null);
			if (d_levelPriority.contains(obj)) {
				d_levelPriority = new ArrayList<>(d_levelPriority);
				d_levelPriority.remove(obj);
			}
		}
		resumeUpdates();
		return result;
	}
	
	@Override
	public void clear() {
		// Room-keyed state is reset here, before the superclass clears the members.
		d_roomLevelData.clear();
		d_dischargeRoom = null;
		d_initRoom = null;
		d_levelPriority = Collections.EMPTY_LIST;
		super.clear();
	}
	
	public ElevatorRoom getDischargeRoom() {
		return d_dischargeRoom;
	}
	
	public boolean setDischargeRoom(ElevatorRoom dischargeRoom) {
		// Null clears the discharge room; a room that is not a member is refused with false and no
		// event.
		if (dischargeRoom != null && !contains(dischargeRoom))
			return false;
		d_dischargeRoom = dischargeRoom;
		changedEvt();
		return true;
	}
	
	public boolean setDischargeFloor(Floor floor) {
		// Fails with false when no member room resolves to the given floor.
		ElevatorRoom room = getFloorLevelMap().get(floor);
		if (room == null) return false;
		return setDischargeRoom(room);
	}
	
	public Floor getDischargeFloor() {
		return getConnectedFloor(getDischargeRoom());
	}
	
	public Floor getConnectedFloor(ElevatorRoom room) {
		// Without a domain, floors cannot be resolved, so every floor getter built on this returns
		// null.
		if (getDomain() == null) return null;
		Floor floor = ElevatorUtil.getFloor(getDomain(), room);
		return floor;
	}
	
	public Map<Floor, ElevatorRoom> getFloorLevelMap() {
		Map<Floor, ElevatorRoom> map = new LinkedIdentityHashMap<>();
		// Rooms with no resolvable floor are left out; if two rooms resolve to the same floor, the
		// one visited later replaces the earlier.
		for (ElevatorRoom er: getDeepMembers(ElevatorRoom.class)) {
			Floor floor = ElevatorUtil.getFloor(getDomain(), er);
			if (floor == null) continue;
			map.put(floor, er);
		}
		return map;
	}
	
	/**
	 * Floors with no room are skipped, e.g. [F3, F9, F1] with no room on F9 gives [room of F3,
	 * room of F1]; an all-unserved list ends as the empty priority.
	 */
	public void setFloorPriority(List<Floor> floors) {
		Map<Floor, ElevatorRoom> map = getFloorLevelMap();
		ArrayList<ElevatorRoom> levelPriority = new ArrayList<>(floors.size());
		for (Floor floor: floors) {
			ElevatorRoom er = map.get(floor);
			if (er == null) continue;
			levelPriority.add(er);
		}
		levelPriority.trimToSize();
		setLevelPriority(levelPriority);
	}
	
	public List<Floor> getFloorPriority() {
		// Rooms whose floor no longer resolves are dropped, so a set-then-get round trip can come
		// back shorter.
		List<Floor> floorPriority = new ArrayList<>(d_levelPriority.size());
		for (ElevatorRoom er: d_levelPriority) {
			Floor floor = ElevatorUtil.getFloor(getDomain(), er);
			if (floor == null) continue;
			floorPriority.add(floor);
		}
		return floorPriority;
	}
	
	public Collection<Floor> getServableFloors() {
		// Builds a fresh floor map on each call and returns its key set.
		return getFloorLevelMap().keySet();
	}
	
	public List<ElevatorRoom> getLevelPriority() {
		// Read-only view of the stored list; edits must go through setLevelPriority or
		// setFloorPriority.
		return Collections.unmodifiableList(d_levelPriority);
	}
	
	public void setLevelPriority(List<ElevatorRoom> priority) {
		// Any empty list is normalized to the shared empty list; a non-empty argument is stored as
		// given, not copied.
		d_levelPriority = priority.isEmpty() ? Collections.EMPTY_LIST : priority;
		changedEvt();
	}

	public void setDoorDelays(UnitDouble open, UnitDouble close) {
		d_openDelay = open;
		d_closeDelay = close;
		changedEvt();
	}
	
	public UnitDouble getOpenDelay() {
		return d_openDelay;
	}
	
	public UnitDouble getCloseDelay() {
		return d_closeDelay;
	}
	
	public static double getNominalLoad(UnitDouble areaUd, double szFactor) {
		// Density falls with the size factor: szFactor 1 gives 3.062 and szFactor 2 gives 3.062 *
		// 2^-1.21, about 1.32; an area of 2 then yields about 6.12 and 2.65 people.
		double fillDens = Math.max(0.0, 3.062 * Math.pow(szFactor, -1.21)); // fill density from the size factor
		// The area is read in SIUS.unit(4) before being multiplied by the density.
		double area = areaUd.getValue(SIUS.unit(4));
		return Math.max(0.0, area * fillDens);
	}
	
	public static double getSizeFactorFromLoad(UnitDouble areaUd, double numOccs) {
		// TODO: not implemented yet, always returns 0.
		return 0.0;
	}
	
	public UnitDouble getNominalLoad() {
		return d_nominalLoad;
	}
	
	public void setNominalLoad(UnitDouble udNumOccs) {
		// Stores a fresh UnitDouble so later changes to the caller's object cannot alter this
		// elevator. A null argument stores null, which clone() and restoreFrom can pass.
		d_nominalLoad = (udNumOccs != null) ? new UnitDouble(udNumOccs.getValueNoUnit(), udNumOccs.getUnit()) : null;
		changedEvt();
	}
	
	public void setDoubleDeck(boolean doubleDeck) {
		d_doubleDeck = doubleDeck;
		changedEvt();
	}
	
	public boolean isDoubleDeck() {
		return d_doubleDeck;
	}
	
	public ElevatorRoom getInitRoom() {
		return d_initRoom;
	}
	
	public void setInitRoom(ElevatorRoom initRoom) {
		if (initRoom != null && !contains(initRoom))
			return;
		d_initRoom = initRoom;
		changedEvt();
	}
	
	public Floor getInitFloor() {
		return (getInitRoom() != null) ? getConnectedFloor(getInitRoom()) : null;
	}
	
	public void setInitFloor(Floor initFloor) { // note: floor must already have a room that can be connected to this otherwise it won't work!
		ElevatorRoom room = getFloorLevelMap().get(initFloor);
		if (room == null) return;
		setInitRoom(room);
	}
	
	public ElevatorType getType() {
		return d_type;
	}
	
	public void setType(ElevatorType type) {
		d_type = type;
		changedEvt();
	}
	
	public IElevatorTimingModel getTimingModel() {
		return d_timingModel;
	}
	
	public void setTimingModel(IElevatorTimingModel model) {
		// Setting an equal model returns early without an event; the comparison calls equals on
		// the current model.
		if (d_timingModel.equals(model)) return;
		d_timingModel = model;
		changedEvt();
	}
	
	public UnitDouble getCallDistance() {
		return d_callDistance;
	}
	
	public void setCallDistance(UnitDouble udCallDist) {
		// Copies the value just like setNominalLoad, and stores null for null. The constructor never
		// sets d_callDistance, so it stays null until this method runs.
		d_callDistance = (udCallDist != null) ? new UnitDouble(udCallDist.getValueNoUnit(), udCallDist.getUnit()) : null;
		changedEvt();
	}
	
	public LevelData getDefaultLevelData(ElevatorRoom room) {
		// The room argument does not affect the result; each call returns a new LevelData with the
		// default open and close times and a zero delay.
		return new LevelData(DEFAULT_OPEN_DOOR_TIME, DEFAULT_CLOSE_DOOR_TIME, new UnitDouble(0.0, SI.SECOND));
	}
	
	public void setLevelData(ElevatorRoom room, LevelData data) {
		// Rooms that are not members are ignored without an event; a null data argument removes
		// that room's entry.
		if (!contains(room))
			return;
		if (data != null)
			d_roomLevelData.put(room, data);
		else
			d_roomLevelData.remove(room);
		changedEvt();
	}
	
	public LevelData getLevelData(ElevatorRoom room) {
		return d_roomLevelData.get(room);
	}
	
	public Map<Floor, LevelData> getFloorLevelData() {
		// Entries whose room has no resolvable floor are skipped.
		Map<Floor, LevelData> ld = new LinkedIdentityHashMap<>(d_roomLevelData.size());
		for (Map.Entry<ElevatorRoom, LevelData> entry: d_roomLevelData.entrySet()) {
			Floor floor = ElevatorUtil.getFloor(getDomain(), entry.getKey());
			if (floor == null) continue;
			ld.put(floor, entry.getValue());
		}
		return ld;
	}
	
	public Map<ElevatorRoom, LevelData> getRoomLevelData() {
		// Returns the live map, so changes made through it bypass setLevelData and fire no event.
		return d_roomLevelData;
	}
	
	public void setLevelData(Map<Floor, LevelData> levelData) {
		pauseUpdates();
		Map<Floor, ElevatorRoom> floorMap = getFloorLevelMap();
		// Floors with no room are skipped, and a null value removes that room's data; only the
		// given floors change, the rest keep their entries.
		for (Map.Entry<Floor, LevelData> entry: levelData.entrySet()) {
			ElevatorRoom er = floorMap.get(entry.getKey());
			if (er == null) continue;
			setLevelData(er, entry.getValue());
		}
		resumeUpdates();
	}
	
	public void setTags(Set<Tag> newTags) {
		// The set is stored by reference, not copied; an equal set causes no event.
		if (Objects.equals(d_tags, newTags))
			return;
		d_tags = newTags;
		changedEvt();
	}
	
	public Set<Tag> getTags() {
		return d_tags;
	}
	
	@Override
	public PropertyDefs<Elevator> getAllLocalProperties() {
		return LOCAL_PROPS;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		// When MerlinUtil.test reports option 1, only the local set is returned; otherwise the set
		// that also holds MerlinData.ENABLED.
		if (MerlinUtil.test(options, 1))
			return LOCAL_PROPS.props();
		else
			return ALL_PROPS;
	}
	
	@Override
	public Object getProperty(Object property) {
		// Keys are matched by identity, so callers must pass these exact constant objects,
		// including the plain string keys.
		if (property == PROP_DISCHARGE_ROOM) return getDischargeRoom();
		if (property == PROP_DISCHARGE_FLOOR) return getDischargeFloor();
		if (property == PROP_OPEN_DELAY) return getOpenDelay();
		if (property == PROP_CLOSE_DELAY) return getCloseDelay();
		if (property == PROP_SERVABLE_FLOORS) return getServableFloors();
		if (property == PROP_FLOOR_PRIORITY) return getFloorPriority();
		if (property == PROP_LEVEL_DATA) return getFloorLevelData();
		if (property == PROP_NOMINAL_LOAD) return getNominalLoad();
		if (property == PROP_DOUBLE_DECK) return isDoubleDeck();
		if (property == PROP_CALL_DISTANCE) return getCallDistance();
		if (property == PROP_INIT_FLOOR) return getInitFloor();
		if (property == PROP_TYPE) return getType();
		if (property == PROP_TIMING_MODEL) return getTimingModel();
		if (property == MerlinData.TAGS) return getTags();
			
		return super.getProperty(property);
	}
	
	@Override
	public <T> void setProperty(Object property, T value) {
		// Open and close delays are set through one method, so each branch passes the current
		// value of the other delay unchanged.
		if (property == PROP_DISCHARGE_ROOM) setDischargeRoom((ElevatorRoom)value);
		else if (property == PROP_DISCHARGE_FLOOR) setDischargeFloor((Floor)value);
		else if (property == PROP_OPEN_DELAY) setDoorDelays((UnitDouble)value, d_closeDelay);
		else if (property == PROP_CLOSE_DELAY) setDoorDelays(d_openDelay, (UnitDouble)value);
		else if (property == PROP_FLOOR_PRIORITY) setFloorPriority((List<Floor>)value);
		else if (property == PROP_LEVEL_DATA) setLevelData((Map<Floor, LevelData>)value);
		else if (property == PROP_NOMINAL_LOAD) setNominalLoad((UnitDouble)value);
		else if (property == PROP_DOUBLE_DECK) setDoubleDeck((Boolean)value);
		else if (property == PROP_CALL_DISTANCE) setCallDistance((UnitDouble)value);
		else if (property == PROP_INIT_FLOOR) setInitFloor((Floor)value);
		else if (property == PROP_TYPE) setType((ElevatorType)value);
		else if (property == PROP_TIMING_MODEL) setTimingModel((IElevatorTimingModel)value);
		else if (property == MerlinData.TAGS) setTags((Set<Tag>)value);
		else super.setProperty(property, value);
	}
	
	@Override
	public IGeomNode getGeom() {
		List<IFace> faces = new ArrayList<>();
		// Only direct members are used here, unlike getFloorLevelMap, which uses deep members.
		List<ElevatorRoom> rooms = new ArrayList<>(getMembers(ElevatorRoom.class));
		// sort rooms bottom-to-top
		Collections.sort(rooms, new Comparator<ElevatorRoom>() {
			@Override
			public int compare(ElevatorRoom o1, ElevatorRoom o2) {
				return Double.compare(o1.getBounds().getMinZ(), o2.getBounds().getMinZ());
			}
		});
		// Each room except the top one is extruded along the vector from its bounds minimum to the
		// next room's, so its walls reach the room above; with one room this loop does nothing.
		for (int m = 0; m < rooms.size() - 1; m++) {
			ElevatorRoom er1 = rooms.get(m), er2 = rooms.get(m + 1);
			Vector3d travelDir = Util3D.vector(er1.getBounds().getMin(), er2.getBounds().getMin());
			getWalls(er1, travelDir, faces);
		}
		// if floor data is present, extend the top room up to the next floor's working Z value
		if (getDomain() != null && !rooms.isEmpty()) {
			Floor lastFloor = ElevatorUtil.getFloor(getDomain(), rooms.get(rooms.size() - 1));
			if (lastFloor != null) {
				ElevatorRoom er = rooms.get(rooms.size() - 1);
				List<Floor> floors = new ArrayList<>(getDomain().floors.getMembers(Floor.class));
				// Height comes from the gap between this floor's working Z and the next floor's,
				// e.g. 3.5 m to 7.0 m gives 3.5 m; the topmost floor uses the domain's minimum
				// auto floor distance.
				int fix = floors.indexOf(lastFloor);
				UnitDouble floorHeight;
				if (fix < floors.size() - 1) {
					Floor nextFloor = floors.get(fix + 1);
					floorHeight = nextFloor.getWorkingZ().sub(lastFloor.getWorkingZ());
				} else {
					floorHeight = getDomain().floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST);
				}
				// The height is converted to Geometry.LENGTH_UNIT before it becomes a vertical
				// extrusion vector.
				Vector3d extrudeDir = new Vector3d(0.0, 0.0, (double)floorHeight.getValue(Geometry.LENGTH_UNIT));
				getWalls(er, extrudeDir, faces);
			}
		}
		IGeom geom = new GeomGroup(faces);
		return GeomNodeUtil.newNode(geom);
	}
	
	private static void getWalls(ElevatorRoom room, Vector3d extrudeVec, List<IFace> walls) {
		for (Edge edge: room.getModel().getEdges()) {
			// Only edges in group 1 become walls; each is turned into a quad from its two ends and
			// the same ends shifted by the extrusion vector.
			if (!edge.partOfGroup(1)) continue;
			Point3d p1 = edge.curve.get(0.0), p2 = edge.curve.get(1.0);
			Point3d p3 = Util3D.add(p2, extrudeVec), p4 = Util3D.add(p1, extrudeVec);
			walls.add(new Quad(p1, p2, p3, p4));
		}
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// The geometry is rebuilt on every call and shown as faint, mostly transparent faces.
		IGeomNode geom = getGeom();
		IPrimProps fprops = new IPrimProps.Face(new Color(0.7f, 0.5f, 0.5f, 0.1f), null, 0);
		return new DisplayGeom(geom, fprops);
	}
	
	@Override
	public void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull box, IDisplayProps dprops) {
	}
	
	@Override
	public void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester, IDisplayProps dprops) {
	}
	
	public boolean isEnabled() {
		Collection<ElevatorDoor> elDoors = getDeepMembers(ElevatorDoor.class);
		// True when at least one deep ElevatorDoor member is enabled; an elevator with no doors
		// reports false.
		return elDoors.stream().anyMatch(ElevatorDoor::isEnabled);
	}
	
	@Override
	public boolean canAddGroup() {
		return false;
	}

	@Override
	public Composite<?> newGroup(String name) {
		return null;
	}
	
	private boolean canCompareFloors(ElevatorRoom room1, ElevatorRoom room2) { // only checks that both rooms belong to a domain
		return room1 != null && room2 != null && room1.getDomain() != null && room2.getDomain() != null;
	}

	private int surrogateHashCode() {
		// Combines the hash of each local property value, minus the four floor-derived ones, in
		// the order the property set yields them.
		int hash = 7;
		Set<Object> props = getPropTypes(1);
		props.removeAll(Arrays.asList(PROP_DISCHARGE_FLOOR, PROP_INIT_FLOOR, PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA));
		for (Object prop : props)
			hash = 31 * hash + theUtil.hashCode(getProperty(prop));
		return hash;
	}

	@Override
	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) return true;
		if ((comparable == null) || (this.getClass() != comparable.getClass())) return false;

		Elevator comparableElevator = (Elevator) comparable;
		Set<Object> props = getPropTypes(1);
		Predicate<Object> filter = Predicates.alwaysTrue();
		// The four floor-derived properties are compared only when both discharge rooms belong to
		// a domain, since without one they resolve to null.
		if (!canCompareFloors(d_dischargeRoom, comparableElevator.getDischargeRoom())) {
			filter = Filters.reject(PROP_DISCHARGE_FLOOR, PROP_INIT_FLOOR, PROP_SERVABLE_FLOORS, PROP_LEVEL_DATA);
		}
		
		return (props.stream().filter(filter).allMatch(prop -> theUtil.equal(getProperty(prop), comparableElevator.getProperty(prop))));
	}
	
	public double getDist(Map<Floor, ElevatorRoom> floorMap, Floor from, Floor to) { // negative sign means floors opposite direction
		// NaN means one of the floors has no room in the given map; equal floors give 0 without a
		// lookup.
		if (from == to) return 0.0;
		ElevatorRoom fromRoom = floorMap.get(from);
		if (fromRoom == null) return Double.NaN;
		ElevatorRoom toRoom = floorMap.get(to);
		if (toRoom == null) return Double.NaN;
		return getDist(fromRoom, toRoom);
	}
	
	public double getDist(ElevatorRoom from, ElevatorRoom to) { // negative sign means rooms opposite direction
		if (from == to) return 0.0;
		Point3d fromPt = from.getBounds().getMin();
		Point3d toPt = to.getBounds().getMin();
		// The magnitude is the straight-line distance between bounds minima and the sign comes
		// from height, e.g. (0,0,0) to (4,0,3) gives 5 and the reverse gives -5; rooms at equal
		// height give 0.
		return fromPt.distance(toPt) * Math.signum(toPt.z - fromPt.z); // vertical distance can only be used to determine elevator direction
	}
	
}

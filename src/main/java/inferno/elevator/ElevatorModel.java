/*
 * Keeps a simulation's elevators, the groups of elevators that share hall calls, and one scheduler
 * per elevator, and builds the path-search connections that let route search jump between an
 * elevator's levels. Elevators are added first, then init gives each one a scheduler, and update
 * then runs every tick, advancing all elevators before scheduling any. A hall call on a linked
 * elevator's level is copied to the level with the same id on every elevator in its group.
 * initTriSearchConnections gives each triangle its three physical connections plus virtual ones
 * through elevator door edges, scaled by elevator speed.
 */
package inferno.elevator;

import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.WingedEdge;
import inferno.sim.KB;
import inferno.sim.path.PathGen;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.util.theUtil;

public class ElevatorModel implements java.io.Serializable {

	private static final long serialVersionUID = 492666562082182514L;
	/**
	 * Insertion order gives each elevator its id, the index used by getElevator and
	 * getElevatorStatus.
	 */
	private List<Elevator> d_elevators;
	/**
	 * Every elevator is in exactly one set: the one under the null key for unlinked elevators, or
	 * the one under its group's KeyObj. LinkedHashMap permits the null key and keeps groups in
	 * creation order for getLinkedElevators.
	 */
	private Map<KeyObj, Set<Elevator>> d_elevatorLinkedSets;
	/**
	 * Reverse lookup from elevator to its group key; an elevator with no entry is unlinked, and
	 * call then rings only the source level.
	 */
	private Map<Elevator, KeyObj> d_linkedElevatorKeys;
	/**
	 * Filled only by init; update looks schedulers up here, so an elevator added after init has
	 * none and update fails with a NullPointerException.
	 */
	private Map<Elevator, AElevatorScheduler> d_elevatorSchedulers;
	
	public ElevatorModel() {
		d_elevators = new ArrayList<Elevator>();
		d_elevatorLinkedSets = new LinkedHashMap<KeyObj, Set<Elevator>>();
		d_linkedElevatorKeys = new IdentityHashMap<Elevator, KeyObj>();
		// the default set linked to 'null'
		d_elevatorLinkedSets.put(null, new LinkedHashSet<Elevator>());
		d_elevatorSchedulers = new HashMap<Elevator, AElevatorScheduler>();
	}
	
	/**
	 * Must run after all elevators are added and before the first update; EVAC elevators get the
	 * evacuation scheduler and all others the general one.
	 */
	public void init() {
		for( Elevator e : d_elevators ) {
			e.init();
			if( e.getType().equals(common.data.ElevatorType.EVAC) ) {
				d_elevatorSchedulers.put(e, new EvacElevatorScheduler());
			} else {
				d_elevatorSchedulers.put(e, new GeneralElevatorScheduler());
			}
		}
		
	}
	
	/**
	 * Moves each given elevator out of the unlinked set and out of any earlier group into one new
	 * group. An earlier group can shrink to one or zero members and then stays in the map but is
	 * hidden by getLinkedElevators. Example: linking {A,B} and then {B,C} leaves {A} under the
	 * first key and {B,C} under the second.
	 */
	public void linkElevators(Collection<Elevator> elevs) {
		d_elevatorLinkedSets.get(null).removeAll(elevs);
		for( Elevator elev : elevs ) {
			KeyObj oldKey = d_linkedElevatorKeys.get(elev);
			if( oldKey != null ) {
				d_elevatorLinkedSets.get(oldKey).remove(elev);
			}
		}
		Set<Elevator> linkSet = new LinkedHashSet<Elevator>(elevs);
		// KeyObj does not override equals or hashCode, so each new instance is a distinct key and
		// groups never merge.
		KeyObj key = new KeyObj();
		d_elevatorLinkedSets.put(key, linkSet);
		linkSet.forEach(elev -> d_linkedElevatorKeys.put(elev, key));
	}
	
	public Collection<Set<Elevator>> getLinkedElevators() {
		List<Set<Elevator>> elevatorSets = new ArrayList<Set<Elevator>>(d_elevatorLinkedSets.size());
		for( Map.Entry<KeyObj, Set<Elevator>> entry : d_elevatorLinkedSets.entrySet() ) {
			// Skips the unlinked set under null and groups left with a single member, which share
			// calls with no other elevator.
			if( entry.getKey() != null && entry.getValue().size() > 1 ) {
				elevatorSets.add( entry.getValue() );
			}
		}
		return elevatorSets;
	}

	public void addElevator(Elevator elev) {
		// New elevators start unlinked.
		d_elevatorLinkedSets.get(null).add(elev);
		d_elevators.add(elev);
	}
	
	/**
	 * Adds nothing and returns null when there is no discharge node. Otherwise the elevator is
	 * registered before its levels and floor priority are set, and endInit runs last.
	 */
	public Elevator addElevator(String name, common.data.ElevatorType type, Optional<ANode> dischargeNode, List<ElevatorLevel> levels, List<Integer> iFloorPriority, double openTime, double closeDelay, double rFactor, double maxDensity, ANode initNode, double callDistance, boolean isDoubleDeck,
			IElevatorTimingModel timingModel) {
		if( dischargeNode.isPresent()) {
			Elevator elevator = new Elevator(name, type, dischargeNode.get(), openTime, closeDelay, rFactor , maxDensity, initNode, callDistance, isDoubleDeck, timingModel);
			addElevator(elevator);
			elevator.addLevels(levels);
			setFloorPriority(elevator, iFloorPriority);
			elevator.endInit();
			return elevator;
		}
		
		return null;
	}

	private void setFloorPriority(Elevator elevator, List<Integer> iFloorPriority) {
		// EVAC elevators order floors by the given priority list, but an empty list leaves
		// whatever sorter the elevator already has; other elevators order floors with a
		// ClosestSorter built on the elevator.
		if( elevator.getType().equals(common.data.ElevatorType.EVAC) ) { 
			if( !iFloorPriority.isEmpty() ) { // dummy checks for empty priority
				elevator.setFloorPriority(new PrioritySorter(iFloorPriority));
			}
		} else {
			elevator.setFloorPriority(new ClosestSorter(elevator));
		}
	}

	public int getNumElevators() {
		return d_elevators.size();
	}
	
	public Elevator getElevator(int id) {
		// Throws IndexOutOfBoundsException for an id outside 0 to getNumElevators() - 1.
		return d_elevators.get(id);
	}
	
	public List<Elevator> getElevators() {
		return Collections.unmodifiableList(d_elevators);
	}

	public void call(double t, ElevatorLevel source, Elevator.Direction dir) {
		// Only moving directions are valid call directions; this is checked only when assertions
		// are enabled.
		assert dir.moving;
		KeyObj linkKey = d_linkedElevatorKeys.get(source.getElevator());
		if( linkKey == null ) {
			source.call(t, dir);
		} else {
			// The group includes the source's own elevator, so the source level is rung here too;
			// elevators with no level of that id are skipped.
			d_elevatorLinkedSets.get(linkKey).stream()
			.map(elev -> elev.getLevel(source.levelId))
			.filter(level -> level != null)
			.forEach(level -> level.call(t, dir));
		}
	}
	
	public void requestDischarge(ElevatorLevel level) {
		level.requestDischarge();
	}

	public void update(KB kb) {
		// All elevators advance before any scheduling, so every scheduler acts on states from the
		// same tick.
		for( Elevator elev : d_elevators ) {
			elev.update(kb);
		}
		for( Elevator elev : d_elevators ) {
			// Hall calls are handled before discharge, so a READY elevator given a pickup here is
			// no longer READY when processDischargeCalls checks its state.
			d_elevatorSchedulers.get(elev).processHallCalls(kb, elev);
			d_elevatorSchedulers.get(elev).processDischargeCalls(kb, elev);
		}
	}
	

	
	@Deprecated
	public Elevator findElevator(ElevatorLevel level) {
		return level.getElevator();
	}

	/**
	 * Built once on the first call and then reused, so elevators or levels added later are not
	 * included; holds one pickup node per level.
	 */
	private Collection<ANode> memo_getAllElevatorRooms = null;
	public synchronized Collection<ANode> getAllElevatorRooms() {
		if( memo_getAllElevatorRooms == null ) {
			memo_getAllElevatorRooms = new ArrayDeque<ANode>();
			for( Elevator elev : d_elevators ) {
				for( ElevatorLevel elevLev : elev.getLevels() ) {
					memo_getAllElevatorRooms.add(elevLev.pickupNode);
				}
			}
		}
		return memo_getAllElevatorRooms;
	}

	/***
	 * Provides the 'virtual connections', which teleport the agent between rooms in an elevator system.
	 * Generates connections to the door edges of the other levels' pickup nodes.
	 * 
	 * @param edge edge that connection is for. Only produces connections on door edges
	 */
	private List<PathGen.SearchConnection> getTransportEdges(WingedEdge edge, ANode node, Map<ANode, List<PathGen.SearchConnection>> dischargeConnectionCache) {
		// Only door edges lead into another level, so every other edge gets no virtual
		// connections.
		if( !edge.isDoor() ) return Collections.emptyList();
		
		// For one destination pickup node, builds connections from each of its door edges into the
		// adjacent triangle, with a distance factor per source pickup node.
		Function<ANode, List<PathGen.SearchConnection>> computeLevels = (dnode) -> {
			
			List<PathGen.SearchConnection> connections = new ArrayList<>();
			
			ElevatorLevel destLevel = dnode.getElevatorLevel();
			
			// scale transport edges based on speed of elevator relative to a door edge speed of 1.19
			List<ElevatorLevel> transportLevels = getTransportLevels(dnode.getElevatorLevel());
			Map<ANode, Double> factors = new IdentityHashMap<>(transportLevels.size());
			for (ElevatorLevel srcLevel : transportLevels) {
				if (srcLevel == destLevel)
					continue;
				double elevTime = srcLevel.getTravelTimeTot(destLevel);
				double dist = ElevatorUtil.getAbsTeleportDist(srcLevel.pickupNode, destLevel.pickupNode);
				double avgSpeed = dist / elevTime;
				// Example: a teleport distance of 12 covered in 20 time units gives avgSpeed 0.6
				// and factor 1.19 / 0.6 ≈ 1.98, so the jump counts about twice as long as walking
				// that distance.
				double factor = 1.19 / avgSpeed;
				factors.put(srcLevel.pickupNode, factor);
			}
			PathGen.IDistFactor distFactor = new PathGen.NodeDistFactor(factors);
			
			
			for (WingedEdge dischargeDoor : dnode.getDoorEdges()) {
				// The tri on the destination node's side of the door; the loop finds the door's
				// edge-use in it and connects across to the other side.
				Tri dischargeTri = dischargeDoor.getTri(dnode);
				for( int n = 0; n < 3; n++ ) {
					if( dischargeTri.eu[n].wedge.equals(dischargeDoor) ) {
						connections.add(PathGen.virtualConnection(dischargeTri.eu[n].wedge, dischargeDoor.getAdjTri(dischargeTri), distFactor));
						break; // only one adjacent triangle to door edge
					}
				}
			}
			return connections;
		};
		
		List<PathGen.SearchConnection> totalConnections = new ArrayList<>();
		// The cache is keyed by pickup node identity, so each destination's connections are
		// computed once per initTriSearchConnections call and reused by every door edge of the
		// source levels.
		for( ElevatorLevel elevatorLevel : getTransportLevels(node.getElevatorLevel())) { 
			totalConnections.addAll(dischargeConnectionCache.computeIfAbsent(elevatorLevel.pickupNode, computeLevels));
		}
		return totalConnections;

	}
	
	public List<ElevatorLevel> getTransportLevels( ElevatorLevel level ) {
		// A null level is a node outside any elevator, which gets no transport levels.
		if( level == null )
			return Collections.emptyList();
		
		List<ElevatorLevel> elevatorLevels = new ArrayList<>();
		
		Elevator elevator = level.getElevator();
		List<ElevatorLevel> levels = elevator.getLevels();
		
		int index = 0;
		int iter = 1;
		// Double-deck levels alternate lower and upper in the list, so the walk starts on the
		// level's own deck and steps by 2. Example: for levels [L0, U0, L1, U1] and level U0, the
		// start is 1 and the result is [U1].
		if (elevator.isDoubleDeck()) {
			index = elevator.getUpperLevelFor(level).equals(level) ? 1 : 0; // upper is odd indices, lower is even indices
			iter = 2;
		}
						
		for( int i = index; i < levels.size(); i+=iter ) { // if doubledeck, will remain within same deck
			ElevatorLevel el = levels.get(i);
			if( el != level ) 
				elevatorLevels.add(levels.get(i));
		}
		return elevatorLevels;
		
	}
	
	/***
	 * Initializes connection information in tri structures.
	 */
	public void initTriSearchConnections(Tri[] tris) {
		// Shared across all tris in this call, so door connections for one pickup node are built
		// only once.
		Map<ANode, List<PathGen.SearchConnection>> dischargeConnectionCache = new IdentityHashMap<>();
		for (Tri tri : tris) {
			List<PathGen.SearchConnection> connections = new ArrayList<>();
			for( int m = 0; m < 3; m++ ) {
				// Physical connections come first, one per edge, in edge order 0 to 2; virtual
				// connections follow.
				connections.add(PathGen.physicalConnection(tri.eu[m].wedge, tri.t[m]));
				
			}
			
			// virtual/transport connections
			for( int m = 0; m < 3; m++ ) {
				connections.addAll( getTransportEdges(tri.eu[m].wedge, tri.node, dischargeConnectionCache));

			}
			
			tri.searchConnections = theUtil.toArray(connections, PathGen.SearchConnection.class);
		}
	}
	/**
	 * Its only role is a group key compared by identity; it is Serializable so the maps holding it
	 * can be serialized with the model.
	 */
	private static class KeyObj implements Serializable {
		private static final long serialVersionUID = 3316529401959403292L;
	}

	/***
	 * Scheduling behavior for general elevators (ie. those carrying passengers,
	 * or those between areas of refuge (no explicit evac elevators).
	 *
	 */
	private static class GeneralElevatorScheduler extends AElevatorScheduler<Elevator> implements Serializable {

		private static final long serialVersionUID = 1L;
		
		/**
		 * Starts from levels with active hall calls. After moving, keeps those that are the next
		 * level or lie beyond it in the last direction and have a call in that direction, then,
		 * with an active level, those from which the active level still lies in that direction. If
		 * any remain, returns the one the floor sorter orders first.
		 */
		@Override
		ElevatorLevel getTopPriorityHallCall(Elevator elevator, Collection<ElevatorLevel> elevatorLevels ) {
			Elevator.Direction lastTravelDir = elevator.getLastMovingTravelDir();
			ElevatorLevel nextLevel = elevator.getNextInserviceLevel();
			
			Collection<ElevatorLevel> potentialLevels = theUtil.filter(elevatorLevels, l -> l.isHallCallActive() );
			if( potentialLevels.size() == 0 )
				return null;
			
			if( lastTravelDir.moving ) {
				
				// next level, or any traveling in current direction
				// TODO should currentlevel always be in list?
				potentialLevels = theUtil.filter(potentialLevels, l->(l.equals(nextLevel) || elevator.getDirection(nextLevel.levelId, l.levelId).equals(lastTravelDir)) && l.getCallDirs().containsKey(lastTravelDir));
				
				// any that traveling in same direction with respect to last destination level
				if( elevator.getActiveLevel() != null ) {
					potentialLevels = theUtil.filter(potentialLevels,
							(l) -> elevator.getDirection(l.levelId, elevator.getActiveLevel().levelId).equals(lastTravelDir) );
				}
			} 
			// Reached when directional filtering leaves nothing. Only a READY elevator then takes
			// a call, preferring the next level or levels in its last direction, then levels in
			// the opposite direction.
			if( potentialLevels.size() == 0 ) {
				// if the next level + elevator ready, take a call even if in opposite direction
				// or take the most intentional call possible (in direction not yet serviced)
				if( elevator.getState() == Elevator.ElevatorState.READY ) {
					potentialLevels = theUtil.filter(elevatorLevels, l -> l.isHallCallActive());
					
					ArrayList<ElevatorLevel> sameDirLevels
					= new ArrayList<>(theUtil.filter(potentialLevels,
							(l) -> l.equals(nextLevel) || elevator.getDirection(nextLevel.levelId, l.levelId).equals(lastTravelDir)));
					
					ArrayList<ElevatorLevel> oppDirLevels
					= new ArrayList<>(theUtil.filter(potentialLevels,
							(l) -> l.equals(nextLevel) || elevator.getDirection(nextLevel.levelId, l.levelId).equals(lastTravelDir.opposite())));
					
					if( sameDirLevels.size() != 0 ) {
						// Picks the maximum under the floor sorter here, whereas the directional
						// path picks the first in sorted order.
						return sameDirLevels.stream().max(elevator.getFloorSorter()).orElse( null );
					}
					
					if( oppDirLevels.size() != 0 ) {
						return oppDirLevels.stream().max(elevator.getFloorSorter()).orElse( null );
					}

				}
				return null;
			}
			ArrayList<ElevatorLevel> sortedLevels = new ArrayList<>(potentialLevels);
			Collections.sort(sortedLevels, elevator.getFloorSorter());
			return sortedLevels.get(0);
		}
		
		/***
		 * 'Top Call' is defined such that elevator serves calls in same direction as previously until there
		 * are none left. Otherwise, schedules based on floor priority.
		 * 
		 * @return the top call, or null if it is the active or current level
		 */
		@Override
		ElevatorLevel shouldReRouteTo(Elevator elevator, Collection<ElevatorLevel> elevatorLevels) {
			// Null when there is no call or the call is already the active or current level, so a
			// moving elevator is not redirected toward where it is going or where it is.
			ElevatorLevel callLvl = getTopPriorityHallCall(elevator, elevatorLevels);
			// return null if it's the current level + hall
			return (callLvl != null && !callLvl.equals(elevator.getActiveLevel()) && !callLvl.equals(elevator.getCurrentLevel())
					? callLvl : null);
		}

	}
	
	/***
	 * Scheduling behavior for evacuation elevators, which service the hall upon arriving at the floor.
	 *
	 */
	private static class EvacElevatorScheduler extends AElevatorScheduler<Elevator> implements Serializable {

		private static final long serialVersionUID = 1L;

		/**
		 * Only considers levels the floor sorter orders ahead of the current target, and only
		 * those whose pickup lies between the discharge point and the elevator's progress toward
		 * its active level.
		 */
		@Override
		protected ElevatorLevel shouldReRouteTo(Elevator elevator, Collection<ElevatorLevel> allLinkedLevels) {
			assert(elevator.getState() == Elevator.ElevatorState.MOVING_TO_FLOOR);
			
			if( elevator.getDischargeActive() )
				return null;
			
			// Linear position along the trip: discharge + progress × (active − discharge).
			// Example: discharge at z 0, active level at z 30 and progress 0.5 give z 15.
			Point3d dischargePos = elevator.getTravelingNode().getGeometryBounds().getMin();
			Point3d elevPos = new Point3d(elevator.getActiveLevel().pickupNode.getGeometryBounds().getMin());
			elevPos.sub(dischargePos);
			elevPos.scale(elevator.getPickupProgress());
			elevPos.add(dischargePos);
			
			List<ElevatorLevel> prioritySortedLevels = new ArrayList<ElevatorLevel>(allLinkedLevels);
			Collections.sort(prioritySortedLevels, elevator.getFloorSorter());

			for( ElevatorLevel elevLevel : prioritySortedLevels) {
				// Priority order is walked until the active or current level (or its upper-deck
				// partner) is reached, so only calls of higher priority can take over.
				if( elevLevel == elevator.getActiveLevel()
						|| (elevator.isDoubleDeck() && elevLevel == elevator.getDoubleDeckLevelPairs().getUpperLevel(elevator.getActiveLevel()) )
						|| elevLevel == elevator.getCurrentLevel()
						|| (elevator.isDoubleDeck() && elevLevel == elevator.getDoubleDeckLevelPairs().getUpperLevel(elevator.getCurrentLevel()) ) ) // if discharging, dont consider already decided call
					break;
				// TODO compatibility w/ hallway layers
				if( elevLevel.isHallCallActive() &&
						elevator.isLevelInService(elevLevel.levelId) &&
						( !elevator.isDoubleDeck() || elevator.getLowerLevelFor(elevLevel) != elevator.getActiveLevel() ) 
				  ) {
					Point3d newPickupPos = elevLevel.pickupNode.getGeometryBounds().getMin();

					/* use the distance between discharge and elevpos as a general frame of reference
					 * */
					double distSqToDischarge = dischargePos.distanceSquared(elevPos);
					double distSqToNewPickup = elevPos.distanceSquared(newPickupPos);
					double distSqFull = dischargePos.distanceSquared(newPickupPos);
					// Example: discharge at z 0, elevator at z 15 and a pickup at z 20 give 225 <
					// 400 and 25 < 400, so the elevator re-routes; a pickup at z −10 gives a full
					// distance of 100, below 225, so it does not.
					if( distSqToDischarge < distSqFull
							&& distSqToNewPickup < distSqFull ) { 
						return elevLevel;
					}
				}
			}
			
			return null;
		}

		/**
		 * Returns the first level in floor priority order with an active hall call that the
		 * elevator serves; null if there is none.
		 */
		@Override
		public ElevatorLevel getTopPriorityHallCall(Elevator elevator,
				Collection<ElevatorLevel> allLinkedInServiceLevels) {
			List<ElevatorLevel> prioritySortedLevels = new ArrayList<ElevatorLevel>(allLinkedInServiceLevels);
			Collections.sort(prioritySortedLevels, elevator.getFloorSorter());

			for( ElevatorLevel elevLevel : prioritySortedLevels) {
				if( elevLevel.isHallCallActive() &&
						elevator.isLevelInService(elevLevel.levelId)
				  ) {
					return elevLevel;
				}
			}
			return null;
		}
	}
	
	public ElevatorStatus getElevatorStatus(int id) {
		Elevator elev = getElevator(id);
		String state;
		int passengers;
		String pickupNode;
		// Passenger count comes from the current level's pickup-node occupancy when at a floor or
		// moving; a READY elevator reports no passengers and no pickup node.
		switch( elev.getState() ) {
		case AT_FLOOR:
			state = "at floor";
			passengers = elev.getCurrentLevel().pickupNode.getNumOccupants(); // why is this not 0?
			pickupNode = elev.getCurrentLevel().pickupNode.name;
			break;
		case MOVING_TO_FLOOR:
			state = "moving to floor";
			passengers = elev.getCurrentLevel().pickupNode.getNumOccupants();
			pickupNode = elev.getActiveLevel().pickupNode.name;
			break;
		case READY:
			state = "ready";
			passengers = 0;
			pickupNode = "none";
			break;
		default:
			assert false;
			state = "unknown";
			passengers = 0;
			pickupNode = "none";
		}
		// Position is the active level's pickup-node centre plus its animation offset; a ready
		// elevator has no active level and stands at its current one.
		ElevatorLevel posLevel = elev.getState() == Elevator.ElevatorState.READY ? elev.getCurrentLevel() : elev.getActiveLevel();
		// A new point, so adding the offset leaves the node's bounds untouched.
		Point3d pt = new Point3d(posLevel.pickupNode.getGeometryBounds().getCenter());
		Vector3d offset = posLevel.pickupNode.getAnimOffset();
		pt.add(offset);
		
		return new ElevatorStatus(id, state, pickupNode, passengers, pt);
	}

	
	/**
	 * Snapshot of one elevator for display: its id, state text, pickup node name, passenger count
	 * as pax, and position.
	 */
	public static class ElevatorStatus {
		public final int id;
		public final String state;
		public final String pickupNode;
		public final int pax;
		public final Point3d pt;
		public ElevatorStatus(int id, String state, String pickupNode, int pax, Point3d pt) {
			this.id = id;
			this.state = state;
			this.pickupNode = pickupNode;
			this.pax = pax;
			this.pt = pt;
		}
	}
}

/*
 * Simulates one elevator car as a three-state machine (READY, MOVING_TO_FLOOR, AT_FLOOR) that
 * moves riders between the pickup nodes of its levels. Levels are registered with addLevel, sorted
 * and paired by endInit, and prepared by init; after that, update is called once per simulation
 * step. Each step first promotes levels whose availability time has passed, then advances the
 * state. Calls to beginPickup, beginDischarge or changePickupTo start or retarget trips. While
 * moving, the car's animation offset and its riders' transforms shift together; on arrival,
 * discharge teleports riders onto the floor's pickup node.
 */
package inferno.elevator;

import common.data.ElevatorType;
import common.data.IElevatorTimingModel;

import inferno.data2.ANode;
import inferno.data2.DoorDir;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.KnownFuncs;
import inferno.sim.OccAgent;
import inferno.sim.path.DoorQueueEstimate;
import inferno.sim.steering.PathFollow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.util.theUtil;

public class Elevator implements Serializable {
    private static final long serialVersionUID = 1L;

    public enum ElevatorState {
        READY,
        MOVING_TO_FLOOR,
        AT_FLOOR,
    }

    public enum Direction {
        UP(true),
        DOWN(true),
        SAME(false),
        INDETERMINATE(false)
        ;

        public final boolean moving;

        private Direction(boolean isMoving){
            moving = isMoving;
        }

        /**
         * SAME and INDETERMINATE both map to SAME, so only UP and DOWN actually flip.
         */
        public Direction opposite(){
            switch(this){
                default:
                case SAME:
                case INDETERMINATE:
                    return SAME;
                case UP:
                    return DOWN;
                case DOWN:
                    return UP;
            }
        }
    }

    private ElevatorState d_state;

    private final String d_name;
    private final ANode d_initNode;
    /**
     * Levels whose tFirstAvailable is still in the future. updateLevelsInService moves them into
     * d_inServiceLevels and never moves them back.
     */
    private final Map<Integer, ElevatorLevel> d_outOfServiceLevels;
    private final Map<Integer, ElevatorLevel> d_inServiceLevels;
    /**
     * Every level, sorted by levelId once endInit runs. getNextInserviceLevel's bisection depends
     * on this order.
     */
    private final ArrayList<ElevatorLevel> d_allLevels = new ArrayList<>();
    /**
     * Keyed by identity: for each source level, the other level with the largest total travel time
     * from it. Filled by updateMaxTravelTimes.
     */
    private final Map<ElevatorLevel, ElevatorLevel> d_maxTravelTimes = new IdentityHashMap<>();

    private final ANode d_travelingNode;
    /**
     * Level the car is at or departing from; it becomes the active level when AT_FLOOR begins.
     */
    private ElevatorLevel d_currentLevel;
    /**
     * Destination of the current trip, always the lower deck of a double-deck pair. It is null
     * while READY.
     */
    private ElevatorLevel d_activeLevel;
    private final IElevatorTimingModel d_timingModel;

    private boolean d_dischargeActive;
    private boolean d_pickupActive;
    /**
     * Seconds left until the doors open at the active level. It is positive only while
     * MOVING_TO_FLOOR (see isRemTravelConsistent).
     */
    private double d_tRemTravel;
    /**
     * Absolute sim time at which the doors may close. updateDoorsClosed only ever pushes it later.
     */
    private double d_tDoorsClose;
    private double d_tAtFloorStarted = Double.NEGATIVE_INFINITY; //keep track of when elevator started fully "atFloor"

    private final boolean d_isDoubleDeck;

    /**
     * Built by updateLevelPairs in endInit; it stays empty for single-deck cars.
     */
    private ElevatorLevelPairs d_levelPairs;

    // Configuration params
    private double d_openDelay;
    private double d_closeDelay;
    private double d_tLastUpdate;
    private double d_rFactor; // inflate collision node radius
    private double d_maxDensity; // conversion from area to person count
    /**
     * Offset from the traveling node to the initial node's position. It is applied once in
     * endInit.
     */
    private Vector3d d_initOffset;
    private final double d_callDistance;

    private IElevatorSorter d_prioritySorter; // sort to control order of stops when serving a call

    private final double d_detectEnteringOccDist; // maximum path-distance from pickup for detectEnteringOcc

    private final ElevatorType d_type;

    private Direction lastMovingTravelDir = Direction.SAME;

    public Elevator(String name, ElevatorType type, ANode travelingNode, double openDelay, double closeDelay,
                    double rFactor, double maxDensity, ANode initNode, double callDistance, boolean isDoubleDeck,
                    IElevatorTimingModel timingModel)
    {
        d_name = name;
        d_type = type;
        d_travelingNode = travelingNode;
        d_openDelay = openDelay;
        d_closeDelay = closeDelay;
        d_rFactor = rFactor;
        d_maxDensity = maxDensity;
        d_initNode = initNode;
        d_timingModel = timingModel;

        d_isDoubleDeck = isDoubleDeck;

        d_initOffset = ElevatorUtil.getTeleportVector(d_travelingNode, d_initNode);

        d_callDistance = callDistance;

        // default to prior requests for now
        d_prioritySorter = new PrioritySorter(Collections.emptyList());

        d_detectEnteringOccDist = 7; // meters

        d_outOfServiceLevels = new LinkedHashMap<>();
        d_inServiceLevels = new LinkedHashMap<>();

        setActiveLevel(null);

        d_state = ElevatorState.READY;
        d_dischargeActive = false;
        d_pickupActive = false;

        d_tLastUpdate = Double.NaN;
    }

    /**
     * The levels hold a back-reference to their elevator, so it is re-attached here after default
     * deserialization.
     */
    private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
        in.defaultReadObject();
        d_outOfServiceLevels.values().forEach(l -> l.setElevator(Elevator.this));
        d_inServiceLevels.values().forEach(l -> l.setElevator(Elevator.this));
    }

    /**
     * Reads d_levelPairs, which endInit builds, and sizes every pickup node by the radius factor
     * and the nominal load. It then places the car at the initial node's level and refreshes all
     * door estimates while READY.
     */
    public void init(){
        // Adapt KB pathfinding to level model
        ElevatorLevel initLevel = d_initNode.getElevatorLevel();
        for (ElevatorLevel elevLvl : d_allLevels){
            if (d_levelPairs.isUpperLevel(elevLvl) ) {
                initLevel = d_levelPairs.getUpperLevel(initLevel);
            }
            configureElevatorNode(elevLvl.pickupNode, d_rFactor);
        }
        d_currentLevel = d_initNode.getElevatorLevel();

        assert d_state == ElevatorState.READY;
        setDoorTimes(null);
    }

    public void endInit(){
        // Sorting by levelId happens before the pairs and travel-time maxima are computed, so both
        // see the final level list.
        d_allLevels.trimToSize();
        Collections.sort(d_allLevels, (l1, l2) -> Integer.compare(l1.levelId, l2.levelId));

        updateLevelPairs();

        // Reset to initial position at end of current (static) init sequence.
        updateElevatorPos(d_initOffset);
        updateMaxTravelTimes();
    }

    private void updateMaxTravelTimes(){
        d_maxTravelTimes.clear();

        for(int m = 0;m < d_allLevels.size();m++){
            ElevatorLevel src = d_allLevels.get(m);
            // Picks the other level with the largest total travel time from src. With levels A, B
            // and C and times A→B=8 and A→C=15, A maps to C.
            ElevatorLevel farthest = d_allLevels.stream()
                    .filter(l -> l != src)
                    .max((l1, l2) -> {
                        double t1 = src.getTravelTimeTot(l1);
                        double t2 = src.getTravelTimeTot(l2);
                        return Double.compare(t1, t2);
                    })
                    .orElse(null);

            // A lone level has no other candidate, so it is mapped to itself instead of null.
            if(farthest == null && d_allLevels.size() == 1){
                farthest = src;
            }

            d_maxTravelTimes.put(src, farthest);
        }
    }

    public ElevatorLevel getMaxTravelTimeTarget(ElevatorLevel source){
        return d_maxTravelTimes.get(source);
    }

    /**
     * Adds up the nominal flow rates of every door on the traveling node and divides the nominal
     * load by that sum. The result is never below the open delay. Example: load 10 at 2 persons/s
     * gives 5 s, but with an open delay of 8 the answer is 8. With no flow at all it returns
     * infinity.
     */
    public double getDischargeTimeEstimate(KB kb) {
        Elevator elev = this;

        double flowrate = 0;
        for (ANode door : elev.getTravelingNode().getDoors()) {
            ANode destNode = door.doorQueue.getAdjNode(elev.getTravelingNode());
            DoorDir dir = door.doorQueue.getDir(destNode);
            flowrate += door.doorQueue.getNominalFlowrate(kb, dir);
        }

        if (flowrate == 0) {
            return Double.POSITIVE_INFINITY;
        }

        int occCount = elev.getNominalLoad();
        double t = occCount / flowrate;
        return Math.max(t, elev.getOpenTime());
    }

    public void update(KB kb){
        final double t = kb.getCurrentSimTime();
        // On the first update the last-update time is seeded with now, so the first state step
        // sees dt = 0.
        if(Double.isNaN(d_tLastUpdate)){
            d_tLastUpdate = t;
        }
        assert d_tLastUpdate <= t;

        // Promotion must come before updateState, so a level that became available this step can
        // already be served.
        updateLevelsInService(kb);
        updateState(kb);
    }

    public void addLevel(ElevatorLevel elevLvl){
        assert elevLvl.getElevator() == null || elevLvl.getElevator() == this;
        elevLvl.setElevator(this);

        // A level available at or before time 0 is in service from the start. Any other level
        // waits in the out-of-service map.
        if(elevLvl.tFirstAvailable <= 0){
            d_inServiceLevels.put(elevLvl.levelId, elevLvl);
        }else{
            d_outOfServiceLevels.put(elevLvl.levelId, elevLvl);
        }
        d_allLevels.add(elevLvl);
    }

    public void addLevels(List<ElevatorLevel> levels){
        for(ElevatorLevel level : levels){
            addLevel(level);
        }
    }

    public ElevatorLevel getCurrentLevel(){
        return d_currentLevel;
    }

    public String getName(){
        return d_name;
    }

    public ElevatorState getState(){
        return d_state;
    }

    /**
     * Looks in the in-service map first, then the out-of-service one. It returns null for an
     * unknown id.
     */
    public ElevatorLevel getLevel(int levelId){
        Integer iid = levelId;
        ElevatorLevel level = d_inServiceLevels.get(iid);
        if(level != null) return level;
        return d_outOfServiceLevels.get(iid);
    }

    public List<ElevatorLevel> getLevels(){
        return d_allLevels;
    }

    private void configureElevatorNode(ANode node, Double szFactor){
        node.setRadiusModifier(szFactor);
        int n = getNominalLoad();
        node.setMaxOccupants(n, false);
    }

    public boolean getDischargeActive(){
        return d_dischargeActive;
    }

    public double getOpenTime(){
        return d_openDelay;
    }

    public double getCloseDelay(){
        return d_closeDelay;
    }

    public double getSizeFactor(){
        return d_rFactor;
    }

    public double getMaxDensity(){
        return d_maxDensity;
    }

    public double getCallDistance(){
        return d_callDistance;
    }

    public ANode getInitNode(){
        return d_initNode;
    }

    public int getNominalLoad(){
        // Converts the traveling node's area into a person count at the max density, clamped to at
        // least 1.
        return Math.max(1, KnownFuncs.maxPersons(d_travelingNode.getArea(), d_maxDensity));
    }

    public boolean isDoubleDeck(){
        return d_isDoubleDeck;
    }

    /**
     * For single-deck cars both lookups return the level unchanged. For double-deck cars the pair
     * partner is returned unless the level is already on the requested deck.
     */
    public ElevatorLevel getUpperLevelFor(ElevatorLevel level){
        if(!isDoubleDeck()){
            return level;
        }
        return getDoubleDeckLevelPairs().isUpperLevel(level) ? level : d_levelPairs.getUpperLevel(level);
    }

    public ElevatorLevel getLowerLevelFor(ElevatorLevel level){
        if(!isDoubleDeck()){
            return level;
        }
        return getDoubleDeckLevelPairs().isLowerLevel(level) ? level : d_levelPairs.getLowerLevel(level);
    }

    public ElevatorLevel getActiveLevel(){
        return d_activeLevel;
    }

    public ElevatorLevel getTargetLevel(){
        return d_activeLevel;
    }

    /**
     * Clears the call on the level just served, and on its upper partner, because a stop at a pair
     * serves both decks. It then chooses the in-service level with a discharge request that ranks
     * lowest under the priority sorter, and returns its lower deck. It returns null when no
     * discharge is pending.
     */
    private ElevatorLevel pollNextDischargeLevel(){
        ElevatorLevel upper = getUpperLevelFor(d_activeLevel);
        if(d_activeLevel != null){
            assert !d_activeLevel.isDischargeRequested() && !upper.isDischargeRequested();

            // Clear both levels when at active level as both might be serviced.
            d_activeLevel.clearCall();
            if(upper != d_activeLevel){
                upper.clearCall();
            }
        }

        ElevatorLevel result = d_inServiceLevels.values()
                .stream()
                .filter(level -> level.isDischargeRequested())
                .min(d_prioritySorter)
                .map(e -> getLowerLevelFor(e))
                .orElse(null);
        return result;
    }

    public ANode getTravelingNode(){
        return d_travelingNode;
    }

    public ElevatorLevelPairs getDoubleDeckLevelPairs(){
        return d_levelPairs;
    }

    /**
     * Performs the entry work for each state. The elapsed time is measured from the previous
     * update, and it is the whole sim time if no update has run yet.
     */
    private void beginState(KB kb, ElevatorState state){
        d_state = state;
        final double t = kb.getCurrentSimTime();
        final double dt = Double.isNaN(d_tLastUpdate) ? t : (t - d_tLastUpdate);
        switch(state){
            case READY:{
                setDoorTimes(null);
                setActiveLevel(null);
                d_pickupActive = false;
                d_dischargeActive = false;
            }
            break;

            case MOVING_TO_FLOOR:{
                // For a pickup, the active level was already set by beginPickup or changePickupTo.
                // Only the timing is started here.
                if(d_pickupActive){
                    setTimesForBeginService(kb.getCurrentSimTime(), getMovingToTime(true));
                }
                if(d_dischargeActive){
                    // For a discharge, the next stop is taken from pending discharge requests. If
                    // none remain, the car falls straight back to READY.
                    ElevatorLevel dischargeLevel = pollNextDischargeLevel();
                    if(dischargeLevel == null){
                        beginState(kb, ElevatorState.READY);
                        break;
                    }
                    setActiveLevel(dischargeLevel);
                    d_activeLevel.isDischargeLevel = true;

                    final double travelTime = getMovingToTime(true);
                    setTimesForBeginService(kb.getCurrentSimTime(), travelTime);

                }
            }
            break;

            case AT_FLOOR:{
                d_tAtFloorStarted = kb.getCurrentSimTime();

                // The destination becomes the current level before the offset is taken. After
                // that, getElevatorOffset sees no pending travel between the two levels.
                d_currentLevel = d_activeLevel;
                setDoorTimes(null); // close other doors

                // Let's handle occupant movement/handling
                Vector3d offset = getElevatorOffset(dt);
                // Update occupant locations to match Elevator's
                // updated but unapplied offset...
                updateOccupantLoc(offset);
                // Apply elevator offset
                updateElevatorPos(offset);

                // Leave enough time for discharge of all occupants
                d_tDoorsClose = kb.getCurrentSimTime() + d_openDelay;
                if(d_dischargeActive){
                    // Teleport occupants into position
                    performDischarge(kb);
                }
            }
            break;
        }
    }

    /**
     * Extends the door-close time to closeDelay after the latest entry or exit on either deck, and
     * also to closeDelay after now whenever someone is entering or approaching. Example: close
     * time 13, last entry at 12, closeDelay 2 gives 14. It then refreshes pickup handling for both
     * decks, using a load computed from the pickup node's own area.
     */
    private void updateDoorsClosed(KB kb){
        // Update d_tDoorsClose
        double tEntered = detectOccEntered(d_activeLevel);
        double tExited = d_activeLevel.pickupNode.getTimeLastPersonExited();

        if(isDoubleDeck()){
            tEntered = Math.max(tEntered, detectOccEntered(d_levelPairs.getUpperLevel(d_activeLevel)));
            tExited = Math.max(tExited, d_levelPairs.getUpperLevel(d_activeLevel).pickupNode.getTimeLastPersonExited());
        }

        final double tLastAction = Math.max(tEntered, tExited);

        // Close after last person has exited or entered
        d_tDoorsClose = Math.max(d_tDoorsClose, tLastAction + d_closeDelay);

        // Keep doors open for occupants approaching the pickup
        double tEntering = detectOccEntering(kb);
        d_tDoorsClose = Math.max(d_tDoorsClose, tEntering + d_closeDelay);

        int nominalLoad = KnownFuncs.maxPersons(d_activeLevel.pickupNode.getArea(), d_maxDensity);
        ElevatorUtil.processLevelForPickup(d_activeLevel, nominalLoad);
        final ElevatorLevel upperLevel = getUpperLevelFor(d_activeLevel);
        if(upperLevel != d_activeLevel) {
            ElevatorUtil.processLevelForPickup(upperLevel, nominalLoad);
        }
    }

    /**
     * Advances the current state by the time since the last update. That time is stored first, so
     * a beginState triggered below measures from now.
     */
    private void updateState(KB kb){
        final double t = kb.getCurrentSimTime();
        final double dt = Double.isNaN(d_tLastUpdate) ? t : (t - d_tLastUpdate);
        d_tLastUpdate = t;

        switch(d_state){
            case READY:{
            }
            break;

            case MOVING_TO_FLOOR:{
                // Remaining time counts down by dt. The car moves by dt's share of the trip, and
                // reaching zero triggers arrival.
                d_tRemTravel -= dt;
                Vector3d offset = getElevatorOffset(dt);

                // Update occupant locations to match Elevator's
                // updated but unapplied offset...
                updateOccupantLoc(offset);
                // Apply elevator offset

                updateElevatorPos(offset);

                if(d_tRemTravel <= 0){
                    beginState(kb, ElevatorState.AT_FLOOR);
                }
            }
            break;

            case AT_FLOOR:{
                // Check for any new discharge requests at the destination level of interest...
                if(d_pickupActive){
                    final ElevatorLevel upperLevel = getUpperLevelFor(d_activeLevel);
                    final boolean dischargeRequested = d_activeLevel.isDischargeRequested() ||
                            upperLevel.isDischargeRequested();
                    if(dischargeRequested){
                        d_pickupActive = false;
                        d_dischargeActive = true;
                    }
                }

                if(d_pickupActive){
                    updateDoorsClosed(kb);

                    // When the doors close after a pickup, the car changes to discharge mode.
                    // MOVING_TO_FLOOR then picks the highest-priority requested floor, or returns
                    // to READY if none was requested.
                    if(theUtil.ge(kb.getCurrentSimTime(), d_tDoorsClose, 1e-6)){
                        // Start discharge giving priority to drop off
                        d_dischargeActive = true;
                        d_pickupActive = false;
                        beginState(kb, ElevatorState.MOVING_TO_FLOOR);
                    }
                }else if(d_dischargeActive){
                    // Wait for discharge to occur if current (or paired) level
                    // was requested for discharge...
                    if(isDischargeFinished(kb, d_currentLevel)) {
                        d_currentLevel.isDischargeLevel = false;

                        // If riders remain anywhere in the car and the doors are still open, it
                        // picks up first. Re-entering AT_FLOOR restarts the open delay from now.
                        // Otherwise it travels on. An empty car goes idle.
                        if (getCurrentUsage().size() > 0) {
                            updateDoorsClosed(kb);

                            if (theUtil.le(kb.getCurrentSimTime(), d_tDoorsClose, 1e-6)) {
                                // Pick up new occupants first...
                                d_pickupActive = true;
                                d_dischargeActive = false;
                                beginState(kb, ElevatorState.AT_FLOOR);
                            } else {
                                // Determine next floor...
                                beginState(kb, ElevatorState.MOVING_TO_FLOOR);
                            }
                        } else {
                            beginState(kb, ElevatorState.READY);
                        }
                    }else if(theUtil.gt(kb.getCurrentSimTime(), d_tDoorsClose, 1e-6) &&
                             isLevelClosed(d_currentLevel))
                    {
                        beginState(kb, ElevatorState.READY);
                    }
                }
            }
            break;
        }
    }

    /**
     * Reads the discharge flags of the level and its upper partner, then clears both. It reports
     * finished only if neither flag was set.
     */
    private boolean isDischargeFinished(KB kb, ElevatorLevel dischargeLevel){
        final boolean dischargeRequested = dischargeLevel.isDischargeRequested() ||
                getUpperLevelFor(dischargeLevel).isDischargeRequested();
        dischargeLevel.clearRequestedDischarge();
        getUpperLevelFor(dischargeLevel).clearRequestedDischarge();
        return !dischargeRequested;
    }

    private boolean isLevelClosed(ElevatorLevel elevatorLevel){
        final ElevatorLevel upperLevel = getUpperLevelFor(elevatorLevel);
        return ElevatorUtil.isLevelClosed(elevatorLevel) &&
               (elevatorLevel == upperLevel || ElevatorUtil.isLevelClosed(upperLevel));
    }

    /**
     * Collects, before mutating, the levels whose availability time has passed, then moves them in
     * one batch. The empty map avoids allocating a map on steps where nothing changes.
     */
    private void updateLevelsInService(KB kb){
        final double t = kb.getCurrentSimTime();
        Map<Integer, ElevatorLevel> nowInService = Collections.emptyMap();
        for(ElevatorLevel elevLevel : d_outOfServiceLevels.values()){
            if(elevLevel.tFirstAvailable <= t){
                // Lazy init temp set here....
                if(nowInService.isEmpty()){
                    nowInService = new LinkedHashMap<>();
                }
                nowInService.put(elevLevel.levelId, elevLevel);
            }
        }
        if(!nowInService.isEmpty()){
            d_outOfServiceLevels.keySet().removeAll(nowInService.keySet());
            d_inServiceLevels.putAll(nowInService);
        }
    }

    /**
     * The given vector is changed in place to the absolute animation offset. A zero-length delta
     * leaves every transform untouched. On a double-deck car, the upper pickup node paired with
     * the default discharge level moves with the car.
     */
    private void updateElevatorPos(Vector3d offset){
        if(offset.length() > 0) {
            // Move elevator
            offset.add(d_travelingNode.getAnimOffset());
            d_travelingNode.setAnimationXform(offset, d_travelingNode.getAnimRot());

            if(isDoubleDeck()){
                final ANode upperNode = getUpperLevelFor(getDefaultDischargeLevel()).pickupNode;
                upperNode.setAnimationXform(offset, upperNode.getAnimRot());
            }
        }
    }

    /**
     * Gathers the agents currently on every level's pickup node, which counts as the car's riders.
     */
    private List<OccAgent> getCurrentUsage(){
        List<OccAgent> occAgents = new ArrayList<>();
        for(ElevatorLevel level : getLevels()) {
            occAgents.addAll(level.pickupNode.getCurrentUsage());
        }
        return occAgents;
    }

    /**
     * Returns this step's displacement. Nothing moves while the doors are closing, which takes the
     * current level's closeTime. During the motion phase of length T, each step moves dt/T of the
     * full vector, for constant speed. Example: T=10 and dt=0.5 move 5% per step. In the first
     * step past the stop time, the car snaps exactly onto the destination pickup's corner so that
     * no drift remains. Any other case yields a zero vector.
     */
    private Vector3d getElevatorOffset(double dt){
        Vector3d travelVec = ElevatorUtil.getTeleportVector(d_currentLevel.pickupNode, d_activeLevel.pickupNode);
        double scale = 0.0;

        if(d_state == ElevatorState.MOVING_TO_FLOOR){
            // d_tRemTravel = total time - interval time
            // total time = travelTime
            final double intervalTime = getMovingToTime(true) - Math.max(0, d_tRemTravel);

            final double timeUntilMove = d_currentLevel.closeTime;
            final double timeUntilStop = timeUntilMove + getMovingToTime(false);

            if(intervalTime > timeUntilMove) {
                if(intervalTime < timeUntilStop) {
                    // using Constant speed:
                    //
                    // d1/d2 = t1/t2
                    // d1 = (t1/t2) * d2

                    final double timeMoving = intervalTime - timeUntilMove;
                    final double t1 = timeMoving / getMovingToTime(false);
                    final double t2 = 1.0 / (timeMoving);
                    scale = (t1 * t2) * dt;
                }
                else if(intervalTime < timeUntilStop + dt){
                    // Snapping into final position here
                    travelVec = new Vector3d(d_activeLevel.pickupNode.getGeometryBounds().getMin());
                    Tuple3d subVec = d_travelingNode.getGeometryBounds().getMin();
                    subVec.add(d_travelingNode.getAnimOffset());

                    travelVec.sub(subVec);
                    scale = 1.0;
                }
            }
        }

        travelVec = Util3D.scale(travelVec, scale);
        return travelVec;
    }

    public double getAtFloorStartTime(){
        return d_tAtFloorStarted;
    }

    public boolean isLevelInService(int levelId){
        return d_inServiceLevels.containsKey(levelId);
    }

    /**
     * The requested level is normalized to its lower deck before travel starts.
     */
    protected void beginPickup(KB kb, int levelId){
        assert d_state == ElevatorState.READY;
        assert isLevelInService(levelId);

        ElevatorLevel target = d_inServiceLevels.get(levelId);
        setActiveLevel(getLowerLevelFor(target));
        d_pickupActive = true;
        beginState(kb, ElevatorState.MOVING_TO_FLOOR);
    }

    /**
     * The stop itself is chosen from pending discharge requests in beginState, not from levelId.
     */
    protected void beginDischarge(KB kb, int levelId){
        assert d_state == ElevatorState.READY;
        assert isLevelInService(levelId);

        d_dischargeActive = true;
        beginState(kb, ElevatorState.MOVING_TO_FLOOR);
    }

    protected void changePickupTo(double currentSimTime, int levelId){

        assert d_state == ElevatorState.MOVING_TO_FLOOR;
        assert isLevelInService(levelId);

        // Have to time-shift intervalTime+updateState up to quantization granularity
        //   to apply to movement interval updating...
        final double intervalTime = getMovingToTime(true) - Math.max(0, d_tRemTravel);

        // Cull requests too late to reverse
        final double arrivedTime = d_currentLevel.closeTime + getMovingToTime(false);
        // Once the motion phase has ended (closeTime plus travel time), the car is already
        // arriving and the request is ignored.
        if(intervalTime > arrivedTime){
            return;
        }

        d_pickupActive = true;
        ElevatorLevel prevLvl = d_activeLevel;
        ElevatorLevel target = d_inServiceLevels.get(levelId);
        setActiveLevel(getLowerLevelFor(target));

        assert prevLvl != null;

        // Should "guarantee" progression to new destination.
        if (prevLvl == null) {
            return;
        }

        // The new remaining time is the new total minus time already spent. Example: a new total
        // of 12 with 4 s elapsed leaves 8 s.
        setTimesForBeginService(currentSimTime, getMovingToTime(true) - intervalTime);
    }

    /**
     * With an estimate, the active deck or decks are marked as transporting until that open time.
     * Without one, and outside READY, they are processed for pickup. Every other level gets its
     * default estimate. In READY, all levels get the default.
     */
    private void setDoorTimes(ITimeEstimate timeToActiveOpen){
        ElevatorLevel activeLevel = null;
        ElevatorLevel activeUpper = null;
        if(d_state != ElevatorState.READY) {
            activeLevel = d_activeLevel;
            activeUpper = getUpperLevelFor(activeLevel);

            if (timeToActiveOpen != null) {
                activeLevel.pickupNode.setTransporting(timeToActiveOpen);
                activeUpper.pickupNode.setTransporting(timeToActiveOpen);
            } else {
                ElevatorUtil.processLevelForPickup(activeLevel, getNominalLoad());
                if(activeUpper != activeLevel) {
                    ElevatorUtil.processLevelForPickup(activeUpper, getNominalLoad());
                }
            }
        }
        for(ElevatorLevel level : getLevels()){
            if(level != activeLevel && level != activeUpper) {
                level.pickupNode.setDoorsTransporting(ElevatorUtil.getDefaultTimeEstimate(level));
            }
        }
    }

    /**
     * Fraction of the trip completed. Example: a total of 10 with 4 remaining gives 0.6.
     */
    protected double getPickupProgress(){
        assert d_state == ElevatorState.MOVING_TO_FLOOR && d_pickupActive;
        final double pickupTime = getMovingToTime(true);
        return (pickupTime - d_tRemTravel) / pickupTime;
    }

    public double getTimeToRelease(){
        assert isRemTravelConsistent();
        return Math.max(0.0, d_tRemTravel);
    }

    private boolean isRemTravelConsistent(){
        switch(d_state){
            default:
            case READY:
            case AT_FLOOR:
                return d_tRemTravel <= 0;

            case MOVING_TO_FLOOR:
                return d_tRemTravel > 0;
        }
    }

    public boolean isOpeningForPickup(){
        // True during the final part of a trip, once fewer seconds remain than the active level's
        // door-open time.
        return d_state == ElevatorState.MOVING_TO_FLOOR && d_tRemTravel < d_activeLevel.openTime;
    }

    public boolean isOpen(){
        return d_state == ElevatorState.AT_FLOOR;
    }

    private double detectOccEntered(ElevatorLevel level){
        return level.pickupNode.getTimeLastPersonEntered();
    }

    /**
     * Returns now if anyone is entering, or if a qualifying occupant approaches within 7 m through
     * an outside, non-exit door. Otherwise it returns negative infinity, which leaves the close
     * time unchanged. A full pickup node always returns negative infinity.
     */
    private double detectOccEntering(KB kb){
        if(!d_activeLevel.pickupNode.getEnteringAgents().isEmpty()){
            return kb.getCurrentSimTime();
        }

        if(!d_activeLevel.pickupNode.hasRoomForOneMore(kb)){
            return Double.NEGATIVE_INFINITY;
        }

        for(ANode door : d_activeLevel.pickupNode.getDoors()){
            if(!door.isInternalDoor() && !door.isExitDoor()){
                // Check for approaching occupants
                final DoorQueueEstimate dqueue = kb.getPathEstimates().getQueue(door);
                if(dqueue == null){
                    continue;
                }
                final DoorDir enterDir = door.doorQueue.getDir(d_activeLevel.pickupNode);
                final DoorQueueEstimate.OccQueue queue = dqueue.getQueue(enterDir);
                if(queue.size() == 0){
                    continue;
                }
                final DoorQueueEstimate.OccDist od = queue.get(0);
                if(od.dist > d_detectEnteringOccDist){
                    // Don't watch/respond to occupants farther than this.
                    continue;
                }
                // Without reactive steering, a nearby leaderless occupant at the head of the queue
                // keeps the doors open immediately.
                if(!kb.getParams().reactive_steering && od.occ.getOcc().formationLeader == null){
                    // First person in line approaching close to pickup
                    return kb.getCurrentSimTime();
                }
                final int queueBegin = queue.getQueueBegin();
                // A queue beginning at index 0 (but not -1) means someone is already blocking the
                // door, so this door is skipped.
                if(queueBegin != -1 && queueBegin <= 0){
                    // There'll be at least one person blocking
                    continue;
                }
                return kb.getCurrentSimTime();
            }
        }
        return Double.NEGATIVE_INFINITY;
    }

    // Applies the elevator's offset to the transform of every occupant riding the elevator
    private void updateOccupantLoc(Vector3d elevatorOffset){
        Consumer<Vector3d> processLevel = offset -> {
            for(OccAgent agent : getCurrentUsage()){
                // The new transform is always a pure translation: a rider without a transform gets
                // the offset itself, and otherwise the offset is added to the existing
                // translation.
                if(agent.getOcc().xform == null) {
                    agent.getOcc().xform = Util.translateMat(offset.x, offset.y, offset.z);
                }else {
                    // Apply offset before "original" transform
                    Util3D.xform(agent.getOcc().xform, offset);

                    Vector3d transVector = new Vector3d();
                    agent.getOcc().xform.get(transVector);
                    transVector.add(offset);
                    agent.getOcc().xform = Util.translateMat(transVector.x, transVector.y, transVector.z);
                }
            }
        };

        processLevel.accept(elevatorOffset);
    }

    private void performDischarge(KB kb){
        ANode discharge = d_currentLevel.pickupNode;
        Consumer<ANode> performDischarge = dischargeNode -> {
            // A set drops any agent reported by more than one pickup node, so each rider is moved
            // once.
            Set<OccAgent> occsToMove = new LinkedHashSet<>(getCurrentUsage());
            for(OccAgent oa : occsToMove){
                // Riders standing in an upper-deck node are redirected to the paired upper level's
                // pickup node; other riders use dischargeNode.
                ANode targetNode = dischargeNode;
                // Riders standing on an upper-deck node go to the upper partner of the discharge
                // level, and all others to its lower node.
                if(d_levelPairs.isUpperLevel(oa.getOcc().curNode.getElevatorLevel())){
                    targetNode = getUpperLevelFor(dischargeNode.getElevatorLevel()).pickupNode;
                }

                Occupant occ = oa.getOcc();
                // The accumulated ride translation is baked into the location and then cleared, so
                // the triangle lookup and display point use the real position.
                if(occ.xform != null) {
                    occ.loc = Util3D.xform(occ.xform, occ.loc);
                    occ.xform = null;
                }
                occ.tri = kb.getMesh().getTri(occ.loc);
                occ.displayLoc = new TriPoint(occ.tri, occ.loc);

                oa.moveToNode(kb, null, targetNode, kb.getCurrentSimTime());

                PathFollow pathfollow = oa.getPathFollow();
                if(pathfollow != null){
                    pathfollow.getPathPlanner().setRoom(targetNode, oa);
                }
            }
        };

        performDischarge.accept(discharge);
    }

    /**
     * With total, returns the full time until the doors open (closing plus travel plus opening);
     * otherwise only the motion time. Staying at the same level costs just its open time and no
     * motion.
     */
    private double getMovingToTime(boolean total){
        if(d_currentLevel == d_activeLevel){
            return total ? d_currentLevel.openTime : 0.0;
        }
        return total ? d_currentLevel.getTravelTimeTot(d_activeLevel) : d_currentLevel.getTravelTime(d_activeLevel);
    }

    private void setTimesForBeginService(double currentSimTime, final double pickupTimeRemaining){
        // The remaining time is converted to an absolute door-open time for the pickup node
        // estimates.
        final double tPickupOpen = currentSimTime + pickupTimeRemaining;
        ITimeEstimate pickupOpenEst = new ITimeEstimate.Specific(tPickupOpen);
        setDoorTimes(pickupOpenEst);

        d_tRemTravel = pickupTimeRemaining;
    }

    public void setFloorPriority(IElevatorSorter prioritySorter){
        d_prioritySorter = prioritySorter;
    }

    public List<Integer> getTopPriorityFloors(){
        return Collections.unmodifiableList(d_prioritySorter.getPriorityFloors());
    }

    public Comparator<ElevatorLevel> getFloorSorter() {
        return d_prioritySorter;
    }

    /**
     * Sorts levels by pickup floor height and pairs neighbors as lower and upper decks. Example:
     * heights 0, 3, 10 and 13 pair as (0,3) and (10,13).
     */
    private void updateLevelPairs(){
        d_levelPairs = new ElevatorLevelPairs();
        if(!isDoubleDeck()){
            return;
        }

        ArrayList<ElevatorLevel> levels = new ArrayList<>(getLevels());
        assert levels.size() % 2 == 0;
        levels.sort((l1, l2) -> {
            double z1 = l1.pickupNode.getGeometryBounds().getMinZ();
            double z2 = l2.pickupNode.getGeometryBounds().getMinZ();
            return Double.compare(z1, z2);
        });
        for(int i = 0;i < levels.size();i+=2){
            d_levelPairs.put(levels.get(i), levels.get(i + 1));
        }
    }

    public Collection<ElevatorLevel> getInServiceLevels(){
        return d_inServiceLevels.values();
    }

    public Collection<ElevatorLevel> getOutOfServiceLevels(){
        return d_outOfServiceLevels.values();
    }

    public ElevatorType getType(){
        return d_type;
    }

    public IElevatorTimingModel getTimingModel(){
        return d_timingModel;
    }

    public Direction getLastMovingTravelDir(){
        return lastMovingTravelDir;
    }

    /**
     * Records the last real travel direction. A SAME target leaves the previous UP or DOWN in
     * place.
     */
    private void setActiveLevel(ElevatorLevel newActiveLevel){
        d_activeLevel = newActiveLevel;
        if(d_activeLevel != null && d_currentLevel != null){
            Direction currentTravelDir = getDirection(d_currentLevel.levelId, d_activeLevel.levelId);
            if(currentTravelDir.moving){
                lastMovingTravelDir = currentTravelDir;
            }
            assert currentTravelDir != Direction.INDETERMINATE;
        }
    }

    public ElevatorLevel getDefaultDischargeLevel(){
        return getTravelingNode().getElevatorLevel();
    }

    /**
     * Compares pickup floor heights. Equal heights with different ids count as UP, and an unknown
     * id gives INDETERMINATE.
     */
    public Direction getDirection(int from, int to){
        if(from == to){
            return Direction.SAME;
        }

        ElevatorLevel fromLevel = getLevel(from);
        if(fromLevel == null){
            return Direction.INDETERMINATE;
        }
        ElevatorLevel toLevel = getLevel(to);
        if(toLevel == null){
            return Direction.INDETERMINATE;
        }
        return fromLevel.pickupNode.getGeometryBounds().getMinZ() <= toLevel.pickupNode
                .getGeometryBounds().getMinZ() ? Direction.UP : Direction.DOWN;
    }

    /**
     * Finds the in-service level nearest the car's current height in its travel direction. When
     * the car is not moving it returns the current level.
     */
    public ElevatorLevel getNextInserviceLevel(){
        Direction travelDirection = getDirection(d_currentLevel.levelId, d_activeLevel == null ?
                d_currentLevel.levelId: d_activeLevel.levelId);

        if(!travelDirection.moving){
            return d_currentLevel;
        }

        ArrayList<ElevatorLevel> sortedInServiceLevels = new ArrayList<>(theUtil.filter(d_allLevels, l -> isLevelInService
                (l.levelId)));
        Tuple3d currentLoc = d_travelingNode.getGeometryBounds().getMin();
        currentLoc.add(d_travelingNode.getAnimOffset());
        double currentZ = currentLoc.getZ();

        // assumes sortedInServiceLevels is ordered low to high
        int lower = 0;
        int upper = sortedInServiceLevels.size()-1;
        int mid = upper;
        // Bisection stops when the midpoint no longer changes. A level within tolerance of the
        // car's height moves upper first, since the ge test runs before le. Example: for heights
        // 0, 4, 8 and 12 with the car at 5, mid=1 (4 is below) sets lower=1, mid=2 (8 is above)
        // sets upper=2, and then stops. So UP returns the 8 level and DOWN the 4 level.
        while((lower+upper)/2 != mid) {
            mid = (lower + upper) / 2;
            ElevatorLevel level = sortedInServiceLevels.get(mid);
            double levelZ = level.pickupNode.getGeometryBounds().getMinZ();
            double diff = levelZ - currentZ;
            if(theUtil.ge(diff, 0.0, 1e-6)){
                upper = mid;
            }else if(theUtil.le(diff, 0.0, 1e-6)){
                lower = mid;
            }
        }

        if(travelDirection.equals(Direction.UP)) {
            return sortedInServiceLevels.get(upper);
        }else if(travelDirection.equals(Direction.DOWN)){
            return sortedInServiceLevels.get(lower);
        }

        return d_currentLevel;
    }

}

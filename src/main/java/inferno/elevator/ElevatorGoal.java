package inferno.elevator;

import inferno.data2.ANode;
import inferno.data2.Tri;
import inferno.data2.TriPoint;
import inferno.data2.WingedEdge;
import inferno.data2.ai.IGoalInstance;
import inferno.data2.ai.IProgressNote;
import inferno.data2.ai.ISeekGoal;
import inferno.data2.ai.ISeekGoalInstance;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.Seek;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Goal of riding an elevator to a floor: the occupant walks to the nearest elevator door on its
 * floor, calls the car once within the elevator's call distance, waits for the car, steps in when
 * its doors are open and it has room, steps off the doorway into the car, asks to get out at the
 * target floor and rides until the car lets it out. It is reached when the occupant has been let out
 * at the target floor (or, when the target floor has no level of the elevator, at the elevator's
 * discharge level) and has stepped out of the car.
 */
public class ElevatorGoal implements ISeekGoal, Serializable {
    private static final long serialVersionUID = 1L;

    /** Occupants waiting for the car keep this far from the elevator door, m. */
    private static final double WAIT_DIST = 0.5;
    /** Seconds a lost occupant waits before looking for a way again. */
    private static final double RETRY_TIME = 2.0;

    /** Whether any elevator may be used (the list then holds all of them). */
    public final boolean anyElevator;
    public final List<Elevator> elevators;
    /** Id of the floor to ride to, or null for each elevator's discharge level. */
    public final Integer targetFloor;

    public ElevatorGoal(boolean anyElevator, List<Elevator> elevators, Integer targetFloor) {
        this.anyElevator = anyElevator;
        this.elevators = elevators;
        this.targetFloor = targetFloor;
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this);
    }

    /** @return the elevators the occupant may use. */
    List<Elevator> getElevators(KB kb) {
        // An empty list with anyElevator means every elevator of the model. A non-empty list is
        // used as given.
        if (anyElevator && elevators.isEmpty())
            return kb.getElevatorModel().getElevators();
        return elevators;
    }

    /** @return the level of the elevator the occupant rides to. */
    ElevatorLevel getTargetLevel(Elevator elevator) {
        // A null targetFloor, or a floor the elevator has no level on, falls back to the default
        // discharge level.
        if (targetFloor != null) {
            ElevatorLevel level = elevator.getLevel(targetFloor);
            if (level != null)
                return level;
        }
        return elevator.getDefaultDischargeLevel();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;
        if (!(obj instanceof ElevatorGoal))
            return false;
        ElevatorGoal g = (ElevatorGoal) obj;
        // Elevators are compared by identity and in order. The hash is an order-independent sum,
        // which is still consistent with this, since equal lists give equal sums.
        if (g.anyElevator != anyElevator || !Objects.equals(g.targetFloor, targetFloor) || g.elevators.size() != elevators.size())
            return false;
        for (int m = 0; m < elevators.size(); m++)
            if (g.elevators.get(m) != elevators.get(m))
                return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0x2c61d4e9 ^ Objects.hashCode(targetFloor) ^ (anyElevator ? 1 : 0);
        for (Elevator e : elevators)
            h += System.identityHashCode(e);
        return h;
    }

    @Override
    public String toString() {
        return "Go to elevator" + (targetFloor != null ? " to floor " + targetFloor : "");
    }

    /**
     * Phases go SEEK_DOOR, WAIT, ENTER, RIDE, DONE. ENTER falls back to WAIT when the doors close
     * first, and RIDE goes back to SEEK_DOOR when the occupant steps out of the car before riding.
     */
    private enum Phase {
        /** walking to the elevator door */
        SEEK_DOOR,
        /** has called the car and waits by the door */
        WAIT,
        /** walking into the car */
        ENTER,
        /** in the car */
        RIDE,
        /** let out at the target */
        DONE;
    }

    private static class Instance implements ISeekGoalInstance {
        private static final long serialVersionUID = 1L;

        private final ElevatorGoal d_goal;
        private Phase d_phase = Phase.SEEK_DOOR;
        private ElevatorLevel d_level;
        private TriPoint d_waitPoint;
        private ANode d_boardedNode;
        /**
         * Starts true so the first query asks for a steering.
         */
        private boolean d_needsNew = true;
        /**
         * NaN means not lost; otherwise this is the sim time at which a new way is sought.
         */
        private double d_lostUntil = Double.NaN;

        Instance(ElevatorGoal goal) {
            d_goal = goal;
        }

        @Override
        public ElevatorGoal getGoal() {
            return d_goal;
        }

        /**
         * Chooses the level with a door nearest to the agent, on its floor if possible, among the
         * levels in service or coming into service after their delay (a call made before stays).
         */
        private void chooseLevel(KB kb, OccAgent agent) {
            Point3d pos = agent.getPos();
            ElevatorLevel best = null;
            TriPoint bestPt = null;
            double bestScore = Double.POSITIVE_INFINITY;
            for (Elevator elevator : d_goal.getElevators(kb)) {
                ElevatorLevel target = d_goal.getTargetLevel(elevator);
                for (ElevatorLevel level : elevator.getLevels()) {
                    // The target level needs no boarding. A level whose first available time is
                    // infinite never comes into service.
                    if (level == target || level.tFirstAvailable == Double.POSITIVE_INFINITY)
                        continue;
                    TriPoint wait = getWaitPoint(kb, level);
                    // Levels whose car has no door into another room cannot be waited at.
                    if (wait == null)
                        continue;
                    // height differences weigh heavily: other floors are far away
                    double dz = Math.abs(wait.p.z - pos.z);
                    double dx = wait.p.x - pos.x, dy = wait.p.y - pos.y;
                    // Example: a door 10 m away on the same floor scores 10. A door directly
                    // overhead 3 m up scores 300, so the same floor wins.
                    double score = Math.sqrt(dx * dx + dy * dy) + 100 * dz;
                    if (score < bestScore) {
                        bestScore = score;
                        best = level;
                        bestPt = wait;
                    }
                }
            }
            // If no level qualifies, d_level stays null and the choice is retried on later preMove
            // and generate calls.
            d_level = best;
            d_waitPoint = bestPt;
        }

        /** @return a point just outside a door of the level's car, or null if it has no door. */
        private static TriPoint getWaitPoint(KB kb, ElevatorLevel level) {
            ANode car = level.pickupNode;
            for (ANode door : car.getDoors()) {
                ANode lobby = door.getOtherNode(car);
                if (lobby == null)
                    continue;
                for (WingedEdge edge : door.getDoorEdges()) {
                    // Only an edge with a triangle on the lobby side gives a point outside the
                    // car.
                    Tri tri = edge.getTri(lobby);
                    if (tri == null)
                        continue;
                    Point3d mid = edge.getMidpoint();
                    Vector3d in = new Vector3d();
                    // The offset is horizontal, from the door midpoint toward the lobby triangle's
                    // centroid, and at most WAIT_DIST. Example: with the centroid 0.3 m away the
                    // point lies 0.3 m out, not 0.5 m. A zero length leaves the point on the
                    // midpoint.
                    in.sub(tri.getCentroid(), mid);
                    in.z = 0;
                    double len = in.length();
                    if (len > 0)
                        in.scale(Math.min(WAIT_DIST, len) / len);
                    Point3d p = new Point3d(mid);
                    p.add(in);
                    // With no mesh, or a point that falls off it, the lobby triangle's centroid is
                    // used instead.
                    Tri t = kb.getMesh() != null ? kb.getMesh().locate(tri, p) : null;
                    if (t == null) {
                        t = tri;
                        p = tri.getCentroid();
                    }
                    // The first usable edge of the first usable door is returned.
                    return new TriPoint(t, t.toPlane(p));
                }
            }
            return null;
        }

        private Elevator getElevator() {
            return d_level != null ? d_level.getElevator() : null;
        }

        private boolean isLost() {
            return !Double.isNaN(d_lostUntil);
        }

        private void setPhase(Phase phase) {
            // Setting the same phase again does not force a new steering.
            if (phase != d_phase) {
                d_phase = phase;
                d_needsNew = true;
            }
        }

        @Override
        public void preMove(KB kb, OccAgent agent, double dt) {
            // The level is chosen lazily, before the first move, and never after DONE.
            if (d_level == null && d_phase != Phase.DONE)
                chooseLevel(kb, agent);
        }

        @Override
        public ISeekArea update(KB kb, OccAgent agent) {
            Elevator elevator = getElevator();
            // With no level chosen there is nothing to call or watch.
            if (elevator == null)
                return null;
            ANode curNode = agent.getOcc().curNode;
            double t = kb.getCurrentSimTime();
            ElevatorLevel target = d_goal.getTargetLevel(elevator);
            switch (d_phase) {
            case SEEK_DOOR:
                // The car is called within the call distance or WAIT_DIST, whichever is larger.
                // Without a wait point it is never called.
                if (d_waitPoint != null && agent.getPos().distance(d_waitPoint.p) <= Math.max(elevator.getCallDistance(), WAIT_DIST)) {
                    kb.getElevatorModel().call(t, d_level, elevator.getDirection(d_level.levelId, target.levelId));
                    setPhase(Phase.WAIT);
                }
                break;
            case WAIT:
                if (isCarOpenHere(elevator) && d_level.pickupNode.hasRoomForOneMore(kb)) {
                    // The agent is registered as entering before it walks in. It is unregistered
                    // on boarding, when the doors close first, or at end.
                    d_level.pickupNode.addEnteringAgent(agent);
                    setPhase(Phase.ENTER);
                } else if (!d_level.isHallCallActive() && !isCarOpenHere(elevator)) {
                    // the car came and went without us: call again
                    kb.getElevatorModel().call(t, d_level, elevator.getDirection(d_level.levelId, target.levelId));
                }
                break;
            case ENTER:
                // Boarding counts once the occupant's node is the car itself. Only then is the
                // target floor requested.
                if (curNode == d_level.pickupNode) {
                    d_level.pickupNode.removeEnteringAgent(agent);
                    d_boardedNode = curNode;
                    kb.getElevatorModel().requestDischarge(target);
                    setPhase(Phase.RIDE);
                } else if (!isCarOpenHere(elevator)) {
                    // the doors closed before we got in
                    d_level.pickupNode.removeEnteringAgent(agent);
                    setPhase(Phase.WAIT);
                }
                break;
            case RIDE:
                // A new elevator node other than the one boarded means the car has let the
                // occupant out at some level.
                if (curNode != d_boardedNode && curNode != null && curNode.getElevatorLevel() != null) {
                    if (curNode.getElevatorLevel() == target || curNode == target.pickupNode) {
                        setPhase(Phase.DONE);
                    } else {
                        // let out at another floor: ride on from here
                        d_level = curNode.getElevatorLevel();
                        d_waitPoint = getWaitPoint(kb, d_level);
                        d_boardedNode = curNode;
                        kb.getElevatorModel().call(t, d_level, elevator.getDirection(d_level.levelId, target.levelId));
                        kb.getElevatorModel().requestDischarge(target);
                    }
                } else if (curNode != d_level.pickupNode && curNode != d_boardedNode) {
                    // stepped out before riding
                    setPhase(Phase.SEEK_DOOR);
                }
                break;
            case DONE:
                // let out but still in the car: the doors stay open for it until it has stepped out
                if (curNode != null && curNode.getElevatorLevel() != null)
                    kb.getElevatorModel().requestDischarge(curNode.getElevatorLevel());
                break;
            default:
                break;
            }
            return null;
        }

        private boolean isCarOpenHere(Elevator elevator) {
            ElevatorLevel cur = elevator.getCurrentLevel();
            // The car counts as open here when its current level, or the upper level for its
            // current one, is ours and the car is not transporting.
            return elevator.isOpen() && (cur == d_level || elevator.getUpperLevelFor(cur) == d_level)
                    && !d_level.pickupNode.isTransporting();
        }

        @Override
        public boolean isReached(KB kb, OccAgent agent) {
            ANode curNode = agent.getOcc().curNode;
            // Reached only after DONE, once off every elevator node; a null node counts as off.
            return d_phase == Phase.DONE && (curNode == null || curNode.getElevatorLevel() == null);
        }

        @Override
        public ISeekArea end(KB kb, OccAgent agent) {
            // Clears any entering registration left if the goal ends during ENTER.
            if (d_level != null)
                d_level.pickupNode.removeEnteringAgent(agent);
            // After being let out, the occupant keeps to the room it stepped into.
            return d_phase == Phase.DONE ? new RoomSeekArea(Collections.singleton(agent.getOcc().curNode)) : null;
        }

        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent agent) {
            switch (d_phase) {
            case SEEK_DOOR:
            case WAIT:
                // Waiting occupants stay within WAIT_DIST of the wait point.
                return d_waitPoint != null ? new PointSeekArea(d_waitPoint, WAIT_DIST, 0) : null;
            case ENTER:
            case RIDE:
                return d_level != null ? new RoomSeekArea(Collections.singleton(d_level.pickupNode)) : null;
            default:
                return null;
            }
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent agent) {
            // Example: lost at t = 30 s, a new way is sought from t = 32 s.
            if (isLost() && kb.getCurrentSimTime() >= d_lostUntil) {
                d_lostUntil = Double.NaN;
                d_needsNew = true;
            }
            return d_needsNew;
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent) {
            d_needsNew = false;
            // The level is chosen here too, in case no preMove has run yet.
            if (d_level == null)
                chooseLevel(kb, agent);
            // With no level, or while lost, the occupant stands where it is.
            if (d_level == null || isLost())
                return new Arrive(agent.getLoc(), null);
            switch (d_phase) {
            case SEEK_DOOR:
                return new Seek(kb, agent, new Shortest(new PathGen.PointGoal(d_waitPoint), false), WAIT_DIST, null);
            case ENTER:
                List<ANode> car = new ArrayList<>(1);
                car.add(d_level.pickupNode);
                return new Seek(kb, agent, new Shortest(new PathGen.NodesGoal(car), false), 0, null);
            case RIDE:
                // in the car, the rider steps off the doorway into its middle, making way for others
                Point3d mid = d_level.pickupNode.getGeometryBounds().getCenter();
                // If the car's centre does not lie in a triangle of the car, the rider stays where
                // it is.
                Tri tri = kb.getMesh().locate(agent.getOcc().tri, mid);
                if (tri != null && tri.node == d_level.pickupNode)
                    return new Arrive(new TriPoint(tri, tri.toPlane(mid)), null);
                return new Arrive(agent.getLoc(), null);
            case DONE:
                // let out: it steps out of the car into the rooms beyond its doors
                ANode inCar = agent.getOcc().curNode;
                List<ANode> out = new ArrayList<>();
                // The goal is the rooms beyond the car's doors. Doors with no room beyond are
                // skipped.
                for (ANode door : inCar.getDoors())
                    if (door.getOtherNode(inCar) != null)
                        out.add(door.getOtherNode(inCar));
                return new Seek(kb, agent, new Shortest(new PathGen.NodesGoal(out), false), 0, null);
            case WAIT:
            default:
                return new Arrive(agent.getLoc(), null);
            }
        }

        @Override
        public void processLost(KB kb, OccAgent agent) {
            d_lostUntil = kb.getCurrentSimTime() + RETRY_TIME;
            d_needsNew = true;
        }

        @Override
        public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent) {
            // Idle time is unknown while waiting for the car or riding; the other phases are not
            // idle.
            return d_phase == Phase.WAIT || d_phase == Phase.RIDE ? IGoalInstance.unknownIdleStatus() : null;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent agent) {
            // Not progressing until a level is found, or while lost.
            if (d_level == null || isLost())
                return IProgressNote.NOT_PROGRESSING;
            return IProgressNote.PROGRESSING;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            // Not interruptible while entering or riding the car.
            return d_phase != Phase.RIDE && d_phase != Phase.ENTER;
        }

        @Override
        public String toString() {
            return d_goal + " (" + d_phase + ")";
        }
    }
}

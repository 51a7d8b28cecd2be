/*
 * Coordinates one assistant agent that reserves spots on clients needing assisted evacuation,
 * walks to and attaches to them, then rides along in passive mode until the client is delivered.
 * AssistOccupantsGoal holds the shared settings, and each assistant gets its own Instance from
 * begin, which registers the assistant with the team. The Instance sorts per-client
 * AssistSingleOccupantGoal objects into requested, aware, queued and team sets, and moves goals
 * between them as reservations fill. Each step, preMove first applies any deferred reservation or
 * attachment and advances the sub-goal, then update reacts to what preMove flagged. A reservation
 * made in preMove is confirmed, or swapped for another client, in the following update, so the two
 * calls must alternate.
 */
package inferno.data2.ai;

import common.data.ClientAwareness;

import inferno.data2.ANode;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.geom.Util;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.ai.AiUtil;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3d;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

public class AssistOccupantsGoal implements ISeekGoal, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The team is compared by identity in equals and hashCode, so two goals match only when they
     * share the same team object.
     */
    public final AssistedEvacTeam team;
    public final ClientAwareness clientAwareness;
    public final Set<ANode> rooms;
    public final double awarenessRadius;

    public AssistOccupantsGoal(
            AssistedEvacTeam team,
            ClientAwareness clientAwareness,
            Set<ANode> rooms,
            double awarenessRadius) {
        this.team = team;
        this.clientAwareness = clientAwareness;
        this.rooms = rooms;
        this.awarenessRadius = awarenessRadius;
    }

    @Override
    public boolean equals(Object obj) {
        return obj == this
                || obj instanceof AssistOccupantsGoal aog && (
                aog.team == team
                        && aog.clientAwareness == clientAwareness
                        && theUtil.setsEqual(aog.rooms, rooms)
                        && aog.awarenessRadius == awarenessRadius
        );
    }

    @Override
    public int hashCode() {
        // Equal goals always share the same team reference, so hashing only the team's identity
        // keeps hashCode consistent with equals, at the cost of collisions between goals of one
        // team.
        return 0x6384fe ^ System.identityHashCode(team);
    }

    @Override
    public boolean isImmediate() {
        return false;
    }

    @Override
    public ISeekGoalInstance begin(KB kb, OccAgent agent) {
        return new Instance(this, kb, agent);
    }

    /**
     * Per-assistant state machine: with no current goal it peeks the best queued client and
     * requests a reservation; update then either commits to that client, waits for a free spot, or
     * defers a switch to another client; after attaching it turns passive until the passive
     * sub-goal is reached.
     */
    public static class Instance implements ISeekGoalInstance, Serializable {

        private static final long serialVersionUID = 1L;
        private final AssistOccupantsGoal d_goal;

        /**
         * printState only prints for ALL, or for SELECTED when the agent is selected, so with NONE
         * no message strings are ever built.
         */
        private static final PrintState PRINT_STATE = PrintState.NONE;

        /**
         * Minimum simulation time between two distance recalculations of the queued goals in
         * calcDistances.
         */
        private final static double CALC_STEP = 1;

        /**
         * Client currently being assisted; while a reservation is still being checked, the
         * candidate lives in newCurrentGoal instead.
         */
        private AssistSingleOccupantGoal currentGoal;
        /**
         * requestedGoals holds goals handed to this assistant that are not team goals; awareGoals
         * holds goals this assistant has noticed under the awareness rule, and stays set until the
         * goal ends or is removed.
         */
        private final Set<AssistSingleOccupantGoal> requestedGoals, awareGoals;
        /**
         * Only goals that are both requested and aware sit here, ordered by
         * AssistSingleOccupantGoal.compareTo; the head is the next client to reserve.
         */
        private PriorityQueue<AssistSingleOccupantGoal> queuedGoals;
        private KB kb;
        private OccAgent agent;
        /**
         * needsNewSteering is a one-shot flag read and cleared by needsNewSteeringBehavior.
         */
        private boolean isFinished = false, isWaiting = false, needsNewSteering;
        /**
         * True between makeReservation and the point where the client is fully reserved or the
         * assistant turns passive; while set, update rechecks the reservation every call.
         */
        private boolean checkingReservation;
        private AssistedEvacClientAgent goToAgent;
        private AssistSingleOccupantGoal newCurrentGoal;
        /**
         * Per-step cache of path lengths to client agents, cleared at the start of each preMove so
         * every distance is computed at most once per step.
         */
        private Map<OccAgent, Double> distanceMap;
        /**
         * A switch chosen in update is applied only in the next preMove: toCancelReservation is
         * released first, then toReserveGoal is reserved.
         */
        private AssistSingleOccupantGoal toReserveGoal;
        private OccAgent toCancelReservation;
        /**
         * Set when the assistant turns passive; the next preMove calls attachAgent on this client
         * using the current goal's attach point, then clears it.
         */
        private AssistedEvacClientAgent toAttachToAgent;
        /**
         * Recomputed by updateGoals; when false, findClosestSingleAgentGoal skips its scan of the
         * queue.
         */
        private boolean includesSingleAgentGoals = true;
        /**
         * Goals whose clients are fully reserved or should detach; they are kept out of the queue
         * and moved back by updateGoals when that no longer holds.
         */
        private ArrayList<AssistSingleOccupantGoal> teamGoals;
        private ISteeringBehavior waitGoalBehavior;
        private ANode d_waitingRoom;
        private final ANode d_startingRoom;
        /**
         * Every goal this assistant requested a reservation for, used by processLost to cancel
         * them all.
         */
        private ArrayList<AssistSingleOccupantGoal> myReservations;
        private boolean endCurrentGoal = false;
        private boolean turnPassive = false;
        /**
         * Idle steering cached with the position it was made for, so it is rebuilt only when the
         * agent has moved.
         */
        private Pair<Point3d, ISteeringBehavior> idleSeek;
        /**
         * Negative infinity makes the first calcDistances call always recompute.
         */
        private double nextCalcTime = Double.NEGATIVE_INFINITY;

        public Instance(AssistOccupantsGoal goal, KB kb, OccAgent agent) {
            d_goal = goal;
            this.kb = kb;
            this.agent = agent;
            distanceMap = new IdentityHashMap<>();
            teamGoals = new ArrayList<>();
            myReservations = new ArrayList<>();
            requestedGoals = new LinkedIdentityHashSet<>();
            awareGoals = new LinkedIdentityHashSet<>();
            queuedGoals = new PriorityQueue<>();
            // The starting room is fixed for the STARTING_ROOM awareness rule and is also the
            // first waiting room.
            d_startingRoom = agent.getOcc().curNode;
            d_waitingRoom = d_startingRoom;
            d_goal.team.addAssistant(agent);
        }

        @Override
        public AssistOccupantsGoal getGoal() {
            return d_goal;
        }

        @Override
        public boolean canInterrupt(KB kb, OccAgent agent) {
            return false;
        }

        /**
         * A goal always becomes requested, but it joins the queue only once the assistant is aware
         * of it; otherwise updateGoals queues it later when awareness is gained.
         */
        private void addGoal(AssistSingleOccupantGoal g) {
            assert !requestedGoals.contains(g) && !queuedGoals.contains(g);
            requestedGoals.add(g);
            if (awareGoals.contains(g))
                queuedGoals.add(g);
        }

        private void addManyGoals(Collection<AssistSingleOccupantGoal> g) {
            assert !Util.containsAny(requestedGoals, g) && !Util.containsAny(queuedGoals, g);
            requestedGoals.addAll(g);
            // Only already-aware goals are queued, matching the per-goal rule in addGoal.
            queuedGoals.addAll(g.stream().filter(awareGoals::contains).toList());
        }

        private void addTeamGoal(AssistSingleOccupantGoal g) {
            assert !teamGoals.contains(g);
            teamGoals.add(g);
        }

        private void addManyTeamGoals(Collection<AssistSingleOccupantGoal> g) {
            assert !Util.containsAny(teamGoals, g);
            teamGoals.addAll(g);
        }

        /**
         * Each AssistInfo becomes a new single-client goal; clearing isFinished and isWaiting lets
         * an assistant that had run out of work resume. An empty collection returns early and
         * leaves both flags as they were.
         */
        public void addGoals(Collection<AssistedEvacTeam.AssistInfo> assistInfo) {
            if (assistInfo.isEmpty())
                return;
            for (AssistedEvacTeam.AssistInfo ainfo : assistInfo) {
                AssistSingleOccupantGoal g = new AssistSingleOccupantGoal(d_goal.team, ainfo, agent, kb);
                addGoal(g);
            }
            isFinished = false;
            isWaiting = false;
        }

        public void removeGoals(Collection<OccAgent> agents) {
            // A Set argument is used as given with its own contains; any other collection is
            // copied into an identity-based set.
            Set<OccAgent> agentSet = (agents instanceof Set) ? (Set<OccAgent>) agents : new IdentityHashSet<>(agents);
            // Goals are matched by their client agent and removed from all five goal collections.
            Predicate<AssistSingleOccupantGoal> removeCond = g -> agentSet.contains(g.getGoToAgent());
            requestedGoals.removeIf(removeCond);
            awareGoals.removeIf(removeCond);
            queuedGoals.removeIf(removeCond);
            teamGoals.removeIf(removeCond);
            myReservations.removeIf(removeCond);
        }

        @Override
        public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent occ) {
            // While waiting, the behavior is built once and reused; reactive_steering picks idling
            // inside the waiting room, otherwise the agent arrives at and holds its current
            // location.
            if (isWaiting()) {
                if (waitGoalBehavior == null) {
                    waitGoalBehavior = kb.getParams().reactive_steering
                            ? new RoomSeekArea(Collections.singleton(d_waitingRoom)).getIdleSteer(kb, occ, IdleParams.DEFAULT)
                            : new Arrive(occ.getLoc(), null);
                }
                return waitGoalBehavior;
            }

            if (currentGoal == null) {
                // Positions within 1e-6 count as the same spot, so small drift does not rebuild
                // the idle steering; a replaced behavior is ended with done before the new one is
                // made.
                if (idleSeek == null || !idleSeek.v1.epsilonEquals(occ.getPos(), 1e-6)) {
                    // cache the idle steering per position so repeated calls at the same spot reuse it
                    if (idleSeek != null && idleSeek.v2 != null)
                        idleSeek.v2.done(kb, occ, false);
                    idleSeek = new Pair<>(occ.getPos(), new PointSeekArea(occ.getLoc(), 1.0, 0)
                            .getIdleSteer(kb, occ, IdleParams.DEFAULT));
                }
                return idleSeek.v2;
            }

            // With an active client, steering comes from whichever sub-goal the client's state
            // selects, attach or passive.
            return currentGoal.getCurrentGoal().generateSteeringBehavior(kb, occ);
        }

        @Override
        public boolean isReached(KB kb, OccAgent occ) {
            return isFinished;
        }

        @Override
        public ISeekArea end(KB kb, OccAgent occ) {
            // Unregisters the assistant from the team; the returned area follows getSeekArea, so
            // it is null when the assistant was waiting.
            d_goal.team.removeAssistant(occ);
            printState(() -> "Agent " + occ.getOcc().name + " finished assisting occupants");
            return getSeekArea(kb, occ);
        }

        @Override
        public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent) {
            // Waiting reports an unknown idle status so idling is recognised; every other case
            // returns null.
            if (isWaiting())
                return IGoalInstance.unknownIdleStatus();
            return null;
        }

        @Override
        public IProgressNote getProgress(KB kb, OccAgent occ) {
            // With no client, waiting counts as progressing and being idle without waiting counts
            // as stalled; passive riding counts as not progressing.
            if (currentGoal == null)
                return isWaiting ? IProgressNote.PROGRESSING : IProgressNote.NOT_PROGRESSING;

            if (currentGoal.state.equals(AssistSingleOccupantGoalState.PASSIVE_MODE))
                return IProgressNote.NOT_PROGRESSING;

            return currentGoal.attachToAgentGoalInstance.getProgress(kb, occ);
        }

        @Override
        public void doorCrossed(OccAgent agent, DoorQueue door) {
        }

        @Override
        public void preMove(KB kb, OccAgent agent, double dt) {
            // Cleared first so distances used during this step reflect current positions.
            distanceMap.clear();

            // A pending switch takes the whole step: the old reservation is cancelled and the new
            // one requested, then the method returns without advancing any sub-goal.
            if (toReserveGoal != null) {
                if (toCancelReservation != null) {
                    cancelReservation(toCancelReservation);
                    toCancelReservation = null;
                }
                makeReservation(toReserveGoal);
                return;
            }
            if (toAttachToAgent != null) {
                if (toAttachToAgent.attachAgent(agent, currentGoal.getAttachPoint()))
                    printState(() -> "vehicle " + toAttachToAgent + " attached to agent " + agent.getOcc().name);
                toAttachToAgent = null;
            }
            if (currentGoal != null) {
                currentGoal.getCurrentGoal().preMove(kb, agent, dt);

                // Reaching the attach sub-goal flags both ending it and turning passive; update
                // then swaps the client into PASSIVE_MODE instead of dropping it.
                if (currentGoal.state.equals(AssistSingleOccupantGoalState.ATTACH_TO_AGENT) &&
                        currentGoal.getCurrentGoal().isReached(kb, agent)) {
                    printState(() -> "agent " + agent.getOcc().name + " is attached to " + currentGoal.getGoToAgent().getOcc().name + ", turn passive mode on");
                    endCurrentGoal = true;
                    turnPassive = true;
                }

                // Only a passive client can report reached here, since isReached returns false in
                // ATTACH_TO_AGENT; that ends the client for good in update.
                if (currentGoal.isReached(kb, agent)) {
                    endCurrentGoal = true;
                }

            } else {
                // With no client, a new reservation is requested; update checks it on the
                // following call.
                getNewCurrentGoal();
            }
        }

        private void printState(Supplier<String> message) {
            if (PRINT_STATE == PrintState.ALL || (PRINT_STATE == PrintState.SELECTED && agent.isSelected())) {
                System.out.println(kb.getCurrentSimTime() + "\t" + message.get());
            }
        }

        private boolean allAwareOccupied() {
            // True when no aware client with an assisted-evacuation module still lacks attached
            // agents; an empty aware set yields true.
            return awareGoals.stream().noneMatch(a -> a.ainfo.agent.getAssistedEvacClientModule().isPresent() && !a.ainfo.agent.getAssistedEvacClientModule().get().isFullyOccupied());
        }

        @Override
        public ISeekArea update(KB kb, OccAgent agent) {
            // Captured before any change, so getEndSeekArea returns the current room only when
            // this update moved the assistant into waiting, and null otherwise.
            boolean beforeIdling = isWaiting();
            Supplier<ISeekArea> getEndSeekArea = () -> {
                boolean nowIdling = isWaiting();
                return (nowIdling && !beforeIdling) ? IGoalInstance.getCurrentAreaAsRoom(kb, agent) : null;
            };

            if (endCurrentGoal) {
                endCurrentGoal = false;
                needsNewSteering = true;

                if (currentGoal != null) {
                    // The finished sub-goal is ended before the client's state changes, so a new
                    // sub-goal instance can start afterwards.
                    currentGoal.getCurrentGoal().end(kb, agent);

                    if (turnPassive) {
                        currentGoal.state = AssistSingleOccupantGoalState.PASSIVE_MODE;
                        turnPassive = false;
                        // Attachment to the reserved client happens in the next preMove;
                        // reservation checking stops because the spot is now held.
                        toAttachToAgent = this.goToAgent;
                        checkingReservation = false;
                        printState(() -> "Agent" + agent.getOcc().name + " turning passive");
                    } else {
                        // Done with this client: it leaves every goal set and the team, and the
                        // assistant will wait in the room where the client ended up.
                        queuedGoals.remove(currentGoal);
                        requestedGoals.remove(currentGoal);
                        awareGoals.remove(currentGoal);
                        d_goal.team.removeClient(currentGoal.getGoToAgent());
                        setWaitingRoom(currentGoal.getGoToAgent().getOcc().curNode, agent);
                        printState(() -> "Agent" + agent.getOcc().name + " turning active again after: " +
                                currentGoal.getGoToAgent().getOcc().name);
                        currentGoal = null;
                    }
                }
            }
            updateGoals(kb, agent);
            // Out of queued work: the assistant finishes only when every aware client is fully
            // occupied and the team expects no more clients; otherwise it waits.
            if (!isFinished && currentGoal == null && queuedGoals.isEmpty()) {
                if (allAwareOccupied() && !d_goal.team.hasFutureClients())
                    isFinished = true;
                else
                    isWaiting = true; // clients may still need help later

                needsNewSteering = true;
                // With team goals still pending the method continues, so a reservation that is
                // still being checked is handled below.
                if (teamGoals.isEmpty())
                    return getEndSeekArea.get();
            }
            if (isFinished)
                return getEndSeekArea.get();

            if (checkingReservation) {
                printState(() -> "Agent " + agent.getOcc().name + " checking reservation: " + goToAgent.getOcc().name);
                ITpSource goToSpot = goToAgent.getReservedSpot(agent);
                // No spot granted yet; checkingReservation stays set so the same reservation is
                // checked again on the next update.
                if (goToSpot == null) {
                    needsNewSteering = true;
                    printState(() -> "Agent " + agent.getOcc().name + " no free spot at: " + goToAgent.getOcc().name);
                    return getEndSeekArea.get();
                } else if (goToAgent.isPartiallyReserved()) {
                    // For a partially reserved client, a better candidate is sought: first another
                    // partially reserved client, then a client missing exactly one reservation,
                    // which is returned without further comparison.
                    Supplier<AssistSingleOccupantGoal> getSwitchToGoal = () -> {
                        AssistSingleOccupantGoal nextGoal = findClosestPartiallyOccupiedGoal();
                        if (nextGoal == null) {
                            nextGoal = findClosestSingleAgentGoal();

                            if (nextGoal == null) {
                                printState(() -> "Agent " + agent.getOcc().name + " will assist a " +
                                        "partially reserved agent: " + goToAgent.getOcc().name);
                                return null;
                            }
                            return nextGoal;
                        }
                        final AssistSingleOccupantGoal ngoal = nextGoal;
                        printState(() -> "Agent " + agent.getOcc().name + " considering assisting: " +
                                ngoal.getGoToAgent().getOcc().name);

                        // A partially reserved candidate wins when it lacks fewer attached agents,
                        // or lacks as many but already has more attached; for example missing 1
                        // against missing 2 switches.
                        int myMissing = goToAgent.getMissingAttachedAgentsCount();
                        int theirMissing = nextGoal.getGoToAgent().getAssistedEvacClientModule().get()
                                .getMissingAttachedAgentsCount();

                        if (theirMissing < myMissing ||
                                (theirMissing == myMissing && nextGoal.getGoToAgent().getAssistedEvacClientModule().get()
                                        .getAttachedAgentsCount() > goToAgent.getAttachedAgentsCount())) {
                            // the other client is closer to being fully assisted
                            return nextGoal;
                        } else {
                            // Reads another assistant's cached distance through its current
                            // Instance; an assistant running any other goal counts as infinitely
                            // far.
                            BiFunction<OccAgent, OccAgent, Double> getDistToClient = (oa, client) -> {
                                IGoalInstance ginst = AiUtil.getCurrentGoalInstance(oa);
                                assert (ginst instanceof Instance);
                                if (!(ginst instanceof Instance))
                                    return Double.POSITIVE_INFINITY;

                                return ((AssistOccupantsGoal.Instance) ginst).getDistanceTo(client);
                            };
                            // myDistance is the shortest distance from any assistant holding a
                            // spot at the current client to the candidate, and theirDistance the
                            // shortest from the candidate's assistants to the current client.
                            double myDistance = Double.MAX_VALUE;
                            for (OccAgent oa : goToAgent.getReservedSpots()) {
                                double d = getDistToClient.apply(oa, nextGoal.getGoToAgent());
                                if (d < myDistance) myDistance = d;
                            }

                            double theirDistance = Double.MAX_VALUE;
                            for (OccAgent oa : nextGoal.getGoToAgent().getAssistedEvacClientModule().get()
                                    .getReservedSpots() ) {
                                double d = getDistToClient.apply(oa, goToAgent.getOccAgent());
                                if (d < theirDistance) theirDistance = d;
                            }
                            
                            double mdist = myDistance;
                            double tdist = theirDistance;
                            printState(() -> "Agent " + agent.getOcc().name + " my dist: " + mdist + " their dist: " + tdist);

                            // Switch when the current client's assistants are nearer to the
                            // candidate, e.g. 5 against 8; on a tie the candidate must have the
                            // higher priority value.
                            if (myDistance < theirDistance || (myDistance == theirDistance &&
                                    (nextGoal.getGoToAgent().getPriority(kb) > goToAgent.getOccAgent().getPriority(kb)))) 
                                return nextGoal;

                            printState(() -> "Agent " + agent.getOcc().name + " will wait at " + goToAgent.getOcc().name);
                        }
                        return null;
                    };

                    AssistSingleOccupantGoal nextGoal = getSwitchToGoal.get();
                    if (nextGoal != null) {
                        // Only recorded here; the next preMove cancels the current client's
                        // reservation and reserves the new one.
                        toReserveGoal = nextGoal;
                        toCancelReservation = goToAgent.getOccAgent();
                        printState(() -> "Agent " + agent.getOcc().name + " will switch to " + nextGoal.getGoToAgent().getOcc().name);
                    }
                }

                if (toReserveGoal == null) {
                    needsNewSteering = true;
                    // Commits to the reserved client and removes it from the queue; checking
                    // continues while the client is still partially reserved, so the switch test
                    // repeats each update until it is full.
                    currentGoal = newCurrentGoal;
                    isWaiting = false;
                    queuedGoals.remove(currentGoal);
                    requestedGoals.remove(currentGoal);
                    printState(() -> "Agent " + agent.getOcc().name + " assisting: " + currentGoal.getGoToAgent().getOcc().name +
                            " at spot: " + goToSpot.getTriPoint());

                    checkingReservation = currentGoal.getGoToAgent().getAssistedEvacClientModule().get().isPartiallyReserved();
                } else if (currentGoal != null) { // switching to another client: requeue the current goal
                    currentGoal.reset();
                    assert !teamGoals.contains(currentGoal);
                    addGoal(currentGoal);
                    currentGoal = null;
                }
            }
            return getEndSeekArea.get();
        }

        /**
         * Polls the queue in priority order and stops at the first partially reserved client other
         * than the current one. Each polled goal is taken out of requestedGoals so addManyGoals'
         * assertion holds when all of them, including the candidate, are put back.
         */
        private AssistSingleOccupantGoal findClosestPartiallyOccupiedGoal() {
            AssistSingleOccupantGoal possibleNextGoal = null;
            ArrayList<AssistSingleOccupantGoal> temp = new ArrayList<>();

            while(!queuedGoals.isEmpty()) {
                AssistSingleOccupantGoal g = queuedGoals.poll();
                requestedGoals.remove(g);
                OccAgent a = g.getGoToAgent();

                if (!a.equals(goToAgent.getOccAgent()) && a.getAssistedEvacClientModule().get().isPartiallyReserved()) {
                    possibleNextGoal = g;
                    temp.add(g);
                    break;
                }
                temp.add(g);
            }
            addManyGoals(temp);
            return possibleNextGoal;
        }

        /**
         * Same poll-and-restore scan as above, matching a client that lacks exactly one
         * reservation.
         */
        private AssistSingleOccupantGoal findClosestSingleAgentGoal() {
            if (!includesSingleAgentGoals) return null;
            AssistSingleOccupantGoal possibleNextGoal = null;
            ArrayList<AssistSingleOccupantGoal> temp = new ArrayList<>();

            while(!queuedGoals.isEmpty()) {
                AssistSingleOccupantGoal g = queuedGoals.poll();
                requestedGoals.remove(g);
                OccAgent a = g.getGoToAgent();

                if (!a.equals(goToAgent.getOccAgent()) &&
                        a.getAssistedEvacClientModule().get().getMissingReservationCount() == 1)
                    {
                        possibleNextGoal = g;
                        temp.add(g);
                        break;
                    }
                temp.add(g);
            }
            addManyGoals(temp);
            return possibleNextGoal;
        }

        private boolean isTeamGoal(AssistSingleOccupantGoal g) {
            // A client belongs to the team set once all its spots are reserved, or when
            // shouldDetach holds for it.
            return g.getGoToAgent().getAssistedEvacClientModule().get().isFullyReserved() || shouldDetach(g);
        }

        private boolean isAware(KB kb, OccAgent occ, AssistSingleOccupantGoal goal) {
            // GLOBAL sees every client; LINE_OF_SIGHT needs the client within awarenessRadius
            // (compared squared) and an unobstructed mesh path; the room rules compare the
            // client's current node with the starting room, the assistant's room, or the
            // configured rooms.
            return switch (d_goal.clientAwareness) {
                case GLOBAL -> true;
                case LINE_OF_SIGHT -> {
                    TriPoint ourLoc = occ.getLoc();
                    TriPoint targetLoc = goal.ainfo.agent.getLoc();
                    yield ourLoc.p.distanceSquared(targetLoc.p) <= d_goal.awarenessRadius * d_goal.awarenessRadius &&
                            !kb.getMesh().isPathObstructed(ourLoc.tri, ourLoc.p, targetLoc.tri, targetLoc.p, 0, Filters.acceptAll());
                }
                case STARTING_ROOM -> d_startingRoom.equals(goal.ainfo.agent.getLoc().tri.node);
                case CURRENT_ROOM -> occ.getLoc().tri.node.equals(goal.ainfo.agent.getLoc().tri.node);
                case ROOMS -> d_goal.rooms.contains(goal.ainfo.agent.getLoc().tri.node);
            };
        }

        private void updateGoals(KB kb, OccAgent occ) {
            boolean includesSingleAgentGoals = false;
            // Newly noticed goals become aware; only requested ones are queued, while team goals
            // only record awareness for later.
            Stream.concat(requestedGoals.stream(), teamGoals.stream())
                    .filter(goal -> !awareGoals.contains(goal))
                    .filter(goal -> isAware(kb, occ, goal))
                    .forEach(goal -> {
                        awareGoals.add(goal);
                        if (requestedGoals.contains(goal))
                            queuedGoals.add(goal);
                    });

            List<AssistSingleOccupantGoal> newTeamGoals = new ArrayList<>();
            for(Iterator<AssistSingleOccupantGoal> it = requestedGoals.iterator(); it.hasNext();) {
                AssistSingleOccupantGoal g = it.next();
                // Requested goals that became team goals leave the request set and queue, and are
                // kept as team goals only while their client is still in the team.
                if (isTeamGoal(g)) {
                    it.remove();
                    queuedGoals.remove(g);
                    if( isClient(g)) newTeamGoals.add(g);
                } else if (g.getGoToAgent().getAssistedEvacClientModule().get().getRequiredAttachedAgentsCount() == 1) {
                    includesSingleAgentGoals = true;
                }
            }
            this.includesSingleAgentGoals = includesSingleAgentGoals;

            // Team goals whose clients have lost reservations return to the request set, and to
            // the queue if aware.
            for(Iterator<AssistSingleOccupantGoal> it = teamGoals.iterator(); it.hasNext();) {
                AssistSingleOccupantGoal g = it.next();
                if (!isTeamGoal(g)) {
                    it.remove();
                    addGoal(g);
                }
            }
            // New team goals are added only after the loop above, so they are not checked again in
            // this same call.
            addManyTeamGoals(newTeamGoals);
        }

        private boolean shouldDetach(AssistSingleOccupantGoal singleGoal) {
            return shouldDetach(singleGoal.getGoToAgent());
        }

        public boolean shouldDetach(OccAgent goToAgent) {
            // True when the agent is no longer a team client, or when its client module reports it
            // should detach.
            return !isClient(goToAgent) || (goToAgent.getAssistedEvacClientModule().isPresent() &&
                    goToAgent.getAssistedEvacClientModule().get().shouldDetach());
        }

        private boolean isClient(OccAgent goToAgent) {
            return d_goal.team.clients.containsKey(goToAgent);
        }

        private boolean isClient(AssistSingleOccupantGoal singleGoal) {
            return isClient(singleGoal.getGoToAgent());
        }

        private void getNewCurrentGoal() {
            // The head is only reserved, not removed, so it stays queued until update confirms the
            // reservation.
            if (queuedGoals.isEmpty()) return;
            calcDistances();
            AssistSingleOccupantGoal newGoal = queuedGoals.peek();
            makeReservation(newGoal);
        }

        private void makeReservation(AssistSingleOccupantGoal newGoal) {
            // The reservation request carries this assistant's path length to the client.
            goToAgent = (AssistedEvacClientAgent) newGoal.ainfo.agent.getAssistedEvacClientModule().get();
            printState(() -> "Agent " + agent.getOcc().name + " reserving spot: " + goToAgent.getOcc().name);
            goToAgent.requestReservation(agent, getDistanceTo(goToAgent.getOccAgent()));
            myReservations.add(newGoal);
            checkingReservation = true;
            toReserveGoal = null;
            newCurrentGoal = newGoal;
        }

        private void cancelReservation(OccAgent goToAgent) {
            if (goToAgent.getAssistedEvacClientModule().get().cancelReservation(agent))
                printState(() -> "Agent " + agent.getOcc().name + " canceling reservation with " + goToAgent.getOcc().name);
        }

        /**
         * Runs at most once per CALC_STEP: at time 10.3 the next recompute is allowed from 11.3.
         * PriorityQueue does not reorder when a stored distance changes, so the queue is rebuilt
         * with the fresh values.
         */
        private void calcDistances() {
            if (kb.getCurrentSimTime() < nextCalcTime)
                return;
            nextCalcTime = kb.getCurrentSimTime() + CALC_STEP;

            // rebuild the queue so the updated distances take effect in its ordering
            PriorityQueue<AssistSingleOccupantGoal> newQueue = new PriorityQueue<>();
            for (AssistSingleOccupantGoal g : new ArrayList<>(queuedGoals)) {
                g.distance = getDistanceTo(g.getGoToAgent());
                newQueue.add(g);
            }
            queuedGoals = newQueue;
        }

        @Override
        public ISeekArea getSeekArea(KB kb, OccAgent occ) {
            // A waiting assistant returns no seek area; with no client, the area is the agent's
            // current point.
            if (isWaiting())
                return null;

            if (currentGoal == null)
                return IGoalInstance.getCurrentAreaAsPoint(kb, occ);

            return currentGoal.getCurrentGoal().getSeekArea(kb, occ);
        }

        @Override
        public boolean needsNewSteeringBehavior(KB kb, OccAgent occ) {
            // The flag is consumed, so each request for new steering is reported once.
            if (needsNewSteering) {
                needsNewSteering = false;
                return true;
            }

            if (currentGoal == null)
                return false;

            return currentGoal.getCurrentGoal().needsNewSteeringBehavior(kb, occ);
        }

        @Override
        public String toString() {
            if (currentGoal != null)
                return currentGoal.toString();

            return "Assist occupants: no current goal";
        }

        /**
         * One client as seen by one assistant: it starts in ATTACH_TO_AGENT, switches to
         * PASSIVE_MODE after attaching, and creates each sub-goal instance lazily from the
         * AssistInfo.
         */
        public static class AssistSingleOccupantGoal implements Serializable, Comparable<AssistSingleOccupantGoal> {

            private static final long serialVersionUID = -2265054545928777934L;
            public final AssistedEvacTeam team;
            public final AssistedEvacTeam.AssistInfo ainfo;
            private final int priority;
            private final KB kb;
            private final OccAgent agent;
            public double distance;
            private AttachToAgentGoal.AttachToAgentGoalInstance attachToAgentGoalInstance;
            private PassiveModeGoal.PassiveModeGoalInstance passiveModeGoalInstance;
            private AssistSingleOccupantGoalState state;
            private boolean isReachedByAny;

            public AssistSingleOccupantGoal(AssistedEvacTeam team, AssistedEvacTeam.AssistInfo ainfo, OccAgent agent, KB kb) {
                this.team = team;
                this.ainfo = ainfo;
                this.kb = kb;
                this.agent = agent;
                // Clients missing from the team's client order get Integer.MAX_VALUE and sort
                // after every listed client.
                priority = team.clientOrder.getOrDefault(ainfo.agent.getId(), Integer.MAX_VALUE);
                reset();
            }

            /**
             * Returns the goal to a fresh attach state and drops both sub-goal instances so they
             * are rebuilt on next use.
             */
            private void reset() {
                distance = 0;
                attachToAgentGoalInstance = null;
                passiveModeGoalInstance = null;
                isReachedByAny = false;
                state = AssistSingleOccupantGoalState.ATTACH_TO_AGENT;
            }

            private OccAgent getGoToAgent() {
                return ainfo.agent;
            }

            /**
             * Creates the attach sub-goal if needed and returns the point source of its inner
             * go-to goal.
             */
            private ITpSource getAttachPoint() {
                initAttachToAgentGoalInstance();
                return attachToAgentGoalInstance.getGoToAgentGoalInstance().getGoal().ptSrc;
            }

            private boolean isReached(KB kb, OccAgent occ) {
                return switch (state) {
                    // Attaching never reports reached here; the outer preMove checks the attach
                    // sub-goal directly.
                    case ATTACH_TO_AGENT -> false;
                    case PASSIVE_MODE -> {
                        initPassiveModeGoalInstance();
                        boolean ret = passiveModeGoalInstance.isReached(kb, occ);
                        if (ret)
                            isReachedByAny = true;
                        yield ret;
                    }
                    default -> {
                        assert false;
                        yield false;
                    }
                };
            }

            public IGoalInstance getCurrentGoal() {
                return switch (state) {
                    case ATTACH_TO_AGENT -> {
                        initAttachToAgentGoalInstance();
                        yield attachToAgentGoalInstance;
                    }
                    case PASSIVE_MODE -> {
                        initPassiveModeGoalInstance();
                        yield passiveModeGoalInstance;
                    }
                    default -> {
                        assert false;
                        yield null;
                    }
                };
            }

            @Override
            public int compareTo(AssistSingleOccupantGoal other) {
                // Clients with more attached agents sort first: with other at 2 and this at 0 the
                // result is positive, so this goes later. Ties fall back to distance, or to client
                // order then distance when an order is given.
                int comp = compareByAttachedOccs(other);
                if (comp != 0)
                    return comp;

                if (team.clientOrder.isEmpty())
                    return compareByDistance(other);
                else
                    return orderByInputPreference(other);
            }

            private int compareByAttachedOccs(AssistSingleOccupantGoal other) {
                return other.ainfo.agent.getAssistedEvacClientModule().get().getAttachedAgentsCount() -
                        ainfo.agent.getAssistedEvacClientModule().get().getAttachedAgentsCount();
            }

            private int orderByInputPreference(AssistSingleOccupantGoal other) {
                int result = Integer.compare(priority, other.priority);
                if (result == 0)
                    return compareByDistance(other);
                return result;
            }

            private int compareByDistance(AssistSingleOccupantGoal other) {
                return Double.compare(distance, other.distance);
            }

            @Override
            public String toString() {
                return agent.getOcc().name + "->" + getGoToAgent().getOcc().name;
            }

            private void initAttachToAgentGoalInstance() {
                if (attachToAgentGoalInstance != null)
                    return;

                attachToAgentGoalInstance = ainfo.attach.begin(kb, agent);
            }

            private void initPassiveModeGoalInstance() {
                if (passiveModeGoalInstance != null)
                    return;
                passiveModeGoalInstance = ainfo.passive.begin(kb, agent);
            }
        }

        public enum AssistSingleOccupantGoalState {
            ATTACH_TO_AGENT, PASSIVE_MODE
        }

        public Double getDistanceTo(OccAgent goToAgent) {
            // Plans a shortest path from this assistant to the client's current triangle and
            // location; an unreachable client gives positive infinity, and the result is cached
            // until the next preMove.
            return distanceMap.computeIfAbsent(goToAgent, a -> {
                TriPoint tp = new TriPoint(goToAgent.getOcc().tri, goToAgent.getOcc().loc);
                Shortest planner = new Shortest(new PathGen.PointGoal(tp), false);
                if (planner.getPath(kb, agent, true) == null) {
                    return Double.POSITIVE_INFINITY;
                }
                return planner.getPath(kb, agent, true).length(false);
            });
        }

        public boolean isWaiting() {
            return isWaiting;
        }

        private enum PrintState {
            ALL, NONE, SELECTED
        }

        /**
         * Moves a goal back into the request set (and queue, if aware), taking it out of the team
         * goals; a goal already requested is left as is.
         */
        private void reAddGoal(AssistSingleOccupantGoal g) {
            if (!requestedGoals.contains(g)) {
                teamGoals.remove(g);
                addGoal(g);
            } else
                assert !teamGoals.contains(g);
        }

        @Override
        public void processLost(KB kb, OccAgent agent) {
            // A passive assistant keeps its client; otherwise every reservation is cancelled, its
            // goal requeued, the client dropped and the current room made the waiting room.
            if (currentGoal == null  || currentGoal.state != AssistSingleOccupantGoalState.PASSIVE_MODE) {
                // cancel pending reservations and put their goals back in the queue
                myReservations.forEach(r -> {
                    cancelReservation(r.getGoToAgent());
                    reAddGoal(r);
                });

                currentGoal = null;
                setWaitingRoom(agent.getOcc().curNode, agent);
            }
        }

        private void setWaitingRoom(ANode room, OccAgent agent) {
            // A null room falls back to the agent's current node; the old wait behavior is ended
            // and cleared so generateSteeringBehavior rebuilds it for the new room.
            d_waitingRoom = (room != null) ? room : agent.getOcc().curNode;
            if (waitGoalBehavior != null) {
                waitGoalBehavior.done(kb, agent, false);
            }
            waitGoalBehavior = null;
        }

        public OccAgent getCurrentClient() {
            return (currentGoal == null) ? null : currentGoal.getGoToAgent();
        }

    }
}

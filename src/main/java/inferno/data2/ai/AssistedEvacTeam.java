/*
 * Tracks one named team of assistants and the clients they help, buffering membership changes so
 * they apply only in a batch. Callers queue client and assistant additions and removals; update
 * then applies them in a fixed order, tells assistants running an AssistOccupantsGoal instance
 * which client goals to drop or add, initialises new clients' assisted-evacuation modules, and
 * recomputes whether more clients may still join. The future-client check inspects occupant
 * sources, active agents and current clients, and memoises its answers per behaviour and goal
 * index.
 */
package inferno.data2.ai;

import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.occsource.OccSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Stores information on which assistants have been assigned to help which clients
 * 
 */
public class AssistedEvacTeam
    implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Team name
   */
  public final String teamName;
  public final int teamId;
  /**
   * Maps each client tag value to its position in the assist order.
   */
  public final Map<Integer, Integer> clientOrder;
  /**
   * Clients are only valid after applying the changes queued with addClient
   * and removeClient. This value will not update immediately.
   */
  public final Map<OccAgent, AssistInfo> clients = new LinkedIdentityHashMap<>();
  /**
   * Pending changes from the add and remove methods; each list is locked by its own queueing
   * method and emptied only at the end of update.
   */
  private final List<AssistInfo> d_clientsToAdd = new ArrayList<>();
  private final List<OccAgent> d_clientsToRemove = new ArrayList<>();
  /**
   * Assistant agents.
   */
  public final Set<OccAgent> assistants = new LinkedIdentityHashSet<>();
  private final List<OccAgent> d_assistantsToAdd = new ArrayList<>();
  private final List<OccAgent> d_assistantsToRemove = new ArrayList<>();
  /**
   * Whether there may still be future clients in this team, due to ongoing scenario evolution
   */
  private boolean d_hasFutureClients = false;
  /**
   * Memo of whether a behaviour, from a given goal index, can still reach a WaitForAssistanceGoal
   * for this team; transient, so it is null after deserialization and rebuilt lazily in
   * calcHasFutureClients.
   */
  private transient Map<Pair<BehaviorSim, Integer>, Boolean> d_mightRequestAssistanceCache = null;
  /**
   * Memo of whether a client's behaviour, from a given goal index, may switch to a shape needing
   * more attached agents; also transient and rebuilt lazily.
   */
  private transient Map<Pair<BehaviorSim, Integer>, Boolean> d_mightChangeShapeCache = null;

  public AssistedEvacTeam(String teamName, List<Integer> assistOrder, int teamId)
  {
    this.teamName = teamName;
    this.teamId = teamId;
    clientOrder = new HashMap<>();
    setAssistOrder(assistOrder);
  }

  /**
   * Rebuilds the tag-to-position map from the list order, e.g. [7, 3] gives 7→0 and 3→1; a tag
   * listed twice keeps its last position.
   */
  public void setAssistOrder(List<Integer> assistOrder)
  {
    clientOrder.clear();
    for (int m = 0; m < assistOrder.size(); m++)
    {
      clientOrder.put(assistOrder.get(m), m);
    }
  }

  public static enum AssistedEvacuationRoleType
  {
    ASSISTING,
    NEEDS_ASSISTANCE, NONE;
  }

  /**
   * Pairs a client with the attach and passive-mode goals that come with it when it joins the
   * team.
   */
  public static class AssistInfo
      implements Serializable
  {
    private static final long serialVersionUID = 1L;
    public final OccAgent agent;
    public final AttachToAgentGoal attach;
    public final PassiveModeGoal passive;

    public AssistInfo(OccAgent agent, AttachToAgentGoal attach, PassiveModeGoal passive)
    {
      this.agent = agent;
      this.attach = attach;
      this.passive = passive;
    }
  }

  /**
   * Only queues the client; it shows up in clients after the next update.
   */
  public void addClient(AssistInfo assist)
  {
    synchronized (d_clientsToAdd)
    {
      d_clientsToAdd.add(assist);
    }
  }

  public void removeClient(OccAgent agent)
  {
    synchronized (d_clientsToRemove)
    {
      d_clientsToRemove.add(agent);
    }
  }

  public void addAssistant(OccAgent agent)
  {
    synchronized (d_assistantsToAdd)
    {
      d_assistantsToAdd.add(agent);
    }
  }

  public void removeAssistant(OccAgent agent)
  {
    synchronized (d_assistantsToRemove)
    {
      d_assistantsToRemove.add(agent);
    }
  }

  /**
   * Value computed at the end of the last update; false before any update has run.
   */
  public boolean hasFutureClients()
  {
    return d_hasFutureClients;
  }

  /**
   * Applies client removals before client additions, so an agent queued for both in one step ends
   * up present with its new AssistInfo.
   */
  public void update(KB kb)
  {
    Comparator<OccAgent> agentSorter = (a1, a2) -> Integer.compare(a1.getId(), a2.getId());

    final List<OccAgent> removedClients = new ArrayList<>(d_clientsToRemove.size());
    // Sorting by agent id makes the processing order independent of the order in which changes
    // were queued.
    Collections.sort(d_clientsToRemove, agentSorter);
    for (OccAgent remove : d_clientsToRemove)
      if (clients.remove(remove) != null)
        removedClients.add(remove);
    // Moves each agent that is done, or whose client module reports it will end, from coll1 into
    // coll2; an agent without a client module counts as not ending.
    BiConsumer<Collection<OccAgent>, Collection<OccAgent>> removeFinished = (coll1, coll2) ->
    {
      for (Iterator<OccAgent> it = coll1.iterator(); it.hasNext();)
      {
        OccAgent agent = it.next();
        if (agent.isDone() || agent.getAssistedEvacClientModule().map(AssistedEvacClientAgent::willEnd).orElse(false))
        {
          it.remove();
          coll2.add(agent);
        }
      }
    };
    removeFinished.accept(clients.keySet(), removedClients);

    final List<AssistInfo> addedClients = new ArrayList<>(d_clientsToAdd.size());
    Collections.sort(d_clientsToAdd, (a1, a2) -> Integer.compare(a1.agent.getId(), a2.agent.getId()));
    for (AssistInfo ai : d_clientsToAdd)
    {
      AssistInfo oldVal = clients.put(ai.agent, ai);
      // The assertion flags a client added twice; with assertions off, put still replaces the
      // entry but the agent is not treated as newly added.
      assert oldVal == null : "Clients must be removed before being re-added to a team";
      if (oldVal == null)
        addedClients.add(ai);
    }

    Collections.sort(d_assistantsToRemove, agentSorter);
    assistants.removeAll(d_assistantsToRemove);
    // Finished assistants are dropped even if nobody queued their removal.
    assistants.removeIf(a -> a.isDone());

    Collections.sort(d_assistantsToAdd, agentSorter);
    // Keeps only assistants not already in the set, so duplicates in the queue or re-adds of
    // current members are not treated as new.
    final Set<OccAgent> addedAssistants = new LinkedIdentityHashSet<>(d_assistantsToAdd.size());
    for (OccAgent a : d_assistantsToAdd)
    {
      if (assistants.add(a))
      {
        addedAssistants.add(a);
      }
    }

    // Assistants present before this update; new ones are excluded because they receive the full
    // client list below.
    Collection<OccAgent> existingAssistants = theUtil.filter(assistants, Filters.reject(addedAssistants));
    // Existing assistants running the assist goal drop goals for every removed or finished client.
    if (!removedClients.isEmpty())
      for (OccAgent assistant : existingAssistants)
      {
        IGoalInstance ginst = assistant.getCurrentGoalInstance(kb);
        if (ginst instanceof AssistOccupantsGoal.Instance)
        {
          AssistOccupantsGoal.Instance assistInst = (AssistOccupantsGoal.Instance)ginst;
          assistInst.removeGoals(removedClients);
        }
      }
    //Initialize the assisted evacuation module of newly added clients
    for (AssistInfo ai : addedClients)
      ai.agent.initAssistedEvacClientModule(kb);

    BiConsumer<Collection<OccAgent>, Collection<AssistInfo>> addClients = (assistants, clients) ->
    {
      for (OccAgent assistant : assistants)
      {
        IGoalInstance ginst = assistant.getCurrentGoalInstance(kb);
        if (ginst instanceof AssistOccupantsGoal.Instance)
        {
          AssistOccupantsGoal.Instance assistInst = (AssistOccupantsGoal.Instance)ginst;
          //Add goals for the given clients
          assistInst.addGoals(clients);
        }
      }
    };

    // New assistants get goals for all current clients, while existing ones get only the newly
    // added clients, so goals they already hold are not added again.
    addClients.accept(addedAssistants, clients.values());
    addClients.accept(existingAssistants, addedClients);

    d_clientsToRemove.clear();
    d_clientsToAdd.clear();
    d_assistantsToRemove.clear();
    d_assistantsToAdd.clear();

    // Computed after the queues are applied so it sees the final client set.
    d_hasFutureClients = calcHasFutureClients(kb);
  }

  /**
   * Returns true as soon as any of three checks finds a possible future client: an unfinished
   * occupant source, an active agent not yet a client, or a current client that may need more
   * assistants.
   */
  private boolean calcHasFutureClients(KB kb)
  {
    if (d_mightRequestAssistanceCache == null)
      d_mightRequestAssistanceCache = new HashMap<>();
    if (d_mightChangeShapeCache == null)
      d_mightChangeShapeCache = new HashMap<>();
    // Only wait-for-assistance goals that name this team count.
    Predicate<WaitForAssistanceGoal> filter = g -> g.teams.contains(this);
    //Check for clients that have not yet arrived
    for (OccSource source : kb.getActiveOccSources())
    {
      // Sources whose finish time has passed are skipped; a source finishing exactly now is still
      // checked.
      if (source.getFinishTime() < kb.getCurrentSimTime())
        continue;
      for (BehaviorSim behavior : source.getBehaviors())
      {
        // Occupants from a source start at goal index 0, so the key uses 0.
        boolean mightRequestAssistance = d_mightRequestAssistanceCache.computeIfAbsent(new Pair<>(behavior, 0),
            p -> !p.v1.deepFlatten(WaitForAssistanceGoal.class,
                p.v1, p.v2, filter, true).isEmpty());
        if (mightRequestAssistance)
          return true;
      }
    }
    for (OccAgent agent : kb.getActiveAgents())
    {
      BehaviorSim.BehaviorInProgress behaviorInProgress = agent.getOcc().behaviorStack.peek();
      boolean mightRequestAssistance = d_mightRequestAssistanceCache.computeIfAbsent(
          new Pair<>(behaviorInProgress.behavior, behaviorInProgress.goalIndex),
          p -> !agent.getOcc().behavior.deepFlatten(WaitForAssistanceGoal.class,
              p.v1, p.v2, filter, true).isEmpty());
      // An agent already in clients is not a future client, even if it might request assistance.
      if (mightRequestAssistance && !clients.containsKey(agent))
        return true;
    }
    //Check for current clients which are open to changing shapes
    for (OccAgent client : clients.keySet())
    {
      BehaviorSim.BehaviorInProgress behaviorInProgress = client.getOcc().behaviorStack.peek();
      boolean mightChangeShape = d_mightChangeShapeCache.computeIfAbsent(
          new Pair<>(behaviorInProgress.behavior, behaviorInProgress.goalIndex),
          p ->
          {
            // One-element array so the shape callback, a lambda, can set the flag.
            boolean[] requiresMoreAssistants =
              {false};
            behaviorInProgress.behavior.getFutureProfileValues(new IdentityHashSet<>(),
                behaviorInProgress.goalIndex,
                OccProfileSim.PROP_SHAPE,
                shape ->
                {
                  if (shape instanceof OccProfileSim.PolyShapeGen)
                  {
                    OccProfileSim.PolyShapeGen vehicleShape = (OccProfileSim.PolyShapeGen)shape;
                    // A future shape needing more attached agents than the client now requires,
                    // e.g. 4 against 2, means more assistants may join; a client without a module
                    // compares against 0.
                    if (vehicleShape.shape.getRequiredAttachedAgentsCount() > client.getAssistedEvacClientModule()
                            .map(AssistedEvacClientAgent::getRequiredAttachedAgentsCount)
                            .orElse(0))
                      requiresMoreAssistants[0] = true;
                  }
                });
            return requiresMoreAssistants[0];
          });
      if (mightChangeShape)
        return true;
    }
    return false;
  }

  @Override
  public String toString()
  {
    return String.format("AssistedEvacTeam: %s", teamName);
  }
}

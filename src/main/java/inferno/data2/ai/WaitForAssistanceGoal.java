package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The occupant asks some assisted evacuation teams for help and waits until all the assistants it
 * needs are attached to it. It stays a client of the teams (and is moved with its assistants)
 * until it detaches them ({@link DetachGoal}).
 */
public class WaitForAssistanceGoal
    implements IIdleGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  public final WaitMode mode;
  public final Set<AssistedEvacTeam> teams;

  public WaitForAssistanceGoal(WaitMode mode, Collection<AssistedEvacTeam> teams)
  {
    this.mode = mode;
    this.teams = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(teams));
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public IIdleGoalInstance begin(KB kb, OccAgent agent)
  {
    // One AssistInfo is made per instance and given to every team. It holds the goals that attach
    // the assistants to this agent and put it in passive mode.
    Instance inst = new Instance(this, new AssistedEvacTeam.AssistInfo(agent, new AttachToAgentGoal(agent),
        new PassiveModeGoal(agent)));
    // Asking at begin lets the teams take the occupant on at their next update rather than after
    // this instance's first update.
    inst.request();
    return inst;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof WaitForAssistanceGoal g && g.mode == mode && g.teams.equals(teams);
  }

  @Override
  public int hashCode()
  {
    // The ordinal is stable between runs, unlike an enum's hashCode. A null mode throws.
    int h = 0x11d8e6f2 ^ mode.ordinal();
    for (AssistedEvacTeam team : teams)
      h += System.identityHashCode(team);
    return h;
  }

  @Override
  public String toString()
  {
    return "Wait for assistance from " + teams;
  }

  private static class Instance
      implements IIdleGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final WaitForAssistanceGoal d_goal;
    private final AssistedEvacTeam.AssistInfo d_info;
    /**
     * The teams this occupant has asked.
     */
    private final Set<AssistedEvacTeam> d_requested = new IdentityHashSet<>();

    public Instance(WaitForAssistanceGoal goal, AssistedEvacTeam.AssistInfo info)
    {
      d_goal = goal;
      d_info = info;
    }

    /**
     * Asks every team the occupant is not yet a client of; the teams take it on at their next
     * update. A team that still lists the occupant (e.g. while its detaching from it is pending) is
     * asked once it no longer does.
     */
    void request()
    {
      for (AssistedEvacTeam team : d_goal.teams)
      {
        // Both checks are needed: a team that still lists the occupant must not be asked again
        // until it has let go.
        if (!d_requested.contains(team) && !team.clients.containsKey(d_info.agent))
        {
          team.addClient(d_info);
          d_requested.add(team);
        }
      }
    }

    @Override
    public WaitForAssistanceGoal getGoal()
    {
      return d_goal;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      // Each update retries the teams skipped earlier because they still listed the occupant.
      request();
      return null;
    }

    /**
     * Reached once every assistant the occupant needs is attached.
     */
    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      Optional<AssistedEvacClientAgent> module = agent.getAssistedEvacClientModule();
      // With no client module the occupant cannot have any assistant attached, so it is not
      // reached.
      return module.isPresent() && module.get().isFullyOccupied();
    }

    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      return null;
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      return GoalUtil.getIdleArea(kb, agent);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      // The waiting steering never needs replacing while waiting.
      return false;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      return GoalUtil.getWaitSteer(kb, agent, d_goal.mode);
    }

    /**
     * Progressing while some team has assistants who may come.
     */
    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      // This looks only at whether a team has assistants at all, not whether they are headed here.
      // With no teams it is never progressing.
      for (AssistedEvacTeam team : d_goal.teams)
        if (!team.assistants.isEmpty())
          return IProgressNote.PROGRESSING;
      return IProgressNote.NOT_PROGRESSING;
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }
}

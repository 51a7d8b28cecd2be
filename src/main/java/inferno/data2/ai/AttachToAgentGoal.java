package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;

import java.io.Serializable;
import java.util.Objects;

/**
 * Run by an assistant: goes to the spot it has reserved at a client that waits for assistance, so
 * that it can attach there. The client's {@link AssistedEvacTeam.AssistInfo} holds this goal.
 */
public class AttachToAgentGoal
    implements ISeekGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Distance (m) from its spot at which an assistant can attach.
   */
  private static final double s_attachRadius = 0.3;
  public final OccAgent client;

  public AttachToAgentGoal(OccAgent client)
  {
    this.client = client;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  /**
   * Must be begun once the assistant's reservation at the client has been granted.
   */
  @Override
  public AttachToAgentGoalInstance begin(KB kb, OccAgent agent)
  {
    // The client must have an assisted-evacuation client module. The reservation must already be
    // granted, or there is no spot to go to.
    AssistedEvacClientAgent module = client.getAssistedEvacClientModule().get();
    // The spot can move with the client, so the goal follows this point source rather than a fixed
    // point.
    ITpSource spot = module.getReservedSpot(agent);
    // The inner goal is begun at once. Every instance call below is passed on to it unchanged.
    return new AttachToAgentGoalInstance(this, new GoToAgentGoal(spot, s_attachRadius).begin(kb, agent));
  }

  @Override
  public boolean equals(Object obj)
  {
    // Clients are compared by identity, matching the identity hash in hashCode.
    return obj == this || obj instanceof AttachToAgentGoal g && g.client == client;
  }

  @Override
  public int hashCode()
  {
    return 0x3d5c08e1 ^ System.identityHashCode(client);
  }

  @Override
  public String toString()
  {
    return "Attach to " + client.getOcc().name;
  }

  public static class AttachToAgentGoalInstance
      implements ISeekGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final AttachToAgentGoal d_goal;
    /**
     * The inner goal instance is exposed through getGoToAgentGoalInstance.
     */
    private final GoToAgentGoal.Instance d_goTo;

    public AttachToAgentGoalInstance(AttachToAgentGoal goal, GoToAgentGoal.Instance goTo)
    {
      d_goal = goal;
      d_goTo = goTo;
    }

    @Override
    public AttachToAgentGoal getGoal()
    {
      return d_goal;
    }

    /**
     * @return the instance that walks the assistant to its spot at the client.
     */
    public GoToAgentGoal.Instance getGoToAgentGoalInstance()
    {
      return d_goTo;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      return d_goTo.update(kb, agent);
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      return d_goTo.isReached(kb, agent);
    }

    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      return d_goTo.end(kb, agent);
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      return d_goTo.getSeekArea(kb, agent);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_goTo.needsNewSteeringBehavior(kb, agent);
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_goTo.generateSteeringBehavior(kb, agent);
    }

    @Override
    public void processLost(KB kb, OccAgent agent)
    {
      d_goTo.processLost(kb, agent);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      return d_goTo.getProgress(kb, agent);
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }

  /**
   * Goes to a point that may move (a spot at another occupant), and is reached within the arrival
   * radius of it.
   */
  public static class GoToAgentGoal
      implements ISeekGoal, Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * Least distance (m) the point must move before a new path is made to it.
     */
    private static final double s_replanDist = 0.25;
    public final ITpSource ptSrc;
    public final double arrivalRadius;

    public GoToAgentGoal(ITpSource ptSrc, double arrivalRadius)
    {
      this.ptSrc = ptSrc;
      this.arrivalRadius = arrivalRadius;
    }

    @Override
    public boolean isImmediate()
    {
      return false;
    }

    @Override
    public Instance begin(KB kb, OccAgent agent)
    {
      return new Instance(this);
    }

    @Override
    public boolean equals(Object obj)
    {
      // Both point source and radius must match. hashCode hashes the same two values, so equal
      // goals hash alike.
      return obj == this || obj instanceof GoToAgentGoal g && g.ptSrc.equals(ptSrc) && g.arrivalRadius == arrivalRadius;
    }

    @Override
    public int hashCode()
    {
      return 0x68e2b4c1 ^ Objects.hash(ptSrc, arrivalRadius);
    }

    @Override
    public String toString()
    {
      return "Go to " + ptSrc;
    }

    public static class Instance
        implements ISeekGoalInstance
    {
      private static final long serialVersionUID = 1L;
      private final GoToAgentGoal d_goal;
      private final PathSeeker d_seeker = new PathSeeker();
      private TriPoint d_steerPt;

      public Instance(GoToAgentGoal goal)
      {
        d_goal = goal;
      }

      @Override
      public GoToAgentGoal getGoal()
      {
        return d_goal;
      }

      @Override
      public ISeekArea update(KB kb, OccAgent agent)
      {
        // There is no state to update: the point is read afresh on each call.
        return null;
      }

      @Override
      public boolean isReached(KB kb, OccAgent agent)
      {
        // The test uses the point's current place. A client that moves away can make a reached
        // goal unreached again.
        return GoalUtil.isWithin(agent, d_goal.ptSrc.getTriPoint(), d_goal.arrivalRadius);
      }

      @Override
      public ISeekArea end(KB kb, OccAgent agent)
      {
        return null;
      }

      @Override
      public ISeekArea getSeekArea(KB kb, OccAgent agent)
      {
        return new PointSeekArea(d_goal.ptSrc.getTriPoint(), d_goal.arrivalRadius, 0);
      }

      @Override
      public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
      {
        if (d_seeker.needsNew(kb))
          return true;
        // A new path is made once the point has drifted more than 0.25 m from where the current
        // path was aimed. For example, a move of 0.3 m replans and a move of 0.2 m does not.
        // Before the first path, d_steerPt is null and only the seeker decides.
        return d_steerPt != null && d_goal.ptSrc.getTriPoint().p.distance(d_steerPt.p) > s_replanDist;
      }

      @Override
      public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
      {
        // The aimed point is recorded so that needsNewSteeringBehavior can measure the drift from
        // it.
        d_steerPt = d_goal.ptSrc.getTriPoint();
        return d_seeker.generate(kb, agent, new PathGen.PointGoal(d_steerPt), d_goal.arrivalRadius);
      }

      @Override
      public void processLost(KB kb, OccAgent agent)
      {
        d_seeker.lost(kb);
      }

      @Override
      public IProgressNote getProgress(KB kb, OccAgent agent)
      {
        return d_seeker.getProgress();
      }

      @Override
      public String toString()
      {
        return d_goal.toString();
      }
    }
  }
}

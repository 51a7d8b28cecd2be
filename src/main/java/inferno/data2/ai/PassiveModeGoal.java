package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.AssistedEvacClientAgent;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;
import java.util.Optional;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/**
 * Run by an assistant attached to a client: it keeps to its spot at the client while the client
 * moves, until the client no longer needs it (the client detached its assistants, left the team
 * or the simulation). It is then detached. The client's {@link AssistedEvacTeam.AssistInfo} holds
 * this goal.
 */
public class PassiveModeGoal
    implements IIdleGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  public final OccAgent client;

  public PassiveModeGoal(OccAgent client)
  {
    this.client = client;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public PassiveModeGoalInstance begin(KB kb, OccAgent agent)
  {
    Optional<AssistedEvacClientAgent> module = client.getAssistedEvacClientModule();
    // With no client module there is no spot, and the assistant only keeps to where it stands.
    ITpSource spot = module.isPresent() ? module.get().getReservedSpot(agent) : null;
    return new PassiveModeGoalInstance(this, spot);
  }

  @Override
  public boolean equals(Object obj)
  {
    // Clients are compared by identity, and hashCode uses the identity hash to match.
    return obj == this || obj instanceof PassiveModeGoal g && g.client == client;
  }

  @Override
  public int hashCode()
  {
    return 0x7f3a2c95 ^ System.identityHashCode(client);
  }

  @Override
  public String toString()
  {
    return "Assist " + client.getOcc().name;
  }

  public static class PassiveModeGoalInstance
      implements IIdleGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final PassiveModeGoal d_goal;
    /**
     * The assistant's spot at the client, null if it has none.
     */
    private final ITpSource d_spot;

    public PassiveModeGoalInstance(PassiveModeGoal goal, ITpSource spot)
    {
      d_goal = goal;
      d_spot = spot;
    }

    @Override
    public PassiveModeGoal getGoal()
    {
      return d_goal;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      return null;
    }

    /**
     * Reached when the assistant should detach from the client: asked of the assistant's
     * assist-occupants goal when it runs one, otherwise of the client.
     */
    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      OccAgent client = d_goal.client;
      IGoalInstance ginst = agent.getCurrentGoalInstance(kb);
      // The assistant's own assist-occupants goal, when it is running, decides when to detach
      // instead of the client.
      if (ginst instanceof AssistOccupantsGoal.Instance)
        return ((AssistOccupantsGoal.Instance)ginst).shouldDetach(client);
      Optional<AssistedEvacClientAgent> module = client.getAssistedEvacClientModule();
      // A done client, or one without the module, no longer needs the assistant.
      return client.isDone() || module.isEmpty() || module.get().shouldDetach();
    }

    /**
     * The assistant is detached from the client and keeps to where it stands.
     */
    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      d_goal.client.getAssistedEvacClientModule().ifPresent(m -> m.detachAgent(agent));
      return IGoalInstance.getCurrentAreaAsPoint(kb, agent);
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      // The assistant keeps within 0.5 m of its spot.
      return (d_spot == null) ? null : new PointSeekArea(d_spot.getTriPoint(), 0.5, 0);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      // KeepAtSpot recomputes its velocity from the moving spot at every step, so one behavior
      // serves for the whole goal.
      return false;
    }

    /**
     * The assistant keeps to its spot at the (moving) client.
     */
    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      if (d_spot == null)
        return new Arrive(agent.getLoc(), null);
      return new KeepAtSpot(d_spot);
    }

    /**
     * The client moves the assistant on, so it progresses as long as the client does.
     */
    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      return IProgressNote.PROGRESSING;
    }

    @Override
    public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent)
    {
      return null;
    }

    @Override
    public boolean canInterrupt(KB kb, OccAgent agent)
    {
      // An attached assistant cannot be interrupted until it detaches.
      return false;
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }

  /**
   * Steers straight to a point that moves with another occupant, to be there by the end of each
   * time step, no faster than the occupant's maximum speed allows.
   */
  private static class KeepAtSpot
      implements ISteeringBehavior
  {
    private static final long serialVersionUID = 1L;
    private final ITpSource d_spot;

    public KeepAtSpot(ITpSource spot)
    {
      d_spot = spot;
    }

    @Override
    public Vector3d getDesiredVel(KB kb, OccAgent agent, double dt)
    {
      TriPoint tp = d_spot.getTriPoint();
      Point3d pos = agent.getPos();
      // Only the horizontal offset counts; height is ignored.
      Vector3d vel = new Vector3d(tp.p.x - pos.x, tp.p.y - pos.y, 0);
      // With dt of zero or less, the raw offset is used as the velocity and then capped.
      if (dt > 0)
        vel.scale(1.0 / dt);
      double maxVel = agent.getOcc().maxVel;
      double speed = vel.length();
      // For example, an offset of 0.3 m over dt 0.1 s gives 3 m/s, which is scaled down to maxVel.
      // Requiring speed > 0 keeps the division defined when maxVel is zero or below.
      if (speed > maxVel && speed > 0)
        vel.scale(maxVel / speed);
      return vel;
    }
  }
}

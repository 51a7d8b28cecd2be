package inferno.data2.ai;

import inferno.data2.ANode;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Goes to the nearest of some rooms (by path). Reached on entering one of them; the occupant then
 * keeps to that room.
 */
public class RoomGoal
    implements ISeekGoal, Serializable
{
  /**
   * Goal rooms are held by identity, and duplicates in the given collection collapse. The set is
   * unmodifiable, so equals and hashCode stay stable.
   */
  private static final long serialVersionUID = 1L;
  public final Set<ANode> rooms;
  private final PathGen.NodesGoal d_pathGoal;

  public RoomGoal(Collection<ANode> rooms)
  {
    this.rooms = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(rooms));
    // The path goal is built once from the same set and shared by every instance of this goal.
    d_pathGoal = new PathGen.NodesGoal(this.rooms);
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public ISeekGoalInstance begin(KB kb, OccAgent agent)
  {
    return new Instance(this);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof RoomGoal g && g.rooms.equals(rooms);
  }

  @Override
  public int hashCode()
  {
    int h = 0x4e1b7a35;
    // A sum of identity hashes does not depend on iteration order.
    for (ANode room : rooms)
      h += System.identityHashCode(room);
    return h;
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("Go to rooms: ");
    boolean first = true;
    for (ANode room : rooms)
    {
      if (!first)
        sb.append(", ");
      sb.append(room.name);
      first = false;
    }
    return sb.toString();
  }

  private static class Instance
      implements ISeekGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final RoomGoal d_goal;
    private final PathSeeker d_seeker = new PathSeeker();

    public Instance(RoomGoal goal)
    {
      d_goal = goal;
    }

    @Override
    public RoomGoal getGoal()
    {
      return d_goal;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      // Seeking the rooms gives no new idle area.
      return null;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      return d_goal.rooms.contains(agent.getOcc().curNode);
    }

    /**
     * The occupant keeps to the room it reached.
     */
    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      ANode node = agent.getOcc().curNode;
      // An occupant that left the rooms before the goal ended gets no area.
      if (d_goal.rooms.contains(node))
        return new RoomSeekArea(Collections.singleton(node));
      return null;
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      return new RoomSeekArea(d_goal.rooms);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_seeker.needsNew(kb);
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_seeker.generate(kb, agent, d_goal.d_pathGoal, 0);
    }

    @Override
    public void processLost(KB kb, OccAgent agent)
    {
      d_seeker.lost(kb);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      // With no rooms there is nothing to reach, so the seeker is not asked about progress.
      return d_goal.rooms.isEmpty() ? IProgressNote.NOT_PROGRESSING : d_seeker.getProgress();
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }
}

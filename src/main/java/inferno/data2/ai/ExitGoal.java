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
 * Leaves the model through the nearest exit door (by path): any exit, or one of the given ones.
 * The simulation takes the occupant out when it passes an exit door; the goal is reached then.
 */
public class ExitGoal
    implements ISeekGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * The allowed exit doors, null for any.
   */
  public final Set<ANode> exits;
  private final PathGen.ExitGoal d_pathGoal;

  public ExitGoal(Collection<ANode> exits)
  {
    // A null collection means any exit. An empty collection stays an empty set; it does not mean
    // any exit.
    this.exits = (exits == null) ? null : Collections.unmodifiableSet(new LinkedIdentityHashSet<>(exits));
    // The path goal is built once from the copied set and shared by every instance.
    d_pathGoal = new PathGen.ExitGoal(this.exits);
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
    if (obj == this)
      return true;
    if (!(obj instanceof ExitGoal))
      return false;
    ExitGoal g = (ExitGoal)obj;
    // Null is equal only to null. Otherwise the sets are compared.
    return (exits == null) ? g.exits == null : exits.equals(g.exits);
  }

  @Override
  public int hashCode()
  {
    int h = 0x63d9a1f4;
    if (exits != null)
      for (ANode exit : exits)
        h += System.identityHashCode(exit);
    return h;
  }

  @Override
  public String toString()
  {
    return (exits == null) ? "Go to any exit" : "Go to exits: " + exits.size();
  }

  private static class Instance
      implements ISeekGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final ExitGoal d_goal;
    private final PathSeeker d_seeker = new PathSeeker();

    public Instance(ExitGoal goal)
    {
      d_goal = goal;
    }

    @Override
    public ExitGoal getGoal()
    {
      return d_goal;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      return null;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      // The goal has no arrival test of its own. It is reached only once the simulation reports
      // the agent done.
      return agent.isDone();
    }

    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      return null;
    }

    /**
     * @return the exit doors the occupant may use.
     */
    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      // With no allowed exits given, the set is rebuilt on each call from the door nodes that are
      // exits.
      if (d_goal.exits != null)
        return new RoomSeekArea(d_goal.exits);
      Set<ANode> exits = new LinkedIdentityHashSet<>();
      for (ANode door : kb.getDoorNodes())
        if (door.isExitDoor())
          exits.add(door);
      return new RoomSeekArea(exits);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_seeker.needsNew(kb);
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      // The arrival radius is 0, so the path leads to the exit itself.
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
      return d_seeker.getProgress();
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }
}

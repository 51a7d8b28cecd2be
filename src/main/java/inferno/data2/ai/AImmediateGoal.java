package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Base of the goals that only change the occupant's state (tags, properties, behavior...) and
 * take no time. Subclasses must define equals and hashCode, since equal goals are shared.
 */
abstract class AImmediateGoal
    implements IIdleGoal, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Does the goal's work for the agent.
   * 
   * @return the area the occupant should keep to from now on, or null to keep its current one.
   */
  protected abstract ISeekArea apply(KB kb, OccAgent agent);

  @Override
  public final boolean isImmediate()
  {
    // Final, so no subclass can make such a goal take time.
    return true;
  }

  @Override
  public IIdleGoalInstance begin(KB kb, OccAgent agent)
  {
    // Each begin gets a fresh instance that keeps only the shared goal, so nothing is stored per
    // agent.
    return new Instance(this);
  }

  private static class Instance
      implements IImmediateGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final AImmediateGoal d_goal;

    public Instance(AImmediateGoal goal)
    {
      d_goal = goal;
    }

    @Override
    public IIdleGoal getGoal()
    {
      return d_goal;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      // The goal's work runs on every call to update, and the area or null from apply is passed
      // on.
      return d_goal.apply(kb, agent);
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }
}

package inferno.data2.ai;

import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Objects;

/**
 * Goes to a point (a waypoint). Reached within the arrival radius of it; the occupant then keeps to
 * that circle.
 */
public class PointGoal
    implements ISeekGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  public final TriPoint tp;
  public final double arriveRadius;

  public PointGoal(TriPoint tp, double arriveRadius)
  {
    this.tp = tp;
    this.arriveRadius = arriveRadius;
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
    return obj == this || obj instanceof PointGoal g && g.tp.equals(tp) && g.arriveRadius == arriveRadius;
  }

  @Override
  public int hashCode()
  {
    return 0x2c85e17b ^ Objects.hash(tp, arriveRadius);
  }

  @Override
  public String toString()
  {
    return "Go to point " + tp;
  }

  private static class Instance
      implements ISeekGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final PointGoal d_goal;
    private final PathSeeker d_seeker = new PathSeeker();

    public Instance(PointGoal goal)
    {
      d_goal = goal;
    }

    @Override
    public PointGoal getGoal()
    {
      return d_goal;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      // The point is fixed, so nothing here changes the steering.
      return null;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      // The goal is reached as soon as the occupant is inside the radius.
      return GoalUtil.isWithin(agent, d_goal.tp, d_goal.arriveRadius);
    }

    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      // Once reached, the occupant keeps to the same circle it arrived in.
      return new PointSeekArea(d_goal.tp, d_goal.arriveRadius, 0);
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      return new PointSeekArea(d_goal.tp, d_goal.arriveRadius, 0);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      // A new steering is made only after getting lost and after the lost wait ends.
      return d_seeker.needsNew(kb);
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_seeker.generate(kb, agent, new PathGen.PointGoal(d_goal.tp), d_goal.arriveRadius);
    }

    @Override
    public void processLost(KB kb, OccAgent agent)
    {
      // A lost occupant waits PathSeeker.s_retryTime before seeking the point again.
      d_seeker.lost(kb);
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      // The goal is not progressing while lost.
      return d_seeker.getProgress();
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }
}

package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/**
 * An occupant waiting until a sim time (for ever if the time is infinite), in its current area.
 * Used by the wait goals.
 */
public class WaitGoalInstance
    implements IIdleGoalInstance
{
  private static final long serialVersionUID = 1L;
  /**
   * Slack on the end time, so a wait that ends between two time steps does not last a whole extra
   * step because of rounding.
   */
  private static final double s_timeEps = 1e-9;
  private final IIdleGoal d_goal;
  public final WaitMode mode;
  /**
   * Absolute sim time (s) at which the wait is over.
   */
  public final double endTime;

  public WaitGoalInstance(IIdleGoal goal, WaitMode mode, double endTime)
  {
    d_goal = goal;
    this.mode = mode;
    this.endTime = endTime;
  }

  @Override
  public IIdleGoal getGoal()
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
    // Example: with endTime 10.0, a sim time of 9.9999999995 already counts as reached. An
    // infinite endTime stays infinite after subtracting the slack, so it is never reached. A past
    // time is reached at the first check.
    return kb.getCurrentSimTime() >= endTime - s_timeEps;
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
    return false;
  }

  @Override
  public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
  {
    return GoalUtil.getWaitSteer(kb, agent, mode);
  }

  @Override
  public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent)
  {
    // A finite wait reports when it will end; an endless one gives no known end.
    return Double.isInfinite(endTime) ? IGoalInstance.unknownIdleStatus() : IGoalInstance.idleUntil(endTime);
  }

  /**
   * A wait with an end time finishes; a wait for ever does not progress.
   */
  @Override
  public IProgressNote getProgress(KB kb, OccAgent agent)
  {
    return Double.isInfinite(endTime) ? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
  }

  @Override
  public String toString()
  {
    // Example: an endTime of 12.345 prints "Wait until 12.35 s".
    return Double.isInfinite(endTime) ? "Wait until end" : String.format("Wait until %.2f s", endTime);
  }
}

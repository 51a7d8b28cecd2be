package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

/**
 * The instance of an immediate goal ({@link IGoal#isImmediate()} true). All its work is done in
 * {@link #update}, which is called once; the goal is then reached, takes no time, moves nothing and
 * ends with no seek area of its own.
 */
public interface IImmediateGoalInstance
    extends IIdleGoalInstance
{
  /**
   * Does the goal's work.
   * 
   * @return the area the occupant should keep to from now on, or null to keep its current one.
   */
  @Override
  public ISeekArea update(KB kb, OccAgent agent);

  @Override
  public default boolean isReached(KB kb, OccAgent agent)
  {
    // Reached right after the single update, so end follows in the same step.
    return true;
  }

  @Override
  public default ISeekArea end(KB kb, OccAgent agent)
  {
    // Null keeps whatever area update returned.
    return null;
  }

  @Override
  public default ISeekArea getSeekArea(KB kb, OccAgent agent)
  {
    return null;
  }

  @Override
  public default boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
  {
    return false;
  }

  @Override
  public default ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
  {
    // Never called: needsNewSteeringBehavior is false and immediate goals get only update and end.
    return null;
  }

  @Override
  public default IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent)
  {
    // Overrides the idle parent's unknown status. The goal takes no time, so Auto event times
    // treat it as moving and fire now.
    return null;
  }

  @Override
  public default IProgressNote getProgress(KB kb, OccAgent agent)
  {
    return IProgressNote.PROGRESSING;
  }

  @Override
  public default void preMove(KB kb, OccAgent agent, double dt)
  {
  }

  @Override
  public default void doorCrossed(OccAgent agent, DoorQueue door)
  {
  }
}

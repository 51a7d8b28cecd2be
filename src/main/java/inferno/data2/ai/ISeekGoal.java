package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal that moves the occupant to a target (room, point, exit, queue, other occupant...).
 */
public interface ISeekGoal
    extends IGoal
{
  /**
   * Narrows the return type so callers get a seek instance without a cast.
   */
  @Override
  public ISeekGoalInstance begin(KB kb, OccAgent agent);
}

package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * A goal that keeps the occupant in its current area (waiting, or an immediate change of state).
 */
public interface IIdleGoal
    extends IGoal
{
  /**
   * Narrows the return type so callers get an idle instance without a cast.
   */
  @Override
  public IIdleGoalInstance begin(KB kb, OccAgent agent);
}

package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * The per-occupant state of an {@link IIdleGoal}. The occupant idles: unless the instance says
 * otherwise it is waiting, with no known end time.
 */
public interface IIdleGoalInstance
    extends IGoalInstance
{
  @Override
  public IIdleGoal getGoal();

  @Override
  public default IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent)
  {
    // Unknown end: Auto event times then assume the default idle time.
    return IGoalInstance.unknownIdleStatus();
  }
}

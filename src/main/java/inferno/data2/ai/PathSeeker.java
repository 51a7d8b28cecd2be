package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.Shortest;
import inferno.sim.steering.inverse.Seek;

import java.io.Serializable;

/**
 * The steering state of a goal instance that walks the occupant along the shortest path to a
 * target, counting the expected waits at door queues (so crowded doors are avoided when another
 * way is quicker). When the occupant finds no way (its steering reports it lost), it waits where it
 * is and tries again after {@link #s_retryTime}.
 */
final class PathSeeker
    implements Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Seconds a lost occupant waits before it looks for a way again.
   */
  static final double s_retryTime = 2.0;
  private boolean d_needsNew = false;
  /**
   * NaN means the agent is not lost.
   */
  private double d_lostUntil = Double.NaN;

  /**
   * @return the steering that walks the agent to the path goal (within arrivalRadius of a goal
   *         point), or lets it wait while it is lost.
   */
  ISteeringBehavior generate(KB kb, OccAgent agent, PathGen.IGoal goal, double arrivalRadius)
  {
    // The flag is cleared so the same steering is not made again at every step.
    d_needsNew = false;
    // While lost, the agent waits and avoids others instead of seeking.
    if (isLost())
      return GoalUtil.getWaitSteer(kb, agent, WaitMode.AVOID);
    return new Seek(kb, agent, new Shortest(goal, true), arrivalRadius, null);
  }

  /**
   * A steering behavior that does not walk to the target was made (the agent stands or waits).
   */
  void steered()
  {
    d_needsNew = false;
  }

  /**
   * @return whether a new steering behavior is needed: the target changed, the agent got lost, or
   *         its wait after getting lost is over.
   */
  boolean needsNew(KB kb)
  {
    // When the wait is over, the lost state is cleared and a seek is asked for again.
    if (isLost() && kb.getCurrentSimTime() >= d_lostUntil)
    {
      d_lostUntil = Double.NaN;
      d_needsNew = true;
    }
    return d_needsNew;
  }

  /**
   * The target changed: the next steering goes to the new one.
   */
  void retarget()
  {
    d_needsNew = true;
  }

  /**
   * The agent found no way to the target.
   */
  void lost(KB kb)
  {
    // For example, an agent lost at 30 s seeks again from 32 s.
    d_lostUntil = kb.getCurrentSimTime() + s_retryTime;
    // A new steering is asked for at once, so the wait replaces the failed seek.
    d_needsNew = true;
  }

  boolean isLost()
  {
    return !Double.isNaN(d_lostUntil);
  }

  /**
   * @return NOT_PROGRESSING while the agent is lost.
   */
  IProgressNote getProgress()
  {
    return isLost() ? IProgressNote.NOT_PROGRESSING : IProgressNote.PROGRESSING;
  }
}

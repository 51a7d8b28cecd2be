package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.TriPoint;
import inferno.data2.seekarea.IdleParams;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.simple.Arrive;

import javax.vecmath.Point3d;

/**
 * Helpers shared by the goals.
 */
final class GoalUtil
{
  private GoalUtil()
  {
  }

  /**
   * @return the area the agent keeps to when idle (set from the seek areas its goals returned),
   *         or a small area around it if it has none.
   */
  static ISeekArea getIdleArea(KB kb, OccAgent agent)
  {
    ISeekArea area = agent.getIdleArea();
    // Fallback for an agent whose goals never returned a seek area.
    return (area != null) ? area : IGoalInstance.getCurrentAreaAsPoint(kb, agent);
  }

  /**
   * @return the steering of an agent that waits: it stays where it is when it waits in place (or
   *         steering is not reactive), otherwise it idles in its area and steps aside for others.
   */
  static ISteeringBehavior getWaitSteer(KB kb, OccAgent agent, WaitMode mode)
  {
    // A wait in place with collisions, or non-reactive steering, pins the agent to its location so
    // it does not step aside.
    if (mode == WaitMode.WAIT_IN_PLACE_COLLISIONS || !kb.getParams().reactive_steering)
      return new Arrive(agent.getLoc(), null);
    return getIdleArea(kb, agent).getIdleSteer(kb, agent, IdleParams.DEFAULT);
  }

  /**
   * Height difference (m) below which two points count as on the same level.
   */
  private static final double s_levelTol = 1.0;

  /**
   * @return whether the agent is within the horizontal radius of the point, on the same level.
   */
  static boolean isWithin(OccAgent agent, TriPoint tp, double radius)
  {
    Point3d p = agent.getPos();
    double dx = p.x - tp.p.x;
    double dy = p.y - tp.p.y;
    // Compares squared distances to avoid a square root. For example, radius 2, dx = 1 and dy =
    // 1.5 give 3.25 <= 4, so the agent is within. Both bounds are inclusive.
    return dx * dx + dy * dy <= radius * radius && Math.abs(p.z - tp.p.z) <= s_levelTol;
  }
}

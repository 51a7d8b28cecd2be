package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.Occupant;
import inferno.data2.QBaseQueue;
import inferno.data2.QMetaQueue;
import inferno.data2.QPath;
import inferno.data2.QServicePoint;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Random;

/**
 * Goes through a queue: the occupant chooses the queue that suits it (for a queue of queues, by
 * its balancing) and the shortest of its paths, walks to the tail of the line and gets in line
 * there, moves up as those ahead leave, walks to a free service point once it is first in line,
 * and is served there for a drawn service time. Reached when the service is over; a queue the
 * occupant may not use is skipped.
 */
public class QueueGoal
    implements ISeekGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  private static final long s_seedSalt = 0x5b0e3d71c8a6L;
  /**
   * Distance (m) from its place in line or its service point at which the occupant stands there.
   */
  private static final double s_arriveRadius = 0.2;
  /**
   * Distance (m) from the tail of the line at which the occupant gets in line.
   */
  private static final double s_joinRadius = 1.0;
  /**
   * Body width (m) used for the spacing in line of an occupant without a body.
   */
  private static final double s_defaultWidth = 0.4572;
  public final QMetaQueue queue;

  public QueueGoal(QMetaQueue queue)
  {
    this.queue = queue;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public ISeekGoalInstance begin(KB kb, OccAgent agent)
  {
    Occupant occ = agent.getOcc();
    // An occupant without a parent profile is matched with an empty profile name.
    String profileName = (occ.parentProfile == null) ? "" : occ.parentProfile.getName();
    // Only queues that accept the occupant, have a service point and have a path for its profile
    // are chosen. With none, the goal is skipped.
    QBaseQueue base = queue.chooseBaseQueue(agent,
        q -> q.accepts(occ, profileName) && !q.services.isEmpty() && q.choosePath(profileName) != null);
    if (base == null)
      return new Instance(this, null, null, 0);
    QPath path = base.choosePath(profileName);
    double width = (occ.bodyShape == null) ? s_defaultWidth : occ.bodyShape.getWidth();
    // The spacing starts from body width plus the occupant's queue spacing. For example, 0.4572 +
    // 0.5 gives 0.9572 m before getSpacing uses the random.
    double spacing = path.getSpacing(agent.newRandom(kb, s_seedSalt),
        width + occ.get(OccProfileSim.OCC_QUEUE_SPACING));
    return new Instance(this, base, path, spacing);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof QueueGoal g && g.queue == queue;
  }

  @Override
  public int hashCode()
  {
    return 0x1f6c84b2 ^ System.identityHashCode(queue);
  }

  @Override
  public String toString()
  {
    return "Go to queue " + queue.getName();
  }

  private static class Instance
      implements ISeekGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final QueueGoal d_goal;
    /**
     * The queue chosen, null if the occupant may use none (the goal is skipped).
     */
    private final QBaseQueue d_base;
    private final QPath d_path;
    /**
     * Distance (m) between this occupant's place in line and the place ahead of it.
     */
    private final double d_spacing;
    private final PathSeeker d_seeker = new PathSeeker();
    /**
     * Whether the occupant has got in line (it walks to the tail first).
     */
    private boolean d_joined = false;
    /**
     * The occupant's place in line (0 = first) when its steering was made.
     */
    private int d_place = -1;
    /**
     * The point the current steering goes to.
     */
    private TriPoint d_steerPt;
    private QServicePoint d_service;
    private double d_serviceEnd = Double.NaN;

    public Instance(QueueGoal goal, QBaseQueue base, QPath path, double spacing)
    {
      d_goal = goal;
      d_base = base;
      d_path = path;
      d_spacing = spacing;
    }

    @Override
    public QueueGoal getGoal()
    {
      return d_goal;
    }

    /**
     * @return where the occupant should go now: the tail of the line, its place in line, or its
     *         service point.
     */
    private TriPoint getSpot(OccAgent agent)
    {
      if (d_service != null)
        return d_service.loc;
      if (d_path == null)
        return null;
      // Before joining, the spot is one place past the last in line, which is the tail. Place 3
      // with a spacing of 0.9 m lies 2.7 m along the path. A negative place is taken as first.
      int place = d_joined ? Math.max(0, d_path.getPlace(agent)) : d_path.size();
      return d_path.getLocation(place * d_spacing);
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      if (d_base == null)
        return null;
      if (d_service == null)
      {
        if (!d_joined)
        {
          // Gets in line on reaching the tail.
          TriPoint tail = getSpot(agent);
          // Joining is allowed within the larger of 1 m and the spacing. For example, with a
          // spacing of 1.5 m the occupant joins within 1.5 m.
          if (!GoalUtil.isWithin(agent, tail, Math.max(s_joinRadius, d_spacing)))
          {
            // When the tail has moved more than half a spacing from where the steering goes, the
            // steering is made again toward the new tail.
            if (d_steerPt != null && tail.p.distance(d_steerPt.p) > 0.5 * d_spacing)
              d_seeker.retarget();
            return null;
          }
          // The occupant joins before the flag is set, so getPlace below already counts it.
          d_path.join(agent);
          d_joined = true;
        }
        int place = d_path.getPlace(agent);
        if (place == 0)
        {
          // First in line: go to a service point as soon as one is free.
          QServicePoint service = d_base.getFreeService();
          // take() can fail when another occupant got the point. The occupant then stays first and
          // tries again at the next update.
          if (service != null && service.take(agent))
          {
            d_service = service;
            // Leaving the line once a service point is taken lets the others move up.
            d_path.leave(agent);
            d_seeker.retarget();
            return null;
          }
        }
        // The steering is made again only when the place changes, not at every step.
        if (place != d_place)
        {
          d_place = place;
          d_seeker.retarget();
        }
      }
      else if (Double.isNaN(d_serviceEnd) && GoalUtil.isWithin(agent, d_service.loc, s_arriveRadius))
      {
        // Arrived at the service point: the service starts.
        Random rnd = agent.newRandom(kb, s_seedSalt);
        // The service time is drawn once, since d_serviceEnd is no longer NaN after this.
        d_serviceEnd = kb.getCurrentSimTime() + d_service.drawServiceTime(rnd);
      }
      return null;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      // A skipped goal is reached at once. The 1e-9 tolerance absorbs rounding in the sim time.
      return d_base == null || (!Double.isNaN(d_serviceEnd) && kb.getCurrentSimTime() >= d_serviceEnd - 1e-9);
    }

    /**
     * The occupant leaves the line and the service point.
     */
    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      // Both the line place and the service point are freed whether or not the service was
      // completed.
      if (d_path != null)
        d_path.leave(agent);
      if (d_service != null)
        d_service.release(agent);
      return null;
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      TriPoint spot = getSpot(agent);
      return (spot == null) ? null : new PointSeekArea(spot, s_arriveRadius, 0);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_seeker.needsNew(kb);
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      // The point is kept so update can tell when the tail has moved away from it.
      d_steerPt = getSpot(agent);
      if (d_steerPt == null)
      {
        d_seeker.steered();
        return GoalUtil.getWaitSteer(kb, agent, WaitMode.AVOID);
      }
      return d_seeker.generate(kb, agent, new PathGen.PointGoal(d_steerPt), s_arriveRadius);
    }

    @Override
    public void processLost(KB kb, OccAgent agent)
    {
      d_seeker.lost(kb);
    }

    /**
     * Standing in line the occupant waits with no known end; at the service it waits until the
     * service is over.
     */
    @Override
    public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent)
    {
      if (!Double.isNaN(d_serviceEnd))
        return IGoalInstance.idleUntil(d_serviceEnd);
      // In line, the occupant counts as idle only while standing at its place.
      if (d_joined && d_service == null && GoalUtil.isWithin(agent, getSpot(agent), s_arriveRadius))
        return IGoalInstance.unknownIdleStatus();
      return null;
    }

    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      return d_seeker.getProgress();
    }

    @Override
    public String toString()
    {
      return (d_base == null) ? d_goal.toString() : "Queue " + d_base.name;
    }
  }
}

package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;
import inferno.sim.steering.ITpSource;
import inferno.sim.steering.simple.Arrive;

import java.io.Serializable;
import java.util.Objects;

import thunderheadeng.util.Filters;

/**
 * Goes to a target that may move, chosen by a supplier (another occupant with some tags, or the
 * occupant's current trigger). The target is reached within the arrival radius and with a clear
 * line of sight to it.
 */
public class DynamicTargetGoal
    implements ISeekGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * Least sim time (s) between two new paths to a moving target.
   */
  private static final double s_replanInterval = 1.0;
  /**
   * Least distance (m) a target must move before a new path is made to it.
   */
  private static final double s_replanDist = 0.5;

  public static enum Tracking
  {
    /**
     * Seek the target until within the arrival radius of it.
     */
    DYNAMIC_ONCE,
    /**
     * Follow the target as long as it is valid; the goal ends when it is no longer.
     */
    DYNAMIC_CONTINUOUS,
    /**
     * Seek the place the target was at when the goal started.
     */
    INITIAL_LOC;
  }

  public static enum TargetNotFound
  {
    /**
     * The goal is skipped.
     */
    SKIP,
    /**
     * The occupant waits until a target is found.
     */
    WAIT;
  }

  public static enum TargetUnreachable
  {
    /**
     * The goal is skipped.
     */
    SKIP,
    /**
     * The occupant waits until the target can be reached.
     */
    WAIT,
    /**
     * A new target is chosen.
     */
    RESTART;
  }

  public final ITargetPtSupplier supplier;
  public final Tracking tracking;
  public final double arrivalRadius;
  public final TargetNotFound notFound;
  public final TargetUnreachable unreachable;

  public DynamicTargetGoal(ITargetPtSupplier supplier, Tracking tracking, double arrivalRadius,
      TargetNotFound notFound, TargetUnreachable unreachable)
  {
    this.supplier = supplier;
    this.tracking = tracking;
    this.arrivalRadius = arrivalRadius;
    this.notFound = notFound;
    this.unreachable = unreachable;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public ISeekGoalInstance begin(KB kb, OccAgent agent)
  {
    Instance inst = new Instance(this);
    // The target is chosen at once. With SKIP and no target, the goal is finished before its first
    // update.
    inst.chooseTarget(kb, agent);
    return inst;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof DynamicTargetGoal g && g.supplier.equals(supplier)
        && g.tracking == tracking && g.arrivalRadius == arrivalRadius && g.notFound == notFound
        && g.unreachable == unreachable;
  }

  @Override
  public int hashCode()
  {
    return 0x57ac0e92 ^ Objects.hash(supplier, tracking.ordinal(), arrivalRadius, notFound.ordinal(),
        unreachable.ordinal());
  }

  @Override
  public String toString()
  {
    return "Go to " + supplier;
  }

  private static class Instance
      implements ISeekGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final DynamicTargetGoal d_goal;
    private final PathSeeker d_seeker = new PathSeeker();
    /**
     * The chosen target, null while there is none.
     */
    private ITpSource d_target;
    /**
     * For INITIAL_LOC, the target's place when it was chosen.
     */
    private TriPoint d_initialPt;
    /**
     * The point the current steering goes to, null if it does not seek.
     */
    private TriPoint d_steerPt;
    /**
     * Starts at negative infinity so the first search or replan check passes at once. The same
     * time gates both the target search and the path replan.
     */
    private double d_nextReplan = Double.NEGATIVE_INFINITY;
    /**
     * Following (DYNAMIC_CONTINUOUS) and close enough: the occupant stands.
     */
    private boolean d_near = false;
    private boolean d_finished = false;

    public Instance(DynamicTargetGoal goal)
    {
      d_goal = goal;
    }

    @Override
    public DynamicTargetGoal getGoal()
    {
      return d_goal;
    }

    /**
     * Picks a new target; with none, the goal is skipped or the occupant waits, as the goal says.
     */
    void chooseTarget(KB kb, OccAgent agent)
    {
      d_target = d_goal.supplier.getTarget(kb, agent);
      // The place is taken when the target is chosen. Only INITIAL_LOC uses it.
      d_initialPt = (d_target == null) ? null : d_target.getTriPoint();
      d_near = false;
      // With WAIT and no target, the goal stays open and update searches again.
      if (d_target == null && d_goal.notFound == TargetNotFound.SKIP)
        d_finished = true;
      // Makes the seeker start a new path for the new target.
      d_seeker.retarget();
    }

    private TriPoint getTargetPt()
    {
      if (d_target == null)
        return null;
      // INITIAL_LOC keeps going to the stored place even if the target moves.
      return (d_goal.tracking == Tracking.INITIAL_LOC) ? d_initialPt : d_target.getTriPoint();
    }

    private boolean isAtTarget(KB kb, OccAgent agent)
    {
      TriPoint tp = getTargetPt();
      if (tp == null || !GoalUtil.isWithin(agent, tp, d_goal.arrivalRadius))
        return false;
      TriPoint loc = agent.getLoc();
      // Being within the radius is not enough. A wall between occupant and target means the target
      // is not reached yet.
      return !kb.getMesh().isPathObstructed(loc.tri, loc.p, tp.tri, tp.p, 0, Filters.acceptAll());
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      if (d_finished)
        return null;
      boolean tracks = d_goal.tracking != Tracking.INITIAL_LOC;
      if (d_target == null)
      {
        // Waiting for a target to appear; looked for again every search interval.
        if (kb.getCurrentSimTime() >= d_nextReplan)
        {
          // Searches are spaced by the search interval. For example, with an interval of 2 s and a
          // time of 10 s, the next search is at 12 s.
          d_nextReplan = kb.getCurrentSimTime() + kb.getParams().dynamictarget_search_dt;
          chooseTarget(kb, agent);
        }
        return null;
      }
      // INITIAL_LOC never checks validity, so it keeps going to the stored place after the target
      // is gone.
      if (tracks && !d_goal.supplier.isValid(kb, agent, d_target))
      {
        // The followed target is gone: following ends; going to it looks for another one.
        if (d_goal.tracking == Tracking.DYNAMIC_CONTINUOUS)
          d_finished = true;
        else
          chooseTarget(kb, agent);
        return null;
      }
      if (d_goal.tracking == Tracking.DYNAMIC_CONTINUOUS)
      {
        boolean near = isAtTarget(kb, agent);
        // The seeker is reset only when nearness changes. Steering is then rebuilt once per switch
        // between standing and following, not on every update.
        if (near != d_near)
        {
          d_near = near;
          d_seeker.retarget();
        }
      }
      return null;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      if (d_finished)
        return true;
      // DYNAMIC_CONTINUOUS is never reached by arriving, only when it finishes.
      return d_goal.tracking != Tracking.DYNAMIC_CONTINUOUS && isAtTarget(kb, agent);
    }

    /**
     * The occupant keeps to the place where it reached the target.
     */
    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      // With no target, nothing is kept to.
      if (d_target == null)
        return null;
      // The area is centered on the occupant, not on the target, so a moving target does not pull
      // the occupant along after the goal ends.
      return new PointSeekArea(agent.getLoc(), d_goal.arrivalRadius, 0);
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      TriPoint tp = getTargetPt();
      return (tp == null) ? null : new PointSeekArea(tp, d_goal.arrivalRadius, 0);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      if (d_seeker.needsNew(kb))
        return true;
      // A moving target gets a new path once it has moved away from the point of the current one.
      if (d_steerPt != null && d_goal.tracking != Tracking.INITIAL_LOC && kb.getCurrentSimTime() >= d_nextReplan)
      {
        TriPoint tp = getTargetPt();
        // The threshold is the larger of 0.5 m and half the arrival radius. A radius of 2 m gives
        // 1 m; a radius of 0.6 m gives 0.5 m.
        if (tp != null && tp.p.distance(d_steerPt.p) > Math.max(s_replanDist, 0.5 * d_goal.arrivalRadius))
          return true;
      }
      return false;
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      TriPoint tp = getTargetPt();
      if (d_finished || tp == null || d_near)
      {
        // No target yet, or standing by the followed one.
        d_steerPt = null;
        d_seeker.steered();
        // Arrive at its own place holds a near occupant still. Otherwise the occupant waits and
        // avoids others.
        return d_near ? new Arrive(agent.getLoc(), null) : GoalUtil.getWaitSteer(kb, agent, WaitMode.AVOID);
      }
      d_steerPt = tp;
      // The next replan is at least 1 s after this path.
      d_nextReplan = kb.getCurrentSimTime() + s_replanInterval;
      return d_seeker.generate(kb, agent, new PathGen.PointGoal(tp), d_goal.arrivalRadius);
    }

    /**
     * No way to the target: skip the goal, wait and try again, or choose another target.
     */
    @Override
    public void processLost(KB kb, OccAgent agent)
    {
      switch (d_goal.unreachable)
      {
      case SKIP:
        d_finished = true;
        d_seeker.retarget();
        break;
      case WAIT:
        d_seeker.lost(kb);
        break;
      case RESTART:
        chooseTarget(kb, agent);
        // With no new target, the seeker is not marked lost. update then searches again, or the
        // goal is already finished under SKIP.
        if (d_target != null)
          d_seeker.lost(kb);
        break;
      }
    }

    @Override
    public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent)
    {
      // Idle status is unknown while waiting for a target, standing by it, or lost.
      if (d_target == null || d_near || d_seeker.isLost())
        return IGoalInstance.unknownIdleStatus();
      return null;
    }

    /**
     * Waiting for a target that may never come does not progress.
     */
    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      // A finished goal reports progress.
      if (d_finished)
        return IProgressNote.PROGRESSING;
      if (d_target == null)
        return IProgressNote.NOT_PROGRESSING;
      return d_seeker.getProgress();
    }

    @Override
    public String toString()
    {
      return d_goal.toString();
    }
  }
}

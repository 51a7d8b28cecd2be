package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.path.PathGen;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import javax.vecmath.Point3d;

import thunderheadeng.util.IPropertySet;

/**
 * Goes to an occupant target (a seat, a desk): chooses one of the given targets (any target if
 * none are given) that no other occupant has reserved, by priority and then distance, reserves it,
 * walks to it and occupies it. The reservation is kept until the occupant abandons it.
 */
public class OccTargetGoal
    implements ISeekGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  /**
   * This salt seeds the draw among free targets; its complement seeds the conflict retry time, so
   * the two draws come from different generators.
   */
  private static final long s_seedSalt = 0x3e5a91c7d02bL;
  /**
   * Distance (m) from a target at which the occupant stands at it.
   */
  static final double s_arriveRadius = 0.25;
  /**
   * Sim time (s) between looks for a free target while all are reserved.
   */
  private static final double s_retryTime = 1.0;

  /**
   * The targets an occupant has reserved, oldest first (kept with the occupant).
   */
  static final IPropertySet.Prop<List<OccTarget>> PROP_RESERVED = new IPropertySet.Prop<>(
      "OccTargetGoal.RESERVED", Collections.<OccTarget>emptyList());

  public static enum DistancePref
  {
    RANDOM, NEAREST;
  }

  public static enum PriorityPref
  {
    NONE, LOWER, HIGHER;
  }

  /**
   * The targets to choose from; empty for any target.
   */
  public final List<OccTarget> targets;
  public final DistancePref distPref;
  public final PriorityPref priorityPref;

  public OccTargetGoal(List<OccTarget> targets, DistancePref distPref, PriorityPref priorityPref)
  {
    // The list is copied, so later changes to the caller's list cannot change this goal or its
    // hash.
    this.targets = Collections.unmodifiableList(new ArrayList<>(targets));
    this.distPref = distPref;
    this.priorityPref = priorityPref;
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
    inst.choose(kb, agent);
    return inst;
  }

  /**
   * @param contest whether a target another occupant has reserved at this same time is asked for
   *          too (a conflicting request)
   * @return the target the agent should take now, or null if none is free.
   */
  OccTarget chooseTarget(KB kb, OccAgent agent, boolean contest)
  {
    // An empty list means any occupant target in the simulation.
    List<OccTarget> candidates = targets.isEmpty() ? kb.getOccTargets().getAll() : targets;
    List<OccTarget> free = new ArrayList<>();
    for (OccTarget t : candidates)
    {
      // A target the agent holds already is taken again at once.
      if (t.getReservedBy() == agent)
        return t;
      // With contest, a target reserved at this very sim time still counts as free, so requests
      // made at the same instant compete and reserve() decides between them.
      if (!t.isReserved() || contest && t.getReservedAt() == kb.getCurrentSimTime())
        free.add(t);
    }
    if (free.isEmpty())
      return null;

    if (priorityPref != PriorityPref.NONE)
    {
      // Only the free targets of the best priority are kept. For example, with priorities 1, 3 and
      // 3 and HIGHER, the two targets of priority 3 remain.
      double best = (priorityPref == PriorityPref.HIGHER) ? Double.NEGATIVE_INFINITY : Double.POSITIVE_INFINITY;
      for (OccTarget t : free)
        best = (priorityPref == PriorityPref.HIGHER) ? Math.max(best, t.priority) : Math.min(best, t.priority);
      List<OccTarget> preferred = new ArrayList<>();
      for (OccTarget t : free)
        if (t.priority == best)
          preferred.add(t);
      free = preferred;
    }

    if (distPref == DistancePref.NEAREST)
    {
      Point3d pos = agent.getPos();
      OccTarget nearest = null;
      double bestDist = Double.POSITIVE_INFINITY;
      for (OccTarget t : free)
      {
        // Squared distance is enough for the comparison. Because the test is strict, the first of
        // equally near targets wins.
        double d = pos.distanceSquared(t.loc.p);
        if (d < bestDist)
        {
          bestDist = d;
          nearest = t;
        }
      }
      return nearest;
    }
    Random rnd = agent.newRandom(kb, s_seedSalt);
    return free.get(rnd.nextInt(free.size()));
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof OccTargetGoal g && g.targets.equals(targets) && g.distPref == distPref
        && g.priorityPref == priorityPref;
  }

  @Override
  public int hashCode()
  {
    // Ordinals are hashed to match equals, which compares the enums with ==.
    return 0x7c13e5a8 ^ Objects.hash(targets, distPref.ordinal(), priorityPref.ordinal());
  }

  @Override
  public String toString()
  {
    return targets.isEmpty() ? "Go to any occupant target" : "Go to occupant targets " + targets;
  }

  private static class Instance
      implements ISeekGoalInstance
  {
    private static final long serialVersionUID = 1L;
    private final OccTargetGoal d_goal;
    private final PathSeeker d_seeker = new PathSeeker();
    private OccTarget d_target;
    private double d_nextTry = Double.NEGATIVE_INFINITY;
    /**
     * End of the time for resolving a conflicting request (NaN while there is none).
     */
    private double d_conflictEnd = Double.NaN;

    public Instance(OccTargetGoal goal)
    {
      d_goal = goal;
    }

    @Override
    public OccTargetGoal getGoal()
    {
      return d_goal;
    }

    /**
     * Chooses and reserves a target; the agent's list of reserved targets has it last. When another
     * occupant asks for the same target at the same time, the conflict is resolved at a random time
     * within the occupant target resolve time; once that is over, the occupant takes a free target.
     */
    void choose(KB kb, OccAgent agent)
    {
      double now = kb.getCurrentSimTime();
      d_nextTry = now + s_retryTime;
      // The test is true while d_conflictEnd is NaN or the conflict time is not over. Once that
      // time has passed, only unreserved targets are asked for.
      OccTarget target = d_goal.chooseTarget(kb, agent, !(now >= d_conflictEnd));
      // reserve() can fail when another occupant took the target first at the same instant.
      if (target != null && !target.reserve(agent, now))
      {
        // The conflict end is set only at the first failure, so later failures keep the same end.
        if (Double.isNaN(d_conflictEnd))
          d_conflictEnd = now + kb.getParams().occtarget_conflict_resolve_time;
        // This overrides the one-second retry with a random time before the conflict ends. For
        // example, with now = 10, end = 15 and a draw of 0.4, the next try is at 12.
        d_nextTry = now + agent.newRandom(kb, ~s_seedSalt).nextDouble() * (d_conflictEnd - now);
      }
      // With no target or a failed reservation, the occupant waits until d_nextTry.
      if (target == null || target.getReservedBy() != agent)
        return;
      // A success clears the conflict, so a later choose may contest again.
      d_conflictEnd = Double.NaN;
      d_target = target;
      Occupant occ = agent.getOcc();
      // The list is copied because the property's default is an unmodifiable empty list.
      List<OccTarget> reserved = new ArrayList<>(occ.get(PROP_RESERVED));
      // Removing before adding keeps the target once and last.
      reserved.remove(target);
      reserved.add(target);
      occ.set(PROP_RESERVED, reserved);
      d_seeker.retarget();
    }

    @Override
    public ISeekArea update(KB kb, OccAgent agent)
    {
      // A target taken away (abandoned by a script or another goal) is chosen again.
      if (d_target != null && d_target.getReservedBy() != agent)
      {
        d_target = null;
        d_seeker.retarget();
      }
      // While waiting, a choice is tried only once d_nextTry has passed.
      if (d_target == null && kb.getCurrentSimTime() >= d_nextTry)
        choose(kb, agent);
      return null;
    }

    @Override
    public boolean isReached(KB kb, OccAgent agent)
    {
      return d_target != null && GoalUtil.isWithin(agent, d_target.loc, s_arriveRadius);
    }

    /**
     * The occupant occupies its target, faces its way, and keeps to it.
     */
    @Override
    public ISeekArea end(KB kb, OccAgent agent)
    {
      // If the occupant ends without arriving, nothing is occupied and no area is given.
      if (d_target == null || !isReached(kb, agent))
        return null;
      d_target.occupy(agent);
      if (d_target.orient != null)
      {
        agent.getOcc().orient.set(d_target.orient);
        agent.getOcc().orient.normalize();
      }
      // The occupant keeps to the target's arrival circle afterwards.
      return new PointSeekArea(d_target.loc, s_arriveRadius, 0);
    }

    @Override
    public ISeekArea getSeekArea(KB kb, OccAgent agent)
    {
      return (d_target == null) ? null : new PointSeekArea(d_target.loc, s_arriveRadius, 0);
    }

    @Override
    public boolean needsNewSteeringBehavior(KB kb, OccAgent agent)
    {
      return d_seeker.needsNew(kb);
    }

    @Override
    public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent)
    {
      if (d_target == null)
      {
        d_seeker.steered();
        return GoalUtil.getWaitSteer(kb, agent, WaitMode.AVOID);
      }
      return d_seeker.generate(kb, agent, new PathGen.PointGoal(d_target.loc), s_arriveRadius);
    }

    @Override
    public void processLost(KB kb, OccAgent agent)
    {
      d_seeker.lost(kb);
    }

    @Override
    public IGoalInstance.IdleInfo getIdleInfo(KB kb, OccAgent agent)
    {
      // Waiting for a free target has no known end.
      return (d_target == null) ? IGoalInstance.unknownIdleStatus() : null;
    }

    /**
     * Waiting for a target to be freed may never end.
     */
    @Override
    public IProgressNote getProgress(KB kb, OccAgent agent)
    {
      return (d_target == null) ? IProgressNote.NOT_PROGRESSING : d_seeker.getProgress();
    }

    @Override
    public String toString()
    {
      return (d_target == null) ? d_goal.toString() : "Go to occupant target " + d_target.name;
    }
  }
}

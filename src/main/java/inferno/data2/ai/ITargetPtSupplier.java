package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.Tag;
import inferno.data2.TriPoint;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ITpSource;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Chooses a target point for an occupant to go to or look at, e.g. another occupant with some
 * tags, or the occupant's current trigger. The target may move: it is given as a source of points.
 */
public interface ITargetPtSupplier
    extends Serializable
{
  /**
   * @return a target for the agent, or null when none is available now.
   */
  public ITpSource getTarget(KB kb, OccAgent agent);

  /**
   * @param target a target got from {@link #getTarget} for the same agent
   * @return whether that target is still valid (e.g. the occupant followed is still in the
   *         simulation and still has the tags).
   */
  public boolean isValid(KB kb, OccAgent agent, ITpSource target);

  /**
   * The trigger (attractor) the occupant is following now.
   */
  public static final ITargetPtSupplier CURRENT_ATTRACTOR_SUPPLIER = new CurrentAttractorSupplier();

  /**
   * A moving target point: the location of another occupant.
   */
  public static final class AgentTpSource
      implements ITpSource
  {
    private static final long serialVersionUID = 1L;
    public final OccAgent agent;

    public AgentTpSource(OccAgent agent)
    {
      this.agent = agent;
    }

    @Override
    public TriPoint getTriPoint()
    {
      return agent.getLoc();
    }

    @Override
    public boolean equals(Object obj)
    {
      // Equal only for the very same agent object, matching identityHashCode in hashCode.
      return obj == this || obj instanceof AgentTpSource s && s.agent == agent;
    }

    @Override
    public int hashCode()
    {
      return 0x4c3e7a91 ^ System.identityHashCode(agent);
    }

    @Override
    public String toString()
    {
      // Reads the occupant's current name each time it is called.
      return "Occupant " + agent.getOcc().name;
    }
  }

  /**
   * The place of a trigger.
   */
  public static final class AttractorTpSource
      implements ITpSource
  {
    private static final long serialVersionUID = 1L;
    public final AttractorSim attractor;

    public AttractorTpSource(AttractorSim attractor)
    {
      this.attractor = attractor;
    }

    @Override
    public TriPoint getTriPoint()
    {
      return attractor.loc;
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj == this || obj instanceof AttractorTpSource s && s.attractor == attractor;
    }

    @Override
    public int hashCode()
    {
      // Identity hash, matching the identity comparison in equals.
      return 0x2b8f61d3 ^ System.identityHashCode(attractor);
    }

    @Override
    public String toString()
    {
      return "Trigger " + attractor.name;
    }
  }

  public static final class CurrentAttractorSupplier
      implements ITargetPtSupplier
  {
    private static final long serialVersionUID = 1L;

    private CurrentAttractorSupplier()
    {
    }

    private Object readResolve() throws ObjectStreamException
    {
      return CURRENT_ATTRACTOR_SUPPLIER;
    }

    @Override
    public ITpSource getTarget(KB kb, OccAgent agent)
    {
      AttractorSim attractor = agent.getCurrentAttractor();
      // A trigger with no location gives no target rather than a source that has no point.
      return (attractor == null || attractor.loc == null) ? null : new AttractorTpSource(attractor);
    }

    /**
     * The target stays valid while the trigger is still the occupant's current one.
     */
    @Override
    public boolean isValid(KB kb, OccAgent agent, ITpSource target)
    {
      // The target goes invalid as soon as the occupant switches to another trigger or loses its
      // trigger. Any other kind of source is never valid.
      return target instanceof AttractorTpSource s && s.attractor == agent.getCurrentAttractor();
    }

    @Override
    public String toString()
    {
      return "Current trigger";
    }
  }

  /**
   * Chooses another occupant by its tags, at random or the nearest.
   */
  public static final class BasicTaggedOccSupplier
      implements ITargetPtSupplier
  {
    private static final long serialVersionUID = 1L;

    public static enum Logic
    {
      /**
       * The occupant must have all the tags.
       */
      ALL,
      /**
       * The occupant must have at least one of the tags.
       */
      ANY;
    }

    public static enum DistancePref
    {
      RANDOM, NEAREST;
    }

    public final Set<Tag> tags;
    public final Logic logic;
    public final DistancePref distPref;

    public BasicTaggedOccSupplier(Set<Tag> tags, Logic logic, DistancePref distPref)
    {
      // An identity set in insertion order, copied so that later changes to the caller's set do
      // not reach this supplier.
      this.tags = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(tags));
      this.logic = logic;
      this.distPref = distPref;
    }

    /**
     * @return whether the agent is tagged as this supplier asks. No tags match no one.
     */
    public boolean matches(OccAgent agent)
    {
      // With no tags, ALL would otherwise match everyone.
      if (tags.isEmpty())
        return false;
      for (Tag tag : tags)
      {
        boolean tagged = agent.getOcc().hasTag(tag);
        if (tagged && logic == Logic.ANY)
          return true;
        if (!tagged && logic == Logic.ALL)
          return false;
      }
      // Reached only when the loop did not decide: ALL had every tag, ANY had none.
      return logic == Logic.ALL;
    }

    @Override
    public ITpSource getTarget(KB kb, OccAgent agent)
    {
      List<OccAgent> candidates = new ArrayList<>();
      for (OccAgent other : kb.getActiveAgents())
      {
        // Never targets the asking agent itself or an occupant that is done.
        if (other != agent && !other.isDone() && matches(other))
          candidates.add(other);
      }
      if (candidates.isEmpty())
        return null;
      OccAgent chosen;
      if (distPref == DistancePref.NEAREST)
      {
        chosen = null;
        double best = Double.POSITIVE_INFINITY;
        for (OccAgent other : candidates)
        {
          // Squared distances order the same as distances. On a tie, the first candidate in
          // active-agent order wins.
          double d = other.getPos().distanceSquared(agent.getPos());
          if (d < best)
          {
            best = d;
            chosen = other;
          }
        }
      }
      else
      {
        Random rnd = agent.newRandom(kb, 0x7a25c81ed3f9L);
        // Uniform among the candidates; candidates cannot be empty here.
        chosen = candidates.get(rnd.nextInt(candidates.size()));
      }
      return new AgentTpSource(chosen);
    }

    @Override
    public boolean isValid(KB kb, OccAgent agent, ITpSource target)
    {
      if (!(target instanceof AgentTpSource))
        return false;
      OccAgent other = ((AgentTpSource)target).agent;
      // Rechecks the tags, so a target that loses them stops being valid. Nearness is not
      // rechecked.
      return !other.isDone() && matches(other);
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj == this || obj instanceof BasicTaggedOccSupplier s && s.tags.equals(tags)
          && s.logic == logic && s.distPref == distPref;
    }

    @Override
    public int hashCode()
    {
      // Tag sets compare by Set equality, so equal suppliers hash alike.
      return 0x0e54b2d7 ^ Objects.hash(tags, logic, distPref);
    }

    @Override
    public String toString()
    {
      return "Occupants tagged " + logic + " of " + tags + " (" + distPref + ")";
    }
  }
}

package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Gives the occupant some tags, or takes them away.
 */
public class ChangeTagGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;

  public static enum Op
  {
    TAG, UNTAG;
  }

  public final Op op;
  public final Set<Tag> tags;

  public ChangeTagGoal(Op op, Collection<Tag> tags)
  {
    this.op = op;
    // The argument is copied, so later changes to it do not reach the goal. The identity set drops
    // repeated tags and keeps their order.
    this.tags = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(tags));
  }

  /**
   * @return a goal that gives the occupant the tag.
   */
  public static ChangeTagGoal tag(Tag tag)
  {
    return new ChangeTagGoal(Op.TAG, Collections.singleton(tag));
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    Occupant occ = agent.getOcc();
    // Every tag added in one step gets the same time.
    double now = kb.getCurrentSimTime();
    for (Tag tag : tags)
    {
      if (op == Op.TAG)
        occ.addTag(tag, now);
      else
        occ.removeTag(tag);
    }
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof ChangeTagGoal g && g.op == op && g.tags.equals(tags);
  }

  @Override
  public int hashCode()
  {
    int h = 0x3b71c0d5 ^ op.ordinal();
    // Identity hashes are summed, so the result does not depend on tag order.
    for (Tag tag : tags)
      h += System.identityHashCode(tag);
    return h;
  }

  @Override
  public String toString()
  {
    return op + " " + tags;
  }
}

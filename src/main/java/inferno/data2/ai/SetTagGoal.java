package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.Tag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Sets the occupant's tags to the given ones: every clearable tag it has that is not among them is
 * taken away (tags that are not clearable, such as the simulator's own, are kept), then it gets the
 * given ones.
 */
public class SetTagGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  public final Set<Tag> tags;

  public SetTagGoal(Collection<Tag> tags)
  {
    this.tags = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(tags));
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    Occupant occ = agent.getOcc();
    // The tags are copied first, because removing from the occupant's own tag collection while
    // iterating it would change it under the loop.
    for (Tag tag : new ArrayList<>(occ.getTags()))
    {
      // An empty goal set clears every clearable tag. Tags that are not clearable always stay.
      if (tag.isClearable() && !tags.contains(tag))
        occ.removeTag(tag);
    }
    double now = kb.getCurrentSimTime();
    // Adding comes after removing, so a given tag is never removed in the same apply. Every added
    // tag is stamped with the current sim time.
    for (Tag tag : tags)
      occ.addTag(tag, now);
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof SetTagGoal g && g.tags.equals(tags);
  }

  @Override
  public int hashCode()
  {
    int h = 0x0c5e9a27;
    // Summing keeps the hash independent of order.
    for (Tag tag : tags)
      h += System.identityHashCode(tag);
    return h;
  }

  @Override
  public String toString()
  {
    return "Set tags " + tags;
  }
}

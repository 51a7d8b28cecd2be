package inferno.data2.ai;

import inferno.data2.OccTarget;
import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Gives up the occupant's reservation of occupant targets: the one reserved last, or all.
 */
public class AbandonOccTargetsGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;

  public static enum Which
  {
    MOST_RECENT, ALL;
  }

  public final Which which;

  public AbandonOccTargetsGoal(Which which)
  {
    this.which = which;
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    Occupant occ = agent.getOcc();
    // The list is copied and stored back at the end, so the stored list is never changed in place.
    // Its last entry is taken as the most recent reservation.
    List<OccTarget> reserved = new ArrayList<>(occ.get(OccTargetGoal.PROP_RESERVED));
    if (which == Which.ALL)
    {
      // Every target in the model is released, not only the listed ones.
      for (OccTarget t : kb.getOccTargets().getAll())
        t.release(agent);
      reserved.clear();
    }
    else if (!reserved.isEmpty())
    {
      // If nothing is reserved, nothing is released.
      reserved.remove(reserved.size() - 1).release(agent);
    }
    occ.set(OccTargetGoal.PROP_RESERVED, reserved);
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof AbandonOccTargetsGoal g && g.which == which;
  }

  @Override
  public int hashCode()
  {
    return 0x24f7b90d ^ which.ordinal();
  }

  @Override
  public String toString()
  {
    return "Abandon occupant targets: " + which;
  }
}

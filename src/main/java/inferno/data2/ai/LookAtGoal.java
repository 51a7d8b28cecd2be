package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

/**
 * Makes the occupant look at a target (e.g. an occupant with some tags) from now on, until another
 * look goal changes it. The supplier is kept so the target can be chosen again when it is no longer
 * valid.
 */
public class LookAtGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  public final ITargetPtSupplier supplier;

  public LookAtGoal(ITargetPtSupplier supplier)
  {
    this.supplier = supplier;
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    final Occupant occupant = agent.getOcc();
    // The supplier is stored along with the target it gives now, so the target can be chosen again
    // from it once this one is no longer valid.
    occupant.lookAtSupplier = supplier;
    occupant.lookAtSource = supplier.getTarget(kb, agent);
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Goals with equal suppliers count as the same goal.
    return obj == this || obj instanceof LookAtGoal g && g.supplier.equals(supplier);
  }

  @Override
  public int hashCode()
  {
    return 0x6a0f3c19 ^ supplier.hashCode();
  }

  @Override
  public String toString()
  {
    return "Look at " + supplier;
  }
}

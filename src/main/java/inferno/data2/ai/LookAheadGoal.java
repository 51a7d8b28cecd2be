/*
 * Idle goal that, on each update, clears the occupant's look-at source and supplier and returns no
 * seek area.
 */
package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

public class LookAheadGoal
    implements IIdleGoal, Serializable
{
  private static final long serialVersionUID = 1L;

  /**
   * Every LookAheadGoal equals every other, so a fixed hash keeps hashCode consistent with equals.
   */
  @Override
  public int hashCode()
  {
    return -1240818339;
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj instanceof LookAheadGoal)
      return true;
    return false;
  }

  /**
   * Immediate, so begin returns an instance of the immediate-goal kind.
   */
  @Override
  public boolean isImmediate()
  {
    return true;
  }

  @Override
  public IIdleGoalInstance begin(KB kb, OccAgent agent)
  {
    return new LookAheadGoalInstance(this);
  }

  private static class LookAheadGoalInstance
      implements IImmediateGoalInstance
  {
    private static final long serialVersionUID = 1L;
    public final LookAheadGoal goal;

    public LookAheadGoalInstance(LookAheadGoal goal)
    {
      this.goal = goal;
    }

    @Override
    public IIdleGoal getGoal()
    {
      return goal;
    }

    @Override
    public ISeekArea update(KB kb, OccAgent occ)
    {
      final Occupant occupant = occ.getOcc();
      occupant.lookAtSource = null;
      occupant.lookAtSupplier = null;
      return null;
    }
  }
}

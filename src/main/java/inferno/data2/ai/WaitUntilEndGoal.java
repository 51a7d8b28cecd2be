package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;

/**
 * Waits until the end of the simulation: never reached, and never progressing, so the simulation
 * may end while the occupant waits.
 */
public class WaitUntilEndGoal
    implements IIdleGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  public final WaitMode mode;

  public WaitUntilEndGoal(WaitMode mode)
  {
    this.mode = mode;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public IIdleGoalInstance begin(KB kb, OccAgent agent)
  {
    // The infinite end time makes the instance never reached and never progressing.
    return new WaitGoalInstance(this, mode, Double.POSITIVE_INFINITY);
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof WaitUntilEndGoal g && g.mode == mode;
  }

  @Override
  public int hashCode()
  {
    // An enum's hashCode is its identity hash, so this hash can differ between runs. A null mode
    // throws.
    return 0x71e0a4b3 ^ mode.hashCode();
  }

  @Override
  public String toString()
  {
    return "Wait until end";
  }
}

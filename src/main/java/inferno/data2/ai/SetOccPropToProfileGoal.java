package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import inferno.sim.OccProfileSim;

/**
 * Gives one property of the occupant back the value of its profile, undoing a
 * {@link SetOccPropGoal}.
 */
public class SetOccPropToProfileGoal<T>
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  /**
   * This salt differs from the other goals' salts, which keeps their random streams apart.
   */
  private static final long s_seedSalt = 0x0b7d4e91a2f3L;
  public final OccProfileSim.IOccProp<T> prop;

  public SetOccPropToProfileGoal(OccProfileSim.IOccProp<T> prop)
  {
    this.prop = prop;
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    Occupant occ = agent.getOcc();
    // Only prop is re-applied from the parent profile, using the occupant's seed. The occupant's
    // other properties are left as they are.
    occ.parentProfile.applyToOcc(occ, agent.newRandom(kb, s_seedSalt), occ.rseed, prop, kb);
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Identity on prop, which matches the identity hash below.
    return obj == this || obj instanceof SetOccPropToProfileGoal<?> g && g.prop == prop;
  }

  @Override
  public int hashCode()
  {
    return 0x3f90c27d ^ System.identityHashCode(prop);
  }

  @Override
  public String toString()
  {
    return "Revert " + prop + " to profile";
  }
}

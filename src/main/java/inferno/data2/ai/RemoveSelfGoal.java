package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.PredefTag;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.ObjectStreamException;

/**
 * Removes the occupant from the simulation, marked with the {@link PredefTag#REMOVED} tag: it is
 * done from now on, and the simulation takes it out.
 */
public class RemoveSelfGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  public static final RemoveSelfGoal INSTANCE = new RemoveSelfGoal();

  private RemoveSelfGoal()
  {
  }

  /**
   * Deserialization returns the one shared instance.
   */
  private Object readResolve() throws ObjectStreamException
  {
    return INSTANCE;
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    double now = kb.getCurrentSimTime();
    Occupant occ = agent.getOcc();
    // The tag and the done mark carry the same sim time.
    occ.addTag(kb.getPredefTag(PredefTag.REMOVED), now);
    occ.setDone(now);
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    // Every RemoveSelfGoal is equal, which matches the constant hash.
    return obj instanceof RemoveSelfGoal;
  }

  @Override
  public int hashCode()
  {
    return 0x1e9d2f6a;
  }

  @Override
  public String toString()
  {
    return "Remove occupant";
  }
}

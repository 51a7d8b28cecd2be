package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Takes away the triggers this occupant created from the given templates.
 */
public class DestroyAttractorGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  public final List<AttractorSim> attractors;

  public DestroyAttractorGoal(List<AttractorSim> attractors)
  {
    this.attractors = Collections.unmodifiableList(new ArrayList<>(attractors));
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    Occupant occ = agent.getOcc();
    // The stored list is copied; the trimmed copy is set back at the end.
    List<AttractorSim> created = new ArrayList<>(occ.get(CreateAttractorGoal.PROP_CREATED));
    for (Iterator<AttractorSim> it = created.iterator(); it.hasNext();)
    {
      AttractorSim attractor = it.next();
      // Triggers match by template. Every trigger this occupant made from a listed template goes,
      // including several from repeated creations. Triggers made by other occupants are untouched.
      if (attractors.contains(attractor.template))
      {
        // Removal from the simulation and from the list happen together, keeping the two in step.
        kb.removeAttractor(attractor);
        it.remove();
      }
    }
    occ.set(CreateAttractorGoal.PROP_CREATED, created);
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof DestroyAttractorGoal g && g.attractors.equals(attractors);
  }

  @Override
  public int hashCode()
  {
    return 0x50c2e7a4 ^ attractors.hashCode();
  }

  @Override
  public String toString()
  {
    return "Destroy triggers " + attractors;
  }
}

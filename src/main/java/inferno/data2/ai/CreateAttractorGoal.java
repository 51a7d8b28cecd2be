package inferno.data2.ai;

import inferno.data2.AttractorSim;
import inferno.data2.Occupant;
import inferno.data2.TriPoint;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import thunderheadeng.util.IPropertySet;

/**
 * Creates triggers from trigger templates, placed at the occupant or at a fixed place. The
 * occupant remembers what it created, so a {@link DestroyAttractorGoal} can take them away again.
 */
public class CreateAttractorGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;

  /**
   * The triggers an occupant has created and not destroyed (kept with the occupant).
   */
  static final IPropertySet.Prop<List<AttractorSim>> PROP_CREATED = new IPropertySet.Prop<>(
      "CreateAttractorGoal.CREATED", Collections.<AttractorSim>emptyList());

  /**
   * In the same order as the model's location modes.
   */
  public static enum LocationMode
  {
    /**
     * At the occupant (the place it is at when the triggers are created).
     */
    FOLLOW_OCC,
    /**
     * At the occupant's current location.
     */
    CURRENT_LOCATION,
    /**
     * At a fixed place.
     */
    FIXED_LOCATION;
  }

  public final List<AttractorSim> attractors;
  public final LocationMode locationMode;
  /**
   * For FIXED_LOCATION, the place.
   */
  public final TriPoint fixedLocation;

  public CreateAttractorGoal(List<AttractorSim> attractors, LocationMode locationMode, TriPoint fixedLocation)
  {
    this.attractors = Collections.unmodifiableList(new ArrayList<>(attractors));
    this.locationMode = locationMode;
    this.fixedLocation = fixedLocation;
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    // FOLLOW_OCC and CURRENT_LOCATION both use the occupant's place at the time of the call.
    TriPoint loc = (locationMode == LocationMode.FIXED_LOCATION) ? fixedLocation : agent.getLoc();
    // With no place, or a place with no triangle, nothing is created and the stored list stays as
    // it was.
    if (loc == null || loc.tri == null)
      return null;
    Occupant occ = agent.getOcc();
    List<AttractorSim> created = new ArrayList<>(occ.get(PROP_CREATED));
    double now = kb.getCurrentSimTime();
    for (AttractorSim template : attractors)
    {
      // Null templates are skipped.
      if (template == null)
        continue;
      AttractorSim attractor = template.instantiate(loc, now);
      // Each trigger is registered with the simulation and remembered with the occupant, so
      // DestroyAttractorGoal can remove it from both.
      kb.addCreatedAttractor(attractor);
      created.add(attractor);
    }
    occ.set(PROP_CREATED, created);
    return null;
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof CreateAttractorGoal g && g.attractors.equals(attractors)
        && g.locationMode == locationMode && Objects.equals(g.fixedLocation, fixedLocation);
  }

  @Override
  public int hashCode()
  {
    // The ordinal is hashed, not the enum, so the hash does not rest on the enum's identity hash.
    return 0x1a6d3f8b ^ Objects.hash(attractors, locationMode.ordinal(), fixedLocation);
  }

  @Override
  public String toString()
  {
    return "Create triggers " + attractors;
  }
}

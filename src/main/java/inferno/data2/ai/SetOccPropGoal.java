package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

/**
 * Sets one profile property of the occupant to a value (as the profile would give it).
 */
public class SetOccPropGoal<T>
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  /**
   * A salt that differs from the other goals' salts keeps this goal's random draws apart from
   * theirs.
   */
  private static final long s_seedSalt = 0x6e2b95a0d4c7L;
  public final OccProfileSim.IOccProp<? extends T> prop;
  public final T value;

  /**
   * @param value the value for the property (of the property's type)
   */
  public SetOccPropGoal(OccProfileSim.IOccProp<? extends T> prop, T value)
  {
    this.prop = prop;
    this.value = value;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    Occupant occ = agent.getOcc();
    // This unchecked cast lets value be passed to a property typed by a subtype of T. It is
    // correct only while value really has the property's type.
    OccProfileSim.IOccProp<Object> p = (OccProfileSim.IOccProp<Object>)prop;
    p.applyToOcc.apply(agent.newRandom(kb, s_seedSalt), p, value, occ, occ.rseed, kb);
    return null;
  }

  @SuppressWarnings("unchecked")
  @Override
  public <U> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors,
      OccProfileSim.IOccProp<U> p, Consumer<? super U> result)
  {
    // Only this goal's own property is reported, matched by identity. An immediate goal leads to
    // no further behaviours, so visitedBehaviors is not used.
    if (p == prop)
      result.accept((U)value);
  }

  @Override
  public boolean equals(Object obj)
  {
    // prop is compared by identity and value by equals, which matches hashCode.
    return obj == this || obj instanceof SetOccPropGoal<?> g && g.prop == prop && Objects.equals(g.value, value);
  }

  @Override
  public int hashCode()
  {
    return 0x15c8f3e6 ^ System.identityHashCode(prop) ^ Objects.hashCode(value);
  }

  @Override
  public String toString()
  {
    return "Set " + prop + " to " + value;
  }
}

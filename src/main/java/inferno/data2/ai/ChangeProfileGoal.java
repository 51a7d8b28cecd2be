package inferno.data2.ai;

import inferno.data2.Occupant;
import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Random;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.util.stat.IUrn;

/**
 * Gives the occupant another profile, drawn from weighted choices: the properties the filter
 * accepts take the new profile's values.
 */
public class ChangeProfileGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  /**
   * Salt for the agent's random source. Changing it changes which profile and which values each
   * agent draws.
   */
  private static final long s_seedSalt = 0x1d3a7c5e90b2L;

  /**
   * The profile properties that may change on an occupant during the simulation. The initial
   * orientation only counts when the occupant is placed, so it is left out.
   */
  public static final Predicate<OccProfileSim.IOccProp<?>> UI_PROP_FILTER = new UiPropFilter();

  public final Predicate<OccProfileSim.IOccProp<?>> propFilter;
  public final IUrn<OccProfileSim> profiles;

  public ChangeProfileGoal(Predicate<OccProfileSim.IOccProp<?>> propFilter, IUrn<OccProfileSim> profiles)
  {
    this.propFilter = propFilter;
    this.profiles = profiles;
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    // One random source serves both the choice of profile and the values applied from it. The
    // profile is drawn first, so reordering the two changes the results.
    Random rnd = agent.newRandom(kb, s_seedSalt);
    OccProfileSim profile = profiles.getValue(rnd);
    Occupant occ = agent.getOcc();
    // Only properties the filter accepts take the new profile's values.
    profile.applyToOcc(occ, rnd, occ.rseed, propFilter, kb);
    // The parent profile is set whatever the filter lets through.
    occ.parentProfile = profile;
    return null;
  }

  @Override
  public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors,
      Consumer<? super OccProfileSim> allUsedProfiles)
  {
    // Every possible profile counts, whatever the filter.
    profiles.getWeights().keySet().forEach(allUsedProfiles);
  }

  @Override
  public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors,
      OccProfileSim.IOccProp<T> prop, Consumer<? super T> result)
  {
    // A property the filter rejects is never changed by this goal, so it yields no future values.
    if (!propFilter.test(prop))
      return;
    for (OccProfileSim profile : profiles.getWeights().keySet())
      result.accept(profile.getProp(prop));
  }

  @Override
  public boolean equals(Object obj)
  {
    return obj == this || obj instanceof ChangeProfileGoal g && g.propFilter.equals(propFilter)
        && g.profiles.getWeights().equals(profiles.getWeights());
  }

  @Override
  public int hashCode()
  {
    // The filter is left out of the hash. Equal goals still hash alike, since their weights are
    // equal.
    return 0x79b0e4c2 ^ profiles.getWeights().hashCode();
  }

  @Override
  public String toString()
  {
    return "Change profile to " + profiles.getWeights().keySet();
  }

  private static final class UiPropFilter
      implements Predicate<OccProfileSim.IOccProp<?>>, Serializable
  {
    private static final long serialVersionUID = 1L;

    /**
     * Keeps UI_PROP_FILTER a single instance after deserialization. The class does not override
     * equals, so goals read back would otherwise not equal ones built with the constant.
     */
    private Object readResolve() throws ObjectStreamException
    {
      return UI_PROP_FILTER;
    }

    @Override
    public boolean test(OccProfileSim.IOccProp<?> prop)
    {
      // The initial orientation is excluded because it only counts when the occupant is placed.
      return prop.canApply() && prop != OccProfileSim.PROP_INIT_ORIENT;
    }
  }
}

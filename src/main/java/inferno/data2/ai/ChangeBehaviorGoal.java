package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Collections;
import java.util.Set;
import java.util.function.Consumer;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.stat.IUrn;

/**
 * Switches the occupant to another behavior, drawn from weighted choices. The occupant goes on
 * with the first goal of the new behavior.
 */
public class ChangeBehaviorGoal
    extends AImmediateGoal
{
  private static final long serialVersionUID = 1L;
  /**
   * Salt for the agent's random source. Changing it changes which behavior each agent draws.
   */
  private static final long s_seedSalt = 0x48c1f2a9e735L;
  public final IUrn<BehaviorSim> behaviors;

  public ChangeBehaviorGoal(IUrn<BehaviorSim> behaviors)
  {
    this.behaviors = behaviors;
  }

  /**
   * @return every behavior this goal might switch to, in the order of the choices.
   */
  public Set<BehaviorSim> getAllTargetBehaviors()
  {
    // An identity set drops repeated behaviors and keeps the order of the weight keys.
    Set<BehaviorSim> result = new LinkedIdentityHashSet<>();
    result.addAll(behaviors.getWeights().keySet());
    return Collections.unmodifiableSet(result);
  }

  @Override
  protected ISeekArea apply(KB kb, OccAgent agent)
  {
    BehaviorSim behavior = behaviors.getValue(agent.newRandom(kb, s_seedSalt));
    agent.changeBehavior(kb, behavior);
    return null;
  }

  @Override
  public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors,
      Consumer<? super OccProfileSim> allUsedProfiles)
  {
    // Every possible target behavior is walked, not one drawn, because the draw happens only when
    // the goal runs. The visited set is passed on to each behavior.
    for (BehaviorSim behavior : getAllTargetBehaviors())
      behavior.getReferencedProfiles(visitedBehaviors, allUsedProfiles);
  }

  @Override
  public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors,
      OccProfileSim.IOccProp<T> prop, Consumer<? super T> result)
  {
    for (BehaviorSim behavior : getAllTargetBehaviors())
      behavior.getFutureProfileValues(visitedBehaviors, prop, result);
  }

  @Override
  public boolean equals(Object obj)
  {
    // Equality rests on the weights alone. hashCode hashes the same map.
    return obj == this || obj instanceof ChangeBehaviorGoal g && g.behaviors.getWeights().equals(behaviors.getWeights());
  }

  @Override
  public int hashCode()
  {
    return 0x2a6e8d13 ^ behaviors.getWeights().hashCode();
  }

  @Override
  public String toString()
  {
    StringBuilder sb = new StringBuilder("Change behavior to ");
    boolean first = true;
    for (BehaviorSim b : behaviors.getWeights().keySet())
    {
      if (!first)
        sb.append(", ");
      sb.append(b.name);
      first = false;
    }
    return sb.toString();
  }
}

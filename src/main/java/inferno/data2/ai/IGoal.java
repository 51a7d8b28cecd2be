package inferno.data2.ai;

import inferno.sim.BehaviorSim;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.OccProfileSim;

import java.util.Set;
import java.util.function.Consumer;

/**
 * One step of an occupant's behavior. A goal is shared by every occupant whose behavior holds it
 * (equal goals are even shared between behaviors), so it keeps no per-occupant state: each
 * occupant that reaches the goal gets its own {@link IGoalInstance} from {@link #begin}.
 * <p>
 * Goals come in three kinds: seek goals ({@link ISeekGoal}) move the occupant somewhere, idle goals
 * ({@link IIdleGoal}) keep it where it is for a while, and immediate goals ({@link #isImmediate()}
 * true, whose instances are {@link IImmediateGoalInstance}s) do their work in one call and take no
 * simulation time.
 */
public interface IGoal
{
  /**
   * @return true if the goal does its work at once, in the first {@link IGoalInstance#update} call
   *         of its instance, after which the occupant goes straight on to its next goal in the
   *         same time step.
   */
  public boolean isImmediate();

  /**
   * Starts the goal for one occupant.
   */
  public IGoalInstance begin(KB kb, OccAgent agent);

  /**
   * Passes every profile this goal might give an occupant to allUsedProfiles, following other
   * behaviors this goal might switch to (through {@link BehaviorSim#getReferencedProfiles}).
   */
  public default void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors,
      Consumer<? super OccProfileSim> allUsedProfiles)
  {
  }

  /**
   * Passes every value of prop that this goal might set on an occupant to result, following other
   * behaviors this goal might switch to.
   */
  public default <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors,
      OccProfileSim.IOccProp<T> prop, Consumer<? super T> result)
  {
  }
}

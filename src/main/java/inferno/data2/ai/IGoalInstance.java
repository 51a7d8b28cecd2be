package inferno.data2.ai;

import inferno.data2.seekarea.ISeekArea;
import inferno.data2.seekarea.PointSeekArea;
import inferno.data2.seekarea.RoomSeekArea;
import inferno.sim.DoorQueue;
import inferno.sim.KB;
import inferno.sim.OccAgent;
import inferno.sim.steering.ISteeringBehavior;

import java.io.Serializable;
import java.util.Collections;

/**
 * The state of one goal for one occupant, made by {@link IGoal#begin}. Instances are saved with
 * the occupant in simulation snapshots, so they are Serializable.
 * <p>
 * The simulator drives the current instance of each occupant like this, once per time step:
 * <ol>
 * <li>{@link #preMove} before the occupant moves (changes decided in the previous
 * {@link #update} are applied here);</li>
 * <li>if there is no steering behavior yet or {@link #needsNewSteeringBehavior} is true, the old
 * behavior is closed and {@link #generateSteeringBehavior} gives the one that moves the occupant
 * this step ({@link #doorCrossed} is called for each door it crosses, {@link #processLost} when
 * its steering finds no way on);</li>
 * <li>{@link #update} after the move: a non-null result replaces the area the occupant keeps to
 * when idle (the goals read it back with {@code OccAgent.getIdleArea()});</li>
 * <li>once {@link #isReached} is true, {@link #end} (a non-null result again replaces that area)
 * and the occupant goes on to its next goal.</li>
 * </ol>
 * Immediate goals ({@link IImmediateGoalInstance}) only get {@link #update} and then {@link #end},
 * in the step they are started. When a goal ends the occupant goes on with the next goal of its
 * current behavior (a {@link ChangeBehaviorGoal} makes that the first goal of another behavior);
 * an occupant that is done (exited or removed) is taken out of the simulation.
 */
public interface IGoalInstance
    extends Serializable
{
  /**
   * @return the goal this instance was begun from.
   */
  public IGoal getGoal();

  /**
   * Called once per time step after the occupant moved (immediate goals: once, to do their work).
   * 
   * @return the area the occupant should keep to from now on, or null to keep the current one.
   */
  public ISeekArea update(KB kb, OccAgent agent);

  /**
   * @return true once the goal is done and the occupant may go on to its next goal.
   */
  public boolean isReached(KB kb, OccAgent agent);

  /**
   * Called once when the goal is left, because it was reached or because the occupant's behavior
   * was changed.
   * 
   * @return the area the occupant should keep to after this goal, or null to keep the current one.
   */
  public ISeekArea end(KB kb, OccAgent agent);

  /**
   * @return the area the occupant is heading for (or keeps to) for this goal, or null if it has
   *         none just now.
   */
  public ISeekArea getSeekArea(KB kb, OccAgent agent);

  /**
   * @return true if the steering behavior made by {@link #generateSteeringBehavior} no longer fits
   *         and a new one must be made.
   */
  public boolean needsNewSteeringBehavior(KB kb, OccAgent agent);

  /**
   * @return the steering behavior that moves the occupant for this goal now.
   */
  public ISteeringBehavior generateSteeringBehavior(KB kb, OccAgent agent);

  /**
   * Called before the occupant moves in each time step of length dt.
   */
  public default void preMove(KB kb, OccAgent agent, double dt)
  {
  }

  /**
   * @return null while the occupant moves towards a target, otherwise how long it idles:
   *         {@link #unknownIdleStatus()} or {@link #idleUntil(double)}.
   */
  public default IdleInfo getIdleInfo(KB kb, OccAgent agent)
  {
    // Null means moving. For Auto event times, that makes the event happen now.
    return null;
  }

  /**
   * @return whether the occupant can still finish this goal: {@link IProgressNote#PROGRESSING}, or
   *         {@link IProgressNote#NOT_PROGRESSING} if it waits for something that may never happen.
   */
  public default IProgressNote getProgress(KB kb, OccAgent agent)
  {
    // Only instances that can wait forever override this. A wrong PROGRESSING can keep the
    // simulation from finding that occupants are stuck.
    return IProgressNote.PROGRESSING;
  }

  /**
   * Called when the occupant crosses a door.
   */
  public default void doorCrossed(OccAgent agent, DoorQueue door)
  {
  }

  /**
   * Called when the occupant's steering finds no way to its target.
   */
  public default void processLost(KB kb, OccAgent agent)
  {
  }

  /**
   * @return true if the occupant's behavior may be changed (by a trigger or a script) while this
   *         goal runs.
   */
  public default boolean canInterrupt(KB kb, OccAgent agent)
  {
    // Override to return false for goals that must not be cut short.
    return true;
  }

  /**
   * How long an idling occupant will stay idle.
   */
  public static final class IdleInfo
      implements Serializable
  {
    private static final long serialVersionUID = 1L;
    /**
     * Shared: every unknown-end status is this one object.
     */
    private static final IdleInfo s_unknown = new IdleInfo(Double.NaN);

    /**
     * Sim time at which the idling ends, NaN if that is not known.
     */
    public final double endTime;

    /**
     * Private, so instances come only from unknownIdleStatus and idleUntil.
     */
    private IdleInfo(double endTime)
    {
      this.endTime = endTime;
    }

    public boolean isEndKnown()
    {
      return !Double.isNaN(endTime);
    }

    @Override
    public String toString()
    {
      return isEndKnown() ? "idle until " + endTime : "idle";
    }
  }

  /**
   * @return idle info for an occupant that idles with no known end.
   */
  public static IdleInfo unknownIdleStatus()
  {
    return IdleInfo.s_unknown;
  }

  /**
   * @return idle info for an occupant that idles until the given sim time.
   */
  public static IdleInfo idleUntil(double endTime)
  {
    // NaN maps to the shared unknown status, so isEndKnown stays consistent.
    return Double.isNaN(endTime) ? IdleInfo.s_unknown : new IdleInfo(endTime);
  }

  /**
   * @return a small area around the occupant's current location, to stand at.
   */
  public static ISeekArea getCurrentAreaAsPoint(KB kb, OccAgent agent)
  {
    return new PointSeekArea(agent.getLoc(), 1.0, 0);
  }

  /**
   * @return the room the occupant is in now, to idle in.
   */
  public static ISeekArea getCurrentAreaAsRoom(KB kb, OccAgent agent)
  {
    // Uses curNode as it stands, even if it is a door, stair or ramp.
    return new RoomSeekArea(Collections.singleton(agent.getOcc().curNode));
  }
}

package inferno.data2.ai;

/**
 * The per-occupant state of an {@link ISeekGoal}.
 */
public interface ISeekGoalInstance
    extends IGoalInstance
{
  /**
   * Narrows the return type to the seek goal that made this instance.
   */
  @Override
  public ISeekGoal getGoal();
}

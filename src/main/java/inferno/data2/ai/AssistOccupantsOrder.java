package inferno.data2.ai;

/**
 * Assist occupants in the order that they are listed in the occupant scenario
 * 
 * 
 */
@Deprecated
public enum AssistOccupantsOrder
{
  /**
   * Assistants will assist teams in the order they appear on the assist team list
   */
  INPUT_PREFERENCE,

  /**
   * Assistants will assist teams with their closest representative
   */
  DISTANCE,
}

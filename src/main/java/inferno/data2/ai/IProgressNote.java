package inferno.data2.ai;

import java.io.Serializable;

/**
 * Says whether an occupant (or an occupant source) is getting on with its work. The simulation
 * uses it to find when nothing can change any more: when no occupant and no source is
 * progressing, the occupants left are stuck.
 */
public interface IProgressNote
    extends Serializable
{
  /**
   * Will finish, given time.
   */
  public static final IProgressNote PROGRESSING = Basic.PROGRESSING;
  /**
   * Waits for something that may never happen (e.g. the end of the simulation, or assistance).
   */
  public static final IProgressNote NOT_PROGRESSING = Basic.NOT_PROGRESSING;

  /**
   * False means the holder waits on something that may never happen.
   */
  public boolean isProgressing();

  public static enum Basic
      implements IProgressNote
  {
    /**
     * Enum constants are singletons even after deserialization, so the notes can be compared by
     * identity.
     */
    PROGRESSING(true), NOT_PROGRESSING(false);

    private final boolean d_progressing;

    private Basic(boolean progressing)
    {
      d_progressing = progressing;
    }

    @Override
    public boolean isProgressing()
    {
      return d_progressing;
    }
  }
}

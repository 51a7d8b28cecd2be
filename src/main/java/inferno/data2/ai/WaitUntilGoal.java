package inferno.data2.ai;

import common.data.WaitMode;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Objects;

/**
 * Waits until a sim time given by an event time (a fixed or random time, the next of a list of
 * times, or the next time of a periodic schedule). A time already past ends the wait at once.
 */
public class WaitUntilGoal
    implements IIdleGoal, Serializable
{
  private static final long serialVersionUID = 1L;
  private static final long s_seedSalt = 0x2f6b93d1c04eL;
  public final WaitMode mode;
  public final IEventTime time;

  public WaitUntilGoal(WaitMode mode, IEventTime time)
  {
    this.mode = mode;
    this.time = time;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  @Override
  public IIdleGoalInstance begin(KB kb, OccAgent agent)
  {
    // The end time is drawn once, when the instance begins. Each begin draws again with a fresh
    // random, so a random time can differ between instances.
    double endTime = time.getTime(kb, agent, agent.newRandom(kb, s_seedSalt));
    return new WaitGoalInstance(this, mode, endTime);
  }

  @Override
  public boolean equals(Object obj)
  {
    // Two goals compare equal only if the IEventTime implementations define equals.
    return obj == this || obj instanceof WaitUntilGoal g && g.mode == mode && g.time.equals(time);
  }

  @Override
  public int hashCode()
  {
    // Objects.hash tolerates a null mode or time.
    return 0x5d2c7e01 ^ Objects.hash(mode, time);
  }

  @Override
  public String toString()
  {
    return "Wait until: " + time;
  }
}

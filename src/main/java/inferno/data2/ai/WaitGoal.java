/*
 * Idle goal that makes an occupant wait for a duration drawn from a distribution, or for a fixed
 * number of seconds. begin draws the duration and hands the instance the absolute sim time at
 * which the wait ends.
 */
package inferno.data2.ai;

import common.data.WaitMode;

import inferno.data2.Occupant;
import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;

public class WaitGoal
    implements IIdleGoal, Serializable
{
  static final long serialVersionUID = 1L;
  private final static long s_delaySeed = 275670542901161L;
  public final IDistributedVal<UnitDouble> time;
  public final WaitMode mode;

  public WaitGoal(WaitMode mode, double seconds)
  {
    this(mode, new ConstantCurve<UnitDouble>(new UnitDouble(seconds, SI.SECOND)));
  }

  public WaitGoal(WaitMode mode, IDistributedVal<UnitDouble> timeDistribution)
  {
    time = timeDistribution;
    this.mode = mode;
  }

  @Override
  public int hashCode()
  {
    // Hashes the same fields that equals compares, so equal goals hash alike.
    return 54521850 + Objects.hash(time, mode);
  }

  @Override
  public boolean equals(Object obj)
  {
    if (obj == this)
      return true;
    if (!(obj instanceof WaitGoal))
      return false;
    WaitGoal wg = (WaitGoal) obj;
    return time.equals(wg.time) && mode == wg.mode;
  }

  @Override
  public boolean isImmediate()
  {
    return false;
  }

  public double getWaitTime(KB kb, Occupant occ)
  {
    Random rnd = new Random();
    // Seeds from the occupant's seed, a fixed mask and the sim time truncated to whole seconds, so
    // the same occupant starting a wait within the same second gets the same random stream.
    rnd.setSeed(occ.rseed ^ 0xfab88cc8dfa9L ^ (long) kb.getCurrentSimTime());
    return time.getValue(rnd).get(SI.SECOND);
  }

  @Override
  public IIdleGoalInstance begin(KB kb, OccAgent agent)
  {
    double time = getWaitTime(kb, agent.getOcc());
    // The end time is absolute: a 5 s draw at sim time 12 gives 17.
    return new WaitGoalInstance(this, mode, kb.getCurrentSimTime() + time);
  }
}

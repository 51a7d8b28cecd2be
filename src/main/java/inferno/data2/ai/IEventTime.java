package inferno.data2.ai;

import inferno.sim.KB;
import inferno.sim.OccAgent;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * When an occupant does something: the sim time of an event for one occupant, e.g. the end of a
 * wait-until or the moment it considers a trigger. Made from the model's time settings.
 */
public interface IEventTime
    extends Serializable
{
  /**
   * @param rnd source of the random draws of distributed times
   * @return the sim time (s) of the event for the agent, asked at the current sim time. A time not
   *         after the current one means "now".
   */
  public double getTime(KB kb, OccAgent agent, Random rnd);

  /**
   * Distributed values carry units; the draw is converted to seconds.
   */
  private static double draw(IDistributedVal<UnitDouble> val, Random rnd)
  {
    return val.getValue(rnd).get(SI.SECOND);
  }

  /**
   * Chosen from what the occupant does: when it moves the event is now; when it idles until a known
   * time, the event is at a random time before that idle period is over; when it idles with no
   * known end, that period is taken to last the default idle time ({@code Param.attr_default_idle_time}).
   */
  public static final class Auto
      implements IEventTime
  {
    private static final long serialVersionUID = 1L;
    /**
     * Stateless; readResolve keeps this the only instance.
     */
    public static final Auto INSTANCE = new Auto();

    private Auto()
    {
    }

    private Object readResolve() throws ObjectStreamException
    {
      return INSTANCE;
    }

    @Override
    public double getTime(KB kb, OccAgent agent, Random rnd)
    {
      double now = kb.getCurrentSimTime();
      IGoalInstance ginst = agent.getCurrentGoalInstance(kb);
      IGoalInstance.IdleInfo idle = (ginst == null) ? null : ginst.getIdleInfo(kb, agent);
      // NaN endTime (unknown end) fails this test and falls through to the default idle time.
      if (idle == null || idle.endTime <= now)
        return now;
      double end = idle.isEndKnown() ? idle.endTime : now + kb.getParams().attr_default_idle_time;
      // Uniform in [now, end). For example, now = 100, end = 160 and a draw of 0.25 give 115.
      return now + rnd.nextDouble() * (end - now);
    }

    @Override
    public String toString()
    {
      return "Auto";
    }
  }

  /**
   * A random delay after the current time.
   */
  public static final class Delay
      implements IEventTime
  {
    private static final long serialVersionUID = 1L;
    public final IDistributedVal<UnitDouble> delay;

    public Delay(IDistributedVal<UnitDouble> delay)
    {
      this.delay = delay;
    }

    @Override
    public double getTime(KB kb, OccAgent agent, Random rnd)
    {
      // A negative draw is clamped to 0, so the event is never before now.
      return kb.getCurrentSimTime() + Math.max(0, draw(delay, rnd));
    }

    @Override
    public boolean equals(Object obj)
    {
      // The XOR constant in hashCode keeps the different kinds with equal fields from hashing
      // alike.
      return obj == this || obj instanceof Delay d && d.delay.equals(delay);
    }

    @Override
    public int hashCode()
    {
      return 0x2d81f3a6 ^ delay.hashCode();
    }

    @Override
    public String toString()
    {
      return "Delay: " + delay;
    }
  }

  /**
   * A (random) absolute sim time.
   */
  public static final class Time
      implements IEventTime
  {
    private static final long serialVersionUID = 1L;
    public final IDistributedVal<UnitDouble> time;

    public Time(IDistributedVal<UnitDouble> time)
    {
      this.time = time;
    }

    @Override
    public double getTime(KB kb, OccAgent agent, Random rnd)
    {
      // A drawn time in the past is allowed; callers take it as "now".
      return draw(time, rnd);
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj == this || obj instanceof Time t && t.time.equals(time);
    }

    @Override
    public int hashCode()
    {
      return 0x6f1d0b47 ^ time.hashCode();
    }

    @Override
    public String toString()
    {
      return "Time: " + time;
    }
  }

  /**
   * The next of a list of (random) absolute sim times that is not before the current time; the
   * last of them when all are past.
   */
  public static final class Listed
      implements IEventTime
  {
    private static final long serialVersionUID = 1L;
    public final List<IDistributedVal<UnitDouble>> times;

    public Listed(List<? extends IDistributedVal<UnitDouble>> times)
    {
      // Copied and made unmodifiable, so later changes to the caller's list do not reach this
      // object.
      this.times = Collections.unmodifiableList(new ArrayList<>(times));
    }

    @Override
    public double getTime(KB kb, OccAgent agent, Random rnd)
    {
      // Each call draws every time afresh, so two calls can give different results.
      double now = kb.getCurrentSimTime();
      double next = Double.POSITIVE_INFINITY;
      // Starting at now makes an empty list give now.
      double last = now;
      for (IDistributedVal<UnitDouble> val : times)
      {
        double t = draw(val, rnd);
        if (t >= now)
          next = Math.min(next, t);
        else
          last = Math.max(last, t);
      }
      return (next < Double.POSITIVE_INFINITY) ? next : last;
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj == this || obj instanceof Listed l && l.times.equals(times);
    }

    @Override
    public int hashCode()
    {
      return 0x1b90c6e5 ^ times.hashCode();
    }

    @Override
    public String toString()
    {
      return "Listed: " + times;
    }
  }

  /**
   * The next time of a periodic schedule: the (random) initial time, then every (random) interval
   * after it.
   */
  public static final class Cycled
      implements IEventTime
  {
    private static final long serialVersionUID = 1L;
    public final IDistributedVal<UnitDouble> initialTime;
    public final IDistributedVal<UnitDouble> interval;

    public Cycled(IDistributedVal<UnitDouble> initialTime, IDistributedVal<UnitDouble> interval)
    {
      this.initialTime = initialTime;
      this.interval = interval;
    }

    @Override
    public double getTime(KB kb, OccAgent agent, Random rnd)
    {
      double now = kb.getCurrentSimTime();
      double t0 = draw(initialTime, rnd);
      double dt = draw(interval, rnd);
      // A zero, negative or NaN interval cannot cycle, so t0 is returned, which lies in the past
      // and means "now". When now falls exactly on a cycle, ceil returns now itself: t0 = 10, dt =
      // 30 and now = 40 give 40.
      if (t0 >= now || !(dt > 0))
        return t0;
      // For example, t0 = 10, dt = 30 and now = 45 give the next time 70.
      return t0 + Math.ceil((now - t0) / dt) * dt;
    }

    @Override
    public boolean equals(Object obj)
    {
      return obj == this
          || obj instanceof Cycled c && c.initialTime.equals(initialTime) && c.interval.equals(interval);
    }

    @Override
    public int hashCode()
    {
      return 0x3ac5e219 ^ Objects.hash(initialTime, interval);
    }

    @Override
    public String toString()
    {
      return "Cycled: " + initialTime + ", " + interval;
    }
  }
}

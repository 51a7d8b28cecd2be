package merlin.data.egress.scripting;

import inferno.data2.ai.IEventTime;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * The time a Wait Until action (or a trigger) waits for: one given time, the next time of a list,
 * or the next time of a periodic schedule. Times are simulation times and may be distributed.
 */
public interface IWaitUntilSrc extends Serializable
{
	/** The interval a schedule gets when it is made from a source without one. */
	public static final UnitDouble DEF_INTERVAL = new UnitDouble(60.0, SI.SECOND);

	/**
	 * The same wait as the simulator's event time.
	 */
	public IEventTime toSim();

	/**
	 * The nearest single-time source: the first time of a list, the start of a schedule.
	 */
	public SimpleWaitUntilSrc convertToSimple();

	/**
	 * The nearest list source.
	 */
	public ListedWaitUntilSrc convertToList();

	/**
	 * The nearest periodic source.
	 */
	public CycledWaitUntilSrc convertToIntervals();

	/**
	 * Time zero, used when a list is empty.
	 */
	private static ICurve zero()
	{
		return new ConstantCurve(new UnitDouble(0.0, SI.SECOND));
	}

	/**
	 * Wait until one (distributed) time.
	 */
	public static class SimpleWaitUntilSrc implements IWaitUntilSrc
	{
		static final long serialVersionUID = 1L;

		public final ICurve d_waitTime;

		public SimpleWaitUntilSrc(ICurve waitTime)
		{
			d_waitTime = waitTime;
		}

		@Override
		public IEventTime toSim()
		{
			return new IEventTime.Time(d_waitTime);
		}

		@Override
		public SimpleWaitUntilSrc convertToSimple()
		{
			return this;
		}

		@Override
		public ListedWaitUntilSrc convertToList()
		{
			// A list holding only this time.
			return new ListedWaitUntilSrc(Collections.singletonList(d_waitTime));
		}

		@Override
		public CycledWaitUntilSrc convertToIntervals()
		{
			// The schedule starts at this time and repeats every DEF_INTERVAL, 60 s.
			return new CycledWaitUntilSrc(d_waitTime, new ConstantCurve(DEF_INTERVAL));
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof SimpleWaitUntilSrc && Objects.equals(((SimpleWaitUntilSrc) obj).d_waitTime, d_waitTime));
		}

		@Override
		public int hashCode()
		{
			return 0x3E19A0D ^ Objects.hashCode(d_waitTime);
		}

		@Override
		public String toString()
		{
			return String.valueOf(d_waitTime);
		}
	}

	/**
	 * Wait until the next time of a list that is not yet past.
	 */
	public static class ListedWaitUntilSrc implements IWaitUntilSrc
	{
		static final long serialVersionUID = 1L;

		public final List<ICurve> d_goTimes;

		public ListedWaitUntilSrc(List<ICurve> goTimes)
		{
			// Copied and unmodifiable, so later changes to goTimes have no effect here. Equality
			// depends on order.
			d_goTimes = Collections.unmodifiableList(new ArrayList<>(goTimes));
		}

		@Override
		public IEventTime toSim()
		{
			return new IEventTime.Listed(d_goTimes);
		}

		@Override
		public SimpleWaitUntilSrc convertToSimple()
		{
			// An empty list gives a wait until time zero.
			return new SimpleWaitUntilSrc(d_goTimes.isEmpty() ? zero() : d_goTimes.get(0));
		}

		@Override
		public ListedWaitUntilSrc convertToList()
		{
			return this;
		}

		@Override
		public CycledWaitUntilSrc convertToIntervals()
		{
			// Only the first time is kept. A list of 10 s and 30 s becomes 10 s, then every 60 s.
			return new CycledWaitUntilSrc(d_goTimes.isEmpty() ? zero() : d_goTimes.get(0), new ConstantCurve(DEF_INTERVAL));
		}

		@Override
		public boolean equals(Object obj)
		{
			return obj == this || (obj instanceof ListedWaitUntilSrc && Objects.equals(((ListedWaitUntilSrc) obj).d_goTimes, d_goTimes));
		}

		@Override
		public int hashCode()
		{
			return 0x61C2E4B ^ Objects.hashCode(d_goTimes);
		}

		@Override
		public String toString()
		{
			return String.valueOf(d_goTimes);
		}
	}

	/**
	 * Wait until the next time of a schedule: the initial time, then every interval after it.
	 */
	public static class CycledWaitUntilSrc implements IWaitUntilSrc
	{
		static final long serialVersionUID = 1L;

		public final ICurve d_initialTime;
		public final ICurve d_intervalTime;

		public CycledWaitUntilSrc(ICurve initialTime, ICurve intervalTime)
		{
			d_initialTime = initialTime;
			d_intervalTime = intervalTime;
		}

		@Override
		public IEventTime toSim()
		{
			return new IEventTime.Cycled(d_initialTime, d_intervalTime);
		}

		@Override
		public SimpleWaitUntilSrc convertToSimple()
		{
			// The interval is dropped.
			return new SimpleWaitUntilSrc(d_initialTime);
		}

		@Override
		public ListedWaitUntilSrc convertToList()
		{
			// Only the initial time is kept, as a one-element list.
			return new ListedWaitUntilSrc(Collections.singletonList(d_initialTime));
		}

		@Override
		public CycledWaitUntilSrc convertToIntervals()
		{
			return this;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			if (!(obj instanceof CycledWaitUntilSrc))
				return false;
			CycledWaitUntilSrc src = (CycledWaitUntilSrc) obj;
			return Objects.equals(src.d_initialTime, d_initialTime) && Objects.equals(src.d_intervalTime, d_intervalTime);
		}

		@Override
		public int hashCode()
		{
			// Objects.hash depends on argument order, matching the order equals compares in.
			return 0x1F7B3C5 ^ Objects.hash(d_initialTime, d_intervalTime);
		}

		@Override
		public String toString()
		{
			return d_initialTime + ", " + d_intervalTime;
		}
	}
}

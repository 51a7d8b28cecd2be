package merlin.data.egress.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Objects;

import merlin.Intl;
import merlin.unitsystem.SIUS;

import thunderheadeng.units.UnitDouble;

/**
 * The flow rate limit of a door: a fixed maximum (possibly unlimited), or a rate that the
 * simulator takes from the occupant density at the door.
 */
public interface IEgressFlowrate extends Serializable
{
	/** No limit: a fixed maximum of infinitely many persons per second. */
	public static final Limited UNLIMITED = new Limited(SIUS.newud(Double.POSITIVE_INFINITY, 13));

	/** The flow follows from the density of the occupants at the door. */
	public static final FromDensity FROM_DENSITY = FromDensity.INSTANCE;

	/**
	 * A fixed maximum flow rate.
	 */
	public static class Limited implements IEgressFlowrate
	{
		static final long serialVersionUID = 1L;

		/** Maximum flow, in persons per time. */
		public final UnitDouble maxVal;

		public Limited(UnitDouble maxVal)
		{
			this.maxVal = maxVal;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (obj == this)
				return true;
			// The classes must match exactly, so a subclass of Limited never equals a Limited.
			// This keeps equals symmetric.
			if (obj == null || !obj.getClass().equals(getClass()))
				return false;
			return Objects.equals(maxVal, ((Limited) obj).maxVal);
		}

		@Override
		public int hashCode()
		{
			return 0x51F3A27 ^ Objects.hashCode(maxVal);
		}

		@Override
		public String toString()
		{
			// A missing maximum and an infinite one, as in UNLIMITED, both read as unlimited.
			if (maxVal == null || Double.isInfinite(maxVal.getValueNoUnit()))
				return Intl.intl("<unlimited>");
			return maxVal.toString();
		}
	}

	/**
	 * The flow follows the density; there is one instance.
	 */
	public static final class FromDensity implements IEgressFlowrate
	{
		static final long serialVersionUID = 1L;

		/**
		 * The constructor is private, so this is the only instance made in code.
		 */
		static final FromDensity INSTANCE = new FromDensity();

		private FromDensity()
		{
		}

		/** Keeps the single instance when read from a file. */
		private Object readResolve() throws ObjectStreamException
		{
			// Reading would otherwise make a second instance.
			return INSTANCE;
		}

		@Override
		public boolean equals(Object obj)
		{
			// Compares by type, so any FromDensity equals INSTANCE even if readResolve was
			// bypassed.
			return obj instanceof FromDensity;
		}

		@Override
		public int hashCode()
		{
			return 0x2E44F01;
		}

		@Override
		public String toString()
		{
			return Intl.intl("<from density>");
		}
	}
}

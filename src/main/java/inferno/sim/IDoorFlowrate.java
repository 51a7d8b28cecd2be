package inferno.sim;

import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * The limit a door puts on how many occupants pass through it per second.
 */
public interface IDoorFlowrate extends Serializable {

	/**
	 * @param width the usable width of the door, m
	 * @return the most occupants per second the door lets through (infinite for no limit).
	 */
	public double getMaxFlow(double width);

	/**
	 * No limit.
	 */
	public static final IDoorFlowrate UNLIMITED = new Unlimited();

	public static final class Unlimited implements IDoorFlowrate {
		private static final long serialVersionUID = 1L;

		/**
		 * Private, so UNLIMITED is the only instance.
		 */
		private Unlimited() {
		}

		@Override
		public double getMaxFlow(double width) {
			return Double.POSITIVE_INFINITY;
		}

		/**
		 * Deserializing gives back the shared UNLIMITED, so identity comparisons with it still
		 * hold.
		 */
		private Object readResolve() throws ObjectStreamException {
			return UNLIMITED;
		}
	}

	/**
	 * A fixed number of occupants per second, whatever the width.
	 */
	public static final class Fixed implements IDoorFlowrate {
		private static final long serialVersionUID = 1L;
		public final double flow;

		public Fixed(double flow) {
			this.flow = flow;
		}

		@Override
		public double getMaxFlow(double width) {
			// The width is ignored.
			return flow;
		}
	}
}

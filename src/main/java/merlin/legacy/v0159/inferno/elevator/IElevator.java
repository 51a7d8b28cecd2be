package merlin.legacy.v0159.inferno.elevator;

import common.data.ElevatorType;

/**
 * Former simulator elevator interface, which held the elevator type saved with elevators before
 * 1.60.
 */
public interface IElevator {

	/**
	 * The old elevator type. Enum constants are read by name and never resolved by the stream, so
	 * the reader swaps each for the current type through {@link #readResolve()}.
	 */
	public static enum Type {
		/** Evacuation elevator. */
		EVAC,
		/** Normal service elevator. */
		SCAN;

		/**
		 * @return the current elevator type of the same name
		 */
		public ElevatorType readResolve() {
			// valueOf throws IllegalArgumentException when ElevatorType has no constant of this
			// name, so every old constant needs a current one with the same name.
			return ElevatorType.valueOf(name());
		}
	}
}

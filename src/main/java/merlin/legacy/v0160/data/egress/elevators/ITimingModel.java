package merlin.legacy.v0160.data.egress.elevators;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import common.data.IElevatorTimingModel;

/**
 * Elevator timing models of files before 1.61, when they were part of the editor's data. Each is
 * replaced on read by the equal {@link IElevatorTimingModel}.
 */
public interface ITimingModel extends Serializable {

	/**
	 * Accelerates to a top speed, travels at it and slows down symmetrically.
	 */
	static class AccelModel implements ITimingModel {
		/**
		 * Each model has its own serial id, and each must keep the value its files were written
		 * with, or reading fails.
		 */
		static final long serialVersionUID = 2L;

		public final double accel;
		public final double maxVel;

		/**
		 * Not run by stream reading. The final fields are filled from the stream, and any field
		 * absent from a file stays 0.
		 */
		private AccelModel() {
			accel = 0;
			maxVel = 0;
		}

		private Object readResolve() throws ObjectStreamException {
			return new IElevatorTimingModel.AccelModel(accel, maxVel);
		}
	}

	/**
	 * Travels at a constant velocity.
	 */
	static class VelModel implements ITimingModel {
		/**
		 * Must keep the value the files were written with.
		 */
		static final long serialVersionUID = 3L;

		public final double vel;

		private VelModel() {
			vel = 0;
		}

		private Object readResolve() throws ObjectStreamException {
			return new IElevatorTimingModel.VelModel(vel);
		}
	}

	/**
	 * Travel times looked up by distance, with a velocity for other distances (the pickup and
	 * discharge times of the first elevators).
	 */
	static class LegacyModel implements ITimingModel {
		/**
		 * Must keep the value the files were written with.
		 */
		static final long serialVersionUID = 4L;

		public final Map<Double, Double> timeMap;
		public final double defaultVel;

		private LegacyModel() {
			timeMap = null;
			defaultVel = 0;
		}

		private Object readResolve() throws ObjectStreamException {
			// A missing time map becomes an empty map, so the current model is never built with a
			// null map.
			return new IElevatorTimingModel.DistModel(timeMap != null ? timeMap : Collections.emptyMap(), defaultVel);
		}
	}
}

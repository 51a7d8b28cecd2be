package inferno.elevator;

import java.io.Serializable;

/**
 * An estimate of when something (a closed door, an elevator car) becomes available.
 */
public interface ITimeEstimate extends Serializable {

    /** Never available. */
    public static final ITimeEstimate FOREVER = new Forever();

    /**
     * @param currentTime the current simulation time, s
     * @return the simulation time it becomes available (infinity for never)
     */
    double getTime(double currentTime);

    /** @return whether it never becomes available. */
    default boolean isForever() {
        // Probing at time 0 is enough: Specific is fixed and Duration adds a fixed dt, so only an
        // infinite time, or an infinite dt, counts as forever.
        return Double.isInfinite(getTime(0));
    }

    /** Available at a known simulation time. */
    public static class Specific implements ITimeEstimate {
        static final long serialVersionUID = 1L;

        public final double t;

        public Specific(double t) {
            this.t = t;
        }

        @Override
        public double getTime(double currentTime) {
            return t;
        }

        @Override
        public String toString() {
            return "at " + t;
        }
    }

    /** Available a known time after it is asked for. */
    public static class Duration implements ITimeEstimate {
        static final long serialVersionUID = 1L;

        public final double dt;

        public Duration(double dt) {
            this.dt = dt;
        }

        @Override
        public double getTime(double currentTime) {
            // Relative to each asking time, e.g. dt 5 asked at t = 100 gives 105.
            return currentTime + dt;
        }

        @Override
        public String toString() {
            return "in " + dt;
        }
    }

    /**
     * A singleton, so estimates can be compared with == against FOREVER.
     */
    static final class Forever implements ITimeEstimate {
        static final long serialVersionUID = 1L;

        @Override
        public double getTime(double currentTime) {
            return Double.POSITIVE_INFINITY;
        }

        /**
         * Keeps the singleton unique after deserialization; without it, == FOREVER fails on a
         * read-back copy.
         */
        private Object readResolve() {
            return FOREVER;
        }

        @Override
        public String toString() {
            return "never";
        }
    }
}

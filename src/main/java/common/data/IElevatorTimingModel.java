package common.data;

import static merlin.Intl.intl;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Converts a travel distance into an elevator travel time. Implementations take the absolute value
 * of the distance, or fall back to it.
 */
public interface IElevatorTimingModel {
    /**
     * Default model: accel 1.2, maxVel 2.5. Accelerating to top speed takes 2.0833 over a distance
     * of 2.604.
     */
    public static final AccelModel DEF_MODEL = new AccelModel(1.2, 2.5);
    double getTime(double dist);
    String getModelName();
    
    /**
     * Serializable, so changing the fields or serialVersionUID breaks reading previously stored
     * models.
     */
    static class AccelModel implements IElevatorTimingModel, Serializable { // symmetric around floor
        static final long serialVersionUID = 2L;
        public final double accel;
        public final double maxVel;
        public AccelModel(double accel, double maxVel) {
            this.accel = accel;
            this.maxVel = maxVel;
        }
        @Override
        public boolean equals(Object obj) {
            // self check
            if(obj == this) return true;
            // null check & class check
            if(obj == null || !obj.getClass().equals(this.getClass())) return false;
            AccelModel m = (AccelModel)obj;
            return this.accel == m.accel && this.maxVel == m.maxVel;
        }
        @Override
        public int hashCode() {
            // super-simple hash
            return 0xfa792345 ^ Objects.hash(accel, maxVel);
        }
        @Override
        public double getTime(double dist) {
            // by symmetry, compute the time for half the distance and double it
            dist = Math.abs(dist) * 0.5;
            final double tAccelToMaxVel = maxVel/accel;
            final double distAccelToMaxVel = 0.5*accel*tAccelToMaxVel*tAccelToMaxVel;
            final double time;
            // Example with the defaults and dist 10: half is 5, which is over 2.604. The linear
            // part is 2.396/2.5 = 0.958, so half-time is 3.042 and the total is about 6.08.
            if(dist > distAccelToMaxVel) {
                // assuming going up:
                // first accelerate (accel) to vel
                // then go linearly (vel) until you reach the top of the accel
                final double distLinear = dist-distAccelToMaxVel;
                final double tLinear = distLinear/maxVel;
                time = tAccelToMaxVel + tLinear;
            } else {
                // assuming going up:
                // never reach maxVel
                // accelerate (accel) until hit top
                time = Math.sqrt(2.0*dist/accel);
            }
            // negligible times count as zero
            return 2.0*time >= 1e-06 ? 2.0*time : 0.0;
        }
        @Override
        public String getModelName() {
            return intl("Acceleration");
        }
        @Override
        public String toString() {
            return String.format(intl("%1$s up to %2$s"),
                Global.format(new UnitDouble(accel, SI.METER.divide(SI.SECOND.pow(2)))),
                Global.format(new UnitDouble(maxVel, SI.METER.divide(SI.SECOND))));
        }
    }
    static class VelModel implements IElevatorTimingModel, Serializable {
        static final long serialVersionUID = 3L;
        public final double vel;
        public VelModel(double vel) {
            this.vel = vel;
        }
        @Override
        public boolean equals(Object obj) {
            // self check
            if(obj == this) return true;
            // null check & class check
            if(obj == null || !obj.getClass().equals(this.getClass())) return false;
            VelModel m = (VelModel)obj;
            return this.vel == m.vel;
        }
        @Override
        public int hashCode() {
            // super-simple hash
            return 0x69823f ^ Objects.hashCode(vel);
        }
        @Override
        public double getTime(double dist) {
            // With vel 0, a nonzero distance gives Infinity, while zero gives NaN, which fails the
            // comparison and returns 0.0.
            dist = Math.abs(dist);
            return dist/this.vel >= 1e-06 ? dist/this.vel : 0.0;
        }
        @Override
        public String getModelName() {
            return intl("Velocity");
        }
        @Override
        public String toString() {
            return String.format(intl("Constant %s"),
                Global.format(new UnitDouble(vel, SI.METER.divide(SI.SECOND))));
        }
    }
    static class DistModel implements IElevatorTimingModel, Serializable {
        static final long serialVersionUID = 4L;
        /**
         * Distances become integer keys with four decimals kept, so near-equal doubles match. For
         * example, 3.14159 becomes 31415.
         */
        private static final double coeff = 10000.0; // fixed # decimal places to verify that it exists
        public final Map<Double, Double> timeMap;
        public final double defaultVel;
        /**
         * Lookup map built from timeMap at construction. Later changes to timeMap are not
         * reflected here.
         */
        private final Map<Integer, Double> getTimeMap = new HashMap<>();
        public DistModel(Map<Double, Double> timeMap, double defaultVel) {
            this.timeMap = timeMap;
            this.defaultVel = defaultVel;
            for(Map.Entry<Double, Double> pair : this.timeMap.entrySet()) {
                getTimeMap.put(toKey(pair.getKey()), pair.getValue());
            }
        }
        @Override
        public boolean equals(Object obj) {
            // self check
            if(obj == this) return true;
            // null check & class check
            if(obj == null || !obj.getClass().equals(this.getClass())) return false;
            DistModel dm = (DistModel)obj;
            // Compares the truncated key map rather than timeMap, so tables that differ only
            // beyond four decimals are equal.
            return this.defaultVel == dm.defaultVel && this.getTimeMap.equals(dm.getTimeMap);
        }
        @Override
        public int hashCode() {
            // super-simple hash
            return 0xaf983623 ^ Objects.hash(defaultVel, getTimeMap);
        }
        private int toKey(double dist) {
            // The cast truncates toward zero, so negative distances get their own keys, and values
            // past the int range clamp.
            return (int)(dist*coeff);
        }
        @Override
        public double getTime(double dist) {
            // The lookup uses the signed distance. Only the fallback below takes the absolute
            // value.
            final int key = toKey(dist);
            final Double time = getTimeMap.get(key);
            if(time != null) return time;
            // default
            dist = Math.abs(dist);
            // Unlike the other models, there is no cutoff to zero for tiny times.
            return dist/defaultVel;
        }
        @Override
        public String getModelName() {
            return intl("Legacy Pickup/Discharge");
        }
        @Override
        public String toString() {
            return getModelName();
        }
    }
}

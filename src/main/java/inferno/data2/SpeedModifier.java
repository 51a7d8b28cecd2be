package inferno.data2;

import java.io.Serializable;

/**
 * Changes the speed of occupants on part of the mesh: multiplies it ({@link Type#FACTOR}), replaces
 * it ({@link Type#CONSTANT}, e.g. a moving walkway) or caps it ({@link Type#LIMIT}). Speeds are in
 * m/s.
 */
public class SpeedModifier implements Serializable {
    static final long serialVersionUID = 1L;

    public enum Type {
        FACTOR,
        CONSTANT,
        LIMIT;
    }

    /** Factor 1: leaves speeds unchanged. */
    public static final SpeedModifier IDENTITY = new SpeedModifier(Type.FACTOR, 1.0);

    public final Type type;
    public final double value;

    public SpeedModifier(Type type, double value) {
        this.type = type;
        this.value = value;
    }

    /** @return the speed an occupant with the given speed moves at under this modifier. */
    public double apply(double speed) {
        switch (type) {
        case FACTOR:
            return speed * value;
        case CONSTANT:
            // The occupant's own speed plays no part.
            return value;
        case LIMIT:
            // Example: a limit of 1.0 turns 1.3 m/s into 1.0 and leaves 0.8 as it is.
            return Math.min(speed, value);
        default:
            return speed;
        }
    }

    /** @return whether the modifier changes speeds at all. */
    public boolean isImpeding() {
        switch (type) {
        case FACTOR:
            // Only a factor of exactly 1.0 leaves speeds alone, and an infinite limit caps
            // nothing. A constant always counts, even one equal to the occupant's speed.
            return value != 1.0;
        case LIMIT:
            return !Double.isInfinite(value);
        case CONSTANT:
        default:
            return true;
        }
    }

    /** @return whether occupants cannot move at all under this modifier. */
    public boolean isBlocking() {
        // A value of 0 stops occupants under every type: factor, constant and limit all give speed
        // 0.
        return value == 0.0;
    }

    @Override
    public boolean equals(Object obj) {
        // Double.compare makes NaN equal to itself and 0.0 differ from -0.0, in line with
        // Double.hashCode in hashCode.
        return obj == this || obj instanceof SpeedModifier && ((SpeedModifier) obj).type == type
                && Double.compare(((SpeedModifier) obj).value, value) == 0;
    }

    @Override
    public int hashCode() {
        return 0x5d3e71 ^ (type.hashCode() + Double.hashCode(value));
    }

    @Override
    public String toString() {
        return type + "(" + value + ")";
    }
}

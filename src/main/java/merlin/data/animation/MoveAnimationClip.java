/*
 * Describes a movement clip that adds a natural speed and a top speed, both in metres per second,
 * to the shared clip data. Per the property description, moving at twice the natural speed plays
 * the clip at 2x, and the top speed caps the movement speed at which the clip is used. Equality
 * and cloning both cover the two speeds on top of the superclass fields.
 */
package merlin.data.animation;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class MoveAnimationClip extends AAnimationClip {

    private static final long serialVersionUID = 1L;

    /**
     * Speeds are UnitDouble values in metres per second, the unit built as SI.METER divided by
     * SI.SECOND.
     */
    public static final DisplayProp<UnitDouble> NATURAL_SPEED
            = DisplayProps.build(-1880550362, UnitDouble.class, new UnitDouble(Double.POSITIVE_INFINITY, SI.METER.divide(SI.SECOND)), Intl.intl("Natural Speed"),
                    Intl.intl("The natural movement speed of this animation.\nWhen the occupant is moving at this speed, the animation will be played back at 1x speed.\n"
                            + "If the occupant is moving at twice this speed, the animation will be played back at 2x speed, etc."))
                    .attrToProp();
    public static final DisplayProp<UnitDouble> TOP_SPEED
            = DisplayProps.build(-1112093708, UnitDouble.class, new UnitDouble(0, SI.METER.divide(SI.SECOND)), Intl.intl("Top Speed"),
                    Intl.intl("The maximum movement speed at which this animation will be used.")).attrToProp();

    private UnitDouble d_naturalSpeed = new UnitDouble(0, SI.METER.divide(SI.SECOND));
    private UnitDouble d_topSpeed = new UnitDouble(0, SI.METER.divide(SI.SECOND));

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Requires the exact same class; Objects.equals lets either speed be null on both sides
        // and still match.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        MoveAnimationClip clip = (MoveAnimationClip) obj;
        return super.equals(clip)
                && Objects.equals(d_naturalSpeed, clip.d_naturalSpeed)
                && Objects.equals(d_topSpeed, clip.d_topSpeed);
    }

    @Override
    public MoveAnimationClip clone() {
        // After super.clone, both speeds are routed through their property's cloneValue before the
        // copy is returned.
        MoveAnimationClip clone = (MoveAnimationClip) super.clone();
        clone.d_naturalSpeed = NATURAL_SPEED.cloneValue(d_naturalSpeed);
        clone.d_topSpeed = TOP_SPEED.cloneValue(d_topSpeed);
        return clone;
    }

    public UnitDouble getNaturalSpeed() {
        return d_naturalSpeed;
    }

    /**
     * Stores the given value with no equality check and no change event.
     */
    public void setNaturalSpeed(UnitDouble speed) {
        d_naturalSpeed = speed;
    }

    public UnitDouble getTopSpeed() {
        return d_topSpeed;
    }

    public void setTopSpeed(UnitDouble speed) {
        d_topSpeed = speed;
    }

}

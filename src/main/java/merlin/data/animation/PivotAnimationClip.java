/*
 * Describes a turning clip that adds a natural speed and a top speed, both in radians per second,
 * to the shared clip data. Per the property description, turning at twice the natural speed plays
 * the clip at 2x, and the top speed caps the speed at which the clip is used. Equality and cloning
 * both cover the two speeds on top of the superclass fields.
 */
package merlin.data.animation;

import java.util.Objects;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;

public class PivotAnimationClip extends AAnimationClip {

    private static final long serialVersionUID = 1L;

    /**
     * Speeds are UnitDouble values in radians per second, the unit built as SI.RADIAN divided by
     * SI.SECOND.
     */
    public static final DisplayProp<UnitDouble> NATURAL_SPEED
            = DisplayProps.build(-1262855578, UnitDouble.class, new UnitDouble(0, SI.RADIAN.divide(SI.SECOND)), Intl.intl("Natural Speed"),
                    Intl.intl("The natural turning speed of this animation.\nWhen the occupant is turning at this speed, the animation will be played back at 1x speed.\n"
                            + "If the occupant is turning at twice this speed, the animation will be played back at 2x speed, etc."))
                    .attrToProp();
    public static final DisplayProp<UnitDouble> TOP_SPEED
            = DisplayProps.build(-325372069, UnitDouble.class, new UnitDouble(Double.POSITIVE_INFINITY, SI.RADIAN.divide(SI.SECOND)), Intl.intl("Top Speed"),
                    Intl.intl("The maximum movement speed at which this clip will be used.")).attrToProp();

    private UnitDouble d_naturalSpeed = new UnitDouble(0, SI.RADIAN.divide(SI.SECOND));
    private UnitDouble d_topSpeed = new UnitDouble(0, SI.RADIAN.divide(SI.SECOND));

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
        PivotAnimationClip clip = (PivotAnimationClip) obj;
        return super.equals(clip)
                && Objects.equals(d_naturalSpeed, clip.d_naturalSpeed)
                && Objects.equals(d_topSpeed, clip.d_topSpeed);
    }

    @Override
    public PivotAnimationClip clone() {
        // After super.clone, both speeds are routed through their property's cloneValue before the
        // copy is returned.
        PivotAnimationClip clone = (PivotAnimationClip) super.clone();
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

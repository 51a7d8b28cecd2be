/*
 * Describes an idling clip that adds a playback mode, RANDOMIZE by default, to the shared clip
 * data and counts it in equality.
 */
package merlin.data.animation;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;

public class IdleAnimationClip extends AAnimationClip {

    private static final long serialVersionUID = 1L;

    public static final DisplayProp<IdlePlayback> IDLE_PLAYBACK = DisplayProps.build(-640623218, IdlePlayback.class, IdlePlayback.RANDOMIZE, Intl.intl("Playback"),
            Intl.intl("Defines how the animation will be started and looped."))
            .attrFormatValue(v -> v.displayName)
            .attrToProp();

    private IdlePlayback d_idlePlayback = IdlePlayback.RANDOMIZE;

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        // Requires the exact same class, so a subclass instance never equals this clip.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        IdleAnimationClip clip = (IdleAnimationClip) obj;
        return super.equals(clip) && d_idlePlayback == clip.d_idlePlayback;
    }

    @Override
    public IdleAnimationClip clone() {
        // Only the superclass clone runs; the playback field holds an enum constant, which needs
        // no separate copy.
        IdleAnimationClip clone = (IdleAnimationClip) super.clone();
        return clone;
    }

    public IdlePlayback getIdlePlayback() {
        return d_idlePlayback;
    }

    public void setIdlePlayback(IdlePlayback mode) {
        d_idlePlayback = mode;
    }

}

package inferno.data2.seekarea;

import java.io.Serializable;

/**
 * How an occupant idles in a seek area.
 */
public class IdleParams implements Serializable {
    static final long serialVersionUID = 1L;

    /** Stays where it is, moving only to keep out of the way (wandering off when crowded). */
    public static final IdleParams DEFAULT = new IdleParams(false);

    /** Whether the occupant walks about in the area rather than standing still. */
    public final boolean wander;

    public IdleParams(boolean wander) {
        this.wander = wander;
    }
}

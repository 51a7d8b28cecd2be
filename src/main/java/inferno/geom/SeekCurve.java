package inferno.geom;

import inferno.data2.WingedEdge;

import java.io.Serializable;
import java.util.function.Predicate;

import thunderheadeng.geometry.IParametric3D;

/**
 * The curve an occupant steers along towards its next seek point, with what shaped it.
 */
public class SeekCurve implements Serializable {
    /**
     * Serializing fails unless the filter is itself serializable or null.
     */
    static final long serialVersionUID = 1L;

    /**
     * The fields are final; the curve and the filter are kept as given, not copied.
     */
    public final IParametric3D curve;
    /** The wall the curve slides along, or null. */
    public final WingedEdge wallSlider;
    /** Edges the occupant may cross while following this curve only, or null for no limit. */
    public final Predicate<WingedEdge> transientPathFilter;
    /** Whether the curve comes from the occupant's planned path (false: a stop-gap to keep moving). */
    public final boolean fromPath;

    public SeekCurve(IParametric3D curve, WingedEdge wallSlider, Predicate<WingedEdge> transientPathFilter,
            boolean fromPath) {
        this.curve = curve;
        this.wallSlider = wallSlider;
        this.transientPathFilter = transientPathFilter;
        this.fromPath = fromPath;
    }
}

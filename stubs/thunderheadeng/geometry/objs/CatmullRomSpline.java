// Replacement for the maker's library class thunderheadeng.geometry.objs.CatmullRomSpline (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs;

/** Catmull-Rom splines through control points, e.g. camera paths. */
public final class CatmullRomSpline
{
    private CatmullRomSpline()
    {
    }

    /** Knot spacing: the knot step is |p(i+1) - p(i)| ^ alpha. */
    public enum Type
    {
        UNIFORM(0), CENTRIPETAL(0.5), CHORDAL(1);

        public final double alpha;

        Type(double alpha)
        {
            this.alpha = alpha;
        }
    }
}

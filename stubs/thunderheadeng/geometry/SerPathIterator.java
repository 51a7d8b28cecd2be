// Replacement for the maker's library class thunderheadeng.geometry.SerPathIterator (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/** A serializable path iterator over stored path segments. */
public class SerPathIterator implements PathIterator, Serializable
{
    private static final long serialVersionUID = 1L;

    /** One segment of a path: a PathIterator segment type with its coordinates. */
    public static class PathSegment implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final int type;
        public final double[] coords;

        public PathSegment(int type, double[] coords)
        {
            this.type = type;
            this.coords = coords.clone();
        }

        /** Number of coordinate values the segment type uses. */
        public static int numCoords(int type)
        {
            switch (type) {
                case SEG_MOVETO:
                case SEG_LINETO:
                    return 2;
                case SEG_QUADTO:
                    return 4;
                case SEG_CUBICTO:
                    return 6;
                default:
                    return 0;
            }
        }
    }

    private final List<PathSegment> d_segs;
    private final int d_windingRule;
    private final AffineTransform d_xform;
    private int d_index;

    public SerPathIterator(List<PathSegment> segs, int windingRule, AffineTransform xform)
    {
        d_segs = segs;
        d_windingRule = windingRule;
        d_xform = xform == null || xform.isIdentity() ? null : new AffineTransform(xform);
    }

    /** Reads the whole of another iterator into segments. */
    public static List<PathSegment> readAll(PathIterator it)
    {
        List<PathSegment> segs = new ArrayList<>();
        double[] c = new double[6];
        while (!it.isDone()) {
            int type = it.currentSegment(c);
            double[] coords = new double[PathSegment.numCoords(type)];
            System.arraycopy(c, 0, coords, 0, coords.length);
            segs.add(new PathSegment(type, coords));
            it.next();
        }
        return segs;
    }

    @Override
    public int getWindingRule()
    {
        return d_windingRule;
    }

    @Override
    public boolean isDone()
    {
        return d_index >= d_segs.size();
    }

    @Override
    public void next()
    {
        d_index++;
    }

    @Override
    public int currentSegment(float[] coords)
    {
        double[] c = new double[6];
        int type = currentSegment(c);
        for (int m = 0; m < 6; ++m) coords[m] = (float) c[m];
        return type;
    }

    @Override
    public int currentSegment(double[] coords)
    {
        PathSegment seg = d_segs.get(d_index);
        int n = seg.coords.length;
        System.arraycopy(seg.coords, 0, coords, 0, n);
        if (d_xform != null && n > 0) d_xform.transform(coords, 0, coords, 0, n / 2);
        return seg.type;
    }
}

// Replacement for the maker's library class thunderheadeng.geometry.LineSeg2D (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.awt.geom.Path2D;

import javax.vecmath.Point2d;

/** A straight segment in 2D from p1 (t = 0) to p2 (t = 1). */
public class LineSeg2D extends AParametric2D
{
    private static final long serialVersionUID = 1L;

    public final Point2d p1;
    public final Point2d p2;

    public LineSeg2D(Point2d p1, Point2d p2)
    {
        this.p1 = new Point2d(p1);
        this.p2 = new Point2d(p2);
    }

    @Override
    public Point2d get(double t)
    {
        return Util2D.linesegPoint(p1, p2, t);
    }

    @Override
    public boolean isLinear()
    {
        return true;
    }

    @Override
    public void appendToPath(Path2D path)
    {
        path.lineTo(p2.x, p2.y);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof LineSeg2D)) return false;
        LineSeg2D o = (LineSeg2D) obj;
        return p1.equals(o.p1) && p2.equals(o.p2);
    }

    @Override
    public int hashCode()
    {
        return p1.hashCode() * 31 + p2.hashCode();
    }

    @Override
    public String toString()
    {
        return "LineSeg2D[" + p1 + " - " + p2 + "]";
    }
}

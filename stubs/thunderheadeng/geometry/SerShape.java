// Replacement for the maker's library class thunderheadeng.geometry.SerShape (not served by any registry), written from its callers.
package thunderheadeng.geometry;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.Path2D;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.io.Serializable;
import java.util.List;

/** A serializable copy of a java.awt shape, stored as its path segments. */
public class SerShape implements Shape, Serializable
{
    private static final long serialVersionUID = 1L;

    private final List<SerPathIterator.PathSegment> d_segs;
    private final int d_windingRule;
    private transient Path2D d_path;

    public SerShape(Shape shape)
    {
        PathIterator it = shape.getPathIterator(null);
        d_windingRule = it.getWindingRule();
        d_segs = SerPathIterator.readAll(it);
    }

    private Path2D path()
    {
        if (d_path == null) {
            Path2D.Double p = new Path2D.Double(d_windingRule);
            p.append(getPathIterator(null), false);
            d_path = p;
        }
        return d_path;
    }

    @Override
    public Rectangle getBounds()
    {
        return path().getBounds();
    }

    @Override
    public Rectangle2D getBounds2D()
    {
        return path().getBounds2D();
    }

    @Override
    public boolean contains(double x, double y)
    {
        return path().contains(x, y);
    }

    @Override
    public boolean contains(Point2D p)
    {
        return path().contains(p);
    }

    @Override
    public boolean intersects(double x, double y, double w, double h)
    {
        return path().intersects(x, y, w, h);
    }

    @Override
    public boolean intersects(Rectangle2D r)
    {
        return path().intersects(r);
    }

    @Override
    public boolean contains(double x, double y, double w, double h)
    {
        return path().contains(x, y, w, h);
    }

    @Override
    public boolean contains(Rectangle2D r)
    {
        return path().contains(r);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at)
    {
        return new SerPathIterator(d_segs, d_windingRule, at);
    }

    @Override
    public PathIterator getPathIterator(AffineTransform at, double flatness)
    {
        return path().getPathIterator(at, flatness);
    }
}

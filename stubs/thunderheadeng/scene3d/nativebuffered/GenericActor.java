// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.nativebuffered.GenericActor
// (not served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.nativebuffered;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * Simple line graphics drawn by a scene (tool previews). It keeps the lines and the style it is
 * given; the data added between {@link #resetData()} and {@link #finalizeData()} becomes the
 * lines shown.
 */
public class GenericActor implements IRenderable {
    private Color d_color = Color.WHITE;
    private double d_lineWidth = 1;
    private int d_stippleFactor = 1;
    private short d_stipplePattern = (short) 0xFFFF;
    private double d_pointSize = 1;
    private final List<Point3d[]> d_pending = new ArrayList<>();
    private List<Point3d[]> d_lines = Collections.emptyList();

    public void setColor(Color color) {
        d_color = color;
    }

    public Color getColor() {
        return d_color;
    }

    public void setLineWidth(double width) {
        d_lineWidth = width;
    }

    /** @param factor how many pixels each bit of the pattern covers */
    public void setLineStipplePattern(int factor, short pattern) {
        d_stippleFactor = factor;
        d_stipplePattern = pattern;
    }

    public void setPointSize(double size) {
        d_pointSize = size;
    }

    /** Starts new data. */
    public void resetData() {
        d_pending.clear();
    }

    public void addLine(Point3d p0, Point3d p1) {
        d_pending.add(new Point3d[] {new Point3d(p0), new Point3d(p1)});
    }

    /** Makes the data added since {@link #resetData()} the lines shown. */
    public void finalizeData() {
        d_lines = List.copyOf(d_pending);
    }
}

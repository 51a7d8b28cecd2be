// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.text.IDimensionLabelSrc (not
// served by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.text;

import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.util.Pair;

/** Something that shows dimension labels: lengths written at points of the scene. */
public interface IDimensionLabelSrc {
    /** @return the labels: where each is placed and the length (in meters) it shows */
    List<Pair<Point3d, Double>> getDimensions();

    /**
     * @param dimensions where each label goes and the length (in meters) it shows
     * @param unit the unit the lengths are written in
     * @param color the colour of the text
     * @return labels such as "2.500 ft" at the given points
     */
    static IDisplayableTextSrc getLabelTextSrc(List<Pair<Point3d, Double>> dimensions, Unit<?> unit, Color color) {
        List<IDisplayableTextSrc.Label> labels = new ArrayList<>(dimensions.size());
        for (Pair<Point3d, Double> d : dimensions) {
            double v = d.v2;
            String text;
            if (unit != null && unit.isCompatible(SI.METER))
                text = String.format("%.3f %s", SI.METER.getConverterTo(unit).convert(v), unit);
            else
                text = String.format("%.3f m", v);
            labels.add(new IDisplayableTextSrc.Label(new Point3d(d.v1), text, color));
        }
        List<IDisplayableTextSrc.Label> result = List.copyOf(labels);
        return () -> result;
    }
}

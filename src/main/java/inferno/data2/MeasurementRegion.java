package inferno.data2;

import java.io.Serializable;

import thunderheadeng.geometry.AABox;

/**
 * A box in which the simulation measures the occupants (count, density, speed) over time.
 */
public class MeasurementRegion implements Serializable {
    static final long serialVersionUID = 1L;

    public final String name;
    public final AABox area;

    public MeasurementRegion(String name, AABox area) {
        this.name = name;
        this.area = area;
    }

    /** @return the floor area of the box, m². */
    public double getFloorArea() {
        // Only width and depth count, so height is ignored. Example: a 4 × 5 box of any height
        // gives 20 m².
        return area.getWidth() * area.getDepth();
    }

    @Override
    public String toString() {
        return "MeasurementRegion[" + name + "]";
    }
}

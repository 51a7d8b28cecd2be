package inferno.io.fdsout;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;

/**
 * The link from a simulation to fire simulation output: the quantities it samples at the
 * occupants ("sensors") and the sampling itself.
 */
public class KbLink implements Serializable {
    private static final long serialVersionUID = 1L;

    /** Number of quantities a PLOT3D file holds. */
    private static final int NUM_PLOT3D_QUANTITIES = 5;

    /** A quantity sampled at the occupants and the label of its output column. */
    public static class SensorInfo implements Serializable {
        private static final long serialVersionUID = 1L;

        public final DataFinder.Quantity quantity;
        public final String label;

        public SensorInfo(DataFinder.Quantity quantity, String label) {
            this.quantity = quantity;
            this.label = label;
        }
    }

    private final DataInquisitor d_data;
    private final String d_sourceFile;
    /**
     * Built on first use and never rebuilt, so quantities that appear after an update do not
     * become sensors.
     */
    private List<SensorInfo> d_sensors;

    /** Links to the PLOT3D output listed in the given Smokeview file. */
    public KbLink(File smvFile) {
        this(new DataFinderSmvPlot3d(smvFile));
    }

    public KbLink(DataFinder finder) {
        d_data = new DataInquisitor(finder);
        d_sourceFile = finder.getSourceFile();
    }

    /** @return the quantities sampled, in the order of the columns {@link #query} returns. */
    public List<SensorInfo> getSensors() {
        if (d_sensors == null) {
            List<SensorInfo> sensors = new ArrayList<>();
            DataFinder.Quantity[] quantities = d_data.getQuantities();
            for (int m = 0; m < Math.min(NUM_PLOT3D_QUANTITIES, quantities.length); m++)
                sensors.add(new SensorInfo(quantities[m], quantities[m].friendlyName));
            d_sensors = Collections.unmodifiableList(sensors);
        }
        return d_sensors;
    }

    /** @return the column of the quantity in the rows {@link #query} returns, or -1. */
    public int getQuanityIndex(DataFinder.Quantity quantity) {
        List<SensorInfo> sensors = getSensors();
        // Matches with Quantity.equals, so all of name, friendly name and unit must agree.
        for (int m = 0; m < sensors.size(); m++)
            if (sensors.get(m).quantity.equals(quantity))
                return m;
        return -1;
    }

    /**
     * Samples the data at time t (interpolated between time steps) at the given points.
     *
     * @return one row per point: the value of each sensor, then 1 where the point is in the gas of
     *         a fire mesh and 0 where it is in a solid or outside the meshes
     */
    public double[][] query(double t, List<Point3d> pts) {
        int nSensors = getSensors().size();
        // One column more than the sensors, for the gas flag. Rows start zeroed.
        double[][] result = new double[pts.size()][nSensors + 1];
        // No points: no update and no probe; the result has no rows.
        if (pts.isEmpty())
            return result;
        try {
            // Reread before every query so time steps written since the last one are used.
            d_data.update();
        } catch (IOException e) {
            // Unchecked because query declares no IOException.
            throw new UncheckedIOException(e);
        }
        // The probe takes the time as float.
        double[][] raw = d_data.probeInterp((float) t, pts);
        for (int p = 0; p < pts.size(); p++) {
            // Points past the probe's rows keep all-zero rows, i.e. flagged as not in gas.
            if (p >= raw.length)
                break;
            double[] row = raw[p];
            // A row shorter than the sensors leaves the missing values 0.
            for (int q = 0; q < nSensors && q < row.length; q++)
                result[p][q] = row[q];
            // after the quantities: the gas/solid flag, then the probe's valid point mask
            double gas = row.length > nSensors ? row[nSensors] : 0;
            // With no mask the point counts as valid. E.g. with 5 sensors a 7-value row has gas at
            // [5] and the mask at [6]; a mask of 0 forces the flag to 0.
            boolean valid = row.length <= nSensors + 1 || row[nSensors + 1] != 0;
            result[p][nSensors] = valid ? gas : 0;
        }
        return result;
    }
}

package inferno.io.fdsout;

import java.io.IOException;
import java.io.Serializable;

import vtk.vtkDataObject;

/**
 * A source of fire simulation output over time (e.g. the PLOT3D files listed in a Smokeview file),
 * given as VTK data sets that can be probed at points.
 */
public interface DataFinder {

    /** One quantity of the output: its name in the fire model, a short name and its unit. */
    public static class Quantity implements Serializable {
        private static final long serialVersionUID = 1L;

        /** The quantity's full name in the fire model, e.g. "CARBON MONOXIDE VOLUME FRACTION". */
        public final String fdsName;
        /**
         * The fields must be non-null: equals and hashCode call methods on them.
         */
        public final String friendlyName;
        public final String unit;

        public Quantity(String fdsName, String friendlyName, String unit) {
            this.fdsName = fdsName;
            this.friendlyName = friendlyName;
            this.unit = unit;
        }

        @Override
        public boolean equals(Object obj) {
            return obj instanceof Quantity && ((Quantity) obj).fdsName.equals(fdsName)
                    && ((Quantity) obj).friendlyName.equals(friendlyName) && ((Quantity) obj).unit.equals(unit);
        }

        @Override
        public int hashCode() {
            // Leaves out friendlyName but stays consistent with equals: equal quantities always
            // share fdsName and unit.
            return fdsName.hashCode() * 31 + unit.hashCode();
        }

        @Override
        public String toString() {
            // E.g. "CARBON MONOXIDE VOLUME FRACTION (CO) [mol/mol]".
            return String.format("%s (%s) [%s]", fdsName, friendlyName, unit);
        }
    }

    /** @return the path of the file the data is found through. */
    String getSourceFile();

    /** @return when the source file last changed (0 if it does not exist). */
    long getLastModified();

    /** Reads the list of data from the source file again. */
    void update() throws IOException;

    /** @return the quantities the data holds, in the order of the data arrays. */
    Quantity[] getQuantities();

    /** @return the times with data, ascending. */
    Float[] getTimes();

    /** @return the data of the given time step. */
    vtkDataObject getVtkDataAt(int timeIndex);
}

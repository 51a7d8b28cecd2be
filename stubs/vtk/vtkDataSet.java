// Replacement for the VTK class vtk.vtkDataSet (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

/** A data set made of points, with data arrays attached to the points. */
public abstract class vtkDataSet extends vtkDataObject {
    private final vtkPointData d_pointData = new vtkPointData();

    public abstract long GetNumberOfPoints();

    /** @return the coordinates {x, y, z} of point id */
    public abstract double[] GetPoint(long id);

    public vtkPointData GetPointData() {
        return d_pointData;
    }

    /**
     * Finds the cell holding point x and the interpolation weights of its points.
     *
     * @param x the point
     * @param ids receives the ids of the points to interpolate from (at least 8 entries)
     * @param weights receives their weights (at least 8 entries), which add up to 1
     * @return the number of entries filled, 0 if x is in no cell of this data set
     */
    abstract int interpolationWeights(double[] x, long[] ids, double[] weights);
}

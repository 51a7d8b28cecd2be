// Replacement for the VTK class vtk.vtkPointSet (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

/** A data set whose points are listed explicitly. */
public abstract class vtkPointSet extends vtkDataSet {
    private vtkPoints d_points;

    public void SetPoints(vtkPoints points) {
        d_points = points;
    }

    @Override
    public long GetNumberOfPoints() {
        return d_points == null ? 0 : d_points.GetNumberOfPoints();
    }

    @Override
    public double[] GetPoint(long id) {
        return d_points.GetPoint(id);
    }
}

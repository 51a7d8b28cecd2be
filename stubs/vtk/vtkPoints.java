// Replacement for the VTK class vtk.vtkPoints (VTK's Java wrapping is not served by any registry),
// written from its callers.
package vtk;

/** A list of 3D points held in a data array of three components. */
public class vtkPoints extends vtkObject {
    private vtkDataArray d_data;

    /** Uses the given array (three components per point) as the point coordinates. */
    public void SetData(vtkDataArray data) {
        // Throws here; VTK only logs an error.
        if (data.GetNumberOfComponents() != 3)
            throw new IllegalArgumentException("point data needs 3 components, not " + data.GetNumberOfComponents());
        d_data = data;
    }

    public long GetNumberOfPoints() {
        return d_data == null ? 0 : d_data.GetNumberOfTuples();
    }

    /** @return the coordinates {x, y, z} of point id */
    public double[] GetPoint(long id) {
        return d_data.GetTuple(id);
    }
}

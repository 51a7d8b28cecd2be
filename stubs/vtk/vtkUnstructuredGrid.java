// Replacement for the VTK class vtk.vtkUnstructuredGrid (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

/**
 * A data set of explicit points. Only the points are kept here (the callers use it to hold the
 * locations to probe), so it has no cells and contains no point for interpolation.
 */
public class vtkUnstructuredGrid extends vtkPointSet {
    @Override
    int interpolationWeights(double[] x, long[] ids, double[] weights) {
        return 0;
    }
}

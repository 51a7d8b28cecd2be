// Replacement for the VTK class vtk.vtkDataObject (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

/** Base of all data sets (single grids and composite sets of pieces). */
public class vtkDataObject extends vtkObject {
}

// Replacement for the VTK class vtk.vtkPointData (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** The data arrays attached to the points of a data set, one value tuple per point. */
public class vtkPointData extends vtkObject {
    private final List<vtkDataArray> d_arrays = new ArrayList<>();

    /**
     * Adds an array. As in VTK, an array with the same name as one already held replaces it in
     * place.
     *
     * @return the index of the array
     */
    public int AddArray(vtkDataArray array) {
        if (array.GetName() != null) {
            for (int i = 0; i < d_arrays.size(); i++) {
                if (Objects.equals(d_arrays.get(i).GetName(), array.GetName())) {
                    d_arrays.set(i, array);
                    return i;
                }
            }
        }
        d_arrays.add(array);
        return d_arrays.size() - 1;
    }

    public int GetNumberOfArrays() {
        return d_arrays.size();
    }

    /** @return the array at index i, or null if there is none */
    public vtkDataArray GetArray(int i) {
        return i >= 0 && i < d_arrays.size() ? d_arrays.get(i) : null;
    }

    /** @return the array of the given name, or null if there is none */
    public vtkDataArray GetArray(String name) {
        for (vtkDataArray a : d_arrays)
            if (Objects.equals(a.GetName(), name))
                return a;
        return null;
    }
}

// Replacement for the VTK class vtk.vtkFloatArray (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

/** Data array of float values. */
public class vtkFloatArray extends vtkDataArray {
    private float[] d_data = new float[0];

    /** Copies the given values into the array (tuples of GetNumberOfComponents() values). */
    public void SetJavaArray(float[] values) {
        d_data = values.clone();
    }

    /** @return a copy of all values */
    public float[] GetJavaArray() {
        return d_data.clone();
    }

    @Override
    int valueCount() {
        return d_data.length;
    }

    @Override
    double value(long ix) {
        return d_data[(int) ix];
    }

    @Override
    void setValue(long ix, double v) {
        d_data[(int) ix] = (float) v;
    }

    @Override
    vtkDataArray newSameKind(long numTuples) {
        vtkFloatArray a = new vtkFloatArray();
        a.SetNumberOfComponents(GetNumberOfComponents());
        a.d_data = new float[(int) (numTuples * GetNumberOfComponents())];
        return a;
    }
}

// Replacement for the VTK class vtk.vtkCharArray (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

/** Data array of char (8-bit) values, such as the valid-point mask of a probe. */
public class vtkCharArray extends vtkDataArray {
    private char[] d_data = new char[0];

    public void SetJavaArray(char[] values) {
        d_data = values.clone();
    }

    /** @return a copy of all values */
    public char[] GetJavaArray() {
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
        // Keeps up to 16 bits, unlike VTK's 8-bit chars.
        d_data[(int) ix] = (char) Math.round(v);
    }

    @Override
    vtkDataArray newSameKind(long numTuples) {
        vtkCharArray a = new vtkCharArray();
        a.SetNumberOfComponents(GetNumberOfComponents());
        a.d_data = new char[(int) (numTuples * GetNumberOfComponents())];
        return a;
    }
}

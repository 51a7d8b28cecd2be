// Replacement for the VTK class vtk.vtkDataArray (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

/** A named array of tuples, each of a fixed number of numeric components. */
public abstract class vtkDataArray extends vtkObject {
    private String d_name;
    private int d_numComponents = 1;

    public void SetName(String name) {
        d_name = name;
    }

    public String GetName() {
        return d_name;
    }

    public void SetNumberOfComponents(int n) {
        // A count below 1 throws here; VTK clamps it to 1.
        if (n < 1)
            throw new IllegalArgumentException("number of components must be at least 1: " + n);
        d_numComponents = n;
    }

    public int GetNumberOfComponents() {
        return d_numComponents;
    }

    /** @return the number of values stored (tuples times components) */
    abstract int valueCount();

    /** @return the value at flat index ix (tuple * components + component) */
    abstract double value(long ix);

    /** A new empty array of the same kind (same value type) and component count. */
    abstract vtkDataArray newSameKind(long numTuples);

    /** Sets the value at flat index ix. */
    abstract void setValue(long ix, double v);

    public long GetNumberOfTuples() {
        return valueCount() / d_numComponents;
    }

    public double GetComponent(long tuple, int component) {
        return value(tuple * d_numComponents + component);
    }

    /** @return the first component of the given tuple */
    public double GetTuple1(long tuple) {
        return GetComponent(tuple, 0);
    }

    /** @return all components of the given tuple */
    public double[] GetTuple(long tuple) {
        double[] t = new double[d_numComponents];
        for (int c = 0; c < d_numComponents; c++)
            t[c] = GetComponent(tuple, c);
        return t;
    }
}

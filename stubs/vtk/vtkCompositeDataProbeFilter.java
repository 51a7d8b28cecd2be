// Replacement for the VTK class vtk.vtkCompositeDataProbeFilter (VTK's Java wrapping is not served
// by any registry), written from its callers.
package vtk;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Samples the point data of a source (a data set or a multi-piece set of data sets) at the points
 * of an input data set. Each input point takes the values interpolated (trilinearly, in a
 * rectilinear grid) from the first piece that contains it. The output has the input's points and
 * one array per source array, followed by the char array "vtkValidPointMask" (1 where a piece held
 * the point, 0 elsewhere); points held by no piece get 0 values.
 */
public class vtkCompositeDataProbeFilter extends vtkObject {
    public static final String VALID_POINT_MASK = "vtkValidPointMask";

    private vtkDataObject d_source;
    private vtkDataObject d_input;
    private boolean d_passPartialArrays;
    private vtkUnstructuredGrid d_output;

    public void SetSourceData(vtkDataObject source) {
        d_source = source;
    }

    public void SetInputData(vtkDataObject input) {
        d_input = input;
    }

    /**
     * With true, arrays held by only some pieces are kept (0 at points of pieces without them);
     * with false, only arrays held by every piece are output.
     */
    public void SetPassPartialArrays(boolean pass) {
        d_passPartialArrays = pass;
    }

    public vtkDataSet GetOutput() {
        return d_output;
    }

    private static List<vtkDataSet> pieces(vtkDataObject src) {
        List<vtkDataSet> out = new ArrayList<>();
        if (src instanceof vtkMultiPieceDataSet mp) {
            for (int i = 0; i < mp.GetNumberOfPieces(); i++)
                if (mp.GetPiece(i) != null)
                    out.addAll(pieces(mp.GetPiece(i)));
        } else if (src instanceof vtkDataSet ds) {
            out.add(ds);
        }
        return out;
    }

    /** Runs the probe; the result is then given by {@link #GetOutput()}. */
    public void Update() {
        if (!(d_input instanceof vtkDataSet input))
            throw new IllegalStateException("probe input must be a data set");
        List<vtkDataSet> pieces = pieces(d_source);
        int n = (int) input.GetNumberOfPoints();

        // output arrays by name, in the order first met, with a template array of the right kind
        Map<String, vtkDataArray> templates = new LinkedHashMap<>();
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (vtkDataSet piece : pieces) {
            vtkPointData pd = piece.GetPointData();
            for (int a = 0; a < pd.GetNumberOfArrays(); a++) {
                vtkDataArray arr = pd.GetArray(a);
                String name = arr.GetName() != null ? arr.GetName() : "array" + a;
                templates.putIfAbsent(name, arr);
                counts.merge(name, 1, Integer::sum);
            }
        }
        if (!d_passPartialArrays)
            templates.keySet().removeIf(name -> counts.get(name) < pieces.size());

        Map<String, vtkDataArray> outArrays = new LinkedHashMap<>();
        for (Map.Entry<String, vtkDataArray> e : templates.entrySet()) {
            vtkDataArray out = e.getValue().newSameKind(n);
            out.SetName(e.getKey());
            outArrays.put(e.getKey(), out);
        }
        char[] mask = new char[n];

        long[] ids = new long[8];
        double[] weights = new double[8];
        for (int p = 0; p < n; p++) {
            double[] x = input.GetPoint(p);
            for (vtkDataSet piece : pieces) {
                int m = piece.interpolationWeights(x, ids, weights);
                if (m == 0)
                    continue;
                mask[p] = 1;
                for (Map.Entry<String, vtkDataArray> e : outArrays.entrySet()) {
                    vtkDataArray src = piece.GetPointData().GetArray(e.getKey());
                    if (src == null)
                        continue; // partial array: stays 0 here
                    vtkDataArray out = e.getValue();
                    int nc = Math.min(out.GetNumberOfComponents(), src.GetNumberOfComponents());
                    for (int c = 0; c < nc; c++) {
                        double v = 0;
                        for (int w = 0; w < m; w++)
                            if (weights[w] != 0)
                                v += weights[w] * src.GetComponent(ids[w], c);
                        out.setValue((long) p * out.GetNumberOfComponents() + c, v);
                    }
                }
                break; // the first piece holding the point gives its values
            }
        }

        // In VTK the output keeps the input's own type and cells; this stub always builds an
        // unstructured grid with only the input points, stored as float, and no cells.
        vtkUnstructuredGrid output = new vtkUnstructuredGrid();
        vtkFloatArray coords = new vtkFloatArray();
        coords.SetNumberOfComponents(3);
        float[] xyz = new float[n * 3];
        for (int p = 0; p < n; p++) {
            double[] x = input.GetPoint(p);
            xyz[3 * p] = (float) x[0];
            xyz[3 * p + 1] = (float) x[1];
            xyz[3 * p + 2] = (float) x[2];
        }
        coords.SetJavaArray(xyz);
        vtkPoints pts = new vtkPoints();
        pts.SetData(coords);
        output.SetPoints(pts);
        for (vtkDataArray out : outArrays.values())
            output.GetPointData().AddArray(out);
        vtkCharArray maskArray = new vtkCharArray();
        maskArray.SetName(VALID_POINT_MASK);
        maskArray.SetJavaArray(mask);
        output.GetPointData().AddArray(maskArray);
        d_output = output;
    }
}

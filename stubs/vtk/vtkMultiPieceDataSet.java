// Replacement for the VTK class vtk.vtkMultiPieceDataSet (VTK's Java wrapping is not served by
// any registry), written from its callers.
package vtk;

import java.util.ArrayList;
import java.util.List;

/** A composite data set made of numbered pieces; a piece may be left unset (null). */
public class vtkMultiPieceDataSet extends vtkDataObject {
    private final List<vtkDataObject> d_pieces = new ArrayList<>();

    public void SetNumberOfPieces(int n) {
        while (d_pieces.size() > n)
            d_pieces.remove(d_pieces.size() - 1);
        while (d_pieces.size() < n)
            d_pieces.add(null);
    }

    public int GetNumberOfPieces() {
        return d_pieces.size();
    }

    /** Sets piece i, growing the number of pieces if needed. */
    public void SetPiece(int i, vtkDataObject piece) {
        if (i >= d_pieces.size())
            SetNumberOfPieces(i + 1);
        d_pieces.set(i, piece);
    }

    /**
     * An index past the pieces throws here; VTK returns null.
     */
    public vtkDataObject GetPiece(int i) {
        return d_pieces.get(i);
    }
}

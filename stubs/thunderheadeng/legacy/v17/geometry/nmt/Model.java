// Stand-in for the maker's legacy class thunderheadeng.legacy.v17.geometry.nmt.Model (not served by
// any registry; kept so old models can be read), written from its callers.
package thunderheadeng.legacy.v17.geometry.nmt;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;

/**
 * The topology model as old files stored it: its faces and edges held directly (the faces, edges
 * and vertices themselves are read as the current classes). Replaced on read by a current
 * {@link thunderheadeng.geometry.nmt.Model} rebuilt from the faces and the free edges, each in its
 * groups.
 */
public class Model implements Serializable {
    private static final long serialVersionUID = 1L;

    private Collection<Face> d_faces;
    private Collection<Edge> d_edges;

    private Object readResolve() throws ObjectStreamException {
        thunderheadeng.geometry.nmt.Model model = new thunderheadeng.geometry.nmt.Model();
        if (d_faces != null) {
            for (Face face : d_faces)
                model.addFace(face, face.groups);
        }
        if (d_edges != null) {
            for (Edge edge : d_edges) {
                // Edges bounding a face came with the face; only free edges are added on their own.
                if (!edge.faces.isEmpty())
                    continue;
                for (int group : edge.groups)
                    model.addEdge(group, edge.curve != null ? edge.curve : new LineSeg3D(edge.v1.loc, edge.v2.loc));
            }
        }
        return model;
    }
}

// Replacement for the maker's 3D renderer class thunderheadeng.scene3d.picking.GeomType (not served
// by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

/** The kinds of geometry a pick can hit or look for: vertices, edges, faces, or some of them. */
public enum GeomType {
    VERTEX(true, false, false),
    EDGE(false, true, false),
    FACE(false, false, true),
    FACE_EDGE(false, true, true),
    ALL(true, true, true);

    /** True if this kind includes vertices, edges or faces. */
    public final boolean fromVertex, fromEdge, fromFace;

    GeomType(boolean fromVertex, boolean fromEdge, boolean fromFace) {
        this.fromVertex = fromVertex;
        this.fromEdge = fromEdge;
        this.fromFace = fromFace;
    }

    /** @return true if every kind of geometry of type is also a kind of this one */
    public boolean includes(GeomType type) {
        return (!type.fromVertex || fromVertex) && (!type.fromEdge || fromEdge) && (!type.fromFace || fromFace);
    }
}

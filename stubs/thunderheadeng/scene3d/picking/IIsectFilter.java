// Replacement for the maker's 3D renderer interface thunderheadeng.scene3d.picking.IIsectFilter (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

/** Chooses which objects, and which kinds of their geometry, a pick may hit. */
public interface IIsectFilter {
    /** @return true if obj may be hit */
    boolean acceptPickObject(Object obj);

    /** @return true if geometry of this kind may be hit; by default any kind */
    default boolean acceptGeomType(GeomType type) {
        return true;
    }

    /** @return true if the geometry of kind type of obj may be hit */
    default boolean accept(Object obj, GeomType type) {
        return acceptGeomType(type) && acceptPickObject(obj);
    }
}

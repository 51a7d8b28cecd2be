// Replacement for the maker's 3D renderer class thunderheadeng.scene3d.picking.DefaultFilter (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

/** Accepts the objects of a type (any object if none is given) and geometry of given kinds. */
public class DefaultFilter implements IIsectFilter {
    private final Class<?> d_type;
    private final GeomType d_geomType;

    /** Accepts any object and any kind of geometry. */
    public DefaultFilter() {
        this(Object.class, GeomType.ALL);
    }

    /** Accepts any object, but only geometry of the given kinds. */
    public DefaultFilter(GeomType geomType) {
        this(Object.class, geomType);
    }

    /** Accepts any geometry of objects of the given type. */
    public DefaultFilter(Class<?> type) {
        this(type, GeomType.ALL);
    }

    public DefaultFilter(Class<?> type, GeomType geomType) {
        d_type = type;
        d_geomType = geomType;
    }

    @Override
    public boolean acceptPickObject(Object obj) {
        return d_type.isInstance(obj);
    }

    @Override
    public boolean acceptGeomType(GeomType type) {
        return d_geomType.includes(type);
    }
}

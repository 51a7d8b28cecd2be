// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.manip.HandleEvent (not served
// by any registry), written from its callers.
package thunderheadeng.scene3d.manip;

import thunderheadeng.geometry.objs.node.IGeomNode;

/** What happened to the handles of a {@link HandleMgr}. */
public class HandleEvent {
    public enum Type {
        /** A handle drag started. */
        MOD_STARTED,
        /** The handles or the dragged geometry changed. */
        HANDLES_MODIFIED,
        /** A handle drag ended (committed or not). */
        MOD_ENDED,
        /** A handle drag left the source with no geometry: the source is to be removed. */
        SOURCE_REMOVED
    }

    private final HandleMgr d_source;
    private final Type d_type;
    private final boolean d_committed;
    private final IGeomNode d_newNode;

    public HandleEvent(HandleMgr source, Type type, boolean committed, IGeomNode newNode) {
        d_source = source;
        d_type = type;
        d_committed = committed;
        d_newNode = newNode;
    }

    public Type getType() {
        return d_type;
    }

    /** @return true if the change is to be applied to the model */
    public boolean isCommitted() {
        return d_committed;
    }

    /** @return the geometry the drag produced, or null */
    public IGeomNode getNewNode() {
        return d_newNode;
    }
}

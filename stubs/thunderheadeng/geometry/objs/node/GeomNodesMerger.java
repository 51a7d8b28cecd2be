// Replacement for the maker's library class thunderheadeng.geometry.objs.node.GeomNodesMerger (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.node;

import java.util.ArrayList;
import java.util.List;

import thunderheadeng.geometry.objs.IGeom;

/**
 * Merges geometry nodes into one node whose primitives are those of the added nodes, in order
 * (so per-primitive display props can be joined the same way). Runs of leaf nodes without a
 * transform are merged into one leaf.
 */
public class GeomNodesMerger
{
    private final List<IGeomNode> d_nodes = new ArrayList<>();

    /** Adds a node having numPrims primitives. */
    public void add(IGeomNode node, int numPrims)
    {
        if (node.getNumPrims(IGeom.ALL_PRIMS) != numPrims) {
            throw new IllegalArgumentException("node has " + node.getNumPrims(IGeom.ALL_PRIMS) + " primitives, not " + numPrims);
        }
        d_nodes.add(node);
    }

    /** The merged node. */
    public IGeomNode finish()
    {
        List<IGeomNode> result = new ArrayList<>();
        List<IGeomNode> run = new ArrayList<>();
        for (IGeomNode node : d_nodes) {
            if (node.isLeaf() && node.getLocalTransform().isIdentity()) {
                run.add(node);
            } else {
                flush(run, result);
                result.add(node);
            }
        }
        flush(run, result);
        if (result.isEmpty()) return GeomNodeUtil.EMPTY_NODE;
        if (result.size() == 1) return result.get(0);
        return GeomNodeUtil.group(result);
    }

    private static void flush(List<IGeomNode> run, List<IGeomNode> result)
    {
        if (run.size() == 1) result.add(run.get(0));
        else if (run.size() > 1) result.add(GeomNodeUtil.group(run).flatten());
        run.clear();
    }
}

// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.geom.IPropsSrc (not served
// by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.io.Serializable;

/**
 * The display properties of the primitives of a geometry, by primitive index. Runs of primitives
 * share the same properties.
 */
public interface IPropsSrc extends Serializable {
    /** @return the properties of primitive primIx */
    IPrimProps get(int primIx);

    /**
     * @return how many primitives from offset on (at most maxCount) share the properties of
     *         primitive offset; at least 1 when maxCount is at least 1
     */
    int getUniformCount(int offset, int maxCount);
}

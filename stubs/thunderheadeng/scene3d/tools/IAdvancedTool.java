// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.tools.IAdvancedTool (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.tools;

import javax.vecmath.Point3d;

/** A drawing tool that offers angled snap guides. */
public interface IAdvancedTool {
    /** @return the point the angled snap guides go through (e.g. the last point drawn), or null */
    Point3d getAngledSnapBasis();
}

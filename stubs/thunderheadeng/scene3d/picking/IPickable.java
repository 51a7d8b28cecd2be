// Replacement for the maker's 3D renderer interface thunderheadeng.scene3d.picking.IPickable (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.picking;

import java.awt.Color;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;

/** An object a pick ray or a pick region can hit. */
public interface IPickable {
    /** Display properties given to geometry that is only picked, never drawn. */
    IPropsSrc DEF_PROPS = new IPrimProps.GenericProps(Color.WHITE, null, 1, IPrimProps.DEF_STIPPLE, 1, 0);

    /**
     * Reports to isects the points where the ray (rayBegin + t * rayDirN, 0 <= t <= maxDist) hits
     * this object's geometry that filter accepts.
     *
     * @param tester the ray as a bounding-box test, to skip parts the ray cannot reach
     */
    void pickPoints(IIsectCollector isects, IIsectFilter filter, Point3d rayBegin, Vector3d rayDirN, double maxDist,
            ITest<AABox> tester, IDisplayProps dprops);

    /** Reports to result the parts of this object inside or crossing region that filter accepts. */
    void pickBox(IBoxCollector result, IIsectFilter filter, ConvexHull region, IDisplayProps dprops);
}

package merlin.legacy.v0013.data.geom;

import java.io.Serializable;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.util.HashPool;

/**
 * Geometry of the old scene format (before the geometry library). The reader replaces every such
 * object in the stream by what {@link #fromLegacy(HashPool)} returns.
 */
public interface IGeom extends Serializable {

	/**
	 * Builds the current object standing for this old geometry.
	 * 
	 * @param propsPool shares equal display properties between all converted geometry of a file
	 */
	Object fromLegacy(HashPool<IPrimProps> propsPool);
}

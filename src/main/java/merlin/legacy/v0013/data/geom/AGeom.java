package merlin.legacy.v0013.data.geom;

import java.util.Iterator;

import merlin.Intl;
import merlin.data.ImportedGeom;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.HashPool;

/**
 * Base of the old scene geometry. Each one is read back as an {@link ImportedGeom} holding the
 * equivalent current geometry, named and shown as the old one was, with its color on every
 * primitive.
 */
public abstract class AGeom implements merlin.legacy.v0013.data.geom.IGeom {
	static final long serialVersionUID = 1L;

	private GeomMeta d_meta;
	private FaceProp d_props;

	/**
	 * @return the current geometry with the same shape, in world coordinates
	 */
	protected abstract IGeom toGeom();

	/**
	 * Never null. Without saved metadata or a saved name, the fixed "Geometry" label from Intl is
	 * used.
	 */
	public String getName() {
		String name = d_meta != null ? d_meta.getName() : null;
		return name != null ? name : Intl.intl("Geometry");
	}

	/**
	 * Geometry saved without metadata is shown.
	 */
	public boolean isVisible() {
		return d_meta == null || d_meta.isVisible();
	}

	/**
	 * @return the properties saved with this geometry, or the defaults
	 */
	protected FaceProp getFaceProp() {
		return d_props != null ? d_props : FaceProp.DEFAULT;
	}

	/**
	 * Display properties for each primitive of geom, in primitive order. By default every
	 * primitive takes this geometry's properties, as a face, line or point.
	 */
	protected IPropsSrc toPropsSrc(IGeom geom, HashPool<IPrimProps> propsPool) {
		FaceProp props = getFaceProp();
		PropsBuilder builder = new PropsBuilder();
		// Starting at primitive 0 gives exactly one properties entry per primitive, in the
		// primitive order of geom.
		for (Iterator<Byte> types = geom.iteratePrimTypes(0); types.hasNext();) {
			// The pool hands back one shared object for equal properties, so geometry of one color
			// shares it across the file.
			builder.add(propsPool.get(props.toPrimProps(types.next())));
		}
		return builder.finalizeProps();
	}

	@Override
	public ImportedGeom fromLegacy(HashPool<IPrimProps> propsPool) {
		// The geometry is built once and used for both the node and the properties, so the entry
		// count matches its primitives.
		IGeom geom = toGeom();
		ImportedGeom ig = new ImportedGeom(getName(), GeomNodeUtil.newNode(geom), toPropsSrc(geom, propsPool));
		ig.setVisible(isVisible());
		return ig;
	}
}

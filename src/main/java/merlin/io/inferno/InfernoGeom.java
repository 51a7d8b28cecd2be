package merlin.io.inferno;

import merlin.data.egress.IEgressObj;

import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * A piece of geometry a model object contributes to the navigation mesh, with what it is and how
 * the results show it.
 */
public class InfernoGeom
{
	/**
	 * All fields are final and set once, in the constructor.
	 */
	public final IEgressObj source;
	public final InfernoType type;
	public final IGeom geom;
	public final IPrimProps displayProps;

	public InfernoGeom(IEgressObj source, InfernoType type, IGeom geom, IPrimProps displayProps)
	{
		this.source = source;
		this.type = type;
		this.geom = geom;
		this.displayProps = displayProps;
	}

	@Override
	public String toString()
	{
		// Shows only the type and the source; the geometry is left out.
		return "InfernoGeom[" + type + " " + source + "]";
	}
}

package merlin.legacy.v0009;

import java.io.Serializable;

import javax.vecmath.Point3d;

import merlin.geom.Geometry;
import merlin.legacy.v0015.data.StrutUtil;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.units.UnitDouble;

/**
 * Old stair: a strut of the given width joining two attached edges at the relative location tloc
 * of both, with its tread rise and run.
 */
@SuppressWarnings("serial")
public class EgressStair extends AEgressComp implements Serializable {

	static final long serialVersionUID = 1L;

	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	private double d_tloc;
	private UnitDouble d_width;
	private UnitDouble d_rise;
	private UnitDouble d_run;

	@Override
	public merlin.data.egress.geom.EgressStair fromLegacy() {
		// The old edges are copied into the current segment type by their end points.
		LineSeg edge1 = new LineSeg(d_attachedEdge1.p1, d_attachedEdge1.p2);
		LineSeg edge2 = new LineSeg(d_attachedEdge2.p1, d_attachedEdge2.p2);
		// anything but four corners means the stair had no valid outline; the reader removes such
		// stairs and warns
		Point3d[] boundary = StrutUtil.calcStrutBoundary(edge1, edge2, d_tloc, d_width.getValue(Geometry.LENGTH_UNIT));
		if (boundary != null && boundary.length != 4)
			boundary = null;

		// A missing rise or run, as in streams that lack them, takes the current stair's default.
		merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(getName(), null, null,
				edge1, edge2,
				d_rise != null ? d_rise : merlin.data.egress.geom.EgressStair.TREAD_RISE.defVal,
				d_run != null ? d_run : merlin.data.egress.geom.EgressStair.TREAD_RUN.defVal,
				boundary);
		return super.fromLegacy(stair);
	}
}

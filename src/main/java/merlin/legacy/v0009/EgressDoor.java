package merlin.legacy.v0009;

import java.io.Serializable;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.LineSeg3D;

/**
 * Old door: the edges of the two rooms it joins and its outline. The rooms themselves are found
 * again when the reader rebuilds the topology of such old files.
 */
@SuppressWarnings("serial")
public class EgressDoor extends AEgressComp implements Serializable {

	static final long serialVersionUID = 1L;

	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	private Point3d[] d_boundary;

	@Override
	public merlin.data.egress.geom.EgressDoor fromLegacy() {
		// The rooms are passed as null; the reader finds them again when it rebuilds the topology.
		merlin.data.egress.geom.EgressDoor door = new merlin.data.egress.geom.EgressDoor(getName(), false, null, null,
				d_attachedEdge1, d_attachedEdge2, d_boundary);
		return super.fromLegacy(door);
	}
}

/*
 * Legacy stair that exists only to be read from old streams and replaced. Its fields hold two
 * attached edges, a parameter d_tloc, width, door widths, rise and run. readResolve converts the
 * edges to LineSeg, derives the boundary via StrutUtil, and builds the current EgressStair with
 * door widths and display properties copied over. Its AEgressComp overrides are inert: they return
 * false, null or empty, or do nothing.
 */
package merlin.legacy.v0015.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

@SuppressWarnings("serial")
public class EgressStair extends AEgressComp implements Serializable {
	
	static final long serialVersionUID = 1L;

		// attachments for path extent
	private LineSeg3D d_attachedEdge1;
	/**
	 * Both edges must be non-null at resolution, because convert reads their endpoints directly.
	 */
	private LineSeg3D d_attachedEdge2;
	
		// vertical boundary and pts
	private double d_tloc;

	/**
	 * Must be non-null; getBoundary reads it in Geometry.LENGTH_UNIT.
	 */
	private UnitDouble d_width;
	
		// door widths
	private UnitDouble d_door1Width;
	/**
	 * Either door width may be null; readResolve then falls back to
	 * EgressCorridor.DOOR_STAIR_WIDTH.
	 */
	private UnitDouble d_door2Width;
	
	private UnitDouble d_rise;
	private UnitDouble d_run;
	
	/**
	 * Sole constructor and private, so no other class can create one directly.
	 */
	private EgressStair() {
		super("");
	}
	
	@Override public boolean updateTopo() {
		return false;
	}
	
	@Override public Point3d astarGetTestPoint() {
		return new Point3d();
	}

	@Override public Point3d astarProject(IEgressObj obj, Point3d forPt) {
		return null;
	}
	
	@Override public Point3d astarGetSharedPt(IEgressObj adj) {
		return null;
	}
	
	/** Reconstruct this from the old format */
	private Object readResolve() throws ObjectStreamException {
		
		// The boundary is computed from the same converted edges and may be null when StrutUtil
		// does not return exactly four points.
		merlin.data.egress.geom.EgressStair stair = new merlin.data.egress.geom.EgressStair(getName(),
				null, null,
				convert(d_attachedEdge1), convert(d_attachedEdge2),
				d_rise, d_run,
				getBoundary());
				
				// patch in the widths
		stair.getDoor1().setWidth(d_door1Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door1Width);
		// Each door gets its own fallback check, so one stored width and one missing width resolve
		// independently.
		stair.getDoor2().setWidth(d_door2Width == null ? EgressCorridor.DOOR_STAIR_WIDTH : d_door2Width);
		
				// patch in the disp prop fields from the super class
		stair.setVisible(isVisible());
		// Visibility, color and opacity are read from the superclass state of this legacy object,
		// since the constructor above does not take them.
		stair.setColor(getColor());
		stair.setOpacity(getOpacity());
		
		return stair;
	}
	
		// STATIC UTL
	
	private static LineSeg convert(LineSeg3D ls) {
		// A null segment throws NullPointerException here.
		return new LineSeg(ls.p1,ls.p2);
	}
	
	private Point3d[] getBoundary() {
		// d_tloc becomes the edge parameter, and the width is reduced to a plain double in the
		// geometry length unit before StrutUtil sees it.
		return getBoundary(convert(d_attachedEdge1),d_tloc,convert(d_attachedEdge2),d_width.getValue(Geometry.LENGTH_UNIT));
	}
	
	private static Point3d[] getBoundary(LineSeg edge1, double edgeT, LineSeg edge2, double width) {
		Point3d[] points = StrutUtil.calcStrutBoundary(edge1, edge2, edgeT, width);
		// Any result other than exactly four points collapses to null; for example, a three-point
		// array returns null.
		if (points == null || points.length != 4)
			return null;
		return points;
	}
	
	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
	}

	@Override public void connectTo(IEgressObj conn) {};

	@Override public void disconnectFrom(IEgressObj conn) {
	}
	
	@Override public Collection< ? extends IEgressObj > getConnections() {
		return null;
	}
	
	@Override public Class< ? extends IEgressObj >[] getTopoTypes() {
		return null;
	}

	@Override public boolean hasOpenSpots(Class< ? extends IEgressObj > type) {
		return false;
	}

	/**
	 * No topology is read or written for this type, so no connection data is stored in the stream
	 * through these hooks.
	 */
	@Override public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	}
	@Override public void writeTopology(ObjectOutputStream oos) throws IOException {
	}
	
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return null;
	}
	@Override
	public IGeomNode getGeom() {
		return null;
	}
	@Override
	public void setGeom(IGeomNode g) {
	}
	@Override
	public Collection<Pair<IEgressComp,IEgressComp.ConflictType>> getConflicts() {
		// A legacy stair reports no conflicts.
		return Collections.EMPTY_LIST;
	}
	
	@Override public Set<String> getOccTags() {
		return Collections.emptySet();
	}
}

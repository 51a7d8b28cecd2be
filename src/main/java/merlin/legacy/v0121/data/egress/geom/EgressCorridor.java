package merlin.legacy.v0121.data.egress.geom;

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
import javax.vecmath.Vector2d;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressFlowrate;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;

/**
 * Corridor of files before 1.22, whose doors had a plain flow rate (none meaning the rate of the
 * simulation parameters). Replaced on read by the current corridor; the overrides below only
 * satisfy the interfaces and are never used.
 */
public class EgressCorridor extends AEgressComp implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * One door of the old corridor. Kept as read, until its corridor is converted.
	 */
	public static class DoorInfo extends NamedMerlinObj implements Serializable {
		static final long serialVersionUID = 1L;

		@SuppressWarnings("unused")
		private EgressCorridor corridor;
		/**
		 * Edge of the boundary this door sits on; handed to the new corridor's constructor.
		 */
		private LineSeg attachedEdge;
		/** Null for the width of the stair or corridor. */
		private UnitDouble width;
		private IVariant<Boolean> state;
		/** Maximum flow; null for the rate of the simulation parameters. */
		private UnitDouble flowrate;
		/**
		 * The occupiable the door leads to; passed to the new corridor as its connection.
		 */
		private IEgressOccupiable conn;

		/**
		 * Copies the door settings onto the converted corridor's door (whose edge and room are
		 * already set).
		 */
		void initData(merlin.data.egress.geom.EgressCorridor.DoorInfo door) {
			door.setWidth(width != null ? width : merlin.data.egress.geom.EgressCorridor.DOOR_STAIR_WIDTH);
			if (state != null)
				door.setState(EgressDoorDir.getEgressDoorDirBooleanVariant(state));
			// Set even when null, since null stands for the rate of the simulation parameters.
			door.setFlowrate(convertFlowrate(flowrate));
		}
	}

	private Point3d[] d_boundary;
	private DoorInfo d_door1;
	private DoorInfo d_door2;
	private Vector2d d_dirVec;
	private SpeedModifier d_speedModifier;
	private Set<String> d_tags;
	private IOccCount d_capacity = new ConstOccCount(50);
	private boolean d_capacityEnabled = false;
	private IMaterial d_material;

	protected EgressCorridor() {
		super("");
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// defaults for streams without these fields
		d_capacity = new ConstOccCount(50);
		d_capacityEnabled = false;
		// Must follow the defaults, which stand in for the skipped field initializers, so the
		// stream's values replace them when present.
		in.defaultReadObject();
	}

	/**
	 * @return the current flow rate for an old one: a fixed limit, or null for the rate of the
	 *         simulation parameters
	 */
	static IEgressFlowrate convertFlowrate(UnitDouble flowrate) {
		// A stored rate becomes a Limited rate of the same value; null stays null.
		return flowrate != null ? new IEgressFlowrate.Limited(flowrate) : null;
	}

	/**
	 * Copies every setting of the old corridor onto the converted one. Stairs use it too.
	 */
	protected void initData(merlin.data.egress.geom.EgressCorridor corr) {
		// Shared component settings first, then the doors, which the new corridor already built
		// with their edges and rooms.
		copyCompData(this, corr);
		d_door1.initData(corr.getDoor1());
		d_door2.initData(corr.getDoor2());
		corr.setDirectionVec(d_dirVec);
		// A missing speed modifier falls back to the default modifier, and missing tags fall back
		// to none.
		corr.setSpeedModifier(d_speedModifier != null ? d_speedModifier : SpeedModifier.DEFAULT);
		corr.setPredefinedOccTags(d_tags != null ? d_tags : Collections.emptySet());
		// Capacity and its switch are copied as read, or as the defaults set before reading.
		corr.setCapacity(d_capacity);
		corr.setCapacityEnabled(d_capacityEnabled);
		corr.setMaterial(d_material);
	}

	/**
	 * Copies the settings held by every egress component: results id, color, opacity, visibility
	 * and whether it is enabled.
	 */
	static void copyCompData(AEgressComp from, AEgressComp to) {
		// The results id carries over, so the replacement keeps the old component's identity.
		to.setResultsId(from.getResultsId());
		to.setColor(from.getColor());
		to.setOpacity(from.getOpacity());
		to.setEnabled(from.isEnabled());
		to.setVisible(from.isVisible());
	}

	/**
	 * These accessors serve the stair subclass, which builds its own replacement from the same
	 * doors and boundary.
	 */
	protected IEgressOccupiable getConn1() {
		return d_door1.conn;
	}

	protected IEgressOccupiable getConn2() {
		return d_door2.conn;
	}

	protected LineSeg getEdge1() {
		return d_door1.attachedEdge;
	}

	protected LineSeg getEdge2() {
		return d_door2.attachedEdge;
	}

	protected Point3d[] getBoundary() {
		return d_boundary;
	}

	private Object readResolve() throws ObjectStreamException {
		// The constructor takes the doors' connections and edges; initData then copies every other
		// setting.
		merlin.data.egress.geom.EgressCorridor corr = new merlin.data.egress.geom.EgressCorridor(getName(),
				getConn1(), getConn2(), getEdge1(), getEdge2(), d_boundary);
		initData(corr);
		return corr;
	}

	// stubs for the interfaces ==================================================

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
	}

	/**
	 * These return null, false or nothing, and carry no state of their own.
	 */
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return null;
	}

	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return null;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return false;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
	}

	@Override
	public void connectTo(IEgressObj conn) {
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
	}

	@Override
	public boolean updateTopo() {
		return false;
	}

	@Override
	public Point3d astarGetTestPoint() {
		return null;
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return null;
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return null;
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		return null;
	}

	@Override
	public void setGeom(IGeomNode geom) {
	}

	@Override
	public IGeomNode getGeom() {
		return null;
	}

	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops) {
	}

	@Override
	public Set<String> getOccTags() {
		return Collections.emptySet();
	}
}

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

import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;

/**
 * Door of files before 1.22: open or closed over time (one-way travel was set apart, in the
 * geometry) and a plain flow rate (none meaning the rate of the simulation parameters). Replaced on
 * read by the current door; the overrides below only satisfy the interfaces and are never used.
 */
public class EgressDoor extends AEgressComp implements Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * Holds both rooms and the one-way direction; the whole geometry is also handed to the new
	 * door.
	 */
	private merlin.data.egress.geom.EgressDoor.DoorGeom d_geom;
	private boolean d_forceAsExit;
	/** True while open. */
	private IVariant<Boolean> d_state;
	/** Maximum flow; null for the rate of the simulation parameters. */
	private UnitDouble d_flowrate;
	private Set<String> d_tags;

	protected EgressDoor() {
		super("");
	}

	/**
	 * @return the current door with the geometry and rooms of this one (and no other settings)
	 */
	protected merlin.data.egress.geom.EgressDoor newDoor() {
		return new merlin.data.egress.geom.EgressDoor(getName(), d_forceAsExit, d_geom.d_room1, d_geom.d_room2, d_geom);
	}

	/**
	 * Copies the settings of this door onto the converted one. The open/closed state and the
	 * one-way direction of the geometry together become the connector state: while open, the door
	 * is open in that direction (or both ways when it had none).
	 */
	protected void initData(merlin.data.egress.geom.EgressDoor door) {
		// Component settings are copied before the door's own.
		EgressCorridor.copyCompData(this, door);
		// Without a stored state the new door keeps the state it was built with.
		if (d_state != null)
			door.setRawState(merlin.data.egress.geom.EgressDoor.convertState(d_state, d_geom.d_dirVec));
		// Set even when null, which stands for the simulation-parameter rate; the same conversion
		// serves corridor doors.
		door.setFlowrate(EgressCorridor.convertFlowrate(d_flowrate));
		// Missing tags become an empty set, never null.
		door.setPredefinedOccTags(d_tags != null ? d_tags : Collections.emptySet());
	}

	private Object readResolve() throws ObjectStreamException {
		// newDoor gives only geometry and rooms, so initData must run before the door is returned.
		merlin.data.egress.geom.EgressDoor door = newDoor();
		initData(door);
		return door;
	}

	// stubs for the interfaces ==================================================

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
	}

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

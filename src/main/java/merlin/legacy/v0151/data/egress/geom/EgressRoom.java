/*
 * Reads a room from older files and swaps it for the current room type on deserialization.
 * readObject fills defaults for fields older streams lack and keeps the stream if it is a
 * MerlinOIS. readResolve builds the replacement, copies settings through initData, strips blockage
 * groups from a copy of the geometry, and registers the pair with that stream for a later pass.
 * Subclasses reuse initData for their own replacements.
 */
package merlin.legacy.v0151.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.SpeedModifier;
import merlin.geom.IMerlinDispProps;
import merlin.io.MerlinOIS;
import merlin.io.inferno.InfernoGeom;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;

/**
 * Legacy room from pre-1.5.2 files. Converted to the current room on read; blockage groups are
 * removed from the converted geometry.
 */
public class EgressRoom extends AEgressComp implements Serializable {
	static final long serialVersionUID = 1L;

	public Model d_geometry;

	/**
	 * Blockages keyed by the geometry group id they cover.
	 */
	public Map<Integer, EgressBlockage> d_blockages;

	public SpeedModifier d_speedModifier;

	public Set<String> d_tags;

	/**
	 * Capacity of the room, copied into the converted room.
	 */
	public IOccCount d_capacity = new ConstOccCount(50);

	public boolean d_capacityEnabled = false;

	public IMaterial d_material;

	/**
	 * Not written to streams and set only by readObject. It stays null when a plain
	 * ObjectInputStream reads the room, and readResolve then skips registration.
	 */
	private transient MerlinOIS d_readStream;

	protected EgressRoom() {
		super("");
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Field initializers do not run during deserialization, so these defaults are set by hand
		// before defaultReadObject. A stream without these fields leaves 50 and false, and one
		// with them overwrites both.
		d_capacity = new ConstOccCount(50);
		d_capacityEnabled = false;

		in.defaultReadObject();
		// check for old version
		if (d_blockages == null)
			d_blockages = new LinkedHashMap<>();

		if (d_speedModifier == null)
			d_speedModifier = SpeedModifier.DEFAULT;

		if (d_tags == null)
			d_tags = Collections.emptySet();

		// Kept so readResolve can register this room and its replacement with the stream that read
		// them.
		if (in instanceof MerlinOIS)
			d_readStream = (MerlinOIS) in;
	}

	/**
	 * Copies legacy fields and inherited getters (color, opacity, visibility, results id) onto a
	 * newly built room. It does not set the model; callers do that afterwards.
	 */
	protected void initData(merlin.data.egress.geom.EgressRoom room) {
		room.setCapacity(d_capacity);
		room.setCapacityEnabled(d_capacityEnabled);
		room.setColor(getColor());
		room.setOpacity(getOpacity());
		room.setEnabled(isEnabled());
		room.setMaterial(d_material);
		room.setResultsId(getResultsId());
		room.setSpeedModifier(d_speedModifier);
		room.setPredefinedOccTags(d_tags);
		room.setVisible(isVisible());
	}

	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.geom.EgressRoom room = new merlin.data.egress.geom.EgressRoom(getName());
		initData(room);

		Model roomGeom = d_geometry;
		boolean needsCleanup = false;

		if (!d_blockages.isEmpty()) {
			// A clone keeps the legacy model intact. Example: blockages keyed {3} and a face in
			// groups {1, 3} leave that face with group 1, so the clone becomes the room geometry
			// and needsCleanup is true. If no face carries group 3, the original model is kept and
			// needsCleanup stays false.
			Model newGeom = d_geometry.clone();
			boolean modified = false;
			for (Face face : newGeom.getFaces()) {
				modified |= face.removeGroupsIf(id -> d_blockages.containsKey(id));
			}
			if (modified) {
				roomGeom = newGeom;
				needsCleanup = true;
			}
		}

		room.setModel(roomGeom);
		// items can only be removed after room is paired on 2nd read

		if (d_readStream != null) {
			// store for later
			d_readStream.addPre152Room(this, room, needsCleanup);
		}

		return room;
	}

	// IEgressConnector interface =======================================

	/**
	 * See IEgressConnector.getConnectors
	 */
	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
	}

	/**
	 * see IEgressTopoObj.getTopoTypes
	 */
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// Like the other topology members here, this returns null; no topology is carried into the
		// converted room.
		return null;
	}

	/**
	 * see IEgressTopoObj.getConnections
	 */
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		return null;
	}

	/**
	 * see IEgressTopoObj.hasOpenSpots
	 */
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return false;
	}

	/**
	 * see IEgressTopoObj.disconnectFrom
	 */
	@Override
	public void disconnectFrom(IEgressObj conn) {
	}

	/**
	 * see IEgressTopoObj.connectTo
	 */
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

	/**
	 * see IEgressTopoObj.astarGetTestPoint
	 */
	@Override
	public Point3d astarGetTestPoint() {
		return null;
	}

	/**
	 * see IEgressTopoObj.astarProject
	 */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		return null;
	}

	/**
	 * see IEgressTopoObj.astarGetSharedPt
	 */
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

	/**
	 * Returns an empty set even when tags were read; d_tags reaches the converted room through
	 * initData instead.
	 */
	@Override
	public Set<String> getOccTags() {
		return Collections.emptySet();
	}
}

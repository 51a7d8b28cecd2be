package merlin.legacy.v0151.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;

import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;

/**
 * Blockage from files before 1.5.2, when blockages were parts of a room: the room's faces of one
 * geometry group, slowing (or stopping) occupants while the blockage state is on. The legacy room
 * holds them by group id; the reader reads their topology after the room's and later turns each
 * into a current obstacle with {@link #fromLegacy(EgressRoom)}.
 */
public class EgressBlockage extends NamedMerlinObj implements ICompElement, Serializable {
	static final long serialVersionUID = 1L;

	/**
	 * No local property types beyond the inherited name.
	 */
	public static final PropertyDefs<EgressBlockage> PROP_TYPES = new PropertyDefs<>(EgressBlockage.class, List.of(),
			NamedMerlinObj.NAME);

	/** Speed factor inside the blockage while it blocks (0 stops occupants). */
	private double d_speedFactor;
	/** True while the blockage blocks. */
	private IVariant<Boolean> d_state;
	private Color d_color;
	private boolean d_visible = true;

	/**
	 * Used when converting a blockage of the oldest format.
	 */
	public EgressBlockage(String name, double speedFactor, IVariant<Boolean> state, Color color, boolean visible) {
		super(name);
		d_speedFactor = speedFactor;
		d_state = state;
		d_color = color;
		d_visible = visible;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		// Field initializers are skipped when deserializing; streams without the flag read as
		// visible.
		d_visible = true;
		in.defaultReadObject();
		// A missing state is read as always blocking.
		if (d_state == null)
			d_state = new ConstVariant<>(true);
	}

	/**
	 * Reads what the blockage wrote after its room's topology: the set of objects connected to it.
	 * It is not kept; the current obstacle finds its rooms again when the topology is updated.
	 */
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		// The object must still be consumed so the stream stays aligned for whatever is read next.
		ois.readObject();
	}

	/**
	 * @return the group id of this blockage in room's geometry, or null if room does not hold it
	 */
	private Integer findGroupId(EgressRoom room) {
		// Matched by identity, because the room maps group ids to these very blockage instances.
		for (Map.Entry<Integer, EgressBlockage> entry : room.d_blockages.entrySet()) {
			if (entry.getValue() == this)
				return entry.getKey();
		}
		return null;
	}

	/**
	 * Builds the current obstacle: its shape is the room faces of this blockage's group (before
	 * the group was removed from the converted room), its speed modifier applies the old factor
	 * while the old state blocks and no change otherwise.
	 * 
	 * @param room the legacy room this blockage belonged to
	 */
	public merlin.data.egress.blockages.EgressBlockage fromLegacy(EgressRoom room) {
		merlin.data.egress.blockages.EgressBlockage blkg = new merlin.data.egress.blockages.EgressBlockage(getName());

		Integer groupId = findGroupId(room);
		// Without a group id or room geometry the obstacle gets no search shape, only its speed
		// and display settings.
		if (groupId != null && room.d_geometry != null) {
			List<IGeom> faces = new ArrayList<>();
			// Each face loop becomes one polygon ring from the v1 point of every edge use, in loop
			// order. For example, a square loop of four edges gives four corner points.
			for (Face face : room.d_geometry.getFaces(groupId)) {
				Point3d[][] loops = new Point3d[face.edgeLoops.size()][];
				for (int i = 0; i < loops.length; i++) {
					FaceLoop loop = face.edgeLoops.get(i);
					loops[i] = new Point3d[loop.edges.size()];
					for (int j = 0; j < loops[i].length; j++) {
						EdgeUse use = loop.edges.get(j);
						// A new point per corner, so the obstacle shares no point objects with the
						// room geometry.
						loops[i][j] = new Point3d(use.v1().loc);
					}
				}
				faces.add(new NGon(loops));
			}
			// A group with no faces leaves the search geometry unset instead of an empty group
			// node.
			if (!faces.isEmpty())
				blkg.setSearchGeom(GeomNodeUtil.newNode(new GeomGroup(faces)));
		}

		blkg.setSpeedModifier(merlin.data.egress.blockages.EgressBlockage.convertLegacyFactor(d_speedFactor, d_state));
		// A null color leaves the obstacle's own color.
		if (d_color != null)
			blkg.setProp(MerlinData.COLOR, d_color);
		blkg.setVisible(d_visible);
		return blkg;
	}

	// ICompElement: only the name, as the blockage is replaced on load

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public PropertyDefs<EgressBlockage> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// Property keys are constant objects and are compared by identity.
		if (property == NamedMerlinObj.NAME)
			setName((String) value);
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NamedMerlinObj.NAME)
			return getName();
		// All other properties report NOT_SUPPORTED rather than null.
		return ICompElement.NOT_SUPPORTED;
	}
}

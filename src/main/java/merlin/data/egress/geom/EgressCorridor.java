/*
 * Models an egress corridor as a four-point strip whose segments (0,1) and (2,3) are door edges on
 * the rooms it joins, with one DoorInfo per end holding that door's edge, width override, state,
 * flow rate and room. The corridor's setters change fields and raise changedEvt, mostly only when
 * the value differs, and DoorInfo setters forward their events to the owning corridor.
 * CorridorGeom is an immutable geometric snapshot: getCorrGeom builds one from the fields, setGeom
 * writes one back, and its handles produce new snapshots while the user drags. updateTopo searches
 * the model again for the rooms under the door segments and recomputes conflicts, while
 * getConnectors and getInfernoGeom turn each DoorInfo into an EgressDoor.
 */
package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.CorridorUtil;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccSourceObj;
import merlin.data.PredefTags;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.agents.Occupancy;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.geom.StrutUtil;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.ConvexHull;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.IManipulatable;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.APrimitive;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.IBoxCollector;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IIsectCollector;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.CancelObjectPicking;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.LineConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.theUtil;

/**
 * An egress corridor connecting up to two occupiable rooms through its two doors.
 */
public class EgressCorridor extends AEgressComp implements Serializable, IEgressOccupiable, ISurrogate, IDirectDependent<MerlinData> {
	static final long serialVersionUID = 1L;
	
	/**
	 * Display-only CorridorGeom that adds an arrow flag; its constructor passes on every final
	 * field of the source geometry, while the transient caches start empty and are rebuilt on
	 * first use.
	 */
	public static class DispCorridorGeom extends CorridorGeom {
		private static final long serialVersionUID = -6892581924242060592L;
		
		/**
		 * Returned by includeDirArrow, so constructGeom appends the arrow as the third child of
		 * the group; getDisplayGeom reads it to know whether that child exists.
		 */
		public final boolean dirArrow;
		
		public DispCorridorGeom(CorridorGeom sg, boolean dirArrow) {
			super(sg.edge1, sg.edge2, sg.door1Width, sg.door2Width, sg.dirVec, sg.boundary);
			this.dirArrow = dirArrow;
		}
		
		@Override
		protected boolean includeDirArrow() {
			return this.dirArrow;
		}
	}
	
	/**
	 * Settings of one corridor end. Setters call changedEvt, which forwards to the owning
	 * corridor, so a detached copy made by clone() can be edited without raising events on any
	 * corridor. The corridor reads and writes attachedEdge, width and conn directly.
	 */
	public static class DoorInfo extends NamedMerlinObj implements Serializable, ICompElement, Cloneable, ISurrogate {
		static final long serialVersionUID = 1L;

		/**
		 * The user-entered width; PROP_TYPES also lists EgressDoor.WIDTH, which getProperty
		 * answers with the effective width clipped to the boundary segment.
		 */
		public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("DoorInfo.WIDTH", new UnitDouble(48, NonSI.INCH), Intl.intl("Width"), "", 6).attrToProp();
		public static final PropertyDefs<DoorInfo> PROP_TYPES = new PropertyDefs<>(DoorInfo.class, List.of(), EgressDoor.WIDTH, WIDTH
					, IEgressConnector.STATE, IEgressConnector.FLOWRATE);
		
		/**
		 * Owner that receives this door's change events; clone(parent) replaces it, so a copied
		 * door reports to its new parent or to none.
		 */
		@SkipDep
		private EgressCorridor corridor;
		/**
		 * Room edge the door lies on; set through the corridor's setGeom and used for the slope,
		 * the width adjustment and the top/bottom test.
		 */
		private LineSeg attachedEdge;
		/**
		 * Null means no override: getWidth then reports the DOOR_STAIR_WIDTH sentinel and
		 * getActualWidth uses the full boundary segment.
		 */
		private UnitDouble width;
		/**
		 * Stored as a Boolean variant; setState and getState convert to and from EgressDoorDir
		 * values through EgressDoorDir helpers.
		 */
		private IVariant<Boolean> state;
		private IEgressFlowrate flowrate;
		/**
		 * Room on this side, or null when none; clone drops it, and the corridor's topology code
		 * (readTopology, updateTopo, disconnectFrom) assigns it.
		 */
		@SkipDep
		private IEgressOccupiable conn;

		public DoorInfo(EgressCorridor corridor, LineSeg attachedEdge, UnitDouble width, IVariant<Boolean> state, IEgressFlowrate flowrate, IEgressOccupiable conn) {
			this.corridor = corridor;
			this.attachedEdge = attachedEdge;
			this.width = width;
			this.state = state;
			this.flowrate = flowrate;
			this.conn = conn;
		}
		
		/**
		 * Doors compare by width, state and flow rate; attachedEdge, the owner and the room are
		 * not consulted, and the classes must match exactly rather than by subclass.
		 */
		@Override
		public boolean surrogateEquals(Object obj) {
			if (obj == this) {
				return true;
			}
			if (obj == null || !obj.getClass().equals(getClass())) {
				return false;
			}
			DoorInfo di = (DoorInfo)obj;
			return Objects.equals(di.width, this.width) && di.state.equals(this.state) && Objects.equals(di.flowrate, this.flowrate);
		}
		
		/**
		 * Returns false without raising anything when the door has no owner.
		 */
		@Override
		public boolean changedEvt(Object... changes) {
			return this.corridor != null ? this.corridor.changedEvt(changes) : false;
		}
		
		/**
		 * Copies the editable values into this door but keeps its owner and room, which is how
		 * setDoor1 and setDoor2 apply an edited clone obtained from getProperty; one change event
		 * is raised afterwards.
		 */
		public void restoreFrom(DoorInfo di) {
			this.attachedEdge = di.attachedEdge;
			this.width = di.width;
			this.state = di.state;
			this.flowrate = di.flowrate;
			
			changedEvt();
		}
		
		/**
		 * The plain clone has no owner; getProperty hands these out so that edits to the copy
		 * reach the corridor only when passed back through setProperty.
		 */
		@Override
		public DoorInfo clone() {
			return clone(null);
		}
		
		public DoorInfo clone(EgressCorridor parent) {
			// super.clone is shallow, so the edge, width, state and flow rate objects are shared
			// with the source door.
			DoorInfo clone = (DoorInfo)super.clone();
			clone.corridor = parent;
			clone.conn = null;
			return clone;
		}
		
		@Override
		public PropertyDefs<DoorInfo> getAllLocalProperties() {
			return PROP_TYPES;
		}
		
		@Override
		public Set<Object> getPropTypes(int options) {
			return PROP_TYPES.props();
		}
		
		/**
		 * Maps the null "no override" value to the sentinel instance, which setWidth and toString
		 * recognise by identity.
		 */
		public UnitDouble getWidth() {
			return this.width == null ? DOOR_STAIR_WIDTH : this.width;
		}
		
		/**
		 * Passing the sentinel instance itself resets the override to null; an equal but different
		 * UnitDouble would be stored as a value. This setter raises a change event even when the
		 * width is unchanged.
		 */
		public void setWidth(UnitDouble width) {
			this.width = width == DOOR_STAIR_WIDTH ? null : width;
			changedEvt();
		}
		
		/**
		 * Compares after converting to the stored Boolean form, so a direction that maps to the
		 * same Boolean variant raises no event.
		 */
		public void setState(IVariant<EgressDoorDir> state) {
			IVariant<Boolean> convertedState = EgressDoorDir.getBooleanEgressDoorDirVariant(state);
			if (this.state.equals(convertedState)) {
				return;
			}
			this.state = convertedState;
			changedEvt();
		}
		
		public IVariant<EgressDoorDir> getState() {
			return EgressDoorDir.getEgressDoorDirBooleanVariant(this.state);
		}
		
		public LineSeg getEdge() {
			return attachedEdge;
		}
		
		public IEgressFlowrate getFlowrate() {
			return flowrate;
		}
		
		/**
		 * Equal flow rates, including two nulls, leave the door unchanged and raise nothing.
		 */
		public void setFlowrate(IEgressFlowrate flowrate) {
			if (Objects.equals(flowrate, this.flowrate)) {
				return;
			}

			this.flowrate = flowrate;
			changedEvt();
		}
		
		public IEgressOccupiable getRoom() {
			return this.conn;
		}
		
		/**
		 * Builds a new simulation door for this end. Door 1 uses boundary segment (0,1) and its
		 * pregenerated id; any other DoorInfo is treated as door 2 with segment (2,3), so the
		 * corridor passed in must own this door. The door's outline is a strut around that segment
		 * sized by getActualWidth, and its state and flow rate come from this door.
		 */
		public EgressDoor convertToDoor(EgressCorridor corridor, String name, boolean usePregenResultsIds) {
			LineSeg edge;
			long resultsId;

			// The door edge is taken from the corridor boundary, not from attachedEdge.
			if (this == corridor.d_door1) {
				edge = new LineSeg(corridor.d_boundary[0], corridor.d_boundary[1]);
				resultsId = corridor.d_door1ResultsId;
			} else {
				edge = new LineSeg(corridor.d_boundary[2], corridor.d_boundary[3]);
				resultsId = corridor.d_door2ResultsId;
			}
			UnitDouble width = getActualWidth(corridor);
			
			Point3d[] boundary = StrutUtil.calcStrutBoundary(edge, new StrutUtil.StrutParam(0.5, width.get(Geometry.LENGTH_UNIT)));
			
			EgressDoor door = new EgressDoor(name, false, this.conn, corridor, EgressCorridor.convert(edge), EgressCorridor.convert(edge), boundary);
			// With usePregenResultsIds the door takes the id reserved for this side by
			// generateResultsIds; getInfernoGeom requests this, getConnectors(Collection) does
			// not.
			if (usePregenResultsIds) {
				door.setResultsId(resultsId);
			}
			// convertState turns the stored Boolean variant into connector states; applyDirVec
			// then rewrites the open entries.
			door.setRawState(EgressDoor.convertState(this.state, null));
			
			// The corridor's travel vector is adjusted against this door's segment; a null vector,
			// meaning no travel direction, makes applyDirVec return early.
			Vector2d dirVec = corridor.getDirectionVec();
			dirVec = EgressDoorDir.adjustForDoor(dirVec, edge);
			applyDirVec(door, dirVec);
			
			door.setFlowrate(this.flowrate);
			return door;
		}
		
		/**
		 * Rewrites the door's discrete state: each entry whose value is the CONNECTOR_OPEN
		 * instance (compared with ==) becomes a new state carrying dirVec at the same time t, and
		 * other entries are kept as they are.
		 */
		private void applyDirVec(EgressDoor door, Vector2d dirVec) {
			if (dirVec == null) {
				return;
			}
			
			List<DiscreteVariant.Entry<EgressConnectorState>> values = VariantUtil.getDiscreteValues(door.getRawState(), true);
			List<DiscreteVariant.Entry<EgressConnectorState>> newValues = new ArrayList<>(values.size());
			for (DiscreteVariant.Entry<EgressConnectorState> entry : values) {
				DiscreteVariant.Entry<EgressConnectorState> newEntry;
				if (entry.val == EgressConnectorState.CONNECTOR_OPEN) {
					// Open entries take on the corridor's travel direction.
					newEntry = new DiscreteVariant.Entry<>(entry.t, new EgressConnectorState(false, false, dirVec));
				} else {
					newEntry = entry;
				}
				newValues.add(newEntry);
			}
			door.setRawState(VariantUtil.newVariant(newValues));
		}
		
		public UnitDouble getActualWidth() {
			return getActualWidth(this.corridor);
		}
		
		/**
		 * Effective width is the override clipped to this side's boundary segment length, both in
		 * Geometry.LENGTH_UNIT. For example, a 1.2 m override on a 0.9 m segment yields 0.9 m, a
		 * 0.6 m override yields 0.6 m, and no override yields the 0.9 m segment length.
		 */
		public UnitDouble getActualWidth(EgressCorridor corridor) {
			double maxWidth;
			if (this == corridor.d_door1) {
				maxWidth = corridor.d_boundary[0].distance(corridor.d_boundary[1]);
			} else {
				maxWidth = corridor.d_boundary[2].distance(corridor.d_boundary[3]);
			}
			
			UnitDouble maxWidthU = new UnitDouble(maxWidth, Geometry.LENGTH_UNIT);
			if (this.width == null) {
				return maxWidthU;
			}
			
			return UnitDouble.min(maxWidthU, this.width);
		}
		
		/**
		 * Unknown properties are ignored; EgressDoor.WIDTH has no setter branch, so the effective
		 * width is read-only.
		 */
		@Override
		public <T> void setProperty(Object property, T value) {
			if (property == WIDTH) {
				setWidth((UnitDouble)value);
			} else if (property == IEgressConnector.STATE) {
				setState((IVariant<EgressDoorDir>)value);
			} else if (property == IEgressConnector.FLOWRATE) {
				setFlowrate((IEgressFlowrate)value);
			}
		}
		
		/**
		 * WIDTH returns the stored override or the sentinel, while EgressDoor.WIDTH returns
		 * getActualWidth, which reads the owner's boundary.
		 */
		@Override
		public Object getProperty(Object property) {
			if (property == WIDTH) {
				return getWidth();
			} else if (property == EgressDoor.WIDTH) {
				return getActualWidth();
			} else if (property == IEgressConnector.STATE) {
				return getState();
			} else if (property == IEgressConnector.FLOWRATE) {
				return getFlowrate();
			}
			
			return ICompElement.NOT_SUPPORTED;
		}
		
		/**
		 * The sentinel width prints as the localised STAIR_WIDTH text; other values are formatted
		 * through the display properties with this door's owner.
		 */
		@Override
		public String toString() {
			return String.format(Intl.intl("Width: %1$s Flow Rate: %2$s State: %3$s")
						, getWidth() == DOOR_STAIR_WIDTH ? Intl.intl("STAIR_WIDTH") : EgressDoor.WIDTH.formatValue(this.corridor, getWidth())
						, IEgressConnector.FLOWRATE.formatValue(this.corridor, getFlowrate())
						, IEgressConnector.STATE.formatValue(this.corridor, getState()));
		}
	}
	
	/**
	 * IGeom for an EgressCorridor.
	 */
	public static class CorridorGeom implements IGeom, Serializable, IManipulatable {
		static final long serialVersionUID = 1L;
		
		/** The starting edge of the corridor. */
		public final LineSeg edge1;
		
		/** The end edge of the corridor. */
		public final LineSeg edge2;
		
		/** The starting edge's door width. */
		public final Double door1Width;
		
		/** The end edge's door width. */
		public final Double door2Width;
		
		/** The corridor's direction vector, or null if none. */
		public final Vector2d dirVec;
	
		/**
		 * The points of the corridor boundary. The segments (0, 1) and (2, 3) lie on the
		 * end edges; segments (0, 3) and (1, 2) are the corridor's sides.
		 */
		public final Point3d[] boundary;
		
		/**
		 * Caches for the built geometry, one for drawing and one for picking; both are transient
		 * and recreated in readObject because deserialisation leaves them null.
		 */
		private transient SoftCachedValue<IGeom> d_geom = new SoftCachedValue<>();
		private transient SoftCachedValue<IGeom> d_selectableGeom = new SoftCachedValue<>();
		
		/**
		 * Arrow dimensions in geometry units used by generateArrow: the head is ARROW_LENGTH long
		 * and ARROW_WIDTH wide at its base.
		 */
		public static final double ARROW_LENGTH = 0.5;
		public static final double ARROW_WIDTH = 0.2;
		
		/**
		 * Stores the edges and the boundary array as given, without copying; the caches are built
		 * from them once, so changing the array afterwards would leave cached geometry out of
		 * date.
		 */
		public CorridorGeom(LineSeg edge1, LineSeg edge2, Double door1Width, Double door2Width, Vector2d dirVec, Point3d[] boundary) {
			this.edge1 = edge1;
			this.edge2 = edge2;
			this.door1Width = door1Width;
			this.door2Width = door2Width;
			this.dirVec = dirVec;
			this.boundary = boundary;
		}
		
		private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
			in.defaultReadObject();
			
			this.d_geom = new SoftCachedValue<>();
			this.d_selectableGeom = new SoftCachedValue<>();
		}
		
		/**
		 * A null boundary marks an unusable geometry; constructGeom returns EmptyGeom for it.
		 */
		public boolean isValid() {
			return getBoundary() != null;
		}
		
		/**
		 * Swaps the edges and boundary points for the optimizer's existing instances. Edges are
		 * compared by identity and points by value through Arrays.equals, and this is returned
		 * when nothing differs, so callers can detect a no-op with ==.
		 */
		@Override
		public CorridorGeom optimize(IPointOptimizer pointOptimizer) {
			LineSeg e1 = edge1.optimize(pointOptimizer);
			LineSeg e2 = edge2.optimize(pointOptimizer);
			Point3d[] newBoundary = new Point3d[boundary.length];
			for (int m = 0; m < boundary.length; ++m) {
				newBoundary[m] = (Point3d)pointOptimizer.getExisting(boundary[m]);
			}
			
			if (e1 != edge1 || e2 != edge2 || !Arrays.equals(boundary, newBoundary)) {
				return new CorridorGeom(e1, e2, door1Width, door2Width, dirVec, newBoundary);
			}
			return this;
		}
		
		/**
		 * Aligns a requested direction with the corridor: adjustForDoor receives a reference line
		 * parallel to the doors, the single edge for a two-point boundary or the line joining the
		 * midpoints of sides (0,3) and (1,2) for four points. A null request clears the direction,
		 * and this is returned when the aligned vector equals the current one.
		 */
		public CorridorGeom setDirection(Vector2d dirVec) {
			Vector2d vec = null;
			if (dirVec != null) {
				Point3d[] boundary = getBoundary();
				LineSeg doorDir = boundary.length == 2 ? new LineSeg(boundary[0], boundary[1]) 
						: new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
				vec = EgressDoorDir.adjustForDoor(dirVec, doorDir);
			}
			
			if (Objects.equals(vec, this.dirVec)) {
				return this;
			}
			return new CorridorGeom(edge1, edge2, door1Width, door2Width, vec, boundary);
		}
			
		/**
		 * These queries delegate to the non-selectable built geometry, whose border leaves out the
		 * door edges.
		 */
		@Override
		public AABox getBoundingBox(AABox aabb) {
			return getGeom(false).getBoundingBox(aabb);
		}
		
		public boolean isAxisAlignedBlock(TransformInfo parentXform) {
			return false;
		}
		
		@Override
		public boolean isShell() {
			return true;
		}
		
		@Override
		public int getNumPrims(int types) {
			return getGeom(false).getNumPrims(types);
		}
		
		@Override
		public Iterator<Byte> iteratePrimTypes(int offset) {
			return getGeom(false).iteratePrimTypes(offset);
		}
		
		public boolean canExplode() {
			return true;
		}
		
		/**
		 * Adds the whole built display group as a single element rather than its separate
		 * primitives.
		 */
		public Collection<IGeom> explode(Collection<IGeom> prims) {
			prims.add(getGeom(false));
			return prims;
		}
		
		public IDOF getDOF() {
			return IDOF.INVERTIBLE;
		}
		
		public IDOF getRetainingDOF() {
			return IDOF.INVERTIBLE;
		}
		
		/**
		 * Transforms both edges and every boundary point with the matrix, reverses the edges for
		 * mirrored results, rescales door widths along with their edges and transforms the
		 * direction vector. Identity transforms return this unchanged.
		 */
		@Override
		public IGeom transform(TransformInfo ti, int options) {
			if (ti.isIdentity()) {
				return this;
			}
			
			Matrix4d xform = ti.getMatrix();
			Double newDoor1Width = door1Width, newDoor2Width = door2Width;
			// Old and new lengths of edge 1 give the scale factor for door 1's width.
			double edge1Length = edge1.p1.distance(edge1.p2);
			LineSeg e1 = new LineSeg(Util3D.xform(xform, edge1.p1), Util3D.xform(xform, edge1.p2));
			LineSeg e2 = new LineSeg(Util3D.xform(xform, edge2.p1), Util3D.xform(xform, edge2.p2));
			double e1Length = e1.p1.distance(e1.p2);
			
			Point3d[] newBoundary = new Point3d[boundary.length];
			for (int m = 0; m < boundary.length; ++m) {
				newBoundary[m] = Util3D.xform(xform, boundary[m]);
			}
		
			// The normal is computed from the transformed boundary, so the mirroring test
			// compares the new orientation with +Z. It needs at least three boundary points.
			Vector3d v1 = Util3D.vector(newBoundary[0], newBoundary[1]);
			Vector3d v2 = Util3D.vector(newBoundary[0], newBoundary[2]);
			Vector3d normal = Util3D.cross(v1, v2);
			normal.normalize();
			double zdot = normal.dot(GeomConstants.VEC3D_ZPOS);
			// With the transformed normal pointing down, both edges swap p1 and p2, while the
			// boundary points keep their transformed order.
			if (theUtil.lt0(zdot, 1e-6)) {
				// Normal is facing downward.
				e1 = new LineSeg(e1.p2, e1.p1);
				e2 = new LineSeg(e2.p2, e2.p1);
			}
			
			// Each width keeps its fraction of the edge length: a 0.9 m door on a 3 m edge scaled
			// by 2 becomes 1.8 m on the new 6 m edge. A null width stays null.
			if (door1Width != null) {
				double tdw1 = door1Width / edge1Length;
				newDoor1Width = tdw1 * e1Length;
			} 
			
			if (door2Width != null) {
				double tdw2 = door2Width / edge2.p1.distance(edge2.p2);
				newDoor2Width = tdw2 * e2.p1.distance(e2.p2);
			}
			
			// The 2D direction is lifted to 3D, transformed with the same matrix and projected
			// back, so a rotation turns the travel direction along with the corridor.
			Vector2d newOWVec = dirVec != null ? GeomUtil.to2d(Util3D.xform(xform, GeomUtil.to3d(dirVec, false)), true) : null;
			return new CorridorGeom(e1, e2, newDoor1Width, newDoor2Width, newOWVec, newBoundary);
		}
		
		/**
		 * Picking and search use the selectable geometry, whose border is a closed loop that
		 * includes the door edges.
		 */
		@Override
		public void pickBox(Object source, IElemSource<Boolean> visFaceEdges, IIsectFilter filter, ConvexHull region, IBoxCollector isects) throws CancelObjectPicking {
			getGeom(true).pickBox(source, visFaceEdges, filter, region, isects);
		}
		
		@Override
		public void pickPoints(IIsectCollector isects, IIsectFilter filter, Object source, IElemSource<Boolean> creases,
				Point3d rayBegin, Vector3d rayDirN, double maxDist, ITest<AABox> tester) {
			getGeom(true).pickPoints(isects, filter, source, creases, rayBegin, rayDirN, maxDist, tester);
		}
		
		@Override
		public void find(ITest<AABox> test, IResult<? super FoundPrimitive> result) {
			getGeom(true).find(test, result);
		}
		
		@Override
		public void getAll(IResult<? super IPrimitive> result) {
			getGeom(true).getAll(result);
		}
			
		/** @return the boundary of the corridor. */
		public Point3d[] getBoundary() {
			return this.boundary;
		}
		
		/**
		 * Builds each variant once through constructGeom and keeps it in the matching cache; every
		 * input is final, so a cached value still matches the fields.
		 */
		public IGeom getGeom(boolean selectable) {
			if (!selectable) {
				return this.d_geom.get(() -> constructGeom(false));
			}
			return this.d_selectableGeom.get(() -> constructGeom(true));
		}
		
		/**
		 * Overridable switches read by constructGeom; DispCorridorGeom turns the arrow on.
		 */
		protected boolean includeDirArrow() {
			return false;
		}
		
		protected boolean includeFaces() {
			return true;
		}
		
		protected boolean includeBorder() {
			return true;
		}
		
		/**
		 * Builds a GeomGroup whose child order getDisplayGeom relies on: faces first, then the
		 * border, then the arrow if requested. With faces or border on, a four-point boundary is
		 * needed; a null boundary yields EmptyGeom.
		 */
		protected IGeom constructGeom(boolean selectable) {
			boolean faces = includeFaces();
			boolean border = includeBorder();
			boolean dirArrow = includeDirArrow();
			
			// There's a bit of redundancy going on here between the faces and the lines... could be optimized
			// so they actually share the same geometry objects.
			Point3d[] corrPoints = getBoundary();
			if (corrPoints == null) {
				return EmptyGeom.INSTANCE;
			}
			
			ArrayList<IGeom> geoms = new ArrayList<>(3);
			if (faces) {
				// A planar boundary becomes one quad; a twisted one is split along the diagonal
				// 0–2 into two triangles.
				if (Util3D.areCoplanar(1e-6, corrPoints)) {
					// Use just one quad.
					geoms.add(new Quad(corrPoints[0], corrPoints[1], corrPoints[2], corrPoints[3]));
				} else {
					geoms.add(new GeomGroup(Arrays.asList(
								new Triangle(corrPoints[0], corrPoints[1], corrPoints[2])
								, new Triangle(corrPoints[0], corrPoints[2], corrPoints[3])
							)));
				}
			}
					
			if (border) {
				// The selectable form closes the loop through the door edges so a pick on them
				// still hits the corridor, while the display form draws just the two sides.
				if (selectable) {
					// Draw border as one line.
					geoms.add(new PolyLine(new Point3d[] {corrPoints[0], corrPoints[1], corrPoints[2], corrPoints[3], corrPoints[0] }));
				} else {
					// Only the corridor sides; the door edges are left out.
					geoms.add(new GeomGroup(Arrays.asList(new LineSeg(corrPoints[1], corrPoints[2])
													, new LineSeg(corrPoints[0], corrPoints[3])
											)));
				}
			}
			
			if (dirArrow) {
				geoms.add(generateArrow(this.edge1, this.edge2, corrPoints));
			}
			
			// The list holds at most three children, so unused capacity is dropped before it is
			// wrapped.
			geoms.trimToSize();
			return new GeomGroup(geoms);
		}
		
		/**
		 * Generates an arrow along the corridor's center line, pointing toward the top door.
		 * 
		 * @param edge1 The starting edge of the shell.
		 * @param edge2 The ending edge of the shell.
		 * @param border The four points of the border.
		 * @return A geom representing an arrow pointing towards the upward direction of the shell.
		 */
		protected static IGeom generateArrow(LineSeg edge1, LineSeg edge2, Point3d[] border) {
			// A side collapsed to a point within 1e-6 yields no arrow.
			if (border[0].epsilonEquals(border[3], 1e-6) || border[1].epsilonEquals(border[2], 1e-6)) {
				return EmptyGeom.INSTANCE;
			}
			
			// The bottom midpoint starts on segment (0,1); the swap below moves it to (2,3) when
			// edge1 starts higher than edge2, the same z test used for the corridor's top and
			// bottom doors.
			Point3d midBottom = Util3D.getMidPoint(border[0], border[1])
							, midTop = Util3D.getMidPoint(border[2], border[3]);
			if (!isDoor1Bottom(edge1.p1, edge2.p1)) {	// Create the arrow in the direction of the top of the shell.
				Point3d temp = midBottom; midBottom = midTop; midTop = temp;
			}
			LineSeg line = new LineSeg(midBottom, midTop);
			
			// Arrow head: the unit direction scaled to ARROW_LENGTH steps back from the top
			// midpoint to the base centre, and the base spans ARROW_WIDTH along segment 3→2. For a
			// line along +y ending at (0,5,0) with 3→2 along +x, the base centre is (0,4.5,0) and
			// the corners are (-0.1,4.5,0) and (0.1,4.5,0).
			Vector3d ldir = line.getTangent(0, ICurve.Orient.POSITIVE, true);
			ldir.scale(ARROW_LENGTH);
			
			Point3d lp = Util3D.sub(midTop, ldir);
			Vector3d crossDir = Util3D.vectorN(border[3], border[2]);
			crossDir.scale(ARROW_WIDTH / 2);
			
			Point3d c1 = Util3D.sub(lp, crossDir);
			Point3d c2 = Util3D.add(lp, crossDir);
			
			Triangle arrow = new Triangle(c1, c2, midTop);
			// The head and the centre line are raised by the same offset before they are grouped.
			TransformInfo xform = TransformUtil.translate(0, 0, 0.01 /* offset by a centimeter to draw over everything else */).getInfo();
			arrow = arrow.transform(xform, 0);
			line = line.transform(xform, 0);
			return new GeomGroup(Arrays.asList(new APrimitive[] {arrow, line}));
		}
	
		/**
		 * Normally the first edge in the CorridorGeom is the start and the second edge
		 * is the end of the travel direction. Calling this method will swap the travel direction
		 * of this CorridorGeom.
		 * 
		 * @return The reversed geometry, or null if it was not possible to reverse the geometry.
		 */
		protected CorridorGeom reverse() {
			// Rebuilds the corridor starting from edge2 by handing CorridorUtil.findBoundaryCorr
			// the current boundary's parameters on each edge: points 2 and 3 on edge2 and points 0
			// and 1 on edge1. The search runs under a read lock on the application data. A null or
			// two-point result returns null, and a success gets this geometry's direction
			// re-aligned to it.
			MerlinData md = MerlinApp.getApp().getData();
			try (MerlinData.ReadLock lock = md.lockRead()) {
				CorridorGeom corr = this;
				Point3d[] points = corr.getBoundary();
				
				LineSeg edge = corr.edge2;
				double t1e1 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[2]);
				double t2e1 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[3]);
				
				edge = corr.edge1;
				double t1e2 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[0]);
				double t2e2 = Util3D.tOnLineSeg(edge.p1, edge.p2, points[1]);
				
				CorridorGeom geom = CorridorUtil.findBoundaryCorr(null, corr.edge2, t1e1, t2e1, null, corr.edge1, t1e2, t2e2, corr.door1Width, corr.door2Width, Double.MAX_VALUE, false);
				if (geom == null || geom.boundary.length == 2) {
					return null;
				}
				geom = geom.setDirection(this.dirVec);
				
				return geom;
			}
		}
		
		/**
		 * Adds two room handles, one per fixed edge, and four corner handles, one per boundary
		 * point.
		 */
		public void generateManipHandles(Consumer<? super IHandle> handles) {
			handles.accept(new RoomHandle(this, true));
			handles.accept(new RoomHandle(this, false));
			handles.accept(new EdgeLocHandle(this, true, true));
			handles.accept(new EdgeLocHandle(this, true, false));
			handles.accept(new EdgeLocHandle(this, false, true));
			handles.accept(new EdgeLocHandle(this, false, false));
		}
		
		/**
		 * Drags one boundary corner along its room edge: the partner corner on the same edge
		 * follows at the current door width and the opposite end is fitted again. Equality depends
		 * on which corner is moved, not on the geometry held.
		 */
		protected class EdgeLocHandle implements IHandle {
			/**
			 * Replaced after each successful modify, so getGeom and end report the latest shape.
			 */
			private CorridorGeom d_geom;
			private final boolean d_edge1;
			private final boolean d_point1;
			
			/**
			 * 
			 * @param geom
			 * @param edge1 True if the room edge being affected is the first.
			 * @param point1 True if the edge location being affected is the first point.
			 */
			public EdgeLocHandle(CorridorGeom geom, boolean edge1, boolean point1) {
				this.d_geom = geom;
				this.d_edge1 = edge1;
				this.d_point1 = point1;
			}
			
			@Override
			public boolean equals(Object obj) {
				return obj == this || (obj instanceof EdgeLocHandle && ((EdgeLocHandle)obj).d_edge1 == this.d_edge1
								&& ((EdgeLocHandle)obj).d_point1 == this.d_point1);
			}
			
			public IGeomNode getGeom() {
				return GeomNodeUtil.newNode(new Point(getLocation()));
			}
			
			/**
			 * Edge 1 corners are boundary points 0 and 1; edge 2 corners are points 2 and 3.
			 */
			protected Point3d getLocation() {
				Point3d[] points = d_geom.getBoundary();
				if (d_edge1) {
					return this.d_point1 ? points[0] : points[1];
				} else {
					return this.d_point1 ? points[2] : points[3];
				}
			}
			
			/**
			 * The corner snaps to the infinite line through its room edge, built from the edge's
			 * first point and unit direction.
			 */
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				if (this.d_edge1) {
					return new LineConstraint(d_geom.edge1.p1, d_geom.edge1.getTangent(0, ICurve.Orient.POSITIVE, true));
				} 
				return new LineConstraint(d_geom.edge2.p1, d_geom.edge2.getTangent(0, ICurve.Orient.POSITIVE, true));
			}
			
			/**
			 * Picks consider faces and edges of occupiable objects, in the two-pass filtered snap
			 * mode.
			 */
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
			}
			
			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
				
			}
			
			/**
			 * Swaps locals so edge1 is the dragged edge, projects the cursor onto its line and
			 * derives the partner corner's parameter from the current width. Failing to find an
			 * edge segment or a four-point corridor throws ManipException and leaves d_geom
			 * unchanged.
			 */
			@Override
			public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException {
				MerlinData md = MerlinApp.getApp().getData();
				try (MerlinData.ReadLock lock = md.lockRead()) {
					LineSeg edge1 = d_geom.edge1, edge2 = d_geom.edge2;
					double width1 = d_geom.boundary[0].distance(d_geom.boundary[1]), width2 = d_geom.boundary[2].distance(d_geom.boundary[3]);
					if (!this.d_edge1) {
						LineSeg temp = edge1;
						edge1 = edge2;
						edge2 = temp;
						
						double twidth = width1;
						width1 = width2;
						width2 = twidth;
					}
					
					newLoc = Inter3D.nearestPointOnLine(edge1.p1, edge1.getTangent(0, ICurve.Orient.POSITIVE, false), newLoc);
					Vector3d e1dir = edge1.getTangent(0, ICurve.Orient.POSITIVE, false);
					double t1 = Util3D.tOnLine(edge1.p1, e1dir, newLoc);
					
					// The first corner's partner lies toward p2 and the second's toward p1 of the
					// edge: a 1 m door on a 4 m edge dragged to t1 = 0.5 gives t2 = 0.75 for the
					// first corner and 0.25 for the second.
					double widthMult = d_point1 ? -1 : 1;
					double t2 = t1 + (width1 / edge1.length() * widthMult);
					
					// getEdgeSegment turns the pair of parameters into the edge segment used for
					// the corridor, returning null when it cannot.
					double[] e1Ts = Geometry.getEdgeSegment(edge1, t1, t2, 0, 1, 0, true);
					if (e1Ts == null) {
						throw new ManipException();
					}
					double t1e1 = e1Ts[0], t2e1 = e1Ts[1];
					
					CorridorGeom corr = CorridorUtil.findBoundaryCorr(null, edge1, t1e1, t2e1, null, edge2, d_geom.door1Width, d_geom.door2Width, width1, width2, Double.MAX_VALUE, true);
					if (corr == null || corr.boundary.length != 4) {
						throw new ManipException();
					}
					// When edge 2 was dragged the corridor was built from the swapped edges, so it
					// is reversed to keep edge1 as the start.
					if (!this.d_edge1) {
						corr = corr.reverse();
						if (corr == null) {
							throw new ManipException();
						}
					}
					// Re-aligns the original direction vector to the new shape.
					corr = corr.setDirection(CorridorGeom.this.dirVec);
					this.d_geom = corr;
					
					return this.d_geom;
				}
			}
			
			@Override
			public Object end() {
				return this.d_geom;
			}
		}
		
		/**
		 * Drags the midpoint of one door edge over other rooms while the opposite edge's door span
		 * stays put, rebuilding the corridor toward whichever room edge lies under the cursor.
		 */
		protected class RoomHandle implements IHandle {
			private CorridorGeom d_geom;
			private final boolean d_edge1Fixed;
			
			public RoomHandle(CorridorGeom geom, boolean edge1Fixed) {
				this.d_geom = geom;
				this.d_edge1Fixed = edge1Fixed;
			}
			
			@Override
			public boolean equals(Object obj) {
				return obj == this || (obj instanceof RoomHandle && ((RoomHandle)obj).d_edge1Fixed == this.d_edge1Fixed);
			}
			
			public IGeomNode getGeom() {
				return GeomNodeUtil.newNode(new Point(getLocation()));
			}
			
			/**
			 * The handle sits on the moving end: with edge 1 fixed it is the midpoint of segment
			 * (2,3), otherwise of (0,1).
			 */
			protected Point3d getLocation() {
				Point3d[] boundary = d_geom.getBoundary();
				if (this.d_edge1Fixed) {
					return Util3D.getMidPoint(boundary[2], boundary[3]);		// Want end edge.
				}
				return Util3D.getMidPoint(boundary[0], boundary[1]);	// Want start edge.
			}
			
			public ISnapConstraint getConstraint(Point3d handleLoc) {
				// No constraint since the room can be dragged around.
				return null;
			}
			
			public Pair<SnapMode, IIsectFilter> getPickFilter() {
				return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE_EDGE));
			}
			
			public void begin(Point3d handleLoc, ISnapConstraint constraint) {
				
			}
			
			/**
			 * Projects the fixed end's two boundary points onto its edge to get the span
			 * parameters, then collects candidate room edges under the cursor within 1e-6 and the
			 * default maximum edge angle. The corridor width is limited to the wider of the
			 * current ends.
			 */
			@Override
			public Object modify(IsectInfo constraintInfo, Point3d snappedPos) throws ManipException {
				MerlinData md = MerlinApp.getApp().getData();
				try (MerlinData.ReadLock lock = md.lockRead()) {
					Point3d[] boundary = d_geom.getBoundary();
					LineSeg fixedEdge = this.d_edge1Fixed ? d_geom.edge1 : d_geom.edge2;	// The edge that isn't moving.
					
					int p1ix = this.d_edge1Fixed ? 0 : 2;
					Point3d fixedEdgeP1 = boundary[p1ix];
					// With p1ix 0 the partner is point 1; with 2 it is point 3, since (2 + 1) % 4
					// = 3.
					Point3d fixedEdgeP2 = boundary[(p1ix + 1) % 4];

					double fixedEdgeT1 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, fixedEdgeP1);
					double fixedEdgeT2 = Inter3D.nearestTOnLineSeg(fixedEdge.p1, fixedEdge.p2, fixedEdgeP2);

					CorridorGeom corridor = null;
					double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN);
					Collection<CorridorUtil.EdgeLoc> edgeLocs2 = CorridorUtil.getPotentialEdgeLocs(MerlinApp.getApp().getData(), snappedPos, 1e-6, CorridorUtil.DEF_MAX_EDGE_ANGLE.getValue(SI.RADIAN), 0);
					if (edgeLocs2.isEmpty()) {
						// No room under cursor.
					} else {
						for (CorridorUtil.EdgeLoc edgeLoc2 : edgeLocs2) {
							CorridorGeom cgeom = CorridorUtil.findBoundaryCorr(null, fixedEdge, fixedEdgeT1, fixedEdgeT2,
											edgeLoc2.room, edgeLoc2.edge, d_geom.door1Width, d_geom.door2Width,
											getMaxWidth(d_geom.boundary), maxAngle, false);
							if (cgeom != null && cgeom.boundary.length == 4) {
								// Take the first corridor with a full four-point boundary.
								corridor = cgeom;
								break;
							}
						}
					}
					// Either no room lay under the cursor or none gave a four-point corridor, so
					// the drag step is rejected and the handle keeps its previous geometry.
					if (corridor == null) {
						throw new ManipException();
					}
					// A corridor searched from edge 2 starts on it, so reversing puts edge1 back
					// as the start.
					if (!this.d_edge1Fixed) {
						corridor = corridor.reverse();
						if (corridor == null) {
							throw new ManipException();
						}
					}
					corridor = corridor.setDirection(CorridorGeom.this.dirVec);

					d_geom = corridor;
					return d_geom;
				}
			}
			
			@Override
			public Object end() {
				return this.d_geom;
			}
		}
	}
	
	/** The width of the corridor. */
	public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("Corridor.WIDTH", new UnitDouble(48, NonSI.INCH), Intl.intl("Corridor Width"), "", 6).attrMarkScenarioSupported().attrToProp();
	/**
	 * Keys addressing the doors by index; TOP_DOOR and BOTTOM_DOOR reach the same DoorInfo objects
	 * by height through isDoor1Bottom.
	 */
	public static final Object DOOR1 = "Corridor.DOOR1";
	public static final Object DOOR2 = "Corridor.DOOR2";
	
	/** The door at the top of the corridor. */
	public static final DisplayProp<DoorInfo> TOP_DOOR = DisplayProps.build("Corridor.TOP_DOOR", DoorInfo.class, null, Intl.intl("Top Door"), "").attrMarkScenarioSupported()
					.attrFormatValue(DoorInfo::toString).attrToProp();
	
	/** The door at the bottom of the corridor. */
	public static final DisplayProp<DoorInfo> BOTTOM_DOOR = DisplayProps.build("Corridor.BOTTOM_DOOR", DoorInfo.class, null, Intl.intl("Bottom Door"), "").attrMarkScenarioSupported()
					.attrFormatValue(DoorInfo::toString).attrToProp();
	
	/** The length of the corridor. */
	public static final DisplayProp<UnitDouble> LENGTH = DisplayProps.build("Corridor.LENGTH", new UnitDouble(5, SI.METER), Intl.intl("Length"), "", 0).attrToProp();

	/** The slope of the corridor. */
	public static final Object SLOPE = "Corridor.SLOPE";

	/**
	 * Property list for the corridor; the static block below registers capacity and its enable
	 * flag as one scenario property, marks wrapper properties and adds dependency callbacks for
	 * material and custom tags.
	 */
	public static final PropertyDefs<EgressCorridor> PROP_TYPES = new PropertyDefs<>(EgressCorridor.class, AEgressComp.PROP_TYPES, PROP_CAPACITY, PROP_CAPACITY_ENABLED, WIDTH, LENGTH, SLOPE, DOOR1, DOOR2, TOP_DOOR, BOTTOM_DOOR, IEgressConnector.TRAVEL_DIR, SPEED_MODIFIER, SpeedModifier.PROP_TYPE_FILTER, OCC_TAGS, CUSTOM_OCC_TAGS, PREDEFINED_OCC_TAGS, REFUGE_AREA, MerlinData.MATERIAL);
	static {
		PROP_TYPES.registerCompositeScenarioProperty(PROP_CAPACITY, PROP_CAPACITY_ENABLED);
		PROP_TYPES.markWrapperProps(REFUGE_AREA, WIDTH, TOP_DOOR, BOTTOM_DOOR, MerlinData.ENABLED);
		PROP_TYPES.registerDependency(MerlinData.MATERIAL, GeomUtil.newMatDependency());
		PROP_TYPES.registerDependency(CUSTOM_OCC_TAGS, TagsUtil.getTagCallback(CUSTOM_OCC_TAGS));
	}

	/**
	 * Sentinel meaning "no width override"; code compares against this instance with ==, and its
	 * NaN value makes any numeric comparison with it false.
	 */
	public static final UnitDouble DOOR_STAIR_WIDTH = new UnitDouble(Double.NaN, SI.METER);

	/**
	 * The boundary of the corridor. The segments (0, 1) and (2, 3) are the door edges.
	 */
	private Point3d[] d_boundary;

	/** Description of the first door. */
	private DoorInfo d_door1;
	
	/** Results id given to the connector generated for door 1. */
	private long d_door1ResultsId;

	/** Description of the second door. */
	private DoorInfo d_door2;
	
	/** Results id given to the connector generated for door 2. */
	private long d_door2ResultsId;
	
	/** Travel direction of the corridor, or null if none. */
	private Vector2d d_dirVec;

	/** Custom speed modifiers. */
	private SpeedModifier d_speedModifier;

	/**
	 * Tags influencing behavior as an Occupiable. In particular, {@link PredefTags#SAFE}
	 * allows this corridor to be a refuge area.
	 */
	private Set<String> d_tags;
	
	/** Custom occupancy tags. */
	private Set<Tag> d_customTags = Collections.emptySet();

	/** The default capacity and whether it is enabled or not. */
	private IOccCount d_capacity = new ConstOccCount(50);
	/**
	 * Paired with d_capacity; readObject sets both defaults before reading the stream.
	 */
	private boolean d_capacityEnabled = false;
	
	/** The material that defines how the corridor would look. */
	@SkipDep
	private IMaterial d_material;
	
	/** The non-component objects (agents, waypoints) connected to this corridor. */
	@SkipDep
	private transient Set<IEgressObj> d_containedObjs;
	
	/**
	 * The {@link IEgressComp Egress Components} that conflict with this corridor.
	 */
	@SkipDep
	private transient Collection<Pair<IEgressComp, ConflictType>> d_conflicts;
	
	/**
	 * 
	 * @param attachedEdge1 The edge where the corridor connects to conn1.
	 * @param attachedEdge2 The edge where the corridor connects to conn2.
	 * @param boundary The geometry of the corridor. Not copied.
	 */
	public EgressCorridor(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, LineSeg attachedEdge1, LineSeg attachedEdge2, Point3d[] boundary) {
		// Door widths start as null, so each door spans its full boundary segment, and both door
		// states start as a constant true; the boundary array is kept without copying.
		super(name);
		
		this.d_door1 = new DoorInfo(this, attachedEdge1, null, new ConstVariant<>(true), null, conn1);
		this.d_door2 = new DoorInfo(this, attachedEdge2, null, new ConstVariant<>(true), null, conn2);

		this.d_containedObjs = new LinkedIdentityHashSet<>();
		this.d_conflicts = Collections.emptyList();
		this.d_speedModifier = SpeedModifier.DEFAULT;
		this.d_tags = Collections.emptySet();
		this.d_boundary = boundary;
	}

	/**
	 * Same defaults as the other constructor, but the edges, widths, direction and boundary come
	 * from geom through setGeom.
	 */
	public EgressCorridor(String name, IEgressOccupiable conn1, IEgressOccupiable conn2, CorridorGeom geom) {
		super(name);
		
		this.d_door1 = new DoorInfo(this, null, null, new ConstVariant<>(true), null, conn1);
		this.d_door2 = new DoorInfo(this, null, null, new ConstVariant<>(true), null, conn2);
		
		// setGeom runs before the collections and tags are set and, with markTopoDirty false,
		// raises one plain change event.
		setGeom(geom, false);
		
		this.d_containedObjs = new LinkedIdentityHashSet<>();
		this.d_conflicts = Collections.emptyList();
		this.d_speedModifier = SpeedModifier.DEFAULT;
		this.d_tags = Collections.emptySet();
		this.d_boundary = geom.boundary;
	}
	
	@Override
	public boolean surrogateEquals(Object obj) {
		return surrogateEqualsHelper(obj);
	}
	
	/**
	 * Reserves two ids after the base class's, door 1's first, for convertToDoor to use when
	 * pregenerated ids are requested.
	 */
	@Override
	public void generateResultsIds(ResultsIdGen ids) {
		super.generateResultsIds(ids);
		this.d_door1ResultsId = ids.nextId();
		this.d_door2ResultsId = ids.nextId();
	}
	
	private int surrogateHashCode() {
		return hashCode();
	}

	
	/**
	 * Compares the base state, both doors through theUtil.equal, the boundary points by value, the
	 * direction vector and both tag sets; contained objects and conflicts take no part.
	 */
	@Override
	protected boolean surrogateEqualsHelper(Object obj) {
		if (obj == this) {
			return true;
		}
		
		if (!(obj instanceof EgressCorridor)) {
			return false;
		}
		
		EgressCorridor corr = (EgressCorridor)obj;
		return super.surrogateEqualsHelper(corr) && theUtil.equal(this.d_door1, corr.d_door1) && theUtil.equal(this.d_door2, corr.d_door2)
				&& Arrays.equals(this.d_boundary, corr.d_boundary) && Objects.equals(this.d_dirVec, corr.d_dirVec)
				&& theUtil.surrogateSetsEqual(this.d_tags, corr.d_tags) && theUtil.surrogateSetsEqual(this.d_customTags, corr.d_customTags);
	}
	
	// Capacity defaults are set before reading so streams without them keep the defaults; transient state is rebuilt.
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		this.d_capacity = new ConstOccCount(50);
		this.d_capacityEnabled = false;
		in.defaultReadObject();
		
		// Transient collections come back empty; readTopology fills the contained objects and
		// rooms.
		this.d_containedObjs = new LinkedIdentityHashSet<>();
		this.d_conflicts = Collections.emptyList();
		
		// A stream lacking custom tags leaves the field null, which is replaced by an empty set.
		if (this.d_customTags == null) {
			this.d_customTags = Collections.emptySet();
		}
	}
	
	/**
	 * Copies another corridor's state between pauseUpdates and resumeUpdates. Geometry goes
	 * through setGeom(IGeomNode), which also marks topology dirty; tags are assigned directly
	 * while capacity and material use their setters.
	 */
	@Override
	public void restoreFrom(Object obj) {
		pauseUpdates();
		
		super.restoreFrom(obj);
		
		EgressCorridor coor = (EgressCorridor)obj;
		setGeom(coor.getGeom());
		this.d_tags = coor.d_tags;
		this.d_customTags = coor.d_customTags;
		setCapacity(coor.getCapacity());
		setCapacityEnabled(coor.getCapacityEnabled());
		setMaterial(coor.getMaterial());
		
		resumeUpdates();
	}
	
	/**
	 * Writes contained objects, then door 1's room, then door 2's room; readTopology reads them
	 * back in this order, so the two methods must change together.
	 */
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		oos.writeObject(this.d_containedObjs);
		oos.writeObject(this.d_door1.conn);
		oos.writeObject(this.d_door2.conn);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.d_containedObjs = (Set<IEgressObj>)ois.readObject();
		this.d_door1.conn = (IEgressOccupiable)ois.readObject();
		this.d_door2.conn = (IEgressOccupiable)ois.readObject();
	}
	
	public Set<String> getPredefinedOccTags() {
		return this.d_tags;
	}
	
	/**
	 * Stores the given set itself; setRefugeArea copies before editing, so that method does not
	 * alter a set handed in here.
	 */
	public void setPredefinedOccTags(Set<String> tags) {
		if (theUtil.setsEqual(tags, this.d_tags)) {
			return;
		}
		
		this.d_tags = tags;
		changedEvt();
	}
	
	public boolean getRefugeArea() {
		return this.d_tags.contains(PredefTags.SAFE.name);
	}

	/**
	 * Adds or removes the SAFE tag on a fresh copy of the tag set, then passes the current set to
	 * setProperty and raises events for both the tag and refuge properties, even when nothing
	 * changed.
	 */
	public void setRefugeArea(boolean isRefuge) {
		// Refuge areas are marked with the SAFE tag.
		final String tag = PredefTags.SAFE.name;

		if (isRefuge && !this.d_tags.contains(tag)) {
			this.d_tags = new HashSet<>(this.d_tags);
			this.d_tags.add(tag);
		} else if (!isRefuge && this.d_tags.contains(tag)) {
			this.d_tags = new HashSet<>(this.d_tags);
			this.d_tags.remove(tag);
		}
		
		setProperty(PREDEFINED_OCC_TAGS, this.d_tags);
		changedEvt(PREDEFINED_OCC_TAGS, REFUGE_AREA);
	}
	
	public Set<Tag> getCustomOccTags() {
		return this.d_customTags;
	}
	
	public void setCustomOccTags(Set<Tag> tags) {
		if (theUtil.setsEqual(tags, this.d_customTags)) {
			return;
		}
		
		this.d_customTags = tags;
		changedEvt();
	}
	
	/**
	 * Fresh set of predefined tags followed by custom tag names, with duplicates merged and
	 * insertion order kept.
	 */
	@Override
	public Set<String> getOccTags() {
		LinkedHashSet<String> tags = new LinkedHashSet<>(this.d_tags);
		tags.addAll(TagsUtil.tagsAsStrings(this.d_customTags));
		return tags;
	}

	/**
	 * A corridor with direction ALL is not a moving walkway whatever its modifier; otherwise the
	 * modifier's type must be a moving-walkway type.
	 */
	public boolean isMovingWalkway() {
		if (getDirection() == EgressDoorDir.ALL || !getSpeedModifier().isMovingWalkway()) {
			return false;
		}
		
		// A modifier with zero speed doesn't count as a moving walkway.
		SpeedModifier speedModifier = getSpeedModifier();
		// The comparison modifier keeps the same type with a constant zero value, so only the
		// value decides.
		SpeedModifier compare = new SpeedModifier(getSpeedModifier().type, new ConstVariant<>(SIUS.newud(0, 5)));
		if (!speedModifier.equals(compare)) {
			return true;
		}
		return false;
	}

	/**
	 * Every corridor that is not a moving walkway, two-way ones included, counts as a walkway.
	 */
	public boolean isWalkway() {
		return !isMovingWalkway();
	}

	/**
	 * Decides whether travel climbs. Directions ALL and NONE give false; a compass direction picks
	 * which door midpoint is the start, and the result is whether the other midpoint is higher.
	 * For EAST with door 1's midpoint at x=0, z=0 and door 2's at x=5, z=1, mid1 comes first and 1
	 * − 0 > 0 gives true. Other directions leave mid1 as the start.
	 */
	public boolean isOrientedUp() {
		if (getDirection().equals(EgressDoorDir.ALL) || getDirection().equals(EgressDoorDir.NONE)) {
			return false;
		}
		
		Point3d mid1 = Util3D.getMidPoint(this.d_door1.getEdge().p1, this.d_door1.getEdge().p2);
		Point3d mid2 = Util3D.getMidPoint(this.d_door2.getEdge().p1, this.d_door2.getEdge().p2);
		
		boolean mid1First = true; // True if mid1 is the starting point of the line.
		// The check if mid1 is the start of the ramp depends on what way the ramp faces.
		// For example, if the ramp is facing west, mid1 is the start of the ramp if mid1.x
		// is to the east of mid2's x (greater than).
		switch (getDirection()) {
			case WEST:
				mid1First = mid1.x > mid2.x;
				break;
			case NORTH:
				mid1First = mid1.y < mid2.y;
				break;
			case EAST:
				mid1First = mid1.x < mid2.x;
				break;
			case SOUTH:
				mid1First = mid1.y > mid2.y;
				break;
			default: break;
		}
		
		if (mid1First) {
			return mid2.z - mid1.z > 0;
		}
		return mid1.z - mid2.z > 0;
	}
	
	public IMaterial getMaterial() {
		return this.d_material;
	}
	
	public void setMaterial(IMaterial mat) {
		if (Objects.equals(this.d_material, mat)) {
			return;
		}
		
		this.d_material = mat;
		changedEvt();
	}
	
	/**
	 * Mirrors isOrientedUp with the height test reversed, so a level corridor is neither up nor
	 * down.
	 */
	public boolean isOrientedDown() {
		if (getDirection().equals(EgressDoorDir.ALL) || getDirection().equals(EgressDoorDir.NONE)) {
			return false;
		}
		
		Point3d mid1 = Util3D.getMidPoint(this.d_door1.getEdge().p1, this.d_door1.getEdge().p2);
		Point3d mid2 = Util3D.getMidPoint(this.d_door2.getEdge().p1, this.d_door2.getEdge().p2);

		boolean mid1First = true;
		switch (getDirection()) {
			case WEST:
				mid1First = mid1.x > mid2.x;
				break;
			case NORTH:
				mid1First = mid1.y < mid2.y;
				break;
			case EAST:
				mid1First = mid1.x < mid2.x;
				break;
			case SOUTH:
				mid1First = mid1.y > mid2.y;
				break;
			default: break;
		}

		if (mid1First) {
			return mid2.z - mid1.z < 0;
		}
		return mid1.z - mid2.z < 0;
	}
	
	/**
	 * ALL clears the vector; other directions are aligned against the line joining the midpoints
	 * of sides (0,3) and (1,2), which needs a four-point boundary. An event is raised only on
	 * change.
	 */
	public void setDirection(EgressDoorDir dir) {
		Vector2d vec = null;
		if (dir != EgressDoorDir.ALL) {
			Point3d[] boundary = getBoundary();
			LineSeg doorDir = new LineSeg(Util3D.getMidPoint(boundary[0], boundary[3]), Util3D.getMidPoint(boundary[1], boundary[2]));
			vec = dir.adjustForDoor(doorDir);
		}
		
		if (Objects.equals(vec, this.d_dirVec)) {
			return;
		}
		
		this.d_dirVec = vec;
		changedEvt();
	}
	
	/**
	 * Derived from the stored vector on each call; no direction enum is kept.
	 */
	public EgressDoorDir getDirection() {
		return EgressDoorDir.toDir(this.d_dirVec);
	}
	
	public Vector2d getDirectionVec() {
		return this.d_dirVec;
	}
	
	/**
	 * Stores the vector as given, without the alignment setDirection applies.
	 */
	public void setDirectionVec(Vector2d vec) {
		if (Objects.equals(vec, this.d_dirVec)) {
			return;
		}
		this.d_dirVec = vec;
		changedEvt();
	}
	
	@Override
	public Point3d astarGetTestPoint() {
		// Take the average of the boundary points.
		Point3d[] boundary = getBoundary();
		// A vertex average rather than an area centroid: a rectangle (0,0,0), (2,0,0), (2,6,0),
		// (0,6,0) gives (1,3,0).
		Point3d p = new Point3d();
		for (Point3d bp : boundary) {
			p.add(bp);
		}
		p.scale(1.0 / boundary.length);
		return p;
	}
	
	/**
	 * Contained agents and waypoints project to their shared point; anything else goes to the
	 * nearest point on either door segment, with ties kept on door 1 because the test is strict.
	 * The test point is the fallback when no distance falls below infinity.
	 */
	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		if (this.d_containedObjs.contains(obj)) {
			// Contained objects use their shared point.
			return astarGetSharedPt(obj);
		}
		
		// Return the point among the two edges that's closest to p.
		Point3d[] boundary = getBoundary();
		LineSeg[] doors = new LineSeg[] {
			new LineSeg(boundary[0], boundary[1]),
			new LineSeg(boundary[2], boundary[3]),
		};
		
		Point3d nearestPt = null;
		double minDistSq = Double.POSITIVE_INFINITY;
		for (LineSeg di : doors) {
			Point3d np = Inter3D.nearestPointOnLineSeg(di.p1, di.p2, p);
			double distsq = np.distanceSquared(p);
			if (distsq < minDistSq) {
				minDistSq = distsq;
				nearestPt = np;
			}
		}
		
		return nearestPt == null ? astarGetTestPoint() : nearestPt;
	}
	
	/**
	 * Non-occupiable neighbours answer for themselves. An occupiable that is door 1's room gets
	 * the midpoint of (0,1); any other occupiable, connected or not, gets the midpoint of (2,3).
	 */
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		if (!(adj instanceof IEgressOccupiable)) {
			return adj.astarGetSharedPt(this);
		}
		
		Point3d[] boundary = getBoundary();
		if (adj == this.d_door1.conn) {
			return Util3D.getMidPoint(boundary[0], boundary[1]);
		}
		return Util3D.getMidPoint(boundary[2], boundary[3]);
	}
	
	@Override
	public boolean getOccupantsAllowed() {
		return true;
	}
	
	public SpeedModifier getSpeedModifier() {
		return this.d_speedModifier;
	}

	/**
	 * The change event names SPEED_MODIFIER so listeners can tell which property moved.
	 */
	public void setSpeedModifier(SpeedModifier mod) {
		if (Objects.equals(this.d_speedModifier, mod)) {
			return;
		}

		this.d_speedModifier = mod;
		changedEvt(SPEED_MODIFIER);
	}
	
	/**
	 * Returns the boundary segment of each end whose room is the given one, so a room on both ends
	 * gets two edges and an unconnected room none.
	 */
	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room) {
		if (room != this.d_door1.conn && room != this.d_door2.conn) {
			return Collections.emptyList();
		}
		
		Point3d[] boundary = getBoundary();
		List<LineSeg3D> edges = new ArrayList<>(2);
		if (room == this.d_door1.conn) {
			edges.add(new LineSeg3D(boundary[0], boundary[1]));
		}
		if (room == this.d_door2.conn) {
			edges.add(new LineSeg3D(boundary[2], boundary[3]));
		}
		
		return edges;
	}

	/**
	 * Components are not recorded here, since rooms are held by the doors and overlaps by the
	 * conflict list; agents and waypoints join the contained set.
	 */
	@Override
	public void connectTo(IEgressObj obj) {
		if (!(obj instanceof IEgressComp)) {
			this.d_containedObjs.add(obj);
			changedEvt(MerlinData.CONNECTION);
		}
	}

	/**
	 * Drops any conflict with obj first; if the removal status asks for it, conflicts are
	 * recomputed without the edge test and appended. Then an occupiable is cleared from the first
	 * door holding it and topology is marked dirty, while other objects leave the contained set.
	 * Events are batched between pause and resume.
	 */
	@Override
	public void disconnectFrom(IEgressObj obj) {
		pauseUpdates();
		
		EgressGeomUtil.ConflictRemovalStatus conflictRemoved = EgressGeomUtil.removeConflict(this.d_conflicts, obj);
		if (conflictRemoved.recompute) {
			this.d_conflicts.addAll(computeConflicts(false, true));
		}
		if (conflictRemoved.removed) {
			changedEvt(MerlinData.CONNECTION);
		}

		if (obj instanceof IEgressOccupiable) {
			IEgressOccupiable conn = (IEgressOccupiable)obj;
			if (conn == this.d_door1.conn) {
				this.d_door1.conn = null;
			} else if(conn == this.d_door2.conn) {
				this.d_door2.conn = null;
			}
			markTopoDirty();
			changedEvt();
		} else {
			this.d_containedObjs.remove(obj);
			changedEvt(MerlinData.CONNECTION);
		}
		resumeUpdates();
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		return true;
	}
	
	/**
	 * Returns the live collection held by this corridor.
	 */
	@Override
	public Collection<Pair<IEgressComp, IEgressComp.ConflictType>> getConflicts() {
		return this.d_conflicts;
	}
	
	/** :return: the data for the first door. */
	public DoorInfo getDoor1() {
		// Live door: edits through it raise events on this corridor, whereas getProperty hands out
		// clones.
		return this.d_door1;
	}
	
	/** Updates the first door from the given door info. */
	public void setDoor1(DoorInfo di) {
		// Copies values into the existing door, keeping its owner and room.
		this.d_door1.restoreFrom(di);
	}

	/** :return: the data for the second door. */
	public DoorInfo getDoor2() {
		return this.d_door2;
	}
	
	/** Updates the second door from the given door info. */
	public void setDoor2(DoorInfo di) {
		this.d_door2.restoreFrom(di);
	}
	
	/** :return: the data for the top door. */
	public DoorInfo getTopDoor() {
		// When door 1's edge starts at or below door 2's, door 2 is the top; at equal heights door
		// 1 counts as the bottom.
		return isDoor1Bottom() ? this.d_door2 : this.d_door1;
	}
	
	public void setTopDoor(DoorInfo di) {
		if (isDoor1Bottom()) {
			setDoor2(di);
		} else {
			setDoor1(di);
		}
	}

	/** :return: the data for the bottom door. */
	public DoorInfo getBottomDoor() {
		return isDoor1Bottom() ? this.d_door1 : this.d_door2;
	}
	
	public void setBottomDoor(DoorInfo di) {
		if (isDoor1Bottom()) {
			setDoor1(di);
		} else {
			setDoor2(di);
		}
	}
	
	/**
	 * Compares just the z of each attached edge's first point, not the midpoints: door 1 starting
	 * at z = 0 and door 2 at z = 3 makes door 1 the bottom.
	 */
	protected boolean isDoor1Bottom() {
		return isDoor1Bottom(this.d_door1.attachedEdge.p1, this.d_door2.attachedEdge.p1);
	}
	
	private static boolean isDoor1Bottom(Point3d p1Door1, Point3d p1Door2) {
		return p1Door1.z <= p1Door2.z;
	}
	
	/** :return: the EgressAgents contained in this corridor. */
	@Override
	public Set<EgressAgent> getOccupants() {
		// Agents are picked out by type from the contained objects on each call.
		return MerlinUtil.filter(this.d_containedObjs, EgressAgent.class);
	}

	@Override
	public Occupancy getOccupancy() {
		return new Occupancy(this);
	}

	/** :return: the GotoWaypoints contained in this corridor. */
	@Override
	public Set<GotoWaypoint> getWaypoints() {
		return MerlinUtil.filter(this.d_containedObjs, GotoWaypoint.class);
	}

	/**
	 * Adds the two doors of this corridor to the given collection as connectors.
	 */
	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors) {
		getConnectors(connectors, false);
	}
	
	/**
	 * Creates fresh EgressDoor objects on each call, named from the corridor name, door 1 first.
	 */
	public void getConnectors(Collection<? super IEgressConnector> connectors, boolean usePregenResultsIds) {
		String name1 = String.format(Intl.intl("%s door 1"), getName());
		String name2 = String.format(Intl.intl("%s door 2"), getName());
		
		connectors.add(this.d_door1.convertToDoor(this, name1, usePregenResultsIds));
		connectors.add(this.d_door2.convertToDoor(this, name2, usePregenResultsIds));
	}
	
	/** Returns the boundary of this corridor. This is in fact the actual geometry for it.
	 * Modifying the elements in the array may lead to undefined behavior.
	 * 
	 * @see #d_boundary */
	public Point3d[] getBoundary() {
		return this.d_boundary;
	}
	
	/**
	 * Wraps a LineSeg's endpoints in the LineSeg3D type that EgressDoor expects.
	 */
	private static LineSeg3D convert(LineSeg ls) {
		return new LineSeg3D(ls.p1, ls.p2);
	}

	// ================== OBJECT ====================

	/**
	 * Generates a shallow copy of this object except for any occupiables. The
	 * occupiables list is regenerated and any occupant is not copied over. An empty
	 * conflicts list is regenerated.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Object clone() {
		// Doors are cloned with the copy as owner, so their events go to it, and they lose their
		// rooms; the copy is therefore unconnected until its topology is updated.
		EgressCorridor clone = (EgressCorridor)super.clone();
		clone.d_containedObjs = new LinkedIdentityHashSet<>();
		clone.d_door1 = this.d_door1.clone(clone);
		clone.d_door2 = this.d_door2.clone(clone);
		clone.d_conflicts = Collections.emptyList();

		return clone;
	}
	
	/**
	 * Topology changes are signalled by a change event tagged TOPOLOGY.
	 */
	protected void markTopoDirty() {
		changedEvt(MerlinData.TOPOLOGY);
	}
	
	/**
	 * Finds where the midpoint of door 1's span lies on its attached edge and measures the slope
	 * from there to door 2's edge, producing a sloped boundary generator.
	 */
	protected CorridorUtil.IBoundaryGen getBoundaryGen() {
		double tloc = Util3D.tOnLineSeg(this.d_door1.attachedEdge.p1, this.d_door1.attachedEdge.p2, Util3D.getMidPoint(this.d_boundary[0], this.d_boundary[1]));
		return new CorridorUtil.SlopedBoundaryGen(getSlope(this.d_door1.attachedEdge, tloc, this.d_door2.attachedEdge));
	}
	
	/**
	 * Tries three searches and returns the first success: all four boundary points; door 1's
	 * segment with point 2, then point 3; door 2's segment with point 0, then point 1. Each needs
	 * a four-point result, a 1e-6 tolerance and the default maximum edge angle. Returns null when
	 * none succeeds.
	 */
	private CorridorUtil.SearchResult refindCorr(int searchOpts) {
		Point3d[] points = d_boundary;
		
		double maxAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE.get(SI.RADIAN);
		Predicate<CorridorUtil.SearchResult> corrTest = (r) -> r.geom.boundary.length == 4;
		
		// Search the same mesh as saved in the geometry as a corridor.
		CorridorUtil.SearchResult corr = CorridorUtil.findCorr((MerlinData)getDomain(), points[0], points[1], points[2], points[3]
							, maxAngle, 1e-6, searchOpts, corrTest);
		if (corr != null) {
			return corr;
		}
		for (int m = 0; m < 2; ++m) {
			// Keep the start edge, try each end point.
			corr = CorridorUtil.findCorr((MerlinData)getDomain(), points[0], points[1], points[m + 2], maxAngle, 1e-6, false, searchOpts, corrTest);
			if (corr != null) {
				return corr;
			}
		}
		
		for (int m = 0; m < 2; ++m) {
			// Keep the end edge, try each start point.
			corr = CorridorUtil.findCorr((MerlinData)getDomain(), points[2], points[3], points[m], maxAngle, 1e-6, false, 1, corrTest);
			if (corr != null) {
				return corr;
			}
		}
		
		return null;
	}

	/**
	 * Re-links the corridor to the model: if a full corridor is found again, both rooms and the
	 * geometry are refreshed; otherwise door 1's room alone, or failing that door 2's room alone,
	 * is recovered from its boundary segment. When neither segment touches a room the rooms are
	 * left as they were. Returns true on every path; the finally block recomputes conflicts and
	 * raises a CONNECTION event if they changed.
	 */
	@Override
	public boolean updateTopo() {
		pauseUpdates();
		try {
			// Search option 1 is set, and bit value 2 is added when the corridor is disabled.
			int searchOpts = 1;
			// Extra search option when this corridor is disabled.
			if (!isEnabled()) {
				searchOpts |= 2;
			}
			Point3d[] points = d_boundary;
			
			CorridorUtil.SearchResult corr = refindCorr(searchOpts);
			if (corr != null) {
				// Recovered both rooms.
				// Keep the door widths across setGeom.
				UnitDouble d1 = this.d_door1.width;
				UnitDouble d2 = this.d_door2.width;
				
				this.d_door1.conn = corr.room1;
				this.d_door2.conn = corr.room2;
				
				CorridorGeom geom = corr.geom;
				geom = geom.setDirection(this.d_dirVec);
				// The found geometry is re-aligned to the current direction, and setGeom is told
				// not to raise a TOPOLOGY event from inside the topology update.
				setGeom(geom, false /* markTopoDirty */);
				
				// Restore door widths.
				this.d_door1.width = d1;
				this.d_door2.width = d2;
				return true;
			} 

			// No full corridor: door 1's segment is checked against the model on its own, the
			// first room found is taken for door 1 and door 2 is disconnected.
			Collection<CorridorUtil.EdgeSeg> startSegs = CorridorUtil.getValidStartingSegs((MerlinData)getDomain(), points[0], points[1], 1e-6, searchOpts);
			if (!startSegs.isEmpty()) {
				// Recovered start edge room
				this.d_door1.conn = startSegs.iterator().next().room;
				this.d_door2.conn = null;
				changedEvt();
				return true;
			}
			// Try to recover the end edge room.
			startSegs = CorridorUtil.getValidStartingSegs((MerlinData)getDomain(), points[2], points[3], 1e-6, searchOpts);
			
			// Neither segment touches a room, so both rooms keep their current values.
			if (startSegs.isEmpty()) {
				return true;
			}
			this.d_door1.conn = null;
			this.d_door2.conn = startSegs.iterator().next().room;
			changedEvt();
			
			return true;
		} finally {
			// Conflicts are recomputed whichever branch returned, with both the edge and manifold
			// tests.
			Collection<Pair<IEgressComp, ConflictType>> oldConflicts = this.d_conflicts;
			this.d_conflicts = computeConflicts(true, true);
			if (!Objects.equals(oldConflicts, this.d_conflicts)) {
				changedEvt(MerlinData.CONNECTION);
			}
			resumeUpdates();
		}
	}

	/**
	 * Checks the two door segments against other components, excluding this one; without a domain
	 * or a boundary an immutable empty list is returned.
	 */
	private Collection<Pair<IEgressComp, IEgressComp.ConflictType>> computeConflicts(boolean edge, boolean manifold) {
		MerlinData md = (MerlinData)getDomain();
		if (md == null) {
			return Collections.emptyList();
		}
		Point3d[] boundary = getBoundary();
		if (boundary == null) {
			return Collections.emptyList();
		}
		return EgressGeomUtil.computeConflicts(md, Filters.reject(this), edge, manifold, 1, 
					new LineSeg(boundary[0],boundary[1]), new LineSeg(boundary[2], boundary[3]));
	}
	
	// ================== IEgressOccupiable ====================
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[] { EgressAgent.class, GotoWaypoint.class, IEgressOccupiable.class, EgressDoor.class };
	}

	/**
	 * Order: door 1's room, door 2's room, contained objects, then the components from the
	 * conflict list; duplicates are not removed.
	 */
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		List<IEgressObj> objs = new ArrayList<>(this.d_containedObjs.size() + 2);
		if (this.d_door1.conn != null) {
			objs.add(this.d_door1.conn);
		}
		if (this.d_door2.conn != null) {
			objs.add(this.d_door2.conn);
		}
		objs.addAll(this.d_containedObjs);
		for (Pair<IEgressComp, ConflictType> overlap : this.d_conflicts) {
			objs.add(overlap.v1);
		}

		return objs;
	}
	
	/**
	 * Occupants plus any occupant-source objects among this corridor's ancestors in the dependency
	 * snapshot.
	 */
	@Override
	public Collection<AMerlinObj> getConnObjectsForEnable(MerlinData md, Supplier<MerlinDepSnapshot> deps) {
		Collection<AMerlinObj> connObjects = new ArrayList<>();
		connObjects.addAll(getOccupants());
		
		Set<AMerlinObj> allReferences = deps.get().getAncestors(AMerlinObj.class, this);
		IFilteredCollection<OccSourceObj> occSources = theUtil.filter(allReferences, OccSourceObj.class);
		connObjects.addAll(occSources);
		
		return connObjects;
	}
	
	// ================== IProperties ====================
	@Override
	public PropertyDefs<? extends EgressCorridor> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	/**
	 * Material arrives as an array and its first element is used; properties without a branch go
	 * to the base class.
	 */
	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == WIDTH) {
			setWidth((UnitDouble) value);
		} else if (property == DOOR1) {
			setDoor1((DoorInfo)value);
		} else if (property == DOOR2) {
			setDoor2((DoorInfo)value);
		} else if(property == TOP_DOOR) {
			setTopDoor((DoorInfo)value);
		} else if (property == BOTTOM_DOOR) {
			setBottomDoor((DoorInfo)value);
		} else if (property == IEgressConnector.TRAVEL_DIR) {
			setDirection((EgressDoorDir)value);
		} else if (property == SPEED_MODIFIER) {
			setSpeedModifier((SpeedModifier)value);
		} else if (property == PREDEFINED_OCC_TAGS) {
			setPredefinedOccTags((Set<String>)value);
		} else if (property == REFUGE_AREA) {
			setRefugeArea((Boolean) value);
		} else if (property == CUSTOM_OCC_TAGS) {
			setCustomOccTags((Set<Tag>)value);
		} else if (property == PROP_CAPACITY) {
			setCapacity((IOccCount)value);
		} else if (property == PROP_CAPACITY_ENABLED) {
			setCapacityEnabled((Boolean)value);
		} else if (property == MerlinData.MATERIAL) {
			setMaterial(((IMaterial[])value)[0]);
		} else {
			super.setProperty(property, value);
		}
	}

	/**
	 * Door properties return clones so editors work on copies; OCC_COUNT counts current agents,
	 * and LENGTH, SLOPE and AREA are computed from the boundary.
	 */
	@Override
	public Object getProperty(Object property) {
		if (property == WIDTH) {
			return getWidth();
		} else if (property == DOOR1) {
			return getDoor1().clone();
		} else if (property == DOOR2) {
			return getDoor2().clone();
		} else if (property == TOP_DOOR) {
			return getTopDoor().clone();
		} else if(property == BOTTOM_DOOR) {
			return getBottomDoor().clone();
		} else if (property == LENGTH) {
			return getLength();
		} else if (property == SLOPE) {
			return getSlope();
		} else if (property == AREA) {
			return getArea();
		} else if (property == OCC_COUNT) {
			return getOccupants().size();
		} else if (property == IEgressConnector.TRAVEL_DIR) {
			return getDirection();
		} else if (property == SPEED_MODIFIER) {
			return getSpeedModifier();
		} else if (property == SpeedModifier.PROP_TYPE_FILTER) {
			return getSpeedModifierTypeFilter();
		} else if (property == OCC_TAGS) {
			return getOccTags();
		} else if (property == PREDEFINED_OCC_TAGS) {
			return getPredefinedOccTags();
		} else if (property == REFUGE_AREA) {
			return getRefugeArea();
		} else if (property == CUSTOM_OCC_TAGS) {
			return getCustomOccTags();
		} else if (property == PROP_CAPACITY) {
			return getCapacity();
		} else if (property == PROP_CAPACITY_ENABLED) {
			return getCapacityEnabled();
		} else if (property == MerlinData.MATERIAL) {
			return new IMaterial[] {getMaterial()};
		}
		
		return super.getProperty(property);
	}
	
	/**
	 * Two-way corridors reject the CONSTANT modifier type; directed ones accept every type.
	 */
	public Predicate<SpeedModifier.Type> getSpeedModifierTypeFilter() {
	    if (getDirection() == EgressDoorDir.ALL) {
	        return Filters.reject(SpeedModifier.Type.CONSTANT);
	    } else {
	        return Filters.acceptAll();
	    }
	}
	
	// ================== IGeom ====================

	@Override
	public IOccCount getCapacity() {
		return d_capacity;
	}

	/**
	 * Compared by identity, so an equal but distinct IOccCount still raises an event.
	 */
	@Override
	public void setCapacity(IOccCount capacity) {
		if (this.d_capacity != capacity) {
			this.d_capacity = capacity;
			changedEvt();
		}
	}

	@Override
	public boolean getCapacityEnabled() {
		return d_capacityEnabled;
	}

	@Override
	public void setCapacityEnabled(boolean capacityEnabled) {
		if (this.d_capacityEnabled != capacityEnabled) {
			this.d_capacityEnabled = capacityEnabled;
			changedEvt();
		}
	}
	
	/**
	 * Note: This is the area of the corridor divided by its width.
	 * 
	 * @return the length of this corridor.
	 */
	public UnitDouble getLength() {
		// Area divided by width, where width is the larger end. A 2 m by 10 m rectangle gives area
		// 20 m² and width 2 m, hence 10 m; a trapezoid 10 m long with ends of 1 m and 3 m gives 20
		// / 3 ≈ 6.67 m.
		UnitDouble area = getArea();
		UnitDouble wid = getWidth();
		Unit widsq = wid.getUnit().pow(2);
		
		// getWidth is in meters, so its square converts the area to square meters before dividing.
		double len = area.getValue(widsq) / wid.getValue(wid.getUnit());
		return new UnitDouble(len, wid.getUnit());
	}

	/**
	 * Rise over horizontal run between the door midpoints: midpoints (0,0,0) and (4,0,1) give
	 * 0.25, and a negative value means descending from door 1 to door 2. A null boundary gives
	 * NaN.
	 */
	public double getSlope() {
		Point3d[] points = getBoundary();
		if (points == null) {
			return Double.NaN;
		}
		
		Point3d mid1 = Util3D.getMidPoint(points[0], points[1]);
		Point3d mid2 = Util3D.getMidPoint(points[2], points[3]);
		
		Vector3d dir = Util3D.vector(mid1, mid2);
		double rise = dir.z;
		double run = Math.sqrt(dir.x * dir.x + dir.y * dir.y);
		return rise / run;
	}
	
	/**
	 * 
	 * @param width The desired width of the shell. Ignored if not positive or equal to the current width.
	 */
	public void setWidth(UnitDouble width) {
		// Ignores widths within 1e-6 of the current one and non-positive ones. Each door's span is
		// recentred on its current midpoint with a parameter half-width of width / edge length /
		// 2; a 1.5 m width on a 6 m edge with midpoint t = 0.5 gives t from 0.375 to 0.625. If no
		// strut boundary results nothing changes, and door width overrides are left as they are.
		if (getWidth().epsilonEquals(width, 1e-6) || width.getValueNoUnit() <= 0) {
			return;
		}

		Function<DoorInfo, double[]> adjustPoints = (di) -> {
			double twidth = width.getValue(Geometry.LENGTH_UNIT) / di.attachedEdge.length();
			// If di references door 1, use points 0 and 1, else points 2 and 3.
			int i = di == this.d_door1 ? 0 : 2;
			double midt = Util3D.tOnLineSeg(di.attachedEdge.p1, di.attachedEdge.p2, Util3D.getMidPoint(this.d_boundary[i], this.d_boundary[i + 1]));

			double loc1 = midt - twidth * 0.5;
			double loc2 = midt + twidth * 0.5;
			
			return new double[] {loc1, loc2 };
		};
		
		double[] adjusted1 = adjustPoints.apply(this.d_door1);
		double[] adjusted2 = adjustPoints.apply(this.d_door2);
		
		Point3d[] newBoundary = StrutUtil.calcStrutBoundaryFull(this.d_door1.attachedEdge, this.d_door2.attachedEdge, adjusted1[0], adjusted1[1], adjusted2[0], adjusted2[1]);
		if (newBoundary != null) {
			this.d_boundary = newBoundary;
			
			markTopoDirty();
			changedEvt(WIDTH);
		}
	}
	
	/**
	 * 
	 * @return The corridor width.
	 */
	public UnitDouble getWidth() {
		// Take the max of two edge widths to end up with the largest width even on a sloped corridor.
		double width = Math.max(d_boundary[0].distance(d_boundary[1]), d_boundary[2].distance(d_boundary[3]));
		return new UnitDouble(width, SI.METER);
	}
	
	/**
	 * Simple-polygon area of the boundary in Geometry.AREA_UNIT; a null boundary gives 0.
	 */
	@Override
	public UnitDouble getArea() {
		Point3d[] boundary = getBoundary();
		double area = boundary == null ? 0 : Util3D.simplePolygonArea(Arrays.asList(boundary));
		return new UnitDouble(area, Geometry.AREA_UNIT);
	}
	
	// Corridors are never walkable.
	@Override
	public boolean isWalkable(Point3d p) {
		return false;
	}

	public Collection<IEgressComp> split(Point3d l1, Point3d l2) {
		// Not implemented
		return new ArrayList<IEgressComp>(0);
	}

	public boolean add(IEgressComp comp2) {
		return false;
	}

	public boolean sub(IEgressComp comp2) {
		return false;
	}
	
	/**
	 * Rebuilt on each call, as isModelCached reports; faces and curves of the corridor geometry
	 * are added separately.
	 */
	@Override
	public Model getModel() {
		Model model = new Model();
		IGeom geom = getCorrGeom();
		
		for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(geom, IFace.class)) {
			GeomUtil.addFaceToModel(face, model, 0, 0, 0);
		}
		
		for (ICurve curve : thunderheadeng.geometry.objs.GeomUtil.explode(geom, ICurve.class)) {
			GeomUtil.addCurveToModel(curve, model, 1, 0);
		}
		
		return model;
	}
	
	@Override
	public boolean isModelCached() {
		return false;
	}

	/**
	 * Shared by display and export so both use the same material, colour and opacity.
	 */
	private IPrimProps getFaceProps(IMerlinDispProps props) {
		return props.getFaceProps(EgressCorridor.this, IMerlinDispProps.EgressType.CORRIDOR, d_material, getColor(), getOpacity());
	}
	
	private IPrimProps getBoundaryProps(IMerlinDispProps props) {
		return props.getEdgeProps(EgressCorridor.this, IMerlinDispProps.EgressType.BOUNDARY, null, getOpacity());
	}
	
	/**
	 * Builds a DispCorridorGeom with the arrow when bit value 2 of the corridor draw options is
	 * set. Props builder entries must follow the group's child order — faces, border, optional
	 * arrow — and one-way geometry appended by appendOnewayGeom adds its entries after them.
	 * Non-Merlin display props and empty geometry give an empty display.
	 */
	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
		if (!(dprops instanceof IMerlinDispProps)) {
			return DisplayGeom.EMPTY;
		}
		IMerlinDispProps props = (IMerlinDispProps)dprops;
		
		int drawOptions = props.getCorridorDrawOptions();
		DispCorridorGeom cgeom = new DispCorridorGeom(getCorrGeom(), (drawOptions & 2) != 0);
		
		IGeom geom = cgeom;
		IGeom baseGeom = cgeom.getGeom(false);
		if (thunderheadeng.geometry.objs.GeomUtil.isEmpty(baseGeom)) {
			return DisplayGeom.EMPTY;
		}

		// The group holds the faces, the border and an optional arrow.
		GeomGroup ggroup = (GeomGroup)cgeom.getGeom(false);
		assert ggroup.children.size() >= 2;
		
		PropsBuilder psrc = new PropsBuilder();
		IGeom faces = ggroup.children.get(0), border = ggroup.children.get(1);
		IPrimProps fprops = getFaceProps(props), bprops = getBoundaryProps(props);
		
		// Props for the faces and the border.
		psrc.add(fprops, faces.getNumPrims(1));
		psrc.add(bprops, border.getNumPrims(2));

		// Index of the child after faces and border, where the arrow sits when present.
		int dispIx = 2;
		IPrimProps eprops = props.getEdgeProps(EgressCorridor.this, IMerlinDispProps.EgressType.CORRIDOR, null, getOpacity());
		if (cgeom.dirArrow) {
			IGeom arrow = ggroup.children.get(dispIx++);
			// The arrow reuses the corridor edge colour with its own line settings.
			IPrimProps aprops = new IPrimProps.GenericProps(eprops.getColor(), null, 2.0, IPrimProps.DEF_STIPPLE, 1.0, 0);
			psrc.add(aprops, arrow.getNumPrims(7));
		}
		
		geom = appendOnewayGeom(props, geom, psrc, cgeom);
		
		IPropsSrc propsSrc = psrc.finalizeProps();
		IGeomNode node = GeomNodeUtil.newNode(geom);
		node = GeomUtil.finalizeTexCoords(node, propsSrc);
		return new DisplayGeom(node, propsSrc);
	}
	
	/**
	 * Without a direction vector the geometry is returned unchanged; otherwise EgressDoorDir
	 * builds the direction markers, adding their props to the same builder, and they are grouped
	 * after the corridor geometry.
	 */
	protected IGeom appendOnewayGeom(IMerlinDispProps props, IGeom geom, PropsBuilder propsBuilder, CorridorGeom cgeom) {
		if (getDirectionVec() != null) {
			Point3d[] boundary = cgeom.getBoundary();
			IGeom dirGeom = EgressDoorDir.generateDisplayGeom(this, props, getDirectionVec(), boundary, getDoor1().getRoom(), getDoor2().getRoom(), propsBuilder);
			if (dirGeom != null) {
				geom = thunderheadeng.geometry.objs.GeomUtil.group(geom, dirGeom);
			}
		}
		
		return geom;
	}
	
	/**
	 * Exports the faces as STAIR type, the closed boundary loop and both doors; the doors use
	 * pregenerated ids, so exported connectors carry the ids reserved by generateResultsIds. A
	 * four-point boundary is required.
	 */
	@Override
	public void getInfernoGeom(List<InfernoGeom> igeoms, IMerlinDispProps dprops) {
		Point3d[] boundary = this.d_boundary;
		assert boundary != null;
		
		List<IGeom> faces = new ArrayList<>(3);
		if (Util3D.areCoplanar(1e-6, boundary)) {
			faces.add(new Quad(boundary[0], boundary[1], boundary[2], boundary[3]));
		} else {
			faces.add(new Triangle(boundary[0], boundary[1], boundary[2]));
			faces.add(new Triangle(boundary[0], boundary[2], boundary[3]));
		}
		IGeom fgeom = thunderheadeng.geometry.objs.GeomUtil.group(faces);
		igeoms.add(new InfernoGeom(this, InfernoType.STAIR, fgeom, getFaceProps(dprops)));
		
		PolyLine line = new PolyLine(new Point3d[] {
					boundary[0]
					, boundary[1]
					, boundary[2]
					, boundary[3]
					, boundary[0]
				});
		igeoms.add(new InfernoGeom(this, InfernoType.BOUNDARY, line, getBoundaryProps(dprops)));
		
		List<IEgressConnector> connectors = new ArrayList<>();
		getConnectors(connectors, true);
		for (IEgressConnector connector : connectors) {
			connector.getInfernoGeom(igeoms, dprops);
		}
	}

	@Override
	public IGeomNode getGeom() {
		return GeomNodeUtil.newNode(getCorrGeom());
	}
	
	/**
	 * New snapshot on each call; width overrides become Geometry.LENGTH_UNIT doubles or null, and
	 * the boundary array is shared, not copied.
	 */
	public CorridorGeom getCorrGeom() {
		return new CorridorGeom(this.d_door1.attachedEdge, this.d_door2.attachedEdge, this.d_door1.width != null ? this.d_door1.width.getValue(Geometry.LENGTH_UNIT) : null,
								this.d_door2.width != null ? this.d_door2.width.getValue(Geometry.LENGTH_UNIT) : null, this.d_dirVec, this.d_boundary);
	}

	/**
	 * Accepts a flattened local CorridorGeom, ignores any other geometry, and marks topology
	 * dirty.
	 */
	@Override
	public void setGeom(IGeomNode node) {
		IGeom geom = node.flatten().getLocalGeom();
		
		if (!(geom instanceof CorridorGeom)) {
			return;
		}
		setGeom((CorridorGeom)geom, true);
	}
	
	/**
	 * Overwrites edges, widths, direction and boundary from geom; a null width in geom clears that
	 * door's override.
	 */
	public void setGeom(CorridorGeom geom, boolean markTopoDirty) {
		this.d_door1.attachedEdge = geom.edge1;
		this.d_door2.attachedEdge = geom.edge2;
		this.d_door1.width = newLenVal(this.d_door1.width, geom.door1Width);
		this.d_door2.width = newLenVal(this.d_door2.width, geom.door2Width);
		this.d_dirVec = geom.dirVec;
		this.d_boundary = geom.boundary;
		
		if (markTopoDirty) {
			markTopoDirty();
		}
		changedEvt();
	}
	
	/**
	 * A null new value clears the override, a first value is stored in Geometry.LENGTH_UNIT, and
	 * otherwise the old unit is kept: an override held in inches stays in inches after the new
	 * length-unit value is converted.
	 */
	private static UnitDouble newLenVal(UnitDouble oldVal, Double newVal) {
		if (newVal == null) {
			return null;
		}
		if (oldVal == null) {
			return new UnitDouble(newVal, Geometry.LENGTH_UNIT);
		}
		return UnitDouble.from(newVal, Geometry.LENGTH_UNIT, oldVal.getUnit());
	}

	/**
	 * Corridors are not split into pieces, and addBoundary below hands back the corridor itself
	 * unchanged.
	 */
	public Collection<IEgressComp> separate() {
		return Collections.emptyList();
	}

	public Collection<? extends IEgressComp> addBoundary(Point3d p1, Point3d p2, double epsilon) {
		return Arrays.asList(this);
	}

	/**
	 * Computes the slope from edge1 at edgeT to edge2, measured in the plane through that point
	 * perpendicular to edge1.
	 */
	public static double getSlope(LineSeg edge1, double edgeT, LineSeg edge2) {
		// Builds the plane through edge1's point at edgeT normal to edge1, meets it with edge2's
		// line and returns rise over run between the two points; no intersection gives 0. With
		// edge1 along x at z = 0, edgeT at (1,0,0), and edge2 along x through (0,4,2), the hit is
		// (1,4,2) and the slope 2 / 4 = 0.5.
		Vector3d planeNormal = Util3D.vectorN(edge1.p1, edge1.p2);
		Point3d pe1 = edge1.evaluate(edgeT);
		Plane3d plane = new Plane3d(planeNormal, pe1);
		Vector3d dir2 = edge2.getTangent(0, ICurve.Orient.POSITIVE, false);
		Point3d pe2 = Inter3D.linePlaneIntersection(edge2.p1, dir2, plane, 1e-6);
		if (pe2 == null) {
			return 0;
		}
		
		Vector3d dir = Util3D.vector(pe1, pe2);
		double rise = dir.z;
		double run = Math.sqrt(dir.x * dir.x + dir.y * dir.y);
		return rise / run;
	}
	
	/**
	 * Larger of the two door segment lengths, using the first alone for a two-point boundary.
	 */
	private static double getMaxWidth(Point3d[] boundary) {
		double maxWidth = boundary[0].distance(boundary[1]);
		if (boundary.length > 2) {
			maxWidth = Math.max(maxWidth, boundary[2].distance(boundary[3]));
		}
		return maxWidth;
	}

	/**
	 * Adds the property-level dependencies registered on PROP_TYPES, such as the material and
	 * custom-tag callbacks, after the base class's.
	 */
	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		super.takeDepSnapshot(deps);
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
}

package merlin.data.egress.geom;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.PredefTags;
import merlin.data.egress.IEgressObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomLocator;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Inter3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ACompositeGeom;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPointOptimizer;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Quad;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * A door: the opening through which occupants pass from one room to another, or out of the model
 * (an exit). A thin door lies on a wall line that two rooms share (or on the outline of one room,
 * for an exit); its boundary is the two ends of the opening. A thick door spans the gap between
 * the walls of two rooms; its boundary is four points, (0, 1) on the first room's wall and (2, 3)
 * on the second's. The door carries its flow rate limit, its state over time (open, closed, or
 * open in one direction) and a wait time. The rooms it joins are its topology: found from its
 * geometry when it is placed or moved.
 */
public class EgressDoor extends AEgressComp implements IEgressConnector, Serializable, ISurrogate, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 1L;

	/** Default largest angle between the two walls of a thick door. */
	public static final UnitDouble DEF_MAX_EDGE_ANGLE = new UnitDouble(15, NonSI.DEGREE_ANGLE);

	/** The width of the opening. */
	public static final DisplayProp<UnitDouble> WIDTH = DisplayProps.build("EgressDoor.WIDTH", new UnitDouble(36, NonSI.INCH),
			Intl.intl("Width"), Intl.intl("The width of the door opening."), 6)
			.attrMarkScenarioSupported()
			.attrToProp();

	/**
	 * Adds the door's properties to those of AEgressComp.
	 */
	public static final PropertyDefs<EgressDoor> PROP_TYPES = new PropertyDefs<>(EgressDoor.class, AEgressComp.PROP_TYPES,
			WIDTH,
			FLOWRATE,
			STATE,
			WAIT_TIME,
			IEgressComp.OCC_TAGS,
			IEgressComp.CUSTOM_OCC_TAGS,
			IEgressComp.PREDEFINED_OCC_TAGS);

	static {
		PROP_TYPES.markWrapperProps(WIDTH);
		PROP_TYPES.registerDependency(CUSTOM_OCC_TAGS, TagsUtil.getTagCallback(CUSTOM_OCC_TAGS));
	}

	/** Distance within which points count as lying on a wall line. */
	private static final double ON_EDGE_TOL = 1e-4;

	private boolean d_forceAsExit;
	private LineSeg3D d_attachedEdge1;
	private LineSeg3D d_attachedEdge2;
	/** Two points for a thin door, four for a thick one. */
	private Point3d[] d_boundary;

	/**
	 * A new door is open both ways at all times.
	 */
	private IVariant<EgressConnectorState> d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
	/** Null means the simulation's default flow rate. */
	private IEgressFlowrate d_flowrate;
	private IDistributedVal<UnitDouble> d_waitTime = new ConstantCurve(new UnitDouble(0.0, SI.SECOND));

	/**
	 * Shared empty sets; the setters replace them, never fill them.
	 */
	private Set<String> d_tags = Collections.emptySet();
	private Set<Tag> d_customTags = Collections.emptySet();

	/** The rooms on side 1 and side 2; written with the topology. */
	@SkipDep
	private transient IEgressOccupiable d_room1;
	@SkipDep
	private transient IEgressOccupiable d_room2;

	/**
	 * Not serialized; recomputed by updateTopo.
	 */
	@SkipDep
	private transient Collection<Pair<IEgressComp, ConflictType>> d_conflicts = Collections.emptyList();

	/**
	 * @param forceAsExit whether occupants leave the model through this door whatever is on its
	 *            other side
	 * @param comp1 the room on side 1, or null
	 * @param comp2 the room on side 2, or null
	 * @param attachedEdge1 the wall of side 1 the door lies on
	 * @param attachedEdge2 the wall of side 2 (the same line for a thin door)
	 * @param boundary two points for a thin door, four for a thick one; not copied
	 */
	public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1, IEgressOccupiable comp2,
			LineSeg3D attachedEdge1, LineSeg3D attachedEdge2, Point3d[] boundary)
	{
		super(name);
		d_forceAsExit = forceAsExit;
		d_room1 = comp1;
		d_room2 = comp2;
		d_attachedEdge1 = attachedEdge1;
		d_attachedEdge2 = attachedEdge2;
		d_boundary = boundary;
	}

	public EgressDoor(String name, boolean forceAsExit, IEgressOccupiable comp1, IEgressOccupiable comp2, DoorGeom geom)
	{
		this(name, forceAsExit, comp1, comp2, geom.d_attachedEdge1, geom.d_attachedEdge2, geom.getBoundary());
		// A geometry with a one-way direction gives a door that is one-way for all time, in place
		// of open both ways.
		if (geom.d_dirVec != null)
			d_state = new ConstVariant<>(new EgressConnectorState(false, false, geom.d_dirVec));
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		// Field initialisers do not run on deserialization, so the defaults are set here; values
		// the stream carries overwrite them.
		d_tags = Collections.emptySet();
		d_customTags = Collections.emptySet();
		d_waitTime = new ConstantCurve(new UnitDouble(0.0, SI.SECOND));
		d_state = new ConstVariant<>(EgressConnectorState.CONNECTOR_OPEN);
		in.defaultReadObject();
		// Transient, so it would otherwise be null after reading.
		d_conflicts = Collections.emptyList();
		// Null sets are replaced because getOccTags copies them into a new set.
		if (d_tags == null)
			d_tags = Collections.emptySet();
		if (d_customTags == null)
			d_customTags = Collections.emptySet();
	}

	// ================== geometry ====================

	public IEgressOccupiable getRoom1()
	{
		return d_room1;
	}

	public IEgressOccupiable getRoom2()
	{
		return d_room2;
	}

	/** The wall of side 1 the door lies on. */
	public LineSeg3D getEdge1()
	{
		return d_attachedEdge1;
	}

	/** The wall of side 2 the door lies on; the same line as side 1 for a thin door. */
	public LineSeg3D getEdge2()
	{
		return d_attachedEdge2;
	}

	public Point3d[] getBoundary()
	{
		return d_boundary;
	}

	public boolean isThin()
	{
		// A null boundary or one of fewer than four points counts as thin.
		return d_boundary == null || d_boundary.length < 4;
	}

	public DoorGeom getDoorGeom()
	{
		return new DoorGeom(d_room1, d_room2, d_attachedEdge1, d_attachedEdge2, d_boundary, getDirVec(),
				getModificationsAllowed());
	}

	/**
	 * Whether the door may be moved and resized by the user.
	 */
	public boolean getModificationsAllowed()
	{
		return true;
	}

	/** The one-way direction of the initial state, or null when the door starts open or closed. */
	private Vector2d getDirVec()
	{
		// Only the initial state's direction counts; later one-way states are not looked at.
		EgressConnectorState init = d_state.getInitialValue();
		return init != null ? init.openDir : null;
	}

	@Override
	public IGeomNode getGeom()
	{
		return GeomNodeUtil.newNode(getDoorGeom());
	}

	@Override
	public void setGeom(IGeomNode node)
	{
		// Geometry of any other type is ignored.
		IGeom geom = node.flatten().getLocalGeom();
		if (geom instanceof DoorGeom)
			setGeom((DoorGeom) geom, true);
	}

	/**
	 * Takes the edges and boundary of the geometry; its rooms are not taken, as the rooms follow
	 * from the topology. When the geometry's one-way direction differs from the door's, the
	 * directions of the door's states turn with it.
	 * 
	 * @param markTopoDirty whether the rooms are to be found again
	 */
	public void setGeom(DoorGeom geom, boolean markTopoDirty)
	{
		// Read from the state, which the new boundary does not change; the turned directions below
		// are fitted to the new opening line.
		Vector2d oldDir = getDirVec();
		d_attachedEdge1 = geom.d_attachedEdge1;
		d_attachedEdge2 = geom.d_attachedEdge2;
		d_boundary = geom.getBoundary();

		// Only when both directions exist and differ by more than 1e-9 in a component.
		if (oldDir != null && geom.d_dirVec != null && !oldDir.epsilonEquals(geom.d_dirVec, 1e-9))
		{
			// E.g. old (1, 0), new (0, 1): angle π/2, so every one-way vector turns a quarter
			// turn.
			double angle = Math.atan2(geom.d_dirVec.y, geom.d_dirVec.x) - Math.atan2(oldDir.y, oldDir.x);
			double cos = Math.cos(angle), sin = Math.sin(angle);
			d_state = mapVariant(d_state, s -> {
				// States without a direction (open both ways, closed) pass through unchanged.
				if (s.openDir == null)
					return s;
				Vector2d turned = new Vector2d(cos * s.openDir.x - sin * s.openDir.y, sin * s.openDir.x + cos * s.openDir.y);
				return new EgressConnectorState(false, false, EgressDoorDir.adjustForDoor(turned, getDoorLine()));
			});
		}

		if (markTopoDirty)
			markTopoDirty();
		changedEvt();
	}

	/**
	 * Repairs a door whose geometry is not valid: its boundary is put back on its first wall, as a
	 * thin door over the part of the wall its old boundary covered (the middle of the wall when
	 * nothing is left of it).
	 */
	public void makeGeomValid()
	{
		// A valid door is left alone, with no events.
		if (getDoorGeom().isValid())
			return;
		if (d_attachedEdge1 == null)
		{
			// With no wall, one is made from the first two boundary points; without them nothing
			// can be done.
			if (d_boundary != null && d_boundary.length >= 2 && d_boundary[0] != null && d_boundary[1] != null)
				d_attachedEdge1 = new LineSeg3D(d_boundary[0], d_boundary[1]);
			else
				return;
		}
		if (d_attachedEdge2 == null)
			d_attachedEdge2 = d_attachedEdge1;

		Point3d p1 = d_attachedEdge1.p1, p2 = d_attachedEdge1.p2;
		double t1 = 0.5, t2 = 0.5;
		if (d_boundary != null && d_boundary.length >= 2 && d_boundary[0] != null && d_boundary[1] != null)
		{
			// Clamped so the opening stays on the wall; e.g. t = -0.2 becomes 0.
			t1 = clamp01(d_attachedEdge1.getClosestT(d_boundary[0]));
			t2 = clamp01(d_attachedEdge1.getClosestT(d_boundary[1]));
		}
		// The result is always thin, so a thick door loses its second side here.
		d_boundary = new Point3d[] { d_attachedEdge1.get(t1), d_attachedEdge1.get(t2) };
		// A zero-length wall leaves a zero-width opening at its first point.
		if (p1.distance(p2) <= 0)
			d_boundary = new Point3d[] { new Point3d(p1), new Point3d(p1) };
		markTopoDirty();
		changedEvt();
	}

	private static double clamp01(double t)
	{
		return Math.max(0.0, Math.min(1.0, t));
	}

	/** The line of the opening on side 1. */
	private LineSeg getDoorLine()
	{
		// Needs at least two boundary points; callers check this.
		return new LineSeg(d_boundary[0], d_boundary[1]);
	}

	@Override
	public UnitDouble getUDWidth()
	{
		return new UnitDouble(getWidth(), Geometry.LENGTH_UNIT);
	}

	/** The width of the opening in {@link Geometry#LENGTH_UNIT}. */
	public double getWidth()
	{
		if (d_boundary == null || d_boundary.length < 2)
			return 0.0;
		double width = d_boundary[0].distance(d_boundary[1]);
		// A thick door reports the wider of its two sides; e.g. sides 0.9 and 1.0 give 1.0.
		if (d_boundary.length >= 4)
			width = Math.max(width, d_boundary[2].distance(d_boundary[3]));
		return width;
	}

	/**
	 * Makes the opening the given width about its middle, within its walls. A width that is not
	 * positive, or the current width, changes nothing.
	 */
	public void setWidth(double width)
	{
		// !(width > 0) also rejects NaN; a width within 1e-9 of the current one changes nothing
		// and fires no event.
		if (!(width > 0) || d_boundary == null || d_attachedEdge1 == null || theUtil.eq(width, getWidth(), 1e-9))
			return;

		LineSeg3D edge = d_attachedEdge1;
		double len = edge.length();
		if (len <= 0)
			return;

		// The middle is measured as a parameter on the first wall.
		double tmid = edge.getClosestT(Util3D.getMidPoint(d_boundary[0], d_boundary[1]));
		// the opening stays where both walls are
		double[] range = { 0.0, 1.0 };
		// The second wall's ends are projected onto the first, and the opening is kept within
		// their overlap.
		if (d_attachedEdge2 != null && d_attachedEdge2 != d_attachedEdge1)
			range = intersect(range, edge.getClosestT(d_attachedEdge2.p1), edge.getClosestT(d_attachedEdge2.p2));

		// Width becomes a parameter span: wall length 4 and width 1 give 0.25; with tmid 0.9 the
		// interval is [0.75, 1.0].
		double[] ts = fitInterval(tmid, width / len, range);
		// Keeps boundary point 0 at the same end as before, so the opening's direction along the
		// wall does not flip.
		boolean forward = edge.getClosestT(d_boundary[0]) <= edge.getClosestT(d_boundary[1]);
		Point3d a = edge.get(forward ? ts[0] : ts[1]);
		Point3d b = edge.get(forward ? ts[1] : ts[0]);
		if (d_boundary.length < 4)
		{
			d_boundary = new Point3d[] { a, b };
		}
		else
		{
			// c is across from b and d across from a, so a, b, c, d still go round the
			// quadrilateral.
			Point3d c = projectOntoLine(d_attachedEdge2, b);
			Point3d d = projectOntoLine(d_attachedEdge2, a);
			d_boundary = new Point3d[] { a, b, c, d };
		}
		markTopoDirty();
		changedEvt(WIDTH);
	}

	private static double[] intersect(double[] range, double ta, double tb)
	{
		// Disjoint intervals give lo > hi; fitInterval then shrinks the length to zero.
		return new double[] { Math.max(range[0], Math.min(ta, tb)), Math.min(range[1], Math.max(ta, tb)) };
	}

	/**
	 * An interval of the given length about tmid, moved (and if need be shortened) to lie in range.
	 */
	private static double[] fitInterval(double tmid, double length, double[] range)
	{
		double avail = range[1] - range[0];
		// Shortened to what the range holds; a range with lo > hi counts as holding nothing.
		length = Math.min(length, Math.max(0.0, avail));
		double t1 = tmid - length * 0.5;
		// E.g. tmid 0.95, length 0.2, range [0, 1]: t1 0.85 stays, then is pulled back to 0.8,
		// giving [0.8, 1.0].
		if (t1 < range[0])
			t1 = range[0];
		if (t1 + length > range[1])
			t1 = range[1] - length;
		return new double[] { t1, t1 + length };
	}

	private static Point3d projectOntoLine(LineSeg3D line, Point3d p)
	{
		Vector3d dir = Util3D.vector(line.p1, line.p2);
		// A zero-length line projects every point onto its single point.
		if (dir.lengthSquared() <= 0)
			return new Point3d(line.p1);
		return Inter3D.nearestPointOnLine(line.p1, dir, p);
	}

	// ================== connector ====================

	@Override
	public IEgressOccupiable[] getConnectedComps()
	{
		// Either entry may be null: an exit or an unplaced door.
		return new IEgressOccupiable[] { d_room1, d_room2 };
	}

	/**
	 * A door is an exit when it is marked so, or when it is a thin door on the outline of a single
	 * room, with nothing on its other side.
	 */
	@Override
	public boolean isExit()
	{
		if (d_forceAsExit)
			return true;
		// An unforced exit has a room on exactly one side; a thick door is an exit only when
		// forced.
		return isThin() && ((d_room1 == null) != (d_room2 == null));
	}

	/**
	 * The floor area a thick door adds to the room on the given side: the half of the door next to
	 * that room, or all of it for a door whose other side has no room. A thin door adds none.
	 */
	@Override
	public EgressRoom getExtraGeom(IEgressOccupiable fromRoom)
	{
		// A thin door, or no room asked about, adds nothing.
		if (isThin() || fromRoom == null)
			return null;

		Point3d[] b = d_boundary;
		// m1 and m2 are the midpoints of the sides joining the two walls, splitting the door at
		// half depth.
		Point3d m1 = Util3D.getMidPoint(b[1], b[2]);
		Point3d m2 = Util3D.getMidPoint(b[3], b[0]);
		Point3d[] quad;
		// A room on both sides takes the whole quadrilateral.
		if (fromRoom == d_room1 && fromRoom == d_room2)
			quad = b;
		else if (fromRoom == d_room1)
			quad = d_room2 == null ? b : new Point3d[] { b[0], b[1], m1, m2 };
		else if (fromRoom == d_room2)
			quad = d_room1 == null ? b : new Point3d[] { m2, m1, b[2], b[3] };
		else
			return null;

		Model model = quadModel(quad);
		if (model == null)
			return null;
		return new EgressRoom(getName(), model, 0);
	}

	/**
	 * A model holding the quadrilateral as one face whose outline is wall, facing up.
	 */
	private static Model quadModel(Point3d[] quad)
	{
		// A degenerate quadrilateral has no valid plane and gives no model.
		Plane3d plane = new Plane3d(true, quad);
		if (!plane.isValid())
			return null;
		Point3d[] pts = quad;
		// A face pointing down is rebuilt with its points reversed and its plane flipped, so it
		// faces up.
		if (plane.z < 0)
		{
			pts = new Point3d[] { quad[3], quad[2], quad[1], quad[0] };
			plane = plane.flip();
		}
		Model model = new Model();
		int[] face = { 0 };
		int[] wall = { RoomUtil.BOUNDARY_GROUP };
		// Every edge of the outline is in the boundary group, so all of it counts as wall.
		model.addPolygonFace(plane, new Point3d[][] { pts }, face, Collections.nCopies(pts.length, wall),
				Collections.nCopies(pts.length, face));
		return model;
	}

	@Override
	public IEgressFlowrate getFlowrate()
	{
		return d_flowrate;
	}

	@Override
	public void setFlowrate(IEgressFlowrate fr)
	{
		// An equal value fires no event; the same pattern holds for the other setters.
		if (Objects.equals(fr, d_flowrate))
			return;
		d_flowrate = fr;
		changedEvt(FLOWRATE);
	}

	@Override
	public IDistributedVal<UnitDouble> getWaitTime()
	{
		return d_waitTime;
	}

	public void setWaitTime(IDistributedVal<UnitDouble> waitTime)
	{
		if (Objects.equals(waitTime, d_waitTime))
			return;
		d_waitTime = waitTime;
		changedEvt(WAIT_TIME);
	}

	/**
	 * The opening as it meets the given room: side 1's line for room 1, side 2's for room 2.
	 */
	@Override
	public Collection<? extends IParametric3D> getSharedEdges(IEgressOccupiable room)
	{
		// Rooms not on either side share no edge.
		if (room == null || d_boundary == null || (room != d_room1 && room != d_room2))
			return Collections.emptyList();
		List<LineSeg3D> edges = new ArrayList<>(2);
		if (isThin())
		{
			// A thin door gives its single line for either side.
			edges.add(new LineSeg3D(d_boundary[0], d_boundary[1]));
			return edges;
		}
		// A thick door with the same room on both sides gives both lines.
		if (room == d_room1)
			edges.add(new LineSeg3D(d_boundary[0], d_boundary[1]));
		if (room == d_room2)
			edges.add(new LineSeg3D(d_boundary[2], d_boundary[3]));
		return edges;
	}

	// ================== state ====================

	/** The state over time, as connector states with their one-way vectors. */
	public IVariant<EgressConnectorState> getRawState()
	{
		return d_state;
	}

	public void setRawState(IVariant<EgressConnectorState> state)
	{
		if (Objects.equals(state, d_state))
			return;
		d_state = state;
		changedEvt(STATE);
	}

	/** The state over time as door directions. */
	public IVariant<EgressDoorDir> getState()
	{
		return EgressConnectorState.getDoorDirStateVariant(d_state);
	}

	public void setState(IVariant<EgressDoorDir> state)
	{
		// Directions are fitted to the opening as it is now; later geometry changes turn them in
		// setGeom.
		setRawState(EgressConnectorState.getConnectorStateVariant(state, this::adjustForDoor));
	}

	/**
	 * The travel vector of a one-way direction for this door: across the opening, on the side the
	 * direction points to; null for ALL and NONE.
	 */
	public Vector2d adjustForDoor(EgressDoorDir dir)
	{
		if (d_boundary == null || d_boundary.length < 2)
			return dir.vec;
		return dir.adjustForDoor(getDoorLine());
	}

	/**
	 * Turns an open/closed state into connector states: open becomes open both ways, or open in
	 * the given direction when one is given; closed stays closed.
	 */
	public static IVariant<EgressConnectorState> convertState(IVariant<Boolean> state, Vector2d openDir)
	{
		Function<Boolean, EgressConnectorState> convert = open -> {
			// A null value counts as closed.
			if (open == null || !open)
				return EgressConnectorState.CONNECTOR_CLOSED;
			return openDir == null ? EgressConnectorState.CONNECTOR_OPEN : new EgressConnectorState(false, false, openDir);
		};
		return mapVariant(state, convert);
	}

	private static <A, B> IVariant<B> mapVariant(IVariant<A> var, Function<A, B> map)
	{
		// A constant stays constant; anything else is mapped entry by entry at the same times.
		if (var instanceof ConstVariant)
			return new ConstVariant<>(map.apply(((ConstVariant<A>) var).value));
		List<DiscreteVariant.Entry<A>> vals = VariantUtil.getDiscreteValues(var, true);
		List<DiscreteVariant.Entry<B>> mapped = new ArrayList<>(vals.size());
		for (DiscreteVariant.Entry<A> entry : vals)
			mapped.add(new DiscreteVariant.Entry<>(entry.t, map.apply(entry.val)));
		return VariantUtil.newVariant(mapped);
	}

	// ================== tags ====================

	public Set<String> getPredefinedOccTags()
	{
		return d_tags;
	}

	public void setPredefinedOccTags(Set<String> tags)
	{
		if (theUtil.setsEqual(tags, d_tags))
			return;
		// The set is kept as given, not copied.
		d_tags = tags;
		changedEvt(PREDEFINED_OCC_TAGS);
	}

	public Set<Tag> getCustomOccTags()
	{
		return d_customTags;
	}

	public void setCustomOccTags(Set<Tag> tags)
	{
		if (theUtil.setsEqual(tags, d_customTags))
			return;
		d_customTags = tags;
		changedEvt(CUSTOM_OCC_TAGS);
	}

	@Override
	public Set<String> getOccTags()
	{
		// Predefined tags first, then custom ones; a tag in both appears once.
		LinkedHashSet<String> tags = new LinkedHashSet<>(d_tags);
		tags.addAll(TagsUtil.tagsAsStrings(d_customTags));
		return tags;
	}

	// ================== topology ====================

	private void markTopoDirty()
	{
		// The rooms are found again when this event is handled.
		changedEvt(MerlinData.TOPOLOGY);
	}

	@Override
	public Class<? extends IEgressObj>[] getTopoTypes()
	{
		return new Class[] { IEgressOccupiable.class };
	}

	@Override
	public Collection<? extends IEgressObj> getConnections()
	{
		List<IEgressObj> conns = new ArrayList<>(2 + d_conflicts.size());
		if (d_room1 != null)
			conns.add(d_room1);
		// A room on both sides is listed once; rooms that are also in conflict are not repeated.
		if (d_room2 != null && d_room2 != d_room1)
			conns.add(d_room2);
		for (Pair<IEgressComp, ConflictType> conflict : d_conflicts)
		{
			if (!conns.contains(conflict.v1))
				conns.add(conflict.v1);
		}
		return conns;
	}

	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type)
	{
		// Only rooms can fill a side, and only while a side is free.
		return IEgressOccupiable.class.isAssignableFrom(type) && (d_room1 == null || d_room2 == null);
	}

	/**
	 * A room that lists this door takes the free side it lies on.
	 */
	@Override
	public void connectTo(IEgressObj obj)
	{
		if (!(obj instanceof IEgressOccupiable) || obj == d_room1 || obj == d_room2)
			return;
		IEgressOccupiable room = (IEgressOccupiable) obj;
		// On a thin door both sides share one line, so on2 is on1.
		boolean on1 = d_boundary != null && touches(room, d_boundary[0], d_boundary[1]);
		boolean on2 = d_boundary != null && (isThin() ? on1 : touches(room, d_boundary[2], d_boundary[3]));
		// Side 1 takes the room if free and the room touches side 1, or does not touch side 2;
		// otherwise side 2 takes it if free.
		if (d_room1 == null && (on1 || !on2))
			d_room1 = room;
		else if (d_room2 == null)
			d_room2 = room;
		else
			return;
		changedEvt(MerlinData.CONNECTION);
	}

	@Override
	public void disconnectFrom(IEgressObj obj)
	{
		// Held back so the conflict and room changes fire as one update.
		pauseUpdates();
		EgressGeomUtil.ConflictRemovalStatus removed = EgressGeomUtil.removeConflict(d_conflicts, obj);
		if (removed.recompute)
			d_conflicts.addAll(computeConflicts(false, true));
		boolean changed = removed.removed;
		if (obj == d_room1)
		{
			d_room1 = null;
			changed = true;
		}
		if (obj == d_room2)
		{
			d_room2 = null;
			changed = true;
		}
		if (changed)
			changedEvt(MerlinData.CONNECTION);
		resumeUpdates();
	}

	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException
	{
		// Order must match readTopology: side 1, then side 2.
		oos.writeObject(d_room1);
		oos.writeObject(d_room2);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
	{
		d_room1 = (IEgressOccupiable) ois.readObject();
		d_room2 = (IEgressOccupiable) ois.readObject();
	}

	/**
	 * Finds the rooms again from the door's boundary: side 1 takes a room with a wall along the
	 * opening's first line, side 2 one along the second line (for a thin door, another room along
	 * the same line, or the same room when the line is a wall inside it). The walls found become
	 * the door's edges.
	 */
	@Override
	public boolean updateTopo()
	{
		pauseUpdates();
		try
		{
			MerlinData md = (MerlinData) getDomain();
			// Without a model or an opening, nothing is found, but the conflicts are still
			// recomputed below.
			if (md == null || d_boundary == null || d_boundary.length < 2)
				return true;

			List<WallEdge> side1 = findWalls(md, d_boundary[0], d_boundary[1]);
			// The current room is preferred, so a door on a wall several rooms share keeps its
			// side.
			WallEdge w1 = pick(side1, d_room1, null);
			WallEdge w2;
			if (isThin())
			{
				// Side 2 skips side 1's room; an internal wall then gives the same room on both
				// sides.
				w2 = pick(side1, d_room2, w1 != null ? w1.room : null);
				if (w2 == null && w1 != null && w1.internal)
					w2 = w1;
			}
			else
			{
				w2 = pick(findWalls(md, d_boundary[2], d_boundary[3]), d_room2, null);
			}

			IEgressOccupiable room1 = w1 != null ? w1.room : null;
			IEgressOccupiable room2 = w2 != null ? w2.room : null;
			// The connection event fires only when a room changed.
			if (room1 != d_room1 || room2 != d_room2)
			{
				d_room1 = room1;
				d_room2 = room2;
				changedEvt(MerlinData.CONNECTION);
			}
			// The found walls replace the edges even when the rooms stay the same.
			if (w1 != null)
				d_attachedEdge1 = w1.seg;
			if (w2 != null)
				d_attachedEdge2 = w2.seg;
			else if (isThin())
				d_attachedEdge2 = d_attachedEdge1;
			return true;
		}
		finally
		{
			// Runs on every path, including the early return, before updates resume.
			Collection<Pair<IEgressComp, ConflictType>> old = d_conflicts;
			d_conflicts = computeConflicts(true, true);
			if (!Objects.equals(old, d_conflicts))
				changedEvt(MerlinData.CONNECTION);
			resumeUpdates();
		}
	}

	/**
	 * The first wall of the list, preferring one of the room named; exclude is skipped unless it is
	 * the only room, in which case null is returned.
	 */
	private static WallEdge pick(List<WallEdge> walls, IEgressOccupiable prefer, IEgressOccupiable exclude)
	{
		WallEdge first = null;
		for (WallEdge wall : walls)
		{
			// The excluded room is skipped; when it is the only room, null is returned.
			if (wall.room == exclude)
				continue;
			if (wall.room == prefer)
				return wall;
			if (first == null)
				first = wall;
		}
		return first;
	}

	private Collection<Pair<IEgressComp, ConflictType>> computeConflicts(boolean edge, boolean manifold)
	{
		MerlinData md = (MerlinData) getDomain();
		if (md == null || d_boundary == null || d_boundary.length < 2)
			return new ArrayList<>();
		if (isThin())
			return new ArrayList<>(EgressGeomUtil.computeConflicts(md, Filters.reject(this), edge, manifold, 2,
					new LineSeg(d_boundary[0], d_boundary[1])));
		return new ArrayList<>(EgressGeomUtil.computeConflicts(md, Filters.reject(this), edge, manifold, 1,
				new LineSeg(d_boundary[0], d_boundary[1]), new LineSeg(d_boundary[2], d_boundary[3])));
	}

	@Override
	public Collection<Pair<IEgressComp, ConflictType>> getConflicts()
	{
		return d_conflicts;
	}

	/**
	 * Whether the room has a wall along the segment a-b.
	 */
	private static boolean touches(IEgressOccupiable room, Point3d a, Point3d b)
	{
		// A room without a model touches nothing.
		Model model = room.getModel();
		if (model == null)
			return false;
		AABox box = new AABox(a, b);
		for (Edge edge : model.findEdges(box))
		{
			if (onLine(edge.v1.loc, edge.v2.loc, a, b))
				return true;
		}
		return false;
	}

	@Override
	public void getConnectors(Collection<? super IEgressConnector> connectors)
	{
		connectors.add(this);
	}

	// ================== routing points ====================

	@Override
	public Point3d astarGetTestPoint()
	{
		// The mean of the boundary points; a missing boundary gives the origin.
		if (d_boundary == null || d_boundary.length == 0)
			return new Point3d();
		Point3d p = new Point3d();
		for (Point3d bp : d_boundary)
			p.add(bp);
		p.scale(1.0 / d_boundary.length);
		return p;
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p)
	{
		if (d_boundary == null || d_boundary.length < 2)
			return astarGetTestPoint();
		// The door's own rooms get the middle of their side of the opening.
		if (obj == d_room1 || obj == d_room2)
			return astarGetSharedPt(obj);
		// Any other object gets the nearest point on either side of the opening.
		Point3d best = Inter3D.nearestPointOnLineSeg(d_boundary[0], d_boundary[1], p);
		if (d_boundary.length >= 4)
		{
			Point3d other = Inter3D.nearestPointOnLineSeg(d_boundary[2], d_boundary[3], p);
			if (other.distanceSquared(p) < best.distanceSquared(p))
				best = other;
		}
		return best;
	}

	/**
	 * The middle of the opening on the side of adj.
	 */
	@Override
	public Point3d astarGetSharedPt(IEgressObj adj)
	{
		if (d_boundary == null || d_boundary.length < 2)
			return astarGetTestPoint();
		// Only a thick door joining two different rooms uses side 2 for room 2.
		if (!isThin() && adj == d_room2 && adj != d_room1)
			return Util3D.getMidPoint(d_boundary[2], d_boundary[3]);
		return Util3D.getMidPoint(d_boundary[0], d_boundary[1]);
	}

	// ================== display and simulation geometry ====================

	private IPrimProps getFaceProps(IMerlinDispProps props)
	{
		return props.getFaceProps(this, IMerlinDispProps.EgressType.CORRIDOR, null, getColor(), getOpacity());
	}

	private IPrimProps getEdgeProps(IMerlinDispProps props)
	{
		return props.getEdgeProps(this, IMerlinDispProps.EgressType.CORRIDOR, getColor(), getOpacity());
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps dprops)
	{
		if (!(dprops instanceof IMerlinDispProps) || d_boundary == null || d_boundary.length < 2)
			return DisplayGeom.EMPTY;
		IMerlinDispProps props = (IMerlinDispProps) dprops;

		PropsBuilder psrc = new PropsBuilder();
		List<IGeom> parts = new ArrayList<>(3);
		// A thin door draws as its line; a thick door as its face and closed outline.
		if (isThin())
		{
			parts.add(new LineSeg(d_boundary[0], d_boundary[1]));
			psrc.add(getEdgeProps(props), 1);
		}
		else
		{
			Quad face = new Quad(d_boundary[0], d_boundary[1], d_boundary[2], d_boundary[3]);
			parts.add(face);
			psrc.add(getFaceProps(props), face.getNumPrims(IGeom.PRIM_FACE));
			parts.add(new PolyLine(new Point3d[] { d_boundary[0], d_boundary[1], d_boundary[2], d_boundary[3], d_boundary[0] }));
			psrc.add(getEdgeProps(props), 1);
		}

		IGeom geom = thunderheadeng.geometry.objs.GeomUtil.group(parts);
		Vector2d dir = getDirVec();
		// A one-way initial state adds an arrow.
		if (dir != null)
		{
			IGeom arrow = EgressDoorDir.generateDisplayGeom(this, props, dir, d_boundary, d_room1, d_room2, psrc);
			if (arrow != null)
				geom = thunderheadeng.geometry.objs.GeomUtil.group(geom, arrow);
		}

		IPropsSrc finalProps = psrc.finalizeProps();
		return new DisplayGeom(GeomNodeUtil.newNode(geom), finalProps);
	}

	/**
	 * The door for the simulator: the line occupants cross, marked as an exit or an inner door. For
	 * a thick door the rooms take its area (see {@link #getExtraGeom(IEgressOccupiable)}), so the
	 * line lies where their parts meet: in the middle, or at the far side of an exit.
	 */
	@Override
	public void getInfernoGeom(List<InfernoGeom> geoms, IMerlinDispProps dprops)
	{
		if (d_boundary == null || d_boundary.length < 2)
			return;
		LineSeg line;
		// For a room on side 1 only, the line is the far side (points 3 to 2), so room 1 takes the
		// whole door area.
		if (isThin())
			line = new LineSeg(d_boundary[0], d_boundary[1]);
		else if (d_room2 == null && d_room1 != null)
			line = new LineSeg(d_boundary[3], d_boundary[2]);
		else if (d_room1 == null && d_room2 != null)
			line = new LineSeg(d_boundary[0], d_boundary[1]);
		else
			line = new LineSeg(Util3D.getMidPoint(d_boundary[3], d_boundary[0]), Util3D.getMidPoint(d_boundary[1], d_boundary[2]));
		InfernoType type = isExit() ? InfernoType.EXIT_DOOR : InfernoType.INTERNAL_DOOR;
		geoms.add(new InfernoGeom(this, type, line, getEdgeProps(dprops)));
	}

	// ================== restore, copy, compare ====================

	@Override
	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof EgressDoor))
			return;
		EgressDoor door = (EgressDoor) obj;
		pauseUpdates();
		// Held back, so the superclass and field changes fire as one update.
		super.restoreFrom(obj);
		d_forceAsExit = door.d_forceAsExit;
		d_attachedEdge1 = door.d_attachedEdge1;
		d_attachedEdge2 = door.d_attachedEdge2;
		// Edges and boundary are taken by reference; restoreFrom is given a clone from
		// getRestoreObj.
		d_boundary = door.d_boundary;
		setRawState(door.d_state);
		setFlowrate(door.d_flowrate);
		setWaitTime(door.d_waitTime);
		setPredefinedOccTags(door.d_tags);
		setCustomOccTags(door.d_customTags);
		// the rooms are topology, found again for the restored geometry
		markTopoDirty();
		changedEvt();
		resumeUpdates();
	}

	/**
	 * The copy has no rooms and no conflicts; it finds its rooms when placed in a model.
	 */
	@Override
	public EgressDoor clone()
	{
		// Edges, tags and wait time stay shared with the original; only the boundary points are
		// copied.
		EgressDoor clone = (EgressDoor) super.clone();
		clone.d_room1 = null;
		clone.d_room2 = null;
		clone.d_conflicts = Collections.emptyList();
		if (d_boundary != null)
		{
			// Copied point by point so moving the copy does not move the original.
			clone.d_boundary = new Point3d[d_boundary.length];
			for (int m = 0; m < d_boundary.length; ++m)
				clone.d_boundary[m] = d_boundary[m] == null ? null : new Point3d(d_boundary[m]);
		}
		return clone;
	}

	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	@Override
	public boolean surrogateEquals(Object obj)
	{
		return surrogateEqualsHelper(obj);
	}

	@SuppressWarnings("unused")
	private int surrogateHashCode()
	{
		// Uses fields that surrogateEqualsHelper compares, so equal doors hash alike.
		int hash = super.surrogateHashCodeHelper();
		hash = 31 * hash + Arrays.hashCode(d_boundary);
		hash = 31 * hash + theUtil.hashCode(d_flowrate);
		return hash;
	}

	@Override
	protected boolean surrogateEqualsHelper(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof EgressDoor))
			return false;
		EgressDoor door = (EgressDoor) obj;
		// Rooms, edges and conflicts are not compared, as they follow from the topology.
		return super.surrogateEqualsHelper(door) && d_forceAsExit == door.d_forceAsExit
				&& Arrays.equals(d_boundary, door.d_boundary)
				&& Objects.equals(d_state, door.d_state) && Objects.equals(d_flowrate, door.d_flowrate)
				&& Objects.equals(d_waitTime, door.d_waitTime)
				&& theUtil.surrogateSetsEqual(d_tags, door.d_tags)
				&& theUtil.surrogateSetsEqual(d_customTags, door.d_customTags);
	}

	// ================== properties ====================

	@Override
	public PropertyDefs<? extends EgressDoor> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES.props();
	}

	@Override
	public Object getProperty(Object property)
	{
		if (property == WIDTH)
			return getUDWidth();
		if (property == FLOWRATE)
			return getFlowrate();
		if (property == STATE)
			return getState();
		if (property == WAIT_TIME)
			return getWaitTime();
		if (property == OCC_TAGS)
			return getOccTags();
		if (property == PREDEFINED_OCC_TAGS)
			return getPredefinedOccTags();
		if (property == CUSTOM_OCC_TAGS)
			return getCustomOccTags();
		return super.getProperty(property);
	}

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value)
	{
		if (property == WIDTH)
			setWidth(((UnitDouble) value).getValue(Geometry.LENGTH_UNIT));
		else if (property == FLOWRATE)
			setFlowrate((IEgressFlowrate) value);
		else if (property == STATE)
			setState((IVariant<EgressDoorDir>) value);
		else if (property == WAIT_TIME)
			setWaitTime((IDistributedVal<UnitDouble>) value);
		else if (property == PREDEFINED_OCC_TAGS)
			setPredefinedOccTags((Set<String>) value);
		else if (property == CUSTOM_OCC_TAGS)
			setCustomOccTags((Set<Tag>) value);
		else
			super.setProperty(property, value);
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		super.takeDepSnapshot(deps);
		PROP_TYPES.takeDepSnapshot(this, deps);
	}

	@Override
	public String toString()
	{
		return "EgressDoor[" + getName() + "]";
	}

	// ================== door search ====================

	/**
	 * The result of a door search: the door found, not yet in the model.
	 */
	public static class SearchResult
	{
		public final EgressDoor door;

		public SearchResult(EgressDoor door)
		{
			this.door = door;
		}
	}

	/** A wall (an edge of group 1 on a face) of a room, near a searched place. */
	private static class WallEdge
	{
		final IEgressOccupiable room;
		final Edge edge;
		final LineSeg3D seg;
		/** True when the room lies on both sides of the wall (a thin wall inside it). */
		final boolean internal;

		WallEdge(IEgressOccupiable room, Edge edge)
		{
			this.room = room;
			this.edge = edge;
			// The segment holds copies of the vertex locations.
			this.seg = new LineSeg3D(new Point3d(edge.v1.loc), new Point3d(edge.v2.loc));
			boolean inside = false;
			// An edge with two or more faces has the room on both sides; a single face decides for
			// itself.
			if (edge.faces.size() > 1)
				inside = true;
			else if (edge.faces.size() == 1)
				inside = edge.faces.get(0).isInternalEdge(edge);
			this.internal = inside;
		}
	}

	/**
	 * The walls of the rooms near the box.
	 */
	private static List<WallEdge> findWalls(MerlinData md, AABox box)
	{
		List<WallEdge> walls = new ArrayList<>();
		// The box is widened by 1e-6 when testing rooms, so rooms just touching it are found.
		Collection<IEgressOccupiable> rooms = md.geomLocation.getLocator().find(new AABoxTest(box, 1e-6), IEgressOccupiable.class,
				GeomLocator.OPT_HIDDEN | GeomLocator.OPT_FILTERED);
		for (IEgressOccupiable room : rooms)
		{
			Model model = room.getModel();
			if (model == null)
				continue;
			for (Edge edge : model.findEdges(box))
			{
				// Only the room's boundary edges longer than the tolerance count as walls.
				if (room.getBoundaryEdgeFilter().test(edge) && edge.v1.loc.distance(edge.v2.loc) > ON_EDGE_TOL)
					walls.add(new WallEdge(room, edge));
			}
		}
		return walls;
	}

	/**
	 * The walls along the segment a-b (both ends on the wall's line, the wall overlapping it).
	 */
	private static List<WallEdge> findWalls(MerlinData md, Point3d a, Point3d b)
	{
		AABox box = new AABox(a, b);
		List<WallEdge> result = new ArrayList<>();
		for (WallEdge wall : findWalls(md, box))
		{
			if (onLine(wall.seg.p1, wall.seg.p2, a, b))
				result.add(wall);
		}
		return result;
	}

	/**
	 * Whether a and b lie on the line of p1-p2 and the segment a-b overlaps p1-p2 (or, when a and b
	 * coincide, lies on it).
	 */
	private static boolean onLine(Point3d p1, Point3d p2, Point3d a, Point3d b)
	{
		Vector3d dir = Util3D.vector(p1, p2);
		double len = dir.length();
		// A zero-length wall never matches.
		if (len <= 0)
			return false;
		dir.scale(1.0 / len);
		// Both ends must lie within ON_EDGE_TOL of the wall's line.
		if (lineDist(p1, dir, a) > ON_EDGE_TOL || lineDist(p1, dir, b) > ON_EDGE_TOL)
			return false;
		double ta = Util3D.tOnLine(p1, dir, a), tb = Util3D.tOnLine(p1, dir, b);
		// E.g. wall length 5, a at 4 and b at 7 along it: lo 4, hi 5, an overlap of 1.
		double lo = Math.max(0.0, Math.min(ta, tb)), hi = Math.min(len, Math.max(ta, tb));
		// A single point must lie on the wall, within the tolerance at either end.
		if (a.distance(b) <= ON_EDGE_TOL)
			return lo <= hi + ON_EDGE_TOL;
		return hi - lo > ON_EDGE_TOL;
	}

	private static double lineDist(Point3d origin, Vector3d dirN, Point3d p)
	{
		Point3d near = Inter3D.nearestPointOnLine(origin, dirN, p);
		return near.distance(p);
	}

	/**
	 * Finds a door about a point: the opening lies on the wall nearest to p (within maxDepth), is
	 * centred at p's place along it and as wide as the walls allow, up to maxWidth. A room with a
	 * wall on the same line gives a thin door between the two rooms; otherwise a room whose wall
	 * faces it across a gap between minDepth and maxDepth, and at most maxEdgeAngle off parallel,
	 * gives a thick door; otherwise the door is a thin exit.
	 * 
	 * @return the door found, or null when there is no wall near p or the opening would be narrower
	 *         than minWidth
	 */
	public static SearchResult findDoor(MerlinData md, Point3d p, String name, boolean forceAsExit, double minWidth,
			double maxWidth, double minDepth, double maxDepth, double maxEdgeAngle, int options)
	{
		// At least the tolerance, so a maxDepth of 0 still finds walls through p.
		double reach = Math.max(maxDepth, ON_EDGE_TOL);
		AABox box = new AABox(new Point3d(p.x - reach, p.y - reach, p.z - reach), new Point3d(p.x + reach, p.y + reach, p.z + reach));
		List<WallEdge> walls = findWalls(md, box);

		WallEdge base = null;
		double baseDist = Double.POSITIVE_INFINITY;
		for (WallEdge wall : walls)
		{
			double d = Inter3D.nearestPointOnLineSeg(wall.seg.p1, wall.seg.p2, p).distance(p);
			// Ties keep the wall found first.
			if (d <= reach && d < baseDist)
			{
				base = wall;
				baseDist = d;
			}
		}
		if (base == null)
			return null;

		double len = base.seg.length();
		double t = clamp01(base.seg.getClosestT(p));
		// Walls shorter than the tolerance are already filtered out in findWalls.
		if (len <= 0)
			return null;
		// maxWidth becomes a parameter span; e.g. wall length 10 and maxWidth 0.9 give 0.09.
		return buildDoor(walls, base, t, maxWidth / len, name, forceAsExit, minWidth, minDepth, maxDepth, maxEdgeAngle);
	}

	/**
	 * Finds a door whose opening runs from p1 to p2 along a wall: both points within maxDist of the
	 * wall's line, and the line p1-p2 at most maxEdgeAngle off it. The other side is found as for
	 * {@link #findDoor(MerlinData, Point3d, String, boolean, double, double, double, double, double, int)},
	 * with gaps up to maxDist.
	 */
	public static SearchResult findDoor(MerlinData md, Point3d p1, Point3d p2, String name, boolean forceAsExit,
			double maxEdgeAngle, double maxDist, int options)
	{
		double reach = Math.max(maxDist, ON_EDGE_TOL);
		AABox box = new AABox(p1, p2);
		box = new AABox(new Point3d(box.getMinX() - reach, box.getMinY() - reach, box.getMinZ() - reach),
				new Point3d(box.getMaxX() + reach, box.getMaxY() + reach, box.getMaxZ() + reach));
		List<WallEdge> walls = findWalls(md, box);
		Vector3d drawn = Util3D.vector(p1, p2);
		// A drawn line no longer than the tolerance gives no door.
		if (drawn.length() <= ON_EDGE_TOL)
			return null;

		WallEdge base = null;
		double baseDist = Double.POSITIVE_INFINITY;
		for (WallEdge wall : walls)
		{
			Vector3d wdir = Util3D.vector(wall.seg.p1, wall.seg.p2);
			// Walls too far off the drawn line's direction are skipped.
			if (lineAngle(wdir, drawn) > maxEdgeAngle)
				continue;
			Vector3d wdirN = new Vector3d(wdir);
			wdirN.normalize();
			// The farther of the two ends decides the distance.
			double d = Math.max(lineDist(wall.seg.p1, wdirN, p1), lineDist(wall.seg.p1, wdirN, p2));
			if (d <= reach && d < baseDist)
			{
				double ta = wall.seg.getClosestT(p1), tb = wall.seg.getClosestT(p2);
				// The drawn segment must overlap the wall, not just lie on its line.
				if (Math.max(ta, tb) <= 0 || Math.min(ta, tb) >= 1)
					continue;
				base = wall;
				baseDist = d;
			}
		}
		if (base == null)
			return null;

		double ta = clamp01(base.seg.getClosestT(p1)), tb = clamp01(base.seg.getClosestT(p2));
		double width = Math.abs(tb - ta);
		// Here width is a parameter span, as buildDoor expects; no minimum width or depth applies.
		return buildDoor(walls, base, (ta + tb) * 0.5, width, name, forceAsExit, 0.0, 0.0, maxDist, maxEdgeAngle);
	}

	/**
	 * Angle between two lines (0 to 90 degrees), in radians.
	 */
	private static double lineAngle(Vector3d a, Vector3d b)
	{
		double la = a.length(), lb = b.length();
		// A zero-length vector counts as 90 degrees, so it fails any smaller limit.
		if (la <= 0 || lb <= 0)
			return Math.PI / 2;
		// The absolute value makes opposite directions parallel; e.g. cos 0.966 gives about 15
		// degrees.
		double cos = Math.abs(a.dot(b)) / (la * lb);
		// The minimum keeps rounding above 1 from making acos NaN.
		return Math.acos(Math.min(1.0, cos));
	}

	/**
	 * Whether one of the wall's faces lies on the side of the wall that the horizontal vector side
	 * points to, next to the point at.
	 */
	private static boolean hasFaceOnSide(WallEdge wall, Point3d at, Vector3d side)
	{
		Model model = wall.room.getModel();
		if (model == null)
			return false;
		for (thunderheadeng.geometry.nmt.Face face : wall.edge.faces)
		{
			Plane3d plane = face.plane;
			// The probe sits 1e-3 length units off the wall.
			double x = at.x + side.x * 1e-3, y = at.y + side.y * 1e-3;
			// the probe is put on the face's plane, so sloped floors are found too
			double z = Math.abs(plane.z) > 1e-9 ? -(plane.x * x + plane.y * y + plane.w) / plane.z : at.z;
			if (model.testPointOnFace(face, new Point3d(x, y, z)).inside)
				return true;
		}
		return false;
	}

	/**
	 * Builds the door on the base wall about parameter tmid with the given width (a parameter span
	 * of the base wall).
	 */
	private static SearchResult buildDoor(List<WallEdge> walls, WallEdge base, double tmid, double span, String name, boolean forceAsExit, double minWidth, double minDepth, double maxDepth, double maxEdgeAngle)
	{
		LineSeg3D e1 = base.seg;
		double len = e1.length();
		Vector3d dir = Util3D.vector(e1.p1, e1.p2);
		// Walls from findWalls are longer than ON_EDGE_TOL, so len is not zero.
		dir.scale(1.0 / len);

		// the side of the wall the room is not on: the gap a thick door spans
		Vector3d normal = new Vector3d(-dir.y, dir.x, 0);
		// A vertical wall has no horizontal normal and gives no door.
		if (normal.lengthSquared() <= 1e-12)
			return null;
		normal.normalize();
		Point3d at = e1.get(tmid);
		boolean roomOnPlus = hasFaceOnSide(base, at, normal);
		Vector3d gapDir = new Vector3d(normal);
		// gapDir points away from the base room, where a thick door's other wall must lie.
		if (roomOnPlus)
			gapDir.negate();

		// a room with a wall on the same line
		WallEdge thinOther = null;
		for (WallEdge wall : walls)
		{
			// Only walls of other rooms count.
			if (wall == base || wall.room == base.room)
				continue;
			if (onLine(e1.p1, e1.p2, wall.seg.p1, wall.seg.p2))
			{
				double[] r = intersect(new double[] { 0, 1 }, e1.getClosestT(wall.seg.p1), e1.getClosestT(wall.seg.p2));
				// The collinear wall must cover the door's middle.
				if (r[1] > tmid - 1e-9 && r[0] < tmid + 1e-9)
				{
					thinOther = wall;
					break;
				}
			}
		}

		WallEdge thickOther = null;
		double thickDist = Double.POSITIVE_INFINITY;
		// An internal base wall has the room on both sides, so no thick door is sought.
		if (thinOther == null && !base.internal)
		{
			for (WallEdge wall : walls)
			{
				if (wall == base)
					continue;
				Vector3d wdir = Util3D.vector(wall.seg.p1, wall.seg.p2);
				if (lineAngle(wdir, dir) > maxEdgeAngle)
					continue;
				// the point of the other wall straight across from the door's middle
				Point3d across = projectOntoLine(wall.seg, at);
				Vector3d gap = Util3D.vector(at, across);
				double depth = gap.dot(gapDir);
				// Walls behind the base, within the tolerance, or outside minDepth..maxDepth are
				// skipped.
				if (depth <= ON_EDGE_TOL || depth < minDepth || depth > maxDepth)
					continue;
				double[] r = intersect(new double[] { 0, 1 }, e1.getClosestT(wall.seg.p1), e1.getClosestT(wall.seg.p2));
				// The other wall's projection must have some length and cover the door's middle.
				if (r[1] - r[0] <= 1e-9 || r[1] < tmid - 1e-9 || r[0] > tmid + 1e-9)
					continue;
				// The nearest qualifying wall wins.
				if (depth < thickDist)
				{
					thickDist = depth;
					thickOther = wall;
				}
			}
		}

		double[] range = { 0.0, 1.0 };
		WallEdge other = thinOther != null ? thinOther : thickOther;
		if (other != null)
			range = intersect(range, e1.getClosestT(other.seg.p1), e1.getClosestT(other.seg.p2));
		double[] ts = fitInterval(tmid, span, range);
		double width = (ts[1] - ts[0]) * len;
		// Width is back in length units; minWidth is met with 1e-9 slack.
		if (width <= ON_EDGE_TOL || width < minWidth - 1e-9)
			return null;

		Point3d a = e1.get(ts[0]), b = e1.get(ts[1]);
		EgressDoor door;
		if (thickOther != null)
		{
			// c is across from b and d across from a, so a, b, c, d go round the quadrilateral.
			Point3d c = projectOntoLine(thickOther.seg, b);
			Point3d d = projectOntoLine(thickOther.seg, a);
			door = new EgressDoor(name, forceAsExit, base.room, thickOther.room, e1, thickOther.seg, new Point3d[] { a, b, c, d });
		}
		else
		{
			// A collinear room gives an inner thin door; an internal base wall gives the same room
			// on both sides; otherwise the door is an exit.
			IEgressOccupiable room2 = thinOther != null ? thinOther.room : (base.internal ? base.room : null);
			LineSeg3D e2 = thinOther != null ? thinOther.seg : e1;
			door = new EgressDoor(name, forceAsExit, base.room, room2, e1, e2, new Point3d[] { a, b });
		}
		return new SearchResult(door);
	}

	// ================== geometry object ====================

	/**
	 * The geometry of a door: its walls, its boundary and its one-way direction, with the rooms it
	 * joined when it was made (for information; a door takes its rooms from the topology). A thin
	 * door is its opening line, a thick door the quadrilateral of its opening and its outline.
	 */
	public static class DoorGeom extends ACompositeGeom
	{
		static final long serialVersionUID = 1L;

		/**
		 * Not serialized; informational only.
		 */
		public final transient IEgressOccupiable d_room1;
		public final transient IEgressOccupiable d_room2;
		public final LineSeg3D d_attachedEdge1;
		public final LineSeg3D d_attachedEdge2;
		private final Point3d[] d_boundary;
		/** The one-way direction, or null. */
		public final Vector2d d_dirVec;
		/** Whether the user may move and resize the door. */
		public final boolean d_allowManip;

		/**
		 * Built on first use and not serialized.
		 */
		private transient List<IGeom> d_parts;

		public DoorGeom(IEgressOccupiable room1, IEgressOccupiable room2, LineSeg3D attachedEdge1, LineSeg3D attachedEdge2,
				Point3d[] boundary, Vector2d dirVec, boolean allowManip)
		{
			d_room1 = room1;
			d_room2 = room2;
			d_attachedEdge1 = attachedEdge1;
			d_attachedEdge2 = attachedEdge2;
			d_boundary = boundary;
			d_dirVec = dirVec;
			d_allowManip = allowManip;
		}

		public Point3d[] getBoundary()
		{
			return d_boundary;
		}

		public boolean isThin()
		{
			return d_boundary == null || d_boundary.length < 4;
		}

		/**
		 * A boundary of two or four points and a first wall.
		 */
		public boolean isValid()
		{
			// The second wall is not required.
			if (d_boundary == null || (d_boundary.length != 2 && d_boundary.length != 4) || d_attachedEdge1 == null)
				return false;
			for (Point3d p : d_boundary)
			{
				if (p == null || Double.isNaN(p.x) || Double.isNaN(p.y) || Double.isNaN(p.z))
					return false;
			}
			return true;
		}

		/**
		 * The area of the door as a room model: the quadrilateral of a thick door, or for a thin door
		 * a model holding just its opening line.
		 */
		public Model asModel()
		{
			// A quadrilateral without a valid plane falls back to the opening line.
			if (!isThin())
			{
				Model model = quadModel(d_boundary);
				if (model != null)
					return model;
			}
			Model model = new Model();
			if (d_boundary != null && d_boundary.length >= 2)
				model.addEdge(0, new LineSeg3D(d_boundary[0], d_boundary[1]));
			return model;
		}

		@Override
		protected List<? extends IGeom> getParts()
		{
			if (d_parts == null)
			{
				List<IGeom> parts = new ArrayList<>(2);
				if (d_boundary != null && d_boundary.length >= 4)
				{
					parts.add(new Quad(d_boundary[0], d_boundary[1], d_boundary[2], d_boundary[3]));
					parts.add(new PolyLine(new Point3d[] { d_boundary[0], d_boundary[1], d_boundary[2], d_boundary[3], d_boundary[0] }));
				}
				else if (d_boundary != null && d_boundary.length >= 2)
				{
					parts.add(new LineSeg(d_boundary[0], d_boundary[1]));
				}
				d_parts = parts;
			}
			return d_parts;
		}

		@Override
		public IDOF getDOF()
		{
			// A door the user may not change cannot be transformed.
			return d_allowManip ? IDOF.INVERTIBLE : IDOF.NONE;
		}

		@Override
		public IDOF getRetainingDOF()
		{
			return getDOF();
		}

		@Override
		public IGeom transform(TransformInfo ti, int options)
		{
			// The identity returns this same object.
			if (ti.isIdentity())
				return this;
			Matrix4d xform = ti.getMatrix();
			Point3d[] boundary = null;
			if (d_boundary != null)
			{
				boundary = new Point3d[d_boundary.length];
				for (int m = 0; m < d_boundary.length; ++m)
					boundary[m] = Util3D.xform(xform, d_boundary[m]);
			}
			// The one-way direction turns with the transform.
			Vector2d dir = d_dirVec != null ? GeomUtil.to2d(Util3D.xform(xform, GeomUtil.to3d(d_dirVec, false)), true) : null;
			// The rooms carry over unchanged, as transforms do not change them.
			return new DoorGeom(d_room1, d_room2, xformSeg(xform, d_attachedEdge1), xformSeg(xform, d_attachedEdge2), boundary, dir,
					d_allowManip);
		}

		private static LineSeg3D xformSeg(Matrix4d xform, LineSeg3D seg)
		{
			return seg == null ? null : new LineSeg3D(Util3D.xform(xform, seg.p1), Util3D.xform(xform, seg.p2));
		}

		@Override
		public IGeom optimize(IPointOptimizer pointOptimizer)
		{
			return this;
		}

		@Override
		public boolean isShell()
		{
			// Only a thick door encloses an area.
			return !isThin();
		}
	}
}

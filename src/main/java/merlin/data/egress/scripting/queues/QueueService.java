/*
 * Models a queue service point in the egress model. Location, normal, service-time distribution
 * and tags live in a PropertySet, while name, visibility and a transient link to the containing
 * room are kept outside it. Property writes go through setProperty, which skips equal values and
 * fires changedEvt. setLocation(room, normal, loc), disconnectFrom and updateTopo keep the room
 * link in step with the room's own connections. The geometry is a 0.25 circle, drawn solid inside
 * a domain and hollow outside one, and edits to it come back through setGeom.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinDispProps;
import merlin.util.Dependencies;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class QueueService extends NamedMerlinObj implements IQueueElement, IEgressObj, IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1L;

	public static final IPropertySet.Prop<Point3d> PROP_LOC = 
			new IPropertySet.Prop<Point3d>("QueueService.LOC", new Point3d());
	/**
	 * The default normal points along +Z, and disconnectFrom falls back to it when the room is
	 * dropped.
	 */
	public static final IPropertySet.Prop<Vector3d> PROP_NORMAL = 
			new IPropertySet.Prop<Vector3d>("QueueService.NORMAL", GeomConstants.VEC3D_ZPOS);
	
	/**
	 * The default is an urn holding a single 10-second value. The double casts through Class<?>
	 * and IDistributedVal<?> are needed because Java cannot write a parameterized class literal.
	 */
	@SuppressWarnings("unchecked")
	public static final DisplayProp<IDistributedVal<UnitDouble>> PROP_TIME = DisplayProps.buildGeneric("QueueService.TIME", 
			(Class<IDistributedVal<UnitDouble>>) (Class<?>) IDistributedVal.class,
			(IDistributedVal<UnitDouble>) (IDistributedVal<?>) 
					new Urn<UnitDouble>(
							Collections.singleton(new UnitDouble(10, SI.SECOND))), 
			Intl.intl("Service Time"),"").attrMarkScenarioSupported().attrToProp();
	
	/**
	 * getAllLocalProperties, getPropTypes and takeDepSnapshot all share this list.
	 */
	public static final PropertyDefs<QueueService> PROP_TYPES = new PropertyDefs<QueueService>(QueueService.class,
			List.of(), NAME, MerlinData.VISIBILITY, QueueService.PROP_LOC, QueueService.PROP_NORMAL,
			QueueService.PROP_TIME, MerlinData.TAGS);
	
	static {
		// Runs once when the class loads, so tag dependencies are registered against these
		// property definitions.
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}
	
	private PropertySet d_props = new PropertySet();
	/**
	 * Visibility is kept outside d_props, so setProperty and getProperty route VISIBILITY to the
	 * field.
	 */
	private boolean d_visible;
	
	/**
	 * The room is transient and excluded from automatic dependency scanning. It is written by
	 * writeTopology and read by readTopology, and its dependency is recorded through
	 * ROOM_CALLBACK.
	 */
	@SkipDep
	private transient IEgressOccupiable d_room;
	
	private final static DepCallback<MerlinData, QueueService, IEgressOccupiable, IEgressOccupiable> ROOM_CALLBACK = 
		Dependencies.newDependencyContainedBy(IEgressOccupiable.class);
	
	/**
	 * Values go straight into d_props, so no change events fire. The room is stored without
	 * calling connectTo on either side.
	 */
	public QueueService(final String name, final Point3d loc, final IDistributedVal<UnitDouble> wait, 
			final IEgressOccupiable room, final Vector3d normal) {
		super(name);
		this.d_props.set(PROP_LOC, loc);
		this.d_props.set(PROP_TIME, wait);
		this.d_props.set(PROP_NORMAL, normal);
		this.d_visible = true;
		this.d_room = room;
	}

	/**
	 * Only name, location, service time and tags are compared; normal, visibility and room are
	 * ignored. comparedSet is passed on so that nested comparisons can stop on cycles. The
	 * exact-class check makes subclasses unequal.
	 */
	public boolean cyclicEquals(final Object obj, final HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if(obj == this)
			return true;
		
		if(obj == null || !obj.getClass().equals(this.getClass()))
			return false;
		
		QueueService qs = (QueueService) obj;
		return Objects.equals(this.getName(), qs.getName()) && Objects.equals(this.getProperty(PROP_LOC), qs.getProperty(PROP_LOC))
				&& theUtil.equal(this.getProperty(PROP_TIME), qs.getProperty(PROP_TIME), comparedSet)
				&& theUtil.surrogateSetsEqual(this.getProperty(MerlinData.TAGS), qs.getProperty(MerlinData.TAGS), comparedSet);
	}

	@Override
	public PropertyDefs<QueueService> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(final int options) {
		return PROP_TYPES.props();
	}
	
	@Override
	public void setName(final String name) {
		super.setName(name);
		this.changedEvt();
	}
	
	/** The location of the service
	 *  
	 * @return the location
	 */
	public Point3d getLocation() {
		return this.getProperty(PROP_LOC);
	}
	
	/** Set the location of the service
	 * 
	 * @param loc the location
	 */
	public void setLocation(final Point3d loc) {
		this.setProperty(PROP_LOC, loc);
	}
	
	/** Get the normal of the service
	 * 
	 * @return the service normal
	 */
	public Vector3d getNormal() {
		return this.getProperty(PROP_NORMAL);
	}
	
	/** Set the normal of the service
	 * 
	 * @param normal the service normal
	 * 
	 */
	public void setNormal(final Vector3d normal) {
		this.setProperty(PROP_NORMAL, normal);
	}
	
	/** Set the location of the queue service, including configuring the room that 
	 * owns this service and the service's normal vector
	 * 
	 * @param room the room
	 * @param normal the service's normal vector
	 * @param loc the service's location
	 */
	public void setLocation(final IEgressOccupiable room, final Vector3d normal, final Point3d loc) {
		// Setting a value equal to the stored location is a no-op in setProperty, so restoreFrom
		// can call this safely after copying properties.
		this.setLocation(loc);
		
		// Change which room this refers to
		if(room != this.d_room) {
			// Outside a domain only the field changes; neither room is notified.
			if(this.getDomain() != null) {
				if(this.d_room != null) {
					// The second call resets the normal to +Z and clears d_room, but setNormal at
					// the end restores the given normal. For example, moving from room A to room B
					// with normal N leaves d_room as B and the normal as N.
					this.d_room.disconnectFrom(this);
					this.disconnectFrom(this.d_room);
				}

				if(room != null) {
					// This object's own connectTo does nothing, so d_room is assigned below.
					room.connectTo(this);
				}
			}

			this.d_room = room;
		}
		this.setNormal(normal);
	}
	
	/** The distribution of time this station takes to service a client 
	 * 
	 */
	public IDistributedVal getServiceTime() {
		return this.getProperty(PROP_TIME);
	}
	
	/** Set the time distribution to draw from for client service times at this station 
	 * 
	 * @param time the new time distribution
	 */
	public void setServiceTime(final IDistributedVal time) {
		this.setProperty(PROP_TIME, time);
	}
	
	public IEgressOccupiable getRoom() {
		return this.d_room;
	}

	@Override
	public Object getRestoreObj() {
		return this.clone();
	}

	@Override
	public void setGeom(final IGeomNode geom) {
		// The node is flattened and only its local geometry is used.
		this.setGeom(geom.flatten().getLocalGeom());
	}
	
	public void setGeom(final IGeom geom) {
		// Updates are paused so that the location, room and normal changes are batched together.
		if(geom instanceof QueueServiceGeom) {
			QueueServiceGeom sgeom = (QueueServiceGeom) geom;
			this.pauseUpdates();
			this.setLocation(sgeom.room, sgeom.normal, sgeom.location);
			this.resumeUpdates();
		}
		else if(geom instanceof Point)
			this.setLocation(((Point)geom).loc);
	}
	
	@Override
	public IGeomNode getGeom() {
		final IGeom geom;
		
		if(this.getDomain() != null) {
			geom = this.getSolidServiceGeom();
		} else {
			geom = this.getHollowServiceGeom();
		}
		
		return GeomNodeUtil.newNode(geom);
	}
	
	public IGeom getSolidServiceGeom() {
		return new QueueServiceGeom(this.getRoom(), this.getNormal(), this.getLocation(), true);
	}
	
	public IGeom getHollowServiceGeom() {
		return new QueueServiceGeom(this.getRoom(), this.getNormal(), this.getLocation(), false);
	}
	
	@Override
	public QueueService clone() {
		// The clone gets its own cloned PropertySet rather than sharing this one's reference.
		QueueService clone = (QueueService) super.clone();
		clone.d_props = this.d_props.clone();
		return clone;
	}

	@Override
	public void restoreFrom(final Object obj) {
		if(!(obj instanceof QueueService))
			return;
		
		QueueService qs = (QueueService) obj;

		this.pauseUpdates();

		// The other object's PropertySet is adopted by reference, not copied.
		this.d_props = qs.d_props;
		this.changedEvt();

		// Location and normal already match the adopted properties, so this mainly rewires the
		// room link.
		this.setLocation(qs.getRoom(), qs.getNormal(), qs.getLocation());
		this.setVisible(qs.isVisible());

		this.resumeUpdates();
	}
	
	@Override
	public <T> void setProperty(final Object property, final T value) {
		// NAME and VISIBILITY are matched by identity and sent to their setters so the right
		// events fire. Keys of any other type are ignored.
		if(property == NAME)
			this.setName((String) value);
		else if(property == MerlinData.VISIBILITY)
			this.setVisible((Boolean) value);
		else if(property instanceof IPropertySet.Prop)
			this.setProperty((IPropertySet.Prop<T>) property, value);
	}
	
	public <T> void setProperty(final IPropertySet.Prop<T> prop, final T value) {
		// An equal value returns early with no event, so reapplying the current normal fires
		// nothing.
		if(Objects.equals(value, this.d_props.get(prop)))
			return;
		
		this.d_props.set(prop, value);
		this.changedEvt(prop);
	}
	
	@Override
	public Object getProperty(final Object property) {
		if(property == NAME) 
			return this.getName();
		else if(property == MerlinData.VISIBILITY)
			return this.isVisible();
		else if(property instanceof IPropertySet.Prop)
			return this.getProperty((IPropertySet.Prop<?>) property);
		
		// Returned for keys that are neither NAME, VISIBILITY nor an IPropertySet.Prop.
		return NOT_SUPPORTED;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getProperty(final IPropertySet.Prop<T> prop) {
		return (T) this.d_props.get(prop);
	}
	
	@Override
	public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		// Without Merlin display properties, nothing is drawn.
		if(!(props instanceof IMerlinDispProps))
			return DisplayGeom.EMPTY;
		
		IMerlinDispProps globalProps = (IMerlinDispProps) props;
		IGeomNode geom = this.getGeom();
		
		PropsBuilder qsProps = new PropsBuilder();
		
		// Edges are requested in black with width 1, although globalProps decides the final look.
		IPrimProps eprops = globalProps.getEdgeProps(this, IMerlinDispProps.EgressType.QUEUE_SERV, Color.BLACK, 1);
		qsProps.add(eprops);
		
		// Only draw faces if we are in a domain
		if(this.getDomain() != null) {
			// The hierarchy parent is cast to QueueObject, and face color and opacity come from
			// it.
			QueueObject qo = (QueueObject) ((MerlinData) this.getDomain()).hierarchy.getParent(this);
			Color baseColor = qo.getColor();
			float opacity = qo.getOpacity();
			final IPrimProps fprops = globalProps.getFaceProps(this, IMerlinDispProps.EgressType.QUEUE_SERV, null, baseColor, opacity);
			qsProps.add(fprops);
		}
		
		// The service location vertex is drawn black at size 8.
		qsProps.add(new IPrimProps.Vertex(Color.BLACK, 8));
		
		return new DisplayGeom(geom, qsProps);
	}

	@Override
	public boolean isVisible() {
		return this.d_visible;
	}
	
	@Override
	public void setVisible(final boolean visible) {
		// An event fires only when the value actually changes.
		if(this.isVisible() != visible) {
			this.d_visible = visible;
			this.changedEvt(MerlinData.VISIBILITY);
		}
	}

	@Override public Class<? extends IEgressObj>[] getTopoTypes() {
		return new Class[]{ IEgressOccupiable.class };
	}

	@Override public Collection<? extends IEgressObj> getConnections() {
		// Returns zero connections or exactly one, the room.
		return this.d_room == null ? Collections.EMPTY_LIST : Arrays.asList(new IEgressOccupiable[] {this.d_room});
	}
	
	@Override public boolean hasOpenSpots(final Class<? extends IEgressObj> type) {
		// There is an open spot only while no room is set, whatever the type asked about.
		return this.d_room == null;
	}
	
	@Override
	public void disconnectFrom(final IEgressObj conn) {
		// Only the current room is handled. Dropping it resets the normal to +Z, which fires its
		// own event, followed by a general change event.
		if(conn == this.d_room) {
			this.d_room = null;
			this.setProperty(PROP_NORMAL, GeomConstants.VEC3D_ZPOS);
			this.changedEvt();
		}
	}
	
	@Override
	public void connectTo(final IEgressObj conn) {
		// Does nothing; the room link is set by setLocation, which assigns d_room itself.
		if(conn instanceof IEgressOccupiable)
		{}
	}

	@Override
	public void writeTopology(final ObjectOutputStream oos) throws IOException {
		// Needed because d_room is transient and is skipped by default serialization.
		oos.writeObject(this.d_room);
	}

	@Override
	public void readTopology(final ObjectInputStream ois) throws IOException, ClassNotFoundException {
		this.d_room = (IEgressOccupiable) ois.readObject();
	}
	
    @Override
    public boolean updateTopo() {
		// Searches a vertical segment from 1e-6 above to 1e-6 below the location. For example, z =
		// 3.0 searches from 3.000001 down to 2.999999.
		GeomUtil.FindResult room = GeomUtil.findRoom(
				(MerlinData) this.getDomain(), 
				new Point3d(this.getLocation().x, this.getLocation().y, this.getLocation().z + 1e-6), 
				new Point3d(this.getLocation().x, this.getLocation().y, this.getLocation().z - 1e-6), 1);
    	
    	// When a room is found, the service snaps to the hit point and takes the room and face
    	// normal. Otherwise nothing changes, and the method still returns true.
    	if(room != null) {
			this.setLocation(room.room, room.faceNormal, room.p);
	    	this.changedEvt();
	    }
	    
    	return true;
    }

	@Override
	public Point3d astarProject(final IEgressObj obj, final Point3d p) {
		// Path finding always uses the service location as the projection, whatever point it is
		// given.
		return this.getLocation();
	}

	@Override
	public Point3d astarGetSharedPt(final IEgressObj adj) {
		return this.getLocation();
	}

	/**
	 * Records the room dependency through ROOM_CALLBACK, then the dependencies of the listed
	 * properties.
	 */
	public void takeDepSnapshot(final DepList<MerlinData> deps) {
		deps.add(this, this.getRoom(), ROOM_CALLBACK);
		PROP_TYPES.takeDepSnapshot(this, deps);
	}

	/**
	 * Circular geometry of a queue service, which supports editing
	 */
	private static class QueueServiceGeom extends GeomUtil.ACircleGeometry
	{
		private static final long serialVersionUID = 6888058928107634877L;
		/**
		 * Carried into every transformed copy so a solid geometry stays solid when edited.
		 */
		private final boolean d_solid;

		public QueueServiceGeom(final IEgressOccupiable room, final Vector3d normal, 
				final Point3d location, final boolean solid) {
			// The radius is fixed at 0.25 and there are no child geometries.
			super(room, normal, location, 0.25, solid, new IGeom[0]);
			this.d_solid = solid;
		}

		@Override
		protected IGeom constructTransformedGeom(final GeomUtil.FindResult find, final Point3d newLoc, final double radius) {
			if(find == null)
				return new QueueServiceGeom(null, GeomConstants.VEC3D_ZPOS, newLoc, this.d_solid);
			return new QueueServiceGeom(find.room, find.faceNormal, newLoc, this.d_solid);
		}

		@Override
		public void generateManipHandles(final Consumer<? super IHandle> handles) {
			// The only handle is an area location handle, so the circle can be moved but not
			// resized.
			handles.accept(new GeomUtil.LocationHandle(this, GeomUtil.LocationHandle.GEOM_TYPE.AREA));
		}

		@Override
		public GeomUtil.ACircleGeometry getConstructedTransform(final IEgressOccupiable room, final Vector3d normal, 
				final Point3d location, final double radius) {
			// The radius is ignored here too; the size always stays 0.25.
			return new QueueServiceGeom(room, normal, location, this.d_solid);
		}
	}
}

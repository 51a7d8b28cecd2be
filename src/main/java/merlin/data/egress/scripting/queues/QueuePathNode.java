/*
 * Models a named point in the egress model that stores its location and face normal in a property
 * set and keeps a transient link to the occupiable room holding it. Moving the node goes through
 * setGeom, a handle drag or setLocationAndUpdateRoom, and each of these looks up the room with
 * GeomUtil.findRoom before storing the point. setLocation then swaps the room link: it detaches
 * the old room on both sides and asks the new room to connect. The room link is written and read
 * apart from the properties through writeTopology and readTopology, and is declared as a
 * dependency in takeDepSnapshot.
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

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.PropertyDefs;
import merlin.geom.GeomUtil;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;

public class QueuePathNode extends NamedMerlinObj implements IQueueElement, IEgressObj, IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1;

	/**
	 * Defaults are the origin for location and +Z for the normal.
	 */
	public static final IPropertySet.Prop<Point3d> PROP_LOCATION = new IPropertySet.Prop<>( "QueuePathNode.LOCATION", new Point3d() );
	public static final IPropertySet.Prop<Vector3d> PROP_NORMAL = new IPropertySet.Prop<>( "QueuePathNode.NORMAL", GeomConstants.VEC3D_ZPOS );
	
	/**
	 * NAME and VISIBILITY are listed here but routed to the name and d_visible fields, not
	 * d_props.
	 */
	public static final PropertyDefs<QueuePathNode> PROP_TYPES = new PropertyDefs<>( QueuePathNode.class, List.of(), 
			NAME, MerlinData.VISIBILITY, PROP_LOCATION, PROP_NORMAL );

	private PropertySet d_props = new PropertySet();
	
	private boolean d_visible;
	
	/**
	 * Kept out of default serialization and dependency scanning; it travels through
	 * writeTopology/readTopology and is declared in takeDepSnapshot.
	 */
	@SkipDep
	private transient IEgressOccupiable d_room;

	
	/**
	 * The room is stored directly, and the room itself is not asked to connect to this node.
	 */
	public QueuePathNode( String name, Point3d location, IEgressOccupiable room, Vector3d faceNormal ) {
		super( name );
		d_props.set( PROP_LOCATION, location );
		d_props.set( PROP_NORMAL, faceNormal );
		d_visible = true;
		
		d_room = room;
	}
	
	/**
	 * Only class, name and location are compared; normal, room and visibility do not affect the
	 * result.
	 */
	public boolean cyclicEquals( Object obj, HashSet<UnorderedPair<Object,Object>> comparedSet ) {
		if( obj == this ) return true;
		if( obj == null || !obj.getClass().equals( getClass() ) )
			return false;
		final QueuePathNode qp = (QueuePathNode)obj;
		return Objects.equals( getName(), qp.getName() ) && Objects.equals( getProperty( PROP_LOCATION ), qp.getProperty( PROP_LOCATION ) );
	}

	@Override
	public PropertyDefs<QueuePathNode> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes( int options ) {
		return PROP_TYPES.props();
	}
	

	public Point3d getLocation() { return getProperty( PROP_LOCATION ); }
	
	/**
	 * setProperty returns early when the location is unchanged, but the general change event below
	 * still fires.
	 */
	private void setLocation( Point3d loc ) {
		setProperty( PROP_LOCATION, loc );
		changedEvt();
	}
	
	/**
	 * Probes a segment from 1e-6 above to 1e-6 below the point, so a point lying exactly on a
	 * floor still hits it. Without a domain nothing is set at all. On a miss the room is detached
	 * and the normal resets to +Z.
	 */
	public void setLocationAndUpdateRoom( Point3d loc ) {
		if( getDomain() != null ) {
			GeomUtil.FindResult room = GeomUtil.findRoom( (MerlinData)getDomain(), new Point3d(loc.x, loc.y, loc.z + 1e-6), new Point3d(loc.x, loc.y, loc.z - 1e-6), 1 );
			if( room != null )
				setLocation( room.room, room.faceNormal, loc );
			else
				setLocation( null, GeomConstants.VEC3D_ZPOS, loc );
		}
	}
	
	/**
	 * Location and normal are stored first. Connections change only when the room differs: the old
	 * room is disconnected on both sides, while the new room gets only room.connectTo, because
	 * this node's connectTo changes nothing. Without a domain only the reference is swapped.
	 */
	public void setLocation( IEgressOccupiable room, Vector3d normal, Point3d loc ) {
		setLocation( loc );
		setFaceNormal( normal );
		if( room != d_room ) {
			if( getDomain() != null ) { // we have a domain, so manipulate connections
				if( d_room != null ) { // if there's an old room, remove it
					d_room.disconnectFrom( this );
					disconnectFrom( d_room );
				}
				if( room != null ) // if there is a new room, add it
					room.connectTo( this );
			}
			d_room = room;
		}
	}

	public Vector3d getFaceNormal() {
		return getProperty( PROP_NORMAL );
	}

	public void setFaceNormal( Vector3d normal ) { setProperty( PROP_NORMAL, normal ); }

	
	public IEgressOccupiable getRoom() { return d_room; }
	
	@Override
	public Object getProperty( Object property ) {
		if( property == NAME ) return getName();
		if( property == MerlinData.VISIBILITY ) return isVisible();
		if( property instanceof IPropertySet.Prop<?> )
			return getProperty( (IPropertySet.Prop<?>)property );
		return NOT_SUPPORTED;
	}
	
	@SuppressWarnings("unchecked")
	public <T> T getProperty( IPropertySet.Prop<T> prop ) { return (T)d_props.get( prop ); }

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty( Object property, T value ) {
		if( property == NAME ) setName( (String)value );
		else if( property == MerlinData.VISIBILITY ) setVisible( (Boolean)value );
		else if( property instanceof IPropertySet.Prop<?> )
			setProperty( (IPropertySet.Prop<T>)property, value );
	}

	public <T> void setProperty( IPropertySet.Prop<T> prop, T value ) {
		// Equal values return early, so no change event is raised for a no-op set.
		if( Objects.equals( value, d_props.get( prop ) ) ) return;
		d_props.set( prop, value );
		changedEvt( prop );
	}
	
	
	@Override
	public Object getRestoreObj() { return clone(); }

	@Override
	public void setGeom( IGeomNode geom ) { setGeom( geom.flatten().getLocalGeom() ); }
	
	/**
	 * Updates are paused so the several change events fired below are grouped. A PathNodeGeom
	 * keeps the room found during a drag, a plain Point triggers a new room search, and any other
	 * geometry is ignored.
	 */
	public void setGeom( IGeom geom ) {
		pauseUpdates();
		if( geom instanceof PathNodeGeom ) {
			final PathNodeGeom nGeom = (PathNodeGeom)geom;
			setLocation( nGeom.room, nGeom.normal, nGeom.loc );
		} else if( geom instanceof Point )
			setLocationAndUpdateRoom( ((Point)geom).loc );
		resumeUpdates();
	}
	
	
	@Override
	public IGeomNode getGeom() {
		// Room and normal are packed into the point so a round trip through setGeom keeps them
		// without a new search.
		return GeomNodeUtil.newNode( new PathNodeGeom( getRoom(), getFaceNormal(), getLocation() ) );
	}

	
	
	@Override
	public QueuePathNode clone() {
		final QueuePathNode clone = (QueuePathNode)super.clone();
		// Only the property set is replaced here; d_room is not reassigned, so the clone refers to
		// the same room.
		clone.d_props = d_props.clone();
		return clone;
	}
	
	@Override
	public void restoreFrom( Object obj ) {
		if( !(obj instanceof QueuePathNode) ) return;
		final QueuePathNode n = (QueuePathNode)obj;
		pauseUpdates();
		
		// The snapshot's property set object itself is adopted, not a copy; the setLocation call
		// below then reconnects rooms if the snapshot's room differs.
		d_props = n.d_props;
		changedEvt();
		
		setVisible( n.isVisible() );
		setLocation( n.getRoom(), n.getFaceNormal(), n.getLocation() );
		
		resumeUpdates();
	}

	
	@Override
	public DisplayGeom getDisplayGeom( IDisplayProps props ) {
		final IGeomNode geom = getGeom();
		// qp-node geom dgeom
		final PropsBuilder qpnProps = new PropsBuilder();
		// Drawn as a single black vertex of size 12.
		qpnProps.add( new IPrimProps.Vertex( Color.BLACK, 12 ) );
		return new DisplayGeom( geom, qpnProps );
	}

	
	@Override
	public boolean isVisible() { return d_visible; }
	
	@Override
	public void setVisible( boolean visible ) {
		if( isVisible() != visible ) {
			d_visible = visible;
			changedEvt( MerlinData.VISIBILITY );
		}
	}

	
	
	
	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// Only occupiable objects are valid neighbours.
		return new Class[]{ IEgressOccupiable.class };
	}
	
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// A node has at most one connection, its room.
		return d_room == null ? Collections.emptyList() : Arrays.asList( d_room );
	}
	
	@Override
	public boolean hasOpenSpots( Class<? extends IEgressObj> type ) {
		// Any type counts as open while no room is attached.
		return d_room == null;
	}

	@Override
	public void disconnectFrom( IEgressObj conn) {
		// Calls naming any object other than the current room are ignored.
		if( conn == d_room ) {
			d_room = null;
			changedEvt();
		}
	}

	/**
	 * The link is made by setLocation, which assigns d_room after the room's own connectTo.
	 */
	@Override
	public void connectTo( IEgressObj conn) {
		if( conn instanceof IEgressOccupiable ) {
			// connections are not manipulated here
		}
	}

	
	
	
	@Override
	public void writeTopology( ObjectOutputStream oos ) throws IOException {
		// Only the room reference is written; readTopology reads back the same single object.
		oos.writeObject( d_room );
	}

	@Override
	public void readTopology( ObjectInputStream ois ) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable)ois.readObject();
	}

	@Override
	public boolean updateTopo() {
		// Uses the same thin vertical probe as setLocationAndUpdateRoom but assumes a domain is
		// set. On a hit the location snaps to the found point room.p; on a miss room and location
		// stay as they are. The result is true either way.
		GeomUtil.FindResult room = GeomUtil.findRoom( (MerlinData)getDomain(), new Point3d(getLocation().x, getLocation().y, getLocation().z + 1e-6), new Point3d(getLocation().x, getLocation().y, getLocation().z - 1e-6), 1 );
		if( room != null ) {
			setLocation( room.room, room.faceNormal, room.p );
			changedEvt();
		}
		return true;
	}

	@Override
	public Point3d astarProject( IEgressObj obj, Point3d p ) {
		// Path search treats the node as a single point, so projection collapses to its location.
		return getLocation();
	}

	@Override
	public Point3d astarGetSharedPt( IEgressObj adj ) {
		return getLocation();
	}

	
	
	/**
	 * Point geometry that also carries the room and face normal found for it.
	 */
	private static class PathNodeGeom extends Point {

		private static final long serialVersionUID = 7808890574273286294L;
		
		public final IEgressOccupiable room;
		public final Vector3d normal;
		
		public PathNodeGeom( IEgressOccupiable room, Vector3d normal, Point3d loc ) {
			super( loc );
			this.room = room;
			this.normal = normal;
		}
		
		public void generateManipHandles( Consumer<? super IHandle> handles ) {
			handles.accept( new PathNodeManipHandle( this ) );
		}
		
	}
	
	
	private static class PathNodeManipHandle implements IHandle {

		private PathNodeGeom geom;
		
		public PathNodeManipHandle( PathNodeGeom geom ) {
			this.geom = geom;
		}
		
		@Override
		public boolean equals( Object obj ) { return obj == this || obj instanceof PathNodeManipHandle; }
		
		public IGeomNode getGeom() { return GeomNodeUtil.newNode( geom ); }
		
		public Pair<SnapMode, IIsectFilter> getPickFilter() { return null; }
		
		public ISnapConstraint getConstraint( Point3d handleLoc ) { return null; }
		
		public void begin( Point3d handleLoc, ISnapConstraint constraint ) {  }
		
		@Override
		public Object modify( IsectInfo constraintInfo, Point3d newLoc ) throws ManipException {
			// Looks up the room in the application's current data with tolerance 0. A drop outside
			// every room throws ManipException, so the last accepted geometry stays in place for
			// end().
			final GeomUtil.FindResult room = GeomUtil.findRoom( MerlinApp.getApp().getData(), newLoc, 0 );
			if( room == null ) throw new ManipException();
			geom = new PathNodeGeom( room.room, room.faceNormal, newLoc );
			return geom;
		}
		
		@Override
		public Object end() { return geom; }
		
	}
	
	
    /**
     * Declares that the node is contained by an occupiable room.
     */
    private static final DepCallback<MerlinData, QueuePathNode, IEgressOccupiable, IEgressOccupiable> 
    		ROOM_CALLBACK = Dependencies.newDependencyContainedBy( IEgressOccupiable.class );
	
	/**
	 * Registers the current room, which can be null, so that changes to it reach this node.
	 */
	public void takeDepSnapshot( DepList<MerlinData> deps ) { deps.add( this, getRoom(), ROOM_CALLBACK ); }

}

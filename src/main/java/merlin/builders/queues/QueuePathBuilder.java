package merlin.builders.queues;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.SequentialNameGen;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

/**
 * Builds instances of QueuePath
 */
public class QueuePathBuilder extends AQueueElementBuilder implements IDimensionLabelSrc
{
	static public final Object TEMP_LOC_CHANGED = "QueuePathBuilder.TEMP_LOC_CHANGED";
	static public final Object NODE_COMMITTED = "QueuePathBuilder.NODE_COMMITTED";
	static public final Object DIRECTION_CHANGED = "QueuePathBuilder.DIRECTION_CHANGED";
	
	private List<UnitPoint3D> d_points;
	private List<IEgressOccupiable> d_rooms;
	private List<Vector3d> d_faceNormals;
	
	private UnitPoint3D d_tempPoint;
	private IEgressOccupiable d_tempRoom;
	private Vector3d d_tempFaceNormal;
	
	private UnitPoint3D d_lastValidPoint;
	private IEgressOccupiable d_lastValidRoom;
	private Vector3d d_lastValidFaceNormal;
	
	/**
	 * Direction in which the path is being drawn. Points are stored in
	 * drawing order; when the path is created from the tail, the nodes
	 * are reversed so that the head comes first.
	 */
	public static enum DRAW_DIRECTION
	{
		FROM_HEAD,
		FROM_TAIL
	}
	private DRAW_DIRECTION d_drawDirection = DRAW_DIRECTION.FROM_HEAD;
	
	//------------------------------------------------------------------------------
	
	public QueuePathBuilder(MerlinData aData)
	{
		super(aData);
		d_points = new ArrayList<>();
		d_rooms = new ArrayList<>();
		d_faceNormals = new ArrayList<>();
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Sets the current temp location.
	 * Fires TEMP_LOC_CHANGED on success.
	 * @param aLoc - temp location to set (may not be null)
	 * @param aRoom - null if temp location is in an invalid room.
	 * @param aFaceNormal - null if @a aRoom is null.
	 */
	public void setTempLocation(UnitPoint3D aLoc, IEgressOccupiable aRoom, Vector3d aFaceNormal)
	{
		// Returns without storing anything when the lock cannot be taken, so a call made while the
		// builder is busy is silently dropped.
		if (!lock())
			return;
		
		d_tempPoint = aLoc;
		d_tempRoom = aRoom;
		d_tempFaceNormal = aFaceNormal;
		// Only a location inside a valid room becomes the last valid one, so the draw lists keep
		// showing the last good spot while the cursor crosses invalid space.
		if (aRoom != null)
		{
			d_lastValidPoint = aLoc;
			d_lastValidRoom = aRoom;
			d_lastValidFaceNormal = aFaceNormal;
		}
		// Listener notification is wrapped in pause/resume and stays inside the lock, so handlers
		// see the new temp state and cannot re-enter the setter.
		pause();
		
		firePropChanged(TEMP_LOC_CHANGED);
		
		resume();
		release();
	}
	
	//------------------------------------------------------------------------------
	
	public UnitPoint3D getTempLocation()
	{
		return d_tempPoint;
	}
	
	//------------------------------------------------------------------------------
	
	public IEgressOccupiable getTempRoom()
	{
		return d_tempRoom;
	}
	
	//------------------------------------------------------------------------------
	
	private void reverseIfFromTail(List<?> aList)
	{
		// Works in place; callers pass their own copies so the stored lists keep drawing order.
		if (d_drawDirection == DRAW_DIRECTION.FROM_TAIL)
		{
			Collections.reverse(aList);
		}
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Returns the list of all points to draw. If a room is
	 * active, its location will be appended to the list.
	 * If the drawing direction is FROM TAIL, all lists are
	 * reversed before returning.
	 */
	public List<UnitPoint3D> getDrawPoints()
	{
		// The copy keeps callers from changing the committed points and lets the reverse below
		// leave d_points untouched.
		List<UnitPoint3D> points = new ArrayList<>(d_points);
		// The preview point is appended before reversing, so in FROM_TAIL order it comes out first
		// instead of last.
		if (d_lastValidRoom != null)
			points.add(d_lastValidPoint);
		
		reverseIfFromTail(points);
		return points;
	}
	
	//------------------------------------------------------------------------------
	
	public List<IEgressOccupiable> getDrawRooms()
	{
		List<IEgressOccupiable> rooms = new ArrayList<>(d_rooms);
		if (d_lastValidRoom != null)
			rooms.add(d_lastValidRoom);
		
		reverseIfFromTail(rooms);
		return rooms;
	}
	
	//------------------------------------------------------------------------------
	
	public List<Vector3d> getDrawFaceNormals()
	{
		List<Vector3d> norms = new ArrayList<>(d_faceNormals);
		// Keyed on the normal rather than the room, so a valid room whose normal was null adds a
		// room and point but no normal, and the three lists can differ in length.
		if (d_lastValidFaceNormal != null)
			norms.add(d_lastValidFaceNormal);
		
		reverseIfFromTail(norms);
		return norms;
	}
	
	//------------------------------------------------------------------------------
	
	public DRAW_DIRECTION getDrawDirection() { return d_drawDirection; }
	
	//------------------------------------------------------------------------------
	
	public void setDrawDirection(DRAW_DIRECTION aDir)
	{
		if (!lock())
			return;
		// Setting the current direction again fires nothing but still has to release the lock
		// taken above.
		if (aDir == d_drawDirection)
		{
			release();
			return;
		}
		d_drawDirection = aDir;
		pause();
		
		firePropChanged(DIRECTION_CHANGED);
		
		resume();
		release();
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Adds the current temp location to the path.
	 * Fires NODE_COMMITTED on success.
	 * Returns true on success.
	 */
	public boolean commitLoc()
	{
		// Checked before locking, so an invalid temp location fails without taking the lock or
		// firing an event.
		if (d_tempRoom == null)
			return false;
		
		if (!lock())
			return false;
		
		pause();
		
		// The three lists grow together so index i always refers to the same node in each.
		d_points.add(d_tempPoint);
		d_rooms.add(d_tempRoom);
		d_faceNormals.add(d_tempFaceNormal);
		
		firePropChanged(NODE_COMMITTED);
		
		resume();
		release();
		
		return true;
	}
	
	//------------------------------------------------------------------------------
	
	@Override
	public boolean isValid()
	{
		return true;
	}

	//------------------------------------------------------------------------------
	
	@Override
	protected IQueueElement create()
	{
		List<QueuePathNode> nodes = new ArrayList<>();
		
		// Every commit appends to all three lists at once; a length mismatch would make get(i)
		// below read across different nodes.
		assert(d_rooms.size() == d_points.size() && d_rooms.size() == d_faceNormals.size());
		
		// The current name is read before advancing, so this path takes it and the next path gets
		// the following name.
		String pathName = d_data.queuePathNameGen.getCurrentName();
		d_data.queuePathNameGen.nextName();
		QueuePath path = new QueuePath(pathName);
		
		// Create un-named nodes based on whatever the draw direction was set to at creation time.
		// They will be named based on path direction, not drawing direction.
		for (int i=0; i<d_points.size(); i++)
		{
			nodes.add(new QueuePathNode("",
					  					d_points.get(i).getPoint3dValue(Geometry.LENGTH_UNIT),
					  					d_rooms.get(i),
					  					d_faceNormals.get(i)));
		}
		
		// If the draw direction is FROM TAIL, take the order of nodes as such
		// and reverse it so that the head will always appear at the beginning of the list.
		if (d_drawDirection == DRAW_DIRECTION.FROM_TAIL)
		{
			Collections.reverse(nodes);
		}
		
		// Assign names
		INameGenerator nodeNameGen = new SequentialNameGen(Intl.intl("Node"), 2);
		for (QueuePathNode node : nodes)
		{
			node.setName(nodeNameGen.nextName());
		}
		
		path.addAll(nodes);
		
		return path;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public void reset()
	{
		// The temp and last-valid fields are not cleared, so the preview point still appears in
		// getDrawPoints after a reset.
		d_points.clear();
		d_rooms.clear();
		d_faceNormals.clear();
	}
	
	//------------------------------------------------------------------------------
	
	public List<Pair<Point3d, Double>> getDimensions()
	{
		List<UnitPoint3D> points = getDrawPoints();
		
		// One segment needs two points; zero or one gives an empty, unmodifiable list.
		if (points.size() < 2)
			return Collections.emptyList();
		
		// n points make n-1 segments; for example 4 points give 3 labels, one per consecutive
		// pair.
		ArrayList<Pair<Point3d, Double>> dimensions = new ArrayList<>(points.size()-1);
		
		for (int i=0; i<points.size()-1; i++)
		{
			// Converted to metres, not Geometry.LENGTH_UNIT, so label distances are in SI metres.
			Point3d   start  =  points.get(i)  .getPoint3dValue(SI.METER);
			Point3d   end    =  points.get(i+1).getPoint3dValue(SI.METER);

			dimensions.add(Util3D.getMidpointAndDist(start, end));
		}
		
		return dimensions;
	}

	//------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------

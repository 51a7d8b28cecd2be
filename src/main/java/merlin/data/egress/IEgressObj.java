package merlin.data.egress;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;

import javax.vecmath.Point3d;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.geom.IMerlinGeomSrc;

import thunderheadeng.util.theUtil;

/**
 * An object of the egress model that takes part in the model's topology: rooms, doors, corridors,
 * occupants, waypoints and the like. Each object keeps its own links to the objects it touches;
 * {@link EgressTopology} keeps both sides of every link in step.
 */
public interface IEgressObj extends ICompElement, IRestorable, IMerlinGeomSrc
{
	/**
	 * The kinds of object this one may connect to.
	 */
	public Class<? extends IEgressObj>[] getTopoTypes();

	/**
	 * The objects this one is connected to now.
	 */
	public Collection<? extends IEgressObj> getConnections();

	/**
	 * The connections that are of the given type.
	 */
	public default <T extends IEgressObj> Collection<? extends T> getConnections(Class<T> type)
	{
		// Filtered from getConnections() on every call; nothing is cached here.
		return theUtil.filter(getConnections(), type);
	}

	/**
	 * Whether this object can still take a connection to an object of the given type.
	 */
	public boolean hasOpenSpots(Class<? extends IEgressObj> type);

	/**
	 * Records a link to obj. Called by the topology when obj found this object.
	 */
	public void connectTo(IEgressObj obj);

	/**
	 * Drops the link to obj. Called by the topology when obj left this object or the model.
	 */
	public void disconnectFrom(IEgressObj obj);

	/**
	 * Writes the links, which are not part of the default serialized fields.
	 */
	public void writeTopology(ObjectOutputStream oos) throws IOException;

	/**
	 * Reads the links written by {@link #writeTopology(ObjectOutputStream)}.
	 */
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException;

	/**
	 * Finds again the objects this one touches, from its own geometry. Returns true when the
	 * connections are found by this object, so the topology then links the other sides; false when
	 * the object leaves that to the objects that connect to it (as rooms do).
	 */
	public boolean updateTopo();

	/**
	 * The point on this object nearest to p for a path coming from obj.
	 */
	public Point3d astarProject(IEgressObj obj, Point3d p);

	/**
	 * The point this object shares with the connected object adj.
	 */
	public Point3d astarGetSharedPt(IEgressObj adj);
}

package merlin.mv.gui;

import java.util.function.Function;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.units.UnitPoint3D;

/**
 * Edits a location in a room: the point typed is dropped onto the floor of the room below it, and
 * the room, the floor's normal and the point are written to the properties together.
 */
public class RoomLocPanel<T extends MerlinProps> extends LocationPanel<T>
{
	private static final long serialVersionUID = 1L;

	/** Writes a location to the properties. */
	@FunctionalInterface
	public interface ILocSetter<T>
	{
		/**
		 * @param room the room the point is in (null if it is in none)
		 * @param normal the normal of the room's floor there (+Z if in no room)
		 * @param loc the point (a {@link UnitPoint3D})
		 */
		void set(T props, IEgressOccupiable room, Vector3d normal, Object loc);
	}

	private final ILocSetter<T> d_setter;
	private final Function<T, UnitPoint3D> d_getter;

	/**
	 * @param setter writes the location to the properties
	 * @param getter reads the location from the properties
	 * @param changes the change keys of the properties on which the location is shown again
	 */
	public RoomLocPanel(ILocSetter<T> setter, Function<T, UnitPoint3D> getter, Object... changes)
	{
		super(1, changes);
		d_setter = setter;
		d_getter = getter;
	}

	@Override
	protected void updateToProps(T props)
	{
		UnitPoint3D typed = getValue();
		Point3d p1 = typed.getPoint3dValue(Geometry.LENGTH_UNIT);
		// a point lying exactly on a floor still finds that floor rather than the one beneath
		p1.z += 1e-06;
		MerlinApp app = MerlinApp.getApp();
		// Without an application or data, no room is found. The typed point is then written with
		// no room and a +Z normal.
		MerlinData md = app != null ? app.getData() : null;
		GeomUtil.FindResult found = null;
		if (md != null)
		{
			AABox bounds = md.geomLocation.getBounds();
			// Without valid model bounds, the search reaches 1 length unit below the point. For
			// example, a point at z 5 searches down to 4 - 1e-06.
			double minZ = bounds != null && bounds.isValid() ? bounds.getMinZ() : p1.z - 1.0;
			// The ray runs from the point down to just below the lower of the model's lowest Z and
			// the point, so any floor beneath it is within reach.
			found = GeomUtil.findRoom(md, p1, new Point3d(p1.x, p1.y, Math.min(minZ, p1.z) - 1e-06), 1);
		}
		IEgressOccupiable room = found != null ? found.room : null;
		// The found normal is copied, so the setter gets a vector of its own. It is +Z when there
		// is no floor.
		Vector3d normal = found != null && found.faceNormal != null ? new Vector3d(found.faceNormal)
			: new Vector3d(GeomConstants.VEC3D_ZPOS);
		// When a room is found, the floor point is written, not the typed one.
		UnitPoint3D loc = found != null ? new UnitPoint3D(found.p, Geometry.LENGTH_UNIT) : typed;
		// Room, normal and location are always written together in one call.
		d_setter.set(props, room, normal, loc);
	}

	@Override
	protected void updateFromProps(T props)
	{
		setValue(d_getter.apply(props));
	}
}

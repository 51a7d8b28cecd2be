package merlin.data.egress.scripting;

import java.util.function.Consumer;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.GeomUtil;
import merlin.geom.GeomUtil.ACircleGeometry;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IGeom;

/**
 * A circle on the floor of a room: a waypoint's arrival region or a trigger's influence region.
 * It can be moved and its radius changed with handles; a moved circle takes the room under its
 * new centre.
 */
public class RoomLocationGeometry extends ACircleGeometry
{
	private static final long serialVersionUID = 1L;

	public RoomLocationGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius)
	{
		// The flag passed to the super constructor is always true for this class.
		super(room, normal, location, radius, true);
	}

	@Override
	protected IGeom constructTransformedGeom(GeomUtil.FindResult find, Point3d newLoc, double newRadius)
	{
		// without a room under the new centre the circle has no room and faces up
		if (find == null)
			return new RoomLocationGeometry(null, GeomConstants.VEC3D_ZPOS, newLoc, newRadius);
		// A moved circle takes the room and floor normal found under its new centre.
		return new RoomLocationGeometry(find.room, find.faceNormal, newLoc, newRadius);
	}

	@Override
	public void generateManipHandles(Consumer<? super IHandle> handles)
	{
		// The radius handle is offered before the location handle.
		handles.accept(new GeomUtil.RadiusHandle(this));
		handles.accept(new GeomUtil.LocationHandle(this));
	}

	@Override
	public ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius)
	{
		// Transforms build another RoomLocationGeometry, so a moved copy keeps this class and its
		// two handles.
		return new RoomLocationGeometry(room, normal, location, radius);
	}
}

package merlin.legacy.v0009;

import java.io.ObjectStreamException;
import java.io.Serializable;

import javax.vecmath.Point3d;

/**
 * Old occupant location, only a point; replaced on read by a current location at that point,
 * whose room is found when the topology is rebuilt.
 */
@SuppressWarnings("serial")
public class OccLocation implements Serializable {

	static final long serialVersionUID = 1L;

	private Point3d d_point;

	/**
	 * A point missing from the stream becomes the origin, so the replacement never gets a null
	 * point.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new merlin.data.egress.agents.OccLocation(d_point != null ? d_point : new Point3d());
	}
}

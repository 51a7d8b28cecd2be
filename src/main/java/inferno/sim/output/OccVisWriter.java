package inferno.sim.output;

import inferno.sim.OccTracker;

import java.io.IOException;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.io.nativexfer.INativeStream;

/**
 * Writes the shapes occupants are drawn with to the native results view.
 */
public final class OccVisWriter {

	/** The direction an occupant's model faces before it is rotated (+x). */
	public static final Vector3d OCC_ROT_REF = new Vector3d(1, 0, 0);

	/** Shape kinds, as written first. */
	private static final int SHAPE_CYL = 0, SHAPE_POLY = 1, SHAPE_REALISTIC = 2;

	/** Flag bits of getVisFlags. */
	public static final int FLAG_HUMAN = 1, FLAG_REAL_HUMAN = 2, FLAG_REAL_VEHICLE = 4;

	private OccVisWriter() {
	}

	/**
	 * Writes the shape: its kind, then its data (cylinder: radius and height; polygon: height,
	 * point count and points; model: path, offset and whether it is human).
	 */
	public static void writeShape(INativeStream out, OccTracker.ITrackerShape shape) throws IOException {
		// The write order is the format: a reader must read the kind (0, 1 or 2) and then the same
		// fields in the same order.
		if (shape instanceof OccTracker.CylShape cyl) {
			out.writeInt(SHAPE_CYL);
			// Doubles are narrowed to float in the stream.
			out.writeFloat((float) cyl.radius);
			out.writeFloat((float) cyl.height);
		} else if (shape instanceof OccTracker.PolyShape poly) {
			out.writeInt(SHAPE_POLY);
			out.writeFloat((float) poly.height);
			// The count comes first so the reader knows how many points follow, three floats each.
			out.writeInt(poly.points.length);
			for (Point3d p : poly.points)
				out.writeFloats(new float[] { (float) p.x, (float) p.y, (float) p.z });
		} else if (shape instanceof OccTracker.RealisticShape real) {
			out.writeInt(SHAPE_REALISTIC);
			// A null path is written as an empty string.
			out.writeString(real.path != null ? real.path : "");
			out.writeFloats(new float[] { (float) real.offset.x, (float) real.offset.y, (float) real.offset.z });
			out.writeBoolean(real.human);
		} else {
			// A null shape or an unknown kind throws after nothing is written, so no partial
			// record is left.
			throw new IOException("Unknown occupant shape: " + (shape != null ? shape.getClass().getName() : "null"));
		}
	}

	/**
	 * @return the flags of how an occupant is drawn: human (else vehicle), with a human model,
	 *         with a vehicle model.
	 */
	public static int getVisFlags(boolean human, boolean hasRealHumanAvatar, boolean hasRealVehicleAvatar) {
		// Bits combine, e.g. a human with a human model gives 1|2 = 3, and a vehicle with a
		// vehicle model gives 4.
		int flags = 0;
		if (human)
			flags |= FLAG_HUMAN;
		if (hasRealHumanAvatar)
			flags |= FLAG_REAL_HUMAN;
		if (hasRealVehicleAvatar)
			flags |= FLAG_REAL_VEHICLE;
		return flags;
	}
}

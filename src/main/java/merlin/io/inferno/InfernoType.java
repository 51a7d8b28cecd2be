package merlin.io.inferno;

/**
 * What a piece of geometry is to the navigation mesh.
 */
public enum InfernoType
{
	/** Walkable floor of a room. */
	OPEN(true, false),
	/** Walkable surface of a stair or ramp. */
	STAIR(true, false),
	/** Area covered by an obstacle that may be removed during the simulation; lies on a floor. */
	REMOVABLE(true, false),
	/** Walls: lines occupants cannot cross. */
	BOUNDARY(false, false),
	/** A door between two components: a line on their common edge. */
	INTERNAL_DOOR(false, true),
	/** A door leading out of the model: a line on the edge of a component. */
	EXIT_DOOR(false, true);

	/** Whether the geometry's faces are walkable surface. */
	public final boolean face;
	/** Whether the geometry's lines are a door. */
	public final boolean door;

	/**
	 * In the listed constants a type is never both face and door. BOUNDARY is neither: lines that
	 * are walls, not doors.
	 */
	private InfernoType(boolean face, boolean door)
	{
		this.face = face;
		this.door = door;
	}
}

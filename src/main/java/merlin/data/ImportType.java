package merlin.data;

import merlin.Intl;

/**
 * What an imported geometry object stands for when model elements are generated from it.
 */
public enum ImportType
{
	/**
	 * Each display name and description is passed through Intl.intl.
	 */
	IGNORED(Intl.intl("Ignored"), Intl.intl("The object is not used when generating model elements.")),
	OBSTRUCTION(Intl.intl("Obstruction"), Intl.intl("The object blocks occupant movement, e.g. a wall, column or furniture.")),
	FLOOR(Intl.intl("Floor"), Intl.intl("The object is a walkable floor surface.")),
	ROOM(Intl.intl("Room"), Intl.intl("The object outlines a room.")),
	DOOR(Intl.intl("Door"), Intl.intl("The object is a door between rooms.")),
	STAIR(Intl.intl("Stair"), Intl.intl("The object is a stair.")),
	RAMP(Intl.intl("Ramp"), Intl.intl("The object is a ramp.")),
	ESCALATOR(Intl.intl("Escalator"), Intl.intl("The object is an escalator.")),
	MOVING_WALKWAY(Intl.intl("Moving Walkway"), Intl.intl("The object is a moving walkway.")),
	BUILDING(Intl.intl("Building"), Intl.intl("The object is a whole building."));

	/**
	 * This field holds the translated label; the enum's name() still returns the constant's
	 * identifier, e.g. "FLOOR".
	 */
	public final String name, desc;

	private ImportType(String name, String desc)
	{
		this.name = name;
		this.desc = desc;
	}
}

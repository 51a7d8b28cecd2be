package merlin.geom;

import java.awt.Color;
import java.util.Set;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * The display settings of a model view: how model objects of each kind are coloured and which of
 * their optional parts are drawn. Objects build their display geometry from these.
 */
public interface IMerlinDispProps extends IDisplayProps
{
	/** The kinds of drawn parts that the view colours. */
	public enum EgressType
	{
		/**
		 * A kind is passed to getFaceProps and getEdgeProps. The view's colour for the kind is
		 * used when the object gives none.
		 */
		ROOM,
		CORRIDOR,
		/** The outline of a room, stair or ramp. */
		BOUNDARY,
		OCC_TARGET,
		QUEUE_PATH,
		QUEUE_SERV,
		BLOCKAGE,
		/** The search region around an obstacle. */
		BLOCKAGE_SEARCH
	}

	/** Optional parts of obstacles that the view may draw. */
	public enum BlockageOptions
	{
		/** Also draw the search region computed from an obstacle's CAD geometry. */
		SHOW_CAD_SEARCH
	}

	/**
	 * @param obj the object drawn
	 * @param type the kind of part
	 * @param material the object's own material, or null
	 * @param color the object's own colour, or null to use the view's colour for the kind
	 * @param opacity the object's opacity, 0 (clear) to 1 (opaque)
	 * @return the properties to draw the object's faces with
	 */
	public IPrimProps getFaceProps(Object obj, EgressType type, IMaterial material, Color color, float opacity);

	/**
	 * @param color the object's own colour, or null to use the view's colour for the kind
	 * @return the properties to draw the object's edges with
	 */
	public IPrimProps getEdgeProps(Object obj, EgressType type, Color color, float opacity);

	/** @return the corridor and stair drawing bits: 1 draws the edges, 2 the direction arrow */
	public int getCorridorDrawOptions();

	/** @return the door drawing bits: 1 draws the one-way direction arrow */
	public int getDoorDrawOptions();

	/** @return the optional obstacle parts drawn */
	public Set<BlockageOptions> getBlockageOptions();
}

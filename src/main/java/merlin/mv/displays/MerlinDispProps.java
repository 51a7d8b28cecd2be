package merlin.mv.displays;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.OccTarget;
import merlin.geom.IMerlinDispProps;
import merlin.mv.MerlinColors;

import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;

/**
 * The display properties of the model's object kinds in a view: the colours of rooms, doors,
 * stairs, boundaries, occupant targets, queues and obstacles (an object's own colour wins unless
 * the view colours rooms otherwise), the optional drawn parts, and which objects are drawn as
 * wireframes. The simulator input is built with these too, so the colours it gets are the ones
 * shown.
 */
public class MerlinDispProps implements IMerlinDispProps
{
	/** Colour of queues without one of their own. */
	public static final Color QUEUE_COLOR = new Color(0x8E44AD);

	static final Color ROOM_COLOR = new Color(0x9BB3D4);
	static final Color CORRIDOR_COLOR = new Color(0x3DB36B);
	static final Color EDGE_COLOR = Color.BLACK;
	static final Color OCC_TARGET_COLOR = new Color(0xF39C12);
	static final Color BLOCKAGE_COLOR = new Color(0xC0392B);
	static final Color BLOCKAGE_SEARCH_COLOR = new Color(0xE6B0AA);
	/** Opacity of obstacle search regions, drawn over the rooms. */
	static final float BLOCKAGE_SEARCH_OPACITY = 0.35f;

	/** Colours given to floors, in floor order, when rooms are coloured by floor. */
	private static final Color[] FLOOR_COLORS = {
		new Color(0x9BB3D4), new Color(0xA8D5A2), new Color(0xF2C38B), new Color(0xD7A9E3),
		new Color(0xF5E08E), new Color(0x8FD3D6), new Color(0xE8A0A0), new Color(0xBFBFBF)
	};

	/** How rooms (and the stairs and ramps between them) are coloured. */
	public enum ColorRoomsBy
	{
		/** Each object's own colour (or its material). */
		SET_COLOR(0, Intl.intl("Set Color")),
		/** One colour per floor. */
		FLOOR(1, Intl.intl("Floor")),
		/** The same colour for all rooms, so other objects stand out. */
		UNIFORM(2, Intl.intl("Uniform Color"));

		/** The value stored in the preferences. */
		public final int prefId;
		public final String desc;

		/**
		 * prefId is what the preferences store, so existing values must keep their numbers.
		 */
		private ColorRoomsBy(int prefId, String desc)
		{
			this.prefId = prefId;
			this.desc = desc;
		}

		/** @return the mode stored as prefId, SET_COLOR for an unknown one */
		public static ColorRoomsBy fromPrefId(int prefId)
		{
			for (ColorRoomsBy c : values())
				if (c.prefId == prefId)
					return c;
			// An unknown or stale preference value falls back to each object's own colour.
			return SET_COLOR;
		}

		@Override
		public String toString()
		{
			// Lists show the translated label.
			return desc;
		}
	}

	/** How occupant targets are coloured. */
	public enum ColorOccTargetsBy
	{
		/** The target colour. */
		DEFAULT(Intl.intl("Default")),
		/** From green (lowest priority) to red (highest) over the priorities of the model's targets. */
		PRIORITY(Intl.intl("Priority"));

		public final String desc;

		private ColorOccTargetsBy(String desc)
		{
			this.desc = desc;
		}

		/** @return the mode named name, DEFAULT for an unknown one */
		public static ColorOccTargetsBy fromName(String name)
		{
			// The lookup matches the constant name, not the translated label, so a stored value
			// still reads after a language change.
			for (ColorOccTargetsBy c : values())
				if (c.name().equals(name))
					return c;
			return DEFAULT;
		}

		@Override
		public String toString()
		{
			return desc;
		}
	}

	private final MerlinData d_data;
	private final MerlinColors d_colors;
	private final Predicate<Object> d_isWireframe;
	private final List<Runnable> d_listeners = new ArrayList<>();

	private ColorRoomsBy d_colorRoomsBy = ColorRoomsBy.SET_COLOR;
	private ColorOccTargetsBy d_colorOccTargetsBy = ColorOccTargetsBy.DEFAULT;
	private int d_doorDrawOptions = 1;
	private int d_corridorDrawOptions = 1 | 2;
	private Set<BlockageOptions> d_blockageOptions = EnumSet.noneOf(BlockageOptions.class);

	/**
	 * @param md the model shown
	 * @param colors the view's colour scheme (boundary colour)
	 * @param isWireframe which objects are drawn with edges only
	 */
	public MerlinDispProps(MerlinData md, MerlinColors colors, Predicate<Object> isWireframe)
	{
		d_data = md;
		d_colors = colors;
		d_isWireframe = isWireframe;
	}

	/** @param r run each time a setting changes with notification */
	public void addChangeListener(Runnable r)
	{
		d_listeners.add(r);
	}

	private void changed(boolean notify)
	{
		if (notify)
			for (Runnable r : new ArrayList<>(d_listeners))
				r.run();
	}

	public ColorRoomsBy getColorRoomsBy()
	{
		return d_colorRoomsBy;
	}

	public void setColorRoomsBy(ColorRoomsBy colorBy)
	{
		// Null is ignored. The same value does not notify.
		if (colorBy == null || colorBy == d_colorRoomsBy)
			return;
		d_colorRoomsBy = colorBy;
		changed(true);
	}

	public ColorOccTargetsBy getColorOccTargetsBy()
	{
		return d_colorOccTargetsBy;
	}

	public void setColorOccTargetsBy(ColorOccTargetsBy colorBy)
	{
		if (colorBy == null || colorBy == d_colorOccTargetsBy)
			return;
		d_colorOccTargetsBy = colorBy;
		changed(true);
	}

	/**
	 * @param options the door drawing bits ({@link #getDoorDrawOptions()}; -1 for all)
	 * @param notify whether the views showing doors are told
	 */
	public void setDoorDrawOptions(int options, boolean notify)
	{
		// An unchanged value returns before notifying, even when notify is true.
		if (options == d_doorDrawOptions)
			return;
		d_doorDrawOptions = options;
		changed(notify);
	}

	/**
	 * @param options the corridor and stair drawing bits ({@link #getCorridorDrawOptions()}; -1
	 *        for all)
	 * @param notify whether the views showing them are told
	 */
	public void setStairDrawOptions(int options, boolean notify)
	{
		if (options == d_corridorDrawOptions)
			return;
		d_corridorDrawOptions = options;
		changed(notify);
	}

	@Override
	public int getCorridorDrawOptions()
	{
		return d_corridorDrawOptions;
	}

	@Override
	public int getDoorDrawOptions()
	{
		return d_doorDrawOptions;
	}

	@Override
	public Set<BlockageOptions> getBlockageOptions()
	{
		// This is a read-only view of the live set, not a copy.
		return Collections.unmodifiableSet(d_blockageOptions);
	}

	@Override
	public boolean isWireframe(Object obj)
	{
		return d_isWireframe.test(obj);
	}

	/**
	 * @param opacity 0 (clear) to 1 (opaque)
	 * @return the colour with its alpha set to the opacity (null stays null)
	 */
	public static Color applyAlpha(Color color, float opacity)
	{
		if (color == null)
			return null;
		// Opacity is clamped to 0..1 and scaled to 0..255. For example, 0.5 gives alpha
		// round(127.5) = 128, and 1.7 gives 255.
		float op = Math.max(0f, Math.min(1f, opacity));
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), Math.round(op * 255f));
	}

	@Override
	public IPrimProps getFaceProps(Object obj, EgressType type, IMaterial material, Color color, float opacity)
	{
		Color c;
		IMaterial mat = material;
		switch (type)
		{
		case ROOM:
		case CORRIDOR:
			c = roomColor(obj, type, color);
			// a material only shows where objects keep their own look
			if (d_colorRoomsBy != ColorRoomsBy.SET_COLOR)
				mat = null;
			break;
		case OCC_TARGET:
			c = occTargetColor(obj, color);
			break;
		case QUEUE_PATH:
		case QUEUE_SERV:
			c = color != null ? color : QUEUE_COLOR;
			break;
		case BLOCKAGE:
			c = color != null ? color : BLOCKAGE_COLOR;
			break;
		case BLOCKAGE_SEARCH:
			c = color != null ? color : BLOCKAGE_SEARCH_COLOR;
			// Search regions are never more opaque than 0.35. An opacity of 1 becomes 0.35, while
			// 0.2 stays 0.2.
			opacity = Math.min(opacity, BLOCKAGE_SEARCH_OPACITY);
			break;
		case BOUNDARY:
		default:
			// BOUNDARY and any other type take their own colour, or else the view's boundary
			// colour.
			c = color != null ? color : boundaryColor();
			break;
		}
		return new IPrimProps.Face(applyAlpha(c, opacity), mat, 0);
	}

	@Override
	public IPrimProps getEdgeProps(Object obj, EgressType type, Color color, float opacity)
	{
		Color c;
		double width = 1.0;
		switch (type)
		{
		case BOUNDARY:
			c = color != null ? color : boundaryColor();
			width = 2.0;
			break;
		case OCC_TARGET:
			// In priority mode the edge is a darker shade of the priority colour, not of the
			// target's own colour.
			c = color != null ? color : occTargetColor(obj, null).darker();
			width = 2.0;
			break;
		case QUEUE_PATH:
		case QUEUE_SERV:
			c = color != null ? color : QUEUE_COLOR.darker();
			width = 2.0;
			break;
		case BLOCKAGE:
		case BLOCKAGE_SEARCH:
			c = color != null ? color : BLOCKAGE_COLOR.darker();
			break;
		case ROOM:
		case CORRIDOR:
		default:
			c = color != null ? color : EDGE_COLOR;
			break;
		}
		return new IPrimProps.Edge(applyAlpha(c, opacity), width, IPrimProps.DEF_STIPPLE, 0);
	}

	private Color boundaryColor()
	{
		Color c = d_colors != null ? d_colors.getColor(MerlinColors.BOUNDARY_COLOR) : null;
		// The scheme's default is used when there is no scheme or it gives no colour.
		return c != null ? c : MerlinColors.BOUNDARY_COLOR.defVal;
	}

	private Color roomColor(Object obj, EgressType type, Color own)
	{
		// Every type other than ROOM gets the corridor colour.
		Color def = type == EgressType.ROOM ? ROOM_COLOR : CORRIDOR_COLOR;
		switch (d_colorRoomsBy)
		{
		case FLOOR:
		{
			Floor floor = d_data != null ? d_data.hierarchy.getAncestor(obj, Floor.class) : null;
			// An object on no floor keeps its own colour even when rooms are coloured by floor.
			if (floor == null)
				return own != null ? own : def;
			// ix is the floor's place in floor order. A floor not among the members gets the
			// member count.
			int ix = 0;
			for (Floor f : d_data.floors.getMembers(Floor.class))
			{
				if (f == floor)
					break;
				ix++;
			}
			// Colours repeat after eight floors: the tenth floor (ix 9) gets FLOOR_COLORS[1].
			return FLOOR_COLORS[ix % FLOOR_COLORS.length];
		}
		case UNIFORM:
			return def;
		case SET_COLOR:
		default:
			return own != null ? own : def;
		}
	}

	private Color occTargetColor(Object obj, Color own)
	{
		if (d_colorOccTargetsBy == ColorOccTargetsBy.PRIORITY && obj instanceof OccTarget && d_data != null)
		{
			double prio = ((OccTarget) obj).get(OccTarget.PRIORITY);
			// The range is scanned over all targets on every call.
			double min = Double.POSITIVE_INFINITY, max = Double.NEGATIVE_INFINITY;
			for (OccTarget t : d_data.occTargets.flatten(OccTarget.class))
			{
				double p = t.get(OccTarget.PRIORITY);
				min = Math.min(min, p);
				max = Math.max(max, p);
			}
			// f is the priority's place in the model's range. With priorities 1 to 5, a priority
			// of 2 gives f = 0.25. When all priorities are equal, f is 0.5.
			float f = max > min ? (float) ((prio - min) / (max - min)) : 0.5f;
			// green (low) to red (high)
			return Color.getHSBColor((1f - f) / 3f, 0.8f, 0.9f);
		}
		// The target's own colour applies in DEFAULT mode, for objects that are not targets, and
		// when there is no model.
		return own != null ? own : OCC_TARGET_COLOR;
	}
}

/*
 * Defines ten named color properties, each with a default color, and a color manager that
 * registers six schemes: a shared default, black background, white background, dark, light and
 * custom. The shared DEFAULT scheme is filled once by the static initializer, and the constructor
 * builds and registers the other five. load and store treat the black, white and default schemes
 * as built in. load resets their colors from code after the superclass has read the properties.
 * store hides them while the superclass writes, so only the dark, light and custom schemes go
 * through the superclass store.
 */
package merlin.mv;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Properties;

import merlin.Intl;

import thunderheadeng.gui.colorscheme.ColorChangedListener;
import thunderheadeng.gui.colorscheme.ColorMgr;
import thunderheadeng.gui.colorscheme.ColorScheme;
import thunderheadeng.scene3d.SceneColors;
import thunderheadeng.util.IPropertySet;

public class MerlinColors extends ColorMgr
{
	/**
	 * Each property pairs a key with the default color given to its constructor; DEFAULT sets none
	 * of these ten keys, only the three SceneColors tool colors.
	 */
	public final static IPropertySet.Prop<Color> BACKGROUND_COLOR = new IPropertySet.Prop<>("background", new Color(0x54596E));
	public final static IPropertySet.Prop<Color> BACKGROUND_COLOR2 = new IPropertySet.Prop<>("background2", new Color(0x2E3348));
	public final static IPropertySet.Prop<Color> TEXT_COLOR = new IPropertySet.Prop<>("text", Color.WHITE);
	public final static IPropertySet.Prop<Color> AXIS_COLOR = new IPropertySet.Prop<>("axis", Color.YELLOW);
	public final static IPropertySet.Prop<Color> AXIS_BOX_COLOR = new IPropertySet.Prop<>("axis.box", new Color(0x696F89));
	public final static IPropertySet.Prop<Color> AXIS_TEXT_COLOR = new IPropertySet.Prop<>("axis.text", new Color(0xCCCCCC));
	public final static IPropertySet.Prop<Color> SNAP_TO_GRID_COLOR = new IPropertySet.Prop<>("snapto.lines", new Color(0x61667F));
	public final static IPropertySet.Prop<Color> SNAP_TO_POINTS_COLOR = new IPropertySet.Prop<>("snapto.points", new Color(0x898FA9));
	public final static IPropertySet.Prop<Color> ORIGIN2D_COLOR = new IPropertySet.Prop<>("origin2D", new Color(.65f,.65f,.65f));
	public final static IPropertySet.Prop<Color> BOUNDARY_COLOR = new IPropertySet.Prop<>("boundary", Color.WHITE);

	private ColorScheme d_blackBackground;
	private ColorScheme d_whiteBackground;
	private ColorScheme d_darkScheme;
	private ColorScheme d_lightScheme;
	private ColorScheme d_custom;

	/**
	 * Static, so every instance registers the same scheme object; the static block below fills it
	 * once, when the class loads.
	 */
	public static final ColorScheme DEFAULT = new ColorScheme(Intl.intl("Default"));
	static
	{
		setDefaultColors(DEFAULT);
	}

	public MerlinColors()
	{
		// DEFAULT is registered and made current before any other scheme exists, so a freshly
		// built manager starts on it.
		addScheme(DEFAULT);
		setCurrentColorScheme(DEFAULT);

		d_blackBackground = new ColorScheme(Intl.intl("Black Background"));
		setBlackColors(d_blackBackground);
		addScheme(d_blackBackground);

		d_whiteBackground = new ColorScheme(Intl.intl("White Background"));
		setWhiteColors(d_whiteBackground);
		addScheme(d_whiteBackground);

		d_darkScheme = new ColorScheme(Intl.intl("Dark"));
		setDarkColors(d_darkScheme);
		addScheme(d_darkScheme);

		d_lightScheme = new ColorScheme(Intl.intl("Light"));
		setLightColors(d_lightScheme);
		addScheme(d_lightScheme);

		// The custom scheme starts as a copy of the black-background colors and is kept only in
		// this local, not in a field.
		ColorScheme custom = new ColorScheme(Intl.intl("Custom"));
		setBlackColors(custom);
		addScheme(custom);
	}

	@Override
	public void load(Properties props)
	{
		// The resets run after super.load, so the code colors of the black, white and default
		// schemes replace any loaded values; dark and light are not reset here and keep what was
		// loaded.
		super.load(props);
		setBlackColors(d_blackBackground);
		setWhiteColors(d_whiteBackground);
		setDefaultColors(DEFAULT);
	}

	private void setDarkColors(ColorScheme scheme)
	{
		scheme.setColor(BACKGROUND_COLOR, new Color(0x00313D));
		scheme.setColor(BACKGROUND_COLOR2, new Color(0x002530));
		scheme.setColor(TEXT_COLOR, Color.WHITE);
		scheme.setColor(AXIS_COLOR, new Color(0x268BD2));
		scheme.setColor(AXIS_BOX_COLOR, new Color(0x586E75));
		scheme.setColor(AXIS_TEXT_COLOR, new Color(0xEEE8D5));
		scheme.setColor(ORIGIN2D_COLOR, new Color(0x586E75));
		scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0x073642));
		scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0x586E75));
		scheme.setColor(SceneColors.TOOL_COLOR, new Color(0x38B5FC));
		scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x268BD2));
		scheme.setColor(SceneColors.SNAP_POINT_COLOR, new Color(0xD33682));
		scheme.setColor(BOUNDARY_COLOR, new Color(0xEEE8D5));
	}

	private void setLightColors(ColorScheme scheme)
	{
		scheme.setColor(BACKGROUND_COLOR, new Color(0xF6EDD8));
		scheme.setColor(BACKGROUND_COLOR2, new Color(0xFFFFEC));
		scheme.setColor(TEXT_COLOR, new Color(0x073642));
		scheme.setColor(AXIS_COLOR, new Color(0x268BD2));
		scheme.setColor(AXIS_BOX_COLOR, new Color(0x93A1A1));
		scheme.setColor(AXIS_TEXT_COLOR, new Color(0x073642));
		scheme.setColor(ORIGIN2D_COLOR, new Color(0x93A1A1));
		scheme.setColor(SNAP_TO_GRID_COLOR, new Color(0xEEE8D5));
		scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(0x93A1A1));
		scheme.setColor(SceneColors.TOOL_COLOR, new Color(0x0067A8));
		scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0x268BD2));
		scheme.setColor(SceneColors.SNAP_POINT_COLOR, new Color(0xDC322F));
		scheme.setColor(BOUNDARY_COLOR, new Color(0x073642));
	}

	private void setBlackColors(ColorScheme scheme)
	{
		scheme.setColor(BACKGROUND_COLOR, Color.BLACK);
		scheme.setColor(BACKGROUND_COLOR2, Color.BLACK);
		scheme.setColor(TEXT_COLOR, Color.WHITE);
		scheme.setColor(AXIS_COLOR, Color.YELLOW);
		scheme.setColor(AXIS_BOX_COLOR, Color.DARK_GRAY);
		scheme.setColor(AXIS_TEXT_COLOR, Color.WHITE);
		scheme.setColor(ORIGIN2D_COLOR, new Color(.45f,.45f,.45f));
		scheme.setColor(SNAP_TO_GRID_COLOR, Color.DARK_GRAY);
		scheme.setColor(SNAP_TO_POINTS_COLOR, Color.LIGHT_GRAY);
		scheme.setColor(SceneColors.TOOL_COLOR, Color.GREEN);
		// Two darker() steps, each scaling the channels down, give the guides a dimmer green than
		// the tool color.
		scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, Color.GREEN.darker().darker());
		scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.GREEN.brighter());
		scheme.setColor(BOUNDARY_COLOR, Color.WHITE);
	}

	private static void setWhiteColors(ColorScheme scheme)
	{
		scheme.setColor(BACKGROUND_COLOR, Color.white);
		scheme.setColor(BACKGROUND_COLOR2, Color.white);
		scheme.setColor(TEXT_COLOR, Color.black);
		scheme.setColor(AXIS_COLOR, Color.blue);
		scheme.setColor(AXIS_BOX_COLOR, Color.lightGray);
		scheme.setColor(AXIS_TEXT_COLOR, Color.black);
		scheme.setColor(ORIGIN2D_COLOR, Color.black);
		scheme.setColor(SNAP_TO_GRID_COLOR, new Color(.9f, .9f, .9f));
		scheme.setColor(SNAP_TO_POINTS_COLOR, new Color(.55f, .55f, .55f));
		scheme.setColor(SceneColors.TOOL_COLOR, new Color(0.251f,0.251f,1f));
		scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f,0.722f,1f));
		scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
		scheme.setColor(BOUNDARY_COLOR, Color.BLACK);
	}

	/**
	 * Sets only the three tool colors; every other key in DEFAULT is left to what the ColorScheme
	 * holds for it.
	 */
	private static void setDefaultColors(ColorScheme scheme)
	{
		scheme.setColor(SceneColors.TOOL_COLOR, new Color(0.251f,0.251f,1f));
		scheme.setColor(SceneColors.TOOL_GUIDES_COLOR, new Color(0.376f,0.722f,1f));
		scheme.setColor(SceneColors.SNAP_POINT_COLOR, Color.BLUE.brighter());
	}

	@Override
	public void store(Properties props)
	{
		ColorScheme current = getCurrentColorScheme();
		// A copy, so the loop is not iterating the collection it removes from, and the same
		// listeners can be re-added at the end.
		ArrayList<ColorChangedListener> listeners = new ArrayList<>(getListeners());
		// Listeners are detached so the scheme removals, re-adds and reselection below do not
		// reach them.
		for (ColorChangedListener listener : listeners)
		{
			removeColorChangedListener(listener);
		}

		// Don't store the default schemes
		removeScheme(d_blackBackground.getName());
		// These schemes are removed only while storing; they, the current scheme (whose name is
		// stored) and the listeners are back afterwards.
		removeScheme(d_whiteBackground.getName());
		removeScheme(DEFAULT.getName());
		super.store(props);
		// Re-adds the three built-in schemes removed above; removing the current one may have
		// changed the selection, hence the reselect next.
		for (ColorScheme scheme : new ColorScheme[] { DEFAULT, d_blackBackground, d_whiteBackground })
			addScheme(scheme);
		setCurrentColorScheme(current);
		// Written after super.store so the stored current name holds even when the current scheme
		// is one of the removed built-ins, such as the black-background scheme.
		props.setProperty(KEY_CURRENT, current.getName());
		listeners.forEach(this::addColorChangedListener);
	}
}

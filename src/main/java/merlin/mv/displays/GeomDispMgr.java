package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.function.Consumer;

import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.GeomDisplay;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.util.LinkedIdentityHashMap;

/**
 * Shows objects with display geometry ({@link IDisplayableGeomSrc}: rooms, doors, stairs, imported
 * geometry, ...) in a scene, one {@link Display} each.
 */
public class GeomDispMgr implements IMerlinDispMgr<IDisplayableGeomSrc>
{
	/**
	 * The display of one geometry source in a scene. The geometry is read from the source when it
	 * is shown, so the display follows the source; {@link #update()} tells that it changed.
	 */
	public static class Display extends GeomDisplay implements IMerlinDisplay, IDisplayable
	{
		private boolean d_visible = true;
		private boolean d_selected = false;
		private int d_version = 0;

		public Display(IDisplayProps props, IDisplayableGeomSrc source)
		{
			super(props, source);
		}

		@Override
		public IDisplayable[] getDisplayObjs()
		{
			// The display is its own only displayable part.
			return new IDisplayable[] { this };
		}

		@Override
		public void setSource(IDisplayableGeomSrc source)
		{
			super.setSource(source);
			// A new source counts as a change of geometry.
			update();
		}

		@Override
		public void setVisible(boolean visible)
		{
			// This only records the flag. GeomDispMgr.setVisible repaints.
			d_visible = visible;
		}

		public boolean isVisible()
		{
			return d_visible;
		}

		@Override
		public void setSelected(boolean selected)
		{
			d_selected = selected;
		}

		@Override
		public void update()
		{
			// Only counts changes, so the next showing reads the source's current geometry.
			d_version++;
		}
	}

	private final ModelScene d_scene;
	private final IDisplayProps d_props;
	private final Map<IDisplayableGeomSrc, Display> d_displays = new LinkedIdentityHashMap<>();

	/**
	 * @param scene the scene the displays are put in
	 * @param props the display properties the sources build their geometry with
	 */
	public GeomDispMgr(ModelScene scene, IDisplayProps props)
	{
		d_scene = scene;
		d_props = props;
	}

	public void add(IDisplayableGeomSrc obj)
	{
		// There is one display per source, by identity. Adding a source again does nothing.
		if (obj == null || d_displays.containsKey(obj))
			return;
		Display disp = new Display(d_props, obj);
		d_displays.put(obj, disp);
		// The display enters the scene once here. Later updates only repaint.
		d_scene.addSceneObjects(new ISceneObject[] { disp });
	}

	public void remove(IDisplayableGeomSrc obj)
	{
		Display disp = d_displays.remove(obj);
		if (disp != null)
			d_scene.removeSceneObjects(new ISceneObject[] { disp });
	}

	public void update(IDisplayableGeomSrc obj)
	{
		Display disp = d_displays.get(obj);
		if (disp != null)
		{
			disp.update();
			d_scene.repaint();
		}
	}

	@Override
	public void removeAll()
	{
		if (d_displays.isEmpty())
			return;
		// The scene objects are taken from the map, so they must be removed before the map is
		// cleared.
		d_scene.removeSceneObjects(d_displays.values().toArray(new ISceneObject[0]));
		d_displays.clear();
	}

	public boolean contains(Object obj)
	{
		return d_displays.containsKey(obj);
	}

	public Collection<IDisplayableGeomSrc> getObjects()
	{
		return Collections.unmodifiableCollection(new ArrayList<>(d_displays.keySet()));
	}

	public void setSelected(Object obj, boolean selected)
	{
		Display disp = d_displays.get(obj);
		// Selection does not repaint. Callers such as GlobalDisplayMgr.updateAll repaint
		// afterwards.
		if (disp != null)
			disp.setSelected(selected);
	}

	public void setVisible(Object obj, boolean visible)
	{
		Display disp = d_displays.get(obj);
		// The scene repaints only when visibility actually changes.
		if (disp != null && disp.isVisible() != visible)
		{
			disp.setVisible(visible);
			d_scene.repaint();
		}
	}

	@Override
	public void getScenes(Consumer<ModelScene> function)
	{
		function.accept(d_scene);
	}
}

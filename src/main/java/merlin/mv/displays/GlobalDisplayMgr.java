package merlin.mv.displays;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;

import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.GeomLocator;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.scene3d.nativebuffered.ISceneObject;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * All the displays of one layer of a model view: the model's geometry objects ({@link GeomDispMgr}),
 * its occupants ({@link AgentRenderer}) and extra displays (tool previews). A manager bound to the
 * model follows it: objects added, removed, changed, hidden or selected are shown so. An unbound
 * manager (e.g. the layer of transform previews) shows only what it is given.
 */
public class GlobalDisplayMgr implements IEventObserver
{
	private final MerlinData d_data;
	private final ModelScene d_scene;
	private final IDisplayProps d_props;
	private final GeomDispMgr d_geomMgr;
	private final AgentRenderer d_agentMgr;
	private final List<IMerlinDisplay> d_extraDisplays = new ArrayList<>();
	private final boolean d_bound;
	private boolean d_wireframe = false;
	private final Set<Object> d_wireframeObjs = new LinkedIdentityHashSet<>();
	/** Objects hidden by a transform preview (they are shown at their new place instead). */
	private final Set<Object> d_previewHidden = new LinkedIdentityHashSet<>();

	/**
	 * @param md the model
	 * @param scene the scene the displays are put in
	 * @param props the display properties objects build their geometry with
	 * @param bindToModel true to show the model's objects and follow its changes
	 */
	public GlobalDisplayMgr(MerlinData md, ModelScene scene, IDisplayProps props, boolean bindToModel)
	{
		d_data = md;
		d_scene = scene;
		d_props = props;
		d_geomMgr = new GeomDispMgr(scene, props);
		d_agentMgr = new AgentRenderer(scene);
		d_bound = bindToModel;
		// Only a bound manager observes the model. An unbound one is never told of changes and
		// only holds what it is given.
		if (bindToModel)
		{
			md.getEvents().addObserver(this);
			rebuild();
		}
	}

	public AgentRenderer getAgentRenderer()
	{
		return d_agentMgr;
	}

	/** @return the managers of this layer */
	public Collection<IMerlinDispMgr<?>> getManagers()
	{
		return List.of(d_geomMgr, d_agentMgr);
	}

	// EXTRA DISPLAYS
	//--------------------------------------------

	/** Shows a display that is not a model object's (e.g. a tool's preview). */
	public void addDisplay(IMerlinDisplay display)
	{
		// A display added twice is shown once.
		if (display == null || d_extraDisplays.contains(display))
			return;
		d_extraDisplays.add(display);
		ISceneObject[] objs = sceneObjs(display);
		// A display with no scene objects is still kept and still triggers a repaint.
		if (objs.length > 0)
			d_scene.addSceneObjects(objs);
		d_scene.repaint();
	}

	public void removeDisplay(IMerlinDisplay display)
	{
		if (!d_extraDisplays.remove(display))
			return;
		ISceneObject[] objs = sceneObjs(display);
		if (objs.length > 0)
			d_scene.removeSceneObjects(objs);
		d_scene.repaint();
	}

	private static ISceneObject[] sceneObjs(IMerlinDisplay display)
	{
		List<ISceneObject> objs = new ArrayList<>();
		// The display itself, if it is a scene object, comes first, followed by its parts. Each is
		// listed once, since a part may be the display itself, as with GeomDispMgr.Display.
		if (display instanceof ISceneObject)
			objs.add((ISceneObject) display);
		for (IDisplayable d : display.getDisplayObjs())
			if (d instanceof ISceneObject && !objs.contains(d))
				objs.add((ISceneObject) d);
		return objs.toArray(new ISceneObject[0]);
	}

	// DISPLAY OPTIONS
	//--------------------------------------------

	/** Draws every object as a wireframe (edges only) or not. */
	public void setWireframe(boolean wireframe)
	{
		if (d_wireframe == wireframe)
			return;
		d_wireframe = wireframe;
		updateAll();
	}

	public boolean isWireframe()
	{
		return d_wireframe;
	}

	/** @return the test of which objects are drawn as wireframes */
	public Predicate<Object> getWireframeTester()
	{
		// The lambda reads the fields each time it tests, so later setWireframe calls change its
		// result without a new tester.
		return obj -> d_wireframe || d_wireframeObjs.contains(obj);
	}

	/**
	 * @return whether the object is imported geometry, which the view clips to the visible floors
	 *         (the model's own objects are never clipped)
	 */
	public boolean isClippedByFloor(Object obj)
	{
		// With no model there is nothing to clip.
		return d_data != null && d_data.hierarchy.isDescendent(d_data.sceneGeom, obj);
	}

	// TRANSFORM PREVIEW
	//--------------------------------------------

	/**
	 * Starts the preview of a transform of objects shown by this manager.
	 *
	 * @param xformDispMgr the layer the transformed objects are shown in (its scene gets the
	 *        transform)
	 * @param objs the objects transformed
	 * @param copyMode true if copies are made (the originals stay shown), false for a move (the
	 *        originals are hidden while the preview shows them)
	 */
	public ITransformPreview getTransformPreview(GlobalDisplayMgr xformDispMgr, Collection<? extends IMutableGeomSrc> objs,
		boolean copyMode)
	{
		// The objects are copied, so later changes to the caller's collection do not change which
		// objects the preview restores at its end.
		return new Preview(xformDispMgr, new ArrayList<>(objs), copyMode);
	}

	private class Preview implements ITransformPreview
	{
		private final GlobalDisplayMgr d_xformMgr;
		private final List<IMutableGeomSrc> d_objs;
		private Matrix4d d_xform;
		private boolean d_ended = false;

		Preview(GlobalDisplayMgr xformMgr, List<IMutableGeomSrc> objs, boolean copyMode)
		{
			d_xformMgr = xformMgr;
			d_objs = objs;
			for (IMutableGeomSrc obj : objs)
			{
				if (obj instanceof EgressAgent)
					xformMgr.d_agentMgr.add((EgressAgent) obj);
				else if (obj instanceof IDisplayableGeomSrc)
					xformMgr.d_geomMgr.add((IDisplayableGeomSrc) obj);
			}
			// Copy mode is applied after the objects are added: a move hides the originals in this
			// layer.
			setCopyMode(copyMode);
		}

		@Override
		public void setCopyMode(boolean copyMode)
		{
			// After end(), hiding the originals again would leave nothing to show them.
			if (d_ended)
				return;
			for (IMutableGeomSrc obj : d_objs)
			{
				if (copyMode)
					d_previewHidden.remove(obj);
				else
					d_previewHidden.add(obj);
				// In an unbound manager this does nothing, so its originals stay shown.
				updateVisibility(obj);
			}
		}

		@Override
		public void setTransform(Matrix4d xform)
		{
			// The matrix is copied, so the caller may reuse its own.
			d_xform = xform == null ? null : new Matrix4d(xform);
			d_xformMgr.d_scene.repaint();
		}

		@Override
		public void end()
		{
			// end() acts only once.
			if (d_ended)
				return;
			d_ended = true;
			for (IMutableGeomSrc obj : d_objs)
			{
				if (obj instanceof EgressAgent)
					d_xformMgr.d_agentMgr.remove((EgressAgent) obj);
				else if (obj instanceof IDisplayableGeomSrc)
					d_xformMgr.d_geomMgr.remove((IDisplayableGeomSrc) obj);
				// Each original again follows the model's own visibility.
				d_previewHidden.remove(obj);
				updateVisibility(obj);
			}
		}
	}

	// MODEL
	//--------------------------------------------

	/** Shows the model's objects anew. */
	public void rebuild()
	{
		// The managers are cleared even when unbound, so rebuild empties an unbound manager.
		d_geomMgr.removeAll();
		d_agentMgr.removeAll();
		if (!d_bound)
			return;
		// The model stays read-locked while its objects and their states are read.
		try (MerlinData.ReadLock lock = d_data.lockRead())
		{
			GeomLocator locator = d_data.geomLocation.getLocator();
			// Every box is accepted, so the search is not limited to a region.
			locator.find(box -> Containment.INSIDE, (obj, ctmt) -> d_geomMgr.add(obj),
				GeomLocator.OPT_HIDDEN | GeomLocator.OPT_FILTERED);
			for (EgressAgent agent : d_data.agents.flatten(EgressAgent.class))
				d_agentMgr.add(agent);
			updateAll();
		}
	}

	private boolean isShown(Object obj)
	{
		// An object is shown only when the model shows it and no move preview has hidden it.
		return !d_previewHidden.contains(obj) && d_data.isVisible(obj);
	}

	private void updateVisibility(Object obj)
	{
		if (!d_bound)
			return;
		boolean vis = isShown(obj);
		d_geomMgr.setVisible(obj, vis);
		d_agentMgr.setVisible(obj, vis);
	}

	/** Shows every object's current state, visibility and selection. */
	public void updateAll()
	{
		if (!d_bound)
			return;
		for (IDisplayableGeomSrc obj : d_geomMgr.getObjects())
		{
			d_geomMgr.update(obj);
			d_geomMgr.setVisible(obj, isShown(obj));
			d_geomMgr.setSelected(obj, d_data.selection.isSelected(obj));
		}
		for (EgressAgent agent : d_agentMgr.getObjects())
			d_agentMgr.setVisible(agent, isShown(agent));
		d_scene.repaint();
	}

	@Override
	public void update(Events events)
	{
		if (!d_bound)
			return;
		// A reset, load or restore replaces the model content. Everything is rebuilt, and the
		// other events in the batch are not processed.
		if (events.isChanged(d_data, MerlinData.MODEL_RESET, MerlinData.MODEL_LOADED, MerlinData.MODEL_BACKUP_RESTORED))
		{
			rebuild();
			return;
		}
		boolean all = false;

		IEventRecord<IDisplayableGeomSrc> geoms = events.getEvents(IDisplayableGeomSrc.class);
		// Removals come before adds, so an object removed and added in one batch gets a new
		// display.
		for (IDisplayableGeomSrc obj : geoms.getRemovedObjs())
			d_geomMgr.remove(obj);
		for (IDisplayableGeomSrc obj : geoms.getAddedObjs())
			if (!(obj instanceof EgressAgent))
				d_geomMgr.add(obj);
		for (IDisplayableGeomSrc obj : geoms.getChanges().keySet())
		{
			// A changed object that is not yet shown is added only if it lies in the model, so
			// changes to objects outside it do not show them.
			if (!d_geomMgr.contains(obj) && !(obj instanceof EgressAgent) && isInModel(obj))
				d_geomMgr.add(obj);
			d_geomMgr.update(obj);
			d_geomMgr.setVisible(obj, isShown(obj));
		}

		IEventRecord<EgressAgent> agents = events.getEvents(EgressAgent.class);
		for (EgressAgent agent : agents.getRemovedObjs())
			d_agentMgr.remove(agent);
		for (EgressAgent agent : agents.getAddedObjs())
			d_agentMgr.add(agent);
		for (EgressAgent agent : agents.getChanges().keySet())
		{
			if (!d_agentMgr.contains(agent) && isInModel(agent))
				d_agentMgr.add(agent);
			d_agentMgr.update(agent);
			d_agentMgr.setVisible(agent, isShown(agent));
		}

		// visibility of groups, enabled states, display filters and selection reach many objects
		IEventRecord<ICompElement> comps = events.getEvents(ICompElement.class);
		// These changes reach many objects at once, so every object is updated.
		if (comps.hasChangedObjs(MerlinData.VISIBILITY, MerlinData.ENABLED, MerlinData.CHILDREN_CHANGED,
			MerlinData.PARENT_CHANGED))
			all = true;
		if ((events.isAffected(d_data.selection.getClass()) || events.isChanged(d_data, MerlinData.SELECTION_CHANGED)) || events.isChanged(d_data, MerlinData.PREFS_CHANGED)
			|| events.isAffected(d_data.displayFilter.getClass()))
			all = true;
		// Per-object updates are already done at this point, so only a repaint is needed.
		if (all)
			updateAll();
		else
			d_scene.repaint();
	}

	private boolean isInModel(Object obj)
	{
		// An object is in the model when it is the model itself or has the model as an ancestor.
		return obj == d_data || d_data.hierarchy.getAncestor(obj, MerlinData.class) != null;
	}
}

/*
 * Holds a pending transform of the selected model objects, shows a live preview of it, and turns
 * it into one undoable data operation on commit. activate takes the valid objects from the app
 * data as the selection. modify is then called repeatedly with a function that gives the transform
 * for each copy index. Once that transform is valid, the preview starts and receives its matrix.
 * commit runs an operation through UIHook that either moves the geometry in place or creates
 * copies, then resets all state and fires OBJS_TRANSFORMED. Setters only act when lock() succeeds
 * and always pair it with release().
 */
package merlin.manip;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.IntFunction;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.TransformAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.copypaste.Copy;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.ModelView;
import merlin.mv.displays.GlobalDisplayMgr;
import merlin.mv.displays.IMerlinDispMgr;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.IMutableGeomSrc;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.Application;
import thunderheadeng.scene3d.manip.HandleMgr;
import thunderheadeng.scene3d.nativebuffered.ModelScene;
import thunderheadeng.scene3d.tools.transform.ITransformMgr;
import thunderheadeng.scene3d.transformpreview.ITransformPreview;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Subclasses supply reset, which must clear their own input, and getActionName, which names the
 * undo entry.
 */
public abstract class ATransformManip extends MerlinProps implements ITransformMgr
{
	// Constants: Props
	public static final Object SEL_CHANGED;
	public static final Object OBJS_TRANSFORMED;
	public static final Object CANCELLED;
	public static final Object TRANSFORM_CHANGED;
	public static final Object COPY_MODE_CHANGED;
	public static final Object RANDOMIZE_COPIES;
	public static final Object INPUT_CHANGED;

	// Model-view
	private final ModelView d_mv;

	// Display manager
	private final GlobalDisplayMgr d_dispMgr;
	/**
	 * Holds the preview displays: endPreview empties its managers, and applyToScenes pushes the
	 * preview matrix to their scenes.
	 */
	private final GlobalDisplayMgr d_xformDispMgr;

	// State
	private Collection<? extends IMerlinObj> d_selection = Collections.emptySet();
	/**
	 * The selection flattened to its geometry sources, kept as an identity set so
	 * isTransforming(Object) matches objects by reference rather than by equals.
	 */
	private Set<IMerlinGeomSrc> d_flattenedSel = Collections.emptySet();
	private boolean d_copyModeEnabled = false;
	/**
	 * Number of copies made on commit when copy mode is on; setNumCopies asserts it is at least 1.
	 */
	private int d_copies = 1;
	private boolean d_randomizeCopies = true;

	/**
	 * Combined degrees of freedom of the flattened selection, computed on first use and cleared
	 * whenever the selection changes.
	 */
	private final CachedValue<IDOF> d_dof = new CachedValue<>();

	/**
	 * Maps a copy index to its transform. Index 0 drives the preview and the validity checks, and
	 * identity means nothing is being transformed.
	 */
	private IntFunction<ITransform> d_getXform = i -> TransformUtil.IDENTITY;
	private final CachedValue<Boolean> d_isTransforming = new CachedValue<>();
	private final CachedValue<Boolean> d_canTransform = new CachedValue<>();
	/**
	 * Non-null only between tryBegin starting a preview and endPreview ending it.
	 */
	private ITransformPreview d_xformPreview;



	// INITIALIZATION
	//--------------------------------------------

	static {
		SEL_CHANGED = "ATransformManip.SEL_CHANGED";
		OBJS_TRANSFORMED = "ATransformManip.OBJS_TRANSFORMED";
		CANCELLED = "ATransformManip.CANCELLED";
		TRANSFORM_CHANGED = "ATransformManip.TRANSFORM_CHANGED";
		COPY_MODE_CHANGED = "ATransformManip.COPY_MODE_CHANGED";
		RANDOMIZE_COPIES = "RANDOMIZE_COPIES";
		INPUT_CHANGED = "ATransformManip.INPUT_CHANGED";
	}

	public ATransformManip(ModelView mv, GlobalDisplayMgr dispMgr, GlobalDisplayMgr xformDispMgr)
	{
		// Set members
		d_dispMgr = dispMgr;
		d_mv = mv;
		d_xformDispMgr = xformDispMgr;
	}



	// ACTIVATION
	//--------------------------------------------

	public void activate()
	{
		pause();
		// Copy mode and the copy count are reset on each activation before the selection is
		// reloaded.
		setCopyMode(false);
		setNumCopies(1);
		MerlinData md = MerlinApp.getApp().getData();
		Collection<? extends IMerlinObj> sel = TransformAction.getValidObjs(md);
		setSelection(sel);
		resume();
	}

	public void deactivate()
	{
		// An empty selection also clears the caches and ends any preview through setSelection.
		setSelection(Collections.<IMerlinObj> emptyList());
	}



	// STATE
	//--------------------------------------------

	public void setSelection(Collection<? extends IMerlinObj> objs)
	{
		// If lock() fails, the new selection is dropped without an event.
		if (!lock())
			return;

		d_selection = objs;

		// clear cache
		d_flattenedSel = new IdentityHashSet<>(
				TransformAction.getGeom(MerlinApp.getAppData(), objs));
		// These caches were derived from the old selection, so clearing them makes isTransforming
		// and getDOF recompute.
		d_isTransforming.clear();
		d_dof.clear();

		// The preview was built for the old objects; the next valid modify starts a new one.
		endPreview();

		firePropChanged(SEL_CHANGED);
		release();
	}

	public Collection<? extends IMerlinObj> getSelection()
	{
		return d_selection;
	}

	public void setNumCopies(int numCopies)
	{
		// An unchanged count is ignored and fires no event; the lower bound is only checked by
		// assertion.
		if (d_copies != numCopies && lock()) {
			assert numCopies >= 1;
			d_copies = numCopies;
			firePropChanged(COPY_MODE_CHANGED);
			release();
		}
	}

	public int getNumCopies()
	{
		return d_copies;
	}

	public boolean getCopyMode()
	{
		return d_copyModeEnabled;
	}

	public void setCopyMode(boolean copyMode)
	{
		if (copyMode != d_copyModeEnabled && lock()) {
			d_copyModeEnabled = copyMode;
			// Turning copy mode on raises a count below 1 to 1, so commit makes at least one copy.
			if (d_copyModeEnabled && d_copies < 1)
				d_copies = 1;

			// notify preview of change
			if (d_xformPreview != null)
				d_xformPreview.setCopyMode(copyMode);

			firePropChanged(COPY_MODE_CHANGED);
			release();
		}
	}

	public void setRandomizeCopies(boolean randomize)
	{
		if (d_randomizeCopies != randomize && lock()) {
			d_randomizeCopies = randomize;
			firePropChanged(RANDOMIZE_COPIES);
			release();
		}
	}

	public boolean getRandomizeCopies()
	{
		return d_randomizeCopies;
	}

	public void cancel()
	{
		localReset();
		firePropChanged(CANCELLED);
	}

	/**
	 * Puts the transform back to identity, clears every cache, lets the subclass clear its input,
	 * then ends the preview.
	 */
	private void localReset()
	{
		d_dof.clear();
		d_getXform = i -> TransformUtil.IDENTITY;
		d_canTransform.clear();
		d_isTransforming.clear();
		reset();
		endPreview();
	}

	protected abstract void reset();

	private void endPreview()
	{
		// remove preview
		for (IMerlinDispMgr<?> dm : d_xformDispMgr.getManagers())
			dm.removeAll();
		// Clearing each scene's transform removes the matrix that modify set.
		applyToScenes(scene -> scene.setTransform(null));

		// remove d_xformPreview
		if (d_xformPreview != null) {
			// show handle
			d_mv.setVisible(HandleMgr.FILTER_TYPE, true, false);

			d_xformPreview.end();
			d_xformPreview = null;
		}
	}



	// TRANSFORM
	//--------------------------------------------

	/**
	 * Transform the current selection.
	 * 
	 * @param postOp - a callback run after the model data is changed and the
	 *        data lock is freed.
	 */
	public void commit(Runnable postOp)
	{
		// The operation is tied to the application's active frame.
		transform(Application.getApp().getActiveFrame(), postOp);
	}

	public void transform(Component c, Runnable postOp)
	{
		// With nothing selected, state is still reset and postOp still runs, so callers can rely
		// on the callback.
		if (d_selection.isEmpty()) {
			localReset();
			postOp.run();
			return;
		}

		// Without copy mode numCopies is 0, and a single TransformInfo is built for the in-place
		// move. For example, copy mode with 3 copies builds transforms for indices 0, 1 and 2, one
		// per copy.
		int numCopies = getCopyMode() ? getNumCopies() : 0;
		TransformInfo[] xforms = new TransformInfo[(numCopies > 0 ? numCopies : 1)];
		for (int m = 0; m < xforms.length; m++)
			xforms[m] = d_getXform.apply(m).getInfo();

		final String actionName = getActionName();
		// The selection, flag and transforms are captured in locals, so the operation uses the
		// values from this moment rather than the fields at the time it runs.
		final List<IMerlinObj> objs = new ArrayList<>(d_selection);
		final boolean randomizeCopies = d_randomizeCopies;
		AMerlinOp op = new AMerlinOp()
		{
			@Override
			public void run(MerlinApp app, MerlinData data)
			{
				// Copying objects that a scenario overrides shows a warning, but the copy still
				// goes ahead.
				if (getCopyMode() && data.scenarios.anyOverriden(objs))
					Copy.showScenarioWarning(app.getActiveFrame());

				// The write lock is closed before localReset and postOp, which matches commit's
				// promise that the lock is free when postOp runs.
				try (MerlinData.WriteLock lock = data.lockWrite()) {
					// begin undo entry
					String name = numCopies > 0 ? Intl.intl("Copy") + "/" + actionName : actionName;
					Undo.begin(name);
					Undo.insertUndoEntry_restoreSelection(data);

					if (numCopies <= 0) {
						assert xforms.length == 1;

						// transform geometry objects in place
						Collection<IMerlinGeomSrc> geomObjs = TransformAction.getGeom(data, objs);
						TransformAction.transform(MerlinApp.getApp(), data,
								theUtil.map(geomObjs, obj -> new Pair<>(obj, xforms[0])));

					} else {
						// create copies
						List<List<IMerlinObj>> copies = TransformAction.transformCopies(
								MerlinApp.getApp(), data, objs, xforms);

						// randomize seed values
						if (randomizeCopies)
							for (List<IMerlinObj> objs : copies)
								for (ICompElement obj : MerlinUtil.flatten(objs, ICompElement.class,
										MerlinUtil::canRandomize))
									obj.setProp(MerlinData.SEED, MerlinUtil.newSeed());
					}

					// The undo entry is closed while the write lock is still held, so every data
					// change falls inside it.
					Undo.end(data);
				}

				// end preview
				localReset();

				// update geometry
				postOp.run();
				firePropChanged(OBJS_TRANSFORMED);
			}
		};
		UIHook.run(c, "ATransformManip.transform", op, 4);
	}

	protected abstract String getActionName();



	// TRANSFORM
	//--------------------------------------------

	private void tryBegin()
	{
		// create preview
		if (d_xformPreview == null && isTransforming() && isTransformValid()) {
			// filter map from objects to collection of all the geometry objects
			Collection<IMutableGeomSrc> previewObjs = new LinkedIdentityHashSet<>(
					MerlinUtil.flatten(d_flattenedSel, IMutableGeomSrc.class));

			// hide handle
			d_mv.setVisible(HandleMgr.FILTER_TYPE, false, false);

			// start
			d_xformPreview = d_dispMgr.getTransformPreview(
					d_xformDispMgr, previewObjs, d_copyModeEnabled);
		}
	}

	/**
	 * Cached result: false for an empty selection, or when the transform at index 0 is the
	 * identity.
	 */
	public boolean isTransforming()
	{
		return d_isTransforming.get(() -> {
			if (d_selection.isEmpty())
				return false;

			ITransform xform = d_getXform.apply(0);
			return !xform.isIdentity();
		});
	}

	public boolean isTransforming(Object obj)
	{
		// In copy mode the originals stay where they are, so no selected object counts as
		// transforming.
		return isTransforming() &&
				!getCopyMode() &&
				d_flattenedSel.contains(obj);
	}

	public Object getProxySource(Object obj)
	{
		// A handle currently shown by the handle manager stands for that manager's source object.
		if (obj instanceof IHandle) {
			HandleMgr handleMgr = d_mv.getHandleMgr();
			if (handleMgr.getCurrentHandles().contains(obj))
				return handleMgr.getCurrentSourceObj();
		}
		return obj;
	}

	public IDOF getDOF()
	{
		return d_dof.get(() -> getDOF(d_flattenedSel));
	}

	private static IDOF getDOF(Collection<? extends IMutableGeomSrc> geoms)
	{
		// Each distinct DOF is kept once, in iteration order, before IDOF.group combines them.
		Set<IDOF> dofs = new LinkedHashSet<>();
		for (IMutableGeomSrc src : geoms)
			dofs.add(src.getGeom().getDOF());

		return IDOF.group(dofs);
	}



	// TRANSFORM
	//--------------------------------------------

	/**
	 * Modify the current transform. The transform is only actually created as an
	 * operation when {@link #commit(Runnable)} is called.
	 */
	public void modify(IntFunction<ITransform> xform)
	{
		// The new function replaces the old one, so both caches built from it are cleared before
		// tryBegin reads them.
		d_getXform = xform;

		d_isTransforming.clear();
		d_canTransform.clear();

		// Starts a preview only when none exists and the transform is non-identity and invertible.
		tryBegin();

		// update preview
		if (d_xformPreview != null) {
			// An invalid transform is previewed as identity, so the objects appear unmoved.
			ITransform xform0 = isTransformValid() ? d_getXform.apply(0) : TransformUtil.IDENTITY;
			Matrix4d mat = xform0.toMatrix(false);
			d_xformPreview.setTransform(mat);
			applyToScenes(scene -> scene.setTransform(mat));
		}

		firePropChanged(TRANSFORM_CHANGED);
	}

	/**
	 * Input changed.
	 */
	public void inputChanged()
	{
		// clear
		d_isTransforming.clear();
		d_canTransform.clear();

		firePropChanged(INPUT_CHANGED);
	}

	private void applyToScenes(Consumer<ModelScene> function)
	{
		for (IMerlinDispMgr<?> dm : d_xformDispMgr.getManagers())
			dm.getScenes(function);
	}

	/**
	 * Check whether the transform is not the identity and is invertible.
	 */
	public boolean isTransformValid()
	{
		// Only the transform at index 0 is checked, and the result is cached until modify or
		// inputChanged clears it.
		return d_canTransform.get(() -> {
			ITransform xform = d_getXform.apply(0);
			return !xform.isIdentity() && xform.isInvertible();
		});
	}
}

/*
 * Exports the model's imported geometry, CAD-displayed egress blockages and background images to a
 * geometry file, either from a menu action or by a direct call to writeVis. The run action asks
 * for a target file in a save dialog, remembers its folder, and runs writeVis as a long task with
 * progress. writeVis gathers the leaf objects through DisplayRecorder, which also collects every
 * composite group above them. Groups come first in the written list and leaves after. Each model
 * object is adapted to the writer's object interface by one of the wrapper classes, and background
 * images by BGWrapper.
 */
package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Function;
import java.util.stream.Collectors;

import javafx.stage.FileChooser;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.image.BGImage;
import merlin.gui.guiUtil;
import merlin.util.MerlinUtil;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.cad.out.TeciGeomWriter;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.image.IImage;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theUtil;

public class WriteVis extends AMerlinOp
{
	public static final UIHook UI_HOOK = new UIHook(new WriteVis(), Intl.intl("Export Imported Geometry file...,-,Write Imported Geometry file"));

	@Override
	public void run(MerlinApp app, MerlinData md)
	{
		Path defaultVis = md.getNewFilePath(".geom");

		// The suggested name comes from the model's new-file path; when that path has no parent
		// folder, the last folder stored in preferences is used instead.
		guiJFXFileChooser chooser = new guiJFXFileChooser(defaultVis.getFileName().toString(),
			defaultVis.getParent() != null ? defaultVis.getParent().toString() : MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
			null, false, false, false, new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_GEOM });
		File f = chooser.showSaveDialog();

		// A null file means the dialog was cancelled, so nothing is written and preferences stay
		// unchanged.
		if (f == null)
			return;

		// Storing the chosen folder makes the next file dialog open there.
		MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

		try
		{
			TaskProgress progress = new TaskProgress();
			execLongReadTask(
				app.getActiveFrame(),
				md,
				Intl.intl("Writing Visualization File"),
				progress,
				() ->
				{
					// force is true here, so a file is written even when the model has nothing to
					// export.
					writeVis(md, f, true);
					return null;
				}
			);
		}
		catch (CancellationException e)
		{
			// A cancelled task ends silently, with no error dialog.
			return;
		}
		catch (ExecutionException e)
		{
			// The task wraps its failure, so the dialog shows the underlying cause, such as an
			// IOException from writeVis.
			guiUtil.showError(app, Intl.intl("Geom File Error"), Intl.intl("Could not create file"), e.getCause());
		}
	}

	/**
	 * Shared adapter for the writer. Names and ids come from the wrapped object, and no FDS ids
	 * are ever reported.
	 */
	private static abstract class AGeomWrapper<T extends IMerlinObj> implements TeciGeomWriter.IObject
	{
		public final T obj;
		public AGeomWrapper(T ig) { obj = ig; }

		@Override
		public String getName() { return MerlinUtil.getName(obj); }

		@Override
		public long getId() { return obj.getResultsId(); }

		@Override
		public long getParentId()
		{
			// Returns 0 when the parent is the object's domain or is not a model object, so
			// top-level objects report parent id 0.
			Object parent = obj.getParent();
			if (parent instanceof IMerlinObj && parent != obj.getDomain())
				return ((IMerlinObj)parent).getResultsId();
			return 0;
		}

		@Override
		public Collection<Integer> getFDSRepIds() { return Collections.emptyList(); }
	}
	private static class ImportedGeomWrapper extends AGeomWrapper<ImportedGeom>
	{
		public ImportedGeomWrapper(ImportedGeom ig) { super(ig); }

		@Override
		public DisplayGeom getDisplay() { return obj.getDisplayGeom(); }

		@Override
		public boolean isVisible() { return obj.isVisible(); }

		/**
		 * Written as GENERIC when the results-visibility property isAlways(true), otherwise as
		 * REF_GEOM.
		 */
		@Override
		public TeciGeomWriter.Type getType() { return obj.get(ImportedGeom.PROP_RESULTS_VISIBILITY).isAlways(true) ? TeciGeomWriter.Type.GENERIC : TeciGeomWriter.Type.REF_GEOM; }
	}
	private static class BlockageWrapper extends AGeomWrapper<EgressBlockage>
	{
		public BlockageWrapper(EgressBlockage ig) {
			super(ig);
			// The blockages passed in writeVis are filtered to CAD_GEOM display, so getDisplay's
			// cast of the CAD_GEOM property holds.
			assert ig.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM;
		}

		@Override
		public boolean isVisible() { return obj.isVisible(); }

		@Override
		public TeciGeomWriter.Type getType() { return TeciGeomWriter.Type.REF_GEOM; }

		@Override
		public DisplayGeom getDisplay() { return (DisplayGeom)obj.getProp(EgressBlockage.CAD_GEOM).get(); }
	}
	private static class CompositeWrapper extends AGeomWrapper<ICompElement>
	{
		public CompositeWrapper(ICompElement elem) { super(elem); }

		@Override
		public boolean isVisible()
		{
			Object vis = obj.getProperty(MerlinData.VISIBILITY);
			// Visible when the property is Boolean true or is the NON_UNIFORM marker. False, null
			// or any other value gives false.
			return vis instanceof Boolean && ((Boolean)vis) || vis == ICompElement.NON_UNIFORM;
		}

		@Override
		public TeciGeomWriter.Type getType() { return TeciGeomWriter.Type.GROUP; }

		@Override
		public DisplayGeom getDisplay() { return DisplayGeom.EMPTY; }
	}

	/**
	 * Collects the leaves to export, plus the groups above them. Being a set, usedGroups stores a
	 * group shared by several leaves once.
	 */
	private static class DisplayRecorder
	{
		public final Set<ICompElement>       usedGroups = new LinkedIdentityHashSet<>();
		public final List<TeciGeomWriter.IObject> nonGroups  = new ArrayList<>();

		public void recordAncestors(Object root, ICompElement obj)
		{
			// The recursion runs before the add, so a parent is offered only after its own
			// ancestors, and the root itself is never added. Example: for root R above G1, G2 and
			// leaf L, the walk reaches G1, whose parent is R, then adds G1 and then G2.
			if (obj == root) return;

			Object parent = obj.getParent();
			if (parent instanceof ICompElement && parent != root)
			{
				recordAncestors(root, (ICompElement)parent);
				usedGroups.add((ICompElement)parent);
			}
		}
		public <T extends ICompElement> void record(Object root, Collection<T> objs, Function<T, TeciGeomWriter.IObject> convert)
		{
			// All ancestors are recorded before any leaf is converted, so every group is known
			// before getAllDisplays builds the list.
			for (ICompElement obj : objs)
				recordAncestors(root, obj);
			for (T obj : objs)
				nonGroups.add(convert.apply(obj));
		}

		public List<TeciGeomWriter.IObject> getAllDisplays()
		{
			List<TeciGeomWriter.IObject> objects = new ArrayList<>(usedGroups.size() + nonGroups.size());
			// Groups are placed ahead of the leaves in the returned list.
			objects.addAll(theUtil.map(usedGroups, CompositeWrapper::new));
			objects.addAll(nonGroups);
			return objects;
		}
	}
	public static boolean writeVis(MerlinData md, File f, boolean force) throws IOException
	{
		DisplayRecorder displays = new DisplayRecorder();

		Collection<BGImage> bgImages = md.sceneGeom.getDeepMembers(BGImage.class);
		Collection<BGWrapper> bgWrappers    = bgImages.stream().map(BGWrapper::new).collect(Collectors.toList());

		// Building Space objects are left out. The scene geometry is the root, so it is never
		// recorded as a group.
		displays.record(md.sceneGeom, md.sceneGeom.flatten(ImportedGeom.class, obj -> !obj.isA(BIMType.Space)), ImportedGeomWrapper::new);
		displays.record(md.blockages, md.blockages.flatten(EgressBlockage.class, blkg -> blkg.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM), BlockageWrapper::new);

		List<TeciGeomWriter.IObject> objects = displays.getAllDisplays();

		// Without force, an empty export writes nothing: the file is deleted and false is
		// returned.
		if (force || !objects.isEmpty() || !bgWrappers.isEmpty())
		{
			TeciGeomWriter.writeVis(
				f,
				new TeciGeomWriter.Options(MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_EDGE_ERROR), MerlinPrefs.getDouble(MerlinPrefs.DISPLAY_FACE_ERROR)),
				objects,
				bgWrappers
			);
			return true;
		}

		f.delete();
		return false;

	}

	private static class BGWrapper implements TeciGeomWriter.BGImage
	{
		public final BGImage img;
		public BGWrapper(BGImage img) { this.img = img; }

		@Override
		public Matrix4d getLWXform() { return img.getLWXform(); }

		@Override
		public float getOpacity() { return img.getOpacity(); }

		@Override
		public String getName() { return img.getName(); }

		@Override
		public IImage getImage() { return img.getImage(); }
	}
}

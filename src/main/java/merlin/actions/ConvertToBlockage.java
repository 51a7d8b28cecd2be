/*
 * Converts selected imported geometry into transient obstacles that display that geometry. The
 * user is first asked whether to merge several geometries into one obstacle and whether to delete
 * the sources. Obstacles and any new groups are built in memory first. Obstacle groups mirror the
 * imported geometry's group hierarchy, reusing existing mirrors where found. Deletion of the
 * sources and insertion of the new objects then happen together in one undo step under a write
 * lock.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.IntPredicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;

public class ConvertToBlockage extends AMerlinOp implements IEventObserver {
	
	public static final UIHook UI_HOOK = new UIHook(
		new ConvertToBlockage(),
		Intl.intl("Convert to Transient Obstacle...,-,Converts the selected objects into Obstacles whose effect on occupants can change over time."));
	
	public ConvertToBlockage() {
		SelectionObserver.add(this, ImportedGeom.class);
		update(null);
	}
	
	public void update(Events events) {
		MerlinData md = MerlinApp.getApp().getData();
		IFilteredCollection<IMerlinObj> igeom = MergeImportedGeomAction.getObjs(md);
		// enable only if at least one ImportedGeom is selected, and all selected objects
		// are requisites to merge
		setEnabled(!md.selection.flatten(ImportedGeom.class).isEmpty() && igeom.isExclusive());
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		// A no-op by default, so the write phase can run it whether or not deletion was chosen.
		Runnable delAction = () -> {};
		Map<EgressBlockageComp, Collection<ICompElement>> toAdd = new LinkedIdentityHashMap<>();
		// Only the answers 0 and 1 are accepted. Any other result aborts the whole action before
		// any change.
		IntPredicate testCancelled = choice -> choice != 0 && choice != 1;
		Collection<IMerlinObj> objs = new ArrayList<>(MergeImportedGeomAction.getObjs(md));
		Collection<ImportedGeom> igeoms = MerlinUtil.flatten(objs, ImportedGeom.class);
		boolean merge = false;
		// The merge question is asked only when there is more than one imported geometry, so a
		// single one is never merged.
		if (igeoms.size() > 1) {
			int mergeChoice = md.ui(() -> {
				// defOption is 0 when exactly one object is selected, such as one group holding
				// several geometries, and 1 otherwise.
				int defOption = (objs.size() == 1) ? 0 : 1;
				return guiUtil.showConfirmDialog(app.getActiveFrame(),
					"<html>" +
					Intl.intl("Would you like to merge the selected objects into a single obstacle?<br>Select <b>No</b> to create multiple obstacles."),
					Intl.intl("Merge into Single Obstacle?"),
					1, defOption);
			});
			if (testCancelled.test(mergeChoice)) return;
			merge = (mergeChoice == 0);
		}
		int delChoice = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
			Intl.intl("Do you want to delete the source objects?"),
			Intl.intl("Delete Source Objects?"),
			JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE));
		if (testCancelled.test(delChoice)) return;
		boolean delete = (delChoice == 0);
		if (delete) {
			// A non-SUCCESS status aborts the action. Otherwise the returned Runnable performs the
			// deletion later, inside the undo block.
			Pair<Deletion.DelStatus, Runnable> delResult = Delete.startUiDelete(app, md, objs, false);
			if (delResult.v1 != Deletion.DelStatus.SUCCESS) return;
			delAction = delResult.v2;
		}
		// Builds each obstacle from the geometry's name and display geometry and queues it under
		// its parent group. Nothing is added to the model yet.
		BiConsumer<EgressBlockageComp, ImportedGeom> addObstacle = (parentGroup, importedGeom) -> {
			EgressBlockage blkg = new EgressBlockage(importedGeom.getName());
			blkg.setProp(EgressBlockage.DISPLAY_TYPE, EgressBlockage.DisplayType.CAD_GEOM);
			blkg.setProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, true);
			blkg.setProp(EgressBlockage.CAD_GEOM, importedGeom.getDisplayGeom());
			toAdd.computeIfAbsent(parentGroup, p -> new ArrayList<>()).add(blkg);
		};
		Map<Object, EgressBlockageComp> groupMap = new IdentityHashMap<>();
		if (merge) {
			// The merged geometry is named after the first selected object.
			ImportedGeom merged = MergeImportedGeomAction.merge(igeoms, MerlinUtil.getName(objs.iterator().next()), ImportType.OBSTRUCTION);
			Object commonParent = md.hierarchy.getCommonParent(objs);
			EgressBlockageComp blkgParent;
			// The obstacle goes into the top-level blockages when there is no common parent, when
			// the parent lies outside the scene geometry tree, or when the parent is the scene
			// root.
			if (commonParent == null || !md.hierarchy.isDescendent(md.sceneGeom, commonParent) || (commonParent == md.sceneGeom))
				blkgParent = md.blockages;
			else blkgParent = getMirroredGroup(md, groupMap, toAdd, commonParent);
			addObstacle.accept(blkgParent, merged);
		} else {
			for (ImportedGeom ig : igeoms) {
				Object parent = md.hierarchy.getParent(ig);
				EgressBlockageComp blkgParent = (parent != null) ? getMirroredGroup(md, groupMap, toAdd, parent) : md.blockages;
				addObstacle.accept(blkgParent, ig);
			}
		}
		try (final MerlinData.WriteLock lock = md.lockWrite()) {
			Undo.begin(Intl.intl("Convert to Obstacles"));
			// Deletion runs before the additions inside the same undo step, so a single undo
			// reverts both.
			delAction.run();
			for (Map.Entry<EgressBlockageComp, Collection<ICompElement>> entry: toAdd.entrySet()) {
				AddObject.add(md, entry.getKey(), entry.getValue());
			}
			Undo.end(md);
		}
	}
	
	/** Creates or finds transient obstacle group matching the same group hierarchy as an ImportedGeom group */
	private static EgressBlockageComp getMirroredGroup(
		MerlinData md
		, Map<Object, EgressBlockageComp> groupMap // imported geometry group to obstacle group
		, Map<EgressBlockageComp, Collection<ICompElement>> newGroups // collect new groups by parent
		, Object igGroup // imported geometry group
		)
	{
		// The scene root maps to the top-level blockages, which ends the recursion.
		if (igGroup == md.sceneGeom) return md.blockages;
		EgressBlockageComp group = groupMap.get(igGroup);
		// groupMap caches results so each imported group maps to one obstacle group per run.
		if (group != null) return group;
		Optional<EgressBlockageComp> existingGroup = md.hierarchy.findExistingGroup(
			md, EgressBlockageComp.class, md.blockages, igGroup, md.sceneGeom);
		group = existingGroup.orElse(null);
		if (group != null) {
			groupMap.put(igGroup, group);
			return group;
		}
		// The new group is registered before recursing into its parent, then queued under its
		// mirrored parent. For Scene > Floor1 > Walls, a "Walls" group is created, "Floor1" is
		// created under blockages, and Walls is queued under Floor1.
		group = new EgressBlockageComp(MerlinUtil.getName(igGroup));
		groupMap.put(igGroup, group);
		Object igParent = md.hierarchy.getParent(igGroup);
		EgressBlockageComp parent = getMirroredGroup(md, groupMap, newGroups, igParent);
		newGroups.computeIfAbsent(parent, p -> new ArrayList<>()).add(group);
		return group;
	}

}

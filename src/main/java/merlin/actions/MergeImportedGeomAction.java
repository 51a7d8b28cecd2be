package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.function.IntPredicate;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.IMerlinObj;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.node.GeomNodesMerger;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Menu action that merges selected imported geometry into one ImportedGeom, enabled from selection
 * changes.
 */
public class MergeImportedGeomAction extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK = new UIHook(new MergeImportedGeomAction(),
                                                    Intl.intl("Merge selected objects,-,Merge the selected objects into a single object."));

    public MergeImportedGeomAction()
    {
        // Re-runs update whenever the selection of ImportedGeom objects changes.
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getApp().getData();

        setEnabled(testSelection(md));
    }

    public static boolean testSelection(MerlinData md)
    {
        IFilteredCollection<IMerlinObj> igeom = getObjs(md);

        // shortlist: guard if no imported geometry objects selected
        if(md.selection.flatten(ImportedGeom.class).isEmpty()) {
            return false;
        }

        // guard: check if at least two objs selected
        return testFilteredSize(MerlinUtil.flatten(igeom), size -> size >= 2) &&
                igeom.isExclusive();
    }

    // get imported geometry objects, or composites of imported objects in the selection
    public static IFilteredCollection<IMerlinObj> getObjs(MerlinData md)
    {
        // Accepts ImportedGeom objects, and GeomComposite groups only when they lie under
        // sceneGeom.
        return md.selection.get(IMerlinObj.class, obj -> obj instanceof ImportedGeom ||
                                                         (obj instanceof GeomComposite && md.hierarchy.isDescendent(md.sceneGeom, obj)));
    }

    // test if flattened collection meets certain size criteria
    // return true if testSize.test returns true on any valid collection size
    // lazily evaluates iterator up to the batch size that satisfies testSize, or until the end of collection
    private static boolean testFilteredSize(Collection<?> imported, IntPredicate testSize)
    {
        // generate size by unrolling iterator
        int size = 0;

        // first, test if already satisfied by initial 0 size
        if(testSize.test(size)) { return true; }

        // next, unroll iterator, testing intermediate sizes
        Iterator<?> it = imported.iterator();
        while(it.hasNext()) {
            ++size;
            // size is incremented before next(), so size n is tested once n elements are known to
            // exist.
            if(testSize.test(size)) { return true; }
            it.next();
        }

        return false;
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        // perform merge operation
        Optional<Runnable> task = startUiMerge(app, md, getObjs(md));
        if(!task.isPresent()) { return; }

        task.get().run();
    }

    // get task for starting UI merge
    // UI merge lets user merge any number of objects into a single component
    // UI merge asks the user for confirmation where needed before merging
    // everywhere that wants to do UI merge should call this method
    // returns empty if the user aborts
    public static Optional<Runnable> startUiMerge(MerlinApp app, MerlinData md, Collection<IMerlinObj> objs)
    {
        Runnable delTask = () -> {};

        // copy collection of objects to remove
        Collection<IMerlinObj> toRemove = new ArrayList<>(objs);

        // special handling for import type
        // if multiple importTypes, default to majority
        // if selected objects have different importTypes, warn
        Collection<ImportedGeom> igeoms = MerlinUtil.flatten(objs, ImportedGeom.class);
        // Takes the first item without checking, so objs must contain at least one ImportedGeom.
        ImportType importType = igeoms.iterator().next().getImportedType();
        Collection<ImportType> importTypes = theUtil.map(igeoms, ig -> ig.get(ImportedGeom.PROP_IMPORTED_TYPE));
        if(!theUtil.isUniform(importTypes)) {
            // object not uniform, warn user
            Pair<ImportType, Integer> maxType = theUtil.getMaxOccurrence(importTypes, ImportType.class);
            assert maxType != null;
            importType = maxType.v1;

            // prompt user to continue
            int option = md.ui(() -> JOptionPane.showConfirmDialog(
                    app.getActiveFrame(),
                    String.format(
                                    "<html>" + Intl.intl("The selected objects have different <b>Import Types</b>. The resulting object be assigned<br>\"%s\", which can be changed in the property panel."), maxType.v1.name),

                                    Intl.intl("Different BIM Types"),
                                    JOptionPane.OK_CANCEL_OPTION,
                                    JOptionPane.WARNING_MESSAGE));
            if(option != JOptionPane.OK_OPTION) {
                return Optional.empty();
            }
        }

        // The delete is prepared here so the user can cancel; it only runs inside the returned
        // task.
        Pair<Deletion.DelStatus, Runnable> status = Delete.startUiDelete(app, md, toRemove, false);
        if(status.v1 != Deletion.DelStatus.SUCCESS) {
            // abort on error
            // this may occur from user clicking cancel
            return Optional.empty();
        }
        delTask = status.v2;

        // merge the single objects
        ImportedGeom toAdd = merge(igeoms, MerlinUtil.getName(toRemove.iterator().next()), importType);

        // add merged object to model
        Object commonParent = md.hierarchy.getCommonParent(toRemove);
        // guard: if commonParent is not a GeomComposite, reset to default
        GeomComposite<? super ImportedGeom> parent;
        // The merged object goes under the common parent only when that parent is a group under
        // sceneGeom; otherwise it goes under sceneGeom.
        if(commonParent instanceof GeomComposite<?> &&
           md.hierarchy.isDescendent(md.sceneGeom, commonParent)) {
            parent = (GeomComposite) commonParent;
        } else {
            parent = md.sceneGeom;
        }

        // wrap action with autoundo
        Runnable deleteTask = delTask;
        // The delete and add run under the write lock as one undo step, so undo restores the
        // originals.
        return Optional.of(() -> {
                try(MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Merge objects"));
                    // perform delete
                    deleteTask.run();
                    // add replacement object
                    AddObject.add(md, parent, Collections.singleton(toAdd));
                    Undo.end(md);
                }
        });
    }

    // generate a single merged object from a collection of contiguous objects
    public static ImportedGeom merge(Collection<ImportedGeom> igeoms, String name, ImportType itype)
    {
        // Called with a single object, that same object is returned uncloned; the caller adds it
        // back after deleting it.
        assert !igeoms.isEmpty();
        ImportedGeom first = igeoms.iterator().next();

        // check if single object
        // if so, return first to avoid cloning
        if(igeoms.size() == 1) {
            return first;
        }

        GeomNodesMerger builder = new GeomNodesMerger();

        // build display props
        PropsBuilder props = new PropsBuilder();

        // iterate over objects, and merge into a single geometry node
        for(ImportedGeom obj: igeoms) {
            IGeomNode geom = obj.getGeom();

            // add display props
            int numPrims = geom.getNumPrims(7);
            props.add(obj.getDisplayProps(), numPrims);

            // add geom node
            builder.add(geom, numPrims);
        }
        IGeomNode node = builder.finish();

        // clone first object to get recessive props
        ImportedGeom merged = first.clone();

        merged.setName(name);
        merged.setGeom(node);
        merged.setDisplayProps(props.finalizeProps());
        merged.setImportedType(itype);

        return merged;
    }
}

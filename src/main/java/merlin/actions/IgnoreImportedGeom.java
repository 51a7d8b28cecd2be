package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ImportType;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Marks the selected imported geometry as ignored when model elements (rooms, doors, ...) are
 * generated from the imported model.
 */
public class IgnoreImportedGeom extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new IgnoreImportedGeom(),
        Intl.intl("Ignore in Model Generation,-,The selected imported geometry is not used when generating model elements."));

    public IgnoreImportedGeom() {
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    private static Collection<ImportedGeom> getObjs(MerlinData md) {
        // Already ignored geometry is left out, so the action is enabled only when something would
        // change and undo records only those objects.
        return md.selection.flatten(ImportedGeom.class, ig -> !ig.isIgnoredInModelGeneration());
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getObjs(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Collection<ImportedGeom> objs = getObjs(md);
        // Checked again because the selection may have changed since the last update.
        if (objs.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Ignore in Model Generation"));
            // Records the old import types before the loop overwrites them.
            Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_IMPORTED_TYPE);
            for (ImportedGeom ig : objs)
                ig.setImportedType(ImportType.IGNORED);
            Undo.end(md);
        }
    }
}

/*
 * Builds the list of objects that point at the current selection in the active scenario's
 * dependency snapshot. It shows them in a modeless dialog whose list offers to select them. The
 * same dependency walk is exposed through getReferencing for other callers, and the action is
 * enabled only while something is selected.
 */
package merlin.actions;

import java.util.Set;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.PathObjsList;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/** Shows all the objects that reference the currently-selected objects. */
public class ShowReferencingObjects extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ShowReferencingObjects(), Intl.intl("Show Referencing Objects..."));

    public ShowReferencingObjects() {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    /**
     * Every source and link is allowed, targets are limited to selected objects, and the callback
     * decides which sources to keep. The set keeps each source once even when it reaches several
     * selected targets.
     */
    public static Set<IMerlinObj> getReferencing(MerlinData md) {
        Set<IMerlinObj> referencing = new LinkedIdentityHashSet<>();
        Dependencies.getObjReferences(md,
                MerlinDepSnapshot.ACTIVE_SCENARIO,
                Predicates.alwaysTrue(),
                obj -> md.selection.isSelected(obj),
                (src, link, target) -> {
                    // A null link or a CONTAINED_BY link does not count as a reference, so a
                    // parent is not listed just for containing a selected object.
                    // EntryPointFactory is consulted only for links that pass those two checks.
                    if (link != null && link != DLink.CONTAINED_BY &&
                    // only sources that may be shown in referencing lists
                            EntryPointFactory.get(src).canShowInReferencingLists(md, src)) {
                        referencing.add(src);
                    }
                });
        return referencing;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Set<IMerlinObj> referencing = getReferencing(md);

        ShowObjectsDialog<IMerlinObj> dlg = new ShowObjectsDialog<>(app.getActiveFrame(), Intl.intl("Show Referencing Objects"),
                new PathObjsList(md, Intl.intl("Select Referencing Objects"), true, true, referencing));
        dlg.doModeless();
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(!md.selection.isDeepEmpty(IMerlinObj.class));
    }
}

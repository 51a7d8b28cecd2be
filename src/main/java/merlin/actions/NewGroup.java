/*
 * Adds a new, named group node under a composite the user picks in a dialog. Two instances are
 * built: the menu one and a context one that watches the selection and is enabled only when
 * exactly one composite that accepts groups is selected. run gathers the candidate parents and the
 * default parent, then addNewGroup shows the dialog and, if confirmed, inserts the group at index
 * 0 under the write lock inside one undo step and selects it.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.gui.NewGroupDlg;
import merlin.gui.guiUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.theUtil;

public class NewGroup extends AMerlinOp implements IEventObserver
{
    /**
     * Decides which composites may receive a group. It is shared by the root list, the enabled
     * check and the dialog, and is set before the hooks, whose context instance reads it.
     */
    private static final Predicate<Composite> s_filter = c -> c.canAddGroup();

    public static final Icon newGroupNodeIcon = guiUtil.loadMerlinIcon("newcomposite16_2.gif", 16);
    /**
     * The menu instance registers no selection observer, and its default parent is the first
     * candidate root.
     */
    public static final UIHook MENU_HOOK = new UIHook(new NewGroup(false),
                                                      Intl.intl("New Group Node...,-,Add a new group node"),
                                                      newGroupNodeIcon);
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewGroup(true),
                                                         Intl.intl("New Group Node...,-,Add a new group node"));

    private final boolean d_context;

    public NewGroup(boolean context)
    {
        super();
        d_context = context;
        if(d_context)
        {
            // The initial update sets the enabled state before any selection event arrives.
            SelectionObserver.add(this, Composite.class);
            update(null);
        }
    }

    @Override
    public void update(Events evt)
    {
        if(d_context)
        {
            MerlinData md = MerlinApp.getApp().getData();
            // The single selected item must be a composite and must pass the shared filter.
            setEnabled(md.selection.getSelectionCount() == 1 &&
                    md.selection.isExclusive(Composite.class) &&
                    s_filter.test(md.selection.getSelected(Composite.class).iterator().next()));
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        Composite<?> defRoot = null;
        // From the context menu the selected composite becomes the default parent in the dialog.
        if(d_context) defRoot = md.selection.getSelected(Composite.class).iterator().next();

        List<Composite> roots = new ArrayList<>();
        // Top-level and attractor composites are filtered, while every floor is offered as a
        // parent without the filter.
        roots.addAll(theUtil.filter(md.getChildren(), Composite.class, s_filter));
        roots.addAll(theUtil.filter(md.attractorsRoot.getChildren(), Composite.class, s_filter));
        roots.addAll(md.floors.getMembers(Floor.class));

        if(defRoot == null) defRoot = roots.iterator().next();
        addNewGroup(app, md, roots, defRoot);
    }

    public static void addNewGroup(MerlinApp app,
                                   MerlinData md,
                                   Collection<? extends Composite> roots,
                                   Composite<?> defRoot)
    {
        NewGroupDlg<Composite> dlg = new NewGroupDlg<>(app.getMainFrame(),
                                                       md,
                                                       roots,
                                                       defRoot,
                                                       Composite.class,
                                                       s_filter,
                                                       Intl.intl("Group Node"));
        // Any result other than 1 leaves the model unchanged.
        if(dlg.doModal() != 1) return;

        try(final MerlinData.WriteLock lock = md.lockWrite())
        {
            Composite<ICompElement> parentGroup = dlg.getParentGroup();

            //Add a new group comp
            String newName = dlg.getNewGroupName();
            Composite<?> group = parentGroup.newGroup(newName);
            // Returning here happens before the undo step opens, so nothing is recorded.
            if(group == null) return;

            //undo begin
            Undo.begin(Intl.intl("New Group Node"));
            // The undo entry uses index 0, matching where the group is inserted next.
            Undo.insertUndoEntry_deletePreserveIx(md, parentGroup, group, 0);

            parentGroup.insert(Collections.singleton(group), 0);

            //check to see if we need to set area as new working group
            if(md.hierarchy.isDescendent(md.activeFloor(), group))
            {
                // A group created inside the active floor becomes its working group.
                SetWorkingGroup.setWorkingGroup(md,
                                                md.activeFloor(),
                                                (GeomComposite) group);
            }

            //undo end
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(group);
            Undo.end(md);
        }
    }
}

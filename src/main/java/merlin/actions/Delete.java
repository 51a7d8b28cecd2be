package merlin.actions;

import java.awt.Window;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.NewCompUtil;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.gui.MerlinComboBox;
import merlin.gui.PathObjsList;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepSnapshot;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.framework.Deletion.DelInfo;
import thunderheadeng.gui.framework.Deletion.DelStatus;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

@SuppressWarnings("serial")
public class Delete
        extends AMerlinOp
        implements IEventObserver
{
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Delete16.gif");
    
    public static final UIHook UI_HOOK;
    
    static
    {
        // The action is enabled only while something is selected.
        UI_HOOK = new UIHook(new Delete(), Intl.intl("&Delete...,D,Delete selected objects"),
                             ICON);
        // Both Delete and Backspace trigger this action.
        UI_HOOK.putValue(Action.ACCELERATOR_KEY, 
                         KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0));
        UI_HOOK.putValue("AcceleratorKey1", 
                         KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0));
    }
    
    
    /**
     * Construct the action, listening for selection changes.
     */
    public Delete()
    {
        SelectionObserver.add(this, Object.class);
        
        // Sets the initial enablement before any selection event arrives.
        update(null);
    }
    
    
    private boolean canDelete(MerlinData md)
    {
        return testShouldEnable(md, !md.selection.isEmpty());
    }
    
    
    public static boolean testShouldEnable(MerlinData md, boolean anySelected)
    {
        return anySelected;
    }

    
    /**
     * Determine if the delete operation can be performed and update enablement.
     */
    @Override
    public void update(Events events)
    {
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(canDelete(md));
    }
    
    
    /**
     * Execute the delete operation.
     */
    @Override
    public void run(MerlinApp app, MerlinData md)
    {
        Collection<IMerlinObj> explicitSelObjs;
        // The selection is copied under a read lock; the lock is released before dialogs are shown
        // and deletion takes its own write lock.
        try (MerlinData.ReadLock lock = md.lockRead())
        {
            explicitSelObjs = md.selection.getSelected(IMerlinObj.class);
        }
        
        uiDelete(app, md, explicitSelObjs, true);
    }
    
    
    /**
     * Carry out a for-real, undoable deletion.
     * 
     * @param app the app, for showing dialogs
     * @param md the data from which to delete
     * @param explicitSelObjs the set of objects that has been explicitly designated for deletion
     * @param confirmDel whether to confirm the deletion with the user
     * 
     * @return the result of the deletion operation. If {@link Deletion.DelStatus#SUCCESS}, the
     *         deletion is complete and no other call is necessary.
     */
    public static Deletion.DelStatus uiDelete(MerlinApp app, 
                                              MerlinData md, 
                                              Collection<? extends IMerlinObj> explicitSelObjs, 
                                              boolean confirmDel)
    {
        Pair<DelStatus, Runnable> result;
        result = startUiDelete(app, md, explicitSelObjs, confirmDel);
        // Only on success is the deferred deletion run; any other status is returned without
        // changing data.
        if (result.v1 != DelStatus.SUCCESS)
        {
            return result.v1;
        }
        
        result.v2.run();
        return result.v1;
    }
    
    
    /**
     * Carry out all but the final stages of deleting objects. All stages are performed up to, and
     * with the exception of, actually deleting the objects. That is, GUI elements are shown and
     * correctly handled and all preconditions are verified.
     * 
     * @param app the app, for showing dialogs
     * @param md the data from which to delete
     * @param explicitSelObjs the set of objects that has been explicitly designated for deletion
     * @param confirmDel whether to confirm the deletion with the user
     * 
     * @return the result of the deletion operation. If {@link Deletion.DelStatus#SUCCESS}, the
     *         deletion is not complete and should be carried out by invoking the runnable.
     * @see #uiDelete(MerlinApp, MerlinData, Collection, boolean)
     */
    public static Pair<DelStatus, Runnable> 
    startUiDelete(MerlinApp app,
                  MerlinData md,
                  Collection<? extends IMerlinObj> explicitSelObjs,
                  boolean confirmDel)
    {
        return helper(md).startUiDelete(app, explicitSelObjs, confirmDel);
    }
    
    
    /**
     * A fresh Deletion helper is built on every call, bound to the given data.
     */
    private static Deletion<MerlinData, IMerlinObj> helper(MerlinData md)
    {
        return new Deletion<>(new AppCallback(md));
    }
    
    
    /**
     * Execute the delete operation without interaction.
     * 
     * @param md the data from which to delete
     * @param explicitSelObjs the objects to delete
     * @param removeContainedObjs whether contained objects are removed as well
     * @return the delete status
     */
    public static DelStatus headlessDelete(MerlinData md,
                                           Collection<? extends IMerlinObj> explicitSelObjs,
                                           boolean removeContainedObjs)
    {
        return helper(md).headlessDelete(md, explicitSelObjs, removeContainedObjs);
    }
    
    
    /**
     * Execute the delete operation without interaction.
     * 
     * @param md the data from which to delete
     * @param explicitSelObjs the objects to delete
     * @param removeContainedObjs whether contained objects are removed as well
     * @param failedDeletions receives the objects that could not be deleted
     * @return the delete status
     */
    public static DelStatus 
    headlessDelete(MerlinData md,
                   Collection<? extends IMerlinObj> explicitSelObjs,
                   boolean removeContainedObjs,
                   Consumer<? super IMerlinObj> failedDeletions)
    {
        return helper(md).headlessDelete(md, explicitSelObjs, removeContainedObjs,
                                         failedDeletions);
    }

    
    static class AppCallback
            implements Deletion.IAppCallback<MerlinData, IMerlinObj>
    {
        private final MerlinData md;
        
        private AppCallback(MerlinData data)
        {
            md = data;
        }
        
        /**
         * Only objects whose entry point allows it appear in the lists of dependents shown to the
         * user.
         */
        public Predicate<? super IMerlinObj> getUiDependentObjFilter()
        {
            return obj -> {
                EntryPoint<IMerlinObj> ep = EntryPointFactory.get(obj);
                return ep.canShowInReferencingLists(md, obj);
            };
        }
        
        @Override
        public MerlinData getDomain()
        {
            return md;
        }
        
        public Class<IMerlinObj> getObjType()
        {
            return IMerlinObj.class;
        }
        
        public DepSnapshot<MerlinData> takeDependencySnapshot()
        {
            return md.takeFullDependencySnapshot();
        }
        
        @Override
        public Composite<? extends IMerlinObj> getRoot(IMerlinObj obj)
        {
            @SuppressWarnings("unchecked") // if we can't get the correct type, so be it
            EntryPoint<IMerlinObj> ep = (EntryPoint<IMerlinObj>) EntryPointFactory.get(obj);
            
            return ep.getRootComposite(md);
        }
        
        /***********
         * Hierarchy API
         ***********/
        
        @Override
        public IMerlinObj getParent(Object obj)
        {
            return (IMerlinObj) md.hierarchy.<IMerlinObj>getParent(obj);
        }

        
        @Override
        public Collection<? extends IMerlinObj> getChildren(IMerlinObj obj)
        {
            return theUtil.filter(md.hierarchy.getChildren(obj), IMerlinObj.class);
        }
        
        
        @Override
        public String getDisplayName(IMerlinObj obj)
        {
            return MerlinUtil.getName(obj);
        }
        
        
        @Override
        public String getCategoryName(IMerlinObj obj)
        {
            return EntryPointFactory.get(obj).getCategoryName(md, obj);
        }
        
        
        /***********
         * Type Detection
         ***********/
        
        public boolean isGroup(Object obj)
        {
            return obj instanceof Composite<?>;
        }
        
        
        /***********
         * Deletion Behavior
         ***********/

        @Override
        public boolean isAutoDeleteGroup(IMerlinObj obj)
        {
            return EntryPointFactory.get(obj).isAutoDeleteGroup(md, obj);
        }
        
        
        public int getNumChildren(Object obj)
        {
            return md.hierarchy.getNumChildren(obj);
        }
        
        
        public Collection<? extends IMerlinObj> flatten(Collection<?> objs)
        {
            return MerlinUtil.flatten(objs, IMerlinObj.class);
        }
        
        public <T> Collection<? extends T> flatten(Collection<?> objs, Class<T> type)
        {
            return MerlinUtil.flatten(objs, type);
        }

        
        @Override
        public boolean isDeletionUndoable(IMerlinObj obj)
        {
            return EntryPointFactory.get(obj).isDeleteUndoable(md, obj);
        }

        
        public Exception getDeletionError(Object obj)
        {
            @SuppressWarnings("unchecked")
            EntryPoint<Object> ep = (EntryPoint<Object>) EntryPointFactory.get(obj);
            
            return ep.getDeletionErr(md, obj);
        }
        
        
        public <T> Class<? super T> getDomainRequiredType(T obj)
        {
            return EntryPointFactory.get(obj).getDomainRequiredType(md, obj);
        }
        
        
        /***********
         * Showing / Selecting Objects
         ***********/
        
        public void showObjects(Window parent, String title, 
                                Collection<? extends IMerlinObj> objs)
        {
            ShowObjectsDialog<IMerlinObj> showObjs;
            showObjs = new ShowObjectsDialog<>(parent, title,
                                               new PathObjsList(md, "", false, true, objs));
            showObjs.doModal();
        }
        
        public <T extends IMerlinObj>
        guiComboBox<T> newComboBox(Class<?> type, List<T> objs, String nullName)
        {
            MerlinComboBox<T> combo;
            combo = new MerlinComboBox<>(md, type, md2 -> objs);
            combo.setNullName(nullName);
            return combo;
        }
        
        
        /***********
         * Minutiae
         ***********/
        
        public <T extends IMerlinObj> Comparator<T> getSorter(Collection<? extends T> objs)
        {
            return MerlinUtil.getSorter(md, objs);
        }
        
        /**
         * Returns the rooms and doors to recreate after deletion; an empty list means nothing is
         * added.
         */
        public Collection<? extends IMerlinObj>
        gatherAddObjs(DelInfo<MerlinData, IMerlinObj> delInfo)
                throws CancelledException
        {
            // Gather the elevators being deleted to see if we should offer to restore the comps
            Collection<Elevator> delElevators = MerlinUtil.flatten(delInfo.delObjs(), 
                                                                   Elevator.class);
            if (!delElevators.isEmpty())
            {
                // Yes restores rooms, No deletes without restoring, and Cancel or closing the
                // dialog aborts the whole deletion with a CancelledException.
                int option =
                        JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
                                Intl.intl("Would you like to restore the rooms used to create the deleted elevators?"),
                                Intl.intl("Restore Original Rooms?"), JOptionPane.YES_NO_CANCEL_OPTION);
                if (option == JOptionPane.YES_OPTION)
                {
                    List<IEgressComp> addObjs = new ArrayList<>();
                    
                    for (Elevator elevator : delElevators)
                    {
                        convertElevatorDischargeComps(elevator, addObjs);
                    }
                    
                    return addObjs;
                }
                else if (option != JOptionPane.NO_OPTION)
                {
                    throw new CancelledException();
                }
            }
            
            return Collections.emptyList();
        }
        
        /**
         * Appends one egress room rebuilt from the elevator's discharge room, followed by one
         * egress door per elevator door of that room.
         */
        private void convertElevatorDischargeComps(Elevator elevator, List<IEgressComp> comps)
        {
            ElevatorRoom er = elevator.getDischargeRoom();
            comps.add(new EgressRoom(er.getName(), er.getModel(), 0));
            
            for (ElevatorDoor ed : er.getElevatorDoors())
            {
                comps.add(new EgressDoor(ed.getName(), false, ed.getRoom1(), ed.getRoom2(),
                                         ed.getDoorGeom()));
            }
        }
        
        public void performDelete(Collection<? extends IMerlinObj> restoreSel,
                                  DelInfo<MerlinData, IMerlinObj> delInfo,
                                  Collection<? extends IMerlinObj> addObjs, boolean undoable)
        {
            // The whole delete, including selection reset, reference replacement and restored
            // rooms, is one undo step under the write lock.
            try (MerlinData.WriteLock lock = md.lockWrite())
            {
                Undo.begin(Intl.intl("Delete"));
                
                // A deletion that cannot be undone breaks the undo chain so earlier steps cannot
                // be undone across it.
                if (!undoable)
                {
                    Undo.insertEntry_breakChain(md);
                }
                
                // The selection is cleared before deletion so it never refers to removed objects;
                // undo brings the old selection back.
                restoreSelection(restoreSel);
                
                delete(delInfo);
                
                IFilteredCollection<IEgressComp> egressComps;
                egressComps = theUtil.filter(addObjs, IEgressComp.class);
                assert egressComps.isExclusive();
                NewCompUtil.addEgressComps(md, true, egressComps);
                
                Undo.end(md);
            }
            
            // Once no agents remain, the occupant name generator restarts; this runs after the
            // write lock is released.
            if (md.agents.getDeepMembers().isEmpty())
            {
                md.occNameGen.reset();
            }
        }
        
        public void delete(DelInfo<MerlinData, IMerlinObj> delInfo)
        {
            // An empty deletion set returns before any undo entries are recorded or references
            // replaced.
            if (delInfo.delObjs().isEmpty())
            {
                return;
            }
            
            // An object counts as deleted when it or any ancestor in the hierarchy is in the
            // deletion set, so children of a deleted group are treated as going away with it.
            Predicate<Object> isMarkedForDeletion = obj -> {
                for (Object o = obj; o != null; o = md.hierarchy.getParent(o))
                {
                    if (delInfo.delObjs().contains(o))
                    {
                        return true;
                    }
                }
                return false;
            };
            
            // Gather the restore information for dependents whose references will be replaced.
            Set<RestoreInfo> toRestore = new LinkedHashSet<>();
            
            // Undo entries for replaced references must be recorded before any reference is
            // actually replaced below, so that undo restores each dependent to the object it
            // pointed at before the delete.
            for (var entry : delInfo.replacements().entrySet())
            {
                IMerlinObj refObj = entry.getKey();
                
                Set<Dependency<MerlinData, ? extends IDirectDependent<MerlinData>,
                                       ? super Object, ? super IMerlinObj>>
                        dependents = delInfo.deps().getDependents(refObj);
                
                for (var dep : dependents)
                {
                    // only dependents with a callback, not being deleted and supporting
                    // replacement
                    if (dep.callback == null || isMarkedForDeletion.test(dep.source)
                        || !dep.supportsReplacement())
                    {
                        continue;
                    }
                    // The LinkedHashSet drops repeated source, callback and reference triples, so
                    // each undo entry is recorded once and in discovery order.
                    toRestore.add(new RestoreInfo(dep.source, dep.callback, refObj));
                }
            }
            
            toRestore.forEach(info -> info.callback().replDep().insertUndoEntry(md, info.src(),
                                                                                 info.ref()));
            
            // This second pass replaces references on dependents that survive; it repeats the
            // filtering of the first pass so both passes visit the same dependents.
            for (var entry : delInfo.replacements().entrySet())
            {
                var dependents = delInfo.deps().getDependents(entry.getKey());
                
                for (var dep : dependents)
                {
                    // skip dependents without a callback or that are being deleted themselves
                    if (dep.callback == null || isMarkedForDeletion.test(dep.source))
                    {
                        continue;
                    }
                    
                    // Surviving dependents that cannot take a replacement are expected to be only
                    // containment links, which are left untouched here.
                    assert dep.supportsReplacement() || dep.link() == DLink.CONTAINED_BY;
                    
                    if (dep.supportsReplacement())
                    {
                        dep.replaceDependency(md, entry.getKey(), entry.getValue());
                    }
                }
            }
            
            // Each object gets an undo entry before it is removed, so undo can put it back.
            for (IMerlinObj obj : delInfo.delObjs())
            {
                @SuppressWarnings("unchecked") // we can't accommodate this anyway
                EntryPoint<IMerlinObj> ep = (EntryPoint<IMerlinObj>) EntryPointFactory.get(obj);
                
                if (ep == null)
                {
                    continue; // no entry point for this object
                }
                
                // Indexed objects are recorded as an insert so undo can restore their position;
                // others are recorded as a plain add.
                if (ep.isIndexed(md, obj))
                {
                    Undo.insertUndoEntry_insert(md, obj);
                }
                else
                {
                    Undo.insertUndoEntry_add(md, obj);
                }
                ep.delete(md, obj);
            }
        }
        
        
        /**
         * The argument is ignored: the current selection is always recorded for undo and then
         * cleared.
         */
        private void restoreSelection(@SuppressWarnings("unused")
            Collection<? extends IMerlinObj> objs)
        {
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.clear();
        }
    }
}

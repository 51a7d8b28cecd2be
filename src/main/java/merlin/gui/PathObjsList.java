/*
 * Shows a list of model objects whose selection is kept in step with the model's shared selection.
 * All of its behaviour comes from one callback. The callback sorts the objects when autoSort is
 * set, reads and writes selection through md.selection, and reacts to selection-change and
 * name-change events. It also labels cells by object name and shows the application's context
 * menu.
 */
package merlin.gui;

import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JPopupMenu;

import merlin.MerlinApp;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.AObjsList;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;

/**
 * A list of IMerlinObjs that is *not* a IManager but functions in similar way (allows decorations, custom context menus,
 * etc.)
 *
 */
public class PathObjsList extends AObjsList<IMerlinObj>
{
    public PathObjsList(
            MerlinData md,
            String undoDesc,
            boolean linkSelection,
            boolean autoSort,
            Collection<? extends IMerlinObj> objs) {
        // The callback must come from a static method, because nothing of the instance may be used
        // before super runs; the raw Collection cast fits objs to the superclass parameter.
        super(getCallback(md,undoDesc), linkSelection, autoSort, (Collection) objs);
    }

    private static ICallback<IMerlinObj> getCallback(MerlinData md, String undoDesc) {
        return new ICallback<IMerlinObj>(){
            @Override
            public Collection<? extends IMerlinObj> finalizeObjs(Collection<? extends IMerlinObj> objs, boolean autoSort) {
                // With autoSort off, the input is returned unchanged and in its own order.
                if (!autoSort)
                    return objs;
                // Sorting a copy leaves the caller's collection untouched.
                List<IMerlinObj> sortedReplacements = new ArrayList<>(objs);
                Comparator<IMerlinObj> baseSorter = MerlinUtil.getSorter(md, objs);
                // Nulls sort first, and the base sorter only ever sees non-null objects; for
                // example, [b, null, a] becomes [null, a, b] when the sorter puts a before b.
                sortedReplacements.sort((o1,o2) -> {
                    if (o1 == o2)
                        return 0;
                    if (o1 == null)
                        return -1;
                    if (o2 == null)
                        return +1;
                    return baseSorter.compare(o1, o2);
                });
                return sortedReplacements;
            }

            @Override
            public Events getEvents() {
                return md.getEvents();
            }

            @Override
            public boolean isSelectionEvent(IEventRecord<?> events) {
                return ((IEventRecord) events).containsChange(MerlinData.SELECTION_CHANGED);
            }

            @Override
            public boolean isDecorationEvent(IEventRecord<?> events) {
                // A name change only calls for cells to be redrawn, because labels show names.
                return events.containsChange(NamedMerlinObj.NAME);
            }

            @Override
            public boolean isSelected(IMerlinObj obj) {
                return md.selection.isSelected(obj);
            }

            @Override
            public void setSelection(AObjsList<IMerlinObj> dlg, Collection<? extends IMerlinObj> objs) {
                // The new selection replaces the old one rather than adding to it. The
                // restore-selection undo entry is recorded before clear, so undoing brings back
                // the previous selection, all under the write lock.
                MerlinOp op = new MerlinOpImpl(
                        (app,md_) -> {
                            try (MerlinData.WriteLock lock = md_.lockWrite()) {
                                Undo.begin(undoDesc);
                                    Undo.insertUndoEntry_restoreSelection(md_);
                                    md_.selection.clear();
                                    md_.selection.selectAll(objs);
                                Undo.end(md_);
                            }
                });
                UIHook.run(dlg,"PathObjsList.updateSelAction.valueChanged",op,0);
            }

            @Override
            public void decorateCells(DefaultListCellRenderer r, JList list, Object value, int index,
                    boolean isSelected, boolean cellHasFocus) {
                guiUtil.decorateCellRenderer(md, list::repaint, value,r,isSelected,cellHasFocus,true,true);
                // The text is set after decoration, so the cell always shows the object's name.
                r.setText(MerlinUtil.getName(value));
            }

            @Override
            public JPopupMenu getContextMenu(MouseEvent e) {
                // The same application-wide menu is returned whatever the mouse event.
                return MerlinApp.getContextMenu();
            }
        };
    }

}

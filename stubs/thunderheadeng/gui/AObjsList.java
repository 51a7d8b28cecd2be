// Replacement for the maker's library class thunderheadeng.gui.AObjsList (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;

/**
 * A list of objects of a model, shown with the model's decorations and context menu. With linked
 * selection, selecting rows selects the objects in the model and the rows follow the model's
 * selection. Objects removed from the model leave the list. The model is reached through an
 * {@link ICallback}.
 */
public class AObjsList<T> extends guiPanel
{
    private static final long serialVersionUID = 1L;

    /** How the list reaches its model. */
    public interface ICallback<T>
    {
        /** The objects to show, in order (e.g. sorted when autoSort). */
        Collection<? extends T> finalizeObjs(Collection<? extends T> objs, boolean autoSort);

        /** The model's events. */
        Events getEvents();

        /** Whether the events changed the selection. */
        boolean isSelectionEvent(IEventRecord<?> events);

        /** Whether the events changed how objects are shown (e.g. names). */
        boolean isDecorationEvent(IEventRecord<?> events);

        boolean isSelected(T obj);

        /** Selects the objects in the model. */
        void setSelection(AObjsList<T> list, Collection<? extends T> objs);

        /** Sets up the renderer for the object (text, icon, tooltip). */
        @SuppressWarnings("rawtypes")
        void decorateCells(DefaultListCellRenderer r, JList list, Object value, int index, boolean isSelected,
                           boolean cellHasFocus);

        /** The context menu at the mouse event, or null. */
        JPopupMenu getContextMenu(MouseEvent e);
    }

    private final ICallback<T> d_callback;
    private final boolean d_linkSelection;
    private final boolean d_autoSort;
    private final DefaultListModel<T> d_model = new DefaultListModel<>();
    private final JList<T> d_list = new JList<>(d_model);
    private final IEventObserver d_observer = this::update;
    private boolean d_updatingSelection = false;

    public AObjsList(ICallback<T> callback, boolean linkSelection, boolean autoSort, Collection<T> objs)
    {
        super(new BorderLayout());
        d_callback = callback;
        d_linkSelection = linkSelection;
        d_autoSort = autoSort;
        setObjs(objs);

        d_list.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        d_list.setCellRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                d_callback.decorateCells(this, list, value, index, isSelected, cellHasFocus);
                return this;
            }
        });
        d_list.addListSelectionListener(e -> {
            if (e.getValueIsAdjusting() || d_updatingSelection || !d_linkSelection)
                return;
            d_callback.setSelection(this, d_list.getSelectedValuesList());
        });
        d_list.addMouseListener(new ContextMenuListener(e -> {
            int ix = d_list.locationToIndex(e.getPoint());
            if (ix >= 0 && !d_list.isSelectedIndex(ix))
                d_list.setSelectedIndex(ix);
            return d_callback.getContextMenu(e);
        }));
        JScrollPane sp = new JScrollPane(d_list);
        sp.setPreferredSize(new Dimension(300, 300));
        add(sp, BorderLayout.CENTER);

        // the model is observed while the list is shown
        addAncestorListener(new AncestorListener() {
            @Override public void ancestorAdded(AncestorEvent event)
            {
                Events ev = d_callback.getEvents();
                if (ev != null && !ev.isObserver(d_observer))
                    ev.addObserver(d_observer);
                syncSelection();
            }

            @Override public void ancestorRemoved(AncestorEvent event)
            {
                Events ev = d_callback.getEvents();
                if (ev != null)
                    ev.removeObserver(d_observer);
            }

            @Override public void ancestorMoved(AncestorEvent event) {}
        });
    }

    /** Shows these objects. */
    public void setObjs(Collection<? extends T> objs)
    {
        d_model.clear();
        for (T o : d_callback.finalizeObjs(objs, d_autoSort))
            d_model.addElement(o);
        syncSelection();
    }

    private void update(Events events)
    {
        Runnable r = () -> {
            IEventRecord<Object> rec = events.getEvents(Object.class);
            Set<Object> removed = rec.getRemovedObjs();
            if (!removed.isEmpty()) {
                for (int i = d_model.size() - 1; i >= 0; i--)
                    if (removed.contains(d_model.get(i)))
                        d_model.remove(i);
            }
            if (d_linkSelection && d_callback.isSelectionEvent(rec))
                syncSelection();
            if (d_callback.isDecorationEvent(rec))
                d_list.repaint();
        };
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    /** Selects the rows of the objects selected in the model (with linked selection). */
    private void syncSelection()
    {
        if (!d_linkSelection)
            return;
        d_updatingSelection = true;
        try {
            List<Integer> ixs = new ArrayList<>();
            for (int i = 0; i < d_model.size(); i++)
                if (d_callback.isSelected(d_model.get(i)))
                    ixs.add(i);
            d_list.setSelectedIndices(ixs.stream().mapToInt(Integer::intValue).toArray());
        } finally {
            d_updatingSelection = false;
        }
    }
}

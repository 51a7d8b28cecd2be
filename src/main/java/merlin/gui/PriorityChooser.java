package merlin.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Chooses an order of priority among objects of the model (e.g. the order in which an elevator
 * serves floors). Shown as a link naming the objects in their order, or the default description
 * when the order is the default one (that of the sorter); clicking it opens a dialog to reorder
 * the objects.
 * <p>
 * A priority given to the chooser may list only the first objects: the available objects it
 * leaves out follow them in the default order, and {@link #getPriority()} gives the whole order.
 * The chooser's {@link #getComm() Comm} is told of each edit by the user.
 *
 * @param <T> the type of objects ordered
 */
public class PriorityChooser<T extends IMerlinObj> extends guiPanel implements IEventObserver
{
    private static final long serialVersionUID = 1L;

    private final MerlinData d_data;
    private final String d_desc;
    private final String d_defaultDesc;
    private final String d_emptyDesc;
    private final Composite<? extends ICompElement> d_root;
    private final Class<T> d_clazz;
    private final JEditorPane d_editor;
    private Predicate<? super T> d_filter;
    private Comparator<T> d_sorter;
    /** The available objects in the default order. */
    private List<T> d_availObjs;
    /** The priority as given or edited; null when it differs between the objects edited. */
    private List<T> d_priority;
    private boolean d_applicable = true;
    private boolean d_modified = false;

    /**
     * @param md the model
     * @param desc the title of the dialog
     * @param defaultDesc shown when the order is the default one
     * @param emptyDesc shown when there is nothing to order, or the priority does not apply
     * @param root the group whose objects are ordered
     * @param clazz the type of objects ordered
     * @param availFilter which objects can be ordered (null for all)
     */
    public PriorityChooser(MerlinData md, String desc, String defaultDesc, String emptyDesc,
                           Composite<? extends ICompElement> root, Class<T> clazz, Predicate<? super T> availFilter)
    {
        d_data = md;
        d_desc = desc;
        d_defaultDesc = defaultDesc;
        d_emptyDesc = emptyDesc;
        d_root = root;
        d_clazz = clazz;
        // A null filter becomes accept-all, so d_filter is never null when updateAvailable tests
        // objects.
        d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;
        // Starts as the default order (empty), not as null, which would show "[mixed]".
        d_priority = Collections.emptyList();

        d_editor = guiUtil.<JEditorPane>getHtmlLabel("", e -> edit());
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(d_editor, 1.0);
        gb.finalizeRows();

        d_data.getEvents().addObserver(this);
        // Must come after d_editor is built, because updateAvailable ends in updateDesc, which
        // writes to the editor.
        updateAvailable();
    }

    /**
     * Sets the default order (null for the model's order). It orders the objects the priority
     * leaves out.
     */
    public void setSorter(Comparator<T> sorter)
    {
        // An equal sorter skips the re-sort and the redraw.
        if (Objects.equals(d_sorter, sorter)) return;
        d_sorter = sorter;
        updateAvailable();
    }

    /** Sets which objects can be ordered. */
    public void setFilter(Predicate<? super T> filter)
    {
        d_filter = filter == null ? Filters.acceptAll(d_clazz) : filter;
        updateAvailable();
    }

    /** Sets whether a priority applies to the objects edited; if not, it cannot be edited. */
    public void setApplicable(boolean applicable)
    {
        d_applicable = applicable;
        updateDesc();
    }

    /**
     * Shows a priority.
     *
     * @param priority the first objects in order of priority (empty for the default order);
     *        null when the priority differs between the objects edited
     */
    public void setPriority(List<T> priority)
    {
        // Copied so that later changes to the caller's list do not change the priority shown.
        d_priority = priority == null ? null : new ArrayList<>(priority);
        updateDesc();
    }

    /**
     * @return all available objects in order of priority: those of the priority first, then the
     *         rest in the default order; null when the priority differs between the objects
     *         edited and was not edited
     */
    public List<T> getPriority()
    {
        // getOrder fits the priority to the current objects: it drops those no longer available
        // and appends new ones in the default order.
        return d_priority == null ? null : getOrder(d_priority);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
        super.setModified(modified);
    }

    @Override
    public void update(Events events)
    {
        // Only events touching objects of type T re-read the available objects. The priority is
        // kept as it was, and getOrder fits it to the new list.
        if (events.isAffected(d_clazz))
            updateAvailable();
    }

    /** Opens the dialog to reorder the objects. */
    protected void edit()
    {
        // Same condition as the link in updateDesc: with nothing to order, or no priority
        // applying, clicks do nothing.
        if (!d_applicable || d_availObjs.isEmpty())
            return;
        Window parent = guiUtil.getWindow(this);
        // A mixed priority opens in the default order.
        List<T> order = getOrder(d_priority != null ? d_priority : Collections.<T>emptyList());
        PriorityDlg<T> dlg = new PriorityDlg<>(parent, d_desc, d_data, order, d_availObjs);
        if (dlg.doModal() != guiDialog.OK)
            return;
        // The dialog returns every available object, so from here on the priority lists them all
        // and is no longer null.
        d_priority = dlg.getOrder();
        updateDesc();
        d_modified = true;
        getComm().touch(this);
    }

    /** The available objects: those of first (in its order), then the others in the default order. */
    private List<T> getOrder(List<T> first)
    {
        // Identity sets compare objects by reference, not equals. An object of first that is not
        // available is dropped, and a duplicate keeps its first place. E.g. available [A, B, C]
        // and first [C, X, C] give [C, A, B].
        Set<T> avail = new LinkedIdentityHashSet<>(d_availObjs);
        Set<T> order = new LinkedIdentityHashSet<>();
        for (T obj : first) {
            if (avail.contains(obj))
                order.add(obj);
        }
        // Adding an object already in the linked set keeps its place, so only the ones left out
        // are appended, in the default order.
        order.addAll(d_availObjs);
        return new ArrayList<>(order);
    }

    private void updateAvailable()
    {
        List<T> all = new ArrayList<>();
        for (T obj : d_root.getDeepMembers(d_clazz)) {
            if (d_filter.test(obj))
                all.add(obj);
        }
        // With no sorter set, the model's sorter for these objects gives the default order.
        all.sort(d_sorter != null ? d_sorter : MerlinUtil.getSorter(d_data, all));
        d_availObjs = all;
        updateDesc();
    }

    private void updateDesc()
    {
        String desc;
        // When false the text is not a link, and edit() refuses for the same reason.
        boolean link = d_applicable && !d_availObjs.isEmpty();
        if (!link) {
            desc = "[" + d_emptyDesc + "]";
        } else if (d_priority == null) {
            desc = Intl.intl("[mixed]");
        } else {
            List<T> order = getOrder(d_priority);
            // A priority that lists every object in the default order still reads as the default
            // description.
            if (order.equals(d_availObjs))
                desc = "[" + d_defaultDesc + "]";
            else
                desc = order.stream().map(MerlinUtil::getName).collect(Collectors.joining(", "));
        }
        // shorten if needed, keeping the whole text for the tooltip
        FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        // Shortened before escaping, so the limit applies to the visible text and not to HTML
        // entities.
        String displayDesc = thunderheadeng.gui.guiUtil.shorten(desc, 100, fm);
        boolean isShortened = !displayDesc.equals(desc);
        displayDesc = thunderheadeng.gui.guiUtil.escapeHTML(displayDesc);
        if (link)
            displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
        d_editor.setText(displayDesc);
        // The tooltip is set only when text was cut. Otherwise it is cleared.
        d_editor.setToolTipText(isShortened ? desc : null);
    }

    /** Dialog listing the objects in order, with buttons to move the selected one. */
    private static class PriorityDlg<T extends IMerlinObj> extends guiDialog
    {
        private static final long serialVersionUID = 1L;

        private final DefaultListModel<T> d_model = new DefaultListModel<>();
        private final JList<T> d_list = new JList<>(d_model);
        private final JButton d_upBtn = new JButton(Intl.intl("Move Up"));
        private final JButton d_downBtn = new JButton(Intl.intl("Move Down"));
        private final JButton d_resetBtn = new JButton(Intl.intl("Reset"));

        PriorityDlg(Window parent, String title, MerlinData md, List<T> order, List<T> defaultOrder)
        {
            super(parent, title, guiDialog.OK | guiDialog.CANCEL);
            setOrder(order);

            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Between 4 and 15 rows: 2 objects show 4 rows, 30 objects show 15 with a scroll bar.
            d_list.setVisibleRowCount(Math.min(Math.max(order.size(), 4), 15));
            d_list.setCellRenderer(new DefaultListCellRenderer()
            {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                              boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    if (value != null)
                        guiUtil.decorateCellRenderer(md, list::repaint, value, this, isSelected, cellHasFocus, true, true);
                    return this;
                }
            });
            d_list.addListSelectionListener(e -> updateButtons());

            d_upBtn.setToolTipText(Intl.intl("Gives the selected row a higher priority."));
            d_upBtn.addActionListener(e -> move(-1));
            d_downBtn.setToolTipText(Intl.intl("Gives the selected row a lower priority."));
            d_downBtn.addActionListener(e -> move(1));
            d_resetBtn.setToolTipText(Intl.intl("Restores the default order."));
            d_resetBtn.addActionListener(e -> {
                // Restores the default order as it was when the dialog opened. Clearing the model
                // drops the selection, so the buttons are updated.
                setOrder(defaultOrder);
                updateButtons();
            });

            guiPanel btnPnl = new guiPanel();
            GridBagHelper bgb = new GridBagHelper(btnPnl);
            bgb.fill = GridBagHelper.Fill.HORIZONTAL;
            bgb.addRow(d_upBtn);
            bgb.addRow(d_downBtn);
            bgb.addRow(d_resetBtn);
            bgb.finalizeRows();

            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(new JScrollPane(d_list), new double[] { 1.0, 1.0 }, btnPnl, GridBagHelper.Anchor.TOP);
            setResizable(true);
            updateButtons();
        }

        List<T> getOrder()
        {
            List<T> order = new ArrayList<>(d_model.size());
            for (int i = 0; i < d_model.size(); i++)
                order.add(d_model.get(i));
            return order;
        }

        private void setOrder(List<T> order)
        {
            d_model.clear();
            for (T obj : order)
                d_model.addElement(obj);
        }

        /** Moves the selected row by delta rows, keeping it selected. */
        private void move(int delta)
        {
            int ix = d_list.getSelectedIndex();
            int to = ix + delta;
            // Ignored with no selection or past either end, e.g. Move Up on the first row.
            if (ix < 0 || to < 0 || to >= d_model.size())
                return;
            // Since delta is always 1 or -1, removing and inserting at to swaps the row with its
            // neighbour.
            T obj = d_model.remove(ix);
            d_model.add(to, obj);
            // The removal deselects the row, so it is selected again at its new place.
            d_list.setSelectedIndex(to);
            d_list.ensureIndexIsVisible(to);
        }

        private void updateButtons()
        {
            int ix = d_list.getSelectedIndex();
            d_upBtn.setEnabled(ix > 0);
            // Move Down is disabled on the last row and when nothing is selected.
            d_downBtn.setEnabled(ix >= 0 && ix < d_model.size() - 1);
        }
    }
}

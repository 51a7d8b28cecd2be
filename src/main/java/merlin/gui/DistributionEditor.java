package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.JScrollPane;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * Edits a distribution (an urn) of objects of the model, e.g. the profiles given to new occupants:
 * shown as a link describing the distribution (e.g. "Default (75%), Slow (25%)"), clicked it opens
 * a table of the available objects, each with its share in percent. The value is null when the
 * objects edited have different distributions.
 */
public class DistributionEditor<T extends IMerlinObj> extends AValEditor<IUrn<T>> implements IEventObserver
{
    private static final long serialVersionUID = 1L;

    private final MerlinData d_data;
    private final String d_name;
    private final Composite<?> d_root;
    private final Class<T> d_clazz;
    private final Predicate<? super T> d_filter;
    private final JEditorPane d_link;
    private Function<MerlinData, ? extends Collection<? extends T>> d_extraObjs = md -> Collections.emptyList();
    private List<T> d_available = Collections.emptyList();

    /**
     * @param md the model
     * @param name what is distributed, e.g. "Profile"
     * @param root the group holding the objects offered
     * @param clazz the type of the objects offered
     * @param filter the objects offered (null for all)
     */
    public DistributionEditor(MerlinData md, String name, Composite<?> root, Class<T> clazz, Predicate<? super T> filter)
    {
        super(IUrn.class);
        d_data = md;
        d_name = name;
        d_root = root;
        d_clazz = clazz;
        // A null filter offers every object.
        d_filter = filter != null ? filter : o -> true;
        d_link = guiUtil.getHtmlLabel("", e -> {
            if (isEnabled())
                editValue();
        });
        setLayout(new BorderLayout());
        add(d_link, BorderLayout.CENTER);

        md.getEvents().addObserver(this);
        updateAvailable();
        // The starting value gives the whole share to the first object offered, or is null (shown
        // as "[mixed]") when none is offered. It is not counted as an edit.
        setValue(d_available.isEmpty() ? null : new InfiniteUrn<>(Collections.singletonMap(d_available.get(0), 1.0)));
        setModified(false);
    }

    /** Also offers the objects the function gives for the model (e.g. a "no change" object), before the others. */
    public void setExtraObjs(Function<MerlinData, ? extends Collection<? extends T>> extraObjs)
    {
        d_extraObjs = extraObjs != null ? extraObjs : md -> Collections.emptyList();
        updateAvailable();
    }

    /** The objects offered, in the order shown. */
    public List<T> getAvailable()
    {
        return Collections.unmodifiableList(d_available);
    }

    private void updateAvailable()
    {
        List<T> objs = new ArrayList<>();
        for (T obj : d_root.getDeepMembers(d_clazz))
            if (d_filter.test(obj))
                objs.add(obj);
        objs.sort(MerlinUtil.getSorter(d_data, objs));
        // Extra objects come first; objects from the group that equal one of them are not added
        // twice.
        List<T> all = new ArrayList<>(d_extraObjs.apply(d_data));
        for (T obj : objs)
            if (!all.contains(obj))
                all.add(obj);
        d_available = all;

        // objects no longer there leave the distribution
        IUrn<T> urn = getValue();
        if (urn != null) {
            Map<T, Double> weights = urn.getWeights();
            Map<T, Double> kept = new LinkedHashMap<>();
            weights.forEach((obj, w) -> {
                if (containsIdentical(d_available, obj))
                    kept.put(obj, w);
            });
            // Remaining weights are passed on as they are, not rescaled here. If none is left, or
            // they sum to 0, everything goes to the first object offered.
            if (kept.size() != weights.size()) {
                double total = kept.values().stream().mapToDouble(Double::doubleValue).sum();
                if (kept.isEmpty() || total <= 0)
                    setValue(d_available.isEmpty() ? null : new InfiniteUrn<>(Collections.singletonMap(d_available.get(0), 1.0)));
                else
                    setValue(new InfiniteUrn<>(kept));
                return;
            }
        }
        updateLink();
    }

    private static boolean containsIdentical(List<?> list, Object obj)
    {
        for (Object o : list)
            if (o == obj)
                return true;
        return false;
    }

    @Override
    public void update(Events events)
    {
        // Only events touching the edited type rebuild the list.
        if (events.isAffected(d_clazz))
            updateAvailable();
    }

    /** Opens the table of shares; @return whether the distribution was changed. */
    public boolean editValue()
    {
        // The list is refreshed first because rows are read back by index into d_available.
        updateAvailable();
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this), String.format(Intl.intl("%s Distribution"), d_name),
                                      guiDialog.OK | guiDialog.CANCEL);
        guiTable table = guiTableUtil.fixedColumnTable(new String[] { d_name, Intl.intl("Percent") },
                                                       new Class<?>[] { String.class, Double.class });
        table.setColumnEditable(0, false);
        guiDefaultTableModel model = (guiDefaultTableModel) table.getModel();
        // Matched by identity, the same way the pruning above keeps objects.
        Map<T, Double> weights = new IdentityHashMap<>();
        IUrn<T> urn = getValue();
        if (urn != null)
            urn.getWeights().forEach(weights::put);
        for (T obj : d_available) {
            Double w = weights.get(obj);
            // Fractions are shown as percent to three decimals, e.g. 0.333333 → 33.333.
            model.addRow(new Object[] { MerlinUtil.getName(obj), w != null ? round(w * 100) : 0.0 });
        }

        JButton evenBtn = new JButton(Intl.intl("Distribute Evenly"));
        evenBtn.addActionListener(e -> {
            table.stopEditing();
            int used = 0;
            for (int r = 0; r < model.getRowCount(); r++)
                if (share(model, r) > 0)
                    used++;
            // Splits 100 evenly among the rows above 0, or among all rows if none is above 0. For
            // example, 3 used rows get 33.333 each, and rows at 0 stay at 0.
            boolean all = used == 0;
            int n = all ? model.getRowCount() : used;
            for (int r = 0; r < model.getRowCount(); r++)
                if (all || share(model, r) > 0)
                    model.setValueAt(round(100.0 / n), r, 1);
        });

        JScrollPane scroll = new JScrollPane(table);
        // The height grows 20 px per row from 60 and is capped at 400.
        scroll.setPreferredSize(new Dimension(320, Math.min(400, 60 + 20 * model.getRowCount())));
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(scroll, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
        gb.addRow(new MultiLineLabel(Intl.intl("Percentages are normalized so they add up to 100.")), 1.0, evenBtn);
        dlg.setResizable(true);

        // After invalid input the dialog reopens with the entries kept. Only Cancel or a valid OK
        // ends the loop.
        while (true) {
            if (dlg.doModal() != guiDialog.OK)
                return false;
            table.stopEditing();
            Map<T, Double> shares = new LinkedHashMap<>();
            boolean bad = false;
            double total = 0;
            for (int r = 0; r < model.getRowCount(); r++) {
                Object v = model.getValueAt(r, 1);
                double w = v instanceof Number ? ((Number) v).doubleValue() : 0.0;
                // Negative, NaN or infinite entries are rejected; a 0 just leaves the object out.
                if (w < 0 || Double.isNaN(w) || Double.isInfinite(w)) {
                    bad = true;
                    break;
                }
                if (w > 0) {
                    shares.put(d_available.get(r), w);
                    total += w;
                }
            }
            if (bad || shares.isEmpty() || total <= 0) {
                guiDialog.showInvalidEntryMessage(this, Intl.intl("Give at least one entry a percentage above 0; percentages may not be negative."));
                continue;
            }
            final double sum = total;
            Map<T, Double> normalized = new LinkedHashMap<>();
            // For example, 30 and 10 become 0.75 and 0.25.
            shares.forEach((obj, w) -> normalized.put(obj, w / sum));
            IUrn<T> newUrn = new InfiniteUrn<>(normalized);
            // An unchanged distribution is not set again, so it does not count as a change.
            if (newUrn.equals(getValue()))
                return false;
            setValue(newUrn);
            return true;
        }
    }

    private static double share(guiDefaultTableModel model, int row)
    {
        Object v = model.getValueAt(row, 1);
        return v instanceof Number ? ((Number) v).doubleValue() : 0.0;
    }

    private static double round(double pct)
    {
        return Math.round(pct * 1000.0) / 1000.0;
    }

    private void updateLink()
    {
        IUrn<T> urn = getValue();
        // A null urn shows "[mixed]"; an empty one shows "[none]".
        String text = urn == null ? Intl.intl("[mixed]") : urn.getWeights().isEmpty() ? Intl.intl("[none]")
                                                          : urn.format2(MerlinUtil::getName);
        FontMetrics fm = d_link.getFontMetrics(d_link.getFont());
        // Long text is cut to 200 pixels; the full text is shown as a tooltip only when it was
        // cut.
        String shown = thunderheadeng.gui.guiUtil.shorten(text, 200, fm);
        // Object names are escaped so characters such as '<' or '&' do not break the HTML.
        d_link.setText("<html><a href=\"edit\">" + guiUtil.escapeHTML(shown) + "</a></html>");
        d_link.setToolTipText(shown.equals(text) ? null : text);
    }

    @Override
    protected void loadValue(IUrn<T> value)
    {
        updateLink();
    }

    @Override
    protected IUrn<T> saveValue(Mediator mediator)
    {
        return getValue();
    }

    @Override
    public boolean isLive()
    {
        return true;
    }

    @Override
    public String formatNonLiveValue()
    {
        return "";
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(this, 1.0);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        d_link.setEnabled(enabled);
    }
}

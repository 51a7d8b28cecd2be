// Replacement for the maker's library class thunderheadeng.gui.stat.UrnValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.stat;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.APopupValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * Editor of an urn (a weighted choice of values; T is the urn type): shown as a one-line link
 * describing the urn, clicked it opens a table of values and weights (in percent), whose value
 * column uses the given cell editor and renderer.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class UrnValEditor<T> extends APopupValEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final Class<?> d_ballType;
    private final String d_title;
    private final String d_note;
    private final int d_valueWidth;
    private final TableCellEditor d_ballEditor;
    private final TableCellRenderer d_ballRenderer;
    private final JEditorPane d_link;
    private static final javax.swing.JTable s_renderTable = new javax.swing.JTable();

    /**
     * @param ballType    class of the urn's values
     * @param title       title of the dialog
     * @param note        note shown under the table (or null)
     * @param valueWidth  width of the value column, in pixels
     * @param ballEditor  cell editor of the values
     * @param ballRenderer cell renderer of the values
     */
    public UrnValEditor(Class<?> ballType, String title, String note, int valueWidth,
                        TableCellEditor ballEditor, TableCellRenderer ballRenderer)
    {
        super(IUrn.class);
        d_ballType = ballType;
        d_title = title;
        d_note = note;
        d_valueWidth = valueWidth;
        d_ballEditor = ballEditor;
        d_ballRenderer = ballRenderer;
        d_link = guiUtil.getHtmlLabel("", e -> editValue());
        setLayout(new BorderLayout());
        add(d_link, BorderLayout.CENTER);
        loadValue(null);
        setModified(false);
    }

    @Override
    public boolean editValue()
    {
        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, guiDialog.OK | guiDialog.CANCEL);
        applyButtonLabels(dlg);
        guiTable table = guiTableUtil.fixedColumnTable(new String[] { "Value", "Weight (%)" },
                                                       new Class<?>[] { d_ballType, Double.class });
        guiDefaultTableModel model = (guiDefaultTableModel) table.getModel();
        IUrn urn = (IUrn) getValue();
        if (urn != null) {
            Map<Object, Double> w = urn.getWeights();
            double total = w.values().stream().mapToDouble(Double::doubleValue).sum();
            for (Map.Entry<Object, Double> e : w.entrySet())
                model.addRow(new Object[] { e.getKey(), total > 0 ? e.getValue() * 100 / total : 0.0 });
        }
        if (d_ballEditor != null)
            table.getColumnModel().getColumn(0).setCellEditor(d_ballEditor);
        if (d_ballRenderer != null)
            table.getColumnModel().getColumn(0).setCellRenderer(d_ballRenderer);
        table.getColumnModel().getColumn(0).setPreferredWidth(Math.max(d_valueWidth, 50));
        table.setNullValuesAllowed(false);
        guiTableEditor ed = new guiTableEditor(table, guiTableEditor.OPT_ADD_REMOVE | guiTableEditor.OPT_MOVE);
        ed.setPreferredSize(new Dimension(d_valueWidth + 250, 220));
        dlg.getDialogPane().add(ed, BorderLayout.CENTER);
        if (d_note != null && !d_note.isEmpty())
            dlg.getDialogPane().add(new MultiLineLabel(d_note), BorderLayout.SOUTH);
        dlg.setResizable(true);
        while (true) {
            if (dlg.doModal() != guiDialog.OK)
                return false;
            Map<Object, Double> weights = new LinkedHashMap<>();
            boolean bad = false;
            for (int r = 0; r < model.getRowCount(); r++) {
                Object v = model.getValueAt(r, 0);
                Double w = (Double) model.getValueAt(r, 1);
                if (w == null || w < 0 || Double.isNaN(w)) {
                    bad = true;
                    break;
                }
                weights.merge(v, w, Double::sum);
            }
            double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
            if (bad || weights.isEmpty() || total <= 0) {
                guiDialog.showInvalidEntryMessage(this, "Enter at least one value, each with a weight of 0 or more, and a total weight above 0.");
                continue;
            }
            Map<Object, Double> shares = new LinkedHashMap<>();
            weights.forEach((k, w) -> shares.put(k, w / total));
            setValue((T) new InfiniteUrn<>(shares));
            return true;
        }
    }

    @Override
    protected void loadValue(T value)
    {
        String text = value == null ? "[none]" : ((IUrn) value).format2(v -> d_ballRenderer != null ? render(v) : String.valueOf(v));
        String escaped = guiUtil.escapeHTML(guiUtil.shorten(text, 200, d_link.getFontMetrics(d_link.getFont())));
        d_link.setText("<html><a href=\"edit\">" + escaped + "</a></html>");
        d_link.setToolTipText(text);
    }

    private String render(Object v)
    {
        java.awt.Component c = d_ballRenderer.getTableCellRendererComponent(s_renderTable, v, false, false, 0, 0);
        return c instanceof javax.swing.JLabel ? ((javax.swing.JLabel) c).getText() : String.valueOf(v);
    }

    @Override
    protected T saveValue(Mediator mediator)
    {
        return getValue();
    }
}

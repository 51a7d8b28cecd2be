package merlin.gui.value;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellEditor;

import org.jscience.physics.units.SI;

import merlin.Intl;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

/**
 * A button showing a value that may change during the simulation (an {@link IVariant}, e.g. a
 * door that closes at 60 s); clicked it opens a table of the times and the values taking effect
 * then, the first at time 0. A change of the value is sent as a property change "value". The value
 * is null, shown "&lt;mixed&gt;", when the objects edited have different values.
 */
@SuppressWarnings("rawtypes")
public class VariantButton<T> extends HTMLBtn
{
    private static final long serialVersionUID = 1L;

    /** How the values of a variant are shown and edited in the table. */
    public interface IVarEditor<T>
    {
        /** The text of a value. */
        String format(T value);

        /** The cell editor of the values. */
        TableCellEditor getCellEditor();

        /** Notes shown below the table (e.g. what special values mean). */
        List<String> getMessages();
    }

    private final String d_desc;
    private final IVarEditor<T> d_editor;
    private IVariant<T> d_value;

    /**
     * @param desc what the value is, the title of the dialog
     * @param editor how the values are shown and edited
     */
    public VariantButton(String desc, IVarEditor<T> editor)
    {
        super("");
        d_desc = desc;
        d_editor = editor;
        addActionListener(e -> edit());
        // Starts as "<mixed>" until a value is set.
        setValue(null);
    }

    /** What the value is. */
    public String getPropDescription()
    {
        return d_desc;
    }

    /** Shows the value (null when it differs between the objects edited). */
    public void setValue(IVariant<T> value)
    {
        d_value = value;
        String text = value == null ? Intl.intl("&lt;mixed&gt;")
                                    : thunderheadeng.gui.guiUtil.escapeHTML(VariantUtil.describeVariant(value, d_editor::format));
        setText(text);
    }

    /** The value shown (null when it differs between the objects edited). */
    public IVariant<T> getValue_2()
    {
        return d_value;
    }

    /** Opens the table of values; an accepted change is shown and sent as "value". */
    @SuppressWarnings("unchecked")
    private void edit()
    {
        guiTable table = guiTableUtil.fixedColumnTable(new String[] { Intl.intl("Time"), d_desc },
                                                       new Class<?>[] { UnitDouble.class, Object.class });
        // Times are entered and shown in seconds.
        table.getColumnModel().getColumn(0).setCellEditor(new guiTable.UnitDoubleEditor(SI.SECOND));
        table.getColumnModel().getColumn(0).setCellRenderer(new guiTable.UnitDoubleRenderer());
        table.getColumnModel().getColumn(1).setCellEditor(d_editor.getCellEditor());
        table.getColumnModel().getColumn(1).setCellRenderer(new guiTable.FormattedRenderer<T>(d_editor::format));
        // Empty cells are refused while editing. The checks below still require both cells of
        // every row.
        table.setNullValuesAllowed(false);
        guiDefaultTableModel model = (guiDefaultTableModel) table.getModel();
        if (d_value != null) {
            for (DiscreteVariant.Entry<T> e : d_value.getDiscreteValues(true))
                model.addRow(new Object[] { e.t, e.val });
        } else {
            // A mixed value starts the table with a single row at time 0 and an empty value for
            // the user to fill in.
            model.addRow(new Object[] { new UnitDouble(0.0, SI.SECOND), null });
        }

        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_desc, guiDialog.OK | guiDialog.CANCEL);
        guiTableEditor ed = new guiTableEditor(table, guiTableEditor.OPT_ADD_REMOVE | guiTableEditor.OPT_MOVE);
        ed.setPreferredSize(new Dimension(360, 220));
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(ed, new double[] { 1.0, 1.0 });
        List<String> notes = new ArrayList<>(d_editor.getMessages());
        // The general rule is shown first, above the editor's own notes.
        notes.add(0, Intl.intl("The first value is the value at time 0; each later value takes effect at its time."));
        for (String note : notes)
            gb.addRow(new MultiLineLabel(note), 1.0);
        dlg.setResizable(true);

        // After an invalid entry the dialog opens again with the user's rows kept. Only Cancel or
        // a valid table leaves the loop.
        while (true) {
            if (dlg.doModal() != guiDialog.OK)
                return;
            // Ends any cell edit in progress so the value being typed is in the model before the
            // rows are read.
            table.stopEditing();
            List<DiscreteVariant.Entry<T>> entries = new ArrayList<>();
            String error = null;
            // Stops at the first bad row, so only the first problem is reported.
            for (int r = 0; r < model.getRowCount() && error == null; r++) {
                Object t = model.getValueAt(r, 0);
                Object v = model.getValueAt(r, 1);
                if (!(t instanceof UnitDouble) || v == null)
                    error = Intl.intl("Each row needs a time and a value.");
                else if (((UnitDouble) t).getValue(SI.SECOND) < 0)
                    error = Intl.intl("Times may not be negative.");
                else
                    entries.add(new DiscreteVariant.Entry<>((UnitDouble) t, (T) v));
            }
            if (error == null && entries.isEmpty())
                error = Intl.intl("Enter the value at time 0.");
            if (error == null) {
                // Sorting makes row order in the table irrelevant and puts equal times next to
                // each other. E.g. rows at 60 s and 0 s become 0 s, 60 s, and duplicates show up
                // as equal neighbours.
                entries.sort(null);
                // After sorting, the earliest time must be exactly 0 s.
                if (entries.get(0).t.getValue(SI.SECOND) != 0.0)
                    error = Intl.intl("The first time must be 0.");
                for (int i = 1; i < entries.size() && error == null; i++)
                    if (entries.get(i).t.compareTo(entries.get(i - 1).t) == 0)
                        error = Intl.intl("Each time may be given only once.");
            }
            if (error != null) {
                guiDialog.showInvalidEntryMessage(this, error);
                continue;
            }
            IVariant<T> newValue = VariantUtil.newVariant(entries);
            // Listeners hear of a change only when the new variant differs from the old one, and
            // they receive both.
            if (!Objects.equals(newValue, d_value)) {
                IVariant<T> old = d_value;
                setValue(newValue);
                firePropertyChange("value", old, newValue);
            }
            return;
        }
    }
}

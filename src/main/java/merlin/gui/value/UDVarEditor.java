package merlin.gui.value;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JFormattedTextField;
import javax.swing.table.TableCellEditor;

import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.units.UnitDouble;

/**
 * Shows and edits the values with a unit of a variant (see {@link VariantButton}) as the given
 * field does: in its units, with its special values and its valid range.
 */
@SuppressWarnings("rawtypes")
public class UDVarEditor implements VariantButton.IVarEditor<UnitDouble>
{
    private final ValueField<UnitDouble> d_fld;
    private final List<String> d_messages = new ArrayList<>();

    public UDVarEditor(ValueField<UnitDouble> fld)
    {
        d_fld = fld;
    }

    /** Adds a note shown with the values (e.g. what a special value means). */
    public void addAdditionalMessage(String msg)
    {
        d_messages.add(msg);
    }

    private JFormattedTextField.AbstractFormatter formatter()
    {
        // The formatter is fetched from the field on each use, so it always follows the field's
        // current formatter.
        return d_fld.getFormatterFactory().getFormatter(d_fld);
    }

    @Override
    public String format(UnitDouble value)
    {
        if (value == null)
            return "";
        // If formatting fails, the value's own text is shown instead, so a cell is never left
        // blank for a non-null value.
        try {
            return formatter().valueToString(value);
        } catch (ParseException e) {
            return value.toString();
        }
    }

    @Override
    public TableCellEditor getCellEditor()
    {
        // Text is parsed by the field's formatter, and every parsed value is accepted as it is.
        return new guiTable.ValidatedEditor<UnitDouble>(this::format, text -> (UnitDouble) formatter().stringToValue(text),
                                                        v -> true, false);
    }

    @Override
    public List<String> getMessages()
    {
        // A read-only view: notes added later still show, but callers cannot change the list.
        return Collections.unmodifiableList(d_messages);
    }
}

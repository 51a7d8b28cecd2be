// Replacement for the maker's library class thunderheadeng.gui.guiInputDlg (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Window;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.StringFormat;
import thunderheadeng.util.ValueRange;

/** OK/Cancel dialog asking for one value (of type T, optionally within a range). */
public class guiInputDlg<T> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final ValueField<T> d_field;

    /**
     * @param type class of the value (String, Integer, Long, Short, Double, Float or BigDecimal)
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public guiInputDlg(Window owner, String title, String message, T initValue, ValueRange range, Class<T> type)
    {
        super(owner, title, OK | CANCEL);
        d_field = type == String.class ? (ValueField<T>) new ValueField<>((AFormat) new StringFormat(), initValue)
                                       : ValueFields.fld(type);
        d_field.setEmptyAllowed(false);
        if (range != null)
            d_field.setValueRange(range);
        d_field.setTypedValue(initValue);
        d_field.setColumns(12);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        if (message != null && !message.isEmpty())
            gb.addRow(new MultiLineLabel(message), new double[] { 1.0, 0.0 }, GridBagHelper.REMAINING);
        gb.addRow(d_field, 1.0, GridBagHelper.REMAINING);
        gb.finalizeRows();
        setModified(false);
    }

    /** The value entered (valid once the dialog ended with OK). */
    public T getValue()
    {
        return d_field.getTypedValue();
    }
}

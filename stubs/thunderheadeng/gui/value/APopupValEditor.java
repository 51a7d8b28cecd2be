// Replacement for the maker's library class thunderheadeng.gui.value.APopupValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.value;

import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.JButton;

import thunderheadeng.gui.guiDialog;

/**
 * A value editor shown in one line that edits its value in a dialog ({@link #editValue()}).
 * The dialog's buttons may be given other texts ({@link #setButtonLabel}).
 */
public abstract class APopupValEditor<T> extends AValEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final Map<Integer, String> d_buttonLabels = new LinkedHashMap<>();

    protected APopupValEditor(Class<?> type)
    {
        super(type);
    }

    /** Opens the dialog; @return whether the value was changed. */
    public abstract boolean editValue();

    /** Gives the dialog button of the code (see guiDialog) another text; null restores the standard one. */
    public void setButtonLabel(int button, String label)
    {
        if (label != null)
            d_buttonLabels.put(button, label);
        else
            d_buttonLabels.remove(button);
    }

    /** Puts the texts set by {@link #setButtonLabel} on the dialog's buttons. */
    protected void applyButtonLabels(guiDialog dlg)
    {
        d_buttonLabels.forEach((code, label) -> {
            JButton btn = dlg.getButton(code);
            if (btn != null)
                btn.setText(label);
        });
    }
}

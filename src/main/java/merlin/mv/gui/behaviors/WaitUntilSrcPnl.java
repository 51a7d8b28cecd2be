/*
 * Shows the current wait-until source as a one-line HTML link and edits it in a modal dialog.
 * Clicking the link calls editValue, which fills a WaitSrcEditorPnl offering all three forms with
 * the current value. When the dialog returns 1, editValue stores the panel's result, and loadValue
 * then refreshes the link text. The value itself is held by the base class, so saveValue hands it
 * back unchanged.
 */
package merlin.mv.gui.behaviors;

import java.awt.FontMetrics;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.APopupValEditor;

/**
 * A one-line GUI to edit the {@link IWaitUntilSrc}
 */
public class WaitUntilSrcPnl extends APopupValEditor<IWaitUntilSrc> {

    private static final long serialVersionUID = 1L;

    private final String d_name;

    private final JEditorPane d_editor;

    /**
     * Creates the GUI editor for the waiting information
     * 
     * @param name Name to display as the title of the pop-up editor
     */
    public WaitUntilSrcPnl(String name) {
        super(IWaitUntilSrc.class);

        d_name = name;

        // The label's link action opens the pop-up editor.
        d_editor = guiUtil.getHtmlLabel("", (e) -> editValue());

        // finish
        GridBagHelper gbh = new GridBagHelper(this, false);
        gbh.addRow(d_editor);
        gbh.finalizeRows();

        // Fills the label at construction from whatever value the base class already holds.
        loadValue(getValue());
    }

    @Override
    public boolean isLive() {
        return true;
    }

    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public void add(GridBagHelper gb) {
        // Do nothing
    }

    // LOAD------------------------------------------------------------------
    public boolean editValue() {
        // A new panel is built on each call, so no editor state carries over between edits.
        WaitSrcEditorPnl pnl = new WaitSrcEditorPnl(1);

        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, 9);
        applyButtonLabels(dlg);
        final GridBagHelper bagger = new GridBagHelper(dlg.getDialogPane());
        bagger.addRow(pnl);
        bagger.finalizeRows();

        pnl.setValue(getValue());
        int res = dlg.doModal();
        // Any other dialog result leaves the value unchanged and returns false.
        if (res == 1) {
            setValue(pnl.getValue());
            return true;
        }
        return false;
    }

    @Override
    protected void loadValue(IWaitUntilSrc value) {
        FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
        String str = format(value, true);
        // The text is shortened against a limit of 100 using the label's font metrics. When text
        // was cut, the full text becomes the tooltip; otherwise any earlier tooltip is cleared.
        String shortened = thunderheadeng.gui.guiUtil.shorten(str, 100, fm);
        String lblStr = "<html><a href=\"blank\">" + shortened + "</a></html>";
        d_editor.setText(lblStr);
        if (!str.equals(shortened))
            d_editor.setToolTipText(str);
        else
            d_editor.setToolTipText(null);
        // Every load marks the editor modified and revalidates its layout so that the new text
        // width takes effect.
        setModified(true);
        this.revalidate();
    }

    // SAVE------------------------------------------------------------------

    @Override
    protected IWaitUntilSrc saveValue(Mediator domain) {
        return getValue();
    }

    public static String format(IWaitUntilSrc src, boolean verbose) {
        return guiWaitSrcUtil.format(src, verbose);
    }
}

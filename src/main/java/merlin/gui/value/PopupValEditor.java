package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.value.APopupValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * A value shown in one line (as a link or a button, with the text the format gives, which may hold
 * HTML) and edited in a dialog holding the editor the supplier makes. The value is null, shown
 * "&lt;mixed&gt;", when the objects edited have different values.
 */
public class PopupValEditor<T> extends APopupValEditor<T>
{
    /**
     * The value is kept by the base class; this panel only shows it, and changes it through
     * editValue.
     */
    private static final long serialVersionUID = 1L;

    /** How the value is shown. */
    public enum Mode
    {
        /** As a link. */
        HTML,
        /** As a button. */
        BUTTON
    }

    private final String d_title;
    private final Supplier<? extends IValEditor<T>> d_getEditor;
    private final Function<T, String> d_format;
    private final JEditorPane d_link;
    private final HTMLBtn d_btn;
    /** Shows the text again after some changes of the model; held here as the model holds it weakly or not at all. */
    private final IEventObserver d_refresher;

    /**
     * @param mode how the value is shown
     * @param type the type of the values
     * @param title the title of the dialog
     * @param getEditor makes the editor shown in the dialog
     * @param format the text (HTML) of a value
     */
    public PopupValEditor(Mode mode, Class<?> type, String title, Supplier<? extends IValEditor<T>> getEditor,
                          Function<T, String> format)
    {
        this(mode, type, title, getEditor, format, null);
    }

    /**
     * As {@link #PopupValEditor(Mode, Class, String, Supplier, Function)}, showing the text of the
     * value again after the changes of the model that the test accepts (e.g. a change of units).
     */
    public PopupValEditor(Mode mode, Class<?> type, String title, Supplier<? extends IValEditor<T>> getEditor,
                          Function<T, String> format, Predicate<Events> refreshOn)
    {
        super(type);
        d_title = title;
        d_getEditor = getEditor;
        d_format = format;
        setLayout(new BorderLayout());
        if (mode == Mode.BUTTON) {
            d_link = null;
            d_btn = new HTMLBtn("");
            d_btn.addActionListener(e -> editValue());
            add(d_btn, BorderLayout.CENTER);
        } else {
            d_btn = null;
            // A click on the link opens the dialog only while this editor is enabled.
            d_link = guiUtil.getHtmlLabel("", e -> {
                if (isEnabled())
                    editValue();
            });
            add(d_link, BorderLayout.CENTER);
        }
        // Shows "<mixed>" until a value is loaded. Clearing the modified flag keeps this first
        // load from counting as an edit.
        loadValue(null);
        setModified(false);
        MerlinData md = MerlinApp.getAppData();
        if (refreshOn != null && md != null) {
            // Reloads the current value rather than a new one, so only the text changes, e.g. to
            // new units. The value and the modified flag stay as they were.
            d_refresher = events -> {
                if (refreshOn.test(events))
                    loadValue(getValue());
            };
            md.getEvents().addObserver(d_refresher);
        } else {
            d_refresher = null;
        }
    }

    /** Opens the dialog editing the value; @return whether the value was changed. */
    @Override
    public boolean editValue()
    {
        // A new editor is made for each opening, so a cancelled dialog leaves no state behind for
        // the next one.
        IValEditor<T> editor = d_getEditor.get();
        editor.setValue(getValue());
        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_title, guiDialog.OK | guiDialog.CANCEL);
        applyButtonLabels(dlg);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        editor.add(gb);
        gb.nextRow();
        gb.finalizeRows();
        JComponent comp = editor.getComponent();
        Dimension pref = comp.getPreferredSize();
        // The minimum size is capped at 300 by 200 so a large editor can still be shrunk with the
        // dialog. E.g. preferred 500 by 150 gives a minimum of 300 by 150.
        comp.setMinimumSize(new Dimension(Math.min(pref.width, 300), Math.min(pref.height, 200)));
        dlg.setResizable(true);
        if (dlg.doModal() != guiDialog.OK)
            return false;
        MerlinData md = MerlinApp.getAppData();
        // With a model the editor commits through it; without one its plain value is read.
        T val = md != null ? editor.commit(md) : editor.getValue();
        // A null result (still mixed or left empty) or an unchanged value leaves the value and the
        // modified flag untouched.
        if (val == null || val.equals(getValue()))
            return false;
        setValue(val);
        return true;
    }

    @Override
    protected void loadValue(T value)
    {
        String text = value == null ? Intl.intl("&lt;mixed&gt;") : d_format.apply(value);
        // A null or empty text becomes a non-breaking space so the link or button still has text
        // to show and click.
        if (text == null || text.isEmpty())
            text = "&nbsp;";
        if (d_btn != null) {
            d_btn.setText(text);
        } else {
            d_link.setText("<html><a href=\"edit\">" + text + "</a></html>");
            d_link.setToolTipText("<html>" + text + "</html>");
        }
    }

    @Override
    protected T saveValue(Mediator mediator)
    {
        // editValue has already set the value; there is nothing in the components to read back.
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
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        if (d_btn != null)
            d_btn.setEnabled(enabled);
        if (d_link != null)
            d_link.setEnabled(enabled);
    }
}

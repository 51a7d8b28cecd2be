package merlin.gui.stat;

import java.awt.BorderLayout;
import java.util.function.Predicate;

import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.gui.value.APopupValEditor;

/**
 * A distributed value with a unit (e.g. a wait time) shown in one line as a link describing it
 * (e.g. "Uniform: 10 - 20 s"); clicked it opens a dialog editing the distribution (see
 * {@link VerboseCurveEditor}). The value is null, shown "[mixed]", when the objects edited have
 * different values.
 */
public class CompactDistributedValPnl extends APopupValEditor<IDistributedVal<UnitDouble>>
{
    /**
     * Serialization version of this panel; the panel holds only the settings and the link
     * component.
     */
    private static final long serialVersionUID = 1L;

    private final String d_name;
    private final int d_unit;
    private final UnitDoubleVR d_range;
    private final int d_opts;
    private final JEditorPane d_link;

    /**
     * @param name what the value is, the title of the dialog (a trailing colon is dropped)
     * @param unit the unit type of the values
     */
    public CompactDistributedValPnl(String name, int unit)
    {
        this(name, unit, UnitDoubleVR.UNBOUNDED);
    }

    /** @param range the valid values */
    public CompactDistributedValPnl(String name, int unit, UnitDoubleVR range)
    {
        this(name, unit, range, VerboseCurveEditor.DEFAULT_OPTS);
    }

    /** @param typeFilter the classes of the kinds of distribution offered */
    public CompactDistributedValPnl(String name, int unit, UnitDoubleVR range, Predicate<Class<?>> typeFilter)
    {
        this(name, unit, range, VerboseCurveEditor.CurveType.options(typeFilter));
    }

    private CompactDistributedValPnl(String name, int unit, UnitDoubleVR range, int opts)
    {
        super(IDistributedVal.class);
        // A null name gives an empty dialog title. Only one trailing colon is dropped, after
        // trimming, e.g. " Wait Time: " becomes "Wait Time".
        String n = name != null ? name.trim() : "";
        d_name = n.endsWith(":") ? n.substring(0, n.length() - 1) : n;
        d_unit = unit;
        // A null range means unbounded, the same as the two shorter constructors.
        d_range = range != null ? range : UnitDoubleVR.UNBOUNDED;
        d_opts = opts;
        d_link = guiUtil.getHtmlLabel("", e -> {
            // The link fires even while the panel is disabled, so a click is ignored here unless
            // the panel is enabled.
            if (isEnabled())
                editValue();
        });
        setLayout(new BorderLayout());
        add(d_link, BorderLayout.CENTER);
        // Starts as null, shown as "[mixed]", until a value is set. Clearing the modified flag
        // keeps construction from counting as an edit.
        loadValue(null);
        setModified(false);
    }

    /** Opens the dialog editing the distribution; @return whether the value was changed. */
    @Override
    public boolean editValue()
    {
        VerboseDistributedValEditor ed = new VerboseDistributedValEditor(d_unit, false, d_opts, d_range);
        // With a null (mixed) value the dialog opens on its first kind's default curve.
        if (getValue() != null)
            ed.setValue(getValue());
        guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), d_name, guiDialog.OK | guiDialog.CANCEL);
        applyButtonLabels(dlg);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(ed, 1.0);
        gb.finalizeRows();
        // Cancel or close leaves the value untouched.
        if (dlg.doModal() != guiDialog.OK)
            return false;
        IDistributedVal<UnitDouble> val = ed.getValue();
        // An unchanged or empty result is not applied, so no modification is recorded.
        if (val == null || val.equals(getValue()))
            return false;
        setValue(val);
        return true;
    }

    @Override
    protected void loadValue(IDistributedVal<UnitDouble> value)
    {
        String text = guiCurveUtil.format(value, d_unit);
        d_link.setText("<html><a href=\"edit\">" + guiUtil.escapeHTML(text) + "</a></html>");
        d_link.setToolTipText(text);
    }

    @Override
    protected IDistributedVal<UnitDouble> saveValue(Mediator mediator)
    {
        // editValue already set the value; the panel has no fields of its own to read.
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

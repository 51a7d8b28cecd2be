package merlin.gui.value;

import java.util.Collection;
import java.util.stream.Collectors;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.stat.IUrn;

/**
 * Shows a constant value read-only (e.g. the value of a predefined choice): the value is always
 * the one given.
 */
public class ConstValEditor<T> extends AValEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final T d_value;
    private final guiLabel d_lbl = new guiLabel("");

    public ConstValEditor(Class<? super T> type, T value)
    {
        super(type);
        d_value = value;
        setLayout(new java.awt.BorderLayout());
        add(d_lbl, java.awt.BorderLayout.CENTER);
        // Goes through the normal load so the label is filled. Clearing the modified flag
        // afterwards keeps this from counting as an edit.
        setValue(value);
        setModified(false);
    }

    /** The text of the value: an urn's values with their shares, a collection's items, or the value itself. */
    private static String format(Object value)
    {
        if (value == null)
            return "";
        if (value instanceof IUrn)
            return ((IUrn<?>) value).format2(ConstValEditor::format);
        if (value instanceof Collection)
            return ((Collection<?>) value).stream().map(ConstValEditor::format).collect(Collectors.joining(", "));
        return String.valueOf(value);
    }

    @Override
    protected void loadValue(T value)
    {
        // Always formats the constant rather than the argument, so setValue cannot change what is
        // shown.
        String text = format(d_value);
        d_lbl.setText(text);
        // Empty text removes the tooltip instead of showing an empty one.
        d_lbl.setToolTipText(text.isEmpty() ? null : text);
    }

    /** The value stays the constant one. */
    @Override
    protected T saveValue(Mediator mediator)
    {
        return d_value;
    }

    @Override
    public T getValue()
    {
        // Overridden so that no value set on the editor can replace the constant.
        return d_value;
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(this, 1.0);
    }
}

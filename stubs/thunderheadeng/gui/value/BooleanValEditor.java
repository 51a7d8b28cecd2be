// Replacement for the maker's library class thunderheadeng.gui.value.BooleanValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.value;

import java.util.Arrays;

import thunderheadeng.gui.guiComboBox;

/**
 * Value editor of a yes/no value, as a Yes/No choice. Inverted, "Yes" stands for false (for
 * properties named for the opposite of what they store).
 */
public class BooleanValEditor extends AValEditor<Boolean>
{
    private static final long serialVersionUID = 1L;

    private static final String YES = "Yes", NO = "No";

    private final boolean d_inverted;
    private final guiComboBox<String> d_combo;

    public BooleanValEditor()
    {
        this(false);
    }

    public BooleanValEditor(boolean inverted)
    {
        super(Boolean.class);
        d_inverted = inverted;
        d_combo = new guiComboBox<>(Arrays.asList(YES, NO));
        d_combo.addActionListener(e -> updateValue());
        setLayout(new java.awt.BorderLayout());
        add(d_combo, java.awt.BorderLayout.CENTER);
        setValue(Boolean.FALSE);
        setModified(false);
    }

    @Override
    protected void loadValue(Boolean value)
    {
        if (value == null)
            d_combo.setSelectedIndex(-1);
        else
            d_combo.setSelectedItem(value ^ d_inverted ? YES : NO);
    }

    @Override
    protected Boolean saveValue(thunderheadeng.gui.Mediator mediator)
    {
        Object sel = d_combo.getSelectedItem();
        if (sel == null)
            return getValue();
        return YES.equals(sel) ^ d_inverted;
    }
}

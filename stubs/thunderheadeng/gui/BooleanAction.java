// Replacement for the maker's library class thunderheadeng.gui.BooleanAction (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * An action with an on/off state (Action.SELECTED_KEY), shared by the check box menu items and
 * toggle buttons made from it. Performing the action toggles the state (to the button's state when
 * performed by a toggle button).
 */
public abstract class BooleanAction extends guiAction
{
    private static final long serialVersionUID = 1L;

    protected BooleanAction(String name, boolean selected, Icon icon)
    {
        super(name, icon);
        putValue(SELECTED_KEY, selected);
    }

    public boolean isSelected()
    {
        return Boolean.TRUE.equals(getValue(SELECTED_KEY));
    }

    public void setSelected(boolean selected)
    {
        putValue(SELECTED_KEY, selected);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        Object src = e.getSource();
        if (src instanceof AbstractButton && ((AbstractButton) src).getAction() == this)
            setSelected(((AbstractButton) src).isSelected());
        else
            setSelected(!isSelected());
    }
}

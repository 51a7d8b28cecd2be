// Replacement for the maker's library class thunderheadeng.gui.SelectableAction (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.Icon;

/**
 * An action chosen among others (e.g. radio menu items or toggle buttons of one group): it listens
 * to the items made from it and keeps its selected state (Action.SELECTED_KEY); when its item
 * gets selected, {@link #selected()} is called.
 */
public abstract class SelectableAction extends guiAction implements ItemListener
{
    private static final long serialVersionUID = 1L;

    protected SelectableAction(String name)
    {
        this(name, null, false);
    }

    protected SelectableAction(String name, Icon icon, boolean selected)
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
    public void itemStateChanged(ItemEvent e)
    {
        boolean sel = e.getStateChange() == ItemEvent.SELECTED;
        boolean was = isSelected();
        setSelected(sel);
        if (sel && !was)
            selected();
    }

    /** Clicking the item selects the action. */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (!isSelected()) {
            setSelected(true);
            selected();
        }
    }

    /** Called when the action becomes the chosen one. */
    protected abstract void selected();
}

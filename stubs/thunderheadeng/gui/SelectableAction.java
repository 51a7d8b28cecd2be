// Replacement for the maker's library class thunderheadeng.gui.SelectableAction (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.AbstractButton;
import javax.swing.Icon;

/**
 * An action chosen among others (e.g. radio menu items or toggle buttons of one group): it listens
 * to the items made from it and keeps its selected state (Action.SELECTED_KEY); when its item
 * gets selected, {@link #selected()} is called.
 */
public abstract class SelectableAction extends guiAction implements ItemListener
{
    private static final long serialVersionUID = 1L;

    private boolean d_chosen;

    protected SelectableAction(String name, Icon icon, boolean selected)
    {
        super(name, icon);
        putValue(SELECTED_KEY, selected);
        d_chosen = selected;
    }

    /** Marks the action chosen or not (without calling {@link #selected()}). */
    public void setSelected(boolean selected)
    {
        d_chosen = selected;
        putValue(SELECTED_KEY, selected);
    }

    /** An item made from the action got selected (or deselected). */
    @Override
    public void itemStateChanged(ItemEvent e)
    {
        boolean sel = e.getStateChange() == ItemEvent.SELECTED;
        putValue(SELECTED_KEY, sel);
        // several items (menu and tool bar) may show the action: it is chosen once
        if (sel && !d_chosen) {
            d_chosen = true;
            selected();
        } else if (!sel) {
            d_chosen = false;
        }
    }

    /**
     * Performing the action otherwise than through one of its items (e.g. by its key) selects it;
     * a click on an item is handled through the item's selection.
     */
    @Override
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() instanceof AbstractButton && ((AbstractButton) e.getSource()).getAction() == this)
            return;
        if (!d_chosen) {
            setSelected(true);
            selected();
        }
    }

    /** Called when the action becomes the chosen one. */
    protected abstract void selected();
}

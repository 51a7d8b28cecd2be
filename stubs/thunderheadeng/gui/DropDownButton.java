// Replacement for the maker's library class thunderheadeng.gui.DropDownButton (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Graphics;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * A button that shows a menu of actions below itself when pressed. Its own text and icon are those
 * of the first action (the text can be hidden); only the available actions are in the menu.
 */
public class DropDownButton extends JButton
{
    private static final long serialVersionUID = 1L;

    private final List<Action> d_actions;
    private final List<Action> d_available = new ArrayList<>();

    public DropDownButton(Action... actions)
    {
        super();
        d_actions = new ArrayList<>();
        for (Action a : actions)
            if (a != null)
                d_actions.add(a);
        d_available.addAll(d_actions);
        if (!d_actions.isEmpty()) {
            Action first = d_actions.get(0);
            setText((String) first.getValue(Action.NAME));
            Icon icon = (Icon) first.getValue(Action.SMALL_ICON);
            if (icon != null)
                setIcon(icon);
            setToolTipText((String) first.getValue(Action.SHORT_DESCRIPTION));
        }
        setIcon(new ArrowIcon(getIcon()));
        setHorizontalTextPosition(LEADING);
        addActionListener(e -> showMenu());
    }

    /** Shows only these of the actions in the menu. */
    public void updateAvailableActions(Collection<? extends Action> actions)
    {
        d_available.clear();
        for (Action a : d_actions)
            if (actions.contains(a))
                d_available.add(a);
        setEnabled(!d_available.isEmpty());
    }

    /** Hides (or shows again) the text, leaving the icon. */
    @Override
    public void setHideActionText(boolean hide)
    {
        super.setHideActionText(hide);
        setText(hide || d_actions.isEmpty() ? "" : (String) d_actions.get(0).getValue(Action.NAME));
    }

    public List<Action> getActions()
    {
        return new ArrayList<>(d_actions);
    }

    private void showMenu()
    {
        JPopupMenu menu = new JPopupMenu();
        for (Action a : d_available)
            menu.add(new JMenuItem(a));
        if (menu.getComponentCount() > 0)
            menu.show(this, 0, getHeight());
    }

    /** The first action's icon (if any) followed by a small down arrow. */
    private static final class ArrowIcon implements Icon
    {
        private final Icon d_base;

        ArrowIcon(Icon base)
        {
            d_base = base instanceof ArrowIcon ? ((ArrowIcon) base).d_base : base;
        }

        @Override
        public void paintIcon(Component c, Graphics g, int x, int y)
        {
            int bw = 0;
            if (d_base != null) {
                d_base.paintIcon(c, g, x, y + (getIconHeight() - d_base.getIconHeight()) / 2);
                bw = d_base.getIconWidth() + 2;
            }
            java.awt.Color col = UIManager.getColor(c.isEnabled() ? "Button.foreground" : "Button.disabledText");
            g.setColor(col != null ? col : java.awt.Color.DARK_GRAY);
            int ax = x + bw, ay = y + getIconHeight() / 2 - 2;
            g.fillPolygon(new int[] { ax, ax + 7, ax + 3 }, new int[] { ay, ay, ay + 4 }, 3);
        }

        @Override
        public int getIconWidth()
        {
            return (d_base != null ? d_base.getIconWidth() + 2 : 0) + 8;
        }

        @Override
        public int getIconHeight()
        {
            return Math.max(d_base != null ? d_base.getIconHeight() : 0, 8);
        }
    }
}

// Replacement for the maker's library class thunderheadeng.gui.AbstractCommand (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.util.logging.Logger;

import javax.swing.AbstractAction;
import javax.swing.Icon;

/**
 * A command of a button ({@link CmdButton}): a name, an icon loaded from a resource path, and the
 * work in {@link #execute()} (subclasses call super.execute() first, which logs the command).
 */
public abstract class AbstractCommand extends AbstractAction
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AbstractCommand.class.getName());

    /** @param iconPath resource path of the icon ("" or null for none) */
    protected AbstractCommand(String name, String iconPath)
    {
        super(name);
        if (iconPath != null && !iconPath.isEmpty()) {
            // a relative path names an icon beside this class, as the toolkit's own graphics are
            Icon icon = guiUtil.loadIcon(iconPath.startsWith("/") ? iconPath.substring(1) : "thunderheadeng/gui/" + iconPath, 16);
            if (icon != null)
                putValue(SMALL_ICON, icon);
        }
    }

    public String getName()
    {
        return (String) getValue(NAME);
    }

    public Icon getIcon()
    {
        return (Icon) getValue(SMALL_ICON);
    }

    /** Does the command's work. */
    public void execute()
    {
        LOGGER.fine(() -> "Command: " + getName());
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        execute();
    }
}

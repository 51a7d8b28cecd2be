// Replacement for the maker's library class thunderheadeng.gui.CmdButton (not served by any registry), written from its callers.
package thunderheadeng.gui;

import javax.swing.JButton;

/** A button running a command; with an icon it shows the icon and has the name as tooltip. */
public class CmdButton extends JButton
{
    private static final long serialVersionUID = 1L;

    private final AbstractCommand d_cmd;

    public CmdButton(AbstractCommand cmd)
    {
        super(cmd);
        d_cmd = cmd;
        if (cmd.getIcon() != null) {
            setHideActionText(true);
            setToolTipText(cmd.getName());
        }
    }
}

// Replacement for the maker's library class thunderheadeng.gui.guiPanel (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.LayoutManager;
import java.util.Observer;

import javax.swing.JPanel;

/**
 * Panel of an editor. It has a {@link Comm} ({@code d_comm}) that its controls can be hooked to;
 * each message of it marks the panel modified and is passed on to the panel's observers.
 * Clearing the modified flag clears it on every control in the panel.
 * The panel counts as modified when it was marked so or when any control in it is; it is valid
 * when every enabled, visible control in it is. Enabling or disabling it does the same to its controls.
 */
public class guiPanel extends JPanel implements Modifiable, Validateable
{
    private static final long serialVersionUID = 1L;

    protected final Comm d_comm = new Comm();
    private boolean d_modified = false;

    public guiPanel()
    {
        super();
        hookComm();
    }

    public guiPanel(LayoutManager layout)
    {
        super(layout);
        hookComm();
    }

    @SuppressWarnings("deprecation")
    private void hookComm()
    {
        d_comm.addObserver((o, arg) -> d_modified = true);
    }

    public Comm getComm()
    {
        return d_comm;
    }

    /** Adds an observer told of each change reported through this panel's {@link Comm}. */
    @SuppressWarnings("deprecation")
    public void addObserver(Observer o)
    {
        d_comm.addObserver(o);
    }

    @SuppressWarnings("deprecation")
    public void removeObserver(Observer o)
    {
        d_comm.deleteObserver(o);
    }

    /**
     * Enables or disables the panel together with every control in it: editors disable their
     * controls while no object is loaded and enable the whole panel when one is. A control linked
     * to a button ({@link LinkStatus}) is enabled only while its links allow it.
     */
    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setEnabledTree(this, enabled);
    }

    private static void setEnabledTree(Container c, boolean enabled)
    {
        for (Component k : c.getComponents()) {
            boolean on = enabled && LinkStatus.allows(k);
            k.setEnabled(on);
            // a nested guiPanel passes it on itself
            if (!(k instanceof guiPanel) && k instanceof Container cc)
                setEnabledTree(cc, on);
        }
    }

    @Override
    public boolean isModified()
    {
        return d_modified || guiUtil.anyModified(this);
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
        // clearing clears every control in the panel; marking only marks the panel itself
        if (!modified)
            guiUtil.setModifiedAll(this, false);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        return guiUtil.validateAll(this, showWarn, allowModify);
    }
}

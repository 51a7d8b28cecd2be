// Replacement for the maker's library class thunderheadeng.gui.guiMultiStateCheckBox (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.event.ItemEvent;

import javax.swing.JCheckBox;

/**
 * A check box that can also show a mixed state (e.g. when the selected objects differ):
 * state {@link #UNSELECTED} 0, {@link #SELECTED} 1 or {@link #MIXED} 2. The mixed state is only set
 * by the program; a click on a mixed box selects it (unchecks it after setCheckAfterSemi(false)). The mode tells whether the box is used with
 * two states ({@link #MODE_TWO_STATE}) or may show the mixed one ({@link #MODE_MULTI_STATE}).
 * It counts as modified once its state changes; state changes are also sent as property
 * {@link #STATE_PROPERTY}.
 */
public class guiMultiStateCheckBox extends JCheckBox implements Modifiable
{
    private static final long serialVersionUID = 1L;

    public static final int UNSELECTED = 0;
    public static final int SELECTED = 1;
    public static final int MIXED = 2;

    public static final int MODE_TWO_STATE = 0;
    public static final int MODE_MULTI_STATE = 1;

    /** Property of the state change events. */
    public static final String STATE_PROPERTY = "multiState";

    /** FlatLaf client property that draws the mixed state. */
    private static final String SELECTED_STATE_KEY = "JButton.selectedState";

    private int d_state = UNSELECTED;
    private int d_mode = MODE_TWO_STATE;
    private boolean d_modified = false;
    private boolean d_settingState = false;
    private boolean d_checkAfterSemi = true;

    public guiMultiStateCheckBox()
    {
        this("", false);
    }

    public guiMultiStateCheckBox(String text)
    {
        this(text, false);
    }

    public guiMultiStateCheckBox(String text, boolean selected)
    {
        super(text, selected);
        d_state = selected ? SELECTED : UNSELECTED;
    }

    /** The state follows a real selection change before the listeners hear of it. */
    @Override
    protected void fireItemStateChanged(ItemEvent e)
    {
        if (!d_settingState && e.getID() == ItemEvent.ITEM_STATE_CHANGED
            && !(d_state == MIXED && e.getStateChange() == ItemEvent.DESELECTED)) {
            if (d_state == MIXED && !d_checkAfterSemi && e.getStateChange() == ItemEvent.SELECTED) {
                // a click on the mixed box unchecks it: the listeners hear only the deselection
                changeState(UNSELECTED);
                d_settingState = true;
                try {
                    getModel().setSelected(false);
                } finally {
                    d_settingState = false;
                }
                return;
            }
            // a click leaves the mixed state
            changeState(isSelected() ? SELECTED : UNSELECTED);
        }
        super.fireItemStateChanged(e);
    }

    /** The state: {@link #UNSELECTED}, {@link #SELECTED} or {@link #MIXED}. */
    public int getState()
    {
        return d_state;
    }

    public void setState(int state)
    {
        if (state != SELECTED && state != UNSELECTED && state != MIXED)
            throw new IllegalArgumentException("state " + state);
        d_settingState = true;
        try {
            getModel().setSelected(state == SELECTED);
        } finally {
            d_settingState = false;
        }
        changeState(state);
    }

    private void changeState(int state)
    {
        int old = d_state;
        d_state = state;
        putClientProperty(SELECTED_STATE_KEY, state == MIXED ? "indeterminate" : null);
        if (old != state) {
            d_modified = true;
            firePropertyChange(STATE_PROPERTY, old, state);
        }
        repaint();
    }

    @Override
    public void setSelected(boolean selected)
    {
        setState(selected ? SELECTED : UNSELECTED);
    }

    /** Whether a click on the mixed (semi-selected) box checks it (the default) or unchecks it. */
    public void setCheckAfterSemi(boolean check)
    {
        d_checkAfterSemi = check;
    }

    /** {@link #MODE_TWO_STATE}: a mixed box becomes unselected; {@link #MODE_MULTI_STATE}: the mixed state may be shown. */
    public void setMode(int mode)
    {
        d_mode = mode;
        if (mode == MODE_TWO_STATE && d_state == MIXED)
            setState(UNSELECTED);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }
}

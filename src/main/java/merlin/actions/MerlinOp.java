package merlin.actions;

import java.beans.PropertyChangeListener;

import merlin.MerlinApp;
import merlin.data.MerlinData;

/**
 * An operation of the editor on the model. It is run through {@link UIHook#run} on the event
 * dispatch thread, where it may lock the model for writing and record its changes in {@link Undo}.
 * Its enabled state is a bound property ("enabled"), so the menu items and buttons made for it
 * follow it.
 */
public interface MerlinOp {
    /** Does the work of the operation on the model. */
    void run(MerlinApp app, MerlinData md);

    /**
     * Whether the operation can run now; changes reach listeners as the "enabled" property.
     */
    boolean isEnabled();

    void addPropertyChangeListener(PropertyChangeListener listener);
}

package merlin.actions;

import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.swing.event.SwingPropertyChangeSupport;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.TaskProgress;

/**
 * Base of the editor's operations: only {@link #run} is left to subclasses. An operation starts
 * enabled; actions that depend on the selection observe it (see {@link SelectionObserver}) and
 * call {@link #setEnabled(boolean)} from their update.
 */
public abstract class AMerlinOp implements MerlinOp {
    private boolean d_enabled = true;
    private final SwingPropertyChangeSupport d_changeSupport = new SwingPropertyChangeSupport(this);

    @Override
    public boolean isEnabled() {
        return d_enabled;
    }

    public void setEnabled(boolean enabled) {
        boolean old = d_enabled;
        d_enabled = enabled;
        // Nothing is fired when the value does not change, because the change support skips equal
        // old and new values.
        d_changeSupport.firePropertyChange("enabled", old, enabled);
    }

    @Override
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        d_changeSupport.addPropertyChangeListener(listener);
    }

    /**
     * Runs the task as a long task (see {@link MerlinUtil#execLongTask}) that holds a read lock on
     * the data while it runs, so the model cannot change under it.
     *
     * @throws CancellationException when the user cancelled
     * @throws ExecutionException when the task failed; the cause is the task's exception
     */
    protected <T> T execLongReadTask(Component parent, MerlinData md, String title, TaskProgress progress, Callable<T> task)
            throws ExecutionException, CancellationException {
        try {
            return MerlinUtil.execLongTask(parent, title, progress, () -> {
                // The read lock is taken inside the task, on the thread that runs it. The
                // try-with-resources releases it even when the task throws.
                try (MerlinData.ReadLock lock = md.lockRead()) {
                    return task.call();
                }
            });
        } catch (ExecutionException e) {
            // a task that stopped at a progress check was cancelled, it did not fail
            if (e.getCause() instanceof CancelledException)
                throw new CancellationException(e.getCause().getMessage());
            // Any other failure is rethrown as it is, with the task's exception as its cause.
            throw e;
        }
    }

    /**
     * As {@link #execLongReadTask}, but nothing is thrown: a failure is shown to the user.
     *
     * @return the task's result (which may be null), or empty when the task was cancelled or
     *         failed
     */
    protected <T> Optional<Nullable<T>> execLongReadTaskNoThrowOpt(Component parent, MerlinData md, String title, TaskProgress progress, Callable<T> task) {
        try {
            // The result is wrapped in Nullable so that a task returning null still gives a
            // present Optional. An empty Optional then means only cancelled or failed.
            return Optional.of(Nullable.of(execLongReadTask(parent, md, title, progress, task)));
        } catch (CancellationException e) {
            return Optional.empty();
        } catch (ExecutionException e) {
            // When the exception has no cause, the exception itself is shown.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            // Without a parent, the dialog uses the app's active frame as owner, or no owner when
            // there is no app.
            guiUtil.showError(parent != null ? parent : MerlinApp.getApp() != null ? MerlinApp.getApp().getActiveFrame() : null,
                    title, Intl.intl("The operation failed."), cause);
            return Optional.empty();
        }
    }

    @Override
    public String toString() {
        return getClass().getName();
    }
}

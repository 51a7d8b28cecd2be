// Replacement for the maker's library class thunderheadeng.util.TaskProgress (not served by any registry), written from its callers.
package thunderheadeng.util;

/**
 * The progress of a whole task: the object a progress dialog reads (fraction done, message) and
 * cancels, while the task reports to it (directly or through {@link SplitProgress}es) from its
 * worker thread.
 */
public class TaskProgress implements ITaskProgress {
    private volatile boolean d_cancelled;
    private volatile String d_message;
    private volatile double d_fraction;
    private volatile int d_curr;
    private volatile int d_max;

    public TaskProgress() {
    }

    /** Makes the task stop at its next {@link #check()}. */
    public void cancel() {
        d_cancelled = true;
    }

    @Override
    public boolean isCancelled() {
        return d_cancelled;
    }

    /** Starts over: not cancelled, nothing done and no message. */
    public void reset() {
        d_cancelled = false;
        d_message = null;
        d_fraction = 0;
        d_curr = 0;
        d_max = 0;
    }

    @Override
    public void setMessage(String message) {
        d_message = message;
    }

    public String getMessage() {
        return d_message;
    }

    @Override
    public void setMax(int max) {
        d_max = Math.max(0, max);
        d_curr = 0;
        d_fraction = 0;
    }

    @Override
    public void setCurr(int curr) {
        d_curr = curr;
        if (d_max > 0)
            d_fraction = Math.min(1.0, Math.max(0.0, (double) curr / d_max));
    }

    @Override
    public void increment() {
        setCurr(d_curr + 1);
    }

    @Override
    public void setFraction(double fraction) {
        d_fraction = Math.min(1.0, Math.max(0.0, fraction));
    }

    @Override
    public double getFraction() {
        return d_fraction;
    }
}

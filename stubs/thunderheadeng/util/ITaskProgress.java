// Replacement for the maker's library interface thunderheadeng.util.ITaskProgress (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.concurrent.CancellationException;

/**
 * Progress of a long task, reported by the task and shown by a progress dialog, which may cancel
 * it. The task calls {@link #check()} now and then; once the task is cancelled, check throws a
 * {@link CancellationException} that ends it. Progress is measured as a fraction of the work
 * this object describes, set directly or as a count of steps ({@link #setMax},
 * {@link #increment}); {@link #split(int)} divides the remaining work into parts for sub-tasks.
 */
public interface ITaskProgress {

    /** @throws CancellationException when the task has been cancelled */
    default void check() throws CancellationException {
        if (isCancelled())
            throw new CancellationException("Task cancelled");
    }

    boolean isCancelled();

    /** Sets the message describing what the task is doing. */
    void setMessage(String message);

    /** Sets the number of steps of the work and starts counting from none done. */
    void setMax(int max);

    /** Sets the number of steps done. */
    void setCurr(int curr);

    /** Starts counting again: {@code curr} of {@code max} steps done. */
    default void reset(int curr, int max) {
        setMax(max);
        setCurr(curr);
    }

    /** Starts counting again with no steps done. */
    default void reset() {
        setFraction(0);
    }

    /** Counts one more step done. */
    void increment();

    default void incrementAndCheck() throws CancellationException {
        increment();
        check();
    }

    /** Sets the fraction (0 to 1) of the work done. */
    void setFraction(double fraction);

    /** @return the fraction (0 to 1) of the work done. */
    double getFraction();

    /**
     * Divides the work still to do into the given number of equal parts. The returned progress
     * describes the current part to sub-tasks; {@link SplitProgress#incrementParent()} moves on
     * to the next part.
     */
    default SplitProgress split(int parts) {
        return new SplitProgress(this, parts);
    }

    /**
     * @return a progress that only checks this one for cancellation: sub-tasks given it cannot
     *         change this progress or its message.
     */
    default ITaskProgress validateOnly() {
        ITaskProgress owner = this;
        return new ITaskProgress() {
            @Override public boolean isCancelled() { return owner.isCancelled(); }
            @Override public void setMessage(String message) { }
            @Override public void setMax(int max) { }
            @Override public void setCurr(int curr) { }
            @Override public void increment() { }
            @Override public void setFraction(double fraction) { }
            @Override public double getFraction() { return 0; }
            @Override public ITaskProgress validateOnly() { return this; }
        };
    }
}

// Replacement for the maker's library class thunderheadeng.util.SplitProgress (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.function.BiFunction;

/**
 * The work a parent progress still had to do when it was split, divided into equal parts that
 * are done one after another. This object describes the current part to sub-tasks (its step
 * count and fraction are those of the part) and passes the overall progress on to the parent;
 * {@link #incrementParent()} finishes the part and moves on. Closing it marks all its work done.
 */
public class SplitProgress implements ITaskProgress, AutoCloseable {
    private final ITaskProgress d_parent;
    private final int d_parts;
    /** The parent's fraction when the split began; the split covers the rest. */
    private final double d_base;
    private int d_partsDone;
    /** Fraction of the current part done. */
    private double d_partFraction;
    private int d_curr;
    private int d_max;
    private BiFunction<Integer, Integer, String> d_parentMessage;

    public SplitProgress(ITaskProgress parent, int parts) {
        d_parent = parent;
        d_parts = Math.max(1, parts);
        d_base = parent.getFraction();
    }

    /** Finishes the current part and moves on to the next. */
    public void incrementParent() {
        if (d_partsDone < d_parts)
            d_partsDone++;
        d_partFraction = 0;
        d_curr = 0;
        d_max = 0;
        report();
        updateParentMessage();
    }

    /**
     * Sets the parent's message from the given function of (parts finished, number of parts); it
     * is applied again each time a part is finished.
     */
    public void setParentMessage(BiFunction<Integer, Integer, String> message) {
        d_parentMessage = message;
        updateParentMessage();
    }

    private void updateParentMessage() {
        if (d_parentMessage != null)
            d_parent.setMessage(d_parentMessage.apply(d_partsDone, d_parts));
    }

    @Override
    public boolean isCancelled() {
        return d_parent.isCancelled();
    }

    @Override
    public void setMessage(String message) {
        d_parent.setMessage(message);
    }

    @Override
    public void setMax(int max) {
        d_max = Math.max(0, max);
        d_curr = 0;
        setFraction(0);
    }

    @Override
    public void setCurr(int curr) {
        d_curr = curr;
        if (d_max > 0)
            setFraction((double) curr / d_max);
    }

    @Override
    public void increment() {
        setCurr(d_curr + 1);
    }

    @Override
    public void setFraction(double fraction) {
        d_partFraction = Math.min(1.0, Math.max(0.0, fraction));
        report();
    }

    @Override
    public double getFraction() {
        return d_partFraction;
    }

    /** Passes the overall fraction of this split's work on to the parent. */
    private void report() {
        double done = Math.min(1.0, (d_partsDone + d_partFraction) / d_parts);
        d_parent.setFraction(d_base + (1.0 - d_base) * done);
    }

    /** Marks all of the split's work done. */
    @Override
    public void close() {
        d_partsDone = d_parts;
        d_partFraction = 0;
        report();
    }
}

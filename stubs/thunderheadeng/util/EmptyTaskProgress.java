// Replacement for the maker's library class thunderheadeng.util.EmptyTaskProgress (not served by any registry), written from its callers.
package thunderheadeng.util;

/**
 * The progress given to tasks run without a progress dialog (batch programs): it is never
 * cancelled and ignores what the task reports.
 */
public final class EmptyTaskProgress implements ITaskProgress {
    public static final EmptyTaskProgress INSTANCE = new EmptyTaskProgress();

    private EmptyTaskProgress() {
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public void setMessage(String message) {
    }

    @Override
    public void setMax(int max) {
    }

    @Override
    public void setCurr(int curr) {
    }

    @Override
    public void increment() {
    }

    @Override
    public void setFraction(double fraction) {
    }

    @Override
    public double getFraction() {
        return 0;
    }
}

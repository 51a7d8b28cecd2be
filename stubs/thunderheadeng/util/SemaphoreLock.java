// Replacement for the maker's library class thunderheadeng.util.SemaphoreLock (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.concurrent.Semaphore;

/**
 * Tries to take one permit of a semaphore without blocking and gives it back on {@link #close()},
 * for use in try-with-resources. {@link #isValid()} tells whether the permit was obtained.
 */
public class SemaphoreLock implements AutoCloseable {
    private final Semaphore d_sem;
    private boolean d_held;

    public SemaphoreLock(Semaphore sem) {
        d_sem = sem;
        d_held = sem.tryAcquire();
    }

    /** Whether the permit was obtained (and not yet released). */
    public boolean isValid() {
        return d_held;
    }

    @Override
    public void close() {
        if (d_held) {
            d_held = false;
            d_sem.release();
        }
    }

    /**
     * Runs {@code task} while holding a permit of {@code optLock}. With a null semaphore the task
     * simply runs; if the permit is not available the task is skipped.
     * @return whether the task ran
     */
    public static boolean whileHeld(Semaphore optLock, Runnable task) {
        if (optLock == null) {
            task.run();
            return true;
        }
        try (SemaphoreLock lock = new SemaphoreLock(optLock)) {
            if (!lock.isValid()) return false;
            task.run();
            return true;
        }
    }
}

// Replacement for the maker's library class thunderheadeng.util.theTimer (not served by any registry), written from its callers.
package thunderheadeng.util;

/** A simple stopwatch: started on construction, restarted by {@link #reset()}. */
public class theTimer {
    private long d_start = System.nanoTime();

    /** Restarts the timer at zero. */
    public void reset() {
        d_start = System.nanoTime();
    }

    /** Seconds elapsed since construction or the last reset. */
    public double curr() {
        return (System.nanoTime() - d_start) * 1e-9;
    }
}

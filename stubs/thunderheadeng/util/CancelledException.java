// Replacement for the maker's library class thunderheadeng.util.CancelledException (not served by any registry), written from its callers.
package thunderheadeng.util;

/** Thrown when the user cancels an operation (e.g. closes a dialog); callers end quietly. */
public class CancelledException extends Exception {
    private static final long serialVersionUID = 1L;

    public CancelledException() {
        super("Cancelled");
    }

    public CancelledException(Throwable cause) {
        super("Cancelled", cause);
    }
}

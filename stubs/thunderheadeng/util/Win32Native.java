// Replacement for the maker's library class thunderheadeng.util.Win32Native (not served by any registry), written from its callers.
// PLAIN STAND-IN: the real class calls native Windows functions; this one makes no native calls.
package thunderheadeng.util;

/** Windows-only native calls. Without the native library every call does nothing. */
public final class Win32Native {
    private Win32Native() {
    }

    /**
     * Would let the process with the given id bring its window to the foreground (Windows
     * restricts which processes may do so). Stand-in: nothing is done.
     *
     * @return whether the permission was granted; always false here
     */
    public static boolean allowSetForegroundWindow(int pid) {
        return false;
    }
}

package merlin;

import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import thunderheadeng.gui.CrashCatcher;

/**
 * Singleton that decides about uncaught exceptions before the crash catcher reports them. Running
 * out of memory is not a program fault: the user is told so, and no crash report follows.
 */
public class CrashHandler implements CrashCatcher.ICrashHandler {
	public static final CrashHandler INSTANCE = new CrashHandler();

	private CrashHandler() { }

	@Override
	public boolean handle(Thread thread, Throwable e) {
		// Returning false hands every other throwable to the crash catcher, which reports it.
		if (!isOutOfMemory(e))
			return false;
		// Without a display no dialog can be shown, so the crash catcher reports this error too.
		if (GraphicsEnvironment.isHeadless())
			return false;
		String msg = Intl.intl("The program ran out of memory. Save your work under a new name and restart the program.");
		// The dialog is queued on the event thread, because handle may be called on any thread.
		// This method returns without waiting for it.
		SwingUtilities.invokeLater(() -> JOptionPane.showMessageDialog(
			MerlinApp.getApp() != null ? MerlinApp.getApp().getMainFrame() : null,
			msg, Intl.intl("Out of Memory"), JOptionPane.ERROR_MESSAGE));
		return true;
	}

	private static boolean isOutOfMemory(Throwable e) {
		// The whole cause chain is walked, so an out-of-memory error wrapped in another exception
		// still counts.
		for (Throwable t = e; t != null; t = t.getCause()) {
			if (t instanceof OutOfMemoryError)
				return true;
		}
		return false;
	}
}

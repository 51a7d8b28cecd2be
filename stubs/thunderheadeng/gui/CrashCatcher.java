// PLAIN STAND-IN for the maker's crash reporting service (thunderheadeng.gui.CrashCatcher, not served by
// any registry), written from its callers: it sends nothing anywhere. It logs uncaught exceptions with
// the program's details and, in a desktop program, shows them to the user.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.GraphicsEnvironment;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

/**
 * Handler of uncaught exceptions (installed as the default one by {@link #install}): each crash is
 * logged with the program name, version and the additional parameters; with option
 * {@link #OPT_SHOW_DIALOG} it is also shown in a dialog.
 */
public class CrashCatcher implements Thread.UncaughtExceptionHandler
{
    private static final Logger LOGGER = Logger.getLogger(CrashCatcher.class.getName());

    /** Option: show crashes to the user. */
    public static final int OPT_SHOW_DIALOG = 1;
    /** Option: include the additional parameters in the log. */
    public static final int OPT_LOG_PARAMS = 2;

    /** Program hook deciding about a crash before it is reported. */
    public interface ICrashHandler
    {
        /** @return true if the program dealt with the exception itself (no report follows) */
        default boolean handle(Thread thread, Throwable e)
        {
            return false;
        }
    }

    private final String d_appName;
    private final String d_version;
    private final ICrashHandler d_handler;
    private final IAdditionalLogParams d_params;
    private final int d_options;
    private boolean d_reporting = false;

    public CrashCatcher(String appName, String version, ICrashHandler handler, IAdditionalLogParams params, int options)
    {
        d_appName = appName;
        d_version = version;
        d_handler = handler;
        d_params = params;
        d_options = options;
    }

    /** Makes a catcher the default handler of uncaught exceptions; @return it */
    public static CrashCatcher install(String appName, String version, ICrashHandler handler,
                                       IAdditionalLogParams params, int options)
    {
        CrashCatcher cc = new CrashCatcher(appName, version, handler, params, options);
        Thread.setDefaultUncaughtExceptionHandler(cc);
        return cc;
    }

    @Override
    public void uncaughtException(Thread t, Throwable e)
    {
        if (d_handler != null) {
            try {
                if (d_handler.handle(t, e))
                    return;
            } catch (RuntimeException ex) {
                e.addSuppressed(ex);
            }
        }
        report(null, d_appName + " has encountered an error.", t, e);
    }

    /** Logs the crash and (option permitting) shows it over the parent. */
    public void report(Component parent, String title, Thread thread, Throwable e)
    {
        String text = describe(title, thread, e);
        LOGGER.log(Level.SEVERE, text);
        if ((d_options & OPT_SHOW_DIALOG) == 0 || GraphicsEnvironment.isHeadless())
            return;
        Runnable show = () -> {
            if (d_reporting)
                return;
            d_reporting = true;
            try {
                JTextArea area = new JTextArea(text, 20, 80);
                area.setEditable(false);
                area.setCaretPosition(0);
                JOptionPane.showMessageDialog(parent, new JScrollPane(area), title, JOptionPane.ERROR_MESSAGE);
            } finally {
                d_reporting = false;
            }
        };
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            SwingUtilities.invokeLater(show);
    }

    /** The report text: title, program, version, parameters and the stack trace. */
    public String describe(String title, Thread thread, Throwable e)
    {
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        pw.println(title);
        pw.println("Program: " + d_appName + " " + d_version);
        pw.println("Java: " + System.getProperty("java.version") + ", " + System.getProperty("os.name"));
        if (thread != null)
            pw.println("Thread: " + thread.getName());
        if (d_params != null && (d_options & OPT_LOG_PARAMS) != 0) {
            List<String> params = new ArrayList<>();
            try {
                d_params.getAdditionalParams(params);
            } catch (RuntimeException ex) {
                params.add("(parameters unavailable: " + ex + ")");
            }
            for (String p : params)
                pw.println(p);
        }
        if (e != null)
            e.printStackTrace(pw);
        pw.flush();
        return sw.toString();
    }
}

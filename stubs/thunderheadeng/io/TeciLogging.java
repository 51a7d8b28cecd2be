// Replacement for the maker's library class thunderheadeng.io.TeciLogging (not served by any registry), written from its callers.
package thunderheadeng.io;

import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/** Logging set-up and shortcuts on top of java.util.logging. */
public final class TeciLogging
{
    private TeciLogging()
    {
    }

    /**
     * Sets up logging for a program: records of {@code level} and above go to the console (standard
     * error) as one line each, followed by the stack trace of a logged throwable.
     */
    public static void init(Level level)
    {
        if (System.getProperty("java.util.logging.SimpleFormatter.format") == null)
        {
            System.setProperty("java.util.logging.SimpleFormatter.format",
                               "%1$tF %1$tT %4$s [%3$s] %5$s%6$s%n");
        }
        Logger root = LogManager.getLogManager().getLogger("");
        for (Handler handler : root.getHandlers())
        {
            root.removeHandler(handler);
        }
        ConsoleHandler console = new ConsoleHandler();
        console.setLevel(level);
        console.setFormatter(new SimpleFormatter());
        root.addHandler(console);
        root.setLevel(level);
    }

    /** Logs {@code t} as an error, with its stack trace. */
    public static void log(Logger logger, Throwable t)
    {
        String msg = t.getMessage() != null ? t.getMessage() : t.toString();
        logger.log(Level.SEVERE, msg, t);
    }

    /** Logs {@code msg} as an error, with the stack trace of {@code t}. */
    public static void log(Logger logger, String msg, Throwable t)
    {
        logger.log(Level.SEVERE, msg, t);
    }
}

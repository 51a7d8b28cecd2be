package merlin.actions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import javafx.stage.FileChooser;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.Version;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.FileFilters;

/**
 * Saves the program's log (the messages logged since the program started, up to a limit) to a
 * text file, e.g. to send along with a problem report.
 */
public class SaveOutputLogAction extends AMerlinOp {
    /** the most log lines kept */
    private static final int MAX_RECORDS = 20000;
    /**
     * One keeper serves the whole program.
     */
    private static final LogKeeper s_keeper = new LogKeeper();

    static {
        // The handler is added when this class is initialized, so only records logged from then on
        // are kept.
        Logger.getLogger("").addHandler(s_keeper);
    }

    public static final UIHook UI_HOOK = new UIHook(new SaveOutputLogAction(), Intl.intl("Save &Output Log...,-,Save the program's log to a file"));

    /** Keeps the recent log records in memory. */
    private static class LogKeeper extends Handler {
        private final Deque<String> d_lines = new ArrayDeque<>();
        private final SimpleFormatter d_formatter = new SimpleFormatter();

        LogKeeper() {
            // The handler doesn't filter further; records are still subject to each logger's own
            // level.
            setLevel(Level.ALL);
        }

        @Override
        public synchronized void publish(LogRecord record) {
            if (!isLoggable(record))
                return;
            d_lines.addLast(d_formatter.format(record));
            // Once over the limit, the oldest lines are dropped first.
            while (d_lines.size() > MAX_RECORDS)
                d_lines.removeFirst();
        }

        synchronized List<String> getLines() {
            // A copy is returned, so writing the file doesn't hold the lock while new records
            // arrive.
            return new ArrayList<>(d_lines);
        }

        @Override
        public void flush() {
        }

        @Override
        public void close() {
        }
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        guiJFXFileChooser chooser = new guiJFXFileChooser("output_log.txt", MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF),
            Intl.intl("Save Output Log"), false, true, true, new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_TEXT });
        chooser.setParent(app.getActiveFrame());
        File f = chooser.showSaveDialog();
        if (f == null)
            return;
        try {
            writeLog(f);
        } catch (IOException e) {
            guiUtil.showError(app, Intl.intl("Save Output Log"), String.format(Intl.intl("Could not write %s"), f.getPath()), e);
        }
    }

    /** Writes the kept log, after a header naming the program and the system. */
    public static void writeLog(File f) throws IOException {
        StringWriter sw = new StringWriter();
        try (PrintWriter pw = new PrintWriter(sw)) {
            pw.printf("%s%n", Version.FULL_NAME);
            pw.printf("Java %s (%s), %s %s %s%n%n", System.getProperty("java.version"), System.getProperty("java.vendor"),
                      System.getProperty("os.name"), System.getProperty("os.version"), System.getProperty("os.arch"));
            for (String line : s_keeper.getLines())
                pw.print(line);
        }
        // The text is built in memory first and written in one call as UTF-8, whatever the
        // platform's default encoding.
        Files.writeString(f.toPath(), sw.toString(), StandardCharsets.UTF_8);
    }
}

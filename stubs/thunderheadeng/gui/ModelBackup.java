// Replacement for the maker's library class thunderheadeng.gui.ModelBackup (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Timer;

import org.jscience.physics.units.NonSI;

import thunderheadeng.units.UnitDouble;

/**
 * Backups of a model file: when a file is set (opened) and backups are on, the file is copied to
 * "NAME_backup.EXT" once; while autosave is on, a modified model is written by the handler to
 * "NAME_autosave.EXT" every autosave period. The copies go beside the model, or into the custom
 * backup folder when that is on; an untitled model is autosaved in the app-data folder.
 */
public class ModelBackup
{
    private static final Logger LOGGER = Logger.getLogger(ModelBackup.class.getName());

    /** Default time between autosaves. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    public static final UnitDouble DEF_AUTOSAVE_PERIOD = new UnitDouble(10.0, NonSI.MINUTE);

    /** Writes the model to a file. */
    public interface IBackupHandler
    {
        void save(File file) throws IOException;
    }

    private final String d_appName;
    private final String d_ext;
    private final IBackupHandler d_handler;
    @SuppressWarnings("rawtypes")
    private UnitDouble d_period = DEF_AUTOSAVE_PERIOD;
    private String d_filename;
    private boolean d_autosaveEnabled = false;
    private boolean d_backupEnabled = false;
    private boolean d_useCustomDir = false;
    private String d_customDir = "";
    private boolean d_modified = false;
    private String d_backedUpFile;
    private Timer d_timer;

    /**
     * @param appName name of the program (names the app-data folder)
     * @param ext     extension of the model files, without dot
     */
    public ModelBackup(String appName, String ext, IBackupHandler handler)
    {
        d_appName = appName;
        d_ext = ext;
        d_handler = handler;
    }

    /** Whether the model changed since it was last saved (autosave writes only then). */
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }

    @SuppressWarnings("rawtypes")
    public void setAutosavePeriod(UnitDouble period)
    {
        d_period = period != null ? period : DEF_AUTOSAVE_PERIOD;
        restartTimer();
    }

    /** The model's file (null for an untitled model); a new file is backed up if backups are on. */
    public void setFilename(String filename)
    {
        d_filename = filename == null || filename.isEmpty() || filename.equals("null") ? null : filename;
        backupOnOpen();
    }

    public void setAutosaveEnabled(boolean enabled)
    {
        d_autosaveEnabled = enabled;
        restartTimer();
    }

    public void setBackupEnabled(boolean enabled)
    {
        d_backupEnabled = enabled;
        backupOnOpen();
    }

    public void setUseCustomBackupDir(boolean use)
    {
        d_useCustomDir = use;
    }

    public void setCustomBackupDir(String dir)
    {
        d_customDir = dir == null ? "" : dir;
    }

    /** The folder the backups of the model go to. */
    public File getBackupDir()
    {
        if (d_useCustomDir && !d_customDir.isEmpty())
            return new File(d_customDir);
        if (d_filename != null && new File(d_filename).getAbsoluteFile().getParentFile() != null)
            return new File(d_filename).getAbsoluteFile().getParentFile();
        return new File(Application.getAppDataDir(d_appName), "autosave");
    }

    /** The file the model is copied to when it is opened. */
    public File getBackupFile()
    {
        return new File(getBackupDir(), baseName() + "_backup." + d_ext);
    }

    /** The file the model is autosaved to. */
    public File getAutosaveFile()
    {
        return new File(getBackupDir(), baseName() + "_autosave." + d_ext);
    }

    private String baseName()
    {
        if (d_filename == null)
            return "untitled";
        String name = new File(d_filename).getName();
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    private void backupOnOpen()
    {
        if (!d_backupEnabled || d_filename == null || d_filename.equals(d_backedUpFile))
            return;
        File src = new File(d_filename);
        if (!src.isFile())
            return;
        d_backedUpFile = d_filename;
        try {
            File dst = getBackupFile();
            Files.createDirectories(dst.getAbsoluteFile().getParentFile().toPath());
            Files.copy(src.toPath(), dst.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Cannot back up " + d_filename, e);
        }
    }

    private void restartTimer()
    {
        if (d_timer != null) {
            d_timer.stop();
            d_timer = null;
        }
        if (!d_autosaveEnabled || d_handler == null)
            return;
        double minutes = d_period.getValue(NonSI.MINUTE);
        if (!(minutes > 0) || Double.isInfinite(minutes))
            return;
        int ms = (int) Math.max(1000, Math.min(Integer.MAX_VALUE, minutes * 60000));
        d_timer = new Timer(ms, e -> autosave());
        d_timer.setRepeats(true);
        d_timer.start();
    }

    /** Writes the model to the autosave file if it is modified; @return whether it was written */
    public boolean autosave()
    {
        if (!d_modified || d_handler == null)
            return false;
        File f = getAutosaveFile();
        try {
            Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
            d_handler.save(f);
            return true;
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Autosave to " + f + " failed", e);
            return false;
        }
    }
}

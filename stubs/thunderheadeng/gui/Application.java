// Replacement for the maker's library class thunderheadeng.gui.Application (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import thunderheadeng.util.TeciProps;

/**
 * Base of the programs: keeps the one application object ({@link #getApp()}), its preferences
 * (a properties file in the user's app-data folder), its install folder and resource folders,
 * loads its native libraries, and - for a desktop program - its main frame.
 * <p>
 * Option bits of the constructor: {@link #OPT_GUI} (1) makes a desktop program, whose main frame
 * (with the splash shown meanwhile) is made at once. Without it the program runs from the command
 * line, headless if need be, and no frame is made unless one is asked for.
 * <p>
 * System properties: "dev", "debug" and "verbose" turn the matching modes on; "safemode" (or the
 * argument "-safemode") starts with the safe-mode preferences; "install.dir" gives the install folder.
 */
public abstract class Application
{
    private static final Logger LOGGER = Logger.getLogger(Application.class.getName());

    /** Option: a desktop program with a main frame. */
    public static final int OPT_GUI = 1;

    /** Preference of the look and feel class. */
    public static final String PREF_LAF = "Theme.LaFPackageName";

    private static volatile Application s_app;

    /** The preferences (loaded by {@link #readPreferences()}, saved by {@link #savePreferences()}). */
    protected TeciProps d_props;

    private final String d_appName;
    private final String[] d_args;
    private final int d_options;
    private final String d_installDir;
    private final ResourcePaths d_resourcePaths;
    private final List<JPanel> d_horizontalToolbars = new ArrayList<>();
    private final boolean d_safeMode;
    private JFrame d_mainFrame;
    private JWindow d_splash;
    private String d_workingDir;
    private int d_waitCount = 0;

    /**
     * @param appName     name of the program (names the preferences file and app-data folder)
     * @param args        command line arguments
     * @param splashImage image shown while a desktop program starts, or null
     * @param options     option bits ({@link #OPT_GUI})
     */
    protected Application(String appName, String[] args, URL splashImage, int options)
    {
        s_app = this;
        d_appName = appName;
        d_args = args == null ? new String[0] : args.clone();
        d_options = options;
        d_safeMode = Boolean.getBoolean("safemode") || java.util.Arrays.asList(d_args).contains("-safemode");
        d_installDir = findInstallDir();
        d_resourcePaths = new ResourcePaths(this, "", "lib");

        boolean gui = isGui();
        if (gui && splashImage != null)
            showSplash(splashImage);

        readPreferences();
        if (gui)
            applyLookAndFeel();

        try {
            loadLibraries();
        } catch (UnsatisfiedLinkError e) {
            LOGGER.log(Level.WARNING, "Native library not loaded: " + e.getMessage(), e);
        }

        if (gui) {
            getMainFrame();
            SwingUtilities.invokeLater(this::hideSplash);
        }
    }

    /** The application object (the last one made), or null. */
    public static Application getApp()
    {
        return s_app;
    }

    /** Whether this is a desktop program (and the display is available). */
    public boolean isGui()
    {
        return (d_options & OPT_GUI) != 0 && !GraphicsEnvironment.isHeadless();
    }

    public static boolean isDev()
    {
        return testProp("dev");
    }

    public static boolean isDebug()
    {
        return testProp("debug");
    }

    public static boolean isVerbose()
    {
        return testProp("verbose");
    }

    private static boolean testProp(String name)
    {
        String v = System.getProperty(name);
        return v != null && !v.trim().equalsIgnoreCase("false");
    }

    // ---------------------------------------------------------------------------------------------
    // folders

    /** The folder the program is installed in. */
    public String getInstallDir()
    {
        return d_installDir;
    }

    /** Whether the folder is this program's install folder; by default {@link #isInstallFolderDefault}. */
    public boolean isInstallFolder(File folder)
    {
        return isInstallFolderDefault(folder);
    }

    /** Whether the folder looks like an install folder: it has a "lib" folder, or it is a build's root (pom.xml). */
    public static boolean isInstallFolderDefault(File folder)
    {
        if (folder == null || !folder.isDirectory())
            return false;
        File abs = folder.getAbsoluteFile();
        // a file system root or the user's home is never taken for an install folder
        if (abs.getParentFile() == null || abs.equals(new File(System.getProperty("user.home")).getAbsoluteFile()))
            return false;
        return new File(abs, "lib").isDirectory() || new File(abs, "pom.xml").isFile();
    }

    private String findInstallDir()
    {
        String prop = System.getProperty("install.dir");
        if (prop != null && !prop.isEmpty())
            return new File(prop).getAbsolutePath();
        // walk up from where the program's classes are
        try {
            CodeSource cs = getClass().getProtectionDomain().getCodeSource();
            if (cs != null && cs.getLocation() != null) {
                File f = new File(cs.getLocation().toURI()).getAbsoluteFile();
                for (File dir = f.isDirectory() ? f : f.getParentFile(); dir != null; dir = dir.getParentFile())
                    if (isInstallFolder(dir))
                        return dir.getPath();
            }
        } catch (URISyntaxException | SecurityException | IllegalArgumentException e) {
            LOGGER.log(Level.FINE, "Cannot locate the program's classes", e);
        }
        File cwd = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File dir = cwd; dir != null; dir = dir.getParentFile())
            if (isInstallFolder(dir))
                return dir.getPath();
        return cwd.getPath();
    }

    /** The user's folder for the data of the named program (APPDATA, else XDG_CONFIG_HOME, else ~/.config). */
    public static String getAppDataDir(String appName)
    {
        String base = System.getenv("APPDATA");
        if (base == null || base.isEmpty())
            base = System.getenv("XDG_CONFIG_HOME");
        if (base == null || base.isEmpty())
            base = new File(System.getProperty("user.home"), ".config").getPath();
        return new File(base, appName).getPath();
    }

    /** The user's folder for this program's data. */
    public String getAppDataDir()
    {
        return getAppDataDir(d_appName);
    }

    /** The folders searched for resources (relative folders are taken from the install folder). */
    public ResourcePaths getResourcePaths()
    {
        return d_resourcePaths;
    }

    /** The folder last worked in (e.g. of the last file saved); a file's path sets its folder. */
    public String getWorkingDir()
    {
        return d_workingDir != null ? d_workingDir : System.getProperty("user.dir");
    }

    public void setWorkingDir(String path)
    {
        if (path == null) {
            d_workingDir = null;
            return;
        }
        File f = new File(path);
        d_workingDir = (f.isDirectory() || f.getParentFile() == null) ? f.getPath() : f.getParentFile().getPath();
    }

    // ---------------------------------------------------------------------------------------------
    // preferences

    /** The file holding the preferences of the named program. */
    public static File getPreferencesFile(String appName)
    {
        return new File(getAppDataDir(appName), appName + ".props");
    }

    /** Reads the preferences of the named program (empty if there are none yet). */
    public static TeciProps loadPreferences(String appName) throws IOException
    {
        TeciProps props = new TeciProps();
        File f = getPreferencesFile(appName);
        if (f.isFile())
            props.load(f);
        return props;
    }

    /** The preferences. */
    public TeciProps getPrefs()
    {
        return d_props;
    }

    public String getPreference(String key)
    {
        return d_props.getProperty(key);
    }

    /** @return the preference read as a boolean: true only when it is "true" (case ignored); false when unset */
    public boolean getBooleanPreference(String key)
    {
        return Boolean.parseBoolean(getPreference(key));
    }

    public void setPreference(String key, String value)
    {
        if (value == null)
            d_props.remove(key);
        else
            d_props.setProperty(key, value);
    }

    /** Loads the preferences (with the safe-mode values over them when started in safe mode). */
    public void readPreferences()
    {
        try {
            d_props = loadPreferences(d_appName);
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Cannot read the preferences; using defaults", e);
            d_props = new TeciProps();
        }
        if (d_safeMode)
            loadSafeModeProps(d_props);
    }

    /** Writes the preferences to their file. */
    public void savePreferences()
    {
        if (d_props == null)
            return;
        File f = getPreferencesFile(d_appName);
        try {
            File dir = f.getParentFile();
            if (dir != null && !dir.isDirectory() && !dir.mkdirs())
                throw new IOException("Cannot create " + dir);
            d_props.save(f, d_appName + " preferences");
        } catch (IOException | RuntimeException e) {
            LOGGER.log(Level.WARNING, "Cannot save the preferences to " + f, e);
        }
    }

    /** Sets the preferences safe mode uses (the standard look and feel). Subclasses add their own. */
    protected void loadSafeModeProps(TeciProps props)
    {
        props.setProperty(PREF_LAF, "com.formdev.flatlaf.FlatLightLaf");
    }

    private void applyLookAndFeel()
    {
        String laf = d_props.getProperty(PREF_LAF, "com.formdev.flatlaf.FlatLightLaf");
        try {
            UIManager.setLookAndFeel(laf);
            ThemeChooserMenu.updateUIKeys(laf);
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot set the look and feel " + laf, e);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // native libraries

    /** Loads the program's native libraries (none by default). */
    protected void loadLibraries()
    {
    }

    /**
     * Loads the native library: found in the application's resource folders (or its install
     * folder's "lib"), else on java.library.path.
     */
    public static void loadLib(String name)
    {
        File f = findLib(name);
        if (f != null)
            System.load(f.getAbsolutePath());
        else
            System.loadLibrary(name);
    }

    /** Loads the library, or the other one (e.g. a debug build) if it cannot be loaded. */
    public static void loadLib(String name, String altName)
    {
        try {
            loadLib(name);
        } catch (UnsatisfiedLinkError e) {
            try {
                loadLib(altName);
            } catch (UnsatisfiedLinkError e2) {
                e.addSuppressed(e2);
                throw e;
            }
        }
    }

    private static File findLib(String name)
    {
        String fileName = System.mapLibraryName(name);
        Application app = s_app;
        if (app != null) {
            File f = app.getResourcePaths().find(fileName);
            if (f != null && f.isFile())
                return f;
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------------
    // frames

    /** The main frame (made on first use, with the menu bar of {@link #createMenuBar()}). */
    public JFrame getMainFrame()
    {
        if (d_mainFrame == null) {
            JFrame frame = new JFrame(d_appName);
            d_mainFrame = frame;
            frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
            frame.getContentPane().setLayout(new BorderLayout());
            frame.addWindowListener(new WindowAdapter() {
                @Override
                public void windowClosing(WindowEvent e)
                {
                    quit(true);
                }
            });
            frame.setSize(1280, 800);
            frame.setLocationRelativeTo(null);
            JMenuBar bar = createMenuBar();
            if (frame.getJMenuBar() == null && bar != null)
                frame.setJMenuBar(bar);
        }
        return d_mainFrame;
    }

    /**
     * The frame the user works in: the focused frame of this program, else the main frame (null
     * for a program without a display).
     */
    public JFrame getActiveFrame()
    {
        if (GraphicsEnvironment.isHeadless())
            return null;
        Window w = KeyboardFocusManager.getCurrentKeyboardFocusManager().getActiveWindow();
        for (; w != null; w = w.getOwner())
            if (w instanceof JFrame && w.isShowing())
                return (JFrame) w;
        if (d_mainFrame == null && !isGui())
            return null;
        return getMainFrame();
    }

    /** The main frame's menu bar (installed on the main frame when it has none). Subclasses add their menus. */
    public JMenuBar createMenuBar()
    {
        JFrame frame = getMainFrame();
        JMenuBar bar = frame.getJMenuBar();
        if (bar == null) {
            bar = new JMenuBar();
            frame.setJMenuBar(bar);
        }
        return bar;
    }

    /** Registers a horizontal bar shown above a view, so that it follows the look of the toolbars. */
    public void registerHorizontalViewToolbar(JPanel toolbar)
    {
        d_horizontalToolbars.add(toolbar);
        styleToolbar(toolbar);
        toolbar.addPropertyChangeListener("UI", e -> styleToolbar(toolbar));
    }

    /** The bars registered by {@link #registerHorizontalViewToolbar}. */
    public List<JPanel> getHorizontalViewToolbars()
    {
        return new ArrayList<>(d_horizontalToolbars);
    }

    private static void styleToolbar(JPanel toolbar)
    {
        java.awt.Color bg = UIManager.getColor("ToolBar.background");
        if (bg != null)
            toolbar.setBackground(bg);
    }

    /** Shows the busy cursor until the matching {@link #endWaitCursor()}. */
    public void beginWaitCursor()
    {
        d_waitCount++;
        if (d_waitCount == 1)
            setFrameCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void endWaitCursor()
    {
        if (d_waitCount <= 0)
            return;
        d_waitCount--;
        if (d_waitCount == 0)
            setFrameCursor(Cursor.getDefaultCursor());
    }

    private void setFrameCursor(Cursor cursor)
    {
        JFrame frame = d_mainFrame;
        if (frame == null)
            return;
        Runnable r = () -> frame.setCursor(cursor);
        if (SwingUtilities.isEventDispatchThread())
            r.run();
        else
            SwingUtilities.invokeLater(r);
    }

    /** Saves the preferences, closes the frames and ends the program. */
    public void quit(boolean allowCancel)
    {
        savePreferences();
        if (d_mainFrame != null) {
            d_mainFrame.setVisible(false);
            d_mainFrame.dispose();
        }
        System.exit(0);
    }

    // ---------------------------------------------------------------------------------------------
    // splash

    private void showSplash(URL image)
    {
        try {
            ImageIcon icon = new ImageIcon(image);
            if (icon.getIconWidth() <= 0)
                return;
            JWindow w = new JWindow();
            w.getContentPane().add(new JLabel(icon));
            w.pack();
            w.setLocationRelativeTo(null);
            w.setVisible(true);
            d_splash = w;
        } catch (RuntimeException e) {
            LOGGER.log(Level.FINE, "No splash", e);
        }
    }

    private void hideSplash()
    {
        if (d_splash != null) {
            d_splash.dispose();
            d_splash = null;
        }
    }
}

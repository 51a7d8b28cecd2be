// Replacement for the maker's library class thunderheadeng.util.VersionUtil (not served by any registry), written from its callers.
// PLAIN STAND-IN: the real class asks the maker's server over the network for the newest version;
// this one makes no network access and always reports that no update is available.
package thunderheadeng.util;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Window;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

/** The update check: which version is the newest, and a dialog that tells the user. */
public final class VersionUtil {
    private VersionUtil() {
    }

    /** Where the newest version is learned from. */
    public interface IVersionSource {
        /** @return the newest version available, or null when it is not known. */
        String getLatestVersion();

        /** @return where the newest version can be downloaded, or null. */
        String getDownloadUrl();
    }

    /** The source used by this stand-in: no newer version is known. */
    private static final IVersionSource NO_UPDATE = new IVersionSource() {
        @Override public String getLatestVersion() { return null; }
        @Override public String getDownloadUrl() { return null; }
    };

    /**
     * @param license the program's licence manager (the real check sends its details along)
     * @return a supplier that starts a version look-up; here it completes at once with no update
     */
    public static Supplier<CompletableFuture<IVersionSource>> getVersionSupplier(Object license) {
        return () -> CompletableFuture.completedFuture(NO_UPDATE);
    }

    /**
     * At program start: when the check is enabled in the preferences, looks up the newest
     * version and, if it is newer and the user did not choose to skip it, shows the dialog made
     * by the factory. The user's "check on startup" choice is passed to setCheckOnStartup.
     */
    public static void checkForUpdatesOnStartup(String appName, TeciProps prefs, TypedProp<Boolean> checkOnStartup,
            TypedProp<Boolean> skipUpdate, TypedProp<String> skipVersion,
            Supplier<CompletableFuture<IVersionSource>> versionSupplier,
            Function<IVersionSource, ? extends CheckForUpdatesDlg> dlgFactory, Consumer<Boolean> setCheckOnStartup) {
        if (!prefs.getBoolean(checkOnStartup))
            return;
        versionSupplier.get().thenAccept(source -> SwingUtilities.invokeLater(() -> {
            String latest = source.getLatestVersion();
            if (latest == null)
                return;
            if (prefs.getBoolean(skipUpdate) && latest.equals(prefs.getString(skipVersion)))
                return;
            CheckForUpdatesDlg dlg = dlgFactory.apply(source);
            if (dlg.isUpdateAvailable()) {
                dlg.setVisible(true);
                setCheckOnStartup.accept(dlg.isCheckOnStartup());
            }
            dlg.dispose();
        }));
    }

    /**
     * Compares dotted version numbers ("2025.1.0728") part by part.
     *
     * @return negative, zero or positive as a is older than, the same as or newer than b
     */
    public static int compareVersions(String a, String b) {
        String[] pa = a.trim().split("[.\\-_ ]");
        String[] pb = b.trim().split("[.\\-_ ]");
        for (int i = 0; i < Math.max(pa.length, pb.length); i++) {
            String sa = i < pa.length ? pa[i] : "0";
            String sb = i < pb.length ? pb[i] : "0";
            int c;
            try {
                c = Long.compare(Long.parseLong(sa), Long.parseLong(sb));
            } catch (NumberFormatException e) {
                c = sa.compareTo(sb);
            }
            if (c != 0)
                return c;
        }
        return 0;
    }

    /** The modal dialog telling the user whether a newer version is available. */
    public static class CheckForUpdatesDlg extends JDialog {
        private static final long serialVersionUID = 1L;

        private final String d_currVersion;
        private final Consumer<String> d_skipVersion;
        private final JLabel d_message = new JLabel();
        private final JCheckBox d_checkOnStartup = new JCheckBox("Check for updates on startup", true);
        private final JButton d_skipBtn = new JButton("Skip This Version");
        private volatile IVersionSource d_source;

        /**
         * @param owner           the parent window
         * @param source          the version look-up, possibly still running
         * @param isCheckOnStart  whether the dialog comes from the startup check
         * @param icon            the program's icon, or null
         * @param versionSupplier starts a new look-up (for checking again)
         * @param currVersion     the running program's version
         * @param skipVersion     told the version the user chose to skip
         */
        public CheckForUpdatesDlg(Window owner, CompletableFuture<IVersionSource> source, boolean isCheckOnStart, Icon icon,
                Supplier<CompletableFuture<IVersionSource>> versionSupplier, String currVersion, Consumer<String> skipVersion) {
            super(owner, "Check for Updates", ModalityType.APPLICATION_MODAL);
            d_currVersion = currVersion;
            d_skipVersion = skipVersion;

            JPanel content = new JPanel(new BorderLayout(12, 12));
            content.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
            if (icon != null)
                content.add(new JLabel(icon), BorderLayout.WEST);
            d_message.setText("Checking for updates...");
            content.add(d_message, BorderLayout.CENTER);

            JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
            d_checkOnStartup.setVisible(isCheckOnStart);
            buttons.add(d_checkOnStartup);
            d_skipBtn.setVisible(false);
            d_skipBtn.addActionListener(e -> {
                IVersionSource src = d_source;
                if (src != null && src.getLatestVersion() != null)
                    d_skipVersion.accept(src.getLatestVersion());
                setVisible(false);
            });
            buttons.add(d_skipBtn);
            JButton close = new JButton("Close");
            close.addActionListener(e -> setVisible(false));
            buttons.add(close);
            content.add(buttons, BorderLayout.SOUTH);
            setContentPane(content);

            CompletableFuture<IVersionSource> lookup = source != null ? source : versionSupplier.get();
            lookup.whenComplete((src, err) -> SwingUtilities.invokeLater(() -> showResult(src)));
            IVersionSource done = lookup.getNow(null);
            if (done != null)
                showResult(done);
            pack();
            setLocationRelativeTo(owner);
        }

        private void showResult(IVersionSource src) {
            d_source = src;
            if (isUpdateAvailable()) {
                d_message.setText(String.format("<html>Version %s is available (this is version %s).%s</html>", src.getLatestVersion(),
                        d_currVersion, src.getDownloadUrl() != null ? "<br>" + src.getDownloadUrl() : ""));
                d_skipBtn.setVisible(true);
            } else if (src == null) {
                d_message.setText("Could not check for updates.");
            } else {
                d_message.setText(String.format("No update is available (this is version %s).", d_currVersion));
            }
            if (isDisplayable())
                pack();
        }

        /** @return whether the look-up has found a version newer than the running one. */
        public boolean isUpdateAvailable() {
            IVersionSource src = d_source;
            return src != null && src.getLatestVersion() != null && d_currVersion != null
                    && compareVersions(src.getLatestVersion(), d_currVersion) > 0;
        }

        /** @return the user's choice of checking for updates at program start. */
        public boolean isCheckOnStartup() {
            return d_checkOnStartup.isSelected();
        }
    }
}

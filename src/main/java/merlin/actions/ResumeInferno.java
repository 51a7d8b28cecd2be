/*
 * Lets the user pick a saved snapshot of the loaded model's simulation and continue the run from
 * it. run copies the model filename under a read lock, then probes the output directory of every
 * variation of every scenario and gathers the snapshots found there. SnapshotDlg shows that list
 * and returns one entry. The chosen snapshot is opened on a worker thread while a modeless
 * RunSimDlg shows log lines, which are queued back onto the Swing event thread. The opened engine
 * is handed to RunInferno.run, and the dialog is then connected to the returned run so results can
 * be opened afterwards.
 */
package merlin.actions;

import inferno.io.SnapshotReader;
import inferno.io.SnapshotReader.SnapshotInfo;
import inferno.sim.Engine;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.logging.Logger;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.RunSimDlg;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.Global;
import thunderheadeng.util.theUtil;

public class ResumeInferno extends AMerlinOp {
    /**
     * One shared instance backs the menu entry, so any state on the instance is shared by every
     * invocation.
     */
    public static final UIHook UI_HOOK = new UIHook(new ResumeInferno(), Intl.intl("Res&ume Simulation...,-,Resume Simulation"), null);
    private static final Logger LOGGER = Logger.getLogger(ResumeInferno.class.getName());

    @Override
    public void run(MerlinApp app, MerlinData md) {
        String filename;
        // Only the filename is taken under the read lock, and the lock is released before any
        // dialog appears.
        try (var lock = md.lockRead()) {
            filename = md.filename;
        }
        // Without a filename no output directory path can be built, so there is nothing to search.
        if (filename == null) {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("An existing model must first be loaded."),
                    Intl.intl("Model Not Loaded"), JOptionPane.ERROR_MESSAGE);
            return;
        }
        var snapshots = new ArrayList<SnapshotInfo>();
        var scenarios = md.scenarios.flatten(Scenario.class);
        for (Scenario scenario : scenarios) {
            // Each scenario may expand into several variations, and every variation has its own
            // output directory to check.
            int variationCount = ScenarioUtil.getVariationCount(md, scenario);
            for (int i = 0; i < variationCount; ++i) {
                try {
                    // The path depends on the filename, the scenario name, the total scenario
                    // count and the variation index and count, so the same scenario with a
                    // different index gives a different directory.
                    SimOutputDir outputDir = ScenarioUtil.getOutputDir(filename, scenario.getName(), scenarios.size(), i, variationCount);
                    File snapshotFile = outputDir.current.getSnapshotFile().toFile();
                    // Variations that have no snapshot file yet, or whose snapshot path is not a
                    // regular file, are skipped before any reading.
                    if (!snapshotFile.exists() || !snapshotFile.isFile())
                        continue;
                    // One file can hold several snapshots, and all of them are appended, so list
                    // order follows scenario order, then variation order.
                    snapshots.addAll(SnapshotReader.getSnapshots(outputDir));
                }
                catch (IOException e) {
                    // Unreadable snapshot output is silently skipped.
                }
            }
        }
        if (snapshots.isEmpty()) {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There are no snapshots for the current model."),
                    Intl.intl("No Snapshots"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        var parent = app.getActiveFrame();
        var ssdlg = new SnapshotDlg(parent, snapshots);
        // Any result other than 1, such as closing the dialog, ends the action without running
        // anything.
        if (ssdlg.doModal() != 1)
            return;
        var snapshot = ssdlg.getSnapshot();
        var dlg = new RunSimDlg(parent);
        dlg.setTitleFromPath(snapshot.outDir.current.outputDir().toString(),
                snapshot.outDir.scenarioName(), snapshot.outDir.variationIndex(), snapshot.outDir.variationCount(), 0, 1);
        // Modeless, so the dialog stays visible and can be updated while the worker thread below
        // runs.
        dlg.doModeless();
        // Opening the snapshot is done off the event thread so the interface stays responsive
        // while it loads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                dlg.beginWaitCursor();
                // printToLog touches Swing components, so each message is queued onto the event
                // thread instead of being printed directly.
                Consumer<String> printToLog = (str) -> SwingUtilities.invokeLater(() -> dlg.printToLog(str));
                Engine engine;
                try {
                    printToLog.accept(Intl.intl("Opening simulation snapshot..."));
                    engine = SnapshotReader.openSnapshot(snapshot.outDir.current.getSnapshotFile().toFile(), snapshot, true);
                }
                catch (IOException e) {
                    // Falls back to the exception's class name when it has no message, so the log
                    // never shows the text null.
                    String msg = String.format(Intl.intl("Error: Could not open snapshot:%n%s"),
                            e.getLocalizedMessage() != null ? e.getLocalizedMessage() : e.getClass().getSimpleName());
                    printToLog.accept(msg);
                    TeciLogging.log(LOGGER, e);
                    return;
                } finally {
                    // Runs on success and on failure alike, so the wait cursor is always cleared.
                    dlg.endWaitCursor();
                }
                // The engine is already open, so the factory passed to InfernoData ignores its
                // argument and returns that engine.
                var infernoData = new RunInferno.InfernoData(snapshot.outDir, ignored -> engine);
                // Opens the results in Behemoth
                Runnable showResults = () -> Behemoth.runBehemoth(snapshot.outDir.current.getResultsFile().toString(),
                        snapshot.outDir.current.visualizationFile().toString());
                // A single-element list starts exactly one run, for the chosen snapshot.
                var api = RunInferno.run(dlg, dlg.prepareRunCallback(), app.getPrefs(), List.of(infernoData), null);
                
                // Connecting happens on the event thread, after the run has been started above.
                SwingUtilities.invokeLater(() -> dlg.connect(api, false, showResults));
            }
        }).start();
    }

    /**
     * Modal chooser that lists every gathered snapshot, one row each, labelled with its scenario,
     * variation and time in seconds; validateData guards the choice.
     */
    private static class SnapshotDlg extends guiDialog {
        private static final long serialVersionUID = 1L;
        private final JList<SnapshotInfo> d_list;

        public SnapshotDlg(Window owner, List<SnapshotInfo> snapshots) {
            super(owner, Intl.intl("Choose Snapshot"), 9);

            // The list is built from a fixed array copy of the snapshots, so it keeps the order
            // they were gathered in.
            d_list = new JList<>(theUtil.toArray(snapshots, SnapshotInfo.class));
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_list.setCellRenderer(new DefaultListCellRenderer() {
                private static final long serialVersionUID = 1L;

                @Override
                public Component getListCellRendererComponent(JList<?> list,
                        Object value, int index, boolean isSelected,
                        boolean cellHasFocus) {
                    Component c = super.getListCellRendererComponent(list,
                            value, index, isSelected, cellHasFocus);

                    SnapshotInfo snapshot = (SnapshotInfo) value;
                    // The text is replaced after the super call, which keeps the default selection
                    // and focus colours and changes only the label.
                    String text = String.format("%1$s %2$s",
                            ScenarioUtil.formatScenarioAndVariation(snapshot.outDir.scenarioName(),
                                    snapshot.outDir.variationIndex(), snapshot.outDir.variationCount()),
                            Global.format(snapshot.t, SI.SECOND));
                    setText(text);
                    return c;
                }
            });
            d_list.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    // A left double-click presses dialog button 1, so a row can be chosen without
                    // a separate button press.
                    if (e.getButton() == MouseEvent.BUTTON1 && e.getClickCount() == 2)
                        getButton(1).doClick();
                }
            });
            JScrollPane listsp = new JScrollPane(d_list);
            // The last list entry is preselected and scrolled into view; the guard avoids index -1
            // when the list is empty.
            if (!snapshots.isEmpty()) {
                int lastix = snapshots.size() - 1;
                d_list.setSelectedIndex(lastix);
                d_list.scrollRectToVisible(d_list.getCellBounds(lastix, lastix));
            }
            final guiPanel panel = getDialogPane();
            panel.setLayout(new MigLayout("insets 0, gap 6, fill"));
            panel.add(new guiLabel(Intl.intl("Choose the snapshot to resume from:")), "grow 0, wrap");
            panel.add(listsp, "grow, push, wrap");
            setResizable(true);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;
            int selIndex = d_list.getSelectedIndex();
            if (selIndex < 0) {
                if (showWarn) {
                    JOptionPane.showMessageDialog(this, Intl.intl("You must choose a time from the list."),
                            Intl.intl("Choose a Time"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            // With three rows, choosing index 1 gives 1 < 2, so the user is asked; choosing index
            // 2, the last row, needs no confirmation.
            if (selIndex < d_list.getModel().getSize() - 1 && showWarn) {
                var snapshot = getSnapshot();
                int option = JOptionPane.showConfirmDialog(this,
                        String.format(Intl.intl("Snapshots after t=%s will be overwritten.\nAre you sure you want to resume here?"),
                                Global.format(snapshot.t, SI.SECOND)),
                        Intl.intl("Resume Snapshot?"),
                        JOptionPane.YES_NO_OPTION);
                if (option != JOptionPane.YES_OPTION)
                    return false;
            }
            return true;
        }

        public SnapshotInfo getSnapshot() {
            return d_list.getSelectedValue();
        }
    }
}

/*
 * Shows the progress of one or more simulation runs in a dialog and passes the user's button
 * presses back to whatever drives the runs. A runner receives the callback from prepareRunCallback
 * and calls it from its own thread; each callback method hands its update to the event dispatch
 * thread through invokeOnEventQueue, which updates the fields, title, state, remaining counts and
 * completion flag. Button presses become EventOp objects that fireEvent delivers to every
 * registered DlgListener. connect adds a listener that forwards these actions to an IRunApi, and
 * starts a thread that waits on the API and then may show results and hide the dialog. setState
 * sets button labels, enabled flags and the run-time timer, and hiding the dialog always passes
 * through okCancel, which can refuse the close.
 */
package merlin.gui;

import inferno.sim.Engine;
import inferno.sim.Param;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.util.List;
import java.util.Objects;
import java.util.Vector;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.text.AttributeSet;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.RunInferno;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.CrashCatcher;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;

/**
 * Dialog showing the progress of running the simulator.
 */
public class RunSimDlg extends guiDialog {
    private static final long serialVersionUID = 8942847620837494893L;
    /**
     * In the code shown, this logger is used only when saving the log to a file fails.
     */
    private static final Logger LOGGER = Logger.getLogger(RunSimDlg.class.getSimpleName());

    /**
     * Preference about whether simulation results should be showing on completion.
     */
    public static final String PREF_SHOW_RESULTS = "RunSimDlg_show_results";

    /**
     * Preference about whether simulation should pause if it appears stuck.
     */
    public static final String PREF_PAUSE_IF_STUCK = "RunSimDlg_pause_if_stuck";

    /**
     * The Pause and OK button labels also serve as state: the pause handler and okCancel compare
     * getText() against these constants, so setState must set those buttons' text only from them.
     */
    private static final String STR_PAUSE = Intl.intl(" Pause ");
    private static final String STR_RESUME = Intl.intl("Resume");
    private static final String STR_OK = Intl.intl("OK");
    private static final String STR_CANCEL = Intl.intl("Cancel");
    private static final String STR_RESULTS = Intl.intl("Results");
    private static final String STR_LOG = Intl.intl("Save Log...");
    private static final String STR_SHOW_VIS = Intl.intl("Debug");
    /**
     * Shows one decimal place with no grouping separators; for example 12.34 formats as "12.3" and
     * 0.04 as "0.0".
     */
    private static final DecimalFormat FMT_DBL = new DecimalFormat("#######0.0");

    /**
     * Taken from the dialog's built-in button 1 and relabelled; it reads Cancel while simulations
     * remain and OK once setState reports SIM_FINISHED.
     */
    private JButton d_btOK;
    private JButton d_btPause;
    private JButton d_btResults;
    private JButton d_btSaveLog;
    private JButton d_btShowVis;

    private guiLabel d_labSimTime;
    private guiLabel d_labRunTime;
    private guiLabel d_labOccsRem;
    private guiLabel d_labOccsTotal;
    private guiLabel d_labDTGMax;
    private guiLabel d_labDTGAvg;
    private guiField d_fldSimTime;
    private guiField d_fldRunTime;
    private guiField d_fldOccsRem;
    private guiField d_fldOccsTotal;
    private guiField d_fldDTGMax;
    private guiField d_fldDTGAvg;
    private guiCheckBox d_ckShowResults;
    private guiCheckBox d_ckPauseIfStuck;
    private guiLabel d_stuckLbl;

    /**
     * Fires every 100 ms to refresh the Run Time field; its start, stop and restart also drive the
     * WallClockTimerListener accumulator.
     */
    private Timer d_runTime;
    private ScrollingConsole d_log;
    private List<DlgListener> d_listeners;
    /**
     * Set by markCompleted and never cleared; okCancel and the completion thread in connect read
     * it.
     */
    private boolean d_anyCompleted;

    /**
     * Pushed in by the run callback; while it is 0 or 1, okCancel uses the plain yes/no/cancel
     * prompt instead of the cancel-scope dialog.
     */
    private int d_simulationsRemaining;
    private int d_variationsRemaining;

    /** The current state of the simulation runner. */
    private RunInferno.RunState d_state = null;

    /** A listener bound to the simulation running API. */
    private DlgListener d_runApiListener = null;

    /** The simulation running API. */
    private RunInferno.IRunApi d_runApi = null;

    /** The last known stuck status. */
    private boolean d_lastStuckStatus = false;

    /** Construct a new RunSimDlg for showing simulation progress. */
    public RunSimDlg(JFrame parent) {
        super(parent, Intl.intl("Run Simulation"), 1);
        setResizable(true);

        d_anyCompleted = false;

        // The OK button has different functions based on sim state.
        d_btOK = getButton(1);
        // Cancel starts disabled, so the button cannot be used until setState reports a running or
        // paused simulation.
        d_btOK.setText(STR_CANCEL);
        d_btOK.setEnabled(false);

        d_btPause = new JButton(STR_PAUSE);
        d_btResults = new JButton(STR_RESULTS);
        d_btSaveLog = new JButton(STR_LOG);
        d_btShowVis = new JButton(STR_SHOW_VIS);

        JButton[] buttons = { d_btShowVis, d_btSaveLog, d_btResults, d_btPause, d_btOK };
        setButtons(buttons);

        // Added at BorderLayout.CENTER, so the log area takes up any extra space when the
        // resizable dialog grows.
        d_log = new ScrollingConsole();
        d_log.setPreferredSize(new Dimension(450, 150));

        getDialogPane().setLayout(new BorderLayout());
        getDialogPane().add(getFieldPanel(), BorderLayout.NORTH);
        getDialogPane().add(d_log, BorderLayout.CENTER);
        getDialogPane().add(getLowerPanel(), BorderLayout.SOUTH);

        // Events go to listeners in the order they were added.
        d_listeners = new Vector<>();

        // Each of these buttons fires its EventOp to every registered listener through fireEvent.
        connectToEvent(d_btOK, new EventOK());
        connectToEvent(d_btSaveLog, new EventLog());
        connectToEvent(d_btResults, new EventResults());
        connectToEvent(d_btShowVis, new ShowVisAction());

        d_btPause.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                // The button disables itself at once, so a second click cannot fire twice. Only
                // setState turns it back on, for SIM_RUNNING or SIM_PAUSED. Because setState
                // ignores a repeat of the current state, the button stays disabled until the state
                // really changes.
                d_btPause.setEnabled(false);
                // The label chosen by setState decides the event: " Pause " asks the runner to
                // pause, and "Resume" asks it to continue.
                if (d_btPause.getText().equals(STR_PAUSE)) {
                    fireEvent(new EventPause());
                } else if (d_btPause.getText().equals(STR_RESUME)) {
                    fireEvent(new EventResume());
                } else {
                    assert (false);
                }
            }
        });

        // The subclassed Timer passes start, stop and restart on to this listener. That keeps the
        // accumulated wall-clock time in step with the timer, so paused periods are not counted.
        WallClockTimerListener wctl = new WallClockTimerListener();
        d_runTime = new Timer(100, wctl) {
            private static final long serialVersionUID = -8329484171124712280L;

            @Override
            public void start() {
                super.start();
                wctl.start();
            }

            @Override
            public void stop() {
                super.stop();
                wctl.stop();
            }

            @Override
            public void restart() {
                super.restart();
                // The listener's restart sets the accumulated total to zero, so the next
                // simulation's run time starts from 0.0.
                wctl.restart();
            }
        };
        // The first Run Time refresh comes one second after start; after that it refreshes every
        // 100 ms.
        d_runTime.setInitialDelay(1000);

        // All fields start at zero until the first update arrives from the runner.
        setSimTime(0.0);
        setRunTime(0.0);
        setOccsRem(0);
        setOccsTotal(0);
        setDTGMax(0.0);
        setDTGAvg(0.0);
    }

    /**
     * Prepare a new callback to be used to track simulation progress.
     * @return A simulation tracking callback.
     */
    public RunInferno.IRunCallback prepareRunCallback() {
        // Captured because, inside the anonymous callback, this refers to the callback and not to
        // the dialog.
        RunSimDlg dlg = this;

        // The runner may call these methods from a worker thread. Each one reads what it needs
        // from the engine or metadata on the calling thread, and then posts only plain values to
        // the event dispatch thread.
        return new RunInferno.IRunCallback() {
            @Override
            public void nextSim(String pthFilePath, int runIndex, int runCount, int variationIndex, int variationCount, Engine engine) {
                // The scenario and agent count are read here, before posting, so the queued task
                // never touches the engine.
                Param params = engine.getKB().getParams();
                String scenario = params.scenario;
                int totOccs = engine.getAgentCount();

                invokeOnEventQueue(
                        () -> {
                            dlg.setTitleFromPath(pthFilePath, scenario, variationIndex, variationCount, runIndex, runCount);
                            dlg.setOccsTotal(totOccs);
                            dlg.printToLog("running simulation");
                        });
            }

            @Override
            public void setState(RunInferno.RunState state) {
                invokeOnEventQueue(() -> dlg.setState(state));
            }

            @Override
            public void setSimulationsRemaining(int simulationsRemaining, int variationsRemaining) {
                invokeOnEventQueue(() -> dlg.setSimulationsRemaining(simulationsRemaining, variationsRemaining));
            }

            @Override
            public void report(Throwable e) {
                // One level of wrapping is removed: if e has a cause, the cause is what gets
                // reported. The full chain is still logged by logExceptionChain.
                Throwable exc = e.getCause() != null ? e.getCause() : e;
                Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
                // When the default uncaught-exception handler is a CrashCatcher, the error is
                // reported with this dialog as the parent. Otherwise it is rethrown, wrapped, on
                // the calling thread. This method runs on the caller's thread and is not posted to
                // the event queue.
                if (handler instanceof CrashCatcher) {
                    RunInferno.logExceptionChain(e);
                    String title = String.format(
                            Intl.intl("An error occurred during the simulation."));
                    ((CrashCatcher)handler).report(dlg, title, Thread.currentThread(), exc);
                } else {
                    throw new RuntimeException(exc);
                }
            }

            @Override
            public void completed() {
                invokeOnEventQueue(dlg::markCompleted);
            }

            // Nothing happens here; the end of the whole run is handled by the thread started in
            // connect once api.join returns.
            @Override
            public void finished() {
            }

            @Override
            public void update(IPropertySet meta) {
                // Each value is unboxed from the metadata set. A key mapped to a value of another
                // type throws ClassCastException, and a missing key that yields null throws
                // NullPointerException, on the runner's thread.
                double t = (double)meta.get(Engine.META_TIME_SIM);
                int occs = (int)meta.get(Engine.META_OCCS_REM);
                int occsTotal = (int)meta.get(Engine.META_OCCS_TOTAL);
                double maxDTG = (double)meta.get(Engine.META_DTG_MAX);
                double avgDTG = (double)meta.get(Engine.META_DTG_AVG);
                double minDTG = (double)meta.get(Engine.META_DTG_MIN);
                boolean stuck = (boolean)meta.get(Engine.META_STUCK_STATUS);

                // All seven values are applied in one task on the event dispatch thread, so the
                // fields show one consistent snapshot.
                invokeOnEventQueue(
                        () -> {
                            dlg.setSimTime(t);
                            dlg.setOccsRem(occs);
                            dlg.setOccsTotal(occsTotal);
                            dlg.setDTGMax(maxDTG);
                            dlg.setDTGAvg(avgDTG);
                            dlg.setDTGMin(minDTG);
                            dlg.setStuckStatus(stuck);
                        });
            }
        };
    }

    /**
     * Attach a simulation API to the dialog.
     * @param api The simulation API to attach.
     * @param closeOnFinish True if the dialog should be automatically closed once the attached API completes.
     * @param showResults Shows the simulation results.
     */
    public void connect(RunInferno.IRunApi api, boolean closeOnFinish, Runnable showResults) {
        // Only the listener from the previous connect call is removed. Listeners added through
        // addListener stay registered.
        if (d_runApiListener != null) {
            deleteListener(d_runApiListener);
            d_runApiListener = null;
        }

        d_runApi = api;
        // Forwards each dialog action to the connected API; actionOK and changeState do nothing
        // here.
        d_runApiListener = new DlgListener() {
            @Override
            public void actionOK(RunSimDlg dlg) { }

            @Override
            public void changeState(RunSimDlg dlg, int newState) { }

            @Override
            public void actionResults(RunSimDlg dlg) {
                showResults.run();
            }

            @Override
            public void actionClearQueue(RunSimDlg dlg) {
                api.clearQueue();
            }

            @Override
            public void actionClearVariations(RunSimDlg dlg) {
                api.clearVariations();
            }

            @Override
            public void actionCancel(RunSimDlg dlg) {
                api.cancel();
            }

            @Override
            public void actionStop(RunSimDlg dlg) {
                api.stop();
            }

            @Override
            public void actionPause(RunSimDlg dlg) {
                api.pause();
            }

            @Override
            public void actionResume(RunSimDlg dlg) {
                api.resume();
            }

            @Override
            public void actionShowVis(RunSimDlg dlg) {
                api.showDebugView(dlg);
            }
        };
        addListener(d_runApiListener);

        // A separate thread waits in api.join(0) so the event dispatch thread is not blocked. The
        // follow-up is then posted back to the event queue.
        new Thread(() -> {
            api.join(0);
            invokeOnEventQueue(() -> {

                // bail if the dialog is no longer open
                if (!isShowing()) {
                    return;
                }

                // Results open only if the checkbox is ticked and at least one simulation
                // completed. A run cancelled before any completion opens nothing.
                if (getResultsOnFinish() && anyCompleted()) {
                    showResults.run();
                }

                if (closeOnFinish) {
                    // This goes through the setVisible override, so okCancel runs. If the button
                    // already reads OK, it fires EventOK and the dialog closes; if it still reads
                    // Cancel, the cancel prompt is shown instead.
                    setVisible(false);
                }
            });
        }).start();
    }

    /**
     * Executes the runnable on the event queue or runs it inline if already on the event queue thread.
     * @param op A runnable to be performed on the event queue thread.
     */
    private static void invokeOnEventQueue(Runnable op) {
        // Runs at once when already on the event dispatch thread. Otherwise the task is queued,
        // and queued updates from the runner thread are applied in the order they were posted.
        if (SwingUtilities.isEventDispatchThread()) {
            op.run();
        } else {
            EventQueue.invokeLater(op);
        }
    }

    /**
     * Set the title based on the supplied project file.
     *
     * @param pthFilePath  GUI safe file path
     * @param scenario     scenario being run
     * @param variationIndex the variation within this batch being executed
     * @param variationCount number of variations
     * @param runIndex zero-based simulation run index
     * @param runCount total number of simulation runs in this batch
     */
    public void setTitleFromPath(String pthFilePath, String scenario, int variationIndex, int variationCount, int runIndex, int runCount) {
        // A variationCount of 0 or 1 leaves out the variation part. For example, path "dir/model",
        // scenario "S1", runIndex 0, runCount 3 gives "Run Simulation - 1/3 S1 - model". The
        // indices are zero-based, so 1 is added before display.
        if (variationCount <= 1) {
            setTitle(String.format(Intl.intl("Run Simulation - %3$d/%4$d %2$s - %1$s"), getName(pthFilePath), scenario, runIndex + 1, runCount));
        } else {
            // For example, variationIndex 1, runIndex 2, runCount 5 gives "Run Simulation - 3/5 S1
            // - Variation 2 - model". variationCount itself is not shown.
            setTitle(String.format(Intl.intl("Run Simulation - %4$d/%5$d %2$s - Variation %3$d - %1$s"), getName(pthFilePath), scenario, variationIndex + 1, runIndex + 1, runCount));
        }
    }

    /**
     * Keeps wall-clock run time across pauses. totalTime holds the milliseconds of finished
     * intervals, and lastStart marks the start of the current interval. For example, after 4000 ms
     * running and a pause, stop adds 4000; 1500 ms after resuming, a tick shows (1500 + 4000) /
     * 1000 = "5.5".
     */
    private class WallClockTimerListener implements ActionListener {

        private long totalTime = 0;
        /**
         * Set when the object is built, so a stop before the first start still has a starting
         * point.
         */
        private long lastStart = System.currentTimeMillis();

        public void start() {
            lastStart = System.currentTimeMillis();
        }

        public void stop() {
            totalTime += System.currentTimeMillis() - lastStart;
        }

        public void restart() {
            totalTime = 0;
            start();
        }

        @Override
        public void actionPerformed(ActionEvent evt) {
            // Adds the current interval to the finished ones. Ticks only happen while the timer
            // runs, so the field stays frozen while paused.
            long t = System.currentTimeMillis() - lastStart;
            t += totalTime;
            double runTime = t / 1000.0;
            RunSimDlg.this.setRunTime(runTime);
        }
    }

    private static String getName(String filename) {
        // Keeps only the last path element for the title, for example "dir/model" becomes "model".
        return new File(filename).getName();
    }

    /** Ensure appropriate warnings if simulation still running when closing the dialog. */
    @Override
    public void setVisible(boolean visible) {

        // Only hiding a dialog that is currently visible is checked; showing it, or hiding it when
        // already hidden, goes straight through. If okCancel returns false, the dialog stays open.
        if (!visible && isVisible() && !okCancel()) {
            return;
        }

        super.setVisible(visible);
    }

    /**
     * Modal prompt for how much to cancel, plus whether to save progress. The variations option
     * exists only when more than one variation remains; otherwise its field is null and getChoice
     * checks for that.
     */
    private static class CancelSimulationDialog extends guiDialog {
        private static final long serialVersionUID = 1L;

        private final guiCheckBox d_saveSnaphshotCB;
        private final guiButtonGroup d_cancelAllGroup;
        private final guiRadioButton d_cancelAllRB;
        private final guiRadioButton d_cancelVariationsRB;
        private final guiRadioButton d_cancelOneRB;

        public CancelSimulationDialog(Window owner, int simulationCount, int variationCount) {
            super(owner, Intl.intl("Cancel Simulation"), 9);
            // The cancel-all option is created with true and is the first one getChoice checks.
            d_cancelAllRB = new guiRadioButton(String.format(Intl.intl("Cancel all %d remaining simulations."), simulationCount), true);
            d_cancelOneRB = new guiRadioButton(Intl.intl("Cancel only current simulation."));
            if (variationCount > 1) {
                d_cancelVariationsRB = new guiRadioButton(String.format(Intl.intl("Cancel %d remaining variations of the current scenario."), variationCount));
                d_cancelAllGroup = new guiButtonGroup(new AbstractButton[] { d_cancelAllRB, d_cancelVariationsRB, d_cancelOneRB });
            } else {
                d_cancelVariationsRB = null;
                d_cancelAllGroup = new guiButtonGroup(new AbstractButton[] { d_cancelAllRB, d_cancelOneRB });
            }
            d_saveSnaphshotCB = new guiCheckBox(Intl.intl("Save simulation progress (enables resume)?"), false);

            GridBagHelper gbh = new GridBagHelper(getDialogPane());
            gbh.addRow(new Object [] { Intl.intl("Cancel all simulations?"), 0 });
            gbh.indent();
            gbh.addRow(new Object [] { d_cancelAllRB, 0 });
            if (variationCount > 1) {
                gbh.addRow(new Object [] { d_cancelVariationsRB, 0 });
            }
            gbh.addRow(new Object [] { d_cancelOneRB, 0 });
            gbh.unindent();
            // The snapshot checkbox sits outside the indented options because it applies to every
            // choice.
            gbh.addRow(new Object [] { d_saveSnaphshotCB });
            gbh.finalizeRows();
        }

        public boolean choseSaveSnapshot() {
            return d_saveSnaphshotCB.isSelected();
        }

        public enum CancellationChoice {
            CANCEL_ALL,
            CANCEL_VARIATIONS,
            CANCEL_ONE
        }

        /**
         * Checks run in order: all, then variations if present. Anything else, including nothing
         * selected, counts as cancelling only the current simulation.
         */
        public CancellationChoice getChoice() {
            if (d_cancelAllRB.isSelected()) {
                return CancellationChoice.CANCEL_ALL;
            }
            if (d_cancelVariationsRB != null && d_cancelVariationsRB.isSelected()) {
                return CancellationChoice.CANCEL_VARIATIONS;
            }
            return CancellationChoice.CANCEL_ONE;
        }
    }

    /**
     * The event listener interface.
     */
    public interface DlgListener {

        /**
         * Fired by the OK button, and by okCancel when that button reads OK.
         */
        void actionOK(RunSimDlg dlg);

        /**
         * Fired before actionStop or actionCancel when the user chooses to cancel all remaining
         * simulations.
         */
        void actionClearQueue(RunSimDlg dlg);

        /**
         * Fired before actionStop or actionCancel when the user chooses to cancel the remaining
         * variations.
         */
        void actionClearVariations(RunSimDlg dlg);

        void actionCancel(RunSimDlg dlg);

        /**
         * Fired instead of actionCancel when the user asks to save progress.
         */
        void actionStop(RunSimDlg dlg);

        /**
         * Fired by the Pause button, and by setStuckStatus when occupants first appear stuck.
         */
        void actionPause(RunSimDlg dlg);

        void actionResume(RunSimDlg dlg);

        void actionResults(RunSimDlg dlg);

        void actionShowVis(RunSimDlg dlg);

        void changeState(RunSimDlg dlg, int newState);
    }

    /**
     * Each EventOp calls one DlgListener method, so fireEvent can deliver any event to all
     * listeners in the same way.
     */
    private interface EventOp {
        void fire(DlgListener dl);
    }

    /**
     * Handles the OK/Cancel button, asking how to cancel running simulations.
     * @return True if the dialog may be closed.
     */
    private boolean okCancel() {
        // With the OK label, the dialog fires EventOK and falls through to return true, so it
        // closes.
        if (d_btOK.getText().equals(STR_OK)) {
            fireEvent(new EventOK());
        } else if (d_btOK.getText().equals(STR_CANCEL)) {

            // With more than one simulation remaining, the user chooses the scope; otherwise a
            // single yes/no/cancel prompt is used.
            if (d_simulationsRemaining > 1) {
                CancelSimulationDialog dialog = new CancelSimulationDialog(this, d_simulationsRemaining, d_variationsRemaining);
                int choice = dialog.doModal();
                // Any result from doModal other than 1 fires nothing and keeps the dialog open.
                if (choice == 1) {
                    // The queue or variations are cleared before the current simulation is stopped
                    // or cancelled. CANCEL_ONE clears nothing, so later simulations still run.
                    switch (dialog.getChoice()) {
                        case CANCEL_ALL:
                            fireEvent(new EventClearQueue());
                            break;
                        case CANCEL_VARIATIONS:
                            fireEvent(new EventClearVariations());
                            break;
                        default:
                            break;
                    }
                    // With the snapshot checkbox ticked the simulation is stopped (EventStop);
                    // without it, it is cancelled (EventCancel).
                    if (dialog.choseSaveSnapshot()) {
                        fireEvent(new EventStop());
                    } else {
                        fireEvent(new EventCancel());
                    }
                    /*
                     * Return true if all simulations are cancelled before any could have completed.
                     *
                     * Note: If there are multiple variations and those are all but the remaining simulations
                     * then the scenario could be finished even though there are still remaining simulations.
                     */
                    boolean canceledAll = switch (dialog.getChoice()) {
                        case CANCEL_ALL -> true;
                        case CANCEL_VARIATIONS -> (d_simulationsRemaining == d_variationsRemaining);
                        case CANCEL_ONE -> (d_simulationsRemaining == 1);
                    };
                    // Even after cancelling everything, the dialog stays open if any simulation
                    // has already completed.
                    return canceledAll && !anyCompleted();
                } else {
                    return false;
                }
            } else {
                // Yes saves progress and stops, No cancels, and Cancel or closing the prompt keeps
                // the simulation running and the dialog open.
                String msg = Intl.intl("Save simulation progress (enables resume)?");
                int choice = JOptionPane.showConfirmDialog(this, msg, Intl.intl("Cancel"), JOptionPane.YES_NO_CANCEL_OPTION);
                if (choice == JOptionPane.YES_OPTION) {
                    fireEvent(new EventStop());
                    // The run-time timer is stopped at once, so the displayed time freezes at the
                    // moment of cancelling.
                    d_runTime.stop();
                    return !anyCompleted();
                } else if (choice == JOptionPane.NO_OPTION) {
                    fireEvent(new EventCancel());
                    d_runTime.stop();
                    return !anyCompleted();
                } else {
                    return false;
                }
            }
        } else {
            assert (false);
        }
        // Reached only from the OK branch or the unexpected-label branch; both allow the close.
        return true;
    }

    /**
     * Binds a button so each press fires op to every registered listener.
     */
    private void connectToEvent(JButton bt, EventOp op) {
        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                fireEvent(op);
            }
        });
    }

    /**
     * Writes the console's contents to ps; EventLog uses it when saving the log to a file.
     */
    public void writeLogText(PrintStream ps) {
        d_log.writeText(ps);
    }

    /**
     * Builds six read-only label and value pairs: simulated time, run time, occupants remaining
     * and total, and DTG maximum and average.
     */
    private guiPanel getFieldPanel() {
        guiPanel fields = new guiPanel(new GridBagLayout());

        d_labSimTime = new guiLabel(Intl.intl("Sim Time (s):"));
        d_labRunTime = new guiLabel(Intl.intl("Run Time (s):"));
        d_labOccsRem = new guiLabel(Intl.intl("Occs Rem:"));
        d_labOccsTotal = new guiLabel(Intl.intl("Occs Total:"));
        d_labDTGMax = new guiLabel(Intl.intl("DTG Max (m):"));
        d_labDTGAvg = new guiLabel(Intl.intl("DTG Avg (m):"));

        // Integer fields hold the occupant counts; text fields hold doubles already formatted by
        // FMT_DBL.
        d_fldSimTime = new guiTextField();
        d_fldRunTime = new guiTextField();
        d_fldOccsRem = new guiIntField();
        d_fldOccsTotal = new guiIntField();
        d_fldDTGMax = new guiTextField();
        d_fldDTGAvg = new guiTextField();

        // Makes each field display-only: not editable, right-aligned and not focusable.
        fixField(d_fldSimTime);
        fixField(d_fldRunTime);
        fixField(d_fldOccsRem);
        fixField(d_fldOccsTotal);
        fixField(d_fldDTGMax);
        fixField(d_fldDTGAvg);

        GridBagUtil.add(fields, d_labSimTime, 0, 0, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldSimTime, 1, 0, 1, 1, 0, 0, 12, 24);
        GridBagUtil.add(fields, d_labRunTime, 2, 0, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldRunTime, 3, 0, 1, 1, 0, 0, 12, 0);

        GridBagUtil.add(fields, d_labOccsRem, 0, 1, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldOccsRem, 1, 1, 1, 1, 0, 0, 12, 24);
        GridBagUtil.add(fields, d_labOccsTotal, 2, 1, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldOccsTotal, 3, 1, 1, 1, 0, 0, 12, 0);

        GridBagUtil.add(fields, d_labDTGMax, 0, 2, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldDTGMax, 1, 2, 1, 1, 0, 0, 12, 24);
        GridBagUtil.add(fields, d_labDTGAvg, 2, 2, 1, 1, 0, 0, 12, 12);
        GridBagUtil.add(fields, d_fldDTGAvg, 3, 2, 1, 1, 0, 0, 12, 0);

        GridBagUtil.addGlue(fields);

        return fields;
    }

    public guiPanel getLowerPanel() {
        guiPanel panel = new guiPanel(new GridBagLayout());

        d_ckShowResults = new guiCheckBox(Intl.intl("Show results when finished"));
        // The show-results choice is loaded from and saved to a preference, so it carries over
        // between dialogs.
        bindToPref(d_ckShowResults, PREF_SHOW_RESULTS, true);
        d_ckPauseIfStuck = new guiCheckBox(Intl.intl("Pause if occupants appear to be stuck"));
        // Pause-if-stuck starts checked in every new dialog; its state is not loaded from a
        // preference.
        d_ckPauseIfStuck.setSelected(true);
        d_stuckLbl = new guiLabel(Intl.intl("Warning: Occupants appear to be stuck."));
        d_stuckLbl.setForeground(Color.RED);

        GridBagUtil.add(panel, d_ckShowResults, 0, 0, 4, 1, 12, 0, 0, 0);
        GridBagUtil.add(panel, d_ckPauseIfStuck, 0, 1, 4, 1, 6, 0, 0, 0);
        GridBagUtil.add(panel, d_stuckLbl, 0, 2, 4, 1, 6, 0, 0, 0);
        GridBagUtil.addGlue(panel);

        // The preferred size is fixed while the stuck warning is still visible. Hiding the warning
        // afterwards then leaves its space reserved, so showing it later does not change the
        // panel's size.
        panel.setPreferredSize(panel.getPreferredSize());
        d_stuckLbl.setVisible(false);

        return panel;
    }

    /**
     * Bind a toggle button to a Boolean preference.
     * @param bt A toggle button for a dialog.
     * @param prefKey The preference key.
     * @param def The default Boolean value for the preference.
     */
    public static void bindToPref(JToggleButton bt, String prefKey, boolean def) {

        // With no application object, only the default is applied and no listener is added, so
        // changes are not saved.
        if (Application.getApp() == null) {
            bt.setSelected(def);
            return;
        }

        String strPref = Application.getApp().getPreference(prefKey);
        // A missing preference uses def. A stored value counts as true only if it equals "true"
        // ignoring case, so "TRUE" gives true and "yes" gives false. The parsed value is written
        // back in normalised form.
        boolean initState = strPref == null ? def : Boolean.parseBoolean(strPref);
        Application.getApp().setPreference(prefKey, Boolean.toString(initState));
        bt.setSelected(initState);

        bt.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Every toggle writes the new state straight to the preference.
                Application.getApp().setPreference(prefKey, Boolean.toString(bt.isSelected()));
            }
        });
    }

    /**
     * @return True at least one of the simulations has completed.
     */
    public boolean anyCompleted() {
        return d_anyCompleted;
    }

    /**
     * Mark that a simulation has completed.
     */
    public void markCompleted() {
        d_anyCompleted = true;
    }

    /**
     * @return True if the results of the simulation should be shown when the simulations finish.
     */
    public boolean getResultsOnFinish() {
        return d_ckShowResults.isSelected();
    }

    /**
     * Update the state of the window for a new state of the simulation.
     * @param state The current state of the simulation.
     */
    public void setState(RunInferno.RunState state) {
        // A null state throws NullPointerException. A repeat of the current state returns early,
        // so repeated reports do not restart the timer or re-enable the Pause button.
        Objects.requireNonNull(state);
        if (state == d_state) {
            return;
        }

        d_state = state;
        switch (state) {
        case SIM_PRE:
            // Before a simulation starts, Results, Pause and Cancel are disabled; Save Log and
            // Debug keep their current enabled state.
            d_btResults.setEnabled(false);
            d_btPause.setText(STR_PAUSE);
            d_btPause.setEnabled(false);
            d_btOK.setText(STR_CANCEL);
            d_btOK.setEnabled(false);
            d_runTime.stop();
            break;
        case SIM_RUNNING:
            d_btResults.setEnabled(true);
            d_btPause.setText(STR_PAUSE);
            d_btPause.setEnabled(true);
            d_btOK.setText(STR_CANCEL);
            d_btOK.setEnabled(true);
            d_runTime.start();
            break;
        case SIM_PAUSED:
            d_btResults.setEnabled(true);
            d_btPause.setText(STR_RESUME);
            d_btPause.setEnabled(true);
            d_btOK.setText(STR_CANCEL);
            d_btOK.setEnabled(true);
            d_runTime.stop();
            break;
        case SIM_FINISHED:
            d_btResults.setEnabled(true);
            d_btPause.setText(STR_PAUSE);
            d_btPause.setEnabled(false);
            // Debug is disabled here, and no other state in this switch enables it again.
            d_btShowVis.setEnabled(false);
            d_btOK.setText(STR_OK);
            d_btOK.setEnabled(true);
            d_runTime.stop();
            break;
        case SIM_NEXT:
            // Between simulations the timer restarts so run time counts from zero; Cancel stays
            // disabled until SIM_RUNNING or SIM_PAUSED arrives.
            d_btResults.setEnabled(true);
            d_btPause.setText(STR_PAUSE);
            d_btPause.setEnabled(false);
            d_btOK.setText(STR_CANCEL);
            d_btOK.setEnabled(false);
            d_runTime.restart();
            break;
        }
    }

    private void fixField(guiField gf) {
        gf.setEditable(false);
        gf.setHorizontalAlignment(SwingConstants.RIGHT);
        gf.setFocusable(false);
    }

    public void printToLog(String str) {
        d_log.addLine(str);
    }

    public Handler createLogHandler() {
        return new Handler() {
            @Override
            public void publish(LogRecord record) {
                // Records below this handler's own level are dropped.
                if (record.getLevel().intValue() < getLevel().intValue()) {
                    return;
                }
                // WARNING and above use the warning style, for example SEVERE or WARNING; INFO and
                // below use the default style.
                AttributeSet style = (record.getLevel().intValue() >= Level.WARNING.intValue() ? ScrollingConsole.STYLE_WARN : ScrollingConsole.STYLE_DEFAULT);
                d_log.addLine(style, record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() throws SecurityException {
            }
        };
    }

    public void setSimTime(double val) {
        d_fldSimTime.setText(FMT_DBL.format(val));
    }

    /**
     * Set whether occupants are stuck and display a message if so.
     * @param stuck True if occupants are stuck.
     */
    public void setStuckStatus(boolean stuck) {
        // The warning label follows every update.
        d_stuckLbl.setVisible(stuck);
        // The simulation pauses only when the status changes from not stuck to stuck with the
        // checkbox ticked. For example, updates false, true, true, false, true pause at the second
        // and fifth updates. The last status is recorded on both paths.
        if (!d_lastStuckStatus && stuck && d_ckPauseIfStuck.isSelected()) {
            d_lastStuckStatus = stuck;
            // The pause request goes to the listeners before the modal message appears. The
            // message's parent is the main application frame, not this dialog.
            fireEvent(new EventPause());
            JOptionPane.showMessageDialog(MerlinApp.getApp().getMainFrame(),
                    Intl.intl("The occupants appear to be stuck. Simulation paused.\n\n" +
                            "Please help us prevent this problem in the future by\n"
                            + "contacting support@vendor.example and explaining\n"
                            + "the situation prior to this error or sharing your model."),
                    Intl.intl("Simulation Stuck"), JOptionPane.WARNING_MESSAGE);
        } else {
            d_lastStuckStatus = stuck;
        }
    }

    public void setRunTime(double val) {
        d_fldRunTime.setText(FMT_DBL.format(val));
    }

    public void setOccsRem(int val) {
        d_fldOccsRem.setText(Integer.toString(val));
    }

    public void setOccsTotal(int val) {
        d_fldOccsTotal.setText(Integer.toString(val));
    }

    public void setDTGMax(double val) {
        d_fldDTGMax.setText(FMT_DBL.format(val));
    }

    public void setDTGAvg(double val) {
        d_fldDTGAvg.setText(FMT_DBL.format(val));
    }

    public void setDTGMin(double val) {
        // this data is ignored
    }

    private void fireEvent(EventOp op) {
        // Listeners are called in registration order; an exception from one stops delivery to the
        // rest.
        for (DlgListener dl : d_listeners) {
            op.fire(dl);
        }
    }

    public void deleteListener(DlgListener listener) {
        // Removes only the first matching entry. addListener does not check for duplicates, so a
        // listener added twice stays registered once after one removal.
        d_listeners.remove(listener);
    }

    public void addListener(DlgListener listener) {
        d_listeners.add(listener);
    }

    /**
     * Each of these classes calls one listener method with this dialog. EventLog instead does its
     * own work inside fire.
     */
    private class EventOK implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionOK(RunSimDlg.this);
        }
    }

    private class EventStop implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionStop(RunSimDlg.this);
        }
    }

    /**
     * Begin the visualization system.
     */
    private class ShowVisAction implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionShowVis(RunSimDlg.this);
        }
    }

    private class EventClearQueue implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionClearQueue(RunSimDlg.this);
        }
    }

    private class EventClearVariations implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionClearVariations(RunSimDlg.this);
        }
    }

    private class EventCancel implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionCancel(RunSimDlg.this);
        }
    }

    private class EventPause implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionPause(RunSimDlg.this);
        }
    }

    private class EventResume implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionResume(RunSimDlg.this);
        }
    }

    private class EventResults implements EventOp {
        @Override
        public void fire(DlgListener dl) {
            dl.actionResults(RunSimDlg.this);
        }
    }

    private class EventLog implements EventOp {
        @Override
        public void fire(DlgListener dl) {

            // get a file to write the log to
            guiJFXFileChooser chooser = new guiJFXFileChooser(
                    "log.txt", null, null, false, false, true,
                    new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_TEXT });
            // A null file means the user cancelled the file chooser, so nothing is written.
            File f = chooser.showSaveDialog();
            if (f == null) {
                return;
            }
            if (Application.getApp() != null) {
                // The full path of the chosen file is passed to setWorkingDir.
                Application.getApp().setWorkingDir(f.getPath());
            }

            // The try-with-resources block closes the stream. A failure to open the file is logged
            // and not shown to the user. Because fireEvent calls fire once per listener, this save
            // prompt appears once for each registered listener, and not at all when none is
            // registered.
            try (PrintStream ps = new PrintStream(f, StandardCharsets.UTF_8)) {
                writeLogText(ps);
            } catch (IOException e) {
                TeciLogging.log(LOGGER, e);
            }
        }
    }

    public void setSimulationsRemaining(int simulationsRemaining, int variationsRemaining) {
        // Only stored here; okCancel reads both counts the next time the user tries to cancel.
        d_simulationsRemaining = simulationsRemaining;
        d_variationsRemaining = variationsRemaining;
    }
}

/*
 * Runs a batch of simulations from a text list chosen by the user. The list is read into .pth
 * files, output left beside them by earlier runs is deleted, and then each file is opened in the
 * app. run() then prepares an engine for the file's active scenario and hands it to a fixed thread
 * pool. The main thread takes files from activeFileQueue, which starts with numProc files. Each
 * finished, unopened or unprepared file calls nextFile, which advances the progress monitor and
 * moves one more file from fullFileQueue into activeFileQueue. The counter, the set of running
 * names and both queues are shared between the main thread and the pool threads. At the end, the
 * show-results preference is restored and the app quits.
 */
package merlin.test;

import common.PathfinderLM;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.swing.JFrame;
import javax.swing.ProgressMonitor;

import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Open;
import merlin.actions.RunInferno;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.gui.RunSimDlg;

import thunderheadeng.gui.guiInputDlg;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.ValueRange;

/** Runs batch simulations for the pf files listed in a batch file.
 */
public class BatchFileTest
{

    /**
     * Remembers the folder of the last chosen batch list for the next file dialog.
     */
    private static final TypedProp<String> DIR_PREF =
        TypedProps.newProp("BatchFile.prevdir", String.class);

    /**
     * Created when the class loads, before main runs; the static block then shows its main frame.
     */
    private static final MerlinApp s_app = new MerlinApp(new String[0]);

    static {
        // Show the window so that the user knows what is happening
        s_app.getMainFrame().setVisible(true);
    }

    /**
     * Suffixes that addFile joins to a base name, as in base_steering.pth.
     */
    private static final String STEER_EXT        = "steering";
    private static final String SFPE_EXT         = "sfpe";
    private static final String SFPE_PLUS_EXT    = "sfpe+";

    private static final Logger LOGGER =
        Logger.getLogger(BatchFileTest.class.getName());

    /**
     * Main method.  The batch file is chosen by the user in a file dialog.
     */
    public static void main(String[] args)
    {
        // The batch waits for the licence check of MerlinApp (refused, the program quits). It runs
        // on this thread: the event thread makes the engines of the simulations it waits for.
        while(!PathfinderLM.getInstance().isAuthorized()) {
            try {
                Thread.sleep(200);
            } catch(InterruptedException e) {
                // An interrupt while waiting ends the program without running the batch.
                return;
            }
        }
        run(args);
    }

    private static void run(String[] args)
    {
        // Get batch file name
        guiJFXFileChooser chooser =
            new guiJFXFileChooser(
                null,
                MerlinPrefs.get(DIR_PREF),
                null,
                false,
                false,
                false,
                new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_TEXT });
        // Null when the dialog is cancelled, which ends the run.
        File                        f = chooser.showOpenDialog();
        if(f == null) {
            return;
        }

        MerlinPrefs.set(DIR_PREF, f.getParent());

        // Asks for the number of concurrent simulations, offering 2 as the default.
        guiInputDlg<Integer> numProcDlg =
            new guiInputDlg<>(
                null,
                "Num Processors",
                "Enter the number of concurrent simulations you would like to run.",
                2,
                (ValueRange)IntVR.above(0, false),
                Integer.class
            );
        // Any dialog result other than 1 aborts before anything is deleted.
        if(numProcDlg.doModal() != 1) {
            return;
        }

        // Run no more simulations at once than there are processors.
        int                         numProc =
            Math.min(
                Runtime.getRuntime().availableProcessors(),
                numProcDlg.getValue()
            );

        // Results are not shown during the batch; the preference is restored
        // at the end.
        boolean showResults = s_app.getBooleanPreference("RunSimDlg_show_results");
        s_app.setPreference("RunSimDlg_show_results", Boolean.FALSE.toString());

        // Empty when the list cannot be read; then no loop below does any work, and the app just
        // restores the preference and quits.
        File[]                      pffiles = getPFFiles(f);

        PthFilter                   pthFilter = new PthFilter();

        System.out.println("Deleting old files...");

        // Every entry beside each pf file whose extension is not "pth" is deleted recursively, so
        // outputs from earlier runs are cleared. This includes directories and other files in the
        // same folder, except the batch file and folders that hold listed pf files.
        for(File pfFile : pffiles) {
            File                    parent = pfFile.getAbsoluteFile().getParentFile();
            // The filter keeps every entry not ending in .pth; null when the folder cannot be
            // listed.
            File[]                  files = parent.listFiles(pthFilter);

            if(files == null) {
                continue;
            }

            for(File otherFile : files) {
                if(!isInput(otherFile, f, pffiles)) {
                    delete(otherFile);
                }
            }
        }

        JFrame parentFrame = s_app.getMainFrame();
        JFrame newFrame = new JFrame("Progress");
        // The maximum is one less than the file count because setProgress receives the count from
        // before each increment. With 3 files, the three completions set 0, 1 and 2.
        ProgressMonitor pm =
            new ProgressMonitor(
                newFrame,
                "Batch Simulation Progress",
                "",
                0,
                pffiles.length - 1);

        newFrame.setLocationRelativeTo(parentFrame);
        newFrame.setLocation(0, 0);
        newFrame.setVisible(true);

        // A one-element array, so the anonymous task and the static helpers can update one shared
        // counter.
        final int []numCompleted = { 0 };
        // The pool is sized before numProc is clamped to the file count below.
        ExecutorService infernoExecutor = Executors.newFixedThreadPool(numProc);
        // Output .pth names of running simulations, kept in start order for the progress note;
        // synchronized because pool threads add and remove.
        final Set<String> inQueue = Collections.synchronizedSet(new LinkedHashSet<>());

        // Clamped so the seeding loop never calls remove on an empty queue, which would throw.
        numProc = Math.min(pffiles.length, numProc);

        final Queue<File> fullFileQueue =
            new ConcurrentLinkedQueue<>(Arrays.asList(pffiles));
        final Queue<File> activeFileQueue = new ConcurrentLinkedQueue<>();

        for(int m = 0; m < numProc; ++m) {
            activeFileQueue.add(fullFileQueue.remove());
        }

        // Runs until every file has been handed out and taken. A pool shut down by a cancel also
        // ends the loop.
        while(!fullFileQueue.isEmpty() || !activeFileQueue.isEmpty()) {
            if(infernoExecutor.isShutdown()) {
                break;
            }
            // While all slots are busy, the main thread polls every 200 ms until a finishing task
            // refills the active queue through nextFile.
            if(activeFileQueue.isEmpty()) {
                try {
                    Thread.sleep(200);
                    continue;
                } catch(Exception e) {
                    e.printStackTrace();
                    continue;
                }
            }

            File pfFile = activeFileQueue.remove();

            System.out.println("Opening " + pfFile.getAbsolutePath() + "...");

            // The file is opened through UIHook; d_result is read straight after. A failed open
            // still counts as completed and frees its slot.
            OpenOp open = new OpenOp(pfFile);
            UIHook.run(null, null, open, 0);
            if(!open.d_result) {
                System.err.println("Could not open " + pfFile.getAbsolutePath());
                nextFile(pm, numCompleted, inQueue, fullFileQueue, activeFileQueue);
                continue;
            }

            System.out.println("Preparing to run inferno: " +
                               pfFile.getAbsolutePath() + "...");
            PrepareInfernoOp prepareOp = new PrepareInfernoOp();
            // d_inferno stays null when engine preparation was cancelled.
            UIHook.run(null, null, prepareOp, 0);
            if(prepareOp.d_inferno != null) {
                try {
                infernoExecutor.submit(
                    new Runnable() {
                        @Override
                        public void run()
                        {
                            // On cancel, the pool is shut down, yet this task carries on with its
                            // own run. The main loop stops at its next isShutdown check, or when
                            // submit is rejected.
                            if(pm.isCanceled()) {
                                try {
                                    infernoExecutor.shutdownNow();
                                } catch(Exception e2) {
                                    // We're exiting anyway, don't care; be quiet.
                                }
                            }

                            // Listed as running before the run starts and removed after join, so
                            // the note shows only the simulations in progress.
                            inQueue.add(prepareOp.d_inferno.getOutputDir().pthFileName());
                            updateNote(pm, numCompleted, inQueue);

                            RunSimDlg dlg = new RunSimDlg(null);
                            // Runs the single prepared engine through a new RunSimDlg. This pool
                            // thread then waits in join before counting the file done.
                            RunInferno.IRunApi api =
                                RunInferno.run(
                                    dlg,
                                    dlg.prepareRunCallback(),
                                    MerlinApp.getApp().getPrefs(),
                                    List.of(prepareOp.d_inferno),
                                    null
                                );

                            dlg.connect(api, true, () -> {});
                            api.join(0);

                            inQueue.remove(prepareOp.d_inferno.getOutputDir().pthFileName());
                            // A finished run frees its slot, so one more file moves from the full
                            // queue into the active queue for the main loop.
                            nextFile(pm, numCompleted, inQueue, fullFileQueue, activeFileQueue);
                        }
                    }
                );
                } catch(RejectedExecutionException e) {
                    // submit is rejected once the pool has been shut down, so the loop ends.
                    break;
                }
            } else {
                // Without a prepared engine, the file is counted and its slot handed to the next
                // file.
                nextFile(pm, numCompleted, inQueue, fullFileQueue, activeFileQueue);
            }
        }

        // shutdown lets submitted runs finish, and the wait has no practical time limit. Only
        // after that is the preference restored and the app quit.
        infernoExecutor.shutdown();
        try {
            infernoExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
        } catch(Exception e) {}
        s_app.setPreference("RunSimDlg_show_results", Boolean.toString(showResults));
        s_app.quit(true);
    }


    /***************************************************************************
                                      private nextFile()
    ***************************************************************************/
    private static void nextFile(
        ProgressMonitor pm,
        final int[] numCompleted,
        final Set<String> queuedNames,
        final Queue<File> fullQueue,
        final Queue<File> activeQueue)
    {
        // progress takes the value before the increment, matching the monitor's zero-based range.
        final int                   progress = numCompleted[0]++;
        pm.setProgress(progress);
        updateNote(pm, numCompleted, queuedNames);
        queueNext(fullQueue, activeQueue);
    }


    /***************************************************************************
                                      private queueNext()
    ***************************************************************************/
    private static void queueNext(
        Queue<File> fullQueue,
        Queue<File> activeQueue)
    {
        // Locking keeps the empty check and remove together when several pool threads finish at
        // once.
        synchronized(fullQueue) {
            if(!fullQueue.isEmpty()) {
                File                    next = fullQueue.remove();
                activeQueue.add(next);
            }
        }
    }

    private static void updateNote(ProgressMonitor pm,
                                   final int[] numCompleted,
                                   final Set<String> inQueue)
    {
        // With numCompleted at 1 and maximum 2, the note reads "Finished 2/3    Running:   "
        // followed by each running file name.
        String                      message =
            String.format(
                "Finished %d/%d    ",
                numCompleted[0] + 1,
                pm.getMaximum() + 1);
        message += "Running:   ";

        // Iterating a synchronized set needs its own lock, since pool threads add and remove names
        // concurrently.
        synchronized(inQueue) {
            for(String queued : inQueue) {
                message += new File(queued).getName() + "    ";
            }
        }

        pm.setNote(message);
    }


    /**
     * True for the batch list itself, and for any entry that is an ancestor folder of a listed
     * file. The separator is appended so that folder run1 does not match a file under run10.
     */
    private static boolean isInput(File entry, File listFile, File[] pffiles)
    {
        String                      path = entry.getAbsolutePath();
        if(path.equals(listFile.getAbsolutePath())) {
            return true;
        }
        for(File pf : pffiles) {
            if(pf.getAbsolutePath().startsWith(path + File.separator)) {
                return true;
            }
        }
        return false;
    }


    /***************************************************************************
                                       private delete()
    ***************************************************************************/
    private static void delete(File f)
    {
        // Children are deleted first, because a directory that is not empty cannot be deleted;
        // failures are ignored.
        if(f.isDirectory()) {
            File[] files = f.listFiles();
            if(files != null) {
                for(File child : files) {
                    delete(child);
                }
            }
        }

        f.delete();
    }


    /***************************************************************************
                                    private PthFilter
    ***************************************************************************/
    private static class PthFilter implements FileFilter
    {
        public boolean accept(File pathname)
        {
            // The extension is the text after the last dot of the absolute path. No dot, or a dot
            // at the very end, means no extension and the entry is accepted. The match is
            // case-sensitive, so b.pth is rejected but b.PTH is accepted.
            String                  path = pathname.getAbsolutePath();
            int                     extix = path.lastIndexOf('.');
            if(extix >= 0 && extix < (path.length() - 1)) {
                String              ext = path.substring(extix + 1);

                if(ext.equals("pth")) {
                    return false;
                }
            }

            return true;
        }
    }


    /***************************************************************************
                                    private OpenOp
    ***************************************************************************/
    private static class OpenOp extends AMerlinOp
    {
        /**
         * Starts true and holds the result of Open.open after run.
         */
        private boolean d_result = true;

        private final File d_pfFile;

        public OpenOp(File pfFile)
        {
            d_pfFile = pfFile;
        }

        /*=========================================================================
        |META|
                                       Interface: AMerlinOp
        =========================================================================*/
        @Override
        public void run(MerlinApp app, MerlinData md)
        {
            d_result = Open.open(app, md, d_pfFile.getAbsolutePath());
        }
    }


    /***************************************************************************
                                 private PrepareInfernoOp
    ***************************************************************************/
    private static class PrepareInfernoOp extends AMerlinOp
    {
        /**
         * Left null when preparation was cancelled; the main loop checks this before submitting a
         * run.
         */
        public RunInferno.InfernoData d_inferno = null;

        /*=========================================================================
        |META|
                                       Interface: AMerlinOp
        =========================================================================*/
        @Override
        public void run(MerlinApp app, MerlinData md)
        {
            try {
                // Takes the first engine data from the v1 part of the result, prepared for the
                // active scenario only.
                d_inferno =
                    RunInferno.prepareEngines(
                        app,
                        md,
                        List.of(md.scenarios.getActive()),
                        null,
                        false
                    ).v1.iterator().next();
            } catch(CancelledException e) {
                LOGGER.log(
                    Level.WARNING,
                    "Failed to prepare engine for Batch File Test"
                );
            }
        }
    }


    /***************************************************************************
                                    private getPFFiles()
    ***************************************************************************/
    private static File [] getPFFiles(File listFile)
    {
        // Each line holds three flag characters, one ignored character, then the base name from
        // index 4. Lines shorter than 5 characters, or starting with //, are skipped. For example,
        // "101 office" adds office_steering.pth and office_sfpe+.pth.
        List<File>                  files = new ArrayList<File>();
        BufferedReader              reader = null;

        try {
            File                    dir = listFile.getParentFile();
            reader = new BufferedReader(new FileReader(listFile));

            String                  line = null;
            while((line = reader.readLine()) != null) {
                if(line.length() < 5) {
                    continue;
                }

                if(line.substring(0, 2).equals("//")) {
                    continue;
                }

                char                steerFlag = line.charAt(0);
                char                sfpeFlag = line.charAt(1);
                char                sfpePlusFlag = line.charAt(2);
                String              baseName = line.substring(4);

                addFile(dir, baseName, steerFlag, STEER_EXT, files);
                addFile(dir, baseName, sfpeFlag, SFPE_EXT, files);
                addFile(dir, baseName, sfpePlusFlag, SFPE_PLUS_EXT, files);
            }

            // Any exception while reading is printed, and an empty array is returned, so the batch
            // runs nothing.
            return (File [])files.toArray(new File[files.size()]);
        } catch(Exception e) {
            e.printStackTrace();
            return new File[0];
        } finally {
            if(reader != null) {
                try {
                    reader.close();
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }


    /***************************************************************************
                                 private addFile()
    ***************************************************************************/
    private static void addFile(
        File dir,
        String baseName,
        char mode,
        String modeExt,
        List<File> files)
    {
        // Only '1' selects a mode; any other flag character skips it.
        if(mode != '1') {
            return;
        }

        File                        f;
        String                      name;

        // Looked up first as dir/base/base_ext.pth, then as dir/base_ext.pth, and last as
        // base_ext.pth relative to the working directory.
        name = baseName + '/' + baseName + '_' + modeExt + ".pth";
        f = new File(dir, name);

        if(!f.exists()) {
            name = baseName + '_' + modeExt + ".pth";
            f = new File(dir, name);

            if(!f.exists()) {
                f = new File(name);
            }
        }

        // A name that matches no regular file is reported on stderr and left out of the batch.
        if(f.exists() && f.isFile()) {
            files.add(f);
        } else {
            System.err.println("could not find file for " + baseName + " : " + modeExt);
        }
    }
}

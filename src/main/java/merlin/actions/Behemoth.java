/*
 * Launches an external results viewer for a project's scenario output and keeps a loopback socket
 * link to each viewer, used to refresh it or send it files. The run action groups scenario
 * variations by name, lets the user pick one, and hands the chosen paths to runBehemoth.
 * runBehemoth builds the command line, starts the process, and records it in a shared map keyed by
 * results path under that map's lock. A listener thread started at class load attaches each
 * incoming connection to the process whose id it sends first, running that process's queued
 * callbacks. A watcher thread drops each entry when its process exits.
 */
package merlin.actions;

import common.io.FileUtil;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.Version;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Win32Native;

/**
 * Opens the current scenario's results file for display.
**/
public class Behemoth extends AMerlinOp {
    
    /**
     * Registers a shared Behemoth instance as the action, together with its localized label text
     * and its icon.
     */
    public static final UIHook UI_HOOK = new UIHook(
        new Behemoth(),
        Intl.intl("View &Results...") + ",-," + Intl.intl("View 3D Results"),
        guiUtil.loadMerlinIcon("pf_results_16.png")
    );

    /**
     * Commands sent to the viewer over the socket. Each explicit id, not the ordinal, is the
     * integer written by ResultsProcess, so changing a value changes the command code the viewer
     * receives.
     */
    private enum ClientCommand {
        REFRESH(0),
        GET_PID(1),
        LOAD_RESULTS(2),
        PREVIEW_FDS(3),
        LOAD_RESULTS_AND_VIS(4);
        
        public final int id;
        private ClientCommand(int id) {
            this.id = id;
        }
    }
    
    /**
     * Derives a results file from a project file name. The parent directory and the root name from
     * InfernoUtil.rootFn go to FileUtil.getResultsFn, and a null name yields null.
     */
    private static File getDefaultFile(String filename) {
        if (filename != null) {
            File f = new File(filename);
            String rootFn = InfernoUtil.rootFn(f.getPath());
            return FileUtil.getResultsFn(f.getParentFile(), rootFn);
        }
        else
            return null;
    }
    
    /**
     * Appends a flag and path pair, such as -r followed by the path, only when the path is
     * non-null and either existence is not required or the file exists; otherwise args is left
     * unchanged.
     */
    private static void getFileArg(String param, String file, List<String> args, boolean mustExist) {
        if (file != null && (!mustExist || new File(file).exists())) {
            args.add(param);
            args.add(file);
        }
    }

    // Semi-unique port to use for communicating with our results window.
    private static final int s_commPort;

    // Used to track the PathfinderResults instance that belongs to certain .pfr files.
    private static final Map<String, ResultsProcess> s_runningBehemoths = new HashMap<>();

    // Starts a server socket for listening to results windows connecting
    // and sending status messages.
    static {
        // Built at class load. If the server socket cannot be created the port is -1, no listener
        // thread starts, and runBehemoth then never passes -commport or uses socket mode.
        ClientListener clientListener = new ClientListener();
        s_commPort = clientListener.getCommPort();
        
        if (s_commPort != -1)
            new Thread(clientListener).start();
    }
    
    public Behemoth() {
    };

    /**
     * Runs PathfinderResults.exe, given a PFR/FDS file name.
    **/
    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The map entry for this launch is keyed by null, so a second call without a file
        // refreshes that window instead of starting another.
        if (md.filename == null) {
            // No project file is open: launch the results viewer without a file.
            runBehemoth(null, null);
        }
        else {
            try {
                // Collects the variations into a list, so they can both feed the picker and be
                // iterated again to build the directory map.
                List<ScenarioUtil.ScenarioVariationKey> keys = ScenarioUtil.streamVariations(md).toList();
                
                // Directories are resolved inside the try, so an IOException from resolving any of
                // them falls back to an empty viewer; the picker's lambda then only looks them up
                // in this map.
                Map<ScenarioUtil.ScenarioVariationKey, SimOutputDir> dirs = new LinkedHashMap<>();
                for (ScenarioUtil.ScenarioVariationKey key : keys)
                    dirs.put(key, ScenarioUtil.getOutputDir(md, key.scenario(), key.variationIndex()));
                
                // Each group is labeled by the scenario name of its first key, which all keys in
                // that group share. The default selection key is built from the active scenario.
                runScenarioPicker(
                    app.getActiveFrame(),
                    keys,
                    (scenarioKeys) -> scenarioKeys.iterator().next().scenario().getName(),
                    (s) -> dirs.get(s),
                    new ScenarioUtil.ScenarioVariationKey(md.scenarios.getActive(), 0, 1)
                );
            }
            // If the output directories cannot be determined,
            // launch the results viewer without a file.
            catch (IOException e) {
                runBehemoth(null, null);
            }
        }
    }
    
    /**
     * Allow the user to pick scenario results to run.
     */
    public static void runScenarioPicker(
        Component parent,
        Collection<ScenarioUtil.ScenarioVariationKey> keys,
        Function<Collection<ScenarioUtil.ScenarioVariationKey>, String> formatScenario,
        Function<ScenarioUtil.ScenarioVariationKey, SimOutputDir> getOutputDir,
        ScenarioUtil.ScenarioVariationKey defScenario
    ) {
        // Group variation keys by scenario name.
        Map<String, List<ScenarioUtil.ScenarioVariationKey>> nameToKeys = new LinkedHashMap<>();
        // compute keeps insertion order in the LinkedHashMap, so names appear in the order their
        // first key is seen. Example: keys A/0, A/1, B/0 give A to [A/0, A/1] and B to [B/0].
        for (ScenarioUtil.ScenarioVariationKey key : keys) {
            nameToKeys.compute(
                key.scenario().getName(),
                (name, scenarioKeys) -> {
                    if (scenarioKeys == null)
                        scenarioKeys = new ArrayList<>();
                
                    scenarioKeys.add(key);
                    return scenarioKeys;
                }
            );
        }
        
        // Convert that to a new map of the first keys (by scenario name/category)
        // to every key for that scenario name.
        // This is so we can have scenario name categories in the picker.
        Map<ScenarioUtil.ScenarioVariationKey, List<ScenarioUtil.ScenarioVariationKey>> keyToKeys = new LinkedHashMap<>(nameToKeys.size());
        // Continuing the example, this gives A/0 to [A/0, A/1] and B/0 to [B/0]. The picker shows
        // only A/0 and B/0, so the returned key is always one of these first keys.
        for (List<ScenarioUtil.ScenarioVariationKey> keyList : nameToKeys.values())
            keyToKeys.put(keyList.getFirst(), keyList);
        
        
        // Let the user pick a scenario to view results in.
        ScenarioUtil.ScenarioVariationKey chosen = ResultsUtil.pickScenario(
            MerlinApp.getAppData(),
            parent,
            keyToKeys.keySet(),
            (key) -> formatScenario.apply(keyToKeys.get(key)),
            defScenario,
            Intl.intl("Show results for scenario:")
        );
        // On a null choice nothing is launched.
        if (chosen == null)
            return;
        
        // If the user selected a scenario, find its associated output directories.
        SimOutputDir outDir = getOutputDir.apply(chosen);

        // Prompt the user to select their legacy results file.
        // If the user picks one, launch it.
        Optional<Nullable<File>> outputFile = ResultsUtil.promptLegacyFile(
            parent,
            outDir,
            (dir) -> dir.getResultsFile().toFile()
        );
        // Three outcomes: an empty Optional launches nothing, a present value holding null
        // launches the viewer with no file, and a present file launches it with that file.
        if (outputFile.isPresent()) {
            File pfrFile = outputFile.get().val;

            if (pfrFile == null) {
                runBehemoth(null, null);
            }
            else {
                // Paths are compared, not strings, so the visualization file is passed only when
                // the picked file is exactly the current output's results file.
                if (pfrFile.toPath().equals(outDir.current.getResultsFile())) {
                    runBehemoth(pfrFile.toString(), outDir.current.visualizationFile().toString());
                }
                // Open the results file without a specific visualization file.
                runBehemoth(pfrFile.toString(), null);
            }
        }
    }

    /**
     * Opens results given a results file path and possibly a visualization file path.
     * If results for that path are already open, the existing window is refreshed instead.
     **/
    public static void runBehemoth(String resultsPath, String visualizationPath) {
        // The whole lookup and launch run under the map's lock, so the listener thread cannot
        // match a connection to this process before it is registered below, and two callers cannot
        // start two viewers for one path.
        synchronized(s_runningBehemoths) {
            // Already open for this path, including the null path of an empty viewer: bring that
            // window forward and refresh it rather than starting a second process.
            if (s_runningBehemoths.containsKey(resultsPath)) {
                ResultsProcess p = s_runningBehemoths.get(resultsPath);
                Integer pid = (Integer)p.call(ClientCommand.GET_PID, Integer.class);
                // pid is null when the viewer has not connected yet or the read fails; then
                // nothing is sent, and no new process is started either.
                if (pid != null) {
                    Win32Native.allowSetForegroundWindow(pid);
                    p.run(ClientCommand.REFRESH);
                }

                return;
            }

            Runtime rt = Runtime.getRuntime();
            try {
                // In socket mode the files stay off the command line and are sent after the viewer
                // connects back, so both a working port and the preference are required.
                final boolean openInSocket = (
                    s_commPort != -1 &&
                    MerlinPrefs.getBoolean(MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET)
                );
                List<String> args = new ArrayList<>();
                // Find the PathfinderResults executable
                args.add(getBehemothLoc());
                if (Application.isVerbose())
                    args.add("-debug");

                File resultsFile = (
                    (resultsPath == null || resultsPath.isEmpty())
                    ? null
                    : new File(resultsPath)
                );
                File visFile = (
                    (visualizationPath == null || visualizationPath.isEmpty())
                    ? null
                    : new File(visualizationPath)
                );
                
                if (!openInSocket) {
                    // The visualization path is added without an existence check, the results path
                    // only if its file exists; both use the same -r flag, visualization first.
                    if (visFile != null)
                        getFileArg("-r", visFile.getPath(), args, false);
                    if (resultsFile != null)
                        getFileArg("-r", resultsFile.getPath(), args, true);
                }

                args.add("-locale");
                args.add(Locale.getDefault().toString());

                // Get the main frame position and size
                JFrame mainFrame = MerlinApp.getApp().getMainFrame();
                Point loc = mainFrame.getLocationOnScreen();
                Dimension size;
                // Both maximized bits must be set. Example: a frame maximized at 0,0 passes -x 0
                // -y 0 -w 2147483647 -h 2147483647 instead of its actual size.
                if ((mainFrame.getExtendedState() & JFrame.MAXIMIZED_BOTH) == JFrame.MAXIMIZED_BOTH)
                    size = new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE);
                else
                    size = mainFrame.getSize();
                
                args.add("-x");
                args.add(Integer.toString(loc.x));
                args.add("-y");
                args.add(Integer.toString(loc.y));
                args.add("-w");
                args.add(Integer.toString(size.width));
                args.add("-h");
                args.add(Integer.toString(size.height));

                // Get a random ID for PathfinderResults and Merlin to use in confirming that
                // they are communicating. This can mitigate a potential security risk
                int commId = new SecureRandom().nextInt(Integer.MAX_VALUE);
                // nextInt(Integer.MAX_VALUE) yields 0 through 2147483646. The id goes out as
                // -commid, and the listener attaches a connection to this process only if that id
                // is the first int it reads from it.
                if (s_commPort != -1) {
                    args.add("-commport");
                    args.add(Integer.toString(s_commPort));
                    args.add("-commid");
                    args.add(Integer.toString(commId));
                }

                
                // Add the social distance output param
                SimParams sp = null;
                // Failures reading the simulation parameters are printed and ignored, so the
                // viewer still launches without the social distance option.
                try {
                    MerlinApp app = MerlinApp.getApp();
                    if (app != null)
                        sp = app.getData().simParams;
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                if (sp != null) {
                    // The distance is converted to meters and formatted with Double.toString, so 2
                    // meters is passed as -social_distance 2.0.
                    if ((Boolean)sp.get(SimParams.WRITE_SOCIAL_DISTANCE))
                        try {
                            args.add("-social_distance");
                            args.add(Double.toString(((UnitDouble)sp.get(SimParams.SOCIAL_DISTANCE)).get(SI.METER)));
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                }
                
                // Prints the full command line to standard output.
                System.out.println(args);

                // Start PFR
                Process p = rt.exec(args.toArray(new String[args.size()]));

                // The process's standard output and error streams are each handed to a Pipe on its
                // own thread, with System.out and System.err as targets.
                Pipe oPipe = new Pipe(p.getInputStream(), System.out);
                new Thread(oPipe).start();

                Pipe ePipe = new Pipe(p.getErrorStream(), System.err);
                new Thread(ePipe).start();

                // Track the process so the results window can connect back over the socket;
                // once connected, the files are sent through it.
                ResultsProcess process = new ResultsProcess(p, commId);
                // The open-file callback is queued only in socket mode and only for an existing
                // results file; otherwise the viewer gets its files from the -r arguments or opens
                // with none.
                if (openInSocket && resultsFile != null && resultsFile.exists()) {
                    // Runs on the listener thread once the socket is attached, or right away if it
                    // already is; GET_PID is asked first so the window may take the foreground.
                    process.onConnect((proc) -> {
                        // Give the results window permission to go into the foreground.
                        Integer pid = (Integer)proc.call(ClientCommand.GET_PID, Integer.class);
                        if (pid != null)
                            Win32Native.allowSetForegroundWindow(pid);
                        
                        if (visFile != null)
                            proc.openResultsAndVis(resultsFile, visFile);
                        else
                            proc.openFile(resultsFile);
                    });
                }
                // Registered even when no socket link is expected, so later calls with this path
                // find the process instead of launching again, and the watcher can remove it.
                s_runningBehemoths.put(resultsPath, process);
                

                // When the process is closed,
                // we need to close our socket and remove the instance from the pool.
                new Thread() {
                    @Override
                    public void run() {
                        try {
                            // waitFor blocks this thread until the viewer exits; an interrupt
                            // skips the wait but still runs the cleanup.
                            p.waitFor();
                        }
                        catch (InterruptedException ie) { }

                        synchronized(s_runningBehemoths) {
                            // Removes the entry under the same lock used for lookups, then closes
                            // its socket, so a later call with this path starts a fresh viewer.
                            ResultsProcess proc = s_runningBehemoths.remove(resultsPath);
                            if (proc != null)
                                proc.close();
                        }
                    }
                }.start();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Find the behemoth executable. If it cannot be found, return null.
    **/
    private static String getBehemothLoc() {
        // Candidates are tried in insertion order under the install directory, or the working
        // directory when that is unknown. The LinkedHashSet drops repeats, so on a 64-bit release
        // build the order is the top-level executable, x64 Release, x64 Debug, x86 Debug, x86
        // Release.
        String installDir = Application.getApp().getInstallDir();

        String behemothLoc = ".";
        if (installDir != null)
            behemothLoc = installDir;

        Collection<String> behemothNames = new LinkedHashSet<>();
        behemothNames.add("PathfinderResults.exe");

        boolean debug = Application.isDebug();

        if (Version.is64Bit() && debug)
            behemothNames.add("bin/x64/Debug/PathfinderResults/PathfinderResults_x64_Debug.exe");

        if (Version.is64Bit() && !debug)
            behemothNames.add("bin/x64/Release/PathfinderResults/PathfinderResults_x64_Release.exe");

        if (!Version.is64Bit() && debug)
            behemothNames.add("bin/x86/Debug/PathfinderResults/PathfinderResults_x86_Debug.exe");

        if (!Version.is64Bit() && !debug)
            behemothNames.add("bin/x86/Release/PathfinderResults/PathfinderResults_x86_Release.exe");

        behemothNames.add("bin/x64/Debug/PathfinderResults/PathfinderResults_x64_Debug.exe");
        behemothNames.add("bin/x64/Release/PathfinderResults/PathfinderResults_x64_Release.exe");

        behemothNames.add("bin/x86/Debug/PathfinderResults/PathfinderResults_x86_Debug.exe");
        behemothNames.add("bin/x86/Release/PathfinderResults/PathfinderResults_x86_Release.exe");

        for (String behemothName : behemothNames) {
            File f = new File(behemothLoc, behemothName);
            // The first existing candidate wins, and its absolute path becomes the first
            // command-line argument.
            if (f.exists()) {
                System.out.println("Behemoth Loc: " + f.getAbsolutePath());
                return f.getAbsolutePath();
            }
        }

        // Something bad has happened, return null
        assert(false);
        // When no candidate exists null is returned; with assertions enabled the assert fails
        // first.
        return null;
    }

    /**
     * A running Merlin results client.
    **/
    private static class ResultsProcess {
        public final Process process;
        /**
         * The id passed as -commid; the listener compares it with the first int read from each
         * connection.
         */
        public final int commId;

        /**
         * Socket and streams stay null until connect succeeds and return to null on close; every
         * send method checks resultsSocket first and does nothing while it is null.
         */
        public Socket resultsSocket;
        public DataOutputStream out;
        public DataInputStream in;
        /**
         * Callbacks waiting for the connection; connect runs each once and then clears the list.
         */
        public List<Consumer<ResultsProcess>> onConnect;

        public ResultsProcess(Process process, int commId) {
            this.process = process;
            this.commId = commId;

            this.onConnect = new ArrayList<>();
            this.resultsSocket = null;
            this.out = null;
            this.in = null;
        }

        /**
         * Synchronized with connect, so a callback is either queued before connect drains the list
         * or run directly after the socket is set, never lost between the two.
         */
        public synchronized void onConnect(Consumer<ResultsProcess> func) {
            if (this.resultsSocket != null)
                func.accept(this);
            else
                this.onConnect.add(func);
        }

        /**
         * Only the first successful socket is kept; a later one is refused with false, so the
         * listener keeps searching.
         */
        public synchronized boolean connect(Socket resultsSocket) {
            if (this.resultsSocket != null)
                return false;

            try {
                this.out = new DataOutputStream(new BufferedOutputStream(resultsSocket.getOutputStream()));
                this.in = new DataInputStream(resultsSocket.getInputStream());
                // The socket is stored before the callbacks run, because the sends they make
                // return early while resultsSocket is null.
                this.resultsSocket = resultsSocket;

                // Callbacks run on the listener thread while it holds both this object's lock and
                // the shared map lock; the synchronized sends they make reenter this lock.
                for (Consumer<ResultsProcess> proc : this.onConnect)
                    proc.accept(this);
                this.onConnect.clear();
                
                return true;
            }
            catch (IOException e) {
                e.printStackTrace();

                // On failure the socket is not stored, so this process can still accept a later
                // connection.
                this.out = null;
                this.in = null;
                return false;
            }
        }

        /**
         * Close our connector socket.
        **/
        public synchronized void close() {
            // Does nothing when not connected, so the watcher can call it whether or not the
            // viewer ever connected.
            if (this.resultsSocket != null) {
                try {
                    this.resultsSocket.close();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
                this.resultsSocket = null;
                this.out = null;
                this.in = null;
            }
        }
        
        /**
         * Writes the 4-byte command id and flushes, reading no reply.
         */
        public synchronized void run(ClientCommand method) {
            if (this.resultsSocket == null)
                return;
            
            try {
                this.out.writeInt(method.id);
                this.out.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Message layout: the LOAD_RESULTS id as an int, then the path as writeUTF's
         * length-prefixed modified UTF-8. A missing file sends nothing.
         */
        public synchronized void openFile(File file) {
            if (this.resultsSocket == null)
                return;
            if (!file.exists())
                return;
            
            try {
                this.out.writeInt(ClientCommand.LOAD_RESULTS.id);
                this.out.writeUTF(file.getPath());
                this.out.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same layout as openFile with a second UTF string for the visualization path; only the
         * results file's existence is checked.
         */
        public synchronized void openResultsAndVis(File resultsFile, File visFile) {
            if (this.resultsSocket == null)
                return;
            if (!resultsFile.exists())
                return;
            
            try {
                this.out.writeInt(ClientCommand.LOAD_RESULTS_AND_VIS.id);
                this.out.writeUTF(resultsFile.getPath());
                this.out.writeUTF(visFile.getPath());
                this.out.flush();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * Writes the command, then, only for Integer, blocks reading one big-endian int reply
         * while holding this lock. Any other type returns null after sending. An IOException,
         * including end of stream, returns null, which callers treat as no pid.
         */
        public synchronized <T> T call(ClientCommand method, Class<T> returnType) {
            if (this.resultsSocket == null)
                return null;

            try {
                this.out.writeInt(method.id);
                this.out.flush();
                
                if (!returnType.equals(Integer.class))
                    return null;

                Integer val = this.in.readInt();
                return (T)val;
            }
            catch (IOException e) {
                return null;
            }
        }
    }

    /**
     * A listener thread to handle incoming connections from PathfinderResults.
    **/
    private static class ClientListener implements Runnable {
        private final int d_commPort;
        private final ServerSocket d_serverSkt;
        
        /**
         * InetAddress.getByName(null) gives the loopback address, so only local processes can
         * connect; port 0 lets the system choose, and getLocalPort reads back the chosen number.
         */
        public ClientListener() {
            ServerSocket serverSkt = null;
            int commPort = -1;

            // Start a server socket on any available port (hence the 0)
            // bound to the loopback address.
            // A backlog of 0 uses the default.
            try {
                serverSkt = new ServerSocket(
                    0,
                    0,
                    InetAddress.getByName(null)
                );
                commPort = serverSkt.getLocalPort();
            }
            catch (IOException e) {
                System.err.println("[0x23489f] Failed creating a ServerSocket for results refreshing.");
                e.printStackTrace();
            }
            
            // On failure the port stays -1 and the socket null; the static initializer then never
            // starts run, which needs the socket.
            d_serverSkt = serverSkt;
            d_commPort = commPort;
        }
        
        public int getCommPort() {
            return d_commPort;
        }
        
        @Override
        public void run() {
            // Handles one connection at a time for as long as the thread runs.
            while (true) {
                try {
                    // Accept incoming connections from PathfinderResults.exe's
                    // internal socket client.
                    // Along with the first socket sent, PathfinderResults will send
                    // this validation in order to avoid security risks.
                    Socket clientSkt = d_serverSkt.accept();
                    DataInputStream din = new DataInputStream(clientSkt.getInputStream());
                    // The first int on each connection is its id; a failed read lands in the catch
                    // and costs a one-second pause.
                    int commId = din.readInt();
                    
                    // Connect that socket to the correct PathfinderResults instance,
                    // if any.
                    synchronized(s_runningBehemoths) {
                        // Matches by id across all running processes and stops at the first
                        // process that accepts the socket.
                        for (ResultsProcess proc : s_runningBehemoths.values()) {
                            if (proc.commId == commId)
                                if (proc.connect(clientSkt))
                                    break;
                        }
                    }
                }
                
                // Don't use up too much of the user's CPU time
                // if there is a persistent error.
                catch (Exception e) {
                    System.err.println("[0x6723f] Failed trying to accept a results client. Trying again in 1 second.");
                    e.printStackTrace();
                    
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                }
            }
        }
    }
}

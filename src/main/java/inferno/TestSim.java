/*
 * Runs the Inferno engine on a model chosen by argument or file chooser, and logs its progress.
 * run picks one of three modes: a batch over directories of .pth files, a simulations list ending
 * in _simulations.json, or a single model. Every mode funnels into runSingle. runSingle builds an
 * Engine through loadEngine, which unwraps a one-entry zip and parses .txt or .pth. It then adds
 * output redirection, a window-close handler and an EngineObserver, and runs the engine with the
 * app preferences. The static block names this class as the AWT event-thread exception handler,
 * which is served by handle, and sets up logging and the look and feel first. The batch modes exit
 * the JVM after their last model.
 */
package inferno;

import com.google.gson.Gson;

import inferno.parse2.SimpleParser;
import inferno.sim.Engine;
import inferno.sim.KB;
import inferno.sim.Param;
import inferno.sim.profiling.TimeAccum;
import inferno.test.ParsePth;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import merlin.MerlinApp;
import merlin.data.montecarlo.SimulationInputList;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.Application;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.EmptyTaskProgress;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TeciProps;

/**
 * Main application entry point.
 */
public class TestSim extends Application {

   static {
      // The sun.awt.exception.handler property names this class, so uncaught event-thread
      // exceptions reach handle(Throwable).
      System.setProperty("sun.awt.exception.handler", TestSim.class.getName());
      TeciLogging.init(Level.INFO);

      try {
         // use the system look and feel.
         UIManager.setLookAndFeel(
            UIManager.getSystemLookAndFeelClassName());
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   private static Logger LOGGER = Logger.getLogger(TestSim.class.getName());

   public TestSim(String[] args) {
      super("TestSim", args, null, 0);
   }

   /**
    * Main entry point.
    */
   public static void main(String[] args) throws Throwable {
      TestSim app = new TestSim(args);
      app.run(args);
   }

   /**
    * Prints the stack trace, then ends the process with status 0 even though an error occurred.
    */
   public void handle(Throwable t) {
      t.printStackTrace();
      System.exit(0);
   }

   /**
    * Performs the model invokation depending on input args
    */
   private void run(String[] args)
      throws Throwable {
      // prelim setup.
      SIUS.getInstance();
      EnglishUS.getInstance();

      // see if we have an input file provided
      File inFile = null;
      // Only the first argument is treated as the input here; a second argument names the output
      // file.
      if (args.length > 0) {
         inFile = new File(args[0]);
      }

      // if the first argument is a directory, run every .pth file
      // in each of the given directories
      if (inFile != null && inFile.isDirectory()) {
         // In directory mode every argument must be a directory; the first one that is not logs an
         // error and returns before any model runs.
         List<File> dirs = new ArrayList<>();
         for (String arg: args) {
            File file = new File(arg);
            if (!file.isDirectory()) {
               LOGGER.severe(String.format("Provided argument %s is not a directory.\n", arg));
               return;
            }
            dirs.add(file);
         }

         runAll(dirs);
         return;
      }

      // if there's no input argument, select a file based on
      // the last selected directory.
      if (inFile == null || !inFile.exists()) {
         // the "prompt" to supply the model
         Properties props = new Properties();
         // inferno.props in the working directory is created empty if missing, so the load below
         // always has a file.
         File f = new File("inferno.props");
         if (!f.exists()) {
            f.createNewFile();
         }
         props.load(new FileInputStream(f));

         // The remembered path is split into name and parent to preselect the file and folder in
         // the chooser.
         File lastFile = new File(props.getProperty("last_dir", ""));
         guiJFXFileChooser chooser = new guiJFXFileChooser(
            lastFile.getName(),
            lastFile.getParent(),
            null,
            true,
            true,
            false,
            FileFilters.EXT_FILTER_INFERNO,
            FileFilters.EXT_FILTER_PATHFINDER,
            FileFilters.EXT_FILTER_ZIP);
         // A cancelled chooser yields null, and run returns without running anything.
         inFile = chooser.showOpenDialog();
         if (inFile == null) {
            return;
         }

         // The chosen file's full path, not its folder, is stored under last_dir for the next
         // launch.
         props.setProperty("last_dir", inFile.getAbsolutePath());
         props.store(new FileOutputStream("inferno.props"), "");
      }

      assert inFile != null;

      Optional<PrintStream> output = Optional.empty();
      if (args.length > 1) {
         // The output file is resolved against the input file's folder. For example, args "m/a.pth
         // out.txt" write to m/out.txt.
         output = Optional.of(new PrintStream(new File(inFile.getParentFile(), args[1])));
      }

      // Only a name ending in _simulations.json takes the list path; anything else is one run that
      // exits when finished.
      if (inFile.toString().endsWith("_simulations.json")) {
         runSimulations(inFile, output);
      } else {
         runSingle(inFile, null, output, true);
      }
   }

   /**
    * Run inferno against every running variation listed in a simulations.json file.
    *
    * @param jsonFile the simulations.json file
    */
   private void runSimulations(File jsonFile, Optional<PrintStream> output)
      throws Throwable {
      // A list that cannot be read or parsed logs an error and exits with status 1.
      SimulationInputList simulations = null;
      try (FileReader fileReader = new FileReader(jsonFile);
         BufferedReader bufferedReader = new BufferedReader(fileReader);) {
         var gson = new Gson();
         simulations = gson.fromJson(bufferedReader, SimulationInputList.class);
      } catch (Exception e) {
         LOGGER.severe("Could not parse simulation list");
         System.exit(1);
      }

      // The list's paths are relative to the list's own folder, as the editor writes them.
      Path listDir = jsonFile.getAbsoluteFile().getParentFile().toPath();
      // Only running variations are used, and each inputFile is resolved against the list's
      // folder. For example, /m/x_simulations.json with inputFile v1/a.pth gives /m/v1/a.pth.
      var paths = simulations.streamRunningVariations()
         .map(variation -> listDir.resolve(variation.inputFile()))
         .toList();

      for (var path: paths) {
         LOGGER.info("Running %s%n".formatted(path.toString()));
         // The list file is passed on to ParsePth for each variation; exitAfterCompletion is false
         // so the loop reaches the final exit.
         runSingle(path.toFile(), jsonFile, Optional.empty(), false);
      }

      System.exit(0);
   }

   private void runSingle(File inFile, File simulationsFile, Optional<PrintStream> output, boolean exitAfterCompletion)
      throws Throwable {
      Engine engine;

      // put start/stop tokens around our startup process, and all
      // given runs on this engine.
      TimeAccum ticks = new TimeAccum();
      // INFERNO encloses STARTUP: STARTUP ends once the engine and window handler are ready, and
      // INFERNO ends after the wait returns.
      ticks.begin("INFERNO");
      ticks.begin("STARTUP");

      // create engine and run
      engine = loadEngine(inFile, simulationsFile, ticks);

      KB kb = engine.getKB();
      Param p = kb.getParams();

      if (output.isPresent()) {

         // Engine output and errors share the one redirected stream.
         p.out = output.get();
         p.err = p.out;
      }

      // when the window is closed, exit if finished, otherwise ask
      if (engine.getGLView() != null) {
         // Closing the window exits at once if the engine has finished. Otherwise the user is
         // asked, and a yes exits only for a run with exitAfterCompletion set; in batch modes a
         // yes just continues.
         engine.getGLView().addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
               if (engine.isFinished()) {
                  System.exit(0);
               }

               int option = JOptionPane.showConfirmDialog(
                  null,
                  "Would you like to exit inferno?",
                  "Exit?",
                  JOptionPane.YES_NO_OPTION);

               if (option == 0 && exitAfterCompletion) {
                  System.exit(0);
               }
            }
         });
      }

      ticks.end("STARTUP");

      // The observer tags each progress line with the input file's name.
      engine.addObserver(new EngineObserver(inFile.getName()));
      engine.run(loadPrefs());
      engine.waitUntilFinished(100);

      ticks.end("INFERNO");

      // Without a GL view the process exits here when asked to; with one, the window listener
      // decides.
      if (engine.getGLView() == null) {
         if (exitAfterCompletion) {
            System.exit(0);
         }
      }
   }

   /**
    * Run inferno against all the given variation directories
    *
    * @param variationDirs directories holding the .pth variation inputs
    */
   private void runAll(Collection<File> variationDirs)
      throws Throwable {

      // The assert wraps per-directory asserts, so the checks run only when assertions are
      // enabled, and each failure names the directory.
      assert variationDirs.stream().allMatch(dir -> {
         assert dir.isDirectory() :
            "%s is not a directory.".formatted(dir);
         return true;
      });

      List<File> variations = variationDirs.stream()
         // get the pathfinder inputs
         .flatMap(file -> {
            // listFiles can return null, for example on an unreadable folder; an empty array
            // stands in so the stream continues. The .pth match is case-sensitive.
            return Arrays.stream(Objects.requireNonNullElse(file.listFiles((dd, name) -> {
               return name.endsWith(".pth");
            }), new File[] {}));
         })
         .toList();

      // The paths are made absolute and sorted so batch runs follow the numeric suffix order from
      // sortModelPaths.
      List<Path> paths = new ArrayList<>();
      for (var file: variations) {
         paths.add(Paths.get(file.getAbsolutePath()));
      }
      sortModelPaths(paths);

      for (var path: paths) {
         LOGGER.info("Running %s%n".formatted(path.toString()));
         // Each batch run has no simulations list and no redirection, and does not exit on its
         // own; the exit below ends the batch.
         runSingle(path.toFile(), null, Optional.empty(), false);
      }

      System.exit(0);
   }

   private static Engine loadEngine(File inFile, File simulationsList, TimeAccum ticks)
      throws FileNotFoundException, Throwable {
      final Engine engine;
      // The absolute parent folder is passed on so parsers resolve related files and outputs
      // beside the input.
      File dir = inFile.getAbsoluteFile().getParentFile();
      String ext = FilenameManager.splitFilename(inFile.getName())[1].
         toLowerCase();

      if (ext.equals("zip")) {
         try (ZipFile zfile = new ZipFile(inFile)) {
            // A zip must hold exactly one entry; with two entries, for example, an IOException
            // names the file and the count.
            if (zfile.size() != 1) {
               throw new IOException(String.format(
                  "Expected \"%s\" to contain exactly one file but contains %d.",
                  inFile.getName(), zfile.size()));
            }

            Enumeration<? extends ZipEntry> e = zfile.entries();
            ZipEntry entry = e.nextElement();

            try (InputStream in = zfile.getInputStream(entry)) {
               // The entry's own name, not the zip's, picks the parser and serves as the problem
               // name.
               engine = loadEngine(dir, entry.getName(), simulationsList, ticks, in);
            }
         }
      } else { // not a ZIP file.
         try (FileInputStream in = new FileInputStream(inFile)) {
            engine = loadEngine(dir, inFile.getName(), simulationsList, ticks, in);
         }
      }

      return engine;
   }

   private static Engine loadEngine(File dir, String probName,
      File simulationsList, TimeAccum ticks, InputStream stream)
      throws FileNotFoundException, Throwable {

      // The extension is lower-cased, so A.PTH and a.pth take the same branch; other types raise
      // an IOException.
      String ext = FilenameManager.splitFilename(probName)[1].
         toLowerCase();
      switch (ext) {
      case "txt": {
         KB kb = createKbFromTxt(dir, probName, stream);
         initGraphics(kb.getParams());
         return new Engine(kb, kb.getParams(), ticks);
      }
      case "pth":
         int options = 1;
         KB kb = ParsePth.load(stream, dir, probName, simulationsList, null,
            options);
         // Only the .pth path calls kb.init before graphics are set up; the txt KB comes straight
         // from the parser.
         kb.init(EmptyTaskProgress.INSTANCE);
         initGraphics(kb.getParams());
         return new Engine(kb, kb.getParams(), ticks);
      default:
         throw new IOException(String.format(
            "Unsupported file type for file: %s",
            probName));
      }
   }

   /**
    * If loading the app preferences throws an IOException, an empty property set is used instead.
    */
   private static TeciProps loadPrefs() {
      try {
         return MerlinApp.loadAppPreferences();
      } catch (IOException e) {
         return new TeciProps(); // just use an empty set
      }
   }

   private static void initGraphics(Param p) {
      // check if we are using graphics.
      if (p.show_vis) {
         // A slower value of 0 means it was not parsed and becomes 15; every native load here runs
         // only when show_vis is set.
         if (p.slower == 0) {
            // if 'slower' wasn't parsed, then keep same reasonable speed.
            p.slower = 15;
         }

         // load in the FreeImage native library
         System.loadLibrary("FreeImage");

         {
            // load Pathfinder_jni alone first; on failure load jawt before it.
            try {
               // If the first load of Pathfinder_jni throws, jawt is loaded and Pathfinder_jni is
               // retried; a second failure propagates.
               loadLib("Pathfinder_jni");
            } catch (Throwable t) {
               loadLib("jawt");
               loadLib("Pathfinder_jni");
            }
         }
      }
   }

   private static KB
   createKbFromTxt(File parent, String name, InputStream is)
      throws InvalidPathException {
      // A parse failure logs the last line number and text, then exits with status 1, so no
      // partial KB is returned.
      SimpleParser sp = new SimpleParser(is, parent, name);
      try {
         sp.run();
      } catch (Exception t) {
         LOGGER.severe("parse error [line " + sp.getLastLineN() + "]: "
            + sp.getLastLine());
         LOGGER.severe(t.getLocalizedMessage());
         t.printStackTrace();
         System.exit(1); // exit the app.
      }

      Param p = sp.getParam();
      // NOTE: occupant output filenames are hard-coded.
      String baseName = name;
      // The extension is stripped at the last dot. For example, bldg.txt gives bldg and outputs
      // like bldg_occupants.csv in the same folder.
      baseName = baseName.substring(0, baseName.lastIndexOf('.'));

      // set base path for auxillary output names.
      p.set("out_occ_cumulative", new File(parent, baseName
         + "_occupants.csv").
            getPath());
      p.set("out_occ_detailed", new File(parent, baseName
         + "_occupants_detailed.csv").
            getPath());
      // {id} stays literally in this path as a per-occupant placeholder.
      p.set("out_occ_individual", new File(parent, baseName
         + "_occupant_{id}.csv").
            getPath());
      p.set("out_occ_params", new File(parent, baseName
         + "_occupant_params.csv").
            getPath());

      return sp.getKB();
   }

   @Override
   protected void loadLibraries() {
      // do nothing.
   }

   @Override
   public boolean isInstallFolder(File folder) {
      return isInstallFolderDefault(folder);
   }

   /**
    * Formats each engine progress notification as one log line tagged with the input name.
    */
   private static class EngineObserver implements Observer {

      private final String d_probId;

      public EngineObserver(String probId) {
         this.d_probId = probId;
      }

      /**
       * Logs the engine's progress metadata.
       */
      @Override
      public void update(Observable o, Object arg) {
         // The argument must be an IPropertySet holding these four typed entries, or the casts
         // throw.
         IPropertySet meta = (IPropertySet) arg;
         long ts = (Long) meta.get(Engine.META_TIME_TS);
         double t = (Double) meta.get(Engine.META_TIME_SIM);
         double tWall = (Double) meta.get(Engine.META_TIME_WALL);
         int occs = (Integer) meta.get(Engine.META_OCCS_REM);
         // For example, timestep 12 at 3.5 s with 40 occupants logs as TS=   12  T=   3.500 …
         // OCCS=   40.
         String msg = String.format(
            "TS=%5d  T=%8.3f  T_WALL=%8.3f  OCCS=%5d INPUT=%s%n",
            ts,
            t,
            tWall,
            occs,
            d_probId);
         LOGGER.info(msg);
      }

   }

   /**
    * Sorts by the number after the last underscore and before the first dot, so model_2.pth comes
    * before model_10.pth. If any name has no such number, for example model.pth, parseInt throws
    * out of the sort. The whole list is then re-sorted by file name instead.
    */
   private static void sortModelPaths(List<Path> paths) {
      try {
         paths.sort((p1, p2) -> {
            // try to sort based on a numerical suffix in the filename, if there is one
            var filename1 = p1.getFileName().toString().split("_");
            var filename2 = p2.getFileName().toString().split("_");
            var id1 = Integer.parseInt(filename1[filename1.length - 1].split("\\.")[0]);
            var id2 = Integer.parseInt(filename2[filename2.length - 1].split("\\.")[0]);

            return Integer.compare(id1, id2);
         });

      } catch (NumberFormatException e) {
         // else, just sort based on string comparison.
         paths.sort(Comparator.comparing(p -> p.getFileName()));
      }
   }

}

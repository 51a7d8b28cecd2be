/*
 * Exports the chosen scenarios and their Monte Carlo variations to a directory the user picks: one
 * model file per scenario variation, a JSON list of all simulations, and three batch scripts
 * filled in from templates. run does the interactive part: it selects scenarios, checks for
 * errors, asks for the output root, maps each scenario/variation key to a SimOutputDir, creates
 * those directories and validates the built simulation parameters. It then hands off to
 * writeScenarios as a long task. writeScenarios activates each scenario, generates its variations
 * and writes each one, then writes the list and scripts. The outputDirs map built in run is read
 * again in writeScenarios, so keys must be built the same way in both.
 */
package merlin.actions;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import inferno.sim.Param;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.swing.JFrame;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.RestorableProperties;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.SimulationInputList;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import montecarlo.ProcessResults;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.gui.guiJFXDirectoryChooser;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ITaskProgress;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.SplitProgress;
import thunderheadeng.util.TaskProgress;
import thunderheadeng.util.theTimer;

/** Writes the input files for each unique scenario to a directory the user chooses
 *
 *
 */
public class WriteScenarios extends AMerlinOp {
        /**
         * Shared hook pairing one instance of this op with its localized menu text.
         */
        public static final UIHook UI_HOOK = new UIHook(new WriteScenarios(),
               Intl.intl("Export &Scenarios and Monte Carlo Variations...,-,Export PTH files for all scenarios and Monte Carlo variations and create batch files to run them from the command line."));

    private static final Logger LOGGER = Logger.getLogger(WriteScenarios.class.getName());

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // One timer is shared by profileBegin and profileEnd, so each begin/end pair must not
        // overlap; begin logs the step and resets, end logs the elapsed seconds and resets again.
        theTimer timer = new theTimer();
        Consumer<String> profileBegin = msg -> {
            LOGGER.info(msg);
            timer.reset();
        };

        Runnable profileEnd = () -> {
            LOGGER.info(String.format("Done (%.2f s)", timer.curr()));
            timer.reset();
        };

        JFrame parentFrame = app.getActiveFrame();
        // Model events stay paused while the dialogs and checks run; try-with-resources closes the
        // pause on every exit, including the early returns on cancel.
        try (Events.EventPause pause = md.getEvents().openPause(false)) {
            // Copied into a new list because the flattened result is sorted in place on the next
            // line.
            List<Scenario> existingScenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));
            existingScenarios.sort(ScenarioUtil.SCENARIO_SORTER);

            // With no stored props, every existing scenario starts out selected. New or changed
            // props are only stored back after an output directory has been chosen.
            ActionProps props = (ActionProps) md.actionProperties.getActionProps(ActionProps.KEY);
            if (props == null) {
                props = new ActionProps();
                props.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(existingScenarios));
            }

            // Drops remembered scenarios that are no longer in the model, so the dialog is only
            // pre-selected with scenarios it offers.
            Set<Scenario> lastRunScenarios = props.get(ActionProps.PROP_SCENARIOS).stream()
                                                .filter(scenario -> existingScenarios.contains(scenario))
                                                .collect(Collectors.toSet());

            final Collection<Scenario> chosenScenarios;
            // The chooser is shown only for two or more scenarios; with one (or none) every
            // existing scenario is exported without asking.
            if (existingScenarios.size() > 1) {
                RunInferno.ScenarioChooserDialog dialog = new RunInferno.ScenarioChooserDialog(parentFrame,
                                                                                               Intl.intl("Export Scenarios"),
                                                                                               Intl.intl("Scenarios"),
                                                                                               Intl.intl("Select the Scenarios to save:"));
                dialog.setAvailObjs(existingScenarios);
                dialog.setObjectSelectionState(lastRunScenarios, Collections.emptySet());
                // Any dialog result other than 1 ends the export with nothing written.
                if (dialog.doModal() != 1) {
                    return;
                }
                // Re-sorted with the same sorter so the export order does not depend on the
                // dialog's selection order.
                chosenScenarios = dialog.getSelectedObjs(Scenario.class).stream()
                                        .sorted(ScenarioUtil.SCENARIO_SORTER)
                                        .toList();
            } else {
                chosenScenarios = existingScenarios;
            }

            profileBegin.accept(Intl.intl("Checking errors..."));
            RunInferno.quickCheckForErrors(app, md, chosenScenarios);
            profileEnd.run();

            // Counts are collected for every existing scenario, not only the chosen ones, because
            // the output directory map below covers all of them. A scenario with no
            // variation-count value counts as 1; keys are compared by object identity.
            Map<Scenario, Integer> variationCounts = new IdentityHashMap<>();
            for (Scenario scenario : existingScenarios) {
                int count = md.scenarios.getScenarioValue(scenario, md.monteCarlo, MonteCarlo.VARIATION_COUNT)
                                        .orElseGet(() -> new ScenarioRoot.ScenarioValue<>(false, 1))
                                        .value();
                variationCounts.put(scenario, count);
            }

            // The folder offered first is a directory named after the model file's root name, next
            // to the model file, created up front; with no filename or an invalid path it falls
            // back to the last-used folder preference.
            File outputRootDir;
            if (md.filename != null) {
                try {
                    String baseName = InfernoUtil.rootFn(md.filename);

                    outputRootDir = Path.of(md.filename).getParent().resolve(baseName).toFile();
                    outputRootDir.mkdirs();
                } catch (InvalidPathException e) {
                    outputRootDir = new File(MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF));
                }
            } else {
                outputRootDir = new File(MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF));
            }
            final Function<File, File> promptOutput = (File lastDir) -> {
                guiJFXDirectoryChooser chooser = new guiJFXDirectoryChooser(lastDir.toString(), "");
                return chooser.showDirDialog();
            };

            Map<ScenarioUtil.ScenarioVariationKey, SimOutputDir> outputDirs = new HashMap<>();
            String outputBaseName = "";
            Path simulationsListPath = null;
            // Repeats the prompt until directories for every scenario variation have been worked
            // out; cancelling the chooser returns null and ends the export.
            while (outputDirs.isEmpty()) {
                outputRootDir = promptOutput.apply(outputRootDir);
                if (outputRootDir == null) {
                    return;
                }
                try {
                    // Directory names are derived from each scenario's name, the total number of
                    // existing scenarios, and the variation index and count, so adding a scenario
                    // to the model can change the naming even if it is not chosen.
                    for (Scenario scenario : existingScenarios) {
                        int variationCount = variationCounts.get(scenario);
                        for (int variationIndex = 0; variationIndex < variationCount; ++variationIndex) {
                            outputDirs.put(new ScenarioUtil.ScenarioVariationKey(scenario, variationIndex, variationCount),
                                           ScenarioUtil.getOutputDir(outputRootDir.toString(),
                                                                     scenario.getName(),
                                                                     existingScenarios.size(),
                                                                     variationIndex,
                                                                     variationCount));
                        }
                    }
                    // The simulation list is named after the chosen folder; for example, a folder
                    // called Run1 gives Run1_simulations.json inside it.
                    outputBaseName = outputRootDir.getName();
                    simulationsListPath = outputRootDir.toPath().resolve(outputBaseName + "_simulations.json");
                } catch (IOException | InvalidPathException e) {
                    // After the error the map is cleared so the loop condition prompts for another
                    // directory.
                    JOptionPane.showMessageDialog(app.getActiveFrame(),
                                                  Intl.intl("Could not determine output file path. Try saving to a different location."),
                                                  Intl.intl("Error Creating Outputs"),
                                                  JOptionPane.ERROR_MESSAGE);
                    outputDirs.clear();
                }
            }

            // The selection is remembered on the model only now, after a directory has been chosen
            // successfully.
            props.set(ActionProps.PROP_SCENARIOS, new IdentityHashSet<>(chosenScenarios));
            md.actionProperties.setActionProps(ActionProps.KEY, props);
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, outputRootDir.toString());

            profileBegin.accept(Intl.intl("Creating scenario output directories..."));
            // Each output directory is created before any file is written. A plain file at the
            // directory or its parent path, or a failed mkdirs, throws CancelledException, which
            // the outer catch turns into a silent stop.
            for (SimOutputDir outputDir : outputDirs.values()) {
                File dir = outputDir.current.outputDir().toFile();
                if (dir.getParentFile().isFile() || dir.isFile()) {
                    throw new CancelledException();
                } else if (!(dir.isDirectory() || dir.mkdirs())) {
                    throw new CancelledException();
                }
            }
            profileEnd.run();

            // Set whenever the loop above has ended with a non-empty map, because it is assigned
            // in the same try as the map entries.
            final File simulationsListFile = simulationsListPath.toFile();

            // Insertion order is kept, so parameters follow the activation order of the chosen
            // scenarios.
            Map<ScenarioUtil.ScenarioVariationKey, Param> params = new LinkedHashMap<>();
            ScenarioUtil.forEachScenarioActivated(md, chosenScenarios, false, (scenario, index, count, prevActive) -> {
                int variationCount = variationCounts.get(scenario);
                // The bound is the same count as variationCount; both come from the map filled
                // before the directories were made.
                for (int i = 0; i < variationCounts.get(scenario); ++i) {
                    SimOutputDir variationOutputDir = outputDirs.get(new ScenarioUtil.ScenarioVariationKey(scenario, i, variationCount));
                    // Each variation's parameters point at its own output directory and file
                    // basename, and at the shared simulation list file.
                    params.put(new ScenarioUtil.ScenarioVariationKey(scenario, i, variationCount),
                                              InfernoUtil.mkInfernoParam(app,
                                                                         md,
                                                                         variationOutputDir.current.outputDir().toFile(),
                                                                         variationOutputDir.current.outputFileBasename().toString(),
                                                                         simulationsListFile,
                                                                         false));
                }
                return true;
            });
            profileBegin.accept(Intl.intl("Validating model..."));
            // All variation parameters are validated together before any file is written.
            RunInferno.thoroughCheckForErrors(app.getActiveFrame(), app, md, params);
            profileEnd.run();

            TaskProgress progress = new TaskProgress();

            // Final copies are needed because outputRootDir and outputBaseName are reassigned
            // above and a lambda may only capture effectively final locals.
            final File finalOutputRootDir = outputRootDir;
            final String finalOutputBaseName = outputBaseName;
            // execLongTask runs writeScenarios with the shared progress object. A failure inside
            // it arrives here as an ExecutionException whose cause is shown to the user, while
            // cancellation exceptions are caught and ignored.
            MerlinUtil.execLongTask(app.getActiveFrame(),
                                    Intl.intl("Writing Scenarios"),
                                    progress,
                                    () -> {
                                        writeScenarios(progress,
                                                       app,
                                                       md,
                                                       chosenScenarios,
                                                       finalOutputRootDir.toPath(),
                                                       finalOutputBaseName,
                                                       simulationsListFile,
                                                       outputDirs);
                                        return null;
                                    });
        } catch (CancellationException | CancelledException e) {
        } catch (ExecutionException e) {
            // The cause is usually a RuntimeException wrapping the IOException thrown while
            // writing.
            guiUtil.showError(app,
                              Intl.intl("Scenario File Error"),
                              Intl.intl("Could not export scenarios"),
                              e.getCause());
        }
    }

    /**
     * Progress is split into one share per scenario, and each scenario share into one share per
     * variation. Events stay paused for the whole write, and both the pause and the split are
     * closed by try-with-resources.
     */
    private static void writeScenarios(ITaskProgress progress,
                                       MerlinApp app,
                                       MerlinData md,
                                       Collection<Scenario> scenarios,
                                       Path outputRootDir,
                                       String outputBaseName,
                                       File simulationsListFile,
                                       Map<ScenarioUtil.ScenarioVariationKey, SimOutputDir> outputDirs) {
        try (Events.EventPause pause = md.getEvents().openPause(false);
             SplitProgress scenariosProg = progress.split(scenarios.size())) {
            ScenarioUtil.forEachScenarioActivated(md, scenarios, true,
                                                  (Scenario scenario,
                                                   int scenarioIndex,
                                                   int scenarioCount,
                                                   boolean prevActive) -> {
                scenariosProg.check();
                // The variation count is read from md.monteCarlo here, while the scenario is
                // activated, rather than from the variationCounts map used in run.
                try (SplitProgress variationsProg = scenariosProg.split(md.monteCarlo.get(MonteCarlo.VARIATION_COUNT))) {
                    MonteCarloVariationGenerator.generateVariations(md,
                                                                    (variationIndex,
                                                                     variationCount,
                                                                     variationErrors) -> {
                        // Messages use 1-based positions: scenarioIndex 0 of 3 and variationIndex
                        // 4 of 10 give "Exporting scenario 1/3; variation 5/10."
                        variationsProg.setParentMessage((Integer curr, Integer max) -> {
                            return String.format(Intl.intl("Exporting scenario %1$d/%2$d; variation %3$d/%4$d."),
                                                 scenarioIndex + 1,
                                                 scenarioCount,
                                                 variationIndex + 1,
                                                 variationCount);
                        });
                        variationsProg.check();

                        // The key must equal the one built in run, including the variation count,
                        // or the lookup returns null.
                        SimOutputDir outputDir = outputDirs.get(new ScenarioUtil.ScenarioVariationKey(scenario,
                                                                                                    variationIndex,
                                                                                                    variationCount));
                        // Makes sure the folder holding the model file exists; it is derived from
                        // the output directory but is not necessarily the directory created in
                        // run.
                        outputDir.current.getEquivalentPthFile().getParent().toFile().mkdirs();

                        // Write the PTH with a single active scenario and without variations enabled
                        try {
                            // The IOException is wrapped as unchecked because this lambda cannot
                            // throw checked exceptions; it reaches run as the cause of an
                            // ExecutionException.
                            writeModelWithoutScenarios(md, outputDir.current.getEquivalentPthFile());
                        } catch (IOException e) {
                            throw new RuntimeException(e);
                        }
                        variationsProg.incrementParent();
                        return true;
                    });
                }
                scenariosProg.incrementParent();
                return true;
            });

            try {
                // The list and scripts are written only after every scenario variation has been
                // exported, into the list path worked out in run.
                SimulationInputList simulationList = new SimulationInputList(md, scenarios, outputRootDir, outputDirs);
                writeSimulationList(simulationList, simulationsListFile.toPath());
                writeScripts(app, outputRootDir, simulationsListFile.getName());
            } catch (IOException | InvalidPathException e) {
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * HTML escaping is off, so characters such as < > & are written literally. Files.writeString
     * creates or truncates the file and writes UTF-8.
     */
    public static void writeSimulationList(SimulationInputList simulationList, Path outputFile) throws IOException {
        Gson gson = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
        String json = gson.toJson(simulationList);
        Files.writeString(outputFile, json);
    }

    /**
     * Writes three scripts into the output root, each filled with the install folder and the
     * simulation list's file name (not its full path).
     */
    private static void writeScripts(MerlinApp app,
                                     Path outputRootDir,
                                     String simulationsFilename) throws IOException {
        String installFolder = app.getInstallDir();
        writeRunnerScript(outputRootDir.resolve("_run.bat"), simulationsFilename, installFolder);
        writeResultsScript(outputRootDir.resolve("_make_plots.bat"), simulationsFilename, installFolder);
        writeCleanScript(outputRootDir.resolve("_clean.bat"), simulationsFilename, installFolder);
    }

    /**
     * The template is read as UTF-8 from a resource found through ProcessResults' class. Lines are
     * rejoined with "\n", so the output has LF endings and a trailing newline whatever the
     * template used. Every occurrence of {INSTALL_FOLDER} and {SIMULATIONS} is then replaced.
     */
    private static void writeRunnerScript(Path filename,
                                          String simulationsFilename,
                                          String installFolder) throws IOException {
        StringBuilder data = new StringBuilder();
        final InputStream instrm = ProcessResults.class.getResourceAsStream("runner.bat.template");
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(instrm, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            while (line != null) {
                data.append(line).append("\n");
                line = reader.readLine();
            }
        }
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{SIMULATIONS}", simulationsFilename);
        Files.writeString(filename, content);
    }

    /**
     * Same template fill as writeRunnerScript, using the results template.
     */
    private static void writeResultsScript(Path filename,
                                           String simulationsFilename,
                                           String installFolder) throws IOException {
        StringBuilder data = new StringBuilder();
        final InputStream instrm = ProcessResults.class.getResourceAsStream("results.bat.template");
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(instrm, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            while (line != null) {
                data.append(line).append("\n");
                line = reader.readLine();
            }
        }
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{SIMULATIONS}", simulationsFilename);
        Files.writeString(filename, content);
    }

    /**
     * Same template fill as writeRunnerScript, using the clean template.
     */
    public static void writeCleanScript(Path filename,
                                        String simulationsFilename,
                                        String installFolder) throws IOException {
        StringBuilder data = new StringBuilder();
        final InputStream instrm = ProcessResults.class.getResourceAsStream("clean.bat.template");
        try(BufferedReader reader = new BufferedReader(new InputStreamReader(instrm, StandardCharsets.UTF_8))) {
            String line = reader.readLine();
            while (line != null) {
                data.append(line).append("\n");
                line = reader.readLine();
            }
        }
        String content = data.toString();
        content = content.replace("{INSTALL_FOLDER}", installFolder);
        content = content.replace("{SIMULATIONS}", simulationsFilename);
        Files.writeString(filename, content);
    }

    /**
     * Temporarily swaps in an empty ScenarioRoot and a variation count of 1, so the written file
     * holds the model as it currently stands, with no scenarios and no variations. The finally
     * block restores both values even if writing fails.
     */
    private static void writeModelWithoutScenarios(MerlinData md, Path path) throws IOException {
        ScenarioRoot root = md.scenarios;
        int variationCount = md.monteCarlo.get(MonteCarlo.VARIATION_COUNT);
        md.scenarios = new ScenarioRoot();
        md.monteCarlo.set(MonteCarlo.VARIATION_COUNT, 1);
        try {
            MerlinIO.writeModel(path.toString(), md);
        } finally {
            md.scenarios = root;
            md.monteCarlo.set(MonteCarlo.VARIATION_COUNT, variationCount);
        }
    }

    /**
     * Remembers the scenarios picked in the last export. It is stored in md.actionProperties under
     * KEY, and its scenario set is registered as a dependency on Scenario objects through a WEAK
     * link.
     */
    private static class ActionProps extends RestorableProperties implements IDirectDependent<MerlinData> {
        private static final long serialVersionUID = 1L;

        public static final String KEY = "WriteScenarios.ActionProps";

        /**
         * Defaults to an empty set when nothing has been stored.
         */
        @SuppressWarnings("unchecked")
        public static final IPropertySet.Prop<Set<Scenario>> PROP_SCENARIOS = new IPropertySet.Prop<>("WriteScenarios.SCENARIOS",
                                                                                                      Collections.emptySet());

        /** The definitions describing this component's generic state data (local properties only)
         */
        private static final PropertyDefs<ActionProps> PROPS = new PropertyDefs<>(ActionProps.class,
                                                                                  List.of(),
                                                                                  IPropertySet.getAllDeclaredPublicStaticProps(ActionProps.class));

        /**
         * Declared after PROPS, because static initializers run in textual order and the static
         * block below needs both values set.
         */
        private static final DepCallback<MerlinData, ActionProps, Set<Scenario>, Scenario> SCENARIOS_CALLBACK =
                Dependencies.newDependencyInSet(PROP_SCENARIOS, DLink.WEAK, Scenario.class, null);

        static {
            ActionProps.PROPS.registerDependency(PROP_SCENARIOS, SCENARIOS_CALLBACK);
        }

        /**
         * Exposes only the locally declared property definitions.
         */
        @Override
        public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
            return PROPS;
        }

        /**
         * Passes the dependency snapshot to the shared property definitions, which include the
         * registered scenario-set callback.
         */
        @Override
        public void takeDepSnapshot(DepList<MerlinData> deps) {
            PROPS.takeDepSnapshot(this, deps);
        }
    }
}

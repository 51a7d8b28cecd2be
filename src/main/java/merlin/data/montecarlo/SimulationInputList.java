package merlin.data.montecarlo;

import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.ScenarioVariationKey;
import merlin.data.scenario.SimOutputDir;

/**
 * A record describing the scenarios to be sent to the Simulation module.
 * @param runningScenarios Scenario descriptions, keyed by scenario name
 * @param availableScenarios List of all available scenarios
 */
public record SimulationInputList(LinkedHashMap<String, SimulationInputList.ScenarioDescription> runningScenarios,
                                  LinkedHashMap<String, SimulationInputList.ScenarioDescription> availableScenarios) {
    /**
     * Creates SimulationInputList which contains running and available scenarios.
     * @param md {@link MerlinData} file
     * @param scenarios List of scenarios
     * @param rootDir Folder that file paths are made relative to
     * @param outputDirs Map of {@link ScenarioVariationKey} to {@link SimOutputDir} (required for file locations)
     */
    public SimulationInputList(MerlinData md, Collection<Scenario> scenarios, Path rootDir, Map<ScenarioVariationKey,
            SimOutputDir> outputDirs) throws IOException {
        // Running scenarios come from the given collection; available scenarios come from every
        // scenario in the model, so both maps share one layout.
        this(SimulationInputList.buildDescriptions(md, scenarios, rootDir, outputDirs),
                SimulationInputList.buildDescriptions(md, md.scenarios.flatten(Scenario.class), rootDir, outputDirs));
    }

    /**
     * Builds {@link ScenarioDescription} for a collection of scenarios that can be sent to the Simulation module.
     * @param md {@link MerlinData} file
     * @param scenarios List of scenarios
     * @param rootDir Folder that file paths are made relative to
     * @param outputDirs Map of {@link ScenarioVariationKey} to {@link SimOutputDir} (required for file locations)
     * @return {@link ScenarioDescription}
     * @throws IOException Path cannot be relativized
     */
    private static LinkedHashMap<String, ScenarioDescription> buildDescriptions(MerlinData md, Collection<Scenario> scenarios,
                                                                                Path rootDir, Map<ScenarioVariationKey, SimOutputDir> outputDirs) throws IOException {
        // Scenarios are sorted first so the insertion-ordered maps list them in a stable order.
        try {
            List<Scenario> sortedScenarios = new ArrayList<>(scenarios);
            sortedScenarios.sort(ScenarioUtil.SCENARIO_SORTER);
            LinkedHashMap<String, ScenarioDescription> scenarioDescriptions = new LinkedHashMap<>(sortedScenarios.size());
            for (var scenario : sortedScenarios) {
                // One description is built per variation, indexed 0 to count-1; a count of 1 gives
                // a single entry.
                int variationCount = ScenarioUtil.getVariationCount(md, scenario);
                List<VariationDescription> variationDescriptions = new ArrayList<>(variationCount);
                for (int i = 0; i < variationCount; ++i) {
                    // The key must carry the same scenario, index and count used to fill
                    // outputDirs, or the lookup fails.
                    SimOutputDir outDir = outputDirs.get(new ScenarioVariationKey(scenario, i, variationCount));
                    // Paths are made relative to rootDir; for example rootDir /a and
                    // /a/s1/v0/in.pth give "s1/v0/in.pth".
                    String inputFile = rootDir.relativize(outDir.current.getEquivalentPthFile()).toString();
                    String resultsFile = rootDir.relativize(outDir.current.getResultsFile()).toString();
                    variationDescriptions.add(new VariationDescription(inputFile, resultsFile));
                }
                // Two scenarios with the same name keep only the later description.
                scenarioDescriptions.put(scenario.getName(), new ScenarioDescription(variationDescriptions));
            }
            return scenarioDescriptions;
        } catch (InvalidPathException e) {
            // Invalid paths are rethrown as IOException, the one checked type callers handle.
            throw new IOException(e);
        }
    }

    /**
     * Description of a scenario
     * @param variations List of scenario variations
     */
    public record ScenarioDescription(List<VariationDescription> variations) {}

    /**
     * Description of a scenario variation
     * @param inputFile Path to scenario variation input file
     * @param resultsFile Path where results file should be written
     */
    public record VariationDescription(String inputFile, String resultsFile) {}

    /**
     * Stream all currently running variations
     * @return All currently running variations
     */
    public Stream<VariationDescription> streamRunningVariations() {
        // Flattens running scenarios into their variations, in scenario order and then variation
        // index.
        return runningScenarios.values().stream().flatMap(scenario -> scenario.variations().stream());
    }
}

package merlin.data.scenario;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import merlin.data.MerlinData;
import merlin.data.SimParams;

/** Scenario values of the simulation parameters. */
class ScenarioRootTest {
    /** A value set for the active scenario's override is the live value of the object too. */
    @Test
    void valueOfActiveScenarioIsLive() {
        MerlinData md = new MerlinData(false);
        md.ui(() -> {
            // Model edits are made on the event thread under the write lock, as in the other tests
            // of the model.
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                Scenario scenario = new Scenario("Fire");
                md.scenarios.add(scenario);
                md.scenarios.setOverrides(md, md.simParams, Map.of(scenario, List.of(SimParams.SMV_DATA_FILE_NAME)));
                md.scenarios.setActive(scenario);
                // The value is set after the scenario has been made active and given the data file
                // name as an override; the get below reads the parameters object, not the
                // scenario.
                assertTrue(md.scenarios.setScenarioValue(scenario, md.simParams, SimParams.SMV_DATA_FILE_NAME, "fire.smv"));
                assertEquals("fire.smv", md.simParams.get(SimParams.SMV_DATA_FILE_NAME));
            }
        });
    }
}

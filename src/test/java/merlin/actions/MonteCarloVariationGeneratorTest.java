package merlin.actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import inferno.test.ProbModel;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.montecarlo.MonteCarlo;
import merlin.unitsystem.SIUS;

import org.junit.jupiter.api.Test;

/** Monte Carlo variations as a run prepares them: a variation that fails leaves the model as it was. */
class MonteCarloVariationGeneratorTest {
    @Test
    void failedVariationRestoresPositions() {
        MerlinData md = new MerlinData(false);
        md.setInitialUnitSystem(SIUS.getInstance());
        // An array lets the lambda hand the occupant out.
        EgressAgent[] occ = new EgressAgent[1];
        md.ui(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                ProbModel m = new ProbModel(md);
                m.room("Room", 0, 0, 10, 6);
                occ[0] = m.occ("P", 5, 3);
                // Two variations make sure the generator calls the callback at least once.
                md.monteCarlo.set(MonteCarlo.VARIATION_COUNT, 2);
            }
            md.updateSearches();
            md.updateTopology();
        });
        OccLocation before = occ[0].getLocation();
        // The callback fails on the first variation, and its exception has to reach the caller.
        assertThrows(IllegalStateException.class, () -> MonteCarloVariationGenerator.generateVariations(md, (i, n, errors) -> {
            throw new IllegalStateException("variation failed");
        }));
        // The occupant must be back where it stood before generation started.
        assertEquals(before, occ[0].getLocation());
    }
}

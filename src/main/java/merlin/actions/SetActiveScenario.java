/*
 * Switches the model's active scenario as an undoable operation launched through the UI hook
 * machinery.
 */
package merlin.actions;

import java.awt.Component;
import java.util.Collections;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;

public class SetActiveScenario {
    // Changing the active scenario is run as a MerlinOp so that it can be undone.
    public static void setActiveScenario(Component c, Scenario scenario) {
        MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
            try (var lock = md.lockWrite()) {
                Undo.begin(Intl.intl("Set Active Scenario"));
                // Only the active-scenario property of the scenario root is recorded, so undo
                // restores the previous active scenario and nothing else.
                Undo.insertUndoEntry_propRestore(md, Collections.singleton(md.scenarios),
                        ScenarioRoot.ACTIVE_SCENARIO);
                
                md.scenarios.setActive(scenario);
                
                Undo.end(md);
            }
        });
        
        UIHook.run(MerlinApp.getApp().getActiveFrame(), "ScenarioComboModel.setSelectedItem", op, 0);
    }
}

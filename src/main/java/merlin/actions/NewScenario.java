/*
 * Sets up the new-scenario operation as a NewObject for scenarios. Names must pass the scenario
 * name predicate, scenarios are added under the scenario root, and a copied scenario gets a new
 * colour. After creation, the scenario is made active when the dialog asks for it. It needs no
 * selection and keeps undo.
 */
package merlin.actions;

import java.util.EnumSet;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.NewScenarioDlg;
import merlin.gui.ScenariosDlg;

import thunderheadeng.util.theUtil;

public class NewScenario
{
    public static final NewObject<Scenario, NewScenarioDlg<Scenario>> NEW_SCENARIO_OP =
        new NewObject<>(
            Scenario.class,
            md -> md.scenarios,
            md -> md.scenarioNameGen,
            ScenarioUtil.getValidScenarioNamePredicate(),
            NewScenarioDlg::new,
            (mgr, obj) -> {
                ScenariosDlg dlg = new ScenariosDlg(MerlinApp.getApp().getMainFrame());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            },
            Intl.intl("New Scenario"), Scenario.NAME, ScenarioRoot.class,
            md -> new Scenario(""),
            (md, base) -> {
                // A copy gets a fresh midrange colour rather than keeping the colour of its base.
                Scenario newScenario = base.clone();
                newScenario.setColor(theUtil.newMidrangeColor());
                return newScenario;
            },
            (md, obj, dlg) -> {
                // Runs inside newObj's undo group, so activating the scenario is undone together
                // with its creation.
                if (dlg.setActive()) {
                    SetActiveScenario.setActiveScenario(null, obj);
                }
            },
            false, EnumSet.noneOf(NewObject.Option.class));
}

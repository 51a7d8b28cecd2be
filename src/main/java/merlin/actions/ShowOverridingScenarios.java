/*
 * Lists the non-default scenarios whose customized objects include any currently selected object,
 * in a modeless object dialog. The action is enabled only while the selection holds an IMerlinObj.
 */
package merlin.actions;

import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.gui.PathObjsList;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ShowOverridingScenarios extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ShowOverridingScenarios(),
            Intl.intl("Show Customizing Scenarios...,Show a list of scenarios where properties of the selected objects are customized.,Show a list of scenarios where properties of the selected objects are customized."));

    public ShowOverridingScenarios() {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    /**
     * Walks the flattened scenario tree, drops the default scenario, and keeps each scenario with
     * at least one selected customized object. The result is a Set, so each scenario appears once
     * and in no guaranteed order.
     */
    public static Set<Scenario> getOverriding(MerlinData md) {
        return md.scenarios.flatten(Scenario.class).stream().filter(s -> !s.isDefault())
                .filter(s -> s.getCustomizedObjects().stream().anyMatch(o -> md.selection.isSelected(o)))
                .collect(Collectors.toSet());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Set<Scenario> overriding = getOverriding(md);

        ShowObjectsDialog<IMerlinObj> dlg = new ShowObjectsDialog<>(app.getActiveFrame(), Intl.intl("Show Customizing Scenarios"),
                new PathObjsList(md, "", false, true, overriding));
        dlg.doModeless();
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        // Recomputed on each update; enabled only while the selection holds at least one
        // IMerlinObj at any depth.
        setEnabled(!md.selection.isDeepEmpty(IMerlinObj.class));
    }
}

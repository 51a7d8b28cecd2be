/*
 * Scenario-setup action whose click is forwarded to a callback supplied by the caller. Its tooltip
 * names the active scenario unless that is the default one, and observing the model's events keeps
 * the tooltip current.
 */
package merlin.actions;

import java.awt.event.ActionEvent;
import java.util.function.Consumer;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioRoot;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

public class ScenarioSetupAction extends AbstractAction implements IEventObserver {
    private static final long serialVersionUID = 1L;
    private final Consumer<ActionEvent> func;

    public ScenarioSetupAction(Consumer<ActionEvent> func) {
        super(Intl.intl("Scenario Setup..."));
        this.func = func;
        // The decorator icon is set only here, for the scenario active at construction; sync
        // updates only the tooltip.
        Scenario s = MerlinApp.getAppData().scenarios.getActive();
        if (!s.isDefault()) {
            Icon icon = s.newDecaratorIcon();
            putValue(Action.SMALL_ICON, icon);
        }
        sync();
        // Registering as an observer makes update run on model events for the lifetime of the
        // action.
        MerlinApp.getAppData().getEvents().addObserver(this);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        func.accept(e);
    }

    protected void sync() {
        Scenario s = MerlinApp.getAppData().scenarios.getActive();
        String tt;
        if (s.isDefault()) {
            // A null description clears the tooltip for the default scenario.
            tt = null;
        }
        else {
            tt = String.format(Intl.intl("Configure properties for Scenario: %s"),
                    MerlinUtil.getName(s));
        }
        putValue(Action.SHORT_DESCRIPTION, tt);
    }
    
    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // Re-syncs only when a different scenario becomes active or the active one is renamed.
        if (events.isChanged(md.scenarios, ScenarioRoot.ACTIVE_SCENARIO) ||
                events.isChanged(md.scenarios.getActive(), Scenario.NAME)) {
            sync();
        }
    }
}

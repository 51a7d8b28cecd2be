package merlin.mv.gui.behaviors;

import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.gui.AETeamsChooser;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;

/**
 * Panel for a new Wait for Assistance action: the behavior it goes into, the teams whose
 * assistants the occupant waits for (none for any team), and the create controls.
 */
public class NewWaitForAssistancePnl extends ANewBehaviorActionPnl<AssistedEvacActionBuilder> {
    private static final long serialVersionUID = 1L;

    public NewWaitForAssistancePnl() {
        // Sections show top to bottom in the order added, so the create controls stay below the
        // settings.
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new TeamsPnl());
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    private static class TeamsPnl extends APropEditPanel<AssistedEvacActionBuilder> {
        private static final long serialVersionUID = 1L;

        private final AETeamsChooser d_teamsChooser = new AETeamsChooser(MerlinApp.getApp().getData());

        TeamsPnl() {
            // This section is tied to the builder's TEAMS property.
            super(AssistedEvacActionBuilder.TEAMS);
            // Every change in the chooser goes to the builder's update command at once, not only
            // on create.
            d_teamsChooser.addValueListener(e -> getUpdateToCommand().updateProp(d_teamsChooser, true));
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(WaitForAssistance.TEAMS.getNameWithColon(), d_teamsChooser, 1.0);
        }

        @Override
        protected void updateFromProps(AssistedEvacActionBuilder props) {
            // An empty list stands for any team.
            d_teamsChooser.setObjs(props.get(AssistedEvacActionBuilder.TEAMS));
        }

        @Override
        protected void updateToProps(AssistedEvacActionBuilder props) {
            props.set(AssistedEvacActionBuilder.TEAMS, d_teamsChooser.getObjs());
        }
    }
}

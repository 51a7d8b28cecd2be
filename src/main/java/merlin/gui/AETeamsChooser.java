package merlin.gui;

import merlin.Intl;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;

/**
 * Chooses a set of the model's assisted evacuation teams; shown as a link naming the teams
 * chosen, or "any" when none is chosen.
 */
public class AETeamsChooser extends SetChooser<AssistedEvacTeam>
{
    private static final long serialVersionUID = 1L;

    public AETeamsChooser(MerlinData md)
    {
        // An empty set of teams is allowed and is shown with the "any" text.
        super(md, Intl.intl("Assisting Teams"), Intl.intl("any"), ABooleanListDlg.OPT_ALLOW_ANY,
              md.assistedEvacTeams, AssistedEvacTeam.class, null);
    }
}

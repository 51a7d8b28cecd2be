package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccTarget;

/**
 * Chooses a set of the model's occupant targets; shown as a link naming the targets chosen, or
 * "any" when none is chosen.
 */
public class OccTargetsChooser extends SetChooser<OccTarget>
{
    private static final long serialVersionUID = 1L;

    public OccTargetsChooser(MerlinData md)
    {
        // OPT_ALLOW_ANY lets no target be chosen, and the link then reads "any". OPT_SHOW_GROUPS
        // shows the targets' groups.
        super(md, Intl.intl("Occ Targets"), Intl.intl("any"),
              ABooleanListDlg.OPT_ALLOW_ANY | ABooleanListDlg.OPT_SHOW_GROUPS,
              md.occTargets, OccTarget.class, null);
    }
}

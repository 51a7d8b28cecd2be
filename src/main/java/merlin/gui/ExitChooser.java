package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressDoor;

/**
 * Chooses a set of exits of the model (the doors on every floor that lead out of the model);
 * shown as a link naming the exits chosen, or "any" when none is chosen.
 */
public class ExitChooser extends SetChooser<EgressDoor>
{
    private static final long serialVersionUID = 1L;

    public ExitChooser(MerlinData md)
    {
        // Doors come from every floor, and only those where isExit holds are offered. With none
        // chosen, the link reads "any".
        super(md, Intl.intl("Exits"), Intl.intl("any"),
              ABooleanListDlg.OPT_ALLOW_ANY | ABooleanListDlg.OPT_SHOW_GROUPS,
              md.floors, EgressDoor.class, EgressDoor::isExit);
    }
}

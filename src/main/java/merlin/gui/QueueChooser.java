package merlin.gui;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;

/**
 * Chooses the queues occupants may be sent to: single queues or groups of queues of the model
 * (the model's top queues group itself is not offered). Shown as a link naming those chosen.
 */
public class QueueChooser extends SetChooser<IGotoQueueDestination>
{
    private static final long serialVersionUID = 1L;

    public QueueChooser(MerlinData md)
    {
        // The filter leaves out the model's top queues group by identity, so only the queues and
        // groups under it are offered.
        super(md, Intl.intl("Queues"), Intl.intl("none"), ABooleanListDlg.OPT_SHOW_GROUPS,
              md.queues, IGotoQueueDestination.class, q -> q != md.queues);
    }
}

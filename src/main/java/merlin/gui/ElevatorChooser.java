package merlin.gui;

import java.util.Collection;
import java.util.Set;
import java.util.function.Consumer;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;

import thunderheadeng.util.Events;

/**
 * Chooses a set of the model's elevators; shown as a link naming the elevators chosen, or "any"
 * when none is chosen. Whenever the elevators of the model change (added, removed, or the floors
 * they serve), the chosen elevators are handed to the given listener, so that controls depending
 * on them (such as the list of floors they serve) can follow.
 */
public class ElevatorChooser extends SetChooser<Elevator>
{
    private static final long serialVersionUID = 1L;

    private final Consumer<Collection<Elevator>> d_elevatorsChanged;

    /**
     * @param md the model
     * @param elevatorsChanged told of the chosen elevators (null when they differ between the
     *        objects edited) after the model's elevators changed; may be null
     */
    public ElevatorChooser(MerlinData md, Consumer<Collection<Elevator>> elevatorsChanged)
    {
        // With OPT_ALLOW_ANY, choosing nothing means any elevator and is shown as "any".
        super(md, Intl.intl("Elevators"), Intl.intl("any"),
              ABooleanListDlg.OPT_ALLOW_ANY | ABooleanListDlg.OPT_SHOW_GROUPS,
              md.elevators, Elevator.class, null);
        d_elevatorsChanged = elevatorsChanged;
    }

    /** The elevators chosen (empty for any, null when they differ between the objects edited). */
    public Set<Elevator> getElevators()
    {
        return getObjs();
    }

    /**
     * The base update runs first, so the set handed on already reflects the change. The listener
     * is called on any elevator, room or floor event, even when the chosen set is unchanged, and
     * it may receive null.
     */
    @Override
    public void update(Events events)
    {
        // the elevators available (and so chosen) follow the model's elevators
        super.update(events);
        // the floors an elevator serves change with its rooms and with the floors
        if (d_elevatorsChanged != null
            && (events.isAffected(Elevator.class) || events.isAffected(ElevatorRoom.class)
                || events.isAffected(Floor.class)))
            d_elevatorsChanged.accept(getElevators());
    }
}

package merlin.gui;

import java.util.Set;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.geom.IEgressOccupiable;

/**
 * Chooses a set of rooms of the model (every occupiable room on every floor); shown as a link
 * naming the rooms chosen that opens the list of rooms.
 */
public class RoomChooser extends SetChooser<IEgressOccupiable>
{
    private static final long serialVersionUID = 1L;

    public RoomChooser(MerlinData md)
    {
        // No list options. The null filter offers every occupiable room found under the model's
        // floors.
        super(md, Intl.intl("Rooms"), Intl.intl("none"), 0, md.floors, IEgressOccupiable.class, null);
    }

    /** Shows the rooms as the chosen ones, not as an edit. */
    public void setRooms(Set<IEgressOccupiable> rooms)
    {
        setObjs(rooms);
    }

    /** The rooms chosen (null when they differ between the objects edited). */
    public Set<IEgressOccupiable> getRooms()
    {
        return getObjs();
    }
}

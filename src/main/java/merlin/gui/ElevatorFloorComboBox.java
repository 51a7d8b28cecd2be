package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;

import thunderheadeng.util.Events;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Combo box of the floors that some elevators serve, below a first (null) entry standing for
 * each elevator's own discharge floor. The elevators are set with {@link #setElevators}; until
 * then, all elevators of the model are used. The list follows changes to the model's floors and
 * elevators. A floor that is set as the selection but not served stays listed while it is
 * selected, so the selection always shows the value it was given.
 */
public class ElevatorFloorComboBox extends MerlinComboBox<Floor>
{
    private static final long serialVersionUID = 1L;

    private final MerlinData d_data;
    private final ServedFloors d_floors;

    public ElevatorFloorComboBox(MerlinData md)
    {
        this(md, new ServedFloors());
    }

    /**
     * The same ServedFloors goes to the base class as its item source and is kept here, so
     * setElevators changes what the base class lists. A field cannot be set before super runs, so
     * it is passed through this constructor.
     */
    private ElevatorFloorComboBox(MerlinData md, ServedFloors floors)
    {
        super(md, Floor.class, floors);
        d_data = md;
        d_floors = floors;
        setNullName(Intl.intl("Discharge Floor"));
    }

    /**
     * Lists the floors the elevators serve.
     *
     * @param elevators the elevators; null for all elevators of the model
     */
    public void setElevators(Collection<Elevator> elevators)
    {
        // A copy, so later changes to the caller's collection have no effect until setElevators is
        // called again.
        d_floors.d_elevators = elevators == null ? null : new ArrayList<>(elevators);
        rebuild(getSelectedItem());
    }

    @Override
    protected List<Floor> getItems(MerlinData md)
    {
        List<Floor> items = super.getItems(md);
        // keep a selected floor that is not served, so it is still shown
        Floor sel = getSelectedItem();
        if (sel != null && !items.contains(sel))
            items.add(sel);
        return items;
    }

    @Override
    public void setSelectedItem(Object item)
    {
        // d_floors is null while the base class is being built
        if (d_floors != null && item instanceof Floor && !getItems().contains(item))
            rebuild((Floor) item);
        super.setSelectedItem(item);
    }

    /** The null entry stands for the discharge floor, so a null selection is the first entry. */
    @Override
    public int getSelectedIndex()
    {
        int index = super.getSelectedIndex();
        if (index == -1 && getSelectedItem() == null && getItemCount() > 0)
            index = 0;
        return index;
    }

    @Override
    public void update(Events events)
    {
        super.update(events);
        // the floors served change with the elevators and their rooms
        if (events.isAffected(Elevator.class) || events.isAffected(ElevatorRoom.class))
            rebuild(getSelectedItem());
    }

    /** Lists the served floors again, plus sel if it is a floor not served. */
    private void rebuild(Floor sel)
    {
        List<Floor> items = d_floors.apply(d_data);
        if (sel != null && !items.contains(sel))
            items.add(sel);
        // changing the items is no edit by the user: hold the lock connections watch
        boolean locked = getUpdateLock().tryAcquire();
        try {
            setItems(items);
        } finally {
            if (locked)
                getUpdateLock().release();
        }
    }

    /** The null entry followed by the floors the elevators serve, lowest first. */
    private static class ServedFloors implements Function<MerlinData, List<Floor>>
    {
        private Collection<Elevator> d_elevators;

        @Override
        public List<Floor> apply(MerlinData md)
        {
            // With no elevators set, the model's elevators are read anew on each call, so added or
            // removed elevators are followed.
            Collection<Elevator> elevators = d_elevators != null ? d_elevators
                                                                 : md.elevators.flatten(Elevator.class);
            // An identity set lists a floor served by several elevators once and keeps first-seen
            // order for equal heights, since List.sort is stable.
            Set<Floor> served = new LinkedIdentityHashSet<>();
            for (Elevator elevator : elevators)
                served.addAll(elevator.getServableFloors());
            List<Floor> floors = new ArrayList<>(served);
            floors.sort((f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()));
            // Null is inserted after sorting, so the comparator never sees it and the discharge
            // entry is always first.
            floors.add(0, null);
            return floors;
        }
    }
}

package merlin.gui;

import java.awt.EventQueue;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.UnitSystem;
import merlin.unitsystem.UnitUpdatableComponent;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Keeps the components that show values in the units of the model's unit system up to date: each
 * component added is told ({@link UnitUpdatableComponent#update}) when the unit system of the
 * model open in the editor changes. Components are held weakly, so adding one does not keep it
 * alive.
 */
public final class UnitUpdator
{
    /**
     * Guarded by the class lock: addComp is synchronized, and updateAll locks while reading.
     */
    private static final List<WeakReference<UnitUpdatableComponent>> s_comps = new ArrayList<>();
    /**
     * One observer is kept in a field so that the same reference can be removed from the previous
     * model.
     */
    private static final IEventObserver s_observer = UnitUpdator::dataChanged;
    private static MerlinData s_observed;

    private UnitUpdator()
    {
    }

    /** Tells the component of each later change of the unit system. */
    public static synchronized void addComp(UnitUpdatableComponent comp)
    {
        // Drops cleared references and any earlier entry for this component, so a component added
        // twice is updated once.
        s_comps.removeIf(ref -> ref.get() == null || ref.get() == comp);
        s_comps.add(new WeakReference<>(comp));
        // The open model is checked on each add, so a newly opened model is only listened to once
        // a component is added.
        observeData();
    }

    /** Listens to the model open in the editor, when there is one and it is not listened to yet. */
    private static void observeData()
    {
        MerlinData md = MerlinApp.getAppData();
        if (md == null || md == s_observed)
            return;
        // Stops listening to the previous model, so only one model's changes are seen.
        if (s_observed != null)
            s_observed.getEvents().removeObserver(s_observer);
        s_observed = md;
        md.getEvents().addObserver(s_observer);
    }

    private static void dataChanged(Events events)
    {
        if (!events.getEvents(MerlinData.class).containsChange(MerlinData.UNITSYSTEM_CHANGED))
            return;
        if (EventQueue.isDispatchThread())
            updateAll();
        else
            EventQueue.invokeLater(UnitUpdator::updateAll);
    }

    /** Shows the values of every component again, in the units of the current unit system. */
    @SuppressWarnings("rawtypes")
    private static void updateAll()
    {
        List<UnitUpdatableComponent> comps = new ArrayList<>();
        // Copies under the lock and updates outside it. A component's update can then call addComp
        // without changing the list being walked.
        synchronized (UnitUpdator.class) {
            s_comps.removeIf(ref -> ref.get() == null);
            for (WeakReference<UnitUpdatableComponent> ref : s_comps) {
                UnitUpdatableComponent comp = ref.get();
                if (comp != null)
                    comps.add(comp);
            }
        }
        UnitSystem us = UnitSystem.getDisplaySystem();
        for (UnitUpdatableComponent comp : comps) {
            org.jscience.physics.units.Unit unit = comp.getDisplayUnit();
            // A type below zero means the unit system has no unit of that type, so the component
            // keeps its own unit.
            int type = UnitSystem.getType(unit);
            comp.update(type >= 0 ? us.getUnit(type) : unit);
        }
    }
}

package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.SelectableAction;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Chooses the unit system values are shown and entered in (one of a group of exclusive buttons).
 */
public class UnitsAction extends SelectableAction implements IEventObserver {
    private static final long serialVersionUID = 1L;

    /**
     * If app data does not exist yet when these shared instances are built, they register no
     * observer and never follow unit-system changes.
     */
    public static final UnitsAction SI_ACTION = new UnitsAction(SIUS.getInstance(), Intl.intl("SI"),
        Intl.intl("Show values in SI units"));
    public static final UnitsAction ENGLISH_ACTION = new UnitsAction(EnglishUS.getInstance(), Intl.intl("English"),
        Intl.intl("Show values in English units"));

    private final UnitSystem d_us;

    private UnitsAction(UnitSystem us, String name, String desc) {
        super(name, null, false);
        d_us = us;
        setShortDesc(desc);
        MerlinData md = MerlinApp.getAppData();
        if (md != null) {
            md.getEvents().addObserver(this);
            // Null events makes update set the selection from the current model unconditionally.
            update(null);
        }
    }

    @Override
    protected void selected() {
        MerlinData md = MerlinApp.getAppData();
        // Selecting the system already in use does nothing, so no operation is run or logged.
        if (md == null || md.getUnitSystem() == d_us)
            return;
        UIHook.run(null, "UnitsAction: " + d_us.getSystemName(), new MerlinOpImpl((app, data) -> data.setUnitSystem(d_us)),
                   UIHook.OPT_LOG);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // Only unit-system changes, model loads and resets can change which system is active.
        if (events != null && !events.getEvents(MerlinData.class).hasChangedObjs(MerlinData.UNITSYSTEM_CHANGED,
                MerlinData.MODEL_LOADED, MerlinData.MODEL_RESET))
            return;
        setSelected(md != null && md.getUnitSystem() == d_us);
    }
}

package merlin.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.JSeparator;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewFloor;
import merlin.actions.SetActiveFloor;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorComposite;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * List model of the floor combo box: the add-new item and a separator always come first, followed
 * by the floors from lowest to highest. The selected item is the model's active floor, and
 * choosing a floor makes it the active floor.
 */
public class FloorComboModel extends AbstractListModel<Object> implements IEventObserver, ComboBoxModel<Object> {
    private static final long serialVersionUID = 1L;

    /**
     * Compared by identity in setSelectedItem, so another string with the same text is not taken
     * for the add-new row.
     */
    public static final Object NEW_FLOOR_ITEM = Intl.intl("<Add New...>");

    public static final Object SEPARATOR = new JSeparator(JSeparator.HORIZONTAL);

    private final MerlinData d_data;
    /**
     * Guards setSelectedItem against reentry: activating a floor fires events that call back into
     * the selection, and the nested call returns at once.
     */
    private final Semaphore d_lock = new Semaphore(1);
    private List<Object> d_items = new ArrayList<>();
    private Floor d_selected;

    public FloorComboModel(MerlinData md) {
        d_data = md;
        regenItems();
        d_selected = md.floors.getActive();
    }

    /** Example: three floors give five rows, add-new at index 0, separator at 1, floors at 2 to 4. */
    private void regenItems() {
        // A copy is sorted, so the floors' own collection keeps its order.
        List<Floor> floors = new ArrayList<>(d_data.floors.getDeepMembers(Floor.class));
        floors.sort((f1, f2) -> f1.getWorkingZ().compareTo(f2.getWorkingZ()));

        List<Object> items = new ArrayList<>(floors.size() + 2);
        items.add(NEW_FLOOR_ITEM);
        items.add(SEPARATOR);
        items.addAll(floors);
        d_items = items;
    }

    @Override
    public int getSize() {
        return d_items.size();
    }

    @Override
    public Object getElementAt(int index) {
        return d_items.get(index);
    }

    @Override
    public void setSelectedItem(Object anItem) {
        // Picking the add-new row runs the new-floor action and does not change the selection.
        if (anItem == NEW_FLOOR_ITEM) {
            NewFloor.UI_HOOK.run(null);
        } else {
            setSelectedItem(anItem, true);
        }
    }

    /**
     * Selects the floor; with setActive it is also made the active floor (as one undo step).
     * Strings and the separator are ignored, so only floors can become the selection.
     */
    public void setSelectedItem(Object anItem, boolean setActive) {
        if (!(anItem instanceof Floor))
            return;
        Floor floor = (Floor) anItem;
        if (!d_lock.tryAcquire())
            return;
        try {
            d_selected = floor;
            // The indexes -1, -1 are the Swing signal that the selection changed rather than the
            // rows.
            fireContentsChanged(this, -1, -1);
            // Choosing the floor that is already active starts no operation, so no empty undo step
            // is made.
            if (setActive && floor != d_data.floors.getActive()) {
                MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                    // The write lock is held across the whole undo step, so the change is recorded
                    // as one step.
                    try (MerlinData.WriteLock lock = md.lockWrite()) {
                        Undo.begin(Intl.intl("Set Active Floor"));
                        SetActiveFloor.setActiveFloor(md, floor);
                        Undo.end(md);
                    }
                });
                MerlinApp app = MerlinApp.getApp();
                // Without a running app, the operation is run with no parent frame.
                UIHook.run(app != null ? app.getActiveFrame() : null, "FloorComboModel.setSelectedItem", op, 0);
            }
        } finally {
            d_lock.release();
        }
    }

    @Override
    public Object getSelectedItem() {
        return d_selected;
    }

    @Override
    public void update(Events events) {
        // The rows are rebuilt when floors are added, removed or changed (a new height reorders
        // them, a new name changes the text); the selection follows the active floor.
        if (events.isAffected(Floor.class) || events.isAffected(FloorComposite.class)) {
            regenItems();
            // The add-new and separator rows keep the size at 2 or more. The max only guards the
            // last index.
            fireContentsChanged(this, 0, Math.max(0, getSize() - 1));
        }
        Floor active = d_data.floors.getActive();
        if (active != d_selected)
            setSelectedItem(active, false);
    }
}

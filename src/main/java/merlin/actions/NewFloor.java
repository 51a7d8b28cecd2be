package merlin.actions;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.FloorSort;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;

/**
 * Adds a floor at an elevation the user enters (by default one floor spacing above the highest
 * floor).
 */
public class NewFloor extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new NewFloor(), Intl.intl("New Floor...,-,Creates a new floor."),
                                                    merlin.EntryPointFactory.floorIcon);

    /**
     * Remembered between runs so the check box starts as the user last left it.
     */
    private boolean d_setActive = true;

    @Override
    public void run(MerlinApp app, MerlinData md) {
        MerlinUDF zFld = new MerlinUDF(0);
        zFld.setValue(getDefaultZ(md));
        guiCheckBox activeCB = new guiCheckBox(Intl.intl("Make active floor"), d_setActive);
        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("New Floor"), guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(Intl.intl("Floor elevation:"), zFld);
        gb.addRow(activeCB, 0);
        gb.finalizeRows();
        if (dlg.doModal() != guiDialog.OK)
            return;
        // Stored only when the dialog is confirmed.
        d_setActive = activeCB.isSelected();
        UnitDouble z = (UnitDouble) zFld.getValue();

        // An existing floor at this elevation is reused instead of adding a second one.
        Floor existing = md.floors.getFloor(z);
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("New Floor"));
            if (existing != null) {
                // a floor at that elevation already exists: use it
                if (d_setActive)
                    SetActiveFloor.setActiveFloor(md, existing);
                // The selection is recorded for undo before it changes.
                Undo.insertUndoEntry_restoreSelection(md);
                md.selection.set(existing);
            } else {
                createFloor(md, z, d_setActive, true);
            }
            Undo.end(md);
        }
    }

    /** @return one floor spacing above the highest floor */
    private static UnitDouble getDefaultZ(MerlinData md) {
        double spacing = md.floorSortOptions.get(FloorSort.MIN_AUTO_FLOOR_DIST).getValue(Geometry.LENGTH_UNIT);
        // NaN marks that no floor has been seen; with no floors the default is 0. E.g. floors at 0
        // and 3 with spacing 3.5 give 6.5.
        double top = Double.NaN;
        for (Floor floor : md.floors.getMembers(Floor.class)) {
            double z = floor.getWorkingZ().getValue(Geometry.LENGTH_UNIT);
            if (Double.isNaN(top) || z > top)
                top = z;
        }
        return new UnitDouble(Double.isNaN(top) ? 0.0 : top + spacing, Geometry.LENGTH_UNIT);
    }

    /**
     * Adds a floor at the elevation, among the floors in order of elevation, recording it for undo
     * (within an undo step).
     *
     * @param setActive whether it becomes the active floor
     * @param select whether it becomes the selection
     * @return the new floor
     */
    public static Floor createFloor(MerlinData md, UnitDouble z, boolean setActive, boolean select) {
        // run calls this with the write lock held and an undo step begun.
        Floor floor = new Floor(z);
        double zval = z.getValue(Geometry.LENGTH_UNIT);
        List<ICompElement> members = List.copyOf(md.floors.getMembers());
        int ix = 0;
        // Stops at the first member that is not a floor or lies above z, so the new floor goes
        // after floors of equal elevation. E.g. floors at 0, 3, 6 and z = 3 give ix = 2.
        while (ix < members.size() && members.get(ix) instanceof Floor f
               && f.getWorkingZ().getValue(Geometry.LENGTH_UNIT) <= zval)
            ++ix;
        // The undo entry that removes the floor again is recorded before the insert.
        Undo.insertUndoEntry_delete(md, md.floors, floor);
        md.floors.insert(List.of(floor), ix);
        if (setActive)
            SetActiveFloor.setActiveFloor(md, floor);
        if (select) {
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(floor);
        }
        return floor;
    }
}

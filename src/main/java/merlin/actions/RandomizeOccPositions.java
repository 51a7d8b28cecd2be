/*
 * Moves the occupants of the selected occupiable rooms to new random positions with OccGenerator,
 * after the user picks the room scope and spacing in a cached dialog. The original locations and
 * orientation seeds are recorded first. The work runs under a write lock inside one undo group
 * with a restore entry, and if placement fails the recorded values are put back and the undo
 * operation is cleared. Selection changes enable the operation only when some selected occupiable
 * has occupants.
 */
package merlin.actions;

import java.awt.Dimension;
import java.awt.Window;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.Pair;

public class RandomizeOccPositions extends AMerlinOp implements IEventObserver
{
    public static final UIHook UI_HOOK =
        new UIHook(
            new RandomizeOccPositions(),
            Intl.intl("Randomize Occupants' Positions..."));

    /**
     * Seeded with 0 and shared by every run of this instance, so each run continues the same
     * sequence: repeated runs differ, but a new session repeats the same series of placements.
     */
    private Random d_rgen = new Random(0L);

    /**
     * Listens for selection changes of occupiable objects; update(null) sets the starting enabled
     * state.
     */
    public RandomizeOccPositions() {
        SelectionObserver.add(this, IEgressOccupiable.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // The dialog is shown before any lock is taken; anything other than a result of 1 cancels.
        PlacementDialog dlg = getPlacementDialog(app.getActiveFrame());
        if (dlg.doModal() != 1) {
            return;
        }

        Set<IEgressOccupiable> ieComps = md.selection.getDeepSelected(IEgressOccupiable.class);
        Set<EgressAgent> allOccs = SelectConnectedObjs.getOccupantsInNodes(md, ieComps);

        // Profiles feed the maximum occupant diameter, and the two maps record each occupant's
        // location and orientation seed so that a failed attempt can be rolled back.
        Set<OccProfile> profiles = new LinkedHashSet<>();
        Map<EgressAgent, OccLocation> locMap = new LinkedHashMap<>();
        Map<EgressAgent, Long> orientSeedMap = new LinkedHashMap<>();
        for (EgressAgent occ : allOccs) {
            profiles.add(occ.getProfile().getProfParent());
            locMap.put(occ, occ.getLocation());
            orientSeedMap.put(occ, occ.getOrientSeed());
        }

        try (MerlinData.WriteLock lock = md.lockWrite()) {
            // Builds a generator for the given rooms, using the largest diameter among all
            // affected profiles and the shared search timeout, then places exactly occs.size()
            // occupants with the chosen spacing. It returns whether placement succeeded.
            BiFunction<Set<IEgressOccupiable>, Set<EgressAgent>, Boolean> randomize =
                (comps, occs) -> {
                    OccGenerator occGenerator = new OccGenerator(
                        md, d_rgen, OccGenerator.getModels(comps), OccGenerator.getMaxDiam(profiles),
                        AddOccupants.searchTimeout, 400, null, null);
                    boolean success = occGenerator.generate(occs.size(), dlg.getSpacing(), 2, occs);
                    return success;
                };

            Undo.begin(Intl.intl("Randomize Occupants' Positions"));
            // The restore entry is recorded before any occupant moves, so undo returns all
            // affected occupants to their earlier state.
            Undo.insertUndoEntry_restore(md, allOccs);
            boolean success = true;
            // Per-room mode places each room's own occupants only in that room and stops at the
            // first room that fails; the other mode pools every selected room and every occupant
            // in a single run.
            if (dlg.stayInRooms()) {
                for (IEgressOccupiable room : ieComps) {
                    success &= randomize.apply(Collections.singleton(room), room.getOccupants());
                    if (!success) {
                        break;
                    }
                }
            }
            else {
                success &= randomize.apply(ieComps, allOccs);
            }
            if (!success) {
                // The warning is queued on the Swing event thread rather than shown here while the
                // write lock is held.
                SwingUtilities.invokeLater(
                    () -> JOptionPane.showMessageDialog(
                        app.getMainFrame(),
                        Intl.intl("Pathfinder was unable to randomize occupants' positions without overlap."),
                        Intl.intl("Failed to Randomize Occupants' Positions"),
                        JOptionPane.WARNING_MESSAGE));

                // failed to randomize all; restore occs to original state
                for (EgressAgent occ : allOccs) {
                    // Rooms placed before the failure are rolled back as well, and clearCurrentOp
                    // drops the undo operation, so no undo step is left for a change that did not
                    // happen.
                    occ.setLocation(locMap.get(occ));
                    occ.setOrientSeed(orientSeedMap.get(occ));
                }
                Undo.clearCurrentOp();
            }
            Undo.end(md);
        }
    }

    @Override
    public void update(Events events) {
        MerlinApp app = MerlinApp.getApp();
        MerlinData data = app.getData();
        MerlinSelectionModel sel = data.selection;

        // Enabled when at least one selected occupiable has a non-empty occupant list.
        IFilteredCollection<IEgressOccupiable> rooms = sel.flatten(
            IEgressOccupiable.class, r -> !r.getOccupants().isEmpty());
        setEnabled(!rooms.isEmpty());
    }

    /**
     * Holds two exclusive choices: which room each occupant may move to, and uniform or random
     * positioning.
     */
    private static class PlacementDialog extends guiDialog
    {
        private static final long serialVersionUID = -7115849270157281905L;

        private final guiRadioButton rbUniform, rbRandom, rbCurrentRoom, rbAnyRoom;

        public PlacementDialog(Window owner) {
            super(owner, Intl.intl("Randomize Occupants' Positions"), 9);

            Pair<guiRadioButton, guiRadioButton> placementBtns = guiUtil.createPlacementButtons();
            this.rbUniform = placementBtns.v1;
            this.rbRandom = placementBtns.v2;
            Dimension d = rbRandom.getPreferredSize();
            // The compound assignment truncates to int; for example, a width of 83 becomes 99
            // (99.6 truncated) and 100 becomes 120.
            d.width *= 1.2;
            rbRandom.setPreferredSize(d);

            this.rbCurrentRoom = new guiRadioButton(Intl.intl("Reposition within Current Room"), true);
            this.rbAnyRoom = new guiRadioButton(Intl.intl("Reposition within Any Selected Room"), false);
            // Grouping the two buttons makes the room choices mutually exclusive; Current Room
            // starts selected.
            new guiButtonGroup(rbCurrentRoom, rbAnyRoom);

            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(Intl.intl("Occupant Room:"));
            gb.addIdentRow(rbCurrentRoom);
            gb.addIdentRow(rbAnyRoom);
            gb.addRow(Intl.intl("Occupant Position:"));
            gb.addIdentRow(rbRandom);
            gb.addIdentRow(rbUniform);
            gb.finalizeRows();
        }

        public int getSpacing() {
            // Passed to OccGenerator.generate as its spacing argument: 0 when Uniform is selected,
            // 1 otherwise.
            return rbUniform.isSelected() ? 0 : 1;
        }

        public boolean stayInRooms() {
            return rbCurrentRoom.isSelected();
        }
    }

    /**
     * A single dialog is shared across runs, so the user's last choices stay in place.
     */
    private static PlacementDialog s_placementDialog;

    /**
     * The owner is fixed by the first call; later calls with another window get the same dialog
     * and its original owner.
     */
    public static PlacementDialog getPlacementDialog(Window owner) {
        if (s_placementDialog == null) {
            s_placementDialog = new PlacementDialog(owner);
        }
        return s_placementDialog;
    }
}

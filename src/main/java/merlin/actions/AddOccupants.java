package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Random;

import javax.swing.JOptionPane;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.OccSourceObj;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Places new occupants in the selected rooms: a number of them, or as many as a density gives
 * for the rooms' area, with a profile and a behavior, at random or evenly spaced positions.
 */
public class AddOccupants extends AMerlinOp implements IEventObserver {
    /** how long the search for a free position of one occupant may take */
    public static UnitDouble searchTimeout = OccGenerator.DEF_SEARCH_TIMEOUT;

    public static final UIHook UI_HOOK = new UIHook(new AddOccupants(),
        Intl.intl("Add Occupants...,-,Adds occupants to the selected rooms."), EntryPointFactory.occupantIcon);

    /**
     * These fields keep the last dialog entries, so they are shown again the next time this
     * instance runs.
     */
    private int d_count = 10;
    private double d_density = 0.5;
    private boolean d_byDensity = false;
    private boolean d_uniform = false;
    /**
     * A fixed seed makes the placements repeatable from program start. The generator carries on
     * between runs, so a second run gives different positions.
     */
    private final Random d_rand = new Random(0x0cc5eed);

    public AddOccupants() {
        SelectionObserver.add(this, IEgressComp.class);
        update(null);
    }

    private static List<IEgressOccupiable> getRooms(MerlinData md) {
        List<IEgressOccupiable> rooms = new ArrayList<>();
        // Only components that the occupants-allowed filter accepts and that can hold occupants
        // count as rooms.
        for (IEgressComp comp : md.selection.flatten(IEgressComp.class, OccSourceObj.occsAllowedFilter()))
            if (comp instanceof IEgressOccupiable room)
                rooms.add(room);
        return rooms;
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getRooms(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        List<IEgressOccupiable> rooms = getRooms(md);
        if (rooms.isEmpty())
            return;
        guiRadioButton countRB = new guiRadioButton(Intl.intl("Number of occupants:"), !d_byDensity);
        guiRadioButton densityRB = new guiRadioButton(Intl.intl("Density (occupants/m²):"), d_byDensity);
        new guiButtonGroup(countRB, densityRB);
        // The field validators keep the count at least 1 and the density above 0.
        guiIntField countFld = new guiIntField(d_count, IntVR.ge(1));
        guiDoubleField densityFld = new guiDoubleField(DoubleVR.above(0, false));
        densityFld.setTypedValue(d_density);
        MerlinComboBox<OccProfile> profileCB = new MerlinComboBox<>(md, OccProfile.class);
        MerlinComboBox<Behavior> behaviorCB = new MerlinComboBox<>(md, Behavior.class);
        guiCheckBox uniformCB = new guiCheckBox(Intl.intl("Evenly spaced"), d_uniform);
        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Add Occupants"), guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(countRB, countFld);
        gb.addRow(densityRB, densityFld);
        gb.addRow(Intl.intl("Profile:"), profileCB);
        gb.addRow(Intl.intl("Behavior:"), behaviorCB);
        gb.addRow(uniformCB, 0);
        gb.finalizeRows();
        if (dlg.doModal() != guiDialog.OK)
            return;
        // The entries are kept before the profile and behavior check, so a run that fails the
        // check still remembers them.
        d_byDensity = densityRB.isSelected();
        d_count = countFld.getTypedValue();
        d_density = densityFld.getTypedValue();
        d_uniform = uniformCB.isSelected();
        // A combo box can be empty, for instance when the model has no profile or no behavior.
        if (!(profileCB.getSelectedItem() instanceof OccProfile profile) || !(behaviorCB.getSelectedItem() instanceof Behavior behavior)) {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("Choose a profile and a behavior."),
                                          Intl.intl("Add Occupants"), JOptionPane.WARNING_MESSAGE);
            return;
        }

        // Urns with a single entry of weight 1.0 give every occupant this profile and this
        // behavior.
        IUrn<OccProfile> profiles = UrnUtil.newUrn(Map.of(profile, 1.0));
        IUrn<Behavior> behaviors = UrnUtil.newUrn(Map.of(behavior, 1.0));
        // The placement search is sized by the largest diameter of the chosen profile.
        OccGenerator gen = new OccGenerator(md, d_rand, OccGenerator.getModels(rooms), OccGenerator.getMaxDiam(List.of(profile)),
                                            searchTimeout, OccGenerator.DEF_MAX_NUM_TRIES, profiles, behaviors);
        // The count is area × density, rounded. For example, 37 m² at 0.5/m² gives 18.5, which
        // rounds to 19. A small area can round to 0, and then nothing is added and no message is
        // shown.
        int num = d_byDensity ? (int) Math.round(gen.getTotalArea() * d_density) : d_count;
        if (num <= 0)
            return;
        // generate returns whether all occupants were placed. Placement happens before the write
        // lock is taken.
        boolean all = gen.generate(num, d_uniform ? 0 : 1, 0);
        Collection<EgressAgent> agents = gen.finalizeData();
        if (agents.isEmpty()) {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("No occupants could be placed in the selected rooms."),
                                          Intl.intl("Add Occupants"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Add Occupants"));
            // All new occupants go into one new group with a fresh name, in a single undo step.
            OccGenerator.distributeAgents(md, agents, md.agents.getNewGroupName());
            Undo.end(md);
        }
        // The partial result has already been added when this warning shows, for example "Only 7
        // of 10".
        if (!all) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                String.format(Intl.intl("Only %d of %d occupants could be placed without overlap."), agents.size(), num),
                Intl.intl("Add Occupants"), JOptionPane.WARNING_MESSAGE);
        }
    }
}

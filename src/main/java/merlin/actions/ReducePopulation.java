package merlin.actions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Deletes a share of the selected occupants, chosen at random, keeping the percentage the user
 * enters.
 */
public class ReducePopulation extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ReducePopulation(),
        Intl.intl("Reduce Population...,-,Deletes a random share of the selected occupants."));

    /**
     * The last percentage entered is kept as the default for the next run.
     */
    private double d_keepPercent = 50;
    /** fixed seed: the same selection is reduced the same way */
    private final Random d_rand = new Random(0x7ed0ce);

    public ReducePopulation() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !md.selection.isDeepEmpty(EgressAgent.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        List<EgressAgent> agents = new ArrayList<>(md.selection.flatten(EgressAgent.class));
        if (agents.isEmpty())
            return;
        // The field only accepts values from 0 to 100, both ends included.
        guiDoubleField keepFld = new guiDoubleField(DoubleVR.between(0, 100, true, true));
        keepFld.setTypedValue(d_keepPercent);
        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Reduce Population"), guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(String.format(Intl.intl("%d occupants selected."), agents.size()), 0);
        gb.addRow(Intl.intl("Percent to keep:"), keepFld);
        gb.finalizeRows();
        if (dlg.doModal() != guiDialog.OK)
            return;
        d_keepPercent = keepFld.getTypedValue();
        List<EgressAgent> remove = chooseRemoved(agents, d_keepPercent, d_rand);
        // A keep of 100% or a rounding that keeps everyone removes nothing. No undo step is made
        // then.
        if (remove.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Reduce Population"));
            // The deletion happens inside one undo step, so a single undo brings back every
            // removed occupant.
            Delete.headlessDelete(md, remove, true);
            Undo.end(md);
        }
    }

    /** @return the occupants to delete so that keepPercent of them remain */
    public static List<EgressAgent> chooseRemoved(List<EgressAgent> agents, double keepPercent, Random rand) {
        // The kept count is rounded. With 7 occupants at 50%, 3.5 rounds to 4 kept and 3 removed.
        // At 0% all are removed.
        int keep = (int) Math.round(agents.size() * keepPercent / 100.0);
        List<EgressAgent> shuffled = new ArrayList<>(agents);
        Collections.shuffle(shuffled, rand);
        // A copy is returned so the result doesn't depend on the shuffled list.
        return new ArrayList<>(shuffled.subList(keep, shuffled.size()));
    }
}

/*
 * Creates occupants at the selected occupant targets. run gets profile and behavior distributions,
 * then for each target draws a behavior and searches profiles and seeds for a placement that lies
 * in a room without overlapping walls. Target group nesting is rebuilt as EgressAgentComp groups.
 * If some targets can't be placed, the user may continue or stop. The user is then asked about
 * deleting the targets, and one write-locked undo step runs that deletion and adds the groups and
 * loose occupants to md.agents. The Random and both DistributionEditors are fields, so they
 * persist across runs of the same instance.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.function.Function;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.Geometry;
import merlin.gui.DistributionEditor;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Tuple3;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.InfiniteUrn;

public class AddOccsFromOccTargets extends AMerlinOp implements IEventObserver {

    public static final UIHook UI_HOOK = new UIHook(
            new AddOccsFromOccTargets(),
            Intl.intl("Create occupants from targets...,-,Creates occupants based on the selected occupant targets."));

    /**
     * The fixed seed makes profile and behavior draws repeatable for a new instance, but the
     * sequence continues across runs. Placement seeds come from MerlinUtil.newSeed, not from this
     * field.
     */
    private final Random rnd = new Random(598927L);

    public AddOccsFromOccTargets() {
        SelectionObserver.add(this, OccTarget.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        Collection<OccTarget> locs =
                MerlinApp.getApp().getData().selection.flatten(OccTarget.class);
        setEnabled(!locs.isEmpty());
    }
    /**
     * Created on the first run and reused afterwards, so the editors keep their state from one run
     * to the next.
     */
    private DistributionEditor<OccProfile> profEd;
    private DistributionEditor<Behavior> behaviorEd;

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Runnable delTask = ()->{};

        List<ICompElement> groups = new ArrayList<>();
        List<EgressAgent> locs = new ArrayList<>();

        // A null result means the distribution dialog was dismissed.
        Pair<IDistributedVal<OccProfile>,IDistributedVal<Behavior>> distributions = md.ui(()->
                getDistributions(app, md));
        if(distributions == null) {
            return;
        }
        // The selection is copied into this collection because skipped targets are removed from it
        // before deletion.
        Collection<OccTarget> occTargets = new LinkedIdentityHashSet<>(
                md.selection.flatten(OccTarget.class));

        Map<Object, EgressAgentComp> groupMap = new IdentityHashMap<>();
        List<OccTarget> skippedLocs = new ArrayList<>();

        IDistributedVal<OccProfile> profiles = distributions.v1;
        IDistributedVal<Behavior> behaviors = distributions.v2;
        // Holds profiles that failed placement and is shared across all targets. Later targets
        // retry these first, and a profile leaves the list once it succeeds.
        List<OccProfile> attemptedProfiles = new LinkedList<>();

        // In the worst case each target makes 10 profiles × 10 seeds = 100 calls to
        // findValidOccLocation.
        final int maxProfAttempts = 10;
        final int maxSeedAttempts = 10;

        for(OccTarget occTarget : occTargets) {
            double orient = ((UnitDouble)occTarget.get(OccTarget.ORIENT)).get(Geometry.ANGLE_UNIT);
            Behavior behavior = behaviors.getValue(rnd);
            // Tries up to maxSeedAttempts fresh seeds for one profile at this target's location
            // and orientation. It returns the first placement that has a room and does not overlap
            // walls, together with its seed, or null if none does.
            Function<OccProfile, Pair<OccLocation, Long>> tryProfile = (prof)->{
                for(int m=0; m < maxSeedAttempts; ++m) {
                    long nextSeed = MerlinUtil.newSeed();
                    OccLocation oloc = md.findValidOccLocation(prof, nextSeed,
                            occTarget.get(OccTarget.LOCATION), orient, 0, Predicates.alwaysTrue());
                    if(oloc.room != null && !oloc.overlapsWalls) {
                        return new Pair<>(oloc, nextSeed);
                    }
                }
                return null;
            };

            // finds a valid location/seed, managing what profiles have been
            // unsuccessfully attempted
            Supplier<Tuple3<OccProfile, OccLocation, Long>> getLocAndSeed = ()->{
                int nattempts = 0;
                // Retried and newly drawn profiles share the nattempts budget. Example: if 4
                // earlier failures are retried without success, only 6 new draws remain. If 10
                // retries all fail, nothing new is drawn and the target is skipped.
                for(Iterator<OccProfile> it = attemptedProfiles.iterator(); it.hasNext() && nattempts < maxProfAttempts; ++nattempts) {
                    OccProfile prof = it.next();
                    Pair<OccLocation, Long> attempt = tryProfile.apply(prof);
                    if(attempt != null) {
                        it.remove();
                        return new Tuple3<>(prof, attempt.v1, attempt.v2);
                    }
                }
                for(; nattempts < maxProfAttempts; ++nattempts) {
                    OccProfile prof = profiles.getValue(rnd);
                    Pair<OccLocation, Long> attempt = tryProfile.apply(prof);
                    if(attempt != null) {
                        return new Tuple3<>(prof, attempt.v1, attempt.v2);
                    }
                    // A failed draw is remembered so that a later target tries it first.
                    attemptedProfiles.add(prof);
                }
                return null;
            };

            Tuple3<OccProfile, OccLocation, Long> loc = getLocAndSeed.get();
            if(loc == null) {
                skippedLocs.add(occTarget);
                continue;
            }

            // The agent receives the profile, the seed and the placement that passed the check
            // together.
            EgressAgent agent = new EgressAgent(new OccProfile(loc.v1), behavior, loc.v3);
            agent.setName(String.format(Intl.intl("Occupant: %s"), occTarget.getName()));
            agent.setLocation(loc.v2);
            agent.setOrient(orient);

            // As in the target-creation path, the last path entry is the target itself and
            // path.length-2 is its enclosing group.
            Object[] path = md.hierarchy.getPath(occTarget, md.occTargets,false);
            if(path.length <= 1) {
                locs.add(agent);
            } else {
                EgressAgentComp parent = getParentGroup(groupMap,path, path.length-2, groups);
                assert parent != null;
                parent.add(agent);
            }
        }

        if(!skippedLocs.isEmpty()) {
            int sel = md.ui(()->{
                // On partial failure the user is asked whether to proceed. On total failure only a
                // warning is shown, and CANCEL_OPTION makes the check below return.
                if(skippedLocs.size() != occTargets.size()) {
                    String msg = skippedLocs.size() == 1 ?
                            String.format(Intl.intl("An occupant cannot be created for %s."),
                                    skippedLocs.get(0).getName()) :
                            String.format(Intl.intl("%d occupants cannot be created."),
                                    skippedLocs.size());
                    msg = "<html>" + msg + "<br>";
                    msg += Intl.intl("Would you like to create occupants for the remaining targets?");
                    return JOptionPane.showConfirmDialog(app.getActiveFrame(), msg,
                            Intl.intl("Cannot create all occupants"), JOptionPane.YES_NO_OPTION);
                } else {
                    JOptionPane.showMessageDialog(app.getActiveFrame(),
                            Intl.intl("Cannot create occupants for any of the occupant targets."),
                            Intl.intl("Cannot create occupants"), JOptionPane.WARNING_MESSAGE);
                    return JOptionPane.CANCEL_OPTION;
                }
            });
            // JOptionPane.YES_OPTION and OK_OPTION share the same value, so Yes passes this check
            // and No aborts.
            if(sel != JOptionPane.OK_OPTION) return;
        }

        final int selOpt = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(),
                    Intl.intl("Would you like to delete the selected occupant targets?"),
                    Intl.intl("Delete selected occupant targets?"), JOptionPane.YES_NO_CANCEL_OPTION));
        final boolean delLocs;
        switch(selOpt) {
            case JOptionPane.YES_OPTION:
                delLocs = true;
                break;
            case JOptionPane.NO_OPTION:
                delLocs = false;
                break;
            default:
                return;
        }

        if(delLocs) {
            // Skipped targets are kept; only targets that produced an occupant are handed to the
            // deletion.
            occTargets.removeAll(skippedLocs);
            Pair<Deletion.DelStatus, Runnable> status = Delete.startUiDelete(app, md, occTargets, /*respectContext*/false);
            if(status.v1 == Deletion.DelStatus.CANCELLED) return;
            if(status.v1 == Deletion.DelStatus.SUCCESS) delTask = status.v2;
        }

        try(MerlinData.WriteLock lock = md.lockWrite()){

            Undo.begin(Intl.intl("Add Occupants"));
            delTask.run();
            // Groups and loose occupants are added in two calls, groups first, both inside the
            // same undo step.
            AddObject.add(md, md.agents, groups);
            AddObject.add(md, md.agents, locs);
            Undo.end(md);
        }
    }

    /**
     * Returns null when the dialog is cancelled.
     */
    private Pair<IDistributedVal<OccProfile>, IDistributedVal<Behavior>> getDistributions(MerlinApp app, MerlinData md) {
        if(profEd == null || behaviorEd == null) {
            profEd = new DistributionEditor<>(md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
            behaviorEd = new DistributionEditor<>(md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);
        }
        // With exactly one profile and one behavior available, no dialog is shown and each urn
        // always yields that single item.
        if(profEd.getAvailable().size() == 1 && behaviorEd.getAvailable().size() == 1) {
            return new Pair<>(new InfiniteUrn<>(new OccProfile[] {profEd.getAvailable().get(0)}),
                    new InfiniteUrn<>(new Behavior[] {behaviorEd.getAvailable().get(0)}));
        }

        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Choose Distributions"),
                9);

        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(new Object[] {Intl.intl("Profile:"), profEd, 1.0, 0});
        gb.addRow(new Object[] {Intl.intl("Behavior:"), behaviorEd, 1.0, 0});
        gb.finalizeRows();

        // Any doModal result other than 1 is treated as a cancel.
        if(dlg.doModal() != 1) {
            return null;
        }

        return new Pair<>(profEd.getValue(), behaviorEd.getValue());
    }

    /**
     * Same as the target-side helper but builds EgressAgentComp groups. Each group on agentsPath
     * is created once per run, and its ancestors are created through recursion with index-1.
     * Groups with no parent go into roots.
     */
    private static EgressAgentComp getParentGroup(Map<Object, EgressAgentComp> groupMap, Object[] agentsPath, int index, List<? super EgressAgentComp> roots ) {
        if(index < 0) return null;
        Object agentGroup = agentsPath[index];
        return groupMap.computeIfAbsent(agentGroup, (g) ->{
            EgressAgentComp lgroup = new EgressAgentComp(g instanceof IMerlinObj ? MerlinUtil.getName((IMerlinObj) g) : Intl.intl("Group"));
            EgressAgentComp parent = getParentGroup(groupMap, agentsPath, index-1, roots);
            if(parent == null) {
                roots.add(lgroup);
            } else {
                parent.add(lgroup);
            }
            return lgroup;
        });
    }
}

/*
 * Imports occupants from a CSV file of positions, one row per occupant holding x, y, z and an
 * optional name. The wizard card lets the user pick profile and behavior distributions and whether
 * to drop occupants inside preventing obstacles. read then draws a behavior and a profile for each
 * row from those distributions with a seeded random generator. The occupants are returned as one
 * new group attached to the model's agent list rather than to scene geometry, and a new model is
 * never offered. update keeps the stored distributions valid when profiles or behaviors are
 * deleted.
 */
package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;

import javafx.stage.FileChooser;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.geom.GeomUtil;
import merlin.gui.DistributionEditor;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.TextFileEncoding;
import thunderheadeng.util.CSVLineParser;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class ImportCSV implements IImporter {

    /**
     * All three options start unset because initDefaultOptions adds nothing; they are filled in
     * only when the card's saveTo runs.
     */
    private static final IPropertySet.Prop<IUrn<OccProfile>> PROFILE_PROP = new IPropertySet.Prop<>("PROFILE", null);
    private static final IPropertySet.Prop<IUrn<Behavior>> BEHAVIOR_PROP = new IPropertySet.Prop<>("BEHAVIOR", null);
    private static final IPropertySet.Prop<Boolean> FILTER_OCCS_PROP = new IPropertySet.Prop<>("IMPORT_ALL", null);

    @Override public FileChooser.ExtensionFilter[] getFileFilters() { return new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_CSV_OCCUPANTS }; }

    @Override public void initDefaultOptions(MerlinData md, String ext, IPropertySet options) {
    }

    /**
     * Returning false means the location card is never shown and Import forces NEW_MODEL off, so
     * occupants always land in the current model.
     */
    @Override public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options) { return false; }

    @Override public void update(MerlinData md, Events events, IPropertySet options) {
        // Weight from removed profiles goes to the profile whose name matches the model's default
        // profile, if one is found; behaviors have no default, so their weight goes to the first
        // remaining behavior.
        removeInvalidFromDist(md, events, options, PROFILE_PROP, OccProfile.class, md.profiles.flatten(OccProfile.class)
                .stream().filter(p -> p.getName().equals(md.profiles.DEFAULT.getName())).findFirst());
        removeInvalidFromDist(md, events, options, BEHAVIOR_PROP, Behavior.class, Optional.empty());
    }

    // Drops removed objects from the distribution and gives their weight to the default (or first remaining) object
    private <T> void removeInvalidFromDist(MerlinData md, Events events, IPropertySet options,
            IPropertySet.Prop<IUrn<T>> prop, Class<T> type, Optional<T> defObj) {
        IUrn<T> urn = options.get(prop);
        // Nothing to do until the card has stored a distribution, or when no object of this type
        // was removed.
        if (urn == null) return;
        IEventRecord<T> evts = events.getEvents(type);
        if (!evts.hasRemovedObjs()) return;
        // Example: weights A 0.5, B 0.3, C 0.2 with B deleted give weightsRemoved 0.3; with A as
        // the default the result is A 0.8, C 0.2, keeping the total. If every weighted object was
        // removed, the option is removed.
        Map<T,Double> weights = new LinkedIdentityHashMap<T,Double>(urn.getWeights());
        double weightsRemoved = 0.0;
        for (T obj : evts.getRemovedObjs()) {
            Double oldWeight = weights.remove(obj);
            // Removed objects that carried no weight in this distribution are ignored.
            if (oldWeight == null) continue;
            weightsRemoved += oldWeight;
        }
        if (weightsRemoved > 0) {
            if (weights.isEmpty()) {
                options.remove(prop);
            } else {
                T defObject = defObj.orElse(null);
                if (defObject == null) {
                    defObject = weights.keySet().iterator().next();
                }
                weights.merge(defObject, weightsRemoved, Double::sum);
                options.setIfNotDefault(prop, UrnUtil.newUrn(weights));
            }
        }
    }

    @Override public AWizardCard<IPropertySet> getCard(IPropertySet options) {
        // The card needs the model to list its profiles and behaviors.
        MerlinData md = options.get(ImportOptions.MD);
        return new AgentPositionsImportCard(md);
    }

    @Override public void cleanup(IPropertySet options) { }



    @Override public Result read(MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException {
        List<EgressAgent> agents = new ArrayList<EgressAgent>();
        IUrn<Behavior> behavior = options.get(BEHAVIOR_PROP);
        IUrn<OccProfile> profile = options.get(PROFILE_PROP);
        boolean filterOccs = options.get(FILTER_OCCS_PROP);
        MerlinData md = options.get(ImportOptions.MD);

        // The seed stays fixed unless the csvimport_rseed system property holds a parseable long,
        // so the same file and options draw the same profiles and behaviors on every run; an
        // unparseable value is printed and ignored.
        long rseed = 0l;
        if(System.getProperty("csvimport_rseed")!= null) {
            try {
                rseed = Long.parseLong(System.getProperty("csvimport_rseed"));
            } catch (RuntimeException e) {
                e.printStackTrace();
            }
        }


        Random rand = new Random(rseed);
        int filteredOccCount = 0;
        try (
                FileInputStream in = new FileInputStream(fn);
                BufferedReader r = TextFileEncoding.buildEncodeSafeReader(in);
                ) {
            // Rows are independent: a row with fewer than three fields, or whose first three
            // fields are not numbers (for example a header line x,y,z), throws, is printed and
            // skipped, and later rows still load.
            for(String line = r.readLine(); line != null; line = r.readLine()){
                List<String> toks = CSVLineParser.parse(line, ",", "");
                Optional<String> name = Optional.empty();
                try {
                    Point3d pt = new Point3d(Double.parseDouble(toks.get(0)),Double.parseDouble(toks.get(1)),Double.parseDouble(toks.get(2)));
                    // Filtered rows are counted, not loaded, and the count is reported in one
                    // dialog after the whole file has been read.
                    if(filterOccs && GeomUtil.isPoint3dInPreventingBlockage(md, pt, 1)) {
                        ++filteredOccCount;
                        continue;
                    }

                    if(toks.size() > 3) {
                        name = Optional.of(toks.get(3));
                    }

                    //randomly generate behaviors and profiles from the urns
                    Behavior behav = behavior.getValue(rand);
                    // A new OccProfile is built from each drawn profile, whereas the drawn
                    // Behavior object is passed to the agent as it is.
                    OccProfile op = new OccProfile(profile.getValue(rand));

                    //build agent and push into list of agents to be returned
                    EgressAgent agent = new EgressAgent(op, behav);
                    agent.setLocation(new OccLocation(pt));
                    // orElse evaluates its argument first, so nextName is called for every loaded
                    // row, whether or not the row supplies a name.
                    agent.setName(name.orElse(md.occNameGen.nextName(true)));
                    agents.add(agent);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        }
        if (filteredOccCount > 0) {
            JOptionPane.showMessageDialog(app.getMainFrame(),
                    String.format(Intl.intl("%d were inside obstacles and excluded from import."), filteredOccCount),
                    Intl.intl("Unimported Occupants"), JOptionPane.INFORMATION_MESSAGE);
        }
        // An empty group root plus one extra object means Import.open adds nothing to scene
        // geometry, attaches the occupant group to md.agents and selects it.
        if (!agents.isEmpty()) {
            EgressAgentComp comp = new EgressAgentComp(Intl.intl("Imported Occupants"));
            comp.addAll(agents);
            return new Result(new GeomComposite<>(""), new Pair<Composite<?>, ICompElement>(md.agents, comp));
        }

        return Result.EMPTY; //no agents found so return empty Result object

    }

    /**
     * Single, final card: it never offers next and offers finish only once both distributions are
     * chosen.
     */
    private static class AgentPositionsImportCard extends AWizardCard<IPropertySet> {

        private static final long serialVersionUID = -5480141221455494060L;

        private final DistributionEditor<OccProfile> d_profileDistEd;
        private final DistributionEditor<Behavior> d_behaviorDistEd;
        private final guiMultiStateCheckBox d_filterObstacleOccs;

        public AgentPositionsImportCard(MerlinData md) {
            super(Intl.intl("Import occupants from CSV positions."));

            d_profileDistEd = new DistributionEditor<OccProfile>(
                    md, Intl.intl("Profile"), md.profiles, OccProfile.class, null);
            d_behaviorDistEd = new DistributionEditor<Behavior>(
                    md, Intl.intl("Behavior"), md.behaviors, Behavior.class, null);
            d_filterObstacleOccs = new guiMultiStateCheckBox(Intl.intl("Filter occupants inside 'preventing' obstacles"), false);
            d_filterObstacleOccs.setToolTipText(Intl.intl("Prevents importing occupants that overlap obstacles with the 'Prevent Occupant Placement' property checked."));

            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(Intl.intl("Profile:"), d_profileDistEd, GridBagHelper.REMAINING, 1.0);
            gb.addRow(Intl.intl("Behavior:"), d_behaviorDistEd, GridBagHelper.REMAINING, 1.0);
            gb.addRow(d_filterObstacleOccs, 0);
            gb.finalizeRows();
        }

        // Actions: 0 = back, 1 = next, 4 = finish
        @Override public boolean isActionEnabled(IPropertySet data, int action) {
            boolean configured = d_profileDistEd.getValue() != null && d_behaviorDistEd.getValue() != null;
            switch (action) {
            case 0:
                return true;
            case 1:
                return false;
            case 4:
                return configured;
            default:
                return false;
            }
        }

        @Override public void initFrom(IPropertySet data) {
            // An editor keeps its initial state for any option not yet stored, so later runs
            // restore the previous choices while the first starts from the editors' own defaults.
            if(data.get(PROFILE_PROP) != null) d_profileDistEd.setValue(data.get(PROFILE_PROP));
            if(data.get(BEHAVIOR_PROP) != null) d_behaviorDistEd.setValue(data.get(BEHAVIOR_PROP));
            if(data.get(FILTER_OCCS_PROP) != null)
                d_filterObstacleOccs.setState(data.get(FILTER_OCCS_PROP) ? 1 : 0);
        }

        @Override public void saveTo(IPropertySet data) {
            data.set(PROFILE_PROP, d_profileDistEd.getValue());
            data.set(BEHAVIOR_PROP, d_behaviorDistEd.getValue());
            // Checkbox state 1 is stored as true and any other state as false; initFrom maps true
            // back to 1 and false to 0.
            data.set(FILTER_OCCS_PROP, d_filterObstacleOccs.getState()==1);
        }

        protected Dimension getMaxCardSize() { return getMaxSizeThisOrNext(); }

        public AWizardCard<?> getNext() { return null; }

        public void cancel() { }
    }


}

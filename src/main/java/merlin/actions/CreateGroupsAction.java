package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.Geometry;
import merlin.gui.MerlinComboBox;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Divides the selected occupants into movement groups of a template: occupants near each other
 * (by walking distance, or by straight distance with heights weighted) end up in the same group,
 * with group sizes drawn from the template.
 */
public class CreateGroupsAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new CreateGroupsAction(),
        Intl.intl("Create Movement Groups...,-,Divides the selected occupants into movement groups of nearby occupants."));

    /** fixed seed: the same selection gives the same groups */
    private final Random d_rand = new Random(0x5ca1ab1e);

    public CreateGroupsAction() {
        SelectionObserver.add(this, EgressAgent.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // At least two occupants are needed, since a group of one is discarded anyway.
        setEnabled(md != null && md.selection.flatten(EgressAgent.class).size() > 1);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        List<EgressAgent> agents = new ArrayList<>(md.selection.flatten(EgressAgent.class));
        if (agents.size() < 2)
            return;
        List<OccGroupTypeObj> templates = new ArrayList<>(md.occGroupTypes.flatten(OccGroupTypeObj.class));
        if (templates.isEmpty()) {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("The model has no movement group templates."),
                                          Intl.intl("Create Movement Groups"), JOptionPane.WARNING_MESSAGE);
            return;
        }
        MerlinComboBox<OccGroupTypeObj> templateCB = new MerlinComboBox<>(md, OccGroupTypeObj.class);
        templateCB.setSelectedItem(templates.get(0));
        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Create Movement Groups"), guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(Intl.intl("Movement group template:"), templateCB);
        gb.finalizeRows();
        // Cancelling, or choosing an item that is not a template, ends the action without changes.
        if (dlg.doModal() != guiDialog.OK || !(templateCB.getSelectedItem() instanceof OccGroupTypeObj template))
            return;

        List<List<EgressAgent>> clusters = makeGroups(md, agents, template);
        if (clusters.isEmpty()) {
            JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("No groups could be made of the selected occupants."),
                                          Intl.intl("Create Movement Groups"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Create Movement Groups"));
            List<OccGroupObj> groups = new ArrayList<>();
            List<EgressAgent> grouped = new ArrayList<>();
            for (List<EgressAgent> members : clusters) {
                // The current name is read and then the generator advances, so each group gets its
                // own name.
                String name = md.occGroupNameGen.getCurrentName();
                md.occGroupNameGen.nextName();
                OccGroupObj group = OccGroupObj.newGroup(name, members, template.getProperty(OccGroupObj.PROP_COLOR),
                                                         MerlinUtil.newRandomOccColor(d_rand));
                group.loadTemplate(template, members);
                groups.add(group);
                grouped.addAll(members);
            }
            // Only occupants placed in a kept group are passed on; the rest are left as they were.
            CreateSingleGroupAction.addGroups(md, grouped, groups);
            Undo.end(md);
        }
    }

    /** @return the members of each group to make */
    private List<List<EgressAgent>> makeGroups(MerlinData md, List<EgressAgent> agents, OccGroupTypeObj template) {
        // Rounded from the template's average, and never below 1.
        int minSize = Math.max(1, (int) Math.round(template.getProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS).getAvg().getValue(Unit.ONE)));
        boolean allowSmaller = template.getProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS);
        // the sizes of the groups: drawn until they hold all the occupants
        List<Integer> sizes = new ArrayList<>();
        int total = 0;
        // Each size is at least 1, so the loop ends. The last size is clipped to make the sum
        // exactly the number of occupants: for 10 occupants, draws of 4, 4 and 4 give sizes 4, 4
        // and 2.
        while (total < agents.size()) {
            int size = Math.max(1, (int) Math.round(template.getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS).getValue(d_rand).getValue(Unit.ONE)));
            size = Math.min(size, agents.size() - total);
            sizes.add(size);
            total += size;
        }
        // A null property counts as false.
        boolean exact = Boolean.TRUE.equals(template.getProperty(OccGroupTypeObj.PROP_USE_EXACT_DIST_CALCULATION));
        double heightMult = template.getProperty(OccGroupTypeObj.PROP_HEIGHT_MULTIPLIER).getValue(Unit.ONE);

        InfernoUtil.InfernoGetter pathFinder = null;
        if (exact) {
            pathFinder = new InfernoUtil.InfernoGetter();
            List<Double> radii = new ArrayList<>();
            for (EgressAgent a : agents)
                radii.add(a.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5);
            pathFinder.initKBForAStar(md, radii);
        }
        SizeConstrainedKMeans kmeans = new SizeConstrainedKMeans(md, agents, sizes, heightMult, pathFinder, d_rand);
        kmeans.run(20);
        Set<SizeConstrainedKMeans.Cluster> small = ConcurrentHashMap.newKeySet();
        // When smaller groups are allowed, every cluster is big enough; otherwise clusters under
        // minSize are dropped.
        Function<SizeConstrainedKMeans.Cluster, Boolean> bigEnough = c -> c.members.size() >= minSize || allowSmaller;
        // With walking distances, verifyClusters decides which clusters go into small; otherwise
        // size alone decides.
        if (pathFinder != null)
            pathFinder.verifyClusters(kmeans.clusters, bigEnough, small);
        else {
            for (SizeConstrainedKMeans.Cluster c : kmeans.clusters)
                if (!bigEnough.apply(c))
                    small.add(c);
        }
        List<List<EgressAgent>> result = new ArrayList<>();
        for (SizeConstrainedKMeans.Cluster c : kmeans.clusters) {
            // a group of one is no group
            if (small.contains(c) || c.members.size() < 2)
                continue;
            List<EgressAgent> members = new ArrayList<>();
            for (SizeConstrainedKMeans.DataPoint p : c.members)
                members.add(p.agent);
            result.add(members);
        }
        return result;
    }

    /**
     * K-means clustering of occupants where each cluster holds at most a given number of members:
     * points are assigned, nearest pairs first, to the nearest cluster with room left; a cluster's
     * center then moves to its member nearest to the members' mean.
     */
    public static class SizeConstrainedKMeans {
        /** One occupant and its distances to the cluster centers. */
        public class DataPoint {
            public final EgressAgent agent;
            public final Point3d loc;
            final double radius;
            /** the distance to each cluster's center, by cluster index */
            final double[] distances;
            Cluster cluster;

            DataPoint(EgressAgent agent) {
                this.agent = agent;
                // A copy of the agent's location, so later changes to the Point3d passed in do not
                // move the point.
                this.loc = new Point3d(agent.getLocPoint());
                this.radius = agent.getShoulderWidth().getValue(Geometry.LENGTH_UNIT) * 0.5;
                // Indexed by cluster index. The length equals the number of capacities, which is
                // the number of clusters.
                this.distances = new double[d_capacities.size()];
            }

            /** Computes the distances to the current cluster centers. */
            public void updateDistances() {
                for (int m = 0; m < clusters.size(); ++m)
                    distances[m] = distance(this, clusters.get(m).center);
            }
        }

        /** A cluster: its center and members. */
        public class Cluster {
            final int index;
            final int capacity;
            Point3d center;
            public final List<DataPoint> members = new ArrayList<>();

            Cluster(int index, int capacity, Point3d center) {
                this.index = index;
                this.capacity = capacity;
                this.center = center;
            }
        }

        private final MerlinData d_md;
        private final List<Integer> d_capacities;
        private final double d_heightMult;
        private final InfernoUtil.InfernoGetter d_pathFinder;
        public final List<DataPoint> points = new ArrayList<>();
        public final List<Cluster> clusters = new ArrayList<>();

        /**
         * @param capacities the most members of each cluster (their sum at least the occupants)
         * @param heightMult how much vertical distance counts over horizontal (straight distances)
         * @param pathFinder walking distances, or null for straight ones
         */
        public SizeConstrainedKMeans(MerlinData md, Collection<EgressAgent> agents, List<Integer> capacities,
                                     double heightMult, InfernoUtil.InfernoGetter pathFinder, Random rand) {
            d_md = md;
            d_capacities = capacities;
            d_heightMult = heightMult;
            d_pathFinder = pathFinder;
            for (EgressAgent a : agents)
                points.add(new DataPoint(a));
            // Needs at least one agent, since nextInt(0) throws. There is one cluster per
            // capacity, even when that exceeds the number of points.
            initCenters(rand);
        }

        /** Spreads the first centers: each next one is the point farthest from those chosen. */
        private void initCenters(Random rand) {
            List<Point3d> centers = new ArrayList<>();
            // The first center is random, so results depend on the state of rand.
            centers.add(points.get(rand.nextInt(points.size())).loc);
            while (centers.size() < d_capacities.size()) {
                DataPoint farthest = null;
                // Starting at -1 lets a point at distance 0 be picked when every point is already
                // a center, so farthest is never null.
                double best = -1;
                for (DataPoint p : points) {
                    double d = Double.POSITIVE_INFINITY;
                    for (Point3d c : centers)
                        d = Math.min(d, straightDistance(p.loc, c));
                    if (d > best) {
                        best = d;
                        farthest = p;
                    }
                }
                centers.add(farthest.loc);
            }
            for (int m = 0; m < centers.size(); ++m)
                clusters.add(new Cluster(m, d_capacities.get(m), centers.get(m)));
        }

        double distance(DataPoint p, Point3d center) {
            if (d_pathFinder != null) {
                Optional<Double> len = d_pathFinder.getPathLength(p.loc, center, p.radius, Double.POSITIVE_INFINITY, d_md);
                // unreachable centers are as far as can be
                return len.orElse(Double.POSITIVE_INFINITY);
            }
            return straightDistance(p.loc, center);
        }

        private double straightDistance(Point3d a, Point3d b) {
            double dx = a.x - b.x, dy = a.y - b.y, dz = (a.z - b.z) * d_heightMult;
            return Math.sqrt(dx * dx + dy * dy + dz * dz);
        }

        /** Assigns and moves centers until nothing changes (or maxIters rounds). */
        public void run(int maxIters) {
            for (int iter = 0; iter < maxIters; ++iter) {
                // Distances are recomputed every round because the centers moved.
                if (d_pathFinder != null)
                    d_pathFinder.updateClusteringDistancesParallel(points);
                else
                    points.forEach(DataPoint::updateDistances);
                boolean changed = assign();
                moveCenters();
                // Round 0 always counts as changed, since every point starts with no cluster. The
                // loop stops at the first later round in which no point changes cluster.
                if (!changed && iter > 0)
                    break;
            }
        }

        /** @return whether any point changed cluster */
        private boolean assign() {
            // Greedy assignment: all point–cluster pairs are sorted by distance, and each point
            // takes its nearest cluster that still has room. Capacities summing to at least the
            // number of points means every point is placed.
            record Pair(DataPoint p, Cluster c, double d) {}
            List<Pair> pairs = new ArrayList<>();
            for (DataPoint p : points)
                for (Cluster c : clusters)
                    pairs.add(new Pair(p, c, p.distances[c.index]));
            // List.sort is stable, so pairs at equal distance keep point order, then cluster
            // order.
            pairs.sort(Comparator.comparingDouble(Pair::d));
            List<Cluster> old = new ArrayList<>();
            for (DataPoint p : points)
                old.add(p.cluster);
            for (Cluster c : clusters)
                c.members.clear();
            Set<DataPoint> assigned = Collections.newSetFromMap(new java.util.IdentityHashMap<>());
            for (Pair pair : pairs) {
                // Pairs with infinite distance still count, so unreachable points are placed last,
                // in whatever room is left.
                if (assigned.contains(pair.p()) || pair.c().members.size() >= pair.c().capacity)
                    continue;
                pair.c().members.add(pair.p());
                pair.p().cluster = pair.c();
                assigned.add(pair.p());
            }
            boolean changed = false;
            for (int m = 0; m < points.size(); ++m)
                changed |= old.get(m) != points.get(m).cluster;
            return changed;
        }

        private void moveCenters() {
            for (Cluster c : clusters) {
                // An empty cluster keeps its old center.
                if (c.members.isEmpty())
                    continue;
                Point3d mean = new Point3d();
                for (DataPoint p : c.members)
                    mean.add(p.loc);
                mean.scale(1.0 / c.members.size());
                // the member nearest to the mean, so that the center is where occupants can be
                DataPoint nearest = null;
                double best = Double.POSITIVE_INFINITY;
                for (DataPoint p : c.members) {
                    double d = straightDistance(p.loc, mean);
                    // The strict comparison makes the first of several equally near members the
                    // center.
                    if (d < best) {
                        best = d;
                        nearest = p;
                    }
                }
                c.center = nearest.loc;
            }
        }
    }
}

/*
 * Imports occupant trajectories named by a Pathfinder-style properties file and turns them into
 * occupant sources. read loads the properties, finds the trajectory text file and builds one
 * transform from the offset, rotation, scale and optional Z override. Each trajectory line is
 * mapped through that transform and grouped by agent id. Each occupant goes to the first source
 * box that contains its first location, or to a final catch-all. Each non-empty group becomes an
 * OccSourceObj with spawn points, entry-time impulses and an average facing, and all of them are
 * returned in one composite.
 */
package merlin.actions.importgeom;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.value.ImpulseFunction1d;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.TeciProps;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.theUtil;

/**
 * This class contains the logic necessary to import occupant trajectory
 * data referenced from Pathfinder (.pfr) files.
 *
 */
public class ImportTraj implements IImporter {

    private static final Logger LOGGER = Logger.getLogger(ImportTraj.class.getSimpleName());

    /**
     * Keys read from the properties file; the second argument is the value returned when the key
     * is absent.
     */
    private static final TypedProp<Integer> Version = TypedProps.newProp("Version", 0);
    private static final TypedProp<String> AnimFile = TypedProps.newProp("AnimFile", "");
    private static final TypedProp<Double> TrajRot = TypedProps.newProp("TrajRot", 0d);
    private static final TypedProp<Double> TrajScale = TypedProps.newProp("TrajScale", 0d);
    private static final TypedProp<Double> TrajOffsetX = TypedProps.newProp("TrajOffsetX", 0d);
    private static final TypedProp<Double> TrajOffsetY = TypedProps.newProp("TrajOffsetY", 0d);
    private static final TypedProp<Double> TrajOffsetZ = TypedProps.newProp("TrajOffsetZ", 0d);
    private static final TypedProp<Double> TrajZOverride = TypedProps.newProp("TrajZOverride", Double.NaN);
    private static final TypedProp<Double> TrajFramerate = TypedProps.newProp("TrajFramerate", 16d);
    /**
     * Prefix for numbered source keys such as Source1 and Source2, read in order until one is
     * missing.
     */
    private static final String Source = "Source";

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters() {
        return new FileChooser.ExtensionFilter[]{FileFilters.EXT_FILTER_PFR};
    }

    @Override
    public void initDefaultOptions(MerlinData md, String ext, IPropertySet options) {
    }

    @Override
    public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options) {
        return true;
    }

    @Override
    public void update(MerlinData md, Events events, IPropertySet options) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options) {
        return null;
    }

    /**
     * Any failure inside the main block is logged and comes back as an IOException or an Error.
     * Only a file that yields at least one occupant produces a non-empty result.
     */
    @Override
    public IImporter.Result read(MerlinApp app, String fn, IPropertySet options)
            throws IOException, CancelledException {

        // read pfr file
        List<OccSourceObj> sources = new ArrayList<>();
        // The model supplies the first profile and first behavior below, so the options must carry
        // it.
        MerlinData md = options.get(ImportOptions.MD);
        try (BufferedInputStream pfrStream = new BufferedInputStream(new FileInputStream(fn))) {
            TeciProps props = new TeciProps();
            props.load(pfrStream);

            // get trajectories from pfr file
            String trajFilePath = props.get(AnimFile);

            // trim makes a value of only spaces count as missing.
            if (trajFilePath.trim().isEmpty()) {
                throw new IOException(Intl.intl("An animation file must be specified."));
            }

            // relative path, resolve against the pfr file's directory
            File trajFile = new File(trajFilePath);
            // The path is first tried as given, against the working directory; only a relative
            // path that isn't found there is retried next to the properties file.
            if (!trajFile.exists() && !trajFile.isAbsolute()) {
                trajFile = new File(new File(fn).getParentFile(), trajFilePath);
            }

            if (!trajFile.exists()) {
                throw new FileNotFoundException(trajFile.getAbsolutePath());
            }

            // unpack values from the trajectory properties file
            double rot = props.get(TrajRot);
            Vector3d offset = new Vector3d(props.get(TrajOffsetX), props.get(TrajOffsetY), props.get(TrajOffsetZ));
            double scale = props.getDouble(TrajScale);
            double zoverride = props.getDouble(TrajZOverride);

            // create transform matrix
            Matrix4d xform = Util.translateMat(offset.x, offset.y, offset.z);
            // Zeroing the third column removes the input z from every output coordinate, and m23
            // then replaces TrajOffsetZ, so every point lands at the override height.
            if (!Double.isNaN(zoverride)) {
                xform.m22 = 0d;
                xform.m12 = 0d;
                xform.m02 = 0d;
                xform.m23 = zoverride;
            }

            // Each point is scaled first, then rotated about +Z by rot degrees, then translated,
            // because the matrices are multiplied right to left.
            xform.mul(Util.rotMat(0d, 0d, 1d, Math.toRadians(rot)));
            xform.mul(Util.scaleMat(scale, scale, scale));

            // get info for any emission sources in the trajectory file
            List<SourceInfo> sourceInfos = new ArrayList<>();
            // An empty Source value is skipped but does not stop the scan. A missing key does stop
            // it, so keys after a gap in numbering are ignored.
            for (int m = 1; true; m++) {
                String sourceKey = Source + m;
                if (!props.containsKey(sourceKey)) {
                    break;
                }

                String sourceStr = props.get(TypedProps.newProp(sourceKey, ""));
                if (!sourceStr.isEmpty()) {
                    sourceInfos.add(parseSourceInfo(sourceStr));
                }
            }

            // create a big source for all occupants not in other sources
            sourceInfos.add(new SourceInfo(new AABox(), Color.BLUE));

            // determine how many occupant locations to keep as trajectory is parsed
            double framerate = props.get(TrajFramerate);
            // With a rate of 16 this gives round(8.0) = 8 locations. A rate of 5 gives round(2.5)
            // = 3, which is raised to 4.
            int maxLocs = Math.max((int) Math.round(framerate / 2), 4);   // about half a second of frames, min 4

            // create occupant behavior and profiles
            IUrn<OccProfile> profiles = new InfiniteUrn<>(md.profiles.flatten(OccProfile.class).iterator().next());
            // Both urns repeat one item, so every occupant gets the model's first profile and
            // first behavior. If the model has none, next throws and read fails.
            IUrn<Behavior> behaviors = new InfiniteUrn<>(md.behaviors.flatten(Behavior.class).iterator().next());

            // create an occ for each agent ID in the traj
            Map<Integer, OccInfo> occsEncountered = new HashMap<>();

            try (BufferedReader trajStream = new BufferedReader(new FileReader(trajFile))) {
                trajStream.lines().forEach((String line) -> {
                    // skip comment lines
                    if (line.trim().isEmpty() || line.trim().startsWith("#")) {
                        return;
                    }

                    // parse a loc
                    StringTokenizer toks = new StringTokenizer(line, " \t");
                    // The first token on each non-comment line is the agent id; blank lines are
                    // skipped above.
                    int aix = Integer.parseInt(toks.nextToken());
                    // Lines for an agent keep arriving after its cap is reached; they are dropped
                    // before the remaining tokens are parsed.
                    OccInfo oi = occsEncountered.computeIfAbsent(aix, i -> new OccInfo());      // get or create occ info object for this aix

                    // don't record locs if this occ is at the max limit
                    if (oi.locs.size() >= maxLocs) {
                        return;
                    }

                    // get the rest of the tokens for FID, X, Y, Z
                    long fid = Long.parseLong(toks.nextToken());
                    // A line with fewer than five tokens throws NoSuchElementException, and a bad
                    // number throws NumberFormatException; either one aborts the whole import.
                    double x = Double.parseDouble(toks.nextToken());
                    double y = Double.parseDouble(toks.nextToken());
                    double z = Double.parseDouble(toks.nextToken());

                    // Source boxes from the properties file are compared with transformed points,
                    // so they must be given in model coordinates.
                    Point3d loc = Util3D.xform(xform, new Point3d(x, y, z));
                    // record the first loc of this occupant and assign the occ to a source
                    if (oi.locs.isEmpty()) {
                        // Entry time comes from the frame id of the agent's first line in the
                        // file. For example, frame 40 at 16 frames per second gives 2.5 s.
                        oi.enterTime = fid / framerate;
                        oi.locs.add(loc);
                        // Sources are checked in key order, and the catch-all added last matches
                        // because its box is not valid. get therefore always finds a source, and
                        // overlapping boxes go to the lower-numbered source.
                        SourceInfo sourceInfo = sourceInfos.stream().filter(si -> !si.bounds.isValid() || si.bounds.contains(loc, 0.001)).findFirst().get();
                        sourceInfo.occs.put(aix, oi);
                    } else {
                        oi.locs.add(loc);
                    }
                }
                );

                // create occ sources
                for (SourceInfo si : sourceInfos) {
                    if (si.occs.isEmpty()) {
                        continue;
                    }

                    List<OccInfo> occs = new ArrayList<>(si.occs.values());
                    // Sorting by entry time keeps enterTimes ascending and keeps enterLocs in the
                    // same order, so spawn point i goes with time i.
                    Collections.sort(occs, (occ1, occ2) -> Double.compare(occ1.enterTime, occ2.enterTime));
                    List<UnitDouble> enterTimes = new ArrayList<>(occs.size());
                    List<Point3d> enterLocs = new ArrayList<>(occs.size());

                    int rotCount = 0;
                    Vector3d avgDir = new Vector3d();
                    for (OccInfo occ : occs) {
                        enterTimes.add(new UnitDouble(occ.enterTime, SI.SECOND));
                        enterLocs.add(occ.locs.get(0));

                        // get the direction (orientation) of movement between the first and last locations
                        // if we have enough data
                        if (occ.locs.size() > 1) {
                            // Only the first and last of the retained locations are used, so the
                            // direction covers about half a second of movement.
                            Point3d l1 = occ.locs.get(0);
                            Point3d l2 = occ.locs.get(occ.locs.size() - 1);
                            Vector3d dir = Util3D.vector(l1, l2);
                            // The direction is normalized in place, so each occupant counts
                            // equally in the average. A displacement shorter than 1e-9 is left out
                            // of both the sum and the count.
                            if (Util3D.safeNormalize(dir, 1e-9) != 0d) {
                                avgDir.add(dir);
                                rotCount++;
                            }
                        }
                    }

                    // calc an average direction
                    ICurve initOrient = null;
                    if (rotCount != 0) {
                        // If the unit vectors cancel out, for example two occupants walking in
                        // opposite directions, the mean can be near zero and the angle is then
                        // ill-defined.
                        avgDir.scale(1d / rotCount);
                        // The orientation is measured from +X about +Z. If no occupant moved,
                        // initOrient stays null and the property is not set.
                        double orient = Util3D.angle(GeomConstants.VEC3D_XPOS, avgDir, GeomConstants.VEC3D_ZPOS);
                        initOrient = new ConstantCurve(new UnitDouble(orient, SI.RADIAN));
                    }

                    // Only the catch-all reaches this branch; its empty box grows to enclose
                    // exactly the spawn points assigned to it.
                    if (!si.bounds.isValid()) {
                        enterLocs.stream().forEach((Point3d p) -> {
                            si.bounds.add(p);
                        });
                    }

                    // if bbox is flat, thicken it up so it looks good
                    AABox sourceBounds = si.bounds;
                    // A zero-height box, such as spawn points all at one floor level, is padded
                    // 0.25 on each side, so it becomes 0.5 tall.
                    if (theUtil.eq0(sourceBounds.getHeight(), 1e-6)) {
                        Point3d min = sourceBounds.getMin();
                        Point3d max = sourceBounds.getMax();
                        sourceBounds = new AABox(min.x, min.y, min.z - 0.25, max.x, max.y, max.z + 0.25);
                    }

                    // create the source and make sure it expands over time to match flow rate
                    String trajName = FilenameManager.splitFilename(new File(fn).getName())[0];
                    // The name is the file's base name plus the count of sources built so far, so
                    // run.pfr gives run0, run1 and so on, with skipped empty groups not counted.
                    String sourceName = String.format("%s%d", trajName, sources.size());
                    OccSourceObj occSource = new OccSourceObj(sourceName, sourceBounds);
                    occSource.set(OccSourceObj.PROP_ENFORCE_FLOWRATE, new InfiniteUrn<>(true));
                    occSource.set(OccSourceObj.PROP_SPAWN_LOCS, enterLocs);
                    occSource.set(OccSourceObj.PROP_PROFILE_DIST, profiles);
                    occSource.set(OccSourceObj.PROP_BEHAVIOR_DIST, behaviors);
                    occSource.set(OccSourceObj.PROP_FLOW_RATE, ImpulseFunction1d.toImpulseFunction(13, enterTimes));

                    if (initOrient != null) {
                        occSource.set(OccSourceObj.PROP_INIT_ORIENT, new EgressAgent.AgentValue<>(true, initOrient));
                    }

                    // done with source
                    sources.add(occSource);
                }
            }
        } catch (Throwable t) {
            // Runtime exceptions from parsing are wrapped in IOException, so callers only see the
            // declared exception types or an Error.
            TeciLogging.log(LOGGER, t);
            if (t instanceof IOException) {
                throw (IOException) t;
            }
            if (t instanceof Error) {
                throw (Error) t;
            }
            throw new IOException(t);
        }

        // The geometry part of the result is an empty composite. The occupant sources are paired
        // with the model's source collection they are meant to join.
        if (!sources.isEmpty()) {
            // output occ sources
            OccSourceObj.OccSourceComp comp = new OccSourceObj.OccSourceComp(new File(fn).getName());
            comp.addAll(sources);
            return new Result(new GeomComposite<>(""), new Pair<>(md.occSources, comp));
        } else {
            return Result.EMPTY;
        }
    }

    /**
     * Expects nine comma-separated numbers: min x, y and z, then max x, y and z, then red, green
     * and blue as floats from 0 to 1. A missing token throws NoSuchElementException, and a color
     * out of range throws IllegalArgumentException.
     */
    private static SourceInfo parseSourceInfo(String sourceStr) {
        // points for a bounds
        StringTokenizer toks = new StringTokenizer(sourceStr, ",");
        DoubleSupplier nextDbl = () -> Double.parseDouble(toks.nextToken());
        Supplier<Float> nextFlt = () -> Float.parseFloat(toks.nextToken());

        Point3d min = new Point3d(nextDbl.getAsDouble(), nextDbl.getAsDouble(), nextDbl.getAsDouble());
        Point3d max = new Point3d(nextDbl.getAsDouble(), nextDbl.getAsDouble(), nextDbl.getAsDouble());
        AABox bounds = new AABox(min, max);
        float r = nextFlt.get(), g = nextFlt.get(), b = nextFlt.get();
        Color color = new Color(r, g, b);
        return new SourceInfo(bounds, color);
    }

    /**
     * Only used internally. Stores the bounds and color of a source and the
     * occs that appear at this source.
     */
    private static class SourceInfo {

        public final AABox bounds;
        public final Color color;
        /**
         * Keys are agent ids from the trajectory file. Each value is the same OccInfo object that
         * read keeps, so locations added later are still visible here.
         */
        public final Map<Integer, OccInfo> occs = new HashMap<>();     // occ index, occ info

        public SourceInfo(AABox bounds, Color color) {
            this.bounds = bounds;
            this.color = color;
        }
    }

    /**
     * Only used internally. Stores the enter time and recorded locations
     * for an occ appearing at a source
     */
    private static class OccInfo {

        /**
         * Entry time in seconds, set once from the agent's first frame.
         */
        public double enterTime;
        /**
         * Transformed positions in file order, at most maxLocs long; element 0 is the spawn point.
         */
        public List<Point3d> locs = new ArrayList<>();
    }

    @Override
    public void cleanup(IPropertySet options) {
    }
}

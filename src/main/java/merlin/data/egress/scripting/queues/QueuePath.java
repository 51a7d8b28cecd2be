/*
 * Represents one queue path: an ordered group of QueuePathNode members that carries queue settings
 * (force-follow flag, occupant spacing distribution, restricted profiles, tags) and exposes them
 * through the PROP_TYPES property table. The node locations feed a cached geometry in
 * d_lastKnownGeom. updateGeom builds it from readObject and getGeom, and setGeom writes a geometry
 * back onto the nodes. d_numNodes is refreshed by doModify and readObject, and getGeom rebuilds
 * the cache only while that count matches the current member count. Undo works in two steps:
 * getRestoreObj records the cached geometry on the copy, and restoreFrom reapplies the settings
 * and then that geometry. Drawing emits an arrowed segment for each consecutive pair of nodes, and
 * egress path queries go to the first node.
 */
package merlin.data.egress.scripting.queues;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.IMerlinDispProps;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyLine;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class QueuePath extends GeomComposite<QueuePathNode> implements IQueueElement, IEgressObj, IDirectDependent<MerlinData> {
    static final long serialVersionUID = 1L;

    /**
     * Insertion-ordered, identity-based set created in the constructor. setTags replaces it as a
     * whole object rather than copying its contents.
     */
    private Set<Tag> d_tags;

    public static final DisplayProp<Boolean> FOLLOW_PATH = DisplayProps.build("QueuePath.FOLLOW_PATH", false, Intl.intl("Force Follow Path"), "")
            .attrMarkScenarioSupported().attrToProp();

    /**
     * The default is a constant 1 metre, the same value used for d_customSpacingAmt and in
     * readObject.
     */
    public static final DisplayProp<IDistributedVal<UnitDouble>> CUSTOM_SPACING = DisplayProps
            .<IDistributedVal<UnitDouble>>buildGeneric("QueuePath.CUSTOM_SPACING", IDistributedVal.class, new ConstantCurve(new UnitDouble(1.0, SI.METER)),
                    Intl.intl("Occupant Spacing"), "")
            .attrMarkScenarioSupported().attrToProp();

    /**
     * The six properties listed here are exactly the keys that setProperty and getProperty
     * recognise; getPropTypes returns this same set.
     */
    @SuppressWarnings("unchecked")
    public static final PropertyDefs<QueuePath> PROP_TYPES = new PropertyDefs<>(QueuePath.class, List.of(), NAME,
            MerlinData.VISIBILITY, FOLLOW_PATH, CUSTOM_SPACING, QueueObject.RESTRICTED_PROFILES, MerlinData.TAGS);

    private boolean d_forceFollowPath = false;

    private IDistributedVal<UnitDouble> d_customSpacingAmt = new ConstantCurve(new UnitDouble(1.0, SI.METER));

    /**
     * Declared as Object. getRestrictedProfiles casts it to ObjsFilter and the deprecated getter
     * casts it to Set, so only the getter matching the stored type succeeds.
     */
    @SkipDep
    private Object d_restrictedProfiles = new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet());

    /*
     * Cached geometry of the nodes, rebuilt by updateGeom(). It is transient, so it is not part of the serialized form of a
     * QueuePath.
     */
    private transient IGeom d_lastKnownGeom;

    /**
     * Set only on copies produced by getRestoreObj; restoreFrom reads it from the copy and clears
     * this object's own value.
     */
    private transient IGeom d_restorePointGeom;

    // Copy of the number of nodes we had at the last call to doModify()
    private transient int d_numNodes;

    static {
        // Registers a dependency callback tied to OccProfile objects for the restricted-profiles
        // property, then the standard tags dependency. This runs once per class load.
        PROP_TYPES.registerDependency(QueueObject.RESTRICTED_PROFILES,
                ObjsFilter.newDepCallback(QueueObject.RESTRICTED_PROFILES, OccProfile.class));
        TagsUtil.registerTagsDependency(PROP_TYPES);
    }

    public QueuePath(String name) {
        super(name);
        d_tags = new LinkedIdentityHashSet();
    }

    /**
     * After the default read, fields that come back null are reset to the same defaults used at
     * construction. The transient fields are then recomputed.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();

        // Support old models
        if (d_customSpacingAmt == null) {
            d_customSpacingAmt = new ConstantCurve(new UnitDouble(1.0, SI.METER));
        }

        if (d_restrictedProfiles == null) {
            d_restrictedProfiles = new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.emptySet());
        }

        if (d_tags == null) {
            d_tags = new LinkedIdentityHashSet();
        }

        // Without these two lines d_lastKnownGeom would stay null after loading, and getGeom could
        // wrap null if the count check failed.
        d_numNodes = getNodes().size();
        updateGeom();
    }

    @Override
    public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (obj == this) {
            return true;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a QueuePath.
        // comparedSet is passed into the nested comparisons of profiles, tags and members.
        if (obj == null || !obj.getClass().equals(getClass())) {
            return false;
        }
        QueuePath qp = (QueuePath) obj;
        return Objects.equals(getName(), qp.getName()) && d_forceFollowPath == qp.d_forceFollowPath
                && Objects.equals(d_customSpacingAmt, qp.d_customSpacingAmt)
                && theUtil.equal(d_restrictedProfiles, qp.d_restrictedProfiles, comparedSet)
                && theUtil.surrogateSetsEqual(getTags(), qp.getTags(), comparedSet)
                && theUtil.surrogateListsEqual(getMembers(), qp.getMembers(), comparedSet);
    }

    @Override
    public PropertyDefs<QueuePath> getAllLocalProperties() {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        return PROP_TYPES.props();
    }

    @SuppressWarnings("unchecked")
    public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
        setProperty((Object) prop, value);
    }

    /**
     * Each check is independent and there is no else, and a key that matches none of them is
     * silently ignored. The value is cast for its property, so a wrong type throws
     * ClassCastException, and null for a boolean property throws NullPointerException on unboxing.
     */
    public <T> void setProperty(Object property, T value) {
        if (property == NAME) {
            setName((String) value);
        }

        if (property == MerlinData.VISIBILITY) {
            setVisible((boolean) value);
        }

        if (property == FOLLOW_PATH) {
            setForceFollowPath((boolean) value);
        }

        if (property == CUSTOM_SPACING) {
            setCustomSpacingAmt((IDistributedVal<UnitDouble>) value);
        }

        if (property == QueueObject.RESTRICTED_PROFILES) {
            setRestrictedProfiles((ObjsFilter<OccProfile>) value);
        }

        if (property == MerlinData.TAGS) {
            setTags((Set<Tag>) value);
        }

    }

    /**
     * Any key not in PROP_TYPES yields NOT_SUPPORTED rather than null.
     */
    @Override
    public Object getProperty(Object property) {
        if (property == NAME) {
            return getName();
        }

        if (property == MerlinData.VISIBILITY) {
            return isVisible();
        }

        if (property == FOLLOW_PATH) {
            return isForceFollowPath();
        }

        if (property == CUSTOM_SPACING) {
            return getCustomSpacing();
        }

        if (property == QueueObject.RESTRICTED_PROFILES) {
            return getRestrictedProfiles();
        }

        if (property == MerlinData.TAGS) {
            return getTags();
        }

        return NOT_SUPPORTED;
    }

    public boolean isForceFollowPath() {
        return d_forceFollowPath;
    }

    /**
     * Fires changedEvt on every call, even when the value is unchanged; setCustomSpacingAmt and
     * setTags behave the same.
     */
    public void setForceFollowPath(boolean isForced) {
        d_forceFollowPath = isForced;
        changedEvt();
    }

    public IDistributedVal<UnitDouble> getCustomSpacing() {
        return d_customSpacingAmt;
    }

    public void setCustomSpacingAmt(IDistributedVal<UnitDouble> val) {
        d_customSpacingAmt = val;
        changedEvt();
    }

    public ObjsFilter<OccProfile> getRestrictedProfiles() {
        return (ObjsFilter<OccProfile>) d_restrictedProfiles;
    }

    /**
     * Throws ClassCastException when the field holds an ObjsFilter.
     */
    @Deprecated
    public Set<OccProfile> getLegacyRestrictedProfiles() {
        return (Set<OccProfile>) d_restrictedProfiles;
    }

    public List<String> getRestrictedProfiles_Strings() {
        return QueueObject.getRestrictedProfiles_Strings((MerlinData) getDomain(), getRestrictedProfiles());
    }

    /**
     * Skips the event when the new filter equals the current one; otherwise it fires a change
     * event naming this specific property.
     */
    public void setRestrictedProfiles(ObjsFilter<OccProfile> profs) {
        if (Objects.equals(d_restrictedProfiles, profs)) {
            return;
        }

        d_restrictedProfiles = profs;
        changedEvt(QueueObject.RESTRICTED_PROFILES);
    }

    public Set<Tag> getTags() {
        return d_tags;
    }

    public void setTags(Set<Tag> tags) {
        d_tags = tags;
        changedEvt();
    }

    /**
     * Stores the current cached geometry on the copy so that restoreFrom can later put the nodes
     * back where they were.
     */
    @SuppressWarnings("unchecked")
    @Override
    public QueuePath getRestoreObj() {
        QueuePath restorePoint = (QueuePath) super.getRestoreObj();
        restorePoint.d_restorePointGeom = restorePoint.d_lastKnownGeom;
        return restorePoint;
    }

    @Override
    public QueuePath clone() {
        return (QueuePath) super.clone();
    }

    /**
     * Non-QueuePath arguments are ignored. Updates are paused so that the several setters below
     * and the geometry change are processed together on resume. The geometry is applied last,
     * after super.restoreFrom has restored the members, so the vertices land on the restored
     * nodes.
     */
    @Override
    public void restoreFrom(Object obj) {
        if (!(obj instanceof QueuePath)) {
            return;
        }
        QueuePath qp = (QueuePath) obj;
        pauseUpdates();
        super.restoreFrom(obj);
        setRestrictedProfiles(qp.getRestrictedProfiles());
        setForceFollowPath(qp.isForceFollowPath());
        setCustomSpacingAmt(qp.getCustomSpacing());
        setVisible(qp.isVisible());
        setTags(qp.getTags());
        if (qp.d_restorePointGeom != null) {
            setGeom(qp.d_restorePointGeom);
        }
        d_restorePointGeom = null;
        resumeUpdates();
    }

    @Override
    public void setGeom(IGeomNode geom) {
        // Flattens the node hierarchy to a single local geometry before applying it.
        setGeom(geom.flatten().getLocalGeom());
    }

    /**
     * A PolyLine moves nodes only when its vertex count equals the node count, assigning vertex i
     * to the i-th node in iteration order. For example, 3 nodes and 3 vertices move all three,
     * while 4 vertices move none. A Point applies only to a single-node path; any other geometry
     * leaves the nodes unchanged.
     */
    public void setGeom(IGeom geom) {
        pauseUpdates();
        if (geom instanceof PolyLine) {
            PolyLine pLine = (PolyLine) geom;
            if (pLine.verts.length == getNodes().size()) {
                int ix = 0;
                for (QueuePathNode node : getNodes()) {
                    node.setLocationAndUpdateRoom(pLine.verts[ix++]);
                }
            }
        } else if (geom instanceof Point && getNodes().size() == 1) {
            Point p = (Point) geom;
            getNodes().iterator().next().setLocationAndUpdateRoom(p.loc);
        }
        resumeUpdates();
    }

    @Override
    public IGeomNode getGeom() {
        // When the counts differ, the previously cached geometry is returned unchanged.
        if (d_numNodes == getMembers(QueuePathNode.class).size()) {
            synchronized (this) {
                updateGeom();
            } // Ensure all nodes up to date.
        }
        return GeomNodeUtil.newNode(d_lastKnownGeom);
    }

    /**
     * With two or more nodes the cache becomes a PolyLine in member order, with one node a Point,
     * and with none EmptyGeom.
     */
    private void updateGeom() {
        if (getMembers(QueuePathNode.class).size() >= 2) {
            Point3d[] points = new Point3d[getMembers(QueuePathNode.class).size()];
            int ix = 0;
            for (QueuePathNode node : getMembers(QueuePathNode.class)) {
                points[ix++] = node.getLocation();
            }
            d_lastKnownGeom = new PolyLine(points);
        } else if (getMembers(QueuePathNode.class).size() == 1) {
            QueuePathNode node = getMembers(QueuePathNode.class).iterator().next();
            d_lastKnownGeom = new Point(node.getLocation());
        } else {
            d_lastKnownGeom = EmptyGeom.INSTANCE;
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void add(ICompElement obj) {
        // Elements rejected by s_filter (anything that is not a QueuePathNode) are dropped without
        // error.
        if (!getFilter().test(obj)) {
            return;
        }

        super.add(obj);
    }

    @Override
    public void addAll(Collection<? extends ICompElement> objs) {
        // Filters the batch to QueuePathNode before delegating, matching what add does per
        // element.
        super.addAll(theUtil.filter(objs, QueuePathNode.class));
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes() {
        return new Class[] { IEgressOccupiable.class };
    }

    @Override
    public Collection<? extends IEgressObj> getConnections() {
        return getMembers(IEgressObj.class);
    }

    @Override
    public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
        // Casts every member to QueuePathNode, relying on the filter having kept other types out.
        // Returns false when there are no members.
        for (ICompElement comp : getMembers()) {
            if (((QueuePathNode) comp).hasOpenSpots(type)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void disconnectFrom(IEgressObj conn) {
        // No-op for this concrete topo node.
    }

    @Override
    public void connectTo(IEgressObj conn) {
        // No-op for this concrete topo node.
    }

    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException {
        // No-op for this concrete topo node.
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        // No-op for this concrete topo node.
    }

    @Override
    public boolean updateTopo() {
        return true;
    }

    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p) {
        // Uses only the first node and requires at least one, since next() on an empty iterator
        // throws NoSuchElementException; astarGetSharedPt below has the same requirement.
        return ((QueuePathNode) getMembers().iterator().next()).astarProject(obj, p);
    }

    @Override
    public Point3d astarGetSharedPt(IEgressObj adj) {
        return ((QueuePathNode) getMembers().iterator().next()).astarGetSharedPt(adj);
    }

    /**
     * Returns empty unless the display props are IMerlinDispProps and there are at least two
     * nodes. n nodes give n-1 segments, for example 4 nodes give 3 arrows.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps dprops) {
        if (!(dprops instanceof IMerlinDispProps)) {
            return DisplayGeom.EMPTY;
        }
        IMerlinDispProps globalProps = (IMerlinDispProps) dprops;

        // Render a line segment along the path indicating the nodes.
        List<QueuePathNode> nodes = new ArrayList<>(getMembers(QueuePathNode.class));
        Collection<IGeom> geoms = new ArrayList<>();

        if (nodes.size() < 2) {
            return DisplayGeom.EMPTY;
        }

        // Collects one props entry per emitted geometry, added in the same order as the geometries
        // so the two stay paired.
        PropsBuilder propBuilder = new PropsBuilder();

        for (int i = 0; i < nodes.size() - 1; i++) {
            geoms.addAll(getGeomsForSegment(propBuilder, globalProps, nodes.get(i), nodes.get(i + 1)));
        }

        return new DisplayGeom(GeomNodeUtil.newNode(GeomUtil.group(geoms)), propBuilder.finalizeProps());
    }

    private Collection<IGeom> getGeomsForSegment(PropsBuilder drawProps, IMerlinDispProps globalProps, QueuePathNode node1,
            QueuePathNode node2) {
        Point3d p1 = node1.getLocation();
        Point3d p2 = node2.getLocation();

        //////
        // If the two nodes are in the same location, there is nothing to draw.
        //////
        if (p1.equals(p2)) {
            // Coincident nodes give a zero-length direction, so they are skipped instead of
            // building an arrow.
            return Collections.emptyList();
        }

        ////
        // Draws the segment as a line with an arrow head at the second node.
        ////
        List<IGeom> geoms = new ArrayList<>();
        // Arrow half-width and length, in the same units as the node locations.
        double arrowSize = 0.25d;
        Vector3d dir = Util3D.vectorN(p1, p2);
        Vector3d planeNormal = node2.getFaceNormal();
        // The cross product with the end node's face normal gives the sideways direction for the
        // arrow base. For example, p1=(0,0,0), p2=(1,0,0) and normal (0,0,1) give dir=(1,0,0) and
        // perpDir=(0,-1,0), so t1=(1,0,0), temp=(0.75,0,0), t2=(0.75,-0.25,0) and
        // t3=(0.75,0.25,0).
        Vector3d perpDir = Util3D.cross(dir, planeNormal);

        Point3d t1 = new Point3d(p2);
        Vector3d scaledPerpDir = Util3D.scale(perpDir, arrowSize);
        Point3d temp = Util3D.sub(p2, Util3D.scale(dir, arrowSize));
        Point3d t2 = Util3D.add(temp, scaledPerpDir);
        Point3d t3 = Util3D.sub(temp, scaledPerpDir);

        // The triangle and the line are both shifted 0.003 along z before drawing.
        TransformInfo ti = TransformUtil.translate(0, 0, 0.003).getInfo();

        Color c = Color.BLACK;
        float opacity = 1.0f;
        // Without a domain the arrow is opaque black; otherwise it takes the colour and opacity of
        // the parent, which is cast to QueueObject.
        if (getDomain() != null) {
            QueueObject parent = (QueueObject) ((MerlinData) getDomain()).hierarchy.getParent(this);
            c = parent.getColor();
            opacity = parent.getOpacity();
        }
        IPrimProps fprops = globalProps.getFaceProps(this, IMerlinDispProps.EgressType.QUEUE_PATH, null, c, opacity);
        IPrimProps deprops = globalProps.getEdgeProps(this, IMerlinDispProps.EgressType.QUEUE_PATH, c, opacity);

        // Face props go with the triangle and edge props with the line, each added immediately
        // after its geometry.
        Triangle t = new Triangle(t1, t2, t3).transform(ti, 0);
        geoms.add(t);
        drawProps.add(fprops);

        LineSeg line = new LineSeg(p1, p2).transform(ti, 0);
        geoms.add(line);
        drawProps.add(deprops);

        return geoms;
    }

    @Override
    public Composite<?> newGroup(String name) {
        // Returns null, consistent with canAddGroup returning false.
        return null;
    }

    /**
     * Shared by add and getFilter; it accepts only QueuePathNode elements.
     */
    private static final Predicate<ICompElement> s_filter = new TypeFilter(new Class[] { QueuePathNode.class });

    @Override
    public Predicate<ICompElement> getFilter() {
        return s_filter;
    }

    /**
     * A queue path is just a group of nodes in a certain order
     */
    @Override
    public boolean canAddGroup() {
        return false;
    }

    public Collection<QueuePathNode> getNodes() {
        return getMembers(QueuePathNode.class);
    }

    /**
     * Records the current number of nodes whenever this group is modified.
     */
    @Override
    protected void doModify() {
        d_numNodes = getNodes().size();
    }

    /**
     * Keeps every non-node item, plus each node whose parent path is not already in the input;
     * non-nodes come first in the result. For example, [pathA, nodeA1 (in pathA), nodeB1 (in
     * pathB)] becomes [pathA, nodeB1].
     */
    public static Collection<IMerlinGeomSrc> pruneQueueTransforms(MerlinData md, Collection<? extends IMerlinGeomSrc> unprunedCollection) {
        Collection<IMerlinGeomSrc> forSureKeep = unprunedCollection.stream().filter(obj -> !(obj instanceof QueuePathNode))
                .collect(Collectors.toList());
        Collection<QueuePathNode> nodes = unprunedCollection.stream().filter(obj -> (obj instanceof QueuePathNode))
                .map(obj -> (QueuePathNode) obj).collect(Collectors.toList());
        Collection<QueuePathNode> nodesToKeep = new ArrayList<>();

        for (QueuePathNode node : nodes) {
            if (!forSureKeep.contains(md.hierarchy.getParent(node))) {
                nodesToKeep.add(node);
            }
        }

        forSureKeep.addAll(nodesToKeep);

        return forSureKeep;
    }

    @Override
    public void takeDepSnapshot(DepList<MerlinData> deps) {
        // Delegates to the property table, so only dependencies registered in the static block are
        // captured.
        QueuePath.PROP_TYPES.takeDepSnapshot(this, deps);
    }
}

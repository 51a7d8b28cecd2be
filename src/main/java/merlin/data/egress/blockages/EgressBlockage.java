/*
 * Models an egress obstacle that carves holes out of the rooms it overlaps. Settings live in a
 * property set. setProperty clears dependent data, stores the value, then runs the BlkgProp
 * markChanges callback, which calls changedEvt with flags that cascade into cache clears and a
 * topology-dirty event. The search geometry is either set explicitly or derived from imported CAD
 * geometry as an extruded convex hull. updateTopo uses that geometry's bounds to find nearby rooms
 * and caches each room's carved faces and edges. getGeom packs room, search and CAD nodes into a
 * BlockageGeom that drives display, picking and manipulation handles.
 */
package merlin.data.egress.blockages;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.SimParams;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.EgressModelGeom;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.data.material.Material;
import merlin.data.property.CompositeProps;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.IFormatValue;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinDispProps;
import merlin.io.inferno.InfernoGeom;
import merlin.io.inferno.InfernoType;
import merlin.unitsystem.MerlinUnitType;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.Unit;

import thunderheadeng.delaunay.Mesh;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.EmptyGeom;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.node.AGeomNode;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.MirrorXform;
import thunderheadeng.geometry.objs.transform.RotateXform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.geometry.objs.transform.TranslateXform;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.IPickable;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.SoftCachedValue;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.theUtil;

/**
 * An obstacle's effect is achieved by "carving out" a hole in all intersecting
 * rooms.
 */
public class EgressBlockage extends NamedMerlinObj implements Serializable, IEgressObj, IDirectDependent<MerlinData>
{
    static final long serialVersionUID = 1;
    private static final Logger LOGGER = Logger.getLogger(EgressBlockage.class.getSimpleName());

    /**
     * Switching into or out of CAD_GEOM only changes the search geometry when it is linked to the
     * CAD, so only that case clears the geometry caches and search model and marks topology dirty.
     * The linked search cache itself is cleared in setProperty when leaving CAD_GEOM.
     */
    public static final BlkgProp<DisplayType> DISPLAY_TYPE = build("EgressBlockage.DISPLAY_TYPE", DisplayType.class, DisplayType.SIMPLE, Intl.intl("Results display"), Intl.intl("Controls the appearance of the obstacle in Results."), (blkg, oldVal, newVal) ->
    {
        if (blkg.getLinkCadGeomToSearch() && (newVal == DisplayType.CAD_GEOM || oldVal == DisplayType.CAD_GEOM))
        {
            blkg.changedEvt(true, true, true, false);
        }
    }).attrFormatValue(type -> type.name).attrMarkScenarioSupported().attrToProp();

    /**
     * Shared with IEgressOccupiable, so both report the same key. Values are restricted by
     * ALLOWED_SPEED_MOD_TYPES through getProperty.
     */
    public static final DisplayProp<SpeedModifier> SPEED_MODIFIER = IEgressOccupiable.SPEED_MODIFIER;

    public static final DisplayProp<Boolean> PREVENT_OCC_PLACEMENT = DisplayProps.build("EgressBlockage.PREVENT_OCC_PLACEMENT", true, Intl.intl("Prevent Occupant Placement"), Intl.intl("Whether the obstacle should prevent new occupants from being created inside of it.")).attrMarkScenarioSupported().attrToProp();

    /**
     * Replacing the CAD geometry always passes true as the last changedEvt flag. The cascade in
     * changedEvt therefore also clears the search model and marks topology dirty, whatever
     * searchGeomDirty is.
     */
    public static final BlkgProp<DisplayGeom> CAD_GEOM = build("EgressBlockage.CAD_GEOM", DisplayGeom.class, DisplayGeom.EMPTY, Intl.intl("Imported geometry"), "", (blkg, oldVal, newVal) ->
    {
        boolean searchGeomDirty = blkg.isSearchGeomCalculated();
        blkg.changedEvt(true, searchGeomDirty, searchGeomDirty, true);
    }).attrFormatValue(dg -> Intl.intl("Imported Geometry")).attrMarkScenarioSupported().attrToProp();

    /**
     * The flag only has an effect while the display type is CAD_GEOM. Toggling it there swaps
     * between explicit and derived search geometry, so every cache is regenerated.
     */
    public static final BlkgProp<Boolean> LINK_CAD_GEOM_TO_SEARCH = build("EgressBlockage.LINK_CAD_GEOM_TO_SEARCH", Boolean.class, true, Intl.intl("Link shape to CAD geometry"), "<html>" + Intl.intl("If checked, the shape of the obstacle is defined by the CAD geometry.<br>If unchecked, the shape of the obstacle must be defined explicitly."), (blkg, oldVal, newVal) ->
    {
        if (blkg.getDisplayType() == DisplayType.CAD_GEOM)
        {
            blkg.changedEvt(true, true, true, true);
        }
    }).attrFormatValue(b -> b ? Intl.intl("Yes") : Intl.intl("No")).attrMarkScenarioSupported().attrToProp();

    /**
     * Extra depth added below the bottom of the CAD geometry when the linked search prism is
     * extruded in getLinkedSearchGeom. The default is 6 feet.
     */
    public static final BlkgProp<UnitDouble> CAD_HEAD_HEIGHT = build("EgressBlockage.CAD_HEAD_HEIGHT", UnitDouble.class, new UnitDouble(6, NonSI.FOOT), "", "", (blkg, oldVal, newVal) ->
    {
        boolean searchGeomDirty = blkg.isSearchGeomCalculated();
        blkg.changedEvt(true, searchGeomDirty, searchGeomDirty, true);
    }).attrFormatValue(h -> Global.format(h, new MerlinUnitType(0).getUnit())).attrToProp();

    /**
     * Properties offered in every display type. The three sets below extend it, and getPropTypes
     * picks one of them by display type.
     */
    private static final Set<Object> SHARED_PROPS = Sets.fromArrayLHS(NamedMerlinObj.NAME, MerlinData.TAGS, MerlinData.VISIBILITY, DISPLAY_TYPE, SPEED_MODIFIER, PREVENT_OCC_PLACEMENT, SpeedModifier.PROP_TYPE_FILTER, CAD_GEOM, LINK_CAD_GEOM_TO_SEARCH, CAD_HEAD_HEIGHT);
    public static final Set<Object> SIMPLE_GEOM_PROPS = Sets.appendLHS(SHARED_PROPS, MerlinData.COLOR, MerlinData.MATERIAL, MerlinData.OPACITY);
    public static final Set<Object> NO_GEOM_PROPS = new LinkedHashSet<>(SHARED_PROPS);
    /**
     * Built with Collectors.toSet, so unlike the two LinkedHashSet-based sets it carries no
     * iteration-order guarantee.
     */
    public static final Set<Object> CAD_GEOM_PROPS = Stream.concat(SHARED_PROPS.stream(), GeomUtil.CAD_GEOM_PROPS.stream()).collect(Collectors.toSet());
    /**
     * Holds the definitions for the union of all three property sets, so every property a display
     * type can expose is registered once.
     */
    public static final PropertyDefs<EgressBlockage> PROPS = new PropertyDefs<>(EgressBlockage.class, List.of(), new Stream[] { SIMPLE_GEOM_PROPS.stream(), NO_GEOM_PROPS.stream(), CAD_GEOM_PROPS.stream() });
    static
    {
        // Registers the material and tags dependencies, and groups the display-related props into
        // one composite property stored in PROPS.
        PROPS.markWrapperProps(DISPLAY_TYPE, CAD_GEOM, CAD_HEAD_HEIGHT, LINK_CAD_GEOM_TO_SEARCH);
        PROPS.registerDependency(MerlinData.MATERIAL, GeomUtil.newMatDependency());
        TagsUtil.registerTagsDependency(PROPS);

        CompositeProps.build(DISPLAY_TYPE, CAD_GEOM, LINK_CAD_GEOM_TO_SEARCH, MerlinData.COLOR, MerlinData.MATERIAL, MerlinData.OPACITY).attrMarkScenarioSupported().attrStoreIn(PROPS);
    }

    private boolean getLinkCadGeomToSearch()
    {
        return getProp(LINK_CAD_GEOM_TO_SEARCH).get();
    }

    /**
     * Chooses both the property set returned by getPropTypes and which geometry getDisplayGeom
     * draws beyond the carved room faces.
     */
    public enum DisplayType
    {
        NONE(                Intl.intl("None"),      Intl.intl("The obstacle will not be displayed in Results.")),
        SIMPLE(              Intl.intl("Simple"),    Intl.intl("The obstacle will be displayed in Results as a polygon extruded up from the nav mesh.")),
        CAD_GEOM(            Intl.intl("Imported"),  Intl.intl("The obstacle will display imported CAD geometry in Results."));
        public final String name, desc;
        DisplayType(String name, String desc) { this.name = name; this.desc = desc; }
    }

    /**
     * Every speed modifier type except CONSTANT. getProperty hands it out as the
     * SpeedModifier.PROP_TYPE_FILTER value.
     */
    public static final Predicate<SpeedModifier.Type> ALLOWED_SPEED_MOD_TYPES = Filters.reject(SpeedModifier.Type.CONSTANT);
    /**
     * A unitless FACTOR of constant 0. convertLegacyFactor also falls back to it when the state
     * variant yields no entries.
     */
    public static final SpeedModifier DEFAULT_SPEED_MOD = new SpeedModifier(SpeedModifier.Type.FACTOR, new ConstVariant<>(new UnitDouble(0, Unit.ONE)));
    /**
     * Set by the constructor and restored whenever the display type leaves SIMPLE.
     */
    public static final Opacity DEFAULT_OPACITY = new Opacity(0.5f);

    /**
     * Values are written with setIfNotDefault in setProperty and read back through d_props.get.
     */
    private PropertySet d_props = new PropertySet();

    // Search geometry set explicitly when it is not linked to the CAD geometry
    private IGeomNode d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;
    /**
     * Derived prism built by getLinkedSearchGeom. It is cleared by changedEvt, by setProperty when
     * leaving CAD_GEOM or unlinking, and seeded directly by setGeom after a transform.
     */
    private CachedValue<IGeomNode> d_linkedSearchGeom = new CachedValue<>();
    /**
     * Maps each intersected room, compared by identity and kept in insertion order, to its grouped
     * carved faces (v1) and edges (v2). It is transient, so writeTopology and readTopology carry
     * it instead.
     */
    @SkipDep
    private transient Map<EgressRoom, Pair<IGeom, IGeom>> d_roomGeom = new LinkedIdentityHashMap<>();
    /**
     * The BlockageGeom assembled by getGeom. Cleared whenever changedEvt is called with
     * geomChanged.
     */
    private CachedValue<BlockageGeom> d_cachedGeom = new CachedValue<>();
    /**
     * The NMT model that getSearchModel builds lazily from the current search geometry. Cleared by
     * changedEvt when regenSearchModel ends up true.
     */
    private SoftCachedValue<Model> d_searchModel = new SoftCachedValue<>();
    /**
     * Kept outside d_props. getProperty and setProperty route VISIBILITY here rather than to the
     * property set.
     */
    private boolean d_visible = true;

    /**
     * Material is stored as a one-element array holding null, which getSimpleDisplayMaterial and
     * getRoomFaceProps index at [0].
     */
    public EgressBlockage(String name)
    {
        super(name);
        setProp(SPEED_MODIFIER, DEFAULT_SPEED_MOD);
        setProp(MerlinData.MATERIAL, new IMaterial[] {null});
        setProp(MerlinData.OPACITY, DEFAULT_OPACITY);
    }

    /**
     * Field initializers do not run during deserialization, so the transient d_roomGeom needs an
     * empty map here. The other fields get fresh defaults that defaultReadObject then overwrites
     * with any serialized state.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        d_cachedGeom = new CachedValue<>();
        d_linkedSearchGeom = new CachedValue<>();
        d_roomGeom = new LinkedIdentityHashMap<>();
        d_searchModel = new SoftCachedValue<>();
        d_setSearchGeom = GeomNodeUtil.EMPTY_NODE;

        in.defaultReadObject();
    }

    /**
     * Turns a boolean state variant into a FACTOR variant with one entry per discrete time. For
     * example, speedFactor 0.2 with entries (t0, true) and (t1, false) gives (t0, 0.2) and (t1,
     * 1.0). No entries gives DEFAULT_SPEED_MOD.
     */
    public static SpeedModifier convertLegacyFactor(double speedFactor, IVariant<Boolean> state)
    {
        List<DiscreteVariant.Entry<UnitDouble>> speedFactors = new ArrayList<>();
        for (DiscreteVariant.Entry<Boolean> bEntry : VariantUtil.getDiscreteValues(state, true))
        {
            boolean blocking = bEntry.val;
            speedFactors.add(new DiscreteVariant.Entry<>(bEntry.t, new UnitDouble(blocking ? speedFactor :  1.0, Unit.ONE)));
        }
        return speedFactors.isEmpty() ? DEFAULT_SPEED_MOD : new SpeedModifier(SpeedModifier.Type.FACTOR, VariantUtil.newVariant(speedFactors));
    }

    /**
     * Adopts the snapshot's caches, search geometry and properties by reference, leaving
     * d_roomGeom and d_visible as they are. Non-blockage arguments are ignored.
     */
    @Override
    public void restoreFrom(Object obj)
    {
        if (!(obj instanceof EgressBlockage)) return;
        EgressBlockage blockage = (EgressBlockage) obj;

        // Batches the events fired below into the resumeUpdates call.
        pauseUpdates();

        d_cachedGeom = blockage.d_cachedGeom;
        d_searchModel = blockage.d_searchModel;
        d_setSearchGeom = blockage.d_setSearchGeom;
        d_linkedSearchGeom = blockage.d_linkedSearchGeom;
        d_props = blockage.d_props;
        // Only regenTopo is set, so topology is marked dirty while the adopted caches are kept.
        changedEvt(false, true, false, false);

        resumeUpdates();
    }

    /**
     * Snapshot for restoreFrom, which takes over the clone's fields directly.
     */
    @Override
    public Object getRestoreObj()
    {
        return clone();
    }

    @Override
    public EgressBlockage clone()
    {
        // Each cache, the property set and the room map get their own copy below, so clearing or
        // refilling them on one object does not touch the other. Rooms and their geometry pairs
        // stay shared.
        EgressBlockage clone = (EgressBlockage)super.clone();
        clone.d_roomGeom = new LinkedIdentityHashMap<>(d_roomGeom);
        clone.d_cachedGeom = d_cachedGeom.clone();
        clone.d_searchModel = d_searchModel.clone();
        clone.d_linkedSearchGeom = d_linkedSearchGeom.clone();
        clone.d_props = d_props.clone();
        return clone;
    }

    public DisplayType getDisplayType()
    {
        return d_props.get(DISPLAY_TYPE);
    }

    @Override
    public boolean isVisible()
    {
        return d_visible;
    }

    @Override
    public void setVisible(boolean visible)
    {
        if (d_visible == visible) return;
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    public void setSpeedModifier(SpeedModifier smod)
    {
        setProp(SPEED_MODIFIER, smod);
    }

    /**
     * Returns null when no speed modifier is present.
     */
    public SpeedModifier getSpeedModifier()
    {
        return getProp(SPEED_MODIFIER).orElse(null);
    }

    public boolean getPreventOccPlacement()
    {
        return d_props.get(PREVENT_OCC_PLACEMENT);
    }

    /**
     * Returns the first element of the material array, and only in SIMPLE mode. Other display
     * types give null.
     */
    public Material getSimpleDisplayMaterial()
    {
        if (getDisplayType() == DisplayType.SIMPLE)
        {
            return (Material) getProp(MerlinData.MATERIAL).map(mats -> mats[0]).orElse(null);
        }

        return null;
    }

    @Override
    public PropertyDefs<? extends ICompElement> getAllLocalProperties()
    {
        return PROPS;
    }

    /**
     * The options argument is ignored. The result depends only on the current display type.
     */
    @Override
    public Set<Object> getPropTypes(int options)
    {
        Set set;
        switch (d_props.get(DISPLAY_TYPE))
        {
            case NONE:          set = NO_GEOM_PROPS; break;
            case SIMPLE:        set = SIMPLE_GEOM_PROPS; break;
            case CAD_GEOM:      set = CAD_GEOM_PROPS; break;
            default: assert false; set = Set.of();
        }
        return set;
    }

    /**
     * The order of checks matters. The type filter, name and visibility are answered before the
     * property sets. CAD display props come from the stored DisplayGeom only in CAD_GEOM mode.
     * Anything outside the current set returns NOT_SUPPORTED.
     */
    @Override
    public Object getProperty(Object property)
    {
        if (property == SpeedModifier.PROP_TYPE_FILTER)
        {
            return ALLOWED_SPEED_MOD_TYPES;
        }
        else if (property == NAME)
        {
            return getName();
        }
        else if (property == MerlinData.VISIBILITY)
        {
            return isVisible();
        }
        else if (GeomUtil.CAD_GEOM_PROPS.contains(property) && getDisplayType() == DisplayType.CAD_GEOM)
        {
            DisplayGeom dg = getProp(CAD_GEOM).get();
            Optional<Nullable<Object>> result = GeomUtil.getCadGeomProp(dg.node, dg.props, (IPropertySet.Prop<Object>)property);
            // An empty Optional means the CAD geometry does not support the prop. A present
            // Nullable can still hold null, and that null is returned as-is.
            return result.isPresent() ? result.get().val : NOT_SUPPORTED;
        }
        else if (property instanceof IPropertySet.Prop && getPropTypes(0).contains(property))
        {
            return d_props.get((IPropertySet.Prop<?>)property);
        }
        else
        {
            return NOT_SUPPORTED;
        }
    }

    /**
     * Routes the same way as getProperty. A Prop outside the current display type's set is
     * silently ignored.
     */
    @Override
    public <T> void setProperty(Object property, T value)
    {
        if (property == NAME)
        {
            setName((String) value);
        }
        else if (property == MerlinData.VISIBILITY)
        {
            setVisible((Boolean)value);
        }
        else if (GeomUtil.CAD_GEOM_PROPS.contains(property) && getDisplayType() == DisplayType.CAD_GEOM)
        {
            DisplayGeom dg = getProp(CAD_GEOM).get();
            // CAD display props live inside the DisplayGeom, so changing one yields a new
            // DisplayGeom that is stored back under CAD_GEOM.
            dg = GeomUtil.setCadGeomProp(dg.node, dg.props, property, value);
            setProp(CAD_GEOM, dg);
        }
        else if (property instanceof IPropertySet.Prop && getPropTypes(0).contains(property))
        {
            IPropertySet.Prop<? super T> prop = (IPropertySet.Prop<? super T>) property;
            // The nested setProp and changedEvt calls below fire inside this pause and are
            // released together by resumeUpdates.
            pauseUpdates();
            T prevVal = (T) d_props.get(prop);
            // An equal value skips all side effects, including the markChanges callback.
            if (!Objects.equals(prevVal, value))
            {
                if (prop == DISPLAY_TYPE)
                {
                    // Clear out unnecessary data
                    DisplayType dtype = (DisplayType)value;
                    // d_props still holds the old type here, so ensureValidSetSearchGeom still
                    // sees CAD_GEOM and copies the linked prism into the explicit search geometry.
                    // The shape therefore survives the switch before the CAD geometry is reset.
                    if (dtype != DisplayType.CAD_GEOM)
                    {
                        ensureValidSetSearchGeom();
                        setProp(CAD_GEOM, CAD_GEOM.defVal);
                        d_linkedSearchGeom.clear();
                    }
                    // Appearance props only apply in SIMPLE mode, so they go back to defaults
                    // (null material, default colour, 0.5 opacity) when leaving it.
                    if (dtype != DisplayType.SIMPLE)
                    {
                        setProp(MerlinData.MATERIAL, new IMaterial[] {null});
                        setProp(MerlinData.COLOR, MerlinData.COLOR.defVal);
                        setProp(MerlinData.OPACITY, DEFAULT_OPACITY);
                    }
                    // getPropTypes will now return a different set, so listeners are told to
                    // refresh the supported properties.
                    changedEvt(MerlinData.SUPPORTED_PROPS_CHANGED);
                }
                else if (prop == LINK_CAD_GEOM_TO_SEARCH)
                {
                    // Before the link flag changes in CAD mode, any linked shape is captured as
                    // the explicit search geometry when none is set, so unlinking keeps the
                    // current footprint.
                    if (getDisplayType() == DisplayType.CAD_GEOM)
                    {
                        ensureValidSetSearchGeom();
                    }
                    if (!(boolean)value)
                    {
                        d_linkedSearchGeom.clear();
                    }
                }
                // Stored only after the branches above, which rely on reading the previous value
                // through getDisplayType and isSearchGeomCalculated.
                d_props.setIfNotDefault(prop, value);
                changedEvt(prop);
                // The callback runs last with the old and new values. DISPLAY_TYPE's callback, for
                // instance, needs both to detect a move into or out of CAD_GEOM.
                if (property instanceof BlkgProp)
                {
                    ((BlkgProp)property).markChanges.accept(this, prevVal, value);
                }
            }
            resumeUpdates();
        }
    }

    /**
     * Only fills an empty explicit search geometry, found by identity against EMPTY_NODE, and only
     * in CAD_GEOM mode. An explicitly set shape is never overwritten.
     */
    private void ensureValidSetSearchGeom()
    {
        if (d_setSearchGeom == GeomNodeUtil.EMPTY_NODE && getDisplayType() == DisplayType.CAD_GEOM)
        {
            d_setSearchGeom = getLinkedSearchGeom();
        }
    }

    private static int getNumFaces(IGeomNode node)
    {
        return node.getNumPrims(1);
    }

    private static int getNumEdges(IGeomNode node)
    {
        return node.getNumPrims(2);
    }

    /**
     * With Merlin display props, each of the three children is made pickable separately. Otherwise
     * the whole cached BlockageGeom is made pickable in one call.
     */
    @Override
    public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress)
    {
        boolean isWireframe = dispProps.isWireframe(this);
        if (dispProps instanceof IMerlinDispProps)
        {
            BlockageGeom bgeom = getDisplayBaseGeom((IMerlinDispProps) dispProps, true, validateProgress);
            return new DisplayGeom(bgeom, IPickable.DEF_PROPS);
        }
        else
        {
            return new DisplayGeom(getGeom().getPickable(validateProgress, isWireframe), IPickable.DEF_PROPS);
        }
    }

    /**
     * A calculated search geometry is hidden unless SHOW_CAD_SEARCH is enabled, and is then also
     * marked non-manipulatable. Explicit search geometry is always kept.
     */
    private BlockageGeom getDisplayBaseGeom(IMerlinDispProps mprops, boolean pickable, Runnable validateProgress)
    {
        BlockageGeom bgeom = getGeom();
        if (isSearchGeomCalculated() && !mprops.getBlockageOptions().contains(IMerlinDispProps.BlockageOptions.SHOW_CAD_SEARCH))
        {
            bgeom = new BlockageGeom(bgeom.room, GeomNodeUtil.EMPTY_NODE, bgeom.cad, false);
        }
        if (pickable)
        {
            boolean wireframe = mprops.isWireframe(this);
            bgeom = new BlockageGeom(bgeom.room.getPickable(validateProgress, wireframe), bgeom.search.getPickable(validateProgress, wireframe), bgeom.cad.getPickable(validateProgress, wireframe), bgeom.searchGeomManipulatable);
        }
        return bgeom;
    }

    /**
     * Props are added in the same order as the BlockageGeom prims: room faces, room edges, search
     * faces, then CAD prims. Each PropsBuilder range therefore lines up with its primitives.
     * Non-Merlin display props get an empty geometry.
     */
    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        if (!(props instanceof IMerlinDispProps)) return DisplayGeom.EMPTY;
        IMerlinDispProps mprops = (IMerlinDispProps) props;

        DisplayType dtype = getDisplayType();
        BlockageGeom bgeom = getDisplayBaseGeom(mprops, false, () -> {});

        PropsBuilder dprops = new PropsBuilder();

        // Add room display goem props
        int numFaces = getNumFaces(bgeom.room);
        int numEdges = getNumEdges(bgeom.room);
        dprops.add(getRoomFaceProps(mprops), numFaces);
        dprops.add(mprops.getEdgeProps(this, IMerlinDispProps.EgressType.BLOCKAGE, null, 1.0f), numEdges);

        // Calculated search geometry
        int numSearchFaces = getNumFaces(bgeom.search);
        // Search faces are drawn at a fixed 0.3 opacity. They take the SIMPLE colour when in that
        // mode, otherwise a null colour left to the display props.
        if (numSearchFaces != 0)
        {
            float searchOpacity = 0.3f;
            Color searchColor = null;
            if (dtype == DisplayType.SIMPLE)
            {
                searchColor = getNullableProp(MerlinData.COLOR).get().val;
            }
            dprops.add(mprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE_SEARCH, null, searchColor, searchOpacity), numSearchFaces);
        }

        // CAD_GEOM display type
        if (dtype == DisplayType.CAD_GEOM)
        {
            DisplayGeom dg = getProp(CAD_GEOM).get();
            // The CAD geometry's own props cover all of its prims, so it keeps its imported
            // appearance.
            dprops.add(dg.props, dg.node.getNumPrims(7));
        }

        IPropsSrc finalProps = dprops.finalizeProps();
        IGeomNode geom = GeomUtil.finalizeTexCoords(bgeom, finalProps);
        return new DisplayGeom(geom, finalProps);
    }

    /**
     * Only SIMPLE mode uses the stored material, colour and opacity. Other modes pass null, null
     * and full opacity to the display props.
     */
    public IPrimProps getRoomFaceProps(IMerlinDispProps mprops)
    {
        Material mat = null;
        Color color = null;
        float opacity = 1;
        if (getDisplayType() == DisplayType.SIMPLE)
        {
            mat = (Material) getProp(MerlinData.MATERIAL).get()[0];
            color = getNullableProp(MerlinData.COLOR).get().val;
            opacity = getProp(MerlinData.OPACITY).get().getValue();
        }
        return mprops.getFaceProps(this, IMerlinDispProps.EgressType.BLOCKAGE, mat, color, opacity);
    }

    public boolean isSearchGeomSettable()
    {
        return !isSearchGeomCalculated();
    }

    /**
     * True only in CAD_GEOM mode with the link flag on. In that case getSearchGeom returns the
     * derived prism and setSearchGeom does nothing.
     */
    public boolean isSearchGeomCalculated()
    {
        return getDisplayType() == DisplayType.CAD_GEOM && getProp(LINK_CAD_GEOM_TO_SEARCH).get();
    }

    /**
     * Accepts transforms after which the transformed linked prism still equals a freshly derived
     * one, so setGeom can skip regeneration. These are translations, rotations about z, mirrors
     * whose plane has zero z component, and scales with non-zero x and y and z equal to 1. A z
     * scale is rejected because it would also scale the head-height depth. The decomposed
     * transform list is tested first, then the matrix.
     */
    private static final IDOF LINKED_SEARCH_GEOM_IDOF
    = new IDOF()
    {
        @Override
        public boolean accept(TransformInfo ti)
        {
            if (ti.isIdentity()) return true;

            Predicate<TranslateXform> ttest = Predicates.alwaysTrue();
            Predicate<RotateXform> rtest = r -> thunderheadeng.geometry.objs.GeomUtil.isZRotation(r, 1e-9);
            Predicate<ScaleXform> stest = s -> !theUtil.eq0(s.x, 1e-6) && !theUtil.eq0(s.y, 1e-6) && theUtil.eq(s.z, 1, 1e-9);
            Predicate<MirrorXform> mtest = mir -> theUtil.eq0(mir.plane.z, 1e-9); // Only allow in-plane mirrors
            return thunderheadeng.geometry.objs.GeomUtil.testTransforms(ti.xform, ttest, mtest, rtest, stest, o -> o.isIdentity()) ||
                thunderheadeng.geometry.objs.GeomUtil.testTransforms(ti.getMatrix(), ttest, rtest, stest);
        }

        @Override public String toString() { return "EgressBlock.LINKED_SEARCH_GEOM_IDOF"; }

        public void describeRules(Set<String> rules) { }
    };

    /**
     * Builds the linked search prism from the flattened CAD geometry. Points from triangulated
     * faces, line segments and standalone points are projected to the plane, rounded to 3 decimals
     * and de-duplicated, while the z range is tracked. The convex hull is placed at the top z and
     * extruded down. Empty input or a hull with fewer than 3 points (all collinear) gives
     * EMPTY_NODE.
     */
    private IGeomNode getLinkedSearchGeom()
    {
        return d_linkedSearchGeom.get(() ->
        {
            if (!isSearchGeomCalculated())
            {
                return GeomNodeUtil.EMPTY_NODE;
            }

            // Collect the footprint points and the z range of the CAD geometry
            Mesh dmesh = new Mesh();
            IGeomNode cad = getProp(CAD_GEOM).get().node.flatten();
            double[] zrange = new double[] { Double.MAX_VALUE, -Double.MAX_VALUE};
            Set<Point2d> closedPoints = new HashSet<>(); //Hashset discards identical points
            Consumer<Point3d> addPoint = p ->
            {
                zrange[0] = Math.min(zrange[0], p.z);
                zrange[1] = Math.max(zrange[1], p.z);
                Point2d p2d = Util2D.round(new Point2d(p.x, p.y), 3); // Round to help reject similar points
                if (closedPoints.add(p2d))
                {
                    dmesh.addPoint(p2d.x, p2d.y);
                }
            };
            // Conversion tolerances come from the domain's simulation parameters. A blockage not
            // yet attached to a domain uses 1e-6.
            double faceTol = getDomain() != null ? ((MerlinData)getDomain()).simParams.get(SimParams.FACE_ERROR) : 1e-6;
            double edgeTol = getDomain() != null ? ((MerlinData)getDomain()).simParams.get(SimParams.EDGE_ERROR) : 1e-6;
            List<Triangle> tris = thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(faceTol, cad.getLocalGeom());
            for (Triangle tri : tris)
            {
                for (int m=0; m<3; m++)
                {
                    addPoint.accept(tri.getPoint(m));
                }
            }
            List<LineSeg> lineSegs = thunderheadeng.geometry.objs.GeomUtil.convertToLineSegs(edgeTol, cad.getLocalGeom());
            for (LineSeg ls : lineSegs)
            {
                addPoint.accept(ls.p1);
                addPoint.accept(ls.p2);
            }
            List<Point> points = thunderheadeng.geometry.objs.GeomUtil.explode(cad.getLocalGeom(), Point.class);
            points.stream().forEach(p -> addPoint.accept(p.loc));

            if (closedPoints.isEmpty()) return GeomNodeUtil.EMPTY_NODE;

            // Create convex hull
            if (!dmesh.triangulateConvexHull(0)) return GeomNodeUtil.EMPTY_NODE;

            List<Point2d> chull = dmesh.getConvexHull();
            if (chull.size() < 3) return GeomNodeUtil.EMPTY_NODE;

            Point3d basePoints[] = new Point3d[chull.size()];
            for (int m=0; m<chull.size(); m++)
            {
                Point2d p2d = chull.get(m);
                basePoints[m] = new Point3d(p2d.x, p2d.y, zrange[1]);
            }
            IPolygon base = PolyUtil.newPoly(basePoints);

            // Extrude down from the top of the geometry to its bottom less the head height
            Vector3d extrusion = new Vector3d(0, 0, zrange[0] - zrange[1] - d_props.get(CAD_HEAD_HEIGHT).get(Geometry.LENGTH_UNIT));
            ExtrudedPoly epoly = new ExtrudedPoly(base, extrusion);
            return GeomNodeUtil.newNode(epoly);
        });
    }

    /**
     * Ignored when the search geometry is calculated, when the same node is passed again, or when
     * the node has any prims of type 6. Otherwise the explicit shape changes, so cached geometry,
     * search model and topology are all refreshed.
     */
    public void setSearchGeom(IGeomNode geom)
    {
        if (!isSearchGeomSettable()) return;
        else if (geom == d_setSearchGeom) return;
        else if (geom.getNumPrims(6) != 0) return;
        d_setSearchGeom = geom;
        changedEvt(true, true, true, false);
    }
    
    /**
     * Receives a manipulated BlockageGeom whose local transform has not been baked in yet. The
     * transform is applied to the explicit search child when settable and to the CAD child in
     * CAD_GEOM mode. Any other node type is rejected.
     */
    @Override
    public void setGeom(IGeomNode geom)
    {
        if (!(geom instanceof BlockageGeom))
        {
            assert false: "You probably wanted to use setSearchGeom instead";
            return;
        }

        pauseUpdates();

        BlockageGeom bgeom = (BlockageGeom) geom;
        DisplayType dt = getDisplayType();
        TransformInfo xformInfo = bgeom.getLocalTransform().getInfo();
        if (isSearchGeomSettable())
        {
            setSearchGeom(bgeom.search.transform(xformInfo));
        }
        if (dt == DisplayType.CAD_GEOM)
        {
            DisplayGeom existingCad = getProp(CAD_GEOM).get();
            assert existingCad != null;
            if (existingCad != null)
            {
                // Prim count should not change
                boolean primCountMatch = existingCad.node.getNumPrims(7) == bgeom.cad.getNumPrims(7);
                assert primCountMatch;
                if (primCountMatch)
                {
                    // Real work happens here
                    setProp(CAD_GEOM, new DisplayGeom(bgeom.cad.quickTransform(xformInfo), existingCad.props));
                    if (isSearchGeomCalculated())
                    {
                        // The transformed prism seeds the cache. When LINKED_SEARCH_GEOM_IDOF
                        // rejects the transform, the regenLinkedSearch flag makes changedEvt clear
                        // this seed again, so the prism is rebuilt from the moved CAD.
                        d_linkedSearchGeom.set(bgeom.search.transform(xformInfo));
                        boolean regenLinkedSearch = !LINKED_SEARCH_GEOM_IDOF.accept(xformInfo);
                        changedEvt(true, true, true, regenLinkedSearch); // might not really have to re-mesh
                    }
                }
            }
        }

        resumeUpdates();
    }

    /**
     * Flags cascade: regenerating the linked search geometry implies rebuilding the search model,
     * which implies marking topology dirty. For example, (false, false, false, true) clears the
     * linked prism and the search model and marks topology dirty, but keeps d_cachedGeom.
     */
    public boolean changedEvt(boolean geomChanged, boolean regenTopo, boolean regenSearchModel, boolean regenLinkedSearchGeom)
    {
        regenSearchModel |= regenLinkedSearchGeom;
        regenTopo |= regenSearchModel;

        if (regenLinkedSearchGeom) d_linkedSearchGeom.clear();
        if (regenSearchModel) d_searchModel.clear();
        if (geomChanged) d_cachedGeom.clear();
        if (regenTopo) markTopoDirty();

        return super.changedEvt(); // change events could be sent by any of the above functions
    }

    /**
     * Reported as a TOPOLOGY change event, which is how a dirty topology is signalled to
     * listeners.
     */
    protected void markTopoDirty()
    {
        changedEvt(MerlinData.TOPOLOGY);
    }

    /**
     * All faces are grouped before all edges, matching getDisplayGeom adding face props before
     * edge props. The search child is manipulatable only when it is settable.
     */
    @Override
    public BlockageGeom getGeom()
    {
        return d_cachedGeom.get(() ->
        {
            DisplayType dt = getDisplayType();

            List<IGeom> faces = new ArrayList<>();
            List<IGeom> edges = new ArrayList<>();
            for (Pair<IGeom, IGeom> entry : d_roomGeom.values())
            {
                faces.add(entry.v1);
                edges.add(entry.v2);
            }
            List<IGeom> allRoomGeoms = new ArrayList<>(faces.size() + edges.size());
            allRoomGeoms.addAll(faces);
            allRoomGeoms.addAll(edges);
            IGeom roomGeom = thunderheadeng.geometry.objs.GeomUtil.group(allRoomGeoms);
            IGeomNode roomNode = GeomNodeUtil.newNode(roomGeom);

            IGeomNode searchGeom = getSearchGeom();
            IGeomNode cadNode = dt == DisplayType.CAD_GEOM ? getProp(CAD_GEOM).get().node : GeomNodeUtil.EMPTY_NODE;
            return new BlockageGeom(roomNode, searchGeom, cadNode, isSearchGeomSettable());
        });
    }

    public IGeomNode getSearchGeom()
    {
        return isSearchGeomSettable() ? d_setSearchGeom : getLinkedSearchGeom();
    }

    public IGeomNode getSetSearchGeom() { return d_setSearchGeom; }

    /**
     * @return Model used to determine if people intersect with this blockage
     */
    public Model getSearchModel()
    {
        return d_searchModel.get(() -> GeomUtil.toNmtModel((MerlinData)getDomain(), getSearchGeom(), 0));
    }

    @Override
    public Class<? extends IEgressObj>[] getTopoTypes()
    {
        // Rooms are the only egress type this blockage connects to.
        return new Class[] { EgressRoom.class };
    }

    @Override
    public Collection<? extends IEgressObj> getConnections()
    {
        // The connected rooms are exactly those that updateTopo found carved geometry for.
        return d_roomGeom.keySet();
    }

    @Override public boolean hasOpenSpots(Class<? extends IEgressObj> type) { return true; }

    /**
     * Only clears cached display geometry, and only when the room was actually connected.
     */
    @Override
    public void disconnectFrom(IEgressObj conn)
    {
        if (d_roomGeom.remove(conn) != null) changedEvt(true, false, false, false);
    }

    /**
     * Adds nothing, because connections are created by updateTopo filling d_roomGeom. The
     * assertion checks that the room is already there.
     */
    @Override
    public void connectTo(IEgressObj conn)
    {
        assert d_roomGeom.containsKey(conn);
    }

    @Override
    public void writeTopology(ObjectOutputStream oos) throws IOException
    {
        // Written separately because d_roomGeom is transient and skipped by default serialization.
        oos.writeObject(d_roomGeom);
    }

    @Override
    public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException
    {
        d_roomGeom = (Map<EgressRoom, Pair<IGeom, IGeom>>) ois.readObject();
    }

    /**
     * Rebuilds d_roomGeom from scratch. Candidate rooms come from the search geometry's bounding
     * box with a 1e-6 tolerance, filtered to rooms that allow modifications. Rooms where the
     * intersection gives this blockage no face are skipped. Without a domain it returns true and
     * changes nothing.
     */
    @Override
    public boolean updateTopo()
    {
        MerlinData md = (MerlinData)getDomain();
        if (md == null) return true;

        d_roomGeom.clear();

        AABox bounds = getSearchGeom().getBoundingBox(new AABox());
        Collection<EgressRoom> nearRooms = md.geomLocation.getLocator().find((ITest) new AABoxTest(bounds, 1e-6), EgressRoom.class, EgressRoom::getModificationsAllowed, 1);
        int modelOptions = 0;

        for (EgressRoom room : nearRooms)
        {
            EgressRoom.RoomBlockageInfo blkgInfo = room.intersectBlockages(Collections.singletonList(this));
            EgressModelGeom geom = getModelGeom(room, blkgInfo, modelOptions);
            if (geom == null) continue;

            List<IGeom> faces = new ArrayList<>();
            List<IGeom> edges = new ArrayList<>();
            geom.getFaceGeom(faces::add);
            geom.getEdgeGeom(edges::add);
            d_roomGeom.put(room, new Pair<>(thunderheadeng.geometry.objs.GeomUtil.group(faces), thunderheadeng.geometry.objs.GeomUtil.group(edges)));
        }

        changedEvt(true, false, false, false);

        return true;
    }

    public void getInfernoGeom(Consumer<InfernoGeom> geoms, IMerlinDispProps dprops, EgressRoom room, EgressRoom.RoomBlockageInfo blkgInfo)
    {
        // Uses model option 1, unlike the 0 used by updateTopo, and emits the carved region as
        // REMOVABLE geometry styled like the room faces. Nothing is emitted when the blockage is
        // not in the room.
        EgressModelGeom geom = getModelGeom(room, blkgInfo, 1);
        if (geom == null) return;
        geoms.accept(new InfernoGeom(this, InfernoType.REMOVABLE, geom, getRoomFaceProps(dprops)));
    }

    /**
     * Returns null when the room's intersection gave this blockage no face group (id −1).
     * Otherwise it filters the room model to that face group and its boundary edges.
     */
    protected EgressModelGeom getModelGeom(EgressRoom room, EgressRoom.RoomBlockageInfo blkgInfo, int modelOptions)
    {
        int faceId = blkgInfo.getFaceId(this);
        if (faceId == -1) return null; // Blockage not in room

        Model model = blkgInfo.model;
        Predicate<Face> faceFilter = new Predicate<Face>()
        {
            @Override public boolean test(Face f) { return f.partOfGroup(faceId); }
        };
        Predicate<Edge> edgeFilter = new Predicate<Edge>()
        {
            @Override public boolean test(Edge e)
            {
                // Edges in group 1 are always excluded, before the face count is checked.
                if (e.partOfGroup(1)) return false;

                // Blockage edges should have only one face
                int fCount = 0;
                for (Face f : e.faces)
                {
                    if (f.partOfGroup(faceId)) fCount ++;
                }

                // A boundary edge touches exactly one blockage face. An edge between two blockage
                // faces counts 2 and is dropped. An edge between a blockage face and a remaining
                // room face counts 1 and is kept.
                return fCount == 1;
            }
        };
        EgressModelGeom geom = new EgressModelGeom(model, room.getInUseEdgeFilter(), faceFilter, edgeFilter, modelOptions);

        return geom;
    }

    /**
     * Projects p onto every carved face in every room and keeps the nearest projection. obj is not
     * used. The result is null when there are no faces.
     */
    @Override
    public Point3d astarProject(IEgressObj obj, Point3d p)
    {
        double closestDistSq = Double.MAX_VALUE;
        Point3d closestPoint = null;
        for (Pair<IGeom, IGeom> roomGeom : d_roomGeom.values())
        {
            for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(roomGeom.v1, IFace.class))
            {
                Point3d proj = face.project(p);
                double distSq = proj.distanceSquared(p);
                if (distSq < closestDistSq)
                {
                    closestDistSq = distSq;
                    closestPoint = proj;
                }
            }
        }
        return closestPoint;
    }

    /**
     * Returns the first vertex of the first usable face in that room's carved geometry. Polygons
     * give their first point; other faces are triangulated with a 1e-6 tolerance. The origin is
     * returned when the room is unknown or has no vertices.
     */
    @Override
    public Point3d astarGetSharedPt(IEgressObj adj)
    {
        Pair<IGeom, IGeom> roomGeom = d_roomGeom.get(adj);
        assert roomGeom != null;
        if (roomGeom == null) return new Point3d();

        for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(roomGeom.v1, IFace.class))
        {
            if (face instanceof IPolygon)
            {
                IPolygon poly = (IPolygon) face;
                return poly.getPoint(0, 0);
            }
            else
            {
                thunderheadeng.geometry.objs.Mesh m = face.triangulate(1e-6);
                if (m.vertices.length > 0)
                {
                    return m.vertices[0];
                }
            }
        }
        assert false;
        return new Point3d();
    }

    public void takeDepSnapshot(DepList<MerlinData> deps)
    {
        PROPS.takeDepSnapshot(this, deps);
    }

    /**
     * Has no geometry of its own, only three children in the fixed order room, search, cad.
     * newNode and getChildren both rely on that order.
     */
    public static class BlockageGeom extends AGeomNode
    {
        private static final long serialVersionUID = 1;

        public final IGeomNode room;
        public final IGeomNode search;
        public final IGeomNode cad;
        public final boolean searchGeomManipulatable;

        public BlockageGeom() { this(GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, GeomNodeUtil.EMPTY_NODE, false); }
        public BlockageGeom(IGeomNode roomGeom, IGeomNode searchGeom, IGeomNode cadGeom, boolean searchGeomManipulatable)
        {
            this(TransformUtil.IDENTITY, roomGeom, searchGeom, cadGeom, searchGeomManipulatable);
        }
        public BlockageGeom(ITransform xform, IGeomNode roomGeom, IGeomNode searchGeom, IGeomNode cadGeom, boolean searchGeomManipulatable)
        {
            super(xform, EmptyGeom.INSTANCE, Elements.newElements());
            this.room = roomGeom;
            this.search = searchGeom;
            this.cad = cadGeom;
            this.searchGeomManipulatable = searchGeomManipulatable;
        }

        /**
         * Rebuilds the node from children supplied in getChildren order and carries over the
         * manipulatable flag.
         */
        public IGeomNode newNode(ITransform xform, IGeom geom, IPropertySet elements, Collection<? extends IGeomNode> children)
        {
            assert geom.getNumPrims(7) == 0;
            assert children.size() == 3;
            Iterator<? extends IGeomNode> childIt = children.iterator();
            return new BlockageGeom(xform, childIt.next(), childIt.next(), childIt.next(), searchGeomManipulatable);
        }

        @Override
        public Collection<? extends IGeomNode> getChildren()
        {
            return Arrays.asList(room, search, cad);
        }

        /**
         * Handles exist only for an explicit search geometry. Each base handle is wrapped so that
         * edits return a whole BlockageGeom rather than just the search node.
         */
        public void generateManipHandles(Consumer<? super IHandle> handles)
        {
            if (!searchGeomManipulatable) return;

            IGeomNode.generateLocalHandles(search, handle ->
            {
                if (handle instanceof IGeomNode.Handle)
                {
                    handles.accept(new SearchGeomHandle((IGeomNode.Handle)handle));
                }
            });
        }

        /**
         * Delegates picking, constraints and begin to the wrapped handle. modify and end wrap the
         * edited search node into a BlockageGeom with the same transform, room and CAD children.
         */
        public class SearchGeomHandle implements IHandle
        {
            public final IGeomNode.Handle base;

            public SearchGeomHandle(IGeomNode.Handle base)
            {
                this.base = base;
            }

            @Override
            public boolean equals(Object obj)
            {
                // Two handles are equal when they have the same class and equal wrapped handles.
                if (obj == this) return true;
                else if (obj == null || !obj.getClass().equals(this.getClass())) return false;
                return ((SearchGeomHandle)obj).base.equals(base);
            }

            public IGeomNode getGeom() { return base.getGeom(); }
            public Pair<SnapMode, IIsectFilter> getPickFilter() { return base.getPickFilter(); }
            public ISnapConstraint getConstraint(Point3d handleLoc) { return base.getConstraint(handleLoc); }
            public void begin(Point3d handleLoc, ISnapConstraint constraint) { base.begin(handleLoc, constraint); }
            @Override public Object modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException { return modifySearch(base.modify(constraintInfo, newLoc)); }
            @Override public Object end() { return modifySearch(base.end()); }

            private BlockageGeom modifySearch(IGeomNode newSearch)
            {
                return new BlockageGeom(BlockageGeom.this.getLocalTransform(), BlockageGeom.this.room, newSearch, BlockageGeom.this.cad, BlockageGeom.this.searchGeomManipulatable);
            }
        }
    }

    /**
     * Starts a BlkgPropBuilder so the finished property carries the markChanges callback.
     */
    private static <T> BlkgPropBuilder<T> build(Object key, Class<T> type, T defVal, String name, String desc, TriConsumer<EgressBlockage, T, T> markChanges)
    {
        return new BlkgPropBuilder<T>().init(key, type, defVal, name, desc, markChanges);
    }

    /**
     * A DisplayProp with a markChanges callback that setProperty invokes with (blockage, old
     * value, new value) after the new value is stored and its change event fired.
     */
    public static class BlkgProp<T> extends DisplayProp<T>
    {
        public final TriConsumer<EgressBlockage, T, T> markChanges;
        public BlkgProp(Object key, String groupName, String name, String desc, Class<T> type, T defVal,
                IDisplayProp.ValEditorSupplier<T> valEditorSupplier, UnaryOperator<T> cloneValue, IFormatValue<ICompElement, T> formatValue, Set<Object> markers,
                TriConsumer<EgressBlockage, T, T> markChanges)
        {
            super(key, groupName, name, desc, type, defVal, valEditorSupplier, cloneValue, formatValue, markers);
            this.markChanges = markChanges;
        }
    }

    /**
     * Keeps the callback while the inherited builder methods are chained, so attrToProp can
     * produce a BlkgProp.
     */
    private static class BlkgPropBuilder<T> extends DisplayProps.TBuilder<T, BlkgProp<T>, BlkgPropBuilder<T>>
    {
        public TriConsumer<EgressBlockage, T, T> markChanges;

        protected BlkgPropBuilder<T> init(Object key, Class<T> type, T defVal, String name, String desc, TriConsumer<EgressBlockage, T, T> markChanges)
        {
            super.init(key, type, defVal, name, desc);
            this.markChanges = markChanges;
            return this;
        }

        /**
         * Overridden so the finished property is a BlkgProp that carries markChanges.
         */
        @Override
        public BlkgProp<T> attrToProp()
        {
            return new BlkgProp<>(key, groupName, name, desc, type, defVal, valEditorSupplier, cloneValue, formatValue, markers, markChanges);
        }
    }
}

/*
 * Defines an occupant source for egress simulation, either an axis-aligned box region or an
 * attached egress door or room. It keeps its configuration in a keyed property map. Values are
 * read and written through get and set, and every changed value raises a change event. The
 * class-load static blocks register the property definitions and their dependencies once for all
 * instances. It also supplies the source's 3D display geometry and model, a restore and clone path
 * for undo, and a dialog that builds a cyclic step function for the flow rate.
 */
package merlin.data;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ProfileProps;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.AutoCurve;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.MerlinUDF;
import merlin.gui.value.Function1dEditorFactory;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.geometry.objs.AABoxGeom;
import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.theUtil;

public class OccSourceObj extends NamedMerlinObj implements ICompElement, Cloneable, IRestorable,IMerlinGeomSrc, IDirectDependent<MerlinData>
{
    static final long serialVersionUID = 1l;
    
    /**
     * Persons per second: the dimensionless unit relabelled "pers" and divided by seconds; the
     * flow-rate property and the step-function dialog both use it.
     */
    public static final Unit FLOWRATE_UNIT = Unit.ONE.alternate("pers").divide(SI.SECOND);

    /**
     * By default the flow rate is a constant 1 pers/s at every time.
     */
    public static final Function1dProp PROP_FLOW_RATE = newFlowrateProp("OccSource.Flowrate",
            Intl.intl("Flow Rate"), Intl.intl("Modifies flow rate as a function of time."),
            new ConstFunction1d(new UnitDouble(1, FLOWRATE_UNIT)));
    
    public static final DisplayProp<IUrn<OccProfile>> PROP_PROFILE_DIST = DisplayProps.<IUrn<OccProfile>>buildGeneric("OccSource.PROFILE_DIST", IUrn.class, new Urn<>(new OccProfile[0]), Intl.intl("Profile"), "").attrMarkScenarioSupported().attrFormatValue(profs -> profs.format2(OccProfile::getName)).attrToProp();

    public static final DisplayProp<IUrn<Behavior>> PROP_BEHAVIOR_DIST = DisplayProps.<IUrn<Behavior>>buildGeneric("OccSource.BEHAVIOR_DIST", IUrn.class, new Urn<>(new Behavior[0]), Intl.intl("Behavior"), "").attrMarkScenarioSupported().attrFormatValue(group -> group.format2(NamedMerlinObj::getName)).attrToProp();

    public static final DisplayProp<IUrn<OccGroupTypeObj>> PROP_GROUP_TEMPLATE_DIST = DisplayProps.<IUrn<OccGroupTypeObj>>buildGeneric("OccSource.GROUP_TEMPLATE_DIST", IUrn.class, new Urn<>(new OccGroupTypeObj[0]), Intl.intl("Movement Group Template"), "").attrMarkScenarioSupported().attrFormatValue(group -> group.format2(OccGroupObj::getName)).attrToProp();

    public static final ProfileProps.UnaryProp<IUrn<Boolean>> PROP_ENFORCE_FLOWRATE = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccSource.ENFORCE_FLOWRATE", OccProfile.urnType(Boolean.class), new Urn<>(new Boolean[] {false}), Intl.intl("Enforce Flow Rate"), Intl.intl("If enabled, occupants will be created even if there is not enough free space.")).attrMarkScenarioSupported().attrToProp();

    /**
     * Defaults to an empty list of points.
     */
    public static final ProfileProps.UnaryProp<List<Point3d>> PROP_SPAWN_LOCS = ProfileProps.<List<Point3d>>buildUnaryProp(ProfileProps.Group.NONE, "OccSource.SPAWN_LOCS", theUtil.makeGeneric(List.class, (List<Point3d>)null), theUtil.emptyList(Point3d.class), Intl.intl("Occupant Locations"), Intl.intl("The locations of occupants generated by the source.")).attrMarkScenarioSupported().attrToProp();
    
    public static final ProfileProps.UnaryProp<IUrn<Boolean>> PROP_EMIT_AT_MAX_VEL = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccSource.EMIT_AT_MAX_VEL", OccProfile.urnType(Boolean.class), new Urn<>(new Boolean[] {true}), Intl.intl("Emit at Max. Velocity"), "<html>"+Intl.intl("Whether occupants should be travelling at their maximum speed in the direction<br>of their initial orientation when added to the simulation.")).attrMarkScenarioSupported().attrToProp();

    public static final ProfileProps.UnaryProp<IEgressComp> PROP_COMPONENT = ProfileProps.<IEgressComp>buildUnaryProp(ProfileProps.Group.NONE, "OccSource.COMPONENT", IEgressComp.class, null, Intl.intl("Component"), "").attrMarkScenarioSupported().attrToProp();

    @Deprecated public static final IPropertySet.Prop<UnitDouble> PROP_GROUP_PROPORTION = new IPropertySet.Prop<>("OccGroupObj.SLOWDOWN_TIME", new UnitDouble(0, NonSI.PERCENT));

    public static final IPropertySet.Prop<Long> PROP_SEED = MerlinData.SEED;
    
    /**
     * Agent wrapper around the profile's initial-orientation property; its value is stored under
     * the base profile property's key and read back as an AgentValue carrying a local flag.
     */
    public static final EgressAgent.AgentProfProp<UnitDouble,ICurve,ProfileProps.DistProp<UnitDouble, ICurve>> PROP_INIT_ORIENT = EgressAgent.asAgentProfProp(OccProfile.PROP_INIT_ORIENT);
    
    /**
     * Lists every property the source exposes; PROP_INIT_ORIENT appears only through its agent
     * wrapper, so isOccProfilePropSupported holds just for that profile property.
     */
    public static final PropertyDefs<OccSourceObj> PROP_TYPES = new PropertyDefs<>
    (
        OccSourceObj.class, List.of(),
        Stream.of
        (
            NAME, PROP_FLOW_RATE, PROP_PROFILE_DIST, PROP_BEHAVIOR_DIST, PROP_GROUP_TEMPLATE_DIST,
            PROP_ENFORCE_FLOWRATE, PROP_EMIT_AT_MAX_VEL, PROP_SPAWN_LOCS, PROP_COMPONENT, PROP_SEED,
            MerlinData.VISIBILITY,
            MerlinData.ENABLED,
            MerlinData.TAGS
        ),
        Stream.of(OccProfile.PROP_INIT_ORIENT).map(profProp -> EgressAgent.asAgentProfProp(profProp))
    );
    
    static { PROP_TYPES.markWrapperProps(MerlinData.ENABLED, PROP_COMPONENT); EgressAgent.initAgentProps(PROP_TYPES); }
    
    // we only want to register dependencies for each type a single time
    // thus, we only register them here when the class loads, which is immediately
    // prior to any OccSourceObj being constructed
    static
    {
        // Profiles, behaviors and group templates are tracked inside their urns with weak links,
        // while the attached component below is a strong link limited by occsAllowedFilter.
        PROP_TYPES.registerDependency(PROP_PROFILE_DIST, Dependencies.newDependencyInUrn(
            PROP_PROFILE_DIST, DLink.WEAK, OccProfile.class, Predicates.alwaysTrue()));
        
        PROP_TYPES.registerDependency(PROP_BEHAVIOR_DIST, Dependencies.newDependencyInUrn(
            PROP_BEHAVIOR_DIST, DLink.WEAK, Behavior.class, Predicates.alwaysTrue()));
        
        PROP_TYPES.registerDependency(PROP_GROUP_TEMPLATE_DIST, Dependencies.newDependencyInUrn(
            PROP_GROUP_TEMPLATE_DIST, DLink.WEAK, OccGroupTypeObj.class, Predicates.alwaysTrue()));
        
        PROP_TYPES.registerDependency(PROP_COMPONENT, Dependencies.newDependencyAsValue(PROP_COMPONENT,
                DLink.STRONG, IEgressComp.class, occsAllowedFilter()));
        
        TagsUtil.registerTagsDependency(PROP_TYPES);
    }
    
    /**
     * Accepts any door; a room is accepted only if it is occupiable, allows occupants and is not
     * an elevator room.
     */
    public static final Predicate<IEgressComp> occsAllowedFilter()
    {
        return r -> r instanceof EgressDoor || (r instanceof IEgressOccupiable room
                        && room.getOccupantsAllowed() && !(room instanceof ElevatorRoom));
    }

    /**
     * Visibility and enabled live in these fields, not in d_data, although both are listed in
     * PROP_TYPES; setProperty and getProperty route them here.
     */
    private boolean d_visible = true;
    private boolean d_enabled = true;
    /**
     * Box of a REGION source; the component constructor never assigns it.
     */
    private AABox d_box;
    /**
     * Holds every map-based property value keyed by the property's key; a missing key means the
     * property's default applies.
     */
    private Map<Object,Object> d_data;
    
    /**
     * Chooses how getGeom and getDisplayGeom build geometry; set only by the constructors, or by
     * readObject for streams that lack it.
     */
    private OccSourceType type;
    
    public OccSourceObj(String name, AABox box)
    {
        super(name);
        d_box = box;
        type = OccSourceType.REGION;
        
        // init must run before the component is set, because set writes into the map that init
        // creates.
        init();
    }
    
    public OccSourceObj(String name, IEgressComp component)
    {
        super(name);
        type = OccSourceType.EGRESS_COMPONENT;
        
        init();
        set(PROP_COMPONENT, component);
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Set before defaultReadObject so that a stream without this field still yields an enabled
        // source, while a stream that has it overrides the value.
        d_enabled = true; // *may* get overridden by call to defaultReadObject()
        in.defaultReadObject();
        
        if (type == null) type = OccSourceType.REGION;
        
        // Streams older than VER_0154 did not emit occupants at maximum velocity, so the flag is
        // forced to false instead of taking the newer default of true.
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0154))
            set(PROP_EMIT_AT_MAX_VEL, new Urn<>(new Boolean[] {false}));
        
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0155))
        {
            // Streams older than VER_0155 carry no per-source seed, so the next seed comes from
            // the stream helper.
            long seed = MerlinOIS.nextPre155OccSourceSeed(in);
            set(PROP_SEED, seed);
        }
    }
    
    /**
     * @param md
     * @return true if this belongs to a movement group
     */
    public boolean isGrouped(MerlinData md)
    {
        // Compares by identity against the sentinel "no group" template; an empty urn gives false.
        return get(PROP_GROUP_TEMPLATE_DIST).stream().anyMatch(gt -> gt != md.occGroupTypes.NO_GROUP_TYPE);
    }

    public void init()
    {
        // Replaces any existing map, so calling init again drops every stored property before the
        // seed and the orientation are reset.
        d_data = new ListMap<>();

        set(PROP_SEED, MerlinUtil.newSeed());
        set(PROP_INIT_ORIENT, new EgressAgent.AgentValue<>(true, new AutoCurve(SI.RADIAN)));
    }

    public long getSeed() {  return get(PROP_SEED); }

    @Override public void setName(String name) { super.setName(name); changedEvt(); }

    @Override public void restoreFrom(Object obj)
    {
        OccSourceObj c = (OccSourceObj)obj;
        // Updates are paused so the general and topology events below go out as one batch after
        // all fields are copied.
        pauseUpdates();
        d_box = c.d_box;
        // The snapshot's map is adopted directly; getRestoreObj builds the snapshot through clone,
        // which gives it its own map instance.
        d_data = c.d_data;
        d_visible = c.d_visible;
        d_enabled = c.d_enabled;
        changedEvt();
        changedEvt(MerlinData.TOPOLOGY);
        resumeUpdates();
    }

    @Override public Object getRestoreObj() { return clone(); }

    @SuppressWarnings("unchecked")
    @Override public OccSourceObj clone()
    {
        OccSourceObj clone = (OccSourceObj)super.clone();
        // super.clone leaves both objects pointing at one map, so the clone gets a new ListMap
        // built from d_data.
        clone.d_data = new ListMap<>(d_data);
        return clone;
    }

    @Override public PropertyDefs<OccSourceObj> getAllLocalProperties() { return PROP_TYPES; }

    @Override public Set<Object> getPropTypes(int options) { return PROP_TYPES.props(); }

    @SuppressWarnings("unchecked")
    @Override public <T> void setProperty(Object prop, T value)
    {
        if (prop == NAME) setName((String)value);
        else if (prop == MerlinData.VISIBILITY) setVisible((Boolean)value);
        else if (prop == MerlinData.ENABLED) setEnabled((Boolean)value);
        else if (prop instanceof IPropertySet.Prop<?>) set((IPropertySet.Prop<T>)prop, value);
    }

    @SuppressWarnings("unchecked")
    @Override public Object getProperty(Object prop)
    {
        if (prop == NAME) return getName();
        if (prop == MerlinData.VISIBILITY) return isVisible();
        if (prop == MerlinData.ENABLED) return isEnabled();
        if (prop instanceof IPropertySet.Prop<?>) return get((IPropertySet.Prop<?>)prop);
        // Returned for keys this object does not handle, so callers can tell "unsupported" apart
        // from a null value.
        return NOT_SUPPORTED;
    }

    public <OccT,ProfT> boolean isOccProfilePropOverridden(IProfileProp<OccT, ProfT> prop)
    {
        // True only when the source exposes the profile property and holds its own value for it,
        // not the profile default.
        return isOccProfilePropSupported(prop) && get(EgressAgent.asAgentProfProp(prop)).isLocal();
    }

    public static <OccT,ProfT> boolean isOccProfilePropSupported(IProfileProp<OccT, ProfT> prop)
    {
        return PROP_TYPES.contains(EgressAgent.asAgentProfProp(prop));
    }
    
    @SuppressWarnings("unchecked")
    public <T> T get(IPropertySet.Prop<T> prop)
    {
        if (prop instanceof EgressAgent.AgentProfProp)
        { final EgressAgent.AgentProfProp<?,?,?> aprop = (EgressAgent.AgentProfProp<?,?,?>)prop;
          // The agent property and its base profile property share one map slot, so presence of
          // the base key is what marks the value as local.
          boolean local = d_data.containsKey(aprop.baseProp.getKey());
          Object val = local ? d_data.get(aprop.baseProp.getKey()) : aprop.baseProp.asProp().defVal;
          return (T)new EgressAgent.AgentValue<>(local, val);
        }
        return (T)d_data.getOrDefault(prop.key, prop.defVal);
    }

    public <T> void set(IPropertySet.Prop<T> prop, T value)
    {
        // Fires events only when the stored value actually changes by equals; an identical re-set
        // is silent, and the pause/resume pair batches the events into one update.
        BiConsumer<Object, Object> putValue = (key,val) ->
        {
          Object prevVal = d_data.put(key, val);
          if (!Objects.equals(prevVal, val))
          { pauseUpdates();
            // Changing the attached component also fires a selection-changed event besides the
            // property event.
            if (prop == PROP_COMPONENT)
            { assert val == null || val instanceof IEgressOccupiable || val instanceof EgressDoor;
              changedEvt(MerlinData.SELECTION_CHANGED); }

            changedEvt(prop); resumeUpdates(); }
        };
        if (prop instanceof EgressAgent.AgentProfProp)
        { final EgressAgent.AgentProfProp<?,?,?> aprop = (EgressAgent.AgentProfProp<?,?,?>)prop;
          // An unsupported profile property trips an assertion and otherwise is ignored.
          if (!isOccProfilePropSupported(aprop.baseProp)) { assert false; return; }
          final EgressAgent.AgentValue<?> aval = (EgressAgent.AgentValue<?>)value;
          // A non-local AgentValue clears the override by removing the key, so get falls back to
          // the profile default; the event fires only if a value was removed.
          if (!aval.isLocal())
          { if (d_data.containsKey(aprop.baseProp.getKey())) { d_data.remove(aprop.baseProp.getKey()); changedEvt(aprop); } return; }
          putValue.accept(aprop.baseProp.getKey(), aval.value());
          return;
        }
        putValue.accept(prop.key, value);
    }

    public boolean isEnabled() { return d_enabled; }

    public void setEnabled(boolean enabled)
    {
        if (enabled != d_enabled)
        { d_enabled = enabled; changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL); }
    }

    @Override public void setVisible(boolean visible)
    {
        if (visible == d_visible) return;
        d_visible = visible;
        changedEvt(MerlinData.VISIBILITY);
    }

    /**
     * A disabled source reports itself invisible even when its own visibility flag is on.
     */
    @Override public boolean isVisible() { return d_visible && d_enabled; }

    /**
     * Pairs a model with a flag telling whether it forms a solid.
     */
    public record ModelRep(Model rep, boolean isSolid)
    {
    }

    public ModelRep getModel()
    {
        // With no component the model is built from the bounds; a null box result yields null.
        if (getComponent() == null)
        { NmtSolidUtil.BoxResult result = NmtSolidUtil.fromBox(getBounds());
          if (result == null) return null;
          return new ModelRep(result.rep(), result.solid());
        }
        if (getComponent() != null && getComponent() instanceof EgressRoom room)
            return new ModelRep(room.getModel(), false);
        if (getComponent() instanceof EgressDoor door)
            return new ModelRep(door.getDoorGeom().asModel(), false);
        // A component that is neither a room nor a door has no model.
        return null;
    }

    public void takeDepSnapshot(DepList<MerlinData> deps) { PROP_TYPES.takeDepSnapshot(this, deps); }

    @Override
    public DisplayGeom getDisplayGeom(IDisplayProps props)
    {
        switch(type)
        {
            case REGION:
                // Holds 12 stippled black edge styles, then 6 translucent green face styles,
                // matching the 12 segments and then the box added to the group below.
                PropsBuilder gprops = new PropsBuilder();
                for (int i = 0; i < 12; i++)
                    gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));

                Color translucentGreen = new Color(0, 255, 0, 120);
                for (int i = 0; i < 6; i++)
                    gprops.add(new IPrimProps.Face(translucentGreen, null, 0));
                
                AABoxGeom geom = getRegionAreaGeom();
                // Corners p1 to p4 are the bottom face (min z) counter-clockwise from min, p5 to
                // p8 the matching top face (max z); the segments form the bottom ring, then the
                // four verticals, then the top ring.
                Point3d min = geom.min;
                Point3d max = geom.max;
                Point3d p1 = geom.min;
                Point3d p2 = new Point3d(max.x, min.y, min.z);
                Point3d p3 = new Point3d(max.x, max.y, min.z);
                Point3d p4 = new Point3d(min.x, max.y, min.z);

                Point3d p5 = new Point3d(min.x, min.y, max.z);
                Point3d p6 = new Point3d(max.x, min.y, max.z);
                Point3d p7 = geom.max;
                Point3d p8 = new Point3d(min.x, max.y, max.z);

                List<LineSeg> lss = new ArrayList<>();
                lss.add(new LineSeg(p1, p2));
                lss.add(new LineSeg(p2, p3));
                lss.add(new LineSeg(p3, p4));
                lss.add(new LineSeg(p4, p1));

                lss.add(new LineSeg(p1, p5));
                lss.add(new LineSeg(p2, p6));
                lss.add(new LineSeg(p3, p7));
                lss.add(new LineSeg(p4, p8));

                lss.add(new LineSeg(p5, p6));
                lss.add(new LineSeg(p6, p7));
                lss.add(new LineSeg(p7, p8));
                lss.add(new LineSeg(p8, p5));

                List<IGeom> geoms = new ArrayList<>();
                geoms.addAll(lss);
                geoms.add(geom);

                IGeom result = GeomUtil.group(geoms);
                return new DisplayGeom(GeomNodeUtil.newNode(result), gprops);
            case EGRESS_COMPONENT:
                // Sources attached to a component draw nothing of their own.
                return DisplayGeom.EMPTY;
        }
        assert false; return null;
    }

    @Override
    public void setGeom(IGeomNode node)
    {
        // Only a box after flattening is accepted; any other shape leaves the region unchanged and
        // fires no event.
        IGeom geom = node.flatten().getLocalGeom();
        if (!(geom instanceof AABoxGeom)) return;
        
        Point3d min = ((AABoxGeom)geom).min;
        Point3d max = ((AABoxGeom)geom).max;
        d_box = new AABox(min, max);
        
        changedEvt();
    }

    @Override
    public IGeomNode getGeom()
    {
        switch(type)
        {
            case REGION:
                return GeomNodeUtil.newNode(getRegionAreaGeom());
            case EGRESS_COMPONENT:
                // A component source with no component yet returns the empty display node.
                if (Objects.equals(get(PROP_COMPONENT), null)) return DisplayGeom.EMPTY.node;
                return getComponent().getGeom();
        }
        assert false; return null;
    }
    
    // this method should only be called if the type is known to be REGION
    private AABoxGeom getRegionAreaGeom()
    {
        return new AABoxGeom(d_box);
    }

    private static Function1dProp newFlowrateProp(String name, String desc, String longDesc, IFunction1d defVal)
    {
        Function<Component, IFunction1d> f = comp -> newStepFunctionDialog(comp);
        Function1dProp.PredefFunction[] predefs = new Function1dProp.PredefFunction[]
        { new Function1dProp.PredefFunction(Intl.intl("Step Function"), Intl.intl("Step Function"), f) };
        
        // Same unit as FLOWRATE_UNIT, turned into the unit-system type id that the value-range
        // helpers need.
        int persPerSecType = UnitSystem.getType(Unit.ONE.alternate("pers").divide(SI.SECOND));

        // Time and flow rate are both limited to values at or above zero; the integration label
        // reports the total occupants, using the simulation's maximum runtime as the bound.
        return new Function1dProp(name, "", defVal, desc, longDesc, desc, new Function1dProp.Integration(Intl.intl("Total Occupants:"), md -> md.simParams.get(SimParams.RUNTIME_MAX)), new Function1dProp.Var(Intl.intl("Time"), Intl.intl("Duration"), 1, UnitDoubleVR.above(SIUS.newud(0, 1), true)), new Function1dProp.Var(Intl.intl("Flow Rate"), persPerSecType, UnitDoubleVR.above(SIUS.newud(0, persPerSecType), true)), new UnitDouble[] {SIUS.newud(0, 1), SIUS.newud(0, 9), null, null}, Function1dEditorFactory.OCC_FLOWRATE_TYPES, Set.of(MerlinData.SCENARIO_MARKER), predefs);
    }

    /**
     * Container for occupant sources; new subgroups are created as this same composite type.
     */
    public static class OccSourceComp extends Composite<OccSourceObj>
    {
        static final long serialVersionUID = 1834487306479339241l;

        public OccSourceComp() { this(Intl.intl("Occupant Sources")); }

        public OccSourceComp(String name) { super(name); }

        @Override public Composite<?> newGroup(String name) { return new OccSourceComp(name); }

        @Override public String getNewGroupName() { return Intl.intl("Occupant Source Group"); }
    }

    public UnitDouble getMaxWidth()
    {
        // Stays null when the profile urn is empty, as with the default urn, so callers must
        // handle null.
        UnitDouble maxWidth = null;
        final IUrn<?> propUrn = get(PROP_PROFILE_DIST);
        // Only the urn's distinct profiles matter, not their weights; the widest shape wins, and
        // on a tie the first one seen is kept.
        for (Object o : propUrn.getWeights().keySet())
        {
            OccProfile prof = (OccProfile) o;
            OccProfile.OccShape shape = prof.getProperty(OccProfile.PROP_SHAPE);
            UnitDouble shapeWidth = shape.getWidth();
            if (maxWidth == null || shapeWidth.compareTo(maxWidth) > 0)
                maxWidth = shapeWidth;
        }
        return maxWidth;
    }

    private static IFunction1d newStepFunctionDialog(Component comp)
    {
        // Without a component there is no window to parent the dialog, so no function is offered.
        if (comp == null) return null;

        Window parent = SwingUtilities.getWindowAncestor(comp);
        FlowrateStepFunctionDialog dlg = new FlowrateStepFunctionDialog(parent,
                Intl.intl("Create Step Function"), 9);
        IFunction1d function = null;
        // Only a result of 1 from doModal builds a function; any other result returns null.
        if (dlg.doModal() == 1)
        {
            dlg.validateData(true, false);
            function = dlg.createStepFunction();
        }
        return function;
    }

    private static class FlowrateStepFunctionDialog extends guiDialog
    {
        private static final long serialVersionUID = 1L;

        private MerlinUDF flowrateField;
        private MerlinUDF delayField, onField, offField;
        private guiIntField countField;

        /**
         * Defaults: 1 pers/s, no delay, 10 s on, 20 s off and 10 cycles; the on duration and cycle
         * count must be above zero, the others may be zero.
         */
        public FlowrateStepFunctionDialog(Window parent, String name, int options)
        {
            super(parent, name, options);
            guiPanel panel = new guiPanel();
            GridBagHelper gb = new GridBagHelper(panel);
            flowrateField = new MerlinUDF(1.0, DoubleVR.above(0, true), FLOWRATE_UNIT);

            onField = new MerlinUDF(10.0, DoubleVR.above(0.0, false), SI.SECOND);
            delayField = new MerlinUDF(0.0, DoubleVR.above(0.0, true), SI.SECOND);
            offField = new MerlinUDF(20.0, DoubleVR.above(0.0, true), SI.SECOND);
            countField = new guiIntField(10, IntVR.above(0, false));

            gb.addRow(new Object[] { Intl.intl("Flow Rate:"), flowrateField });
            gb.addRow(new Object[] { Intl.intl("Initial Delay:"), delayField });
            gb.addRow(new Object[] { Intl.intl("On Duration:"), onField });
            gb.addRow(new Object[] { Intl.intl("Off Duration:"), offField });
            gb.addRow(new Object[] { Intl.intl("Number of Cycles:"), countField });
            gb.finalizeRows();

            this.setDialogComponent(panel);
        }

        @Override public boolean validateData(boolean showWarn, boolean allowModify)
        { if (!super.validateData(showWarn, allowModify)) return false; return true; }

        public IFunction1d createStepFunction()
        {
            double initialDelay = ((UnitDouble)delayField.getValue()).get(SI.SECOND);
            double onDuration = ((UnitDouble)onField.getValue()).get(SI.SECOND);
            double offDuration = ((UnitDouble)offField.getValue()).get(SI.SECOND);
            // One cycle spans on plus off; with the defaults this is 30 s.
            double periodLength = onDuration+offDuration;
            
            int numberOfPeriods = (Integer)countField.getValue();
            UnitDouble flowrate = (UnitDouble)flowrateField.getValue();

            ArrayList<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>();
            // Records an "on" interval at start with the given rate and length and returns its end
            // time; "off" just advances time without adding an interval.
            TriFunction<Double,UnitDouble,Double,Double> hcycle = (start, rate, length) ->
            { intervals.add(new RandomizedImpulseFunction1d.Interval(
                new UnitDouble(start,SI.SECOND), new UnitDouble(length,SI.SECOND), rate));
              return start+length; };
            
            BiFunction<Double,Double,Double> on = (t1, duration) -> hcycle.apply(t1, flowrate, duration);
            BiFunction<Double,Double,Double> off = (t1, duration) -> t1+duration;

            double t = 0;
            if (initialDelay > 0) t = off.apply(0.0, initialDelay);

            // With zero off time the cycles merge into one interval; for example delay 5, on 10
            // and 3 cycles give a single interval from 5 s lasting 30 s.
            if (theUtil.eq(onDuration, periodLength, 0))
                t = on.apply(t, numberOfPeriods*onDuration);
            else // off duration is nonzero
            {
                 // Each cycle starts at delay plus the cycle index times the period; with the
                 // defaults there are intervals at 0, 30, ..., 240 from this loop.
                 for (int perNum = 0; perNum < numberOfPeriods-1; perNum++)
                 { t = initialDelay+(perNum*periodLength);
                   t = on.apply(t, onDuration);
                   t = off.apply(t, offDuration); }
                 
                 // The last cycle is emitted after the loop with no trailing off time, at 270 s
                 // for the defaults, giving 10 intervals of 10 s; a count of 1 skips the loop and
                 // yields one interval at the delay.
                 t = initialDelay+(numberOfPeriods-1)*periodLength;
                 t = on.apply(t, onDuration);
            }
            intervals.trimToSize();
            
            // Occupants within each interval are spread with a uniform distribution.
            return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.UNIFORM,intervals);
        }
    }

    public enum OccSourceType { REGION, EGRESS_COMPONENT }

    public IEgressComp getComponent() { return get(PROP_COMPONENT); }

    public OccSourceType getType() { return type; }
    
    /**
     * Distinct entries are gathered into a LinkedHashSet, so duplicates drop and insertion order
     * is kept; the same holds for the two methods below.
     */
    public Set<OccProfile> getAllProfiles() { return get(PROP_PROFILE_DIST).getUnique(LinkedHashSet.class); }
    
    public Set<Behavior> getAllBehaviors() { return get(PROP_BEHAVIOR_DIST).getUnique(LinkedHashSet.class); }
    
    public Set<OccGroupTypeObj> getAllGroupTemplates() { return get(PROP_GROUP_TEMPLATE_DIST).getUnique(LinkedHashSet.class); }
}

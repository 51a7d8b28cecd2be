/*
 * Models a trigger that occupants in an egress model may respond to. Its settings live in a
 * property set keyed by the static definitions registered in PROPS, while name, visibility and
 * enabled state are separate fields. Generic getProperty/setProperty calls go either to those
 * field accessors or to get/set. get and set handle the composite awareness requirements through
 * PROPS and fire change events, adding a topology event for topology props. The room holding the
 * trigger is kept outside the property set: updateTopo finds it from LOCATION, setLocation assigns
 * it, and writeTopology/readTopology carry it. Whether a location is needed and what geometry is
 * shown depend on the type, the awareness mode and whether the behavior is the wait-at-trigger
 * placeholder.
 */
package merlin.data.egress.scripting.attractors;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.ObjsFilter;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.RoomLocationGeometry;
import merlin.data.property.CompositeProp;
import merlin.data.property.CompositeProps;
import merlin.data.property.CompositeValue;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.property.TypedProps;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.Geometry;
import merlin.gui.MerlinValueFields;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.value.UDValEditor;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.units.ConstantUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Filters;
import thunderheadeng.util.Global;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/**
 * Represents a trigger that influences an occupant's behavior
 */
public class Attractor extends NamedMerlinObj implements IEgressObj, IDirectDependent<MerlinData>, ICyclicSurrogate {
	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared default behavior. Other code compares against it with ==, in requiresLocation,
	 * getGeom and getDisplayGeom, so there must be exactly one instance.
	 */
	public static final Behavior WAIT_AT_ATTRACTOR_BEHAVIOR = 
		new Behavior(Intl.intl("<Wait at Trigger>")) {
			private static final long serialVersionUID = 1L;

			// Deserialization returns the static instance instead of a new copy, so the identity
			// comparisons against WAIT_AT_ATTRACTOR_BEHAVIOR still hold after a model is loaded.
			private Object readResolve() throws ObjectStreamException {
				return WAIT_AT_ATTRACTOR_BEHAVIOR;
			}
			
			@Override
			public boolean isPlaceholder() {
				// Marks this behavior as a placeholder and not a user-defined behavior.
				return true;
			}
		};
	/**
	 * How an occupant becomes aware of the Attractor
	 */
	public enum Awareness {
		/** The occupant needs line-of-sight within the influence radius */
		LINE_OF_SIGHT(Intl.intl("Line of Sight"), Intl.intl("The occupant must be within the influence radius and have\nline-of-sight to the trigger.")),
		/** The occupants must be in the same room */
		ROOM_ONLY(Intl.intl("Same Room"), Intl.intl("The occupant must be in the same room as the trigger.")),
		/** The occupant must be in one of the attractor's specified rooms */
		ROOMS(Intl.intl("Specified Rooms"), Intl.intl("The occupant must be in one of the specified rooms.")),
		/** The occupant always knows about the attractor */
		GLOBAL(Intl.intl("Global"), Intl.intl("The occupant always knows about the trigger."));
		
		/**
		 * Display label used by the AWARENESS formatter. It is separate from Enum.name(), which
		 * still returns the constant's identifier, such as "ROOM_ONLY".
		 */
		public final String name;
		public final String desc;
		
		Awareness(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	
	/**
	 * Timeline for influence values
	 */
	public enum InfluenceFrom {
		ATTRACTOR_CREATION(Intl.intl("Trigger"), Intl.intl("The trigger's influence value starts when it is created.")), 
		SIMULATION_START(Intl.intl("Global"), Intl.intl("The trigger's influence value starts at the beginning of the simulation."));
		
		/** Descriptive name of the option  */
		public final String name;
		/** Description of the option  */
		public final String desc;
		
		private InfluenceFrom(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}
	
	/**
	 * Marker type: set() fires an extra TOPOLOGY event for any property of this class. In this
	 * class only LOCATION is built from it.
	 */
	public static class TopologyProp<T> extends IPropertySet.Prop<T> {
		public TopologyProp(Object key, T defVal) { super(key, defVal); }
	}
	
	public static enum PlaceType {
		PLACED, TEMPLATE
	}
	
	/**
	 * Registry of every property this class exposes; each attrStoreIn call adds to it. It must be
	 * initialized before the static fields below, because they store themselves into it during
	 * class initialization.
	 */
	public static final PropertyDefs<Attractor> PROPS = new PropertyDefs<>(Attractor.class, List.of(), new Stream[0]);
	
	static {
		// Standard props used by all merlin data objects
		PROPS.add(NAME);
		PROPS.add(VISIBILITY);
		PROPS.add(ENABLED);
		PROPS.add(TAGS);
	}
	
	/**
	 * Not shown in the editor. TEMPLATE triggers have no geometry and never require a location;
	 * see requiresLocation and getGeom.
	 */
	public static final TypedProp<PlaceType> TYPE = TypedProps.build(1821138651, Attractor.PlaceType.class, PlaceType.PLACED).attrStoreIn(PROPS);
	
	public static final DisplayProp<Integer> RANK = DisplayProps.build(133663026, 0, Intl.intl("Rank"), 
			"<html>" + Intl.intl("Used to compare with other triggers if an occupant has multiple choices available<br>or has already started a trigger. Triggers with higher ranks are given priority<br>over those with lower and can interrupt a lower-rank trigger's behavior."))
		.attrMarkScenarioSupported().attrStoreIn(PROPS);
	public static final DisplayProp<Boolean> REQUIRES_COMPLETION = DisplayProps.build(306752291, 
			false, Intl.intl("Resume if interrupted"),
			"<html>" + Intl.intl("If the selected trigger is interrupted by another higher rank trigger with a <br><i>Resume Prior Behavior</i> action, this flag determines what happens when the <br>selected trigger's behavior is resumed: <br>If <b>checked</b>, the selected trigger's behavior resumes and is completed normally.<br>If <b>unchecked</b>, the remainder of the selected trigger's behavior is skipped, <br>replaced immediately with a <i>Resume Prior Behavior</i> action."))
		.attrMarkScenarioSupported().attrStoreIn(PROPS);
	public static final DisplayProp<Awareness> AWARENESS = 
		DisplayProps.build(-2110148814, Awareness.class, Awareness.LINE_OF_SIGHT,
				Intl.intl("Awareness"), Intl.intl("Defines how an occupant becomes aware of the trigger."))
			.attrMarkScenarioSupported()
			.attrFormatValue(awareness -> (awareness).name)
			.attrStoreIn(PROPS);
	public static final DisplayProp<Boolean> REMEMBER_OUTSIDE_AWARENESS = DisplayProps.build(141894139, false, Intl.intl("Remain aware"),
			"<html>" + Intl.intl("Allows the occupant to consider the trigger if they become aware of it and then leave<br>the awareness region before the <b>Decision Time</b>.<br>If <b>checked</b>, the occupant will consider the trigger when it's time, even if they're no longer in the awareness region.<br>If <b>unchecked</b>, the occupant ignores the trigger if they are no longer in the awareness region."))
		.attrMarkScenarioSupported().attrStoreIn(PROPS);
	/**
	 * Added through PROPS.add directly rather than a builder, so the stored value really is a
	 * TopologyProp and changing it fires TOPOLOGY in set().
	 */
	public static final Attractor.TopologyProp<Point3d> LOCATION = 
		PROPS.add(new TopologyProp(128448899, new Point3d(0,0,0)));
	/**
	 * Normal of the room face the trigger sits on. updateTopo replaces it with the found face
	 * normal, and disconnectFrom resets it to +Z.
	 */
	public static final TypedProp<Vector3d> ROOM_NORMAL = 
		TypedProps.build(92873722, Vector3d.class, new Vector3d(0,0,1)).attrStoreIn(PROPS);
	public static final DisplayProp<UnitDouble> INFLUENCE_RADIUS = 
		DisplayProps.build(10070259, new UnitDouble(2, SI.METER), Intl.intl("Awareness Radius"), 
				Intl.intl("The maximum distance at which an occupant would be aware of this trigger."), 0).attrMarkScenarioSupported().attrStoreIn(PROPS);
	/**
	 * Kept out of PROPS and used only by readObject, which converts a stored value into
	 * ATTR_INFLUENCE.
	 */
	@Deprecated
	private static final IPropertySet.Prop<UnitDouble> INFLUENCE = new IPropertySet.Prop<>(37024035, new UnitDouble(100, NonSI.PERCENT));
	/**
	 * Influence as a variant in percent, so it can vary rather than stay a single constant. The
	 * formatter describes it using a fixed percent unit source.
	 */
	public static final DisplayProp<IVariant<UnitDouble>> ATTR_INFLUENCE = 
			DisplayProps.<IVariant<UnitDouble>>buildGeneric(183743272, (Class<IVariant<UnitDouble>>)(Class<?>)IVariant.class, new ConstVariant<>(new UnitDouble(100, NonSI.PERCENT)), Intl.intl("Influence"), 
				"<html>" + Intl.intl("The influence of this trigger. This is multiplied by an<br>occupant's susceptibility to triggers to create a probability<br>that this trigger will influence the occupant."))
			.attrMarkScenarioSupported()
			.attrFormatValue(influence -> VariantUtil.describeUDVariant(influence, new ConstantUnitSrc(NonSI.PERCENT)))
			.attrStoreIn(PROPS);
	public static final DisplayProp<InfluenceFrom> ATTR_INFLUENCE_FROM =
		DisplayProps.build(83336126, InfluenceFrom.class, InfluenceFrom.ATTRACTOR_CREATION, 
			Intl.intl("Influence Timeline"),
			Intl.intl("The timeline on which the trigger's influence times are based."))
				.attrMarkScenarioSupported()
				.attrFormatValue(t -> t.name)
				.attrStoreIn(PROPS);
	
	public static final DisplayProp<Behavior> BEHAVIOR = 
		DisplayProps.build(266417039, Behavior.class, WAIT_AT_ATTRACTOR_BEHAVIOR,
				Intl.intl("Behavior"), Intl.intl("The behavior used by the occupant when influenced by this trigger."))
			.attrMarkScenarioSupported()
			.attrStoreIn(PROPS);
	public static final DisplayProp<IDistributedVal<UnitDouble>> WAIT_TIME = 
		DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric(-1752198270, (Class<IDistributedVal<UnitDouble>>)(Class<?>)IDistributedVal.class, new ConstantCurve<>(new UnitDouble(5, SI.SECOND)),
				Intl.intl("Wait Time"), Intl.intl("The amount of time to wait at the trigger."))
			.attrMarkScenarioSupported()
			.attrStoreIn(PROPS);
	public static final DisplayProp<UnitDouble> WAIT_RADIUS = 
		DisplayProps.build(142645281, new UnitDouble(1, SI.METER), Intl.intl("Wait Area Radius"), 
				Intl.intl("Defines the radius of the wait area for the trigger."), 0).attrMarkScenarioSupported().attrStoreIn(PROPS);
	/**
	 * The set of rooms used by the ROOMS awareness mode. cyclicEquals compares it with the
	 * surrogate-aware set check and not with plain equality.
	 */
	public static final DisplayProp<Set<IEgressOccupiable>> ROOMS = 
		DisplayProps.buildGeneric(6464059, (Class<IEgressOccupiable>)(Class<?>)IEgressOccupiable.class, DisplayProps.emptySet(IEgressOccupiable.class), 
				Intl.intl("Rooms"), Intl.intl("The rooms in which an occupant is aware of the trigger."))
			.attrMarkScenarioSupported()
			.attrFormatValue(rooms -> MerlinUtil.formatNamedSet(rooms, Intl.intl("[none]")))
			.attrStoreIn(PROPS);
	public static final DisplayProp<IAttractorTime> OCC_REACT_TIME = 
		DisplayProps.build(262705962, IAttractorTime.class, IAttractorTime.Auto.INSTANCE,
				Intl.intl("Decision Time"), Intl.intl("Specifies the time at which an occupant considers the trigger after becoming aware of it."))
			.attrMarkScenarioSupported()
			.attrStoreIn(PROPS);
	public static final DisplayProp<Boolean> IGNORE_OCC_SUSC =
		DisplayProps.build(2029627442, false, Intl.intl("Ignore Occupant Susceptibility"), 
				Intl.intl("If checked, ignores the occupant's susceptibility to triggers and uses only<br>the trigger's <b>Influence</b> to control the probability that an occupant<br>uses the trigger."))
			.attrMarkScenarioSupported()
			.attrStoreIn(PROPS);
	public static final DisplayProp<ObjsFilter<Tag>> OCC_TAG_FILTER = 
		DisplayProps.buildGeneric(43792304946L, (Class<ObjsFilter<Tag>>)(Class<?>)ObjsFilter.class, ObjsFilter.acceptAll(Tag.class), 
				Intl.intl("Allowed Occupants"), 
				Intl.intl("Defines which occupants can be affected by the trigger. Only occupants with\nthe specified tags are affected."))
			.attrMarkScenarioSupported()
			.attrFormatValue(v -> v.format(30))
			.attrStoreIn(PROPS);
	/**
	 * The editor only accepts integers of at least 1, matching the default of one awareness event.
	 */
	public static final DisplayProp<Integer> AWARENESS_COUNT = 
		DisplayProps.build(3473347916419L, 1, Intl.intl("Min. Awareness Count"), 
				Intl.intl("The minimum number of times an occupant must become aware of the trigger or a\ntrigger template's instances before the occupant will consider the trigger."))
			.attrValEditor((md, inline) -> new ValueFieldEditor<>(Integer.class, ValueFields.intFld(IntVR.ge(1))))
			.attrMarkScenarioSupported().attrStoreIn(PROPS);
	/**
	 * The editor only accepts values of at least zero, in seconds.
	 */
	public static final DisplayProp<UnitDouble> AWARENESS_TIME =
		DisplayProps.build(547914007471L, UnitDouble.class, new UnitDouble(0, SI.SECOND),
				Intl.intl("Min. Awareness Time"),
				Intl.intl("The minimum amount of time an occupant must be aware of the trigger or a\ntrigger template's instances before they will consider the trigger."))
			.attrValEditor((md, inline) -> new UDValEditor(MerlinValueFields.udFld(DoubleVR.ge(0.), SI.SECOND, 1)))
			.attrMarkScenarioSupported().attrStoreIn(PROPS);
	// Composite property
	private static String formatAwarenessCriteria(CompositeValue val) {
		// Builds the HTML summary for the composite property; "&ge;" renders as a greater-or-equal
		// sign. For count 3 the text begins "Count ≥ 3, Time ≥ " followed by the formatted time.
		return String.format("Count &ge; %d, Time &ge; %s",
			val.vals().get(AWARENESS_COUNT), Global.format((UnitDouble)val.vals().get(AWARENESS_TIME), 1));
	}
	/**
	 * Composite wrapping AWARENESS_COUNT and AWARENESS_TIME. It has no storage of its own: get and
	 * set special-case it and route it through PROPS.
	 */
	public static final CompositeProp AWARENESS_CRITERIA = 
		CompositeProps.build(Intl.intl("Awareness Requirements"),Intl.intl("Specifies additional awareness requirements before an occupant will consider the trigger."),
				AWARENESS_COUNT, AWARENESS_TIME)
			.attrDefaultValEditor(Attractor::formatAwarenessCriteria)
			.attrMarkScenarioSupported().attrStoreIn(PROPS);
	
	static {
		// Add scenario groups
		PROPS.registerCompositeScenarioProperty(AWARENESS, INFLUENCE_RADIUS, ROOMS);

		// Register topology wrapper properties
		PROPS.markWrapperProps(LOCATION, AWARENESS_CRITERIA);

		// Weak reference to the chosen behavior; falls back to waiting at the trigger when it is replaced by nothing
		PROPS.registerDependency(BEHAVIOR, Dependencies.newDependency(BEHAVIOR, DLink.WEAK, Behavior.class, 
			(md, src, behavior) -> behavior != WAIT_AT_ATTRACTOR_BEHAVIOR ? Stream.of((Behavior)behavior) : Stream.empty(), Predicates.alwaysTrue(),
			(md, src, val, old, repl) -> (repl != null) ? (Behavior)repl : WAIT_AT_ATTRACTOR_BEHAVIOR));
		
		// Each room in the ROOMS set is registered as a weak dependency of the trigger.
		PROPS.registerDependency(ROOMS, Dependencies.newDependencyInSet(ROOMS, DLink.WEAK, IEgressOccupiable.class, Predicates.alwaysTrue()));
		
		// Tags referenced by the occupant filter are tracked through the filter's own dependency
		// callback, separately from the trigger's own TAGS.
		PROPS.registerDependency(OCC_TAG_FILTER,ObjsFilter.newDepCallback(OCC_TAG_FILTER, Tag.class));
		TagsUtil.registerTagsDependency(PROPS);
	}
	
	
	/**
	 * Orange is used for the influence face and for the large point marker in getDisplayGeom.
	 */
	private static final Color BASE_COLOR = Color.ORANGE;

	/**
	 * Transient, so default serialization skips it; writeTopology and readTopology carry it
	 * instead. clone() and getRestoreObj() produce copies with no room.
	 */
	@SkipDep
	private transient IEgressOccupiable d_room;
	/**
	 * Backing store for every PROPS value except NAME, VISIBILITY and ENABLED, which use the
	 * inherited name and the two flags below.
	 */
	private PropertySet d_props = new PropertySet();
	private boolean d_visible = true;
	private boolean d_enabled = true;

	public Attractor(String name) {
		super(name);
	}
	
	/**
	 * After default reading, a legacy stored INFLUENCE value is converted into a constant
	 * ATTR_INFLUENCE variant. For example, a stored 50% becomes ConstVariant(50%). The old key is
	 * then removed, so it is not converted again or written back.
	 */
	private void readObject(ObjectInputStream is) throws ClassNotFoundException, IOException {
		// Legacy Support (pre-IVar influence props)
		is.defaultReadObject();
		// If INFLUENCE modified and set, set ATTR_INFLUENCE to ConstVariant
		if (d_props.isDefined(INFLUENCE)) {
			@SuppressWarnings("deprecation") //$NON-NLS-1$
			UnitDouble influence = d_props.get(INFLUENCE);
			d_props.setIfNotDefault(ATTR_INFLUENCE, new ConstVariant<>(influence));
			d_props.remove(INFLUENCE);
		}
	}
	
	@Override
	public Attractor clone() {
		// The property set is cloned so that edits to the copy do not reach this object. The room
		// is cleared because the copy is not connected to it.
		Attractor clone = (Attractor)super.clone();
		clone.d_props = d_props.clone();
		clone.d_room = null;
		return clone;
	}
	
	@SuppressWarnings("unchecked")
	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if(comparable == this) return true;
		if(comparable == null) return false;
		// Exact class match is required, so an instance of a subclass never equals a plain
		// Attractor.
		if(!(getClass().equals(comparable.getClass()))) return false;
		
		Attractor attr = (Attractor)comparable;
		
		// Special surrogate checks for ROOMS and TAGS
		if(!theUtil.surrogateSetsEqual(get(Attractor.ROOMS), attr.get(Attractor.ROOMS), comparedSet)) return false;
		// ROOMS and TAGS hold references to other model objects, so they are compared with the
		// surrogate set check and excluded from the generic loop below.
		if(!theUtil.surrogateSetsEqual(get(Attractor.TAGS), attr.get(Attractor.TAGS), comparedSet)) return false;
		
		// Check all props except special surrogate checked vars
		Predicate<Object> compareFilter = new TypeFilter(CompositeProp.class).negate().and(Filters.<Object>reject(ROOMS, VISIBILITY, ENABLED, TAGS));
		// Composite props are skipped because their component props, such as AWARENESS_COUNT and
		// AWARENESS_TIME, are already compared individually. NAME is still compared, through
		// getProperty.
		return PROPS.props().stream().filter(compareFilter).allMatch(prop -> theUtil.equal(getProperty(prop), attr.getProperty(prop), comparedSet));
	}
	
	public IEgressOccupiable getRoom() {
		return d_room;
	}
	
	// ICyclicSurrogate methods
	
	@Override
	public void writeTopology(ObjectOutputStream oos) throws IOException {
		// Only the room reference is written here; the properties travel with the normal
		// serialized state.
		oos.writeObject(d_room);
	}

	@Override
	public void readTopology(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		d_room = (IEgressOccupiable)ois.readObject();
	}
	
	@Override
	public Object getRestoreObj() {
		// A restore point is a clone: it has its own property set and no room.
		return clone();
	}
	
	/** Restore from a restore point, by doing a "shallow copy" back */
	@Override
	public void restoreFrom(Object obj) {
		// Objects that are not Attractors are ignored without error.
		if (!(obj instanceof Attractor))
			return;
		Attractor a = (Attractor)obj;
		// Pausing updates groups the name change, the field copies and both change events into one
		// delivery after resumeUpdates. The room is not part of a restore point, so d_room is left
		// unchanged.
		pauseUpdates();
		setName(a.getName());
		// The snapshot's property set is assigned by reference, not cloned; this is the "shallow
		// copy" the method comment refers to.
		d_props = a.d_props;
		d_enabled = a.d_enabled;
		d_visible = a.d_visible;
		changedEvt(TOPOLOGY);
		changedEvt();
		resumeUpdates();
	}
	
	@Override
	public PropertyDefs<Attractor> getAllLocalProperties() {
		return PROPS;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		return PROPS.props();
	}
	
	/**
	 * AWARENESS_CRITERIA is assembled by PROPS from its stored component values. Every other key
	 * is read straight from d_props, with an unchecked cast to the caller's type.
	 */
	public <T> T get(IPropertySet.Prop<T> prop) {
		// Need to override get for composite props
		if (prop == Attractor.AWARENESS_CRITERIA) {
			return (T)PROPS.getCompositeValue(this, Attractor.AWARENESS_CRITERIA);
		}
		// Use Local Props
		return d_props.get(prop);
	}

	/**
	 * AWARENESS_CRITERIA is handed to PROPS, which splits it into its components; this method
	 * fires no events of its own for it.
	 */
	public <T> void set(IPropertySet.Prop<T> prop, T value) {
		// Need to override set for composite props
		if (prop == Attractor.AWARENESS_CRITERIA) {
			PROPS.setCompositeValue(this, Attractor.AWARENESS_CRITERIA, (CompositeValue)value);
		}
		// Use default
		else if(!Objects.equals(d_props.get(prop), value)) {
			d_props.setIfNotDefault(prop, value);
			
			// Events are batched. For example, set(LOCATION, p) delivers a TOPOLOGY event together
			// with the LOCATION event, while set(RANK, 3) delivers only the RANK event.
			pauseUpdates();
			if(prop instanceof TopologyProp) {
				changedEvt(TOPOLOGY);
			}
			changedEvt(prop);
			resumeUpdates();
		}
	}
	
	/**
	 * Reads the value stored under the same key as OCC_TAG_FILTER, but typed as a filter of
	 * strings rather than Tag objects.
	 */
	@Deprecated
	public ObjsFilter<String> getLegacyPre170OccTagFilter() {
		@SuppressWarnings("deprecation") //$NON-NLS-1$
		IPropertySet.Prop<ObjsFilter<String>> LEGACY_OCC_TAG_FILTER = new IPropertySet.Prop<>(43792304946L, ObjsFilter.acceptAll());
		return d_props.get(LEGACY_OCC_TAG_FILTER);
	}
	
	public boolean isEnabled() {
		return d_enabled;
	}

	/**
	 * An unchanged value returns early. Otherwise the event is fired on the visibility, enabled,
	 * general and topology channels, because isVisible also depends on this flag.
	 */
	public void setEnabled(boolean enabled) {
		if (enabled == d_enabled)
			return;
		d_enabled = enabled;
		changedEvt(VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL, MerlinData.TOPOLOGY);
	}
	

	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value) {
		// NAME, VISIBILITY and ENABLED go to their dedicated setters; any other Prop goes to
		// set(). Keys of any other type are ignored silently.
		if (property == VISIBILITY)
			setVisible((boolean)value);
		else if (property == NAME)
			setName((String)value);
		else if (property == ENABLED)
			setEnabled((boolean)value);
		else if (property instanceof IPropertySet.Prop) {
			set((IPropertySet.Prop<T>)property, value);
		}
	}

	@Override
	public Object getProperty(Object property) {
		if (property == VISIBILITY)
			return isVisible();
		if (property == NAME)
			return getName();
		if (property == ENABLED)
			return isEnabled();
		if (property instanceof IPropertySet.Prop) {
			return get((IPropertySet.Prop<?>)property);
		}
		// Keys that are neither standard fields nor Props report NOT_SUPPORTED rather than null.
		return NOT_SUPPORTED;
	}
	
	@Override
	public boolean isVisible() {
		// A disabled trigger reports itself as hidden even when its visibility flag is true.
		return d_visible && d_enabled;
	}

	@Override
	public void setVisible(boolean visible) {
		if (d_visible != visible) {
			d_visible = visible;
			changedEvt(VISIBILITY);
		}
	}
		
	public boolean isTemplate() {
		return get(TYPE) == PlaceType.TEMPLATE;
	}
	
	// IEgressObj TOPOLOGY METHODS -- determined by location
	
	@SuppressWarnings("unchecked")
	@Override
	public Class<? extends IEgressObj>[] getTopoTypes() {
		// Rooms are the only kind of object a trigger connects to topologically.
		return new Class[] { IEgressOccupiable.class };
	}
	
	@Override
	public Collection<? extends IEgressObj> getConnections() {
		// Returns at most one connection: the current room, or an empty list when there is none.
		return d_room != null ? Collections.singleton(d_room) : Collections.emptyList();
	}
	
	@Override
	public boolean hasOpenSpots(Class<? extends IEgressObj> type) {
		// A trigger has a free connection slot exactly when it has no room, whatever type is asked
		// about.
		return d_room == null;
	}

	@Override
	public void disconnectFrom(IEgressObj conn) {
		// Only the current room can be disconnected. Clearing it also resets ROOM_NORMAL to +Z,
		// and the resulting events are batched.
		if (conn == d_room) {
			d_room = null;
			pauseUpdates();
			set(ROOM_NORMAL, GeomConstants.VEC3D_ZPOS);
			changedEvt();
			resumeUpdates();
		}
	}
	
	@Override
	public void connectTo(IEgressObj conn) {
		if (conn instanceof IEgressOccupiable) {
			// Nothing to do: the room is tracked through setLocation and updateTopo
		}
	}
	
	@Override
	public boolean updateTopo() {
		// Probes a tiny vertical segment from 1e-6 above to 1e-6 below LOCATION to find the room
		// surface the point sits on.
		Point3d loc = get(LOCATION);
		Point3d stepInto = new Point3d(loc.x, loc.y, loc.z + 1e-6);
		Point3d stepBackOut = new Point3d(loc.x, loc.y, loc.z - 1e-6);
		GeomUtil.FindResult room = GeomUtil.findRoom((MerlinData)getDomain(), stepInto, stepBackOut, 1);
		
		// When no room is found, the current room and normal are left unchanged. The method
		// returns true in either case.
		if (room != null) {
			pauseUpdates();
			d_room = room.room;
			set(ROOM_NORMAL, room.faceNormal);
			loc = room.p;
			changedEvt();
			resumeUpdates();
		}
		
		return true;
	}

	@Override
	public Point3d astarProject(IEgressObj obj, Point3d p) {
		// For path finding the trigger behaves as a single point, so both methods return LOCATION
		// whatever the arguments are.
		return get(LOCATION);
	}

	@Override
	public Point3d astarGetSharedPt(IEgressObj adj) {
		return get(LOCATION);
	}
	
	/**
	 * Set the location, room normal and room of the attractor 
	 */
	public void setLocation(IEgressOccupiable room, Vector3d roomNormal, Point3d loc) {
		// The early return means a repeated call with the same room, normal and location fires no
		// event.
		if (loc.equals(d_props.get(Attractor.LOCATION)) && roomNormal.equals(d_props.get(Attractor.ROOM_NORMAL)) && d_room == room) {
			return;
		}
		
		// Writes go straight to d_props, bypassing set(), so no per-property events fire here; a
		// single changedEvt at the end covers them all.
		d_props.set(Attractor.LOCATION, loc);
		d_props.set(Attractor.ROOM_NORMAL, roomNormal);
		
		// Rooms are only told about the change when there is a domain. Without one, just the field
		// is updated.
		if (room != d_room) {
			if (getDomain() != null) {
				if (d_room != null) {
					// The old room is detached from its side first, then this object clears its
					// own link through disconnectFrom.
					d_room.disconnectFrom(this);
					// Clears d_room and resets the normal to +Z, so the given roomNormal is
					// stored again afterwards. The new room is assigned after this.
					disconnectFrom(d_room);					
					d_props.set(Attractor.ROOM_NORMAL, roomNormal);
				}
				if (room != null) {
					room.connectTo(this);
				}
			}
			// Assigned after the reconnection calls, so d_room always ends up as the requested
			// room, including null.
			d_room = room;
		}
		
		// must be done afterwards so listeners see the updated location and room
		changedEvt();
	}
	
	/** Whether or not this attractor requires a location/room belonging to the attractor */
	public boolean requiresLocation() {
		return requiresLocation(d_props);
	}
		
	/** Actual implementation, usable on a bare property set */
	public static boolean requiresLocation(IPropertySet props) {
		// Templates never need a location.
		if (props.get(Attractor.TYPE) == Attractor.PlaceType.TEMPLATE)
			return false;
		
		// LINE_OF_SIGHT and ROOM_ONLY always need a location. ROOMS and GLOBAL need one only when
		// the behavior is the wait-at-trigger placeholder; for example, GLOBAL with any other
		// behavior returns false.
		switch (props.get(Attractor.AWARENESS)) {
		case LINE_OF_SIGHT:
			return true;
		case ROOM_ONLY:
			return true;
		case ROOMS:
			return props.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR;
		case GLOBAL:
			return props.get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR;
		default:
			assert false;
			return false;
		}
	}

	/**
   * Get the bounding geometry for the attractor. The location may not match the geometry itself,
   * and careful consideration of the method of attraction is needed to decide which is appropriate.
	 */	
	@Override
	public IGeomNode getGeom() {
		// Uses the same cases as requiresLocation. Where no location is required the node is
		// empty; LINE_OF_SIGHT yields the influence region and the other cases a single point.
		if (get(TYPE) == PlaceType.TEMPLATE) {
			return GeomNodeUtil.EMPTY_NODE;
		}
		
		switch (get(Attractor.AWARENESS)) {
		case LINE_OF_SIGHT:
			return GeomNodeUtil.newNode(getLocGeom());
		case ROOM_ONLY:
			return GeomNodeUtil.newNode(getPointGeom());
		case ROOMS:
			return (get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR) ? GeomNodeUtil.newNode(getPointGeom()) : GeomNodeUtil.EMPTY_NODE;
		case GLOBAL:
			return (get(Attractor.BEHAVIOR) == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR) ? GeomNodeUtil.newNode(getPointGeom()) : GeomNodeUtil.EMPTY_NODE;
		default:
			assert false;
			return GeomNodeUtil.EMPTY_NODE;
		}
	}
	
	/** Get the attractor influence region */
	private RoomLocationGeometry getLocGeom() {
		// The radius is converted into the geometry length unit; the default is 2 m. The region
		// also carries the current room and normal, which may be null and +Z before a room is
		// found.
		return new RoomLocationGeometry(d_room, get(Attractor.ROOM_NORMAL), get(Attractor.LOCATION), get(Attractor.INFLUENCE_RADIUS).getValue(Geometry.LENGTH_UNIT));
	}
	
	private Point getPointGeom() {
		return new Point(get(Attractor.LOCATION));
	}
	
	@Override
	public void setGeom(IGeomNode geom) {
		// The node is flattened and its local geometry is passed to the overload below.
		setGeom(geom.flatten().getLocalGeom());
	}
	
	/**
	 * Set the geometry of the attractor influence region
	 * 
	 * @param geom
	 */
	public void setGeom(IGeom geom) {
		// A region updates the radius and then the room, normal and location in one batch of
		// events.
		if (geom instanceof RoomLocationGeometry) {
			RoomLocationGeometry wgeom = (RoomLocationGeometry)geom;
			pauseUpdates();
			set(Attractor.INFLUENCE_RADIUS, new UnitDouble(wgeom.radius, Geometry.LENGTH_UNIT));
			setLocation(wgeom.room, wgeom.normal, wgeom.location);
			resumeUpdates();
		}
		else if (geom instanceof thunderheadeng.geometry.objs.Point) {
			thunderheadeng.geometry.objs.Point p = (thunderheadeng.geometry.objs.Point)geom;
			set(Attractor.LOCATION, p.loc);
		}
	}

	@Override
	public DisplayGeom getDisplayGeom(IDisplayProps props) {
		// Templates draw nothing, in line with getGeom returning an empty node for them.
		if (get(TYPE) == PlaceType.TEMPLATE) {
			return DisplayGeom.EMPTY;
		}
		
		IGeomNode geom = getGeom();
		PropsBuilder gprops = new PropsBuilder();
		Runnable addPointProps = () -> { gprops.add( new IPrimProps.Vertex(BASE_COLOR, 12));  };
		// LINE_OF_SIGHT draws a stippled black outline, an orange face and small black vertices.
		// The point modes draw one large orange vertex. When no style is added, getGeom has
		// already returned an empty node.
		switch (get(Attractor.AWARENESS)) {
		case LINE_OF_SIGHT:
			gprops.add(new IPrimProps.Edge(Color.BLACK, 2, IPrimProps.DEF_STIPPLE, 0));
			gprops.add(new IPrimProps.Face(BASE_COLOR, null, 0));
			gprops.add(new IPrimProps.Vertex(Color.BLACK, 8));
			break;
		case GLOBAL:
			if(get(BEHAVIOR) == WAIT_AT_ATTRACTOR_BEHAVIOR) {
				addPointProps.run();
			}
			break;
		case ROOMS:
			if(get(BEHAVIOR) == WAIT_AT_ATTRACTOR_BEHAVIOR) {
				addPointProps.run();
			}
			break;
		case ROOM_ONLY:
			addPointProps.run();
			break;
		}
		
		return new DisplayGeom(geom, gprops);
	}
	
	// Dependencies
	private static final DepCallback<MerlinData, Attractor, IEgressOccupiable, IEgressOccupiable> ROOM_CALLBACK = Dependencies.newDependencyContainedBy(IEgressOccupiable.class);
	
	/**
	 * Records the current room with the contained-by callback, then lets PROPS add the
	 * dependencies registered in the static block: behavior, rooms, tag filter and tags.
	 */
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		deps.add(this, getRoom(), ROOM_CALLBACK);
		PROPS.takeDepSnapshot(this, deps);
	}
}

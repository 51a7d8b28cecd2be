package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.ILabeledEnum;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * This behavior action commands the occupant to go toward another occupant with
 * specific properties.
 * 
 * <p>
 * 
 * The user identifies other occupants from a harness simulation that are
 * suitable meeting targets. Once a suitable occupant is chosen by a tagging and
 * {@link DistancePref}, the user determines how the behavior action tracks the
 * chosen occupant as travels around the harness model. Once the chosen occupant
 * is within an <i>arrival radius</i> and there is a clear line of sight to the
 * chosen occupant, the action is finished. The {@link TargetUnreachable}
 * property allows the user to decide how to continue if the current harness
 * destination becomes isolated.
 */
public class GotoOcc extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1;

	/** Defines the options for the Distance Preference property. */
	public static enum DistancePref implements ILabeledEnum {
		RANDOM(Intl.intl("None"), Intl.intl("The occupant has no distance preference. A destination occupant is chosen at random from those available.")), //$NON-NLS-1$
		NEAREST(Intl.intl("Nearest"), Intl.intl("The nearest available occupant is chosen.")); //$NON-NLS-1$

		public final String name, desc;

		private DistancePref(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/** Defines the options for the Tracking property. */
	public static enum Tracking implements ILabeledEnum {
		DYNAMIC_ONCE(Intl.intl("Go to occupant"), Intl.intl("The source occupant seeks the destination occupant until they are within the arrival\nradius and have a clear line-of-sight.")), //$NON-NLS-1$
		DYNAMIC_CONTINUOUS(Intl.intl("Follow occupant"), Intl.intl("The source occupant seeks and follows the destination occupant as long as the\ndestination occupant is still in the simulation and has the desired tags.")), //$NON-NLS-1$
		INITIAL_LOC(Intl.intl("Go to initial location"), Intl.intl("The source occupant records the location of the destination occupant when the action\nis started and then seeks that point until they are within the arrival radius and\nhave a clear line-of-sight to the point.\nNOTE: The destination occupant may not still be at the point when the source occupant\narrives.")); //$NON-NLS-1$

		public final String name, desc;

		private Tracking(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * Defines the options for combining multiple tags into a target
	 * specification.
	 */
	public static enum TagLogic implements ILabeledEnum {
		ALL(Intl.intl("All"), Intl.intl("The destination occupant must have all the specified tags."), //$NON-NLS-1$ //$NON-NLS-2$
				tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" and "), 25)), //$NON-NLS-1$
		ANY(Intl.intl("Any"), Intl.intl("The destination occupant must have any of the specified tags."), //$NON-NLS-1$ //$NON-NLS-2$
				tags -> MerlinUtil.formatStrTags(tags, Intl.intl(" or "), 25)); //$NON-NLS-1$

		public final String name, desc;
		public final Function<Set<String>, String> formatTags;

		private TagLogic(String name, String desc, Function<Set<String>, String> formatTags) {
			this.name = name;
			this.desc = desc;
			this.formatTags = formatTags;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/** Defines the options for the {@link #PROP_NO_OCCUPANTS} property. */
	public static enum TargetNotFound implements ILabeledEnum {
		SKIP(Intl.intl("Skip action"), Intl.intl("This action is skipped.")), //$NON-NLS-1$
		WAIT(Intl.intl("Wait"), Intl.intl("The source occupant waits until a destination occupant can be found.")); //$NON-NLS-1$

		public final String name, desc;

		private TargetNotFound(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/** Defines the options for the {@link #PROP_UNREACHABLE} property. */
	public static enum TargetUnreachable implements ILabeledEnum {
		SKIP(Intl.intl("Skip action"), Intl.intl("This action is skipped.")), //$NON-NLS-1$
		WAIT(Intl.intl("Wait"), Intl.intl("The source occupant waits until their current destination occupant becomes reachable again.")), //$NON-NLS-1$
		RESTART(Intl.intl("Restart action"), Intl.intl("The action is restarted so a new destination occupant can be found.")); //$NON-NLS-1$

		public final String name, desc;

		private TargetUnreachable(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}

		@Override
		public String getDescription() {
			return desc;
		}

		@Override
		public String getName() {
			return name;
		}
	}

	/**
	 * The occupant tags used during the search for a destination occupant.
	 * This is {@code Set<Tag>}.
	 */
	public static final DisplayProp<Set<Tag>> PROP_GOTO_TAGS = DisplayProps
			.buildGeneric("GotoOcc.TAGS ", Set.class, theUtil.emptySet(Tag.class), Intl.intl("Occupant Tags"), Intl.intl("Defines the tags used to find a destination occupant.")) //$NON-NLS-1$ //$NON-NLS-2$
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<Set<Tag>, String>) tags -> {
				@SuppressWarnings("unchecked")
				final Set<Tag> typedtags = (Set<Tag>) tags;
				return StringTagsUtil.format(TagsUtil.tagsAsStrings(typedtags));
			}).attrToProp();

	/** Defines how the occupant tags are combined to choose a target. */
	public static final DisplayProp<TagLogic> PROP_TAG_LOGIC = DisplayProps.build("GotoOcc.TAG_LOGIC ", TagLogic.class, TagLogic.ALL, Intl.intl("Tag Logic"), //$NON-NLS-1$ //$NON-NLS-2$
			Intl.intl("Defines how the tags are combined in order to find a destination occupant.")).attrMarkScenarioSupported() //$NON-NLS-1$
			.attrFormatValue((Function<TagLogic, String>) logic -> logic.name).attrToProp();

	/** Defines the occupants preference to choose a destination occupant. */
	public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps
			.build("GotoOcc.DIST_PREF", DistancePref.class, DistancePref.RANDOM, Intl.intl("Distance Preference"), //$NON-NLS-1$ //$NON-NLS-2$
					Intl.intl("Defines the occupant's preference for a destination occupant based on the distance\nto the occupant.")) //$NON-NLS-1$
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<DistancePref, String>) v -> v.name).attrToProp();
	/** Defines how the occupant tracks the destination occupant. */
	public static final DisplayProp<Tracking> PROP_TRACKING = DisplayProps
			.build("GotoOcc.TRACKING", Tracking.class, Tracking.DYNAMIC_ONCE, Intl.intl("Tracking"), //$NON-NLS-1$ //$NON-NLS-2$
					Intl.intl("Defines how the source occupant will track the destination occupant.")) //$NON-NLS-1$
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<Tracking, String>) v -> v.name).attrToProp();

	/**
	 * This is the sphere around the destination occupant that the source
	 * occupant needs to reach to judge that it has arrived.
	 */
	public static final DisplayProp<UnitDouble> PROP_ARRIVAL_RADIUS = DisplayProps.build("GotoOcc.ARRIVAL_RADIUS", new UnitDouble(1, SI.METER), //$NON-NLS-1$
			Intl.intl("Arrival Radius"), //$NON-NLS-1$
			Intl.intl("The distance to the destination occupant at which the source occupant\ndecides they have reached the destination." //$NON-NLS-1$
			), 0).attrMarkScenarioSupported().attrToProp();

	/** Action to take if there are no target occupants available. */
	public static final DisplayProp<TargetNotFound> PROP_NO_OCCUPANTS = DisplayProps
			.build("GotoOcc.PROP_NO_OCCUPANTS", TargetNotFound.class, TargetNotFound.SKIP, Intl.intl("No available occupants"), //$NON-NLS-1$
					Intl.intl("Defines what to do if there are no occupants matching the tag\ncriteria when the action is started.")) //$NON-NLS-1$
			.attrMarkScenarioSupported().attrFormatValue((Function<TargetNotFound, String>) v -> v.name).attrToProp();

	/** Action to take if the destination occupant is unreachable. */
	public static final DisplayProp<TargetUnreachable> PROP_UNREACHABLE = DisplayProps
			.build("GotoOcc.PROP_UNREACHABLE", TargetUnreachable.class, TargetUnreachable.SKIP, Intl.intl("Destination unreachable"), //$NON-NLS-1$
					Intl.intl("Defines what to do if the current destination occupant becomes unreachable,\nsuch as if all paths to the destination become blocked.")) //$NON-NLS-1$
			.attrMarkScenarioSupported().attrFormatValue((Function<TargetUnreachable, String>) v -> v.name).attrToProp();

	/** Defines the known properties and dependencies for {@link GotoOcc}. */
	public static final PropertyDefs<GotoOcc> PROP_TYPES = new PropertyDefs<>(GotoOcc.class, List.of(), NamedMerlinObj.NAME, PROP_GOTO_TAGS,
			PROP_TAG_LOGIC, PROP_DIST_PREF, PROP_TRACKING, PROP_ARRIVAL_RADIUS, PROP_NO_OCCUPANTS, PROP_UNREACHABLE);
	static {
		// Edits to the tags are tracked as dependencies, so the tags set stays tied to the tag
		// definitions it refers to.
		PROP_TYPES.registerDependency(PROP_GOTO_TAGS, TagsUtil.getTagCallback(PROP_GOTO_TAGS));
		// The tags and the tag logic are registered as one composite scenario property, so a
		// scenario overrides them together and never pairs one action's tags with another action's
		// logic.
		PROP_TYPES.registerCompositeScenarioProperty(PROP_GOTO_TAGS, PROP_TAG_LOGIC);
	}

	/**
	 * All public static props are collected once by reflection, so a new property constant must be
	 * public static to be cloned and looked up by key.
	 */
	private static final Collection<Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(GotoOcc.class);
	/**
	 * This key-to-prop map lets clone() recover the typed Prop for each stored key, so the right
	 * cloneValue is applied.
	 */
	private static final Map<Object, Prop<?>> ALL_PROPS_MAP = IPropertySet.getKeyToPropMap(ALL_PROPS);
	
	private PropertySet d_props = new PropertySet();

	/** creates goto occupant action. */
	public GotoOcc() {
		// The name is never stored here; getName() always builds it from the tag logic and the
		// tags.
		super(null); /* null name: get name from tags */
	}

	@Override
	public GotoOcc clone() {
		final GotoOcc clone = (GotoOcc) super.clone();
		// Display props clone their own values, so a clone does not share a mutable tag set with
		// the original. Any other value is copied by reference.
		clone.d_props = MerlinUtil.clone(d_props, ALL_PROPS_MAP::get,
			(prop, v) -> prop instanceof IDisplayProp ? ((IDisplayProp) prop).cloneValue(v) : v);
		return clone;
	}

	@Override
	public GotoOcc getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoOcc)) {
			return;
		}
		final GotoOcc gr = (GotoOcc) obj;
		// Updates are paused so that swapping the property set and raising the change event reach
		// listeners as one update after resumeUpdates().
		pauseUpdates();
		// The restored object's property set is taken by reference rather than copied.
		// getRestoreObj() hands out a fresh clone, so that clone should not be used after a
		// restore.
		d_props = gr.d_props;
		changedEvt();
		resumeUpdates();
	}

	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) {
			return true;
		}
		if ((comparable == null) || !this.getClass().equals(comparable.getClass())) {
			return false;
		}
		final GotoOcc gol = (GotoOcc) comparable;
		// The name check alone is not enough, because two actions with the same tags and logic can
		// still differ in tracking, radius or fallback settings.
		return getName().equals(gol.getName())
			&& d_props.compare(gol.d_props,
				PROP_DIST_PREF, PROP_TAG_LOGIC, PROP_GOTO_TAGS, PROP_NO_OCCUPANTS,
				PROP_UNREACHABLE, PROP_TRACKING, PROP_ARRIVAL_RADIUS);
	}

	/** @return the set of tags used prior to 1.7.0. */
	@Deprecated
	public Set<String> getLegacyPre170Tags() {
		// The key text is the same as PROP_GOTO_TAGS, including the trailing space, so the same
		// stored entry can be read back as strings. The trailing space must be kept in both keys
		// or the legacy value is no longer found.
		final Prop<Set<String>> LEGACY_TAGS = new Prop<>("GotoOcc.TAGS ", Collections.emptySet());
		return d_props.get(LEGACY_TAGS);
	}

	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	public <T> void set(Prop<T> prop, T value) {
		// Setting an equal value does nothing and fires no event. setIfNotDefault keeps default
		// values out of the stored set.
		if (!Objects.equals(d_props.get(prop), value)) {
			d_props.setIfNotDefault(prop, value);
			changedEvt(prop);
		}
	}

	/** @return false, the sequence should run again if it fails */
	@Override
	public boolean isTerminal() {
		return false;
	}

	/** @return false, the sequence can be terminated by another behavior */
	@Override
	public boolean mustBeLast() {
		return false;
	}

	@Override
	public boolean isImmediate() {
		return false; /* takes time */
	}

	@Override
	public String getName() {
		// With ALL logic and tags {a, b} the name is "Goto Occ a and b". Tag formatting is capped
		// at 25, and an empty tag set gives whatever formatStrTags returns for no tags.
		return formatName(get(PROP_TAG_LOGIC), get(PROP_GOTO_TAGS).stream().map(Tag::toString).collect(Collectors.toSet()));
	}

	public static String formatName(TagLogic logic, Set<String> tagNames) {
		return String.format(Intl.intl("Goto Occ %s"), logic.formatTags.apply(tagNames)); //$NON-NLS-1$
	}

	@Override
	public void setName(String name) {
		// do not support setting name
	}

	@Override
	public boolean isSetNameSupported() {
		return false;
	}

	@Override
	public PropertyDefs<GotoOcc> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		// NAME is matched by identity. setName ignores the value, so a NAME write is accepted but
		// has no effect.
		if (property == NAME) {
			setName((String) value);
		} else if (property instanceof Prop) {
			set((Prop) property, value);
		}
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NAME) {
			return getName();
		} else if (property instanceof Prop) {
			return get((Prop) property);
		}
		// Keys that are neither NAME nor a Prop give NOT_SUPPORTED rather than null.
		return NOT_SUPPORTED;
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		PROP_TYPES.takeDepSnapshot(this, deps);
	}

	@Override
	public IDestination getDestination() {
		// One shared stateless destination is used because the target is another occupant, not a
		// fixed place.
		return Destination.INSTANCE;
	}

	/** Destination class without source or destination locations. */
	private static class Destination implements IDestination {
		public static final Destination INSTANCE = new Destination();

		@Override
		public IUnreachable getUnreachable(IEgressComp source) {
			// A null result means no unreachable state is reported from the destination; the
			// unreachable case is handled by PROP_UNREACHABLE.
			return null;
		}

		@Override
		public Collection<? extends IEgressComp> getExitComponents() throws Exception {
			// Callers must not expect exit components from this destination, because there are
			// none to give.
			throw new Exception();
		}
	}
}

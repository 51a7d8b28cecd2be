package merlin.data.egress.scripting;

import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

/**
 * This behavior action commands the occupant to go toward an occupant target.
 * These targets are specified by properties.
 * 
 * <p>
 * 
 * The user specifies a set of occupant targets and/or uses a callback filter to
 * select the occupant targets. The {@link PriorityPref} and
 * {@link DistancePref} properties exist to help the occupant select the desired
 * target from those available.
 */
public class GotoOccTarget extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData> {

	static final long serialVersionUID = 1;

	/** Defines the occupant's preference to choose a target based on priority. */
	public static enum PriorityPref {
		NONE(Intl.intl("None"), Intl.intl("The occupant does not consider target priority when choosing a target.")), //$NON-NLS-1$
		LOWER(Intl.intl("Lower"), Intl.intl("The occupant prefers targets with lower priority.")), //$NON-NLS-2$
		HIGHER(Intl.intl("Higher"), Intl.intl("The occupant prefers targets with higher priority.")); //$NON-NLS-2$

		public final String name, desc;

		private PriorityPref(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}

	/** Defines the occupant's preference to choose a target based on distance. */
	public static enum DistancePref {
		RANDOM(Intl.intl("None"), Intl.intl("The occupant has no distance preference. A target is chosen at random from those available.")), //$NON-NLS-1$
		NEAREST(Intl.intl("Nearest"), Intl.intl("The nearest available target is chosen.")); //$NON-NLS-1$

		public final String name, desc;

		private DistancePref(String name, String desc) {
			this.name = name;
			this.desc = desc;
		}
	}

	/**
	 * Extends predicate for Occupant Target to add a toString method to
	 * describe the filter.
	 */
	public static interface IFilter extends Predicate<OccTarget> {
		/** @return the name of the filter */
		@Override
		public String toString();
	}

	/**
	 * {@code Set<OccTarget>} property containing the the optional occupant
	 * targets used when choosing a destination occupant, which is used with the
	 * {@code PROP_FILTER}.
	 */
	public static final DisplayProp<Set<OccTarget>> PROP_TARGETS = DisplayProps
			.buildGeneric("GotoOccTarget.LOCATIONS ", Set.class, DisplayProps.emptySet(OccTarget.class), Intl.intl("Occ Targets"), "") //$NON-NLS-1$ //$NON-NLS-2$
			.attrMarkScenarioSupported()
			.attrFormatValue((Function<Set<OccTarget>, String>) targets -> {
				@SuppressWarnings("unchecked")
				final Set<OccTarget> typedTargets = targets;
				return MerlinUtil.formatNamedSet(typedTargets, Intl.intl("[any]")); //$NON-NLS-1$
			}).attrToProp();

	/**
	 * Callback {@code Predicate<? super OccTarget>} property describing how to
	 * choose occupant targets from the harness locations when
	 * {@link #PROP_TARGETS} is empty.
	 */
	@SuppressWarnings({"rawtypes", "serial"})
	public static final Prop<Predicate<? super OccTarget>> PROP_FILTER = new Prop<>(
			"GotoOccTarget.FILTER", Predicates.alwaysTrue()); //$NON-NLS-1$

	/** Defines the occupant's preference to choose a destination occupant. */
	public static final DisplayProp<DistancePref> PROP_DIST_PREF = DisplayProps
			.build("GotoOccTarget.DIST_PREF", DistancePref.class, DistancePref.RANDOM, Intl.intl("Distance Preference"), //$NON-NLS-1$
					"<html>" //$NON-NLS-1$
							+ Intl.intl("Defines the occupant's preference for a target based on the distance" //$NON-NLS-1$
									+ "<br>to the target. This is secondary to the <b>Priority Preference</b>," //$NON-NLS-1$
									+ "<br>but also helps define how the occupant chooses a target.")) //$NON-NLS-1$
			.attrMarkScenarioSupported().attrFormatValue((Function<DistancePref, String>) v -> v.name).attrToProp();
	/** Defines the occupant's preference to choose a target with a certain priority. */
	public static final DisplayProp<PriorityPref> PROP_PRIORITY_PREF = DisplayProps
			.build("GotoOccTarget.PRIORITY_PREF", PriorityPref.class, PriorityPref.HIGHER, Intl.intl("Priority Preference"), //$NON-NLS-1$
					"<html>" //$NON-NLS-1$
							+ Intl.intl("Defines the occupant's preference for a target based on the<br>target's priority." //$NON-NLS-1$
									+ " This interacts with the <b>Distance Preference</b><br>" //$NON-NLS-1$
									+ "to define how the occupant chooses a target.")) //$NON-NLS-1$
			.attrMarkScenarioSupported().attrFormatValue((Function<PriorityPref, String>) v -> v.name).attrToProp();

	/** Defines the known properties and dependencies for {@link GotoOccTarget}. */
	public static final PropertyDefs<GotoOccTarget> PROP_TYPES = new PropertyDefs<GotoOccTarget>(GotoOccTarget.class, List.of(),
			IPropertySet.getAllDeclaredPublicStaticProps(GotoOccTarget.class), NamedMerlinObj.NAME);
	static {
		// Targets are held through weak links, so each OccTarget in the set is tracked as a
		// dependency without this action owning it.
		PROP_TYPES.registerDependency(PROP_TARGETS,
				Dependencies.newDependencyInSet(PROP_TARGETS, DLink.WEAK, OccTarget.class, Predicates.alwaysTrue()));
	}

	private PropertySet d_props = new PropertySet();

	/** creates goto occupant target action. */
	public GotoOccTarget(Predicate<? super OccTarget> filter, Set<OccTarget> locations) {
		// Storing a null name makes getName() build the name from the filter and targets until a
		// name is set.
		super(null); /* null name: get name from locations */
		set(PROP_FILTER, filter);
		set(PROP_TARGETS, locations);
	}

	@Override
	public GotoOccTarget clone() {
		final GotoOccTarget clone = (GotoOccTarget) super.clone();
		// This is a shallow property-set clone, so the clone and the original may share the same
		// targets set object.
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public GotoOccTarget getRestoreObj() {
		return clone();
	}

	@Override
	public void restoreFrom(Object obj) {
		if (!(obj instanceof GotoOccTarget)) {
			return;
		}
		final GotoOccTarget gr = (GotoOccTarget) obj;
		pauseUpdates();
		d_props = gr.d_props;
		changedEvt();
		// The name is copied from getSetName(), which keeps a null (derived) name null instead of
		// fixing the derived text into the restored object.
		setName(gr.getSetName());
		resumeUpdates();
	}

	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) {
			return true;
		}
		if ((comparable == null) || !this.getClass().equals(comparable.getClass())) {
			return false;
		}
		final GotoOccTarget gol = (GotoOccTarget) comparable;
		return getName().equals(gol.getName())
				&& get(PROP_DIST_PREF) == gol.get(PROP_DIST_PREF)
				&& get(PROP_PRIORITY_PREF) == gol.get(PROP_PRIORITY_PREF)
				&& theUtil.equal(get(PROP_FILTER), gol.get(PROP_FILTER))
				&& theUtil.surrogateSetsEqual(get(PROP_TARGETS), gol.get(PROP_TARGETS));
	}

	public <T> T get(Prop<T> prop) {
		return d_props.get(prop);
	}

	public <T> void set(Prop<T> prop, T value) {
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
		/* if not set in super-class the name is the destination name */
		final String name = super.getName();
		if (name != null) {
			return name;
		}
		final Predicate<? super OccTarget> filter = get(PROP_FILTER);
		final Collection<OccTarget> locations = get(PROP_TARGETS);
		// Only an IFilter gives a readable toString; any other predicate is left out of the name.
		if (filter instanceof IFilter) {
			final String filterName = filter.toString();
			// With the filter "Exits" and one target "Lobby", the name is "Goto Exits <Lobby>".
			if (get(PROP_TARGETS).size() == 1) {
				/* Goto {filterName} [location name] */
				return String.format(Intl.intl("Goto %1$s <%2$s>"), filterName, locations.iterator().next().getName()); //$NON-NLS-1$
			}
			/* Goto {filterName} Occ Targets */
			return String.format(Intl.intl("Goto %s Occ Targets"), filterName); //$NON-NLS-1$
		}
		if (locations.size() == 1) {
			/* Goto [location name] */
			return String.format(Intl.intl("Goto %s"), locations.iterator().next().getName()); //$NON-NLS-1$
		}
		// An empty target set means every target that passes the filter may be chosen.
		if (locations.isEmpty()) {
			return Intl.intl("Goto Any Occ Target"); //$NON-NLS-1$
		}
		return String.format(Intl.intl("Goto Occ Targets")); //$NON-NLS-1$
	}

	@Override
	public String getSetName() {
		return super.getName();
	}

	@Override
	public PropertyDefs<GotoOccTarget> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value) {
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
		return NOT_SUPPORTED;
	}

	@Override
	public IDestination getDestination() {
		// Identity-based linked set: rooms are deduplicated by reference, and insertion order is
		// kept so the result does not change from run to run.
		final Function<Collection<OccTarget>, Set<IEgressOccupiable>> toRooms = locs -> new LinkedIdentityHashSet<>(theUtil.map(locs, loc -> loc.getRoom()));
		final Set<IEgressOccupiable> d_rooms = toRooms.apply(get(PROP_TARGETS));
		Collection<IEgressOccupiable> destRooms = d_rooms;
		// The filter is only used when no explicit targets are given; otherwise the explicit
		// targets win and the filter is ignored.
		if (destRooms.isEmpty()) {
			/* get destinations using the filter if PROP_TARGETS empty */
			final MerlinData md = (MerlinData) getDomain();
			// With no domain, for example when the action is detached, destRooms stays empty.
			if (md != null) {
				destRooms = toRooms.apply(md.occTargets.flatten(OccTarget.class, get(PROP_FILTER)));
			}
		}
		// Both sets are passed, so the destination can tell the explicit rooms (possibly empty)
		// apart from the rooms it actually resolved.
		return new GotoRooms.Destination(this, d_rooms, destRooms);
	}

	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
}

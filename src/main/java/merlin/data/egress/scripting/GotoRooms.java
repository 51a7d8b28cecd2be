package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.SimError;
import merlin.data.egress.geom.IEgressComp;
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
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**A behavior action that sends the agent toward a set of rooms.
 **/
public class GotoRooms extends NamedMerlinObj implements IBehaviorAction, IDestinationAction, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = 2349523402345098738L;

	public static final DisplayProp<Set<IEgressOccupiable>> PROP_ROOMS = DisplayProps.buildGeneric("GotoRooms.ROOMS", Set.class, DisplayProps.emptySet(IEgressOccupiable.class), Intl.intl("Rooms"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue((Set<IEgressOccupiable> rooms) -> MerlinUtil.formatNamedSet(rooms, "[none]"))
			.attrToProp();

	/**Filter to apply to room if {@link #d_rooms} is empty.*/
	public static final IPropertySet.Prop<Predicate<IEgressOccupiable>> PROP_FILTER = new IPropertySet.Prop<>("GotoRooms.FILTER", Predicates.alwaysTrue());


	static public final PropertyDefs<GotoRooms> PROP_TYPES = new PropertyDefs<>(GotoRooms.class, List.of(), NAME, PROP_ROOMS, PROP_FILTER);

	static
	{
		// The filter used when tracking dependent rooms is the source's own room filter, so only
		// rooms it accepts are linked.
		PROP_TYPES.registerDependency(PROP_ROOMS, Dependencies.newDependency(PROP_ROOMS, DLink.WEAK, IEgressOccupiable.class,
				(grooms, src, set) -> set.stream(),
				(grooms, src) -> ((GotoRooms)src).getFilter(),
				(grooms, src, set, old, repl) -> Dependencies.replaceSetValue(set, old, repl))
			);
	}

	// Members:
	/** The target room or rooms.*/
	private Set<IEgressOccupiable> d_rooms;

	/**The filter for supported target rooms.*/
	private Predicate<? super IEgressOccupiable> d_filter;

	/**Creates a new goto room behavior toward the given room.
	 * @param filter the supported room filter or {@link Predicates#alwaysTrue()} for all rooms.
	 * @param rooms the rooms, or empty if any filtered-in occupiable should be considered.
	 */
	public GotoRooms(Predicate<? super IEgressOccupiable> filter, Set<IEgressOccupiable> rooms)
	{
		super(null);
		d_rooms = rooms;
		d_filter = filter;
	}

	/**Whether the given filter accepts any room.
	 * @param filter the filter to apply.
	 * @return whether the given filter accepts any room.
	 */
	static public boolean getAnyAllowed(Predicate<? super IEgressOccupiable> filter)
	{
		// Returns true for every filter except the always-true one, despite the method name.
		return !Predicates.alwaysTrue(filter);
	}

	@Override
	public  GotoRooms getRestoreObj()
	{
		return (GotoRooms) this.clone();
	}

	@Override
	public void restoreFrom(Object restObj)
	{
		if(!(restObj instanceof GotoRooms)) return;
		GotoRooms gr =(GotoRooms)restObj;

		pauseUpdates();
			// Rooms are set first; the filter is assigned directly and so raises no change event
			// of its own.
			setRooms(gr.d_rooms);
			setName(gr.getSetName());
			d_filter = gr.d_filter;
		resumeUpdates();
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
	    in.defaultReadObject();

	    // Older streams may carry no filter; the always-true default keeps getFilter and getName
	    // from seeing null.
	    if(d_filter == null)
	    	d_filter = Predicates.alwaysTrue();
	}

	/**Whether the given filter accepts any room.
	 * @return whether the given filter accepts any room.
	 */
	public boolean getAnyAllowed()
	{
		return getAnyAllowed(d_filter);
	}

	@Override
	public boolean mustBeLast()
	{
		// Only an IFilter can mark the action terminal; any other predicate means not last.
		return (d_filter instanceof GotoRooms.IFilter) && ((IFilter)d_filter).isTerminal();
	}

	@Override
	public boolean isTerminal()
	{
		return mustBeLast();
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	public Set<IEgressOccupiable> getRooms()
	{
		// Read-only view; d_rooms itself is the caller's set from the constructor or setRooms, not
		// a copy.
		return Collections.unmodifiableSet(d_rooms);
	}

	public void setRooms(Set<IEgressOccupiable> rooms)
	{
		d_rooms = rooms;

		changedEvt();
	}

	/**The filter for supported target rooms.
	 * @return the filter for supported target rooms.
	 */
	public Predicate<? super IEgressOccupiable> getFilter()
	{
		return d_filter;
	}

	@Override
	public String getName()
	{
		//If user provides a name, use that.
		String name = super.getName();
		if(name != null) return name;

		//If the user filters rooms...
		if(d_filter instanceof IFilter)
		{
			//if user gives a single room, say that room name.
			String filterName = ((IFilter)d_filter).getName();
			// With an IFilter, one room gives e.g. "Goto Exits <Lobby>" when the filter is named
			// Exits and the room Lobby.
			if(this.d_rooms.size() == 1)
				return String.format(Intl.intl("Goto %1$s <%2$s>"), filterName, this.d_rooms.iterator().next().getName());
			else
				return String.format(Intl.intl("Goto %s Rooms"), filterName);
		}

		//If the user doesn't filter rooms...
		else
		{
			//If only one room is given, say name of that room.
			if(this.d_rooms.size() == 1)
				return String.format(Intl.intl("Goto %s"), this.d_rooms.iterator().next().getName());

		}

		//default to name of behavior.
		return String.format(Intl.intl("Goto Rooms"));
	}

	/**The given name of this behavior, if any.
	 * @return the name of this object; may be empty or null.
	 */
	public String getSetName()
	{
		return super.getName();
	}

	@Override
	public PropertyDefs<GotoRooms> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	/**Gets a set of supported props.
	 * @param options ignored
	 * @return a set of supported props.
	 */
	@Override
	public Set<Object> getPropTypes(@SuppressWarnings("unused") int options)
	{
		return PROP_TYPES.props();
	}

	@Override
	public Object getProperty(Object property)
	{
		if(property == NAME)
			return(Object)this.getName();
		else if(property == PROP_ROOMS)
			return getRooms();
		else if(property == PROP_FILTER)
			return getFilter();
		else
			return ICompElement.NOT_SUPPORTED;
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		if(property == NAME)
			setName((String)value);
		else if(property == PROP_ROOMS)
			setRooms((Set<IEgressOccupiable>)value);
	}

	@Override
	public IDestination getDestination()
	{
		Collection<IEgressOccupiable> destRooms = d_rooms;

		//apply filter if there are no referenced rooms.
		if(destRooms.isEmpty() && getAnyAllowed())
		{
			MerlinData md = (MerlinData) getDomain();
			// Without a domain there is nothing to search, so destRooms stays as the empty
			// d_rooms.
			if(md != null)
				destRooms = md.floors.flatten(IEgressOccupiable.class, d_filter);
		}

		// When no lookup happened destRooms is the same object as d_rooms; Destination relies on
		// that identity to tell the two cases apart.
		return new Destination(this, d_rooms, destRooms);
	}

	//dependencies:

	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		PROP_TYPES.takeDepSnapshot(this, deps);
	}

	private int surrogateHashCode()
	{
		int hash = 7;
		for(IEgressOccupiable room : getRooms())
			hash = 31 * hash + theUtil.hashCode(room);
		// The filter is folded in after the rooms, so the same rooms with a different filter hash
		// differently.
		hash = 31 * hash + theUtil.hashCode(getProperty(PROP_FILTER));
		return hash;
	}

	public boolean surrogateEquals(Object comparable)
	{
		if(comparable == this)
			return true;
		else if(comparable == null || this.getClass() != comparable.getClass())
			return false;
		else
		{
			GotoRooms comparableBehavior = (GotoRooms)comparable;
			return Objects.equals(getSetName(), comparableBehavior.getSetName())
				&& getProperty(PROP_FILTER).equals(comparableBehavior.getProperty(PROP_FILTER))
				&& theUtil.surrogateSetsEqual(d_rooms, comparableBehavior.getRooms());
		}
	}

	public static class Destination implements IDestination
	{
		/**Object of which this {@link Destination}.*/
		private final IMerlinObj d_sourceObj;

		/**The rooms supplied to this goal.
		 * If empty, a filter was used instead.*/
		private final Set<IEgressOccupiable> d_rooms;

		/**The rooms that were actually used.
		 * If none were given, a filter was given instead, and these are the flattened rooms filtered in.
		 */
		private final Collection<IEgressOccupiable> d_destRooms;

		/**Creates a new destination out of the given rooms.
		 * @param sourceObj the object of which this {@link Destination}.
		 * @param inputRooms the rooms supplied to this goal.
		 * 					 If empty, a filter was used instead.
		 * @param finalRooms the rooms that were actually used.
		 * 					 If none were given, a filter was given instead, and these are the flattened rooms filtered in.
		 */
		public Destination(IMerlinObj sourceObj, Set<IEgressOccupiable> inputRooms, Collection<IEgressOccupiable> finalRooms)
		{
			d_sourceObj = sourceObj;
			d_rooms = inputRooms;
			d_destRooms = finalRooms;
		}

		@Override
		public boolean equals(Object o)
		{
			// Only the supplied rooms are compared; two filter-based destinations with empty room
			// sets compare equal whatever they found.
			return o == this || (o instanceof Destination) && ((Destination)o).getRooms().equals(d_rooms);
		}

		@Override
		public int hashCode()
		{
			return 0xFAAFE324 ^ d_rooms.hashCode();
		}

		/**Gets the original, specified rooms of this destination.
		 * @return a set of rooms that were supplied.
		 */
		protected Set<IEgressOccupiable> getRooms()
		{
			return d_rooms;
		}

		/**Determines whether the given source can reach the destination.
		 * @param source the source to check.
		 * @return the unreachable report, or null if the destination is reachable.
		 */
		@Override
		public IUnreachable getUnreachable(IEgressComp source)
		{
			Collection<IEgressOccupiable> rooms = d_destRooms;
			// Identity check: different objects mean the rooms came from the filter, so reaching
			// any one of them is enough.
			if(d_rooms != d_destRooms)
			{
				//if the source finds any room, the goal is reachable.
				if(MerlinUtil.isConnected(source, rooms))
					return null;

				//otherwise, an error is reported with all of the used rooms.
				else
					return allRoomsUnreachable(source, d_destRooms);
			}

			else
			{
				List<IEgressOccupiable> unreachable = new ArrayList<>(d_rooms.size());
				for(IEgressOccupiable room : d_rooms)
					if(!MerlinUtil.isConnected(source, room))
						unreachable.add(room);

				//if the source is not found in any of the given rooms, error with all rooms.
				if(unreachable.size() == d_rooms.size())
					return allRoomsUnreachable(source, d_rooms);

				//if some of the rooms are unreachable (but not all), error with the unreachable rooms.
				else if(!unreachable.isEmpty())
					return someRoomsUnreachable(source, unreachable);

				//if all of the rooms are accessible, not an unreachable destination.
				else
					return null;
			}
		}

		private IUnreachable allRoomsUnreachable(IEgressComp csource, Collection<? extends IEgressOccupiable> rooms)
		{
			// Built lazily, so names are read when the error is produced rather than when
			// reachability is checked.
			return (source) -> {
				String name = MerlinUtil.getName(source);
				String cname = MerlinUtil.getName(csource);
				String thisname = MerlinUtil.getName(d_sourceObj);
				return new SimError(SimError.Level.CRITICAL,
					 String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected to any rooms in \"%3$s\"."), name, cname, thisname),
					 String.format(Intl.intl("Connect \"%1$s\" to at least one room in \"%2$s\"."), cname, thisname),
					 collect(source, csource, rooms)
				);
			};
		}

		private IUnreachable someRoomsUnreachable(IEgressComp csource, Collection<? extends IEgressOccupiable> rooms)
		{
			return ((source) -> {
				String name = MerlinUtil.getName(source);
				String cname = MerlinUtil.getName(csource);
				String thisname = MerlinUtil.getName(d_sourceObj);
				return new SimError(SimError.Level.MODERATE,
						String.format(Intl.intl("Error in \"%1$s\": \"%2$s\" is not connected to %3$d rooms of \"%4$s\"."), name, cname, rooms.size(), thisname),
						String.format(Intl.intl("Connect \"%1$s\" with the rooms specified in \"%2$s\"."), cname, thisname),
						collect(source, csource, rooms)
				);
			});
		}

		/**Collects together the relevant components from the given source toward the rooms.
		 * Avoids duplicated objects.
		 * Order: original source, original source component, destination BI, affected rooms.
		 * @param source the source linked.
		 * @param csrc the source linked.
		 * @param rooms the rooms in question.
		 * @return a list of all unique and relevant objects.
		 */
		private List<IMerlinObj> collect(IMerlinObj source, IEgressComp csrc, Collection<? extends IEgressOccupiable> rooms)
		{
			// Sized for the source plus rooms; adding csrc and d_sourceObj may grow it past that.
			List<IMerlinObj> objs = new ArrayList<>(1 + rooms.size());
			objs.add(source);

			//does not equal source, so should be the component associated from the source link:
			if(csrc != source) objs.add(csrc);

			//does not equal source or csrc, so must be the destination BI that caused this behavior.
			if(d_sourceObj != source) objs.add(d_sourceObj);

			//any rooms (since source is handled first, this should not add duplicates).
			objs.addAll(rooms);
			return objs;
		}

		@Override
		public Collection<? extends IEgressComp> getExitComponents()
		{
			return d_destRooms;
		}
	}

	/**Represents a simple filter that can indicate an immutable, user-friendly name.*/
	public static interface IFilter extends Predicate<IEgressOccupiable>
	{
		/**Gets a visually-meaningful name for this filter.
		 * @return a name for this filter.
		 */
		public abstract String getName();

		/**Whether an action using this filter is terminal and must be last.
		 */
		public abstract boolean isTerminal();
	}
}

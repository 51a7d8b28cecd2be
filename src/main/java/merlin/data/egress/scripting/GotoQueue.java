package merlin.data.egress.scripting;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.queues.IGotoQueueDestination;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/**Directs traffic into queue processors.*/
public class GotoQueue extends NamedMerlinObj implements IBehaviorAction, IDirectDependent<MerlinData>, ICyclicSurrogate
{
	static final long serialVersionUID = 1L;


	//PROPERTIES

	/**Queue prop.*/
	@Deprecated
	public static final IPropertySet.Prop<QueueObject> PROP_QUEUES = new IPropertySet.Prop<>("GotoQueue.QUEUES", null);

	/**Queue objects prop.<br>
	 * This is deprecated and replaced by PROP_QUEUE_DESTINATIONS.
	 */
	@Deprecated
	public static final IPropertySet.Prop<Set<QueueObject>> PROP_QUEUE_OBJECTS = new IPropertySet.Prop<>("GotoQueue.QUEUE_OBJECTS", Collections.emptySet());

	/**Queue comps prop.<br>
	 * This is deprecated and replaced by PROP_QUEUE_DESTINATIONS.
	 */
	@Deprecated
	public static final IPropertySet.Prop<Set<QueueObjectComp>> PROP_QUEUE_COMPS = new IPropertySet.Prop<>("GotoQueue.QUEUE_COMPS", Collections.emptySet());

	private PropertySet d_props = new PropertySet();

	/**Single queue of old files; migrated into the props on read.*/
	@Deprecated
	private QueueObject d_queue;

	/**Queue destinations prop.**/
	public static final DisplayProp<Set<IGotoQueueDestination>> PROP_QUEUE_DESTINATIONS = DisplayProps.buildGeneric("GotoQueue.QUEUE_DESTINATION", Set.class, DisplayProps.emptySet(IGotoQueueDestination.class), Intl.intl("Queue"), "")
			.attrMarkScenarioSupported()
			.attrFormatValue((Set<IGotoQueueDestination> queues) -> MerlinUtil.formatNamedSet(queues, Intl.intl("[none]")))
			.attrToProp();

	/**Static registration of props.*/
	public static final PropertyDefs<GotoQueue> PROP_TYPES = new PropertyDefs<>(GotoQueue.class, List.of(), NAME, PROP_QUEUE_DESTINATIONS);

	static
	{
		// Weak links to each destination; the filter skips the MerlinData's own queues object, and
		// replacement swaps the old value for the new one inside the set.
		PROP_TYPES.registerDependency(PROP_QUEUE_DESTINATIONS, Dependencies.newDependency(PROP_QUEUE_DESTINATIONS, DLink.WEAK, IGotoQueueDestination.class,
				(icd, src, set) -> set.stream(),
				(icd, src) -> sq -> sq != ((MerlinData) icd).queues,
				(icd, src, set, old, repl) -> Dependencies.replaceSetValue(set, old, repl)
			)
		);
	}

	/**Creates a goto queue attached to a single destination.
	 * @param queue the queue or sequence of queues to direct the traffic to.
	 */
	public GotoQueue(IGotoQueueDestination queue)
	{
		this(Collections.singleton(queue));
	}

	/**Creates a goto queue attached to one or more queues.
	 * @param queues the queues or sequences of queues to direct the traffic to.
	 */
	public GotoQueue(Set<IGotoQueueDestination> queues)
	{
		super(null);
		set(PROP_QUEUE_DESTINATIONS, queues);
	}

	/**Deserializes this instance of GotoQueue.
	 * @param in the serialization stream.
	 * @throws IOException in the case of io error.
	 * @throws ClassNotFoundException if classes in the scenario file have changed.
	 */
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
	{
		in.defaultReadObject();

		// Files older than VER_0143 held a single d_queue field; it is wrapped into a one-element
		// set so the 0144 step below can migrate it like newer files.
		if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0143))
		{
			// Replaced before any set call, since defaultReadObject leaves whatever the stream
			// held and older streams may lack a usable property set.
			d_props = new PropertySet();

			Set<QueueObject> qObjs = new LinkedIdentityHashSet<>();
			qObjs.add(d_queue);

			set(PROP_QUEUE_OBJECTS, qObjs);
			set(PROP_QUEUE_COMPS, Collections.emptySet());
			// Cleared once migrated so the legacy field is not carried forward as a second source
			// of the destination.
			d_queue = null;
		}

		// Runs for pre-0143 files too, so their freshly built queue-object set continues on into
		// PROP_QUEUE_DESTINATIONS.
		if(MerlinOIS.isPrior(in, MerlinIO.Version.VER_0144))
		{
			Set<QueueObject> queues = get(PROP_QUEUE_OBJECTS);
			Set<QueueObjectComp> groups = get(PROP_QUEUE_COMPS);

			// The legacy props are dropped so only PROP_QUEUE_DESTINATIONS holds destinations
			// after the read.
			d_props.remove(PROP_QUEUE_OBJECTS);
			d_props.remove(PROP_QUEUE_COMPS);

			// Identity-based and insertion-ordered, so queues come before comps and
			// equal-but-distinct objects are all kept.
			Set<IGotoQueueDestination> destinations = new LinkedIdentityHashSet<>();
			destinations.addAll(queues);
			destinations.addAll(groups);

			set(PROP_QUEUE_DESTINATIONS, (destinations.isEmpty()? Collections.emptySet() : destinations));
		}
	}

	//Taking care of stuff:

	@Override
	public GotoQueue getRestoreObj()
	{
		return this.clone();
	}

	@Override
	public GotoQueue clone()
	{
		GotoQueue clone = (GotoQueue) super.clone();
		// The property set is copied so edits to the clone's destinations do not reach this
		// instance.
		clone.d_props = d_props.clone();
		return clone;
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if(!(obj instanceof GotoQueue)) return;
		GotoQueue gq = (GotoQueue) obj;

		// Updates are paused so the name and destination changes are applied as one batch.
		pauseUpdates();
			setName(gq.getSetName());
			set(PROP_QUEUE_DESTINATIONS, gq.getDestinations());
		resumeUpdates();
	}

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet)
	{
		if(comparable == this)
			return true;
		else if((comparable != null) && (comparable.getClass().equals(this.getClass())))
		{
			GotoQueue gq = (GotoQueue) comparable;
			// Compares the set name rather than getName so that a generated default name does not
			// count toward equality.
			return Objects.equals(getSetName(), gq.getSetName())
				&& theUtil.surrogateSetsEqual(get(PROP_QUEUE_DESTINATIONS), gq.get(PROP_QUEUE_DESTINATIONS), comparedSet);
		}
		else
			return false;
	}

	//Flags:
	@Override
	public boolean mustBeLast()
	{
		return false;
	}

	@Override
	public boolean isTerminal()
	{
		return false;
	}

	@Override
	public boolean isImmediate()
	{
		return false;
	}

	//Property getters/setters:

	@Override
	public String getName()
	{
		//if user provides one, use it.
		String name = super.getName();
		// A user-set name always wins; the generated names below apply only when none was set.
		if(name != null) return name;

		//if only 1 queue is destination, say name of that queue.
		Set<IGotoQueueDestination> dests = getDestinations();
		if(dests.size() == 1)
		{
			IGotoQueueDestination dest = dests.iterator().next();
			// A single destination that is not INamed falls through to the generic name.
			if(dest instanceof INamed)
				return String.format(Intl.intl("Goto %s"), ((INamed)dest).getName());
		}

		//default:
		return Intl.intl("Goto Queues");
	}

	/**Gets the name of this set of goto queues.<br>
	 * This is an alias for super.getName()
	 * @return the name of the set of goto queues.
	 */
	public String getSetName()
	{
		return super.getName();
	}

	/**Gets the n-degree destinations of this behavior.
	 * @return the collection of destinations supported by this {@code GotoQueue}.
	 */
	public Set<IGotoQueueDestination> getDestinations()
	{
		return get(PROP_QUEUE_DESTINATIONS);
	}

	/**Gets the immediate queues for this goto queue.
	 * @return the immediate queues supported by this {@code GotoQueue}.
	 */
	public Set<QueueObject> getExplicitQueues()
	{
		return theUtil.filter(getDestinations(), QueueObject.class);
	}

	/**Gets every queue in this GotoQueue.
	 * This includes any queues indirectly connected through QueueObjectComps.
	 * @return A set of every queue that comprises this GotoQueue.
	 */
	public Collection<QueueObject> getQueues()
	{
		// Unlike getExplicitQueues, this expands QueueObjectComps into the queues they contain.
		return MerlinUtil.flatten(getDestinations(), QueueObject.class);
	}

	/**Gets the indirect queues for this goto queue.
	 * @return the set of queue components used by this {@code GotoQueue}.
	 */
	public Set<QueueObjectComp> getQueueComps()
	{
		return theUtil.filter(getDestinations(), QueueObjectComp.class);
	}


	//Special property interpretations:

	@Override
	public PropertyDefs<GotoQueue> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	/**Gets a set of supported props.
	 * @param options ignored
	 * @return a set of supported props.
	 */
	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES.props();
	}

	@Override
	public Object getProperty(Object property)
	{
		if(property == NAME)
			return getName();
		else if(property instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop<?>)property);
		return ICompElement.NOT_SUPPORTED;
	}

	/**Gets a local property.
	 * @param <T> the property's type.
	 * @param prop the property to find.
	 * @return the value stored in that prop.
	 */
	public <T> T get(IPropertySet.Prop<T> prop)
	{
		return (T) d_props.get(prop);
	}

	@Override
	public <T> void setProperty(final Object property, final T value)
	{
		if(property == NAME)
			setName((String)value);
		else if(property instanceof IPropertySet.Prop)
			set((IPropertySet.Prop<T>)property, value);
	}

	/**Sets a local property.
	 * @param <T> the type of property.
	 * @param prop the property to set.
	 * @param value the value to place in the property.
	 */
	public <T> void set(IPropertySet.Prop<T> prop, T value)
	{
		// An equal value returns early so no change event is fired.
		if(Objects.equals(get(prop), value)) return; //unchanged, no event.
		// setIfNotDefault is used so a value equal to the prop default can be stored as absent.
		d_props.setIfNotDefault(prop, value);
		changedEvt(prop);
	}

	//Dependencies:

	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
}

/*
 * Defines a named, ordered list of behavior actions that occupants follow, with an initial-delay
 * distribution, a display colour and tags. The add and addAll methods admit only IBehaviorAction
 * members, and readObject fills in missing fields and migrates social-distance changes from older
 * streams. ChangeBehavior actions link behaviors into a graph that may contain cycles.
 * getReferencedBehaviors, deepFlatten, pathsContain and tracePath walk that graph, each keeping a
 * visited set so that a cycle ends the walk. getProperty and setProperty route the delay, colour
 * and tags to their own fields and everything else to the parent composite, and cyclicEquals and
 * surrogateHashCode compare and hash behaviors through those properties and members.
 */
package merlin.data.egress.scripting;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.dependencies.SkipDep;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

public class Behavior extends GeomComposite<IBehaviorAction> implements ICyclicSurrogate, IDirectDependent<MerlinData>
{
    private static final long serialVersionUID = 1;

    /**
     * Never null after construction or deserialization; an empty set means the behavior has no
     * tags.
     */
    private Set<Tag> d_tags;

    public static final DisplayProp<IDistributedVal<UnitDouble>> PROP_INI_DELAY = DisplayProps.<IDistributedVal<UnitDouble>>buildGeneric("Behavior.INI_DELAY",
            IDistributedVal.class, new ConstantCurve(new UnitDouble(0, SI.SECOND)),
            Intl.intl("Initial Delay"), "").attrMarkScenarioSupported().attrToProp();

    /**
     * The delay, tags and colour props are added to those inherited from GeomComposite; the static
     * block then registers the tag dependencies on this table.
     */
    public static final PropertyDefs<Behavior> PROP_TYPES = new PropertyDefs<>(Behavior.class,
            GeomComposite.PROP_TYPES, PROP_INI_DELAY, TAGS, COLOR);
    static
    {
        TagsUtil.registerTagsDependency(PROP_TYPES);
    }

    /**
     * Fixed constant mixed into the caller's seed by getDelayVal so that delay sampling draws its
     * own repeatable random stream.
     */
    private static final long s_delaySeed = 0xfab88cc8dfa9L;

    @SkipDep
    private IDistributedVal<UnitDouble> d_initialDelay;
    @SkipDep
    private Color d_color;

    private static final Predicate<ICompElement> s_filter = new TypeFilter(IBehaviorAction.class);

    public Behavior(String name)
    {
        // A constant zero-second delay, so a behavior built without a delay starts at once.
        this(name, new ConstantCurve(new UnitDouble(0, SI.SECOND)));
    }
    
    public Behavior(String name, IDistributedVal<UnitDouble> initialDelay)
    {
        super(name);
        d_initialDelay = initialDelay;
        // Each new behavior gets a random colour, including copies made from a base behavior.
        d_color = MerlinUtil.newRandomOccColor();
        d_tags = Collections.emptySet();
    }

    public Behavior(String name, IBehaviorAction action)
    {
        this(name);

        add(action);
    }
    
    public Behavior(String name, IDistributedVal<UnitDouble> initialDelay, IBehaviorAction action)
    {
        this(name, initialDelay);
        
        add(action);
    }

    public Behavior(String name, Behavior baseBehavior)
    {
        // The copy shares the base behavior's delay object, gets a fresh colour and empty tags,
        // and receives a clone of each action so edits to the copy's actions leave the base
        // behavior alone.
        this(name, baseBehavior.d_initialDelay);

        for(ICompElement member : baseBehavior.getMembers())
        {
            if(member instanceof IBehaviorAction ba)
            {
                member = (IBehaviorAction) ba.clone();
            }
            // Members that are not actions reach add uncloned, and add then drops them.
            add(member);
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        // Fields missing from the stream come back as null, so colour and tags are rebuilt with
        // the same defaults the constructors use.
        in.defaultReadObject();

        if (d_color == null)
        {
            d_color = MerlinUtil.newRandomOccColor();
        }
        
        if (d_tags == null)
        {
            d_tags = Collections.emptySet();
        }
        
        // Streams written before VER_0165 lack a separate social-distance filter, so one is
        // inserted before each social-distance change.
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0165))
        {
            // Older files: add an explicit social distance filter next to each social distance change
            Object[] children = getChildren().toArray();
            // Walks the children from the end so that inserting at index i shifts only children
            // that were already handled. For example, with changes at 1 and 3, the insert at 3
            // leaves index 1 pointing at the same child.
            for(int i = children.length - 1; i >= 0; --i)
            {
                Object value = children[i];
                if(value instanceof ChangeProfileProp)
                {
                    ChangeProfileProp changeProp = (ChangeProfileProp) value;
                    if(changeProp.getProp() == OccProfile.PROP_SOCIAL_DIST)
                    {
                        // A disabled distance becomes 0 m plus a reject-all filter; any other
                        // value is kept and paired with an accept-all filter.
                        if(changeProp.getValue() instanceof DisabledCurve)
                        {
                            changeProp.set(ChangeProfileProp.VALUE, new ConstantCurve(new UnitDouble(0, SI.METER)));

                            insert(Collections.singletonList(new ChangeProfileProp<>(
                                        OccProfile.PROP_SOCIAL_DIST_FILTER, ObjsFilter.rejectAll())), i);
                        }
                        else
                        {
                            insert(Collections.singletonList(new ChangeProfileProp<>(
                                        OccProfile.PROP_SOCIAL_DIST_FILTER, ObjsFilter.acceptAll())), i);
                        }
                    }
                }
            }
        }
    }

    @Override
    public Predicate<ICompElement> getFilter()
    {
        return s_filter;
    }

    @Override
    public Composite<?> newGroup(String name)
    {
        // Returns null, so no subgroup is ever created inside a behavior.
        return null;
    }

    public void setColor(Color color)
    {
        // The equality check comes first; since equals with null is false, a null colour reaches
        // the next check and is ignored, keeping d_color non-null.
        if (d_color.equals(color))
        {
            return;
        }
        
        if (color == null)
        {
            return;
        }

        d_color = color;
        changedEvt(COLOR);
    }

    public Color getColor()
    {
        return d_color;
    }

    /**
     * Reseeds the caller's Random before sampling, so the same baseSeed and delay distribution
     * always give the same delay, and the draw is independent of any earlier use of rand.
     */
    public UnitDouble getDelayVal(Random rand, long baseSeed)
    {
        // The delay seed is chosen as the base seed, XORed with the delay
        // seed to ensure that it can be re-created consistently and reproducibly.
        long seed = baseSeed ^ s_delaySeed;
        rand.setSeed(seed);
        return d_initialDelay.getValue(rand);
    }

    @Override
    public void restoreFrom(Object obj)
    {
        if (!(obj instanceof Behavior other))
        {
            return;
        }

        pauseUpdates();
        // Updates stay paused through the parent restore and the field copies so that listeners
        // see one change; the delay, colour and tags are shared with the source, not copied.
        super.restoreFrom(obj);
        d_initialDelay = other.d_initialDelay;
        d_color = other.d_color;
        d_tags = other.d_tags;
        resumeUpdates();
    }

    @Override
    public void add(ICompElement obj)
    {
        // Anything that is not an IBehaviorAction is dropped silently.
        if (!(obj instanceof IBehaviorAction))
        {
            return;
        }

        super.add(obj);
    }

    @Override
    public void addAll(Collection<? extends ICompElement> objs)
    {
        // Only add the behavior actions
        super.addAll(theUtil.filter(objs, IBehaviorAction.class));
    }

    public IDistributedVal<UnitDouble> getInitialDelay()
    {
        return d_initialDelay;
    }

    public void setInitialDelay(IDistributedVal<UnitDouble> iniDelay)
    {
        d_initialDelay = iniDelay;
        // No equality check here, so setting the same delay still fires a change event, and one
        // that names no specific property.
        changedEvt();
    }

    @Override
    public PropertyDefs<Behavior> getAllLocalProperties()
    {
        return PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options)
    {
        return PROP_TYPES.props();
    }

    @Override
    public Object getProperty(Object property)
    {
        if(property == PROP_INI_DELAY)
        {
            return getInitialDelay();
        }
        else if(property == COLOR)
        {
            return getColor();
        }
        else if (property == TAGS)
        {
            return getTags();
        }
        else
        {
            // Every property other than the delay, colour and tags, such as the name, is handled
            // by the parent composite.
            return super.getProperty(property);
        }
    }

    @Override
    public <T> void setProperty(Object property, T value)
    {
        if(property == PROP_INI_DELAY)
        {
            setInitialDelay((IDistributedVal<UnitDouble>) value);
        }
        else if(property == COLOR)
        {
            setColor((Color) value);
        }
        else if (property == TAGS)
        {
            setTags((Set) value);
        }
        else
        {
            super.setProperty(property, value);
        }
    }

    public Set<Tag> getTags()
    {
        return d_tags;
    }
    
    public void setTags(Set<Tag> tags)
    {
        // Null or equal tags are compared with Objects.equals, so an unchanged set raises no
        // event; the set is stored as given, not copied.
        if (Objects.equals(tags, d_tags))
        {
            return;
        }
        
        d_tags = tags;
        changedEvt();
    }

    public Optional<IBehaviorAction> getLastAction()
    {
        if (isEmpty())
        {
            return Optional.empty();
        }

        // Looks only at direct members of type IBehaviorAction and returns the last one in member
        // order.
        return theUtil.getLast(getMembers(IBehaviorAction.class));
    }

    /**
     * Adds every behavior reachable through ChangeBehavior actions, directly or through other
     * behaviors, to the given set, without adding this behavior itself. Checking the set before
     * recursing stops at behaviors already present, which ends cycles such as A to B to A.
     */
    public void getReferencedBehaviors(Set<Behavior> allUsedBehaviors)
    {
        Collection<ChangeBehavior> changeBehaviorActions = flatten(ChangeBehavior.class);
        for (ChangeBehavior action : changeBehaviorActions)
        {
            for (Behavior b : action.getAllTargetBehaviors())
            {
                if (allUsedBehaviors.contains(b))
                {
                    // Already processed. Skip
                    continue;
                }

                allUsedBehaviors.add(b);
                b.getReferencedBehaviors(allUsedBehaviors);
            }
        }
    }
    
    /**
     * Collects all elements of the given type from this behavior and from
     * every behavior it references, directly or indirectly.
     */
    public <T> Collection<T> deepFlatten(final Class<T> type)
    {
        // The result keeps each element once by identity, in the order in which the behaviors'
        // elements were added.
        Set<T> result = new LinkedIdentityHashSet<T>();
        deepFlatten(type, result);
        return result;
    }

    public <T> void deepFlatten(final Class<T> type, Collection<T> result)
    {
        // An identity set, so two distinct behaviors that compare equal are both flattened;
        // seeding it with this behavior keeps the root from being walked again through a back
        // reference.
        Set<Behavior> behaviors = new IdentityHashSet<Behavior>();

        behaviors.add(this);
        getReferencedBehaviors(behaviors);

        behaviors.forEach(b -> result.addAll((Collection<T>) b.flatten(type)));
    }

    public <T> boolean allPathsContain(final Class<T> type)
    {
        return pathsContain(type, this, true);
    }

    public <T> boolean somePathsContain(final Class<T> type)
    {
        return pathsContain(type, this, false);
    }

    /**
     * Depth-first walk over ChangeBehavior targets using a stack. In all-paths mode, false is
     * returned as soon as a behavior without the element either branches nowhere or is reached a
     * second time. This includes loops and two actions that lead to the same behavior. In
     * some-paths mode, the first behavior that contains the element returns true, and revisits are
     * skipped.
     */
    private static <T> boolean pathsContain(final Class<T> type, final Behavior rootBehavior, final boolean allPaths)
    {
        // Walks each reachable branch of the behavior tree and tests if the requested object is present.

        Deque<Behavior> open = new ArrayDeque<>();
        Set<Behavior> closed = new HashSet<>(); // Tracks referenced behaviors that have already been visited.
        open.add(rootBehavior);
        while (!open.isEmpty())
        {
            final Behavior b = open.pop();

            if (closed.contains(b))
            {
                // Already visited branch; skip
                if (allPaths)
                {
                    // If all paths must contain the object, this implies that there exists
                    // a path that does not contain the object.
                    return false;
                }
                continue;
            }

            closed.add(b);

            final Collection<T> localActions = b.flatten(type);
            // A behavior containing the element ends its branch: its ChangeBehavior targets are
            // not explored.
            if(!localActions.isEmpty())
            {
                if (allPaths)
                {
                    // This branch contains the object. Move to the next open branch
                    continue;
                }
                
                // If in "some" mode, this branch contains the object. Return true.
                return true;
            }

            // This behavior doesn't provide the object, but might contain
            // a path that eventually does. Walk those components and add the corresponding
            // behaviors into the stack.
            final Collection<ChangeBehavior> changeBehaviorActions = b.flatten(ChangeBehavior.class);
            if (changeBehaviorActions.isEmpty())
            {
                // This path cannot provide the object, and does not branch to behaviors that might
                // contain the object. It ends here.
                if (allPaths)
                {
                    // One of the paths does not contain the object.
                    return false;
                }
                continue;
            }

            for (ChangeBehavior changeBehavior : changeBehaviorActions)
            {
                // Targets are pushed onto the stack, so the most recently pushed target is
                // examined next.
                changeBehavior.getAllTargetBehaviors().forEach(open::push);
            }
        }

        if (allPaths)
        {
            // All paths were checked. Since the method did not return false
            // yet, we can conclude that they all contain the requested object
            return true;
        }
        else
        {
            // No path contained the requested object. Return false.
            return false;
        }
    }

    /**
     * Depth-first walk over actions that returns the first non-null result of getResult, or null
     * when none is found or this behavior has no actions. Each BehaviorNode keeps its behavior's
     * action iterator and a parent link. The parent chain lets getResult see the path of
     * ChangeBehavior actions that led to the node.
     */
    public <T> T tracePath(Function<BehaviorNode, T> getResult)
    {
        Iterator<IBehaviorAction> actionIt = flatten(IBehaviorAction.class).iterator();
        if (!actionIt.hasNext())
        {
            return null;
        }

        Deque<BehaviorNode> open = new ArrayDeque<>();
        Set<Behavior> closed = new HashSet<>(); // Tracks referenced behaviors that have already been visited.
        open.push(new BehaviorNode(null, this, actionIt, actionIt.next()));
        // Each behavior is entered once, including this one, so cycles through ChangeBehavior
        // targets end the walk.
        closed.add(this);
        while (!open.isEmpty())
        {
            BehaviorNode b = open.pop();

            T result = getResult.apply(b);
            if (result != null)
            {
                return result;
            }

            // The continuation node is pushed before the targets, so the targets are explored
            // before the rest of this behavior. For A = [a1, change to B, a3] and B = [b1], the
            // order is a1, the change, b1, a3.
            if (b.actionIt.hasNext())
            {
                // Push this behavior back onto the open set to continue iterating its actions.
                open.push(new BehaviorNode(b.parent, b.behavior, b.actionIt, b.actionIt.next()));
            }

            if (!(b.action instanceof ChangeBehavior))
            {
                continue;
            }

            // This is a change behavior action. Queue up the actions from the target behaviors.
            ChangeBehavior cb = (ChangeBehavior) b.action;
            for (Behavior behavior : cb.getAllTargetBehaviors())
            {
                if(!closed.add(behavior))
                {
                    continue;
                }
                Iterator<IBehaviorAction> nextActionIt = behavior.flatten(IBehaviorAction.class).iterator();
                // A target with no actions is still marked as visited, but it adds nothing to the
                // stack.
                if (!nextActionIt.hasNext())
                {
                    continue;
                }

                open.push(new BehaviorNode(b, behavior, nextActionIt, nextActionIt.next()));
            }
        }

        return null;
    }

    /**
     * One step of tracePath: the action being visited, its behavior, the iterator that yields the
     * behavior's remaining actions, and the node whose ChangeBehavior led here, which is null at
     * the root.
     */
    public static class BehaviorNode
    {
        public final BehaviorNode parent;
        public final Behavior behavior;
        public final IBehaviorAction action;
        public final Iterator<IBehaviorAction> actionIt;

        public BehaviorNode(BehaviorNode parent, Behavior behavior, Iterator<IBehaviorAction> actionIt, IBehaviorAction action)
        {
            this.parent = parent;
            this.behavior = behavior;
            this.action = action;
            this.actionIt = actionIt;
        }
    }

    /**
     * Combines every property value and each member that is not itself an ICyclicSurrogate, so
     * hashing does not descend into members that are compared cyclically.
     */
    private int surrogateHashCode()
    {
        int hash = 7;

        for(Object prop : getPropTypes(0))
        {
            hash = 31 * hash + theUtil.hashCode(getProperty(prop));
        }

        for(ICompElement member : getMembers())
        {
            if(!(member instanceof ICyclicSurrogate))
            {
                hash = 31 * hash + theUtil.hashCode(member);
            }
        }

        return hash;
    }

    public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet)
    {
        if (comparable == this)
        {
            return true;
        }
        else if (comparable == null || getClass() != comparable.getClass())
        {
            return false;
        }

        Behavior comparableBehavior = (Behavior) comparable;

        for(Object prop : getPropTypes(0))
        {
            // Tags are skipped in the property loop because surrogateSetsEqual below compares them
            // as a set, with comparedSet available to it.
            if(prop == TAGS)
            {
                // Tags are compared separately below.
                continue;
            }
            if(!theUtil.equal(getProperty(prop), comparableBehavior.getProperty(prop), comparedSet))
            {
                return false;
            }
        }

        if (!theUtil.surrogateSetsEqual(getTags(), comparableBehavior.getTags(), comparedSet))
        {
            return false;
        }

        // Members are compared as ordered lists, so the same actions in a different order are not
        // equal.
        return theUtil.surrogateListsEqual(getMembers(), comparableBehavior.getMembers(), comparedSet);
    }

    @Override
    public void takeDepSnapshot(DepList<MerlinData> deps)
    {
        PROP_TYPES.takeDepSnapshot(this, deps);
    }
}

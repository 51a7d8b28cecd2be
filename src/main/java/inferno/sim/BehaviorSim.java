package inferno.sim;

import inferno.data2.ai.ChangeBehaviorGoal;
import inferno.data2.ai.IGoal;

import java.awt.Color;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Predicate;

import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;

/**
 * A named, colored behavior made of a list of goals.
 */
public class BehaviorSim implements Serializable, Iterable<IGoal> {
    static final long serialVersionUID = 1;

    public final String             name;
    public final Color              color;
    public List<IGoal>              goals;

    public  void initGoals(List<IGoal> goals) {
        this.goals = goals;
    }
    /**
     * Shallow copy: the list is new but holds the same goal objects.
     */
    public List<IGoal>  copyGoals() {return new ArrayList<>(goals);}

    public BehaviorSim(String name, Color color, List<IGoal> goals) {
        this.name = name;
        this.goals = goals;
        this.color = color;
    }

    public IGoal get(int ix                 ) {return goals.get(ix);}
    public boolean isEmpty(                 ) {return goals.isEmpty();}
    public int size(                        ) {return goals.size();}
    @Override public Iterator<IGoal> iterator() { return goals.iterator(); }

    @Override public String toString() {
        return String.format("%s: %s", name, goals.toString());
    }

    /** Return all behaviors which might get activated under it. The behavior graph may contain cycles! */
    public Set<BehaviorSim> getReferencedBehaviors() {
        // Insertion-ordered identity set, so results come out in discovery order and behaviors are
        // compared by reference.
        Set<BehaviorSim> result = new LinkedIdentityHashSet<BehaviorSim>();
        getReferencedBehaviors( result);
        return result;
    }
    /** 
     * Adds every behavior reachable through ChangeBehaviorGoals to allUsedBehaviors,
     * not descending into behaviors that are already contained in it.
     */
    public void getReferencedBehaviors(Set<BehaviorSim> allUsedBehaviors) {
        for (IGoal goal : goals) {
            if (goal instanceof ChangeBehaviorGoal) {
                for (BehaviorSim b : ((ChangeBehaviorGoal) goal).getAllTargetBehaviors()) {
                    // The set doubles as the visited marker, so cyclic references end the
                    // recursion.
                    if (allUsedBehaviors.contains(b)) continue;
                    allUsedBehaviors.add(b);
                    b.getReferencedBehaviors(allUsedBehaviors);
                }
            }
        }
    }

    /**
     * Passes the profiles referenced by the goals to allUsedProfiles; does nothing if this
     * behavior is already in visitedBehaviors.
     */
    public void getReferencedProfiles(Set<? super BehaviorSim> visitedBehaviors, Consumer<? super OccProfileSim> allUsedProfiles) {
        if (!visitedBehaviors.add( this)) return;  // we have already been processed, and none of our chained calls will be added anymore either.

        for (IGoal g : goals) {
            g.getReferencedProfiles( visitedBehaviors, allUsedProfiles);
        }
    }
    /** BE SURE visitedBehaviors is in correct state. */
    public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
        getFutureProfileValues( visitedBehaviors, 0, prop, result);
    }
    /** BE SURE visitedBehaviors is in correct state. */
    public <T> void getFutureProfileValues(Set<? super BehaviorSim> visitedBehaviors, int startingGoalIndex, OccProfileSim.IOccProp<T> prop, Consumer<? super T> result) {
        if (startingGoalIndex == 0) {
            // Only a walk from goal 0 marks this behavior visited; a walk starting mid-list
            // neither checks nor sets the mark.
            if (!visitedBehaviors.add( this)) return;  // we have already been processed, and none of our chained calls will be added anymore either.
        }
        for (int i = startingGoalIndex; i < goals.size(); ++i) {
            IGoal g = goals.get( i);
            g.getFutureProfileValues( visitedBehaviors, prop, result);
        }
    }
    public <T extends IGoal> Collection<T> deepFlatten(Class<T> type) {
        return deepFlatten( type, this, 0, Predicates.<T>alwaysTrue(), false);
    }
    public Collection<IGoal> deepFlatten() {
        return deepFlatten( IGoal.class);
    }
    public <T extends IGoal> boolean deepContainsAny(Class<T> type) {
        return deepFlatten( type, this, 0, Predicates.<T>alwaysTrue(), true).isEmpty() == false;
    }

    /**
     * Find all goals which are or might be reached from this behavior, chaining
     * through ChangeBehaviorGoals.
     * @param type The type of goal to add to the result.
     * @param startingBehavior The behavior to start collecting at
     * @param startingGoalIndex The index of the goal within the startingBehavior to start collecting at.
     * @param filter Only returns goals of the correct type satisfying this predicate.
     * @return If findAny == false, then returns all the valid goals found within the flattened behavior, otherwise
     * returns a 1-element list with any valid goal. If there are no valid goals, always returns an empty list.
     */
    public <T extends IGoal> Collection<T> deepFlatten(Class<T> type, BehaviorSim startingBehavior, int startingGoalIndex, Predicate<T> filter, boolean findAny) {
        // Identity set: goals reachable by several paths are reported once.
        Set<T> result = new LinkedIdentityHashSet<T>(); // must be ordered to give results in the expected deterministic order
        Deque<Node> open = new ArrayDeque<Node>();
        Set<BehaviorSim> closed = new IdentityHashSet<BehaviorSim>();
        // The search always starts at this behavior; goals count only once startingBehavior is
        // reached, but earlier behaviors are still walked to find paths to it.
        open.push( new Node( this, Collections.<BehaviorSim>emptySet(), null));

        boolean behaviorStarted = false;
        boolean indexStarted = false;
        while (!open.isEmpty()) {
            Node n = open.pop(); 
            final BehaviorSim b = n.behavior;

            // Each behavior is expanded at most once, so cycles in the behavior graph end the
            // search instead of looping.
            if (!closed.add( b)) continue;

            // On first reaching startingBehavior, the sibling sets along its path are marked
            // closed, so alternative targets of the same ChangeBehaviorGoals that led here are
            // never searched.
            if (!behaviorStarted && b == startingBehavior) {
                for (Node curNode = n; curNode != null; curNode = curNode.parent) {
                    closed.addAll( curNode.siblings);
                }
                behaviorStarted = true;
            }

            if (behaviorStarted) { // ignore anything before this behavior
                int ix = 0;
                for (IGoal g : b) {
                    // startingGoalIndex only limits the goals of the first behavior searched after
                    // behaviorStarted; every later behavior is searched from index 0.
                    if ((indexStarted || ix >= startingGoalIndex) && type.isAssignableFrom( g.getClass()) && filter.test((T) g)) {
                        result.add((T) g);
                        // With findAny, the first match returns at once, giving a one-element set.
                        if (findAny) return result;
                    }
                    ++ix;
                }
            }
            // Set only after the starting behavior's own goals are scanned, so the index limit
            // applies to that one behavior.
            indexStarted |= behaviorStarted;

            for (IGoal g : b) {
                if (g instanceof ChangeBehaviorGoal) {
                    final Set<BehaviorSim> children = ((ChangeBehaviorGoal) g).getAllTargetBehaviors();
                    // Pushing onto a stack gives depth-first order; the shared children set is
                    // kept as siblings for the closing step above.
                    children.forEach( (c) -> open.push( new Node( c, children, n)));
                }
            }
        }
        return result;
    }
    private static class Node {
        public final BehaviorSim           behavior;
        public final Set<BehaviorSim>      siblings;
        public final Node                  parent;
        public Node(BehaviorSim behavior, Set<BehaviorSim> siblings, Node parent) {
            this.behavior = behavior;
            this.siblings = siblings;
            this.parent = parent;
        }
    }

    /**
     * A behavior together with the index of the goal being worked on.
     */
    public static class BehaviorInProgress implements Serializable {
        static final long serialVersionUID = 1;

        public final BehaviorSim behavior;
        public final int goalIndex;
        public BehaviorInProgress (BehaviorSim behavior, int goalIndex) {
            this.behavior = behavior;
            this.goalIndex = goalIndex;
        }
        public BehaviorInProgress (BehaviorSim behavior) { this( behavior, 0);}
    }
}

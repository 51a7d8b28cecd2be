package merlin.data;

import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import merlin.util.Hierarchy;
import merlin.util.MerlinUtil;

import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Class to record Merlin hierarchy and associated functions.
 */
public class MerlinHierarchy implements Serializable
{
    public static final long serialVersionUID = 1;
    
    /**
     * Both maps are identity based, so objects that are equal but distinct are separate nodes. The
     * two maps must always mirror each other: every child key in the first appears in its parent's
     * set in the second.
     */
    private final Map<Object, Object> d_childParentMap = new IdentityHashMap<>();
    private final Map<Object, Set<Object>> d_parentChildMap = new IdentityHashMap<>();

    public MerlinHierarchy()
    {
    }
    
    /**
     * Adds child -> parent relationship, replacing any previous parent of the child
     * @param parent
     * @param child
     * @return always true
     */
    public boolean addToHierarchy(Object parent, Object child)
    {
        Object replaced = d_childParentMap.put(child, parent);
        if( replaced == parent )
            return true;
        else if( replaced != null )
        {
            Set<Object> oldChildren = d_parentChildMap.get(replaced);
            oldChildren.remove(child);
            if( oldChildren.isEmpty() )
                d_parentChildMap.remove(replaced);
        }
                    
        Set<Object> children = d_parentChildMap.get(parent);
        if( children == null )
        {
            // Insertion-ordered identity set keeps children in the order they were added.
            children = new LinkedIdentityHashSet<>();

            d_parentChildMap.put(parent, children);
        }
        
        children.add(child);
        return true;
    }
    
    public boolean addAllToHierarchy(Object parent, Collection<?> children)
    {
        boolean success = true;
        for( Object child : children )
            success &= addToHierarchy(parent, child);
        
        return success;
    }
    
    /**
     * Removes parent relationship to given child
     * @param child
     * @return true if a parent relationship existed and was removed
     */
    public boolean removeFromHierarchy(Object child)
    {
        Object parent = d_childParentMap.remove(child);
        if( parent == null )
            return false;
        
        Set<Object> children = d_parentChildMap.get(parent);
        
        assert (children != null);
        boolean removed = children.remove(child);

        assert removed;
        
        if( children.isEmpty() )
            d_parentChildMap.remove(parent);
        
        return true;
     }
    
    /**
     * Returns false if any object had no parent, but still removes all the others.
     */
    public boolean removeAllFromHierarchy(Collection<?> objs)
    {
        boolean success = true;
        for( Object obj : objs )
            success &= removeFromHierarchy(obj);

        return success;
    }

    public <T> Iterator<T> iterateParents(Class<T> parentType, Object child)
    {
        return Hierarchy.iterateParents(parentType, child, this::getParent);
    }

    /**
     * Fetches the first ancestor with type {@code ancestorType}, starting with the parent of {@code descendant} and moving
     * linearly up toward the root of the hierarchy. 
     * 
     * @param descendant to start search
     * @param ancestorType to get
     * @return first ancestor of type {@code ancestorType} or {@code null} if no ancestor of that type exists.
     */
    public <T> T getAncestor(Object descendant, Class<T> ancestorType)
    {
        return getAncestor(descendant, ancestorType, Predicates.alwaysTrue());
    }

    /**
     * Fetches the first ancestor with type {@code ancestorType}, passing {@code ancestorFilter}, starting with the parent of {@code descendant} and moving
     * linearly up toward the root of the hierarchy. 
     * 
     * @param descendant to start search
     * @param ancestorType to get
     * @param ancestorFilter to pass.
     * @return first ancestor of type {@code ancestorType} and passing {@code ancestorFilter}, or {@code null} if no ancestor of that type/filter exists.
     */
    @SuppressWarnings("unchecked")
    public <T> T getAncestor(Object descendant, Class<T> ancestorType, Predicate<? super T> ancestorFilter)
    {
        Object ancestor = getParent(descendant);
        while( ancestor != null )
        {
            if( ancestorType.isInstance(ancestor) && ancestorFilter.test((T)ancestor))
                return ancestorType.cast(ancestor);
            else
                ancestor = getParent(ancestor);
        }
        
        return null;
    }

    public Object getParent(Object child)
    {
        return d_childParentMap.get(child);
    }

    /**
     * retrieves the direct children of {@code parent}
     * 
     * @param parent
     * @return direct children of {@code parent}, or an empty set if it has none
     */
    public Set<Object> getChildren(Object parent)
    {
        Set<Object> children = d_parentChildMap.get(parent);
        if( children==null )
            children = (Set<Object>)Collections.EMPTY_SET;
        
        return children;
    }

    /**
     * Returns the number of children descendant from {@code parent}.
     * @param parent
     * @return number of children
     */
    public int getNumChildren(Object parent)
    {
        int numChildren = 0;
        Set<Object> children = getChildren(parent);
        for( Object child : children )
            numChildren += 1 + getNumChildren(child);

        return numChildren;
    }

    /**
     * returns the parents of objs.
     * 
     * @param objs to get parents of.
     * @return parents of {@code objs}
     */
    public Set<Object> getParents( Collection<?> objs )
    {
        return Hierarchy.getParents(objs, this::getParent);        
    }

    /**
     * return true if child is descendent of parent
     * @param parent
     * @param child
     * @return true if child is a descendent of parent
     */
    public boolean isDescendent(Object parent, Object child)
    {
        return Hierarchy.isDescendent(parent, child, this::getParent);
    }

    /**
     * Returns the common parent of a set of {@code objs}.
     *   
     * @param objs
     * @return common parent or null
     */
    public Object getCommonParent(Collection<?> objs)
    {
        return Hierarchy.getCommonParent(objs, this::getParent);
    }
    
    /**
     * returns the path of objects between {@code child} and the root of the hierarchy.
     * 
     * @param child
     * @return path between child and root
     */
    public Object[] getPath(Object child)
    {
        return Hierarchy.getPath(child, this::getParent);
    }
    
    /**
     * returns the path of objects between {@code child} and {@code stopParent}; {@code stopParent} itself
     * is included if {@code includeStopParent} is true.
     * 
     * @param child
     * @param stopParent
     * @param includeStopParent
     * @return path between child and stopParent
     */
    public Object[] getPath(Object child, Object stopParent, boolean includeStopParent)
    {
        return Hierarchy.getPath(child, stopParent, includeStopParent, this::getParent);
    }

    @SuppressWarnings("unused")
    private void getPath(List<Object> path, Object child, Object stopParent, boolean includeStopParent)
    {
        Hierarchy.getPath(path, child, stopParent, includeStopParent, this::getParent);
    }
    
    /**
     * A comparator that orders objects by their hierarchy paths.  Where the paths diverge, composites sort before
     * non-composites, then objects are ordered by name, then by their position in the common parent.
     *
     * @param <T>
     */
    public static class FlattenedComparator<T extends IMerlinObj> implements Comparator<T>
    {
        private final MerlinHierarchy d_hierarchy;

        public FlattenedComparator(MerlinHierarchy hierarchy)
        {
            d_hierarchy = hierarchy;
        }
        
        /**
         * Nulls sort first. Paths are compared from the root down; at the first divergence the two
         * differing ancestors are ordered, using their shared parent's order only when that parent
         * is a Composite. If one path is a prefix of the other, the ancestor sorts first.
         */
        @Override
        public int compare(T o1, T o2)
        {
            if( Objects.equals(o1, o2) )
                return 0;
            
            if( o1 == null )
                return -1;
            
            if( o2 == null )
                return 1;
            
            Object[] o1Parents = d_hierarchy.getPath(o1);
            Object[] o2Parents = d_hierarchy.getPath(o2);
            
            int minPathLength = Math.min(o1Parents.length, o2Parents.length);
            for( int i=0; i<minPathLength; ++i )
                if( o1Parents[i] != o2Parents[i] )
                {
                    // At index 0 the roots differ, so there is no common parent and only type and
                    // name are compared.
                    if( i==0 || !(o1Parents[i-1] instanceof Composite) )
                        return commonParentCompare((T)o1Parents[i], (T)o2Parents[i], null);
                    else
                    {
                        @SuppressWarnings("unchecked")
                        Composite<? super T> commonParent = (Composite<? super T>)o1Parents[i-1];
                        
                        return commonParentCompare((T)o1Parents[i], (T)o2Parents[i], commonParent);
                    }
                }
            
            return directAncestorCompare(o1, o2);
        }

        private int directAncestorCompare(T o1, T o2)
        {
            if( d_hierarchy.isDescendent(o1, o2) )
                return -1;
            
            if( d_hierarchy.isDescendent(o2, o1) )
                return 1;

            assert false;
            return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));
        }

        private int commonParentCompare( T o1, T o2, Composite<? super T> commonParent)
        {
            // composites sort before non-composites
            if( !(o1 instanceof Composite) && o2 instanceof Composite )
                return 1;
            
            if( o1 instanceof Composite && !(o2 instanceof Composite) )
                return -1;
            
            // alphabetize if names are different
            {
                int nameComp = MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2));
                if( nameComp != 0 )
                    return nameComp;
            }

            // Identity hash order is stable only within one run and can tie, so equal names with
            // no common parent have no reliable order.
            if( commonParent == null )
                return Integer.compare(System.identityHashCode(o1), System.identityHashCode(o2));   // names were same so arbitrary order
            else
                return Integer.compare(commonParent.indexOf((ICompElement)o1), commonParent.indexOf((ICompElement)o2));
        }
    }
    
    /**
     * Finds an object of type {@code searchType} below {@code dstRoot} whose chain of names matches the path of
     * {@code srcObject} below {@code srcRoot}.
     * 
     * @param md
     * @param searchType
     * @param dstRoot
     * @param srcObject
     * @param srcRoot
     * @return the matching object, or empty if none was found
     */
    public <T> Optional<T> findExistingGroup(MerlinData md, Class<T> searchType, Object dstRoot, Object srcObject, Object srcRoot)
    {
        // Excluding srcRoot makes the path start at the level directly below it, matching the
        // children of dstRoot at index 0. If the path is empty, indexing it fails.
        Object[] igPath = getPath(srcObject, srcRoot, false);
        Deque<FindNode> open = new ArrayDeque<>();
        open.addLast(new FindNode(dstRoot, 0));
        
        while( !open.isEmpty() )
        {
            FindNode node = open.removeLast();
            
            String name = MerlinUtil.getName(igPath[node.pathIx]);
            for( T group : theUtil.filter(getChildren(node.parent), searchType) )
                if( MerlinUtil.getName(group).equals(name) )
                {
                    if( node.pathIx == igPath.length -1 )
                        return Optional.of(group);
                    
                    open.addLast(new FindNode(group, node.pathIx+1));
                }
        }
        
        return Optional.empty();
    }
    private static class FindNode
    {
        public final Object parent;
        public final int pathIx;
        public FindNode(Object parent, int pathIx)
        {
            this.parent = parent;
            this.pathIx = pathIx;
        }
    }
}

// Replacement for the maker's library class thunderheadeng.dependencies.DepSnapshot (not served by any registry), written from its callers.
package thunderheadeng.dependencies;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * A snapshot of the references between the objects of a model, taken by walking the object
 * hierarchy (see {@link ICallback#getChildren}) from given objects.
 * <p>
 * Every {@link IDirectDependent} object of the hierarchy reports its references itself, each with
 * the {@link DepCallback} that can replace it. The snapshot also looks through the other fields of
 * such an object (into collections, maps, arrays and plain value objects, but not into fields
 * marked {@link SkipDep}, skippable classes, other objects of the hierarchy or other
 * {@link IDirectDependent} objects): each object of the hierarchy found there that the object did
 * not report itself is recorded as a reference without link and callback.
 * <p>
 * Only references to objects that pass the interest test are kept.
 *
 * @param <MedT> the mediator (model data) handed to the callbacks
 */
public class DepSnapshot<MedT>
{
    /** What the snapshot needs to know about the model. */
    public interface ICallback
    {
        /** The children of {@code obj} in the hierarchy that the snapshot walks into. */
        Iterable<? extends Object> getChildren(Object obj);

        /** Whether values of class {@code clazz} hold no references worth looking for. */
        boolean isSkippable(Class<? extends Object> clazz);

        /** Whether the model must keep at least one object of the kind of {@code o}. */
        boolean getDomainRequiresAtLeastOne(Object o);
    }

    /** Receives references: {@code source} refers to {@code target} by a link of kind {@code link}. */
    @FunctionalInterface
    public interface RefConsumer<SrcT, RefT>
    {
        void accept(SrcT source, DLink link, RefT target);
    }

    private final ICallback d_callback;
    private final Predicate<Object> d_interesting;
    private final DepList<MedT> d_deps;

    /** The objects of the walked hierarchy. */
    private final Set<Object> d_nodes = Collections.newSetFromMap(new IdentityHashMap<>());
    /** Roots of the hierarchy: neither sources nor looked into. */
    private final Set<Object> d_roots = Collections.newSetFromMap(new IdentityHashMap<>());

    /** Dependencies by target, built on demand from the first {@code d_indexed} dependencies. */
    private final Map<Object, List<Dependency<MedT, ?, ?, ?>>> d_byTarget = new IdentityHashMap<>();
    private final List<Object> d_targets = new ArrayList<>();
    private int d_indexed = 0;

    /**
     * @param mediator          handed to the callbacks; never looked into
     * @param callback          tells the hierarchy and which classes to skip
     * @param interestingDepOns the referenced objects to keep
     */
    public DepSnapshot(MedT mediator, ICallback callback, Predicate<Object> interestingDepOns)
    {
        d_callback = callback;
        d_interesting = interestingDepOns;
        d_deps = new DepList<>(mediator, interestingDepOns);
        if (mediator != null)
        {
            d_roots.add(mediator);
        }
    }

    /**
     * Interest test accepting the given objects (by identity); an empty or null collection accepts
     * every object.
     */
    public static Predicate<Object> accept(Collection<?> objs)
    {
        if (objs == null || objs.isEmpty())
        {
            return obj -> true;
        }
        Set<Object> set = Collections.newSetFromMap(new IdentityHashMap<>());
        set.addAll(objs);
        return set::contains;
    }

    /**
     * Takes the references of {@code children} and all their descendants; {@code root}, the
     * object they belong to, is not itself a source.
     */
    public void start(Object root, Iterable<?> children)
    {
        if (root != null)
        {
            d_roots.add(root);
        }
        snapshot(collectNodes(children));
    }

    /** Takes the references of the given objects and all their descendants. */
    public void takeSnapshot(Collection<?> objs)
    {
        snapshot(collectNodes(objs));
    }

    /** Takes the references of {@code obj} and all its descendants. */
    public void takeSnapshot(Object obj)
    {
        snapshot(collectNodes(Collections.singletonList(obj)));
    }

    /** The references to {@code ref}, in the order they were found. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <T> Set<Dependency<MedT, ? extends IDirectDependent<MedT>, ? super Object, ? super T>> getDependents(T ref)
    {
        List<Dependency<MedT, ?, ?, ?>> deps = index().get(ref);
        return deps == null ? new LinkedHashSet<>() : new LinkedHashSet(deps);
    }

    /** Every referenced object, in the order first found. */
    public Set<Object> getAllDirectDependedOn()
    {
        index();
        return new LinkedIdentityHashSet<>(d_targets);
    }

    /**
     * Hands every reference from a source of type {@code srcType} to a target of type
     * {@code refType} passing {@code refTest} to {@code consumer}, in the order found.
     */
    public <S, T> void getObjReferences(Class<S> srcType, Class<T> refType, Predicate<? super T> refTest,
                                        RefConsumer<? super S, ? super T> consumer)
    {
        for (Dependency<MedT, ?, ?, ?> dep : d_deps.getDependencies())
        {
            if (srcType.isInstance(dep.source) && refType.isInstance(dep.target))
            {
                T target = refType.cast(dep.target);
                if (refTest.test(target))
                {
                    consumer.accept(srcType.cast(dep.source), dep.link(), target);
                }
            }
        }
    }

    /**
     * The targets of type {@code refType} passing {@code refTest} that are referenced by a source
     * of type {@code srcType} passing {@code srcTest}.
     */
    public <S, T> Set<T> getTargets(Class<S> srcType, Predicate<? super S> srcTest,
                                    Class<T> refType, Predicate<? super T> refTest)
    {
        Set<T> result = new LinkedIdentityHashSet<>();
        getObjReferences(srcType, refType, refTest, (src, link, target) -> {
            if (srcTest.test(src))
            {
                result.add(target);
            }
        });
        return result;
    }

    /**
     * The objects of type {@code type} that depend on {@code obj} directly or through other
     * objects (whatever refers to obj, whatever refers to those, and so on).
     */
    public <T> Set<T> getAncestors(Class<T> type, Object obj)
    {
        Map<Object, List<Dependency<MedT, ?, ?, ?>>> byTarget = index();
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<T> result = new LinkedIdentityHashSet<>();
        Deque<Object> open = new ArrayDeque<>();
        seen.add(obj);
        open.add(obj);
        while (!open.isEmpty())
        {
            List<Dependency<MedT, ?, ?, ?>> deps = byTarget.get(open.removeFirst());
            if (deps == null)
            {
                continue;
            }
            for (Dependency<MedT, ?, ?, ?> dep : deps)
            {
                if (seen.add(dep.source))
                {
                    open.add(dep.source);
                    if (type.isInstance(dep.source))
                    {
                        result.add(type.cast(dep.source));
                    }
                }
            }
        }
        return result;
    }

    // ------------------------------------------------------------------ walking

    /** Adds the given objects and their descendants to the hierarchy; returns the new ones. */
    private List<Object> collectNodes(Iterable<?> objs)
    {
        List<Object> added = new ArrayList<>();
        if (objs == null)
        {
            return added;
        }
        Deque<Iterator<?>> open = new ArrayDeque<>();
        open.push(objs.iterator());
        while (!open.isEmpty())
        {
            Iterator<?> it = open.peek();
            if (!it.hasNext())
            {
                open.pop();
                continue;
            }
            Object obj = it.next();
            if (obj == null || d_roots.contains(obj) || !d_nodes.add(obj))
            {
                continue;
            }
            added.add(obj);
            Iterable<? extends Object> children = d_callback.getChildren(obj);
            if (children != null)
            {
                open.push(children.iterator());
            }
        }
        return added;
    }

    private void snapshot(List<Object> sources)
    {
        for (Object src : sources)
        {
            if (src instanceof IDirectDependent<?> dependent)
            {
                int first = d_deps.size();
                @SuppressWarnings("unchecked")
                IDirectDependent<MedT> typed = (IDirectDependent<MedT>) dependent;
                typed.takeDepSnapshot(d_deps);

                Set<Object> reported = Collections.newSetFromMap(new IdentityHashMap<>());
                List<Dependency<MedT, ?, ?, ?>> deps = d_deps.getDependencies();
                for (int i = first; i < deps.size(); i++)
                {
                    if (deps.get(i).source == src)
                    {
                        reported.add(deps.get(i).target);
                    }
                }
                walkFields(src, reported);
            }
        }
    }

    /**
     * Records the objects of the hierarchy that {@code src} holds in its fields and has not
     * reported itself ({@code reported}).
     */
    private void walkFields(Object src, Set<Object> reported)
    {
        Set<Object> visited = Collections.newSetFromMap(new IdentityHashMap<>());
        visited.add(src);
        // pairs of (value to look into, value of the field of src it was found in)
        Deque<Object[]> open = new ArrayDeque<>();
        for (Field field : FIELDS.get(src.getClass()))
        {
            Object val = read(field, src);
            open.add(new Object[] { val, val });
        }
        while (!open.isEmpty())
        {
            Object[] entry = open.removeFirst();
            Object val = entry[0];
            Object fieldVal = entry[1];
            if (val == null || d_roots.contains(val))
            {
                continue;
            }
            if (d_nodes.contains(val))
            {
                if (val != src && d_interesting.test(val) && reported.add(val))
                {
                    d_deps.addFieldRef(src, fieldVal, val);
                }
                continue;
            }
            if (val instanceof IDirectDependent<?> || isLeaf(val) || d_callback.isSkippable(val.getClass())
                || !visited.add(val))
            {
                continue;
            }
            for (Object part : parts(val))
            {
                open.add(new Object[] { part, fieldVal });
            }
        }
    }

    /** The values held by a container or plain value object. */
    private static List<Object> parts(Object val)
    {
        List<Object> parts = new ArrayList<>();
        try
        {
            if (val instanceof Object[] arr)
            {
                Collections.addAll(parts, arr);
            }
            else if (val instanceof Collection<?> coll)
            {
                Collections.addAll(parts, coll.toArray());
            }
            else if (val instanceof Map<?, ?> map)
            {
                for (Map.Entry<?, ?> e : map.entrySet())
                {
                    parts.add(e.getKey());
                    parts.add(e.getValue());
                }
            }
            else if (val instanceof Optional<?> opt)
            {
                parts.add(opt.orElse(null));
            }
            else if (isOwnClass(val.getClass()))
            {
                for (Field field : FIELDS.get(val.getClass()))
                {
                    parts.add(read(field, val));
                }
            }
        }
        catch (RuntimeException e)
        {
            // a container changed while being read: what was read so far is kept
        }
        return parts;
    }

    private static boolean isLeaf(Object val)
    {
        return val instanceof String || val instanceof Number || val instanceof Boolean
               || val instanceof Character || val instanceof Enum<?> || val instanceof Class<?>
               || (val.getClass().isArray() && val.getClass().getComponentType().isPrimitive());
    }

    /** Classes whose fields may be read: not the runtime's own classes, nor lambdas and proxies. */
    private static boolean isOwnClass(Class<?> clazz)
    {
        return !clazz.getModule().isNamed() && !clazz.isHidden() && !clazz.isSynthetic()
               && !java.lang.reflect.Proxy.isProxyClass(clazz);
    }

    private static Object read(Field field, Object obj)
    {
        try
        {
            return field.get(obj);
        }
        catch (IllegalAccessException | RuntimeException e)
        {
            return null;
        }
    }

    /** Per class: the readable, non-static, non-primitive fields not marked {@link SkipDep}. */
    private static final ClassValue<Field[]> FIELDS = new ClassValue<>()
    {
        @Override
        protected Field[] computeValue(Class<?> type)
        {
            List<Field> fields = new ArrayList<>();
            for (Class<?> c = type; c != null && isOwnClass(c); c = c.getSuperclass())
            {
                for (Field field : c.getDeclaredFields())
                {
                    if (Modifier.isStatic(field.getModifiers()) || field.getType().isPrimitive()
                        || field.isAnnotationPresent(SkipDep.class))
                    {
                        continue;
                    }
                    try
                    {
                        if (field.trySetAccessible())
                        {
                            fields.add(field);
                        }
                    }
                    catch (SecurityException e)
                    {
                        // not readable: skipped
                    }
                }
            }
            return fields.toArray(new Field[0]);
        }
    };

    /** Indexes the dependencies found since the last call; returns the index by target. */
    private Map<Object, List<Dependency<MedT, ?, ?, ?>>> index()
    {
        List<Dependency<MedT, ?, ?, ?>> deps = d_deps.getDependencies();
        for (; d_indexed < deps.size(); d_indexed++)
        {
            Dependency<MedT, ?, ?, ?> dep = deps.get(d_indexed);
            d_byTarget.computeIfAbsent(dep.target, t -> {
                d_targets.add(t);
                return new ArrayList<>();
            }).add(dep);
        }
        return d_byTarget;
    }
}

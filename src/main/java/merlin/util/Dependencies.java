/*
 * Builds and runs dependency queries over MerlinData and creates the DepCallback descriptors the
 * dependency framework uses to find and replace references. The getObjReferences overloads merge a
 * class filter and an object filter through toPredicate, take a MerlinDepSnapshot of either the
 * whole data or given source objects, and pass each matching (source, link, target) reference to a
 * consumer. The newDependency factories wrap per-property logic for streaming references out of a
 * value and writing a replacement back, with an undo entry recorded through
 * defaultUndoPropRestore. The replace*Value helpers compute replaced values for sets, urns and
 * arrays.
 */
package merlin.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepCallback.GetReplacementFilter;
import thunderheadeng.dependencies.DepCallback.ReplaceDependencyVal;
import thunderheadeng.dependencies.DepCallback.StreamRefs;
import thunderheadeng.dependencies.DepSnapshot.RefConsumer;
import thunderheadeng.util.IPropertySet.Prop;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Every method is static and no state is shared between calls, so each query builds its own
 * snapshot.
 */
public class Dependencies
{
    /**
     * Accepts every class, so only referencedTest limits which targets reach the consumer.
     */
    public static void getObjReferences(
       MerlinData              md,
       Predicate<? super Scenario>  scenarios,
       Predicate<? super IMerlinObj> referencedTest,
       RefConsumer<? super IMerlinObj, ? super IMerlinObj> references)
    {
       getObjReferences(md, scenarios, Predicates.alwaysTrue(), referencedTest, references);
    }
    
    /**
     * Collects the targets whose class is assignable to type and that pass referencedTest;
     * result.add runs once per reported reference, so a target reached from several sources goes
     * into the same set.
     */
    public static <T extends IMerlinObj> LinkedIdentityHashSet<T> getObjReferences(
        MerlinData              md,
        Predicate<? super Scenario>  scenarios,
        Class<T>                    type, 
        Predicate<? super T>   referencedTest)
    {
        LinkedIdentityHashSet<T> result = new LinkedIdentityHashSet<>();
        // The raw cast lets a Predicate<? super T> test IMerlinObj values; it is unchecked, and
        // the cast of target to T relies on the class filter having admitted only classes
        // assignable to type.
        getObjReferences(md, scenarios, t -> type.isAssignableFrom(t), o -> ((Predicate) referencedTest).test(o), (src, link, target)->result.add((T) target));
        return result;
    }
    
    /**
     * Same filtering as the set-returning overload, but hands each reference straight to the
     * caller's consumer with the target typed as T.
     */
    public static <T> void getObjReferences(
        MerlinData              md,
        Predicate<? super Scenario>  scenarios,
        Class<T>                    type, 
        Predicate<? super T>   referencedTest,
        RefConsumer<? super IMerlinObj, ? super T> references)
    {
        getObjReferences(md, scenarios, t -> type.isAssignableFrom(t), o -> ((Predicate) referencedTest).test(o), (src, link, target)->references.accept(src, link, (T) target));   
    }
    
    /**
     * Merges the class filter and the object filter into one Object predicate for the snapshot;
     * predicates that Predicates reports as constant true or false are swapped for constants, so
     * the unfiltered case never calls them.
     */
    private static Predicate<Object> toPredicate(Predicate<Class<? extends IMerlinObj>> types,
                                                 Predicate<? super IMerlinObj> referencedTest)
    {
        Predicate<Object> typeTest;
        // Every branch but the always-false one still requires IMerlinObj, because the snapshot
        // tests arbitrary objects and objTest casts without checking.
        if (Predicates.alwaysTrue(types))
            typeTest = o -> o instanceof IMerlinObj;
        else if (Predicates.alwaysFalse(types))
            typeTest = Predicates.alwaysFalse();
        else
            typeTest = o -> o instanceof IMerlinObj && types.test(((IMerlinObj)o).getClass());
        
        Predicate<Object> objTest;
        if (Predicates.alwaysTrue(referencedTest))
            objTest = Predicates.alwaysTrue();
        else if (Predicates.alwaysFalse(referencedTest))
            objTest = Predicates.alwaysFalse();
        else
            objTest = o -> referencedTest.test((IMerlinObj)o);

        
        return Predicates.and(typeTest, objTest);
    }
    
    public static void getObjReferences(
        MerlinData              md,
        Predicate<? super Scenario>  scenarios,
        Predicate<Class<? extends IMerlinObj>> types,
        Predicate<? super IMerlinObj> referencedTest,
        RefConsumer<? super IMerlinObj, ? super IMerlinObj> references)
    {
        // The same predicate both limits which objects the snapshot tracks and which references
        // are reported.
        Predicate<Object> test = toPredicate(types, referencedTest);
        MerlinDepSnapshot deps = new MerlinDepSnapshot(md, scenarios, test);
        // start must run before getObjReferences, which reads the snapshot it builds.
        deps.start(md, md.getChildren());    // create snapshot of every IMerlinObj in the MerlinData
        
        deps.getObjReferences(IMerlinObj.class, IMerlinObj.class, test, references);
    }
    
    public static <T extends IMerlinObj> void getObjReferences(
            MerlinData              md,
            Predicate<? super Scenario>  scenarios,
            Collection<? extends IMerlinObj> sourceObjs, 
            Class<T>                    type, 
            Predicate<? super T>       referencedTest,
            RefConsumer<? super IMerlinObj, ? super T> references)
    {
        getObjReferences(md, scenarios, sourceObjs, t -> type.isAssignableFrom(t), o -> ((Predicate) referencedTest).test(o), (src, link, target)->references.accept(src, link, (T) target));   
    }
    
    /**
     * Like the whole-data query, but the snapshot is taken from sourceObjs instead of all children
     * of md.
     */
    public static void getObjReferences(
            MerlinData              md,
            Predicate<? super Scenario>  scenarios,
            Collection<? extends IMerlinObj> sourceObjs,
            Predicate<Class<? extends IMerlinObj>> types,
            Predicate<? super IMerlinObj> referencedTest,
            RefConsumer<? super IMerlinObj, ? super IMerlinObj> references)
    {
        Predicate<Object> test = toPredicate(types, referencedTest);        
        MerlinDepSnapshot deps = new MerlinDepSnapshot(md, scenarios, test);
        deps.takeSnapshot(sourceObjs);
        deps.getObjReferences(IMerlinObj.class, IMerlinObj.class, test, references);
    }
    
    /**
     * Adapts a plain replacement predicate to the GetReplacementFilter form, which ignores the
     * data and source arguments.
     */
    public static <SrcT extends ICompElement, ValT, RefT> DepCallback<MerlinData, SrcT, ValT, RefT> newDependency(
            Prop<ValT> prop,
            DLink link,
            Class<RefT> refType, 
            StreamRefs<MerlinData, SrcT, ValT, RefT>   filterSource,
            Predicate<? super RefT>                  replacementFilter,
            ReplaceDependencyVal<MerlinData, SrcT, ValT, RefT> replaceRef)
    {
        // A null predicate stays null rather than being wrapped, so the callback receives null
        // instead of a filter.
        GetReplacementFilter<MerlinData, SrcT, RefT> f = replacementFilter==null ? null : (MerlinData, src)->replacementFilter;
        return newDependency(prop, link, refType, filterSource, f, replaceRef);
    }
    
    /**
     * Takes a raw Class so a generic RefT, which has no class literal of its own, can still be
     * paired with a class; the raw Class is passed on unchecked.
     */
    public static <SrcT extends ICompElement, ValT, RefT> DepCallback<MerlinData, SrcT, ValT, RefT> newDependencyGeneric(
            Prop<ValT>                    prop,
            DLink link,
            @SuppressWarnings("rawtypes") Class        refType, 
            RefT 
            dummy, // only relevant to determine proper types for the two filters
            StreamRefs<MerlinData, SrcT, ValT, RefT>   filterSource,
            GetReplacementFilter<MerlinData, SrcT, RefT> getReplFilter,
            ReplaceDependencyVal<MerlinData, SrcT, ValT, RefT> replaceRef)
    {
        return newDependency(prop, link, refType, filterSource, getReplFilter, replaceRef);
    }
    
    /**
     * Core factory: wraps the caller's streaming and replacement logic in a ReplaceDep whose read,
     * undo and write steps all act on prop of the source element.
     */
    public static <SrcT extends ICompElement, ValT, RefT> DepCallback<MerlinData, SrcT, ValT, RefT> newDependency(
                                                       Prop<ValT>                    prop,
                                                       DLink link,
                                                       Class<RefT> refType, 
                                                       StreamRefs<MerlinData, SrcT, ValT, RefT>   filterSource,
                                                       GetReplacementFilter<MerlinData, SrcT, RefT> getReplFilter,
                                                       ReplaceDependencyVal<MerlinData, SrcT, ValT, RefT> replaceRef)
    {
        // prop is captured by the read, undo and write lambdas below, so it must be non-null when
        // the callback is built.
        assert prop != null;
        return new DepCallback<MerlinData, SrcT, ValT, RefT>(link, 
                                                             refType, 
                                                             filterSource,
                                                             getReplFilter,
                                                             new DepCallback.ReplaceDep<MerlinData, SrcT, ValT, RefT>(
                                                                 (md, src)->{                                            // getOldProp
                                                                     // An absent property is not expected; with
                                                                     // assertions disabled it yields a null value instead
                                                                     // of throwing.
                                                                     Optional<Nullable<ValT>> oval = src.getNullableProp(prop);
                                                                     assert oval.isPresent();
                                                                     return oval.orElse(Nullable.getNull()).val;
                                                                 },
                                                                 (md, src, ref)->defaultUndoPropRestore(md, src, prop),  // recordUndoEntry
                                                                 (md, src, val)->src.setProp(prop, val),               // setProp
                                                                 replaceRef));
    }
    
    /**
     * Wrapper properties are restored by recording the whole object through IRestorable; all other
     * properties get a single-property restore entry.
     */
    public static <T> void defaultUndoPropRestore(MerlinData md, ICompElement src, Prop<T> prop)
    {
        if (src.isWrapperProp(prop))
        {
            // A wrapper property on an object that is not IRestorable fails the assertion; with
            // assertions disabled it falls through to the single-property entry.
            if (src instanceof IRestorable)
            {
                Undo.insertUndoEntry_restore(md, (IRestorable)src);
                return;
            }
            else
                assert false:String.format("%s must implement %s in order to use property, %s", src.getClass().getSimpleName(), IRestorable.class.getSimpleName(), prop instanceof IDisplayProp ? ((IDisplayProp)prop).getDisplayName() : prop.toString());
        }
        
        Undo.insertUndoEntry_propRestore(md, src, prop);
    }
    
    // create new update tuple to handle references in a simple property
    public static <SrcT extends ICompElement, RefT> DepCallback<MerlinData, SrcT, RefT, RefT> newDependencyAsValue(
            Prop<RefT>                      prop,
            DLink link,
            Class<RefT>                     refType,
            Predicate<? super RefT>            replacementFilter)
    {
        // The property value is itself the single reference, so filterSource yields just that
        // value and the replacement step returns newVal as the new value.
        return newDependency(prop,
                             link,
                             refType,
                             (md, src, val)->Stream.of(val),       // filterSource
                             replacementFilter,                       // replacementFilter
                             (md, src, val, ref, newVal) -> {
                                 // Holds because filterSource streamed only the value, so the
                                 // reported reference must be that same object.
                                 assert val == ref;
                                 return (RefT)newVal;
                             });   // replaceRef
    }
    
    public static <SrcT extends ICompElement, RefT> DepCallback<MerlinData, SrcT, Set<RefT>, RefT> newDependencyInSet(
            Prop<Set<RefT>>                 prop,
            DLink link,
            Class<RefT>                     refType, 
            Predicate<? super RefT>            replacementFilter)
    {
        // Each set member is a separate reference; replacing one builds a new set through
        // replaceSetValue instead of changing the stored one.
        return newDependency(prop, 
                       link,
                       refType,
                       (md, src, set)->set.stream(),     // filterSource
                       replacementFilter,                   // replacementFilter
                       (md, src, val, ref, newVal)->replaceSetValue(val, ref, newVal));  // replaceRef
    }
    
    /**
     * Writes the replaced set back only when the property is present and contains ref, and returns
     * whether it wrote; the orElse fallback is not reached after the presence check.
     */
    public static <RefT> boolean replaceSetValue(Prop<Set<RefT>> prop, 
                                                 ICompElement src, 
                                                 RefT ref, 
                                                 RefT newVal)
    {
        if (src.getProp(prop).isPresent() && src.getProp(prop).get().contains(ref))
        {
            Set<RefT> objs = replaceSetValue(src.getProp(prop).orElse(Collections.emptySet()), ref, newVal);
            src.setProp(prop, objs);
            return true;
        }
        return false;
    }
    
    /**
     * Returns a new set with ref removed and newVal added, reduced to Collections.emptySet or a
     * singleton for zero or one members. Example: {a, b} with ref a and newVal null becomes
     * singleton {b}; with newVal c it becomes {b, c}.
     */
    public static <RefT> Set<RefT> replaceSetValue(Set<RefT> val, RefT ref, RefT newVal)
    {
        Set<RefT> objs = new LinkedIdentityHashSet<>(val);
        // When ref is absent and nothing is added the original instance comes back, so identity
        // shows no change; if ref is absent but newVal is non-null, newVal is still added.
        if (!objs.remove(ref) && newVal==null)
            return val;
        
        if (newVal!=null)
            objs.add(newVal);
        
        if (objs.isEmpty())
            objs = Collections.emptySet();
        else if (objs.size()==1)
            objs = Collections.singleton(objs.iterator().next());
        return objs;
    }
    
    public static <SrcT extends ICompElement, RefT> DepCallback<MerlinData, SrcT, IUrn<RefT>, RefT> newDependencyInUrn(
            Prop<IUrn<RefT>>                    prop,
            DLink link,
            Class<RefT>                     refType, 
            Predicate<? super RefT>            replacementFilter)
    {
        // Each urn item is a reference; replacement rebuilds the urn's weights through
        // replaceUrnValue.
        return newDependency(prop, 
                             link,
                             refType,
                             (md, src, urn)->urn.stream(),            // filterSource
                             replacementFilter,                       // replacementFilter
                             (md, src, urn, ref, newVal)->replaceUrnValue(urn, ref, newVal));  // replaceRef
    }
    
    /**
     * Reads the urn with get(), so the property must be present; it writes only when
     * replaceUrnValue returned a different instance, and the boolean reports that.
     */
    public static <T> boolean replaceUrnValue(Prop<IUrn<T>> prop,  ICompElement src, T ref, T repl)
    {
        IUrn<T> prev = src.getProp(prop).get();
        IUrn<T> result = replaceUrnValue(prev, ref, repl);
        if (result == prev)
            return false;
        
        src.setProp(prop, result);
        return true;
    }
    
    /**
     * Moves ref's weight to repl, or spreads it evenly over the remaining items when repl is null,
     * dropping zero weights. Example: weights {a:2, b:1, c:1} with ref a: repl null gives {b:2,
     * c:2}; repl b gives {b:3, c:1}; a new repl d takes a's entry, giving {d:2, b:1, c:1}.
     */
    public static <T> IUrn<T> replaceUrnValue(IUrn<T> urn, T ref, T repl)
    {
        Map<T, Double> oldDists = urn.getWeights();
        // An urn without ref is returned as the same instance, which the property overload detects
        // by identity.
        if (!oldDists.containsKey(ref))
            return urn;
        
        Map<T, Double> dists = new LinkedIdentityHashMap<>(oldDists.size());
        Double toDistribute = null;
        // True only when repl already has a nonzero weight; a zero-weight repl counts as new
        // because zero entries are dropped below.
        final boolean containsRepl = repl!=null && oldDists.containsKey(repl) && oldDists.get(repl)!=0;
        for (Map.Entry<T, Double> entry : oldDists.entrySet())
        {
            // A zero-weight ref is dropped here too, so its entry disappears and toDistribute
            // stays null.
            if (entry.getValue()==0)
                continue;   // zero weights are dropped
            else if (entry.getKey() == ref)
            {
                // ref's weight goes straight to a new repl; otherwise it is held so it can be
                // merged into the existing repl entry or spread when repl is null.
                if (repl!=null && !containsRepl)
                    dists.put(repl, entry.getValue());
                else
                    toDistribute = entry.getValue();
            }
            else
                dists.put(entry.getKey(), entry.getValue());
        }
        
        // If no nonzero weight remains, for example when ref was the only item and repl is null,
        // an empty Urn is returned.
        if (dists.isEmpty())
            return new Urn<T>();
        
        if (containsRepl && toDistribute!=null)
            dists.merge(repl, toDistribute, Double::sum);
        else if (toDistribute!=null)
        {
            // Even split: removing a weight of 2 with two items left adds 1 to each.
            double toDist = toDistribute / dists.size();
            dists.replaceAll((v, d) -> d+toDist);
        }
        return new InfiniteUrn<T>(dists);
    }
    
    public static <SrcT extends ICompElement, RefT> DepCallback<MerlinData, SrcT, RefT[], RefT> newDependencyInArray(
            Prop<RefT[]>                    prop,
            DLink link,
            Class<RefT>                     refType, 
            Predicate<? super RefT>            replacementFilter,
            boolean                         compress)
    {
        // Each array element is a reference; compress decides whether the array may shrink to one
        // entry after replacement.
        return newDependency(prop, 
                             link,
                             refType,
                             (md, src, arr)->Stream.of(arr),            // filterSource
                             replacementFilter,                       // replacementFilter
                             (md, src, urn, ref, newVal)->replaceArrayValue(urn, ref, newVal, compress));  // replaceRef
    }
    
    /**
     * Returns a new array, never arr itself, with identity matches of old replaced by repl; a null
     * repl leaves null slots instead of shrinking the array. Example: [a, b, a] with old b and
     * repl a becomes [a, a, a], which compress reduces to [a] when MerlinUtil.isUniform accepts
     * it.
     */
    public static <T> T[] replaceArrayValue(T[] arr, T old, T repl, boolean compress)
    {
        T[] newArr = Arrays.copyOf(arr, arr.length);
        // Arrays.asList writes through to newArr, so replaceAll changes the copy and leaves arr
        // untouched.
        Arrays.asList(newArr).replaceAll(m->m==old?repl:m);
        
        if (compress && newArr.length>1 && MerlinUtil.isUniform(newArr, (m1, m2)->m1==m2))
            newArr = Arrays.copyOf(newArr, 1);  // only leave 1 of identical items
        
        return newArr;
    }
    
    /**
     * For a container link the held value is the reference; null is passed for both the
     * replacement filter and the replace step, and the cast on null selects the DepCallback
     * constructor taking a Predicate.
     */
    public static final <SrcT, RefT> DepCallback<MerlinData, SrcT, RefT, RefT> newDependencyContainedBy(
            Class<RefT> refType)
    {
        return new DepCallback<MerlinData, SrcT, RefT, RefT>(DLink.CONTAINED_BY, 
                                                             refType, 
                                                             (md, src, ref)->Stream.of(ref),
                                                             (Predicate<? super RefT>)null,
                                                             null);
    }
    
    /**
     * Same shape as newDependencyContainedBy, but with a STRONG link.
     */
    public static final <SrcT, RefT> DepCallback<MerlinData, SrcT, RefT, RefT> newDependencyNoReplace(
            Class<RefT> refType)
    {
        return new DepCallback<MerlinData, SrcT, RefT, RefT>(DLink.STRONG, 
                                                             refType, 
                                                             (md, src, ref)->Stream.of(ref),
                                                             (Predicate<? super RefT>)null,
                                                             null);
    }
}

// Replacement for the maker's library class thunderheadeng.dependencies.DepList (not served by any registry), written from its callers.
package thunderheadeng.dependencies;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Collects the references that {@link IDirectDependent} objects report while a
 * {@link DepSnapshot} is taken. Only references to objects the snapshot is interested in are
 * kept.
 *
 * @param <MedT> the mediator (model data) handed to the callbacks
 */
public class DepList<MedT>
{
    private final MedT d_mediator;
    private final Predicate<Object> d_interesting;
    private final List<Dependency<MedT, ?, ?, ?>> d_deps = new ArrayList<>();

    DepList(MedT mediator, Predicate<Object> interesting)
    {
        d_mediator = mediator;
        d_interesting = interesting;
    }

    /**
     * Reports that {@code source} holds {@code val}, whose references {@code callback} describes.
     * Each non-null object the callback streams from the value that is of the callback's
     * reference type and of interest to the snapshot becomes a {@link Dependency}. A null value
     * refers to nothing.
     */
    public <SrcT, ValT> void add(SrcT source, ValT val, DepCallback<MedT, ? super SrcT, ValT, ?> callback)
    {
        if (source == null || val == null || callback == null)
        {
            return;
        }
        addRefs(source, val, callback);
    }

    private <SrcT, ValT, RefT> void addRefs(SrcT source, ValT val, DepCallback<MedT, ? super SrcT, ValT, RefT> callback)
    {
        Class<RefT> refType = callback.refType();
        callback.streamRefs().stream(d_mediator, source, val).forEachOrdered(ref -> {
            if (ref != null && refType.isInstance(ref) && d_interesting.test(ref))
            {
                d_deps.add(new Dependency<MedT, SrcT, ValT, RefT>(source, val, ref, callback));
            }
        });
    }

    /** Adds a reference found in a field of {@code source}: it has neither link nor callback. */
    void addFieldRef(Object source, Object fieldVal, Object target)
    {
        d_deps.add(new Dependency<MedT, Object, Object, Object>(source, fieldVal, target, null));
    }

    int size()
    {
        return d_deps.size();
    }

    /** The dependencies collected so far, in the order they were reported. */
    List<Dependency<MedT, ?, ?, ?>> getDependencies()
    {
        return Collections.unmodifiableList(d_deps);
    }
}

// Replacement for the maker's library class thunderheadeng.dependencies.DepCallback (not served by any registry), written from its callers.
package thunderheadeng.dependencies;

import java.util.function.Predicate;
import java.util.stream.Stream;

/**
 * Describes one kind of reference a source object holds through a value (a property, a field):
 * which objects the value refers to, how strong the reference is, which objects may replace a
 * referenced object, and how to read, write and undo the value when a reference is replaced.
 *
 * @param <MedT> the mediator (model data) passed to every callback
 * @param <SrcT> the object holding the value
 * @param <ValT> the value holding the references
 * @param <RefT> the referenced objects
 */
public final class DepCallback<MedT, SrcT, ValT, RefT>
{
    /** Streams the objects referenced by {@code val}, the value held by {@code src}. */
    @FunctionalInterface
    public interface StreamRefs<MedT, SrcT, ValT, RefT>
    {
        Stream<? extends RefT> stream(MedT md, SrcT src, ValT val);
    }

    /** Gives the test that objects offered as replacements of a reference of {@code src} must pass. */
    @FunctionalInterface
    public interface GetReplacementFilter<MedT, SrcT, RefT>
    {
        Predicate<? super RefT> getReplacementFilter(MedT md, SrcT src);
    }

    /** Reads the value holding the references from {@code src}. */
    @FunctionalInterface
    public interface GetDependencyVal<MedT, SrcT, ValT>
    {
        ValT get(MedT md, SrcT src);
    }

    /** Records an undo entry before the reference {@code ref} of {@code src} is replaced. */
    @FunctionalInterface
    public interface InsertUndoEntry<MedT, SrcT, RefT>
    {
        void insertUndoEntry(MedT md, SrcT src, RefT ref);
    }

    /** Writes the value holding the references back into {@code src}. */
    @FunctionalInterface
    public interface SetDependencyVal<MedT, SrcT, ValT>
    {
        void set(MedT md, SrcT src, ValT val);
    }

    /**
     * Returns {@code val} with the reference {@code old} replaced by {@code replacement} (removed
     * when it is null); returns {@code val} itself when nothing changes.
     */
    @FunctionalInterface
    public interface ReplaceDependencyVal<MedT, SrcT, ValT, RefT>
    {
        ValT replace(MedT md, SrcT src, ValT val, RefT old, RefT replacement);
    }

    /** Reads, undoes, replaces and writes back the value holding a reference. */
    public interface IReplaceDep<MedT, SrcT, ValT, RefT>
    {
        ValT get(MedT md, SrcT src);

        void insertUndoEntry(MedT md, SrcT src, RefT ref);

        void set(MedT md, SrcT src, ValT val);

        ValT replace(MedT md, SrcT src, ValT val, RefT old, RefT replacement);

        /**
         * Replaces the reference {@code old} held by {@code src} with {@code replacement} (null
         * removes it): reads the current value, replaces the reference in it and writes the new
         * value back when it differs. No undo entry is recorded here, see
         * {@link #insertUndoEntry}.
         */
        default void replaceDependency(MedT md, SrcT src, RefT old, RefT replacement)
        {
            ValT val = get(md, src);
            ValT newVal = replace(md, src, val, old, replacement);
            if (newVal != val)
            {
                set(md, src, newVal);
            }
        }
    }

    /** {@link IReplaceDep} built from one function per step. */
    public static class ReplaceDep<MedT, SrcT, ValT, RefT> implements IReplaceDep<MedT, SrcT, ValT, RefT>
    {
        private final GetDependencyVal<MedT, SrcT, ValT> d_get;
        private final InsertUndoEntry<MedT, SrcT, RefT> d_insertUndoEntry;
        private final SetDependencyVal<MedT, SrcT, ValT> d_set;
        private final ReplaceDependencyVal<MedT, SrcT, ValT, RefT> d_replace;

        public ReplaceDep(GetDependencyVal<MedT, SrcT, ValT> get,
                          InsertUndoEntry<MedT, SrcT, RefT> insertUndoEntry,
                          SetDependencyVal<MedT, SrcT, ValT> set,
                          ReplaceDependencyVal<MedT, SrcT, ValT, RefT> replace)
        {
            d_get = get;
            d_insertUndoEntry = insertUndoEntry;
            d_set = set;
            d_replace = replace;
        }

        @Override
        public ValT get(MedT md, SrcT src)
        {
            return d_get.get(md, src);
        }

        @Override
        public void insertUndoEntry(MedT md, SrcT src, RefT ref)
        {
            if (d_insertUndoEntry != null)
            {
                d_insertUndoEntry.insertUndoEntry(md, src, ref);
            }
        }

        @Override
        public void set(MedT md, SrcT src, ValT val)
        {
            d_set.set(md, src, val);
        }

        @Override
        public ValT replace(MedT md, SrcT src, ValT val, RefT old, RefT replacement)
        {
            if (d_replace == null)
            {
                throw new UnsupportedOperationException("This reference cannot be replaced.");
            }
            return d_replace.replace(md, src, val, old, replacement);
        }
    }

    private final DLink d_link;
    private final Class<RefT> d_refType;
    private final StreamRefs<MedT, SrcT, ValT, RefT> d_streamRefs;
    private final GetReplacementFilter<MedT, SrcT, RefT> d_replFilter;
    private final IReplaceDep<MedT, SrcT, ValT, RefT> d_replDep;

    /**
     * @param link          kind of the reference
     * @param refType       only referenced objects of this type count
     * @param streamRefs    gives the objects referenced by a value
     * @param getReplFilter gives the test for replacement objects; null when only removal (or
     *                      nothing) is possible
     * @param replDep       replaces references in the value
     */
    public DepCallback(DLink link,
                       Class<RefT> refType,
                       StreamRefs<MedT, SrcT, ValT, RefT> streamRefs,
                       GetReplacementFilter<MedT, SrcT, RefT> getReplFilter,
                       ReplaceDep<MedT, SrcT, ValT, RefT> replDep)
    {
        d_link = requireArg(link, "link");
        d_refType = requireArg(refType, "refType");
        d_streamRefs = requireArg(streamRefs, "streamRefs");
        d_replFilter = getReplFilter;
        d_replDep = replDep;
    }

    /**
     * Same as the other constructor with a replacement test that does not depend on the source;
     * {@code replDep} may be any {@link IReplaceDep}, or null when the reference can neither be
     * replaced nor removed.
     */
    public DepCallback(DLink link,
                       Class<RefT> refType,
                       StreamRefs<MedT, SrcT, ValT, RefT> streamRefs,
                       Predicate<? super RefT> replacementFilter,
                       IReplaceDep<MedT, SrcT, ValT, RefT> replDep)
    {
        d_link = requireArg(link, "link");
        d_refType = requireArg(refType, "refType");
        d_streamRefs = requireArg(streamRefs, "streamRefs");
        d_replFilter = replacementFilter == null ? null : (md, src) -> replacementFilter;
        d_replDep = replDep;
    }

    private static <T> T requireArg(T arg, String name)
    {
        if (arg == null)
        {
            throw new IllegalArgumentException(name + " is required");
        }
        return arg;
    }

    public DLink link()
    {
        return d_link;
    }

    public Class<RefT> refType()
    {
        return d_refType;
    }

    public StreamRefs<MedT, SrcT, ValT, RefT> streamRefs()
    {
        return d_streamRefs;
    }

    /** The replacement test supplier, or null when no replacement object can be offered. */
    public GetReplacementFilter<MedT, SrcT, RefT> getReplFilter()
    {
        return d_replFilter;
    }

    /** The replacement steps, or null when the reference cannot be replaced or removed. */
    public IReplaceDep<MedT, SrcT, ValT, RefT> replDep()
    {
        return d_replDep;
    }

    @Override
    public String toString()
    {
        return "DepCallback[" + d_link + ", " + d_refType.getSimpleName() + "]";
    }
}

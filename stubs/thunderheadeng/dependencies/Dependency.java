// Replacement for the maker's library class thunderheadeng.dependencies.Dependency (not served by any registry), written from its callers.
package thunderheadeng.dependencies;

/**
 * One reference found by a {@link DepSnapshot}: {@link #source} refers to {@link #target} through
 * {@link #value}. A reference reported by the source comes with the {@link #callback} that can
 * replace it; a reference the snapshot found in a field of the source has no callback and no link.
 *
 * @param <MedT> the mediator (model data)
 * @param <SrcT> the referring object
 * @param <ValT> the value holding the reference
 * @param <RefT> the referenced object
 */
public class Dependency<MedT, SrcT, ValT, RefT>
{
    public final SrcT source;
    public final ValT value;
    public final RefT target;
    /** Null for a reference found in a field. */
    public final DepCallback<MedT, ? super SrcT, ValT, RefT> callback;

    Dependency(SrcT source, ValT value, RefT target, DepCallback<MedT, ? super SrcT, ValT, RefT> callback)
    {
        this.source = source;
        this.value = value;
        this.target = target;
        this.callback = callback;
    }

    /** The kind of the reference, or null for a reference found in a field. */
    public DLink link()
    {
        return callback == null ? null : callback.link();
    }

    /** Whether the reference can be replaced (or removed) through its callback. */
    public boolean supportsReplacement()
    {
        return callback != null && callback.replDep() != null;
    }

    /**
     * Whether the reference can simply be removed: only a weak reference can, the source of a
     * strong one cannot do without its target.
     */
    public boolean supportsNullReplacement()
    {
        return supportsReplacement() && callback.link() == DLink.WEAK;
    }

    /**
     * Replaces the reference {@code old} of the source by {@code replacement} (null removes it).
     * No undo entry is recorded; see {@link DepCallback.IReplaceDep#insertUndoEntry}.
     */
    public void replaceDependency(MedT md, RefT old, RefT replacement)
    {
        if (!supportsReplacement())
        {
            throw new UnsupportedOperationException("Reference " + this + " cannot be replaced.");
        }
        callback.replDep().replaceDependency(md, source, old, replacement);
    }

    @Override
    public String toString()
    {
        return source + " -" + link() + "-> " + target;
    }
}

// Replacement for the maker's library interface thunderheadeng.gui.IDomainObject (not served by any registry), written from its callers.
package thunderheadeng.gui;

/**
 * An object of a domain (the model it belongs to, D, e.g. the model data): it knows its domain and
 * reports its changes to the domain's events.
 */
public interface IDomainObject<D>
{
    /** The domain the object is in, or null. */
    D getDomain();

    void setDomain(D domain);

    /**
     * Reports that the object changed (the changes say what changed).
     * @return whether the report reached a domain
     */
    boolean changedEvt(Object... changes);

    /** Holds the domain's change notifications back until {@link #resumeUpdates()}. */
    void pauseUpdates();

    /** Ends a {@link #pauseUpdates()}; @return whether notifications are no longer paused. */
    boolean resumeUpdates();
}

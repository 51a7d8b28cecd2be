// Replacement for the maker's library class thunderheadeng.gui.ADomainObject (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.io.Serializable;

import thunderheadeng.util.Events;

/**
 * Base of domain objects: holds the domain (not saved with the object, and not copied to clones)
 * and sends the object's added, removed and changed reports to the domain's {@link Events}.
 */
public abstract class ADomainObject<D> implements IDomainObject<D>, Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    private transient D d_domain;

    @Override
    public D getDomain()
    {
        return d_domain;
    }

    @Override
    public void setDomain(D domain)
    {
        d_domain = domain;
    }

    /** The events of the domain, or null when the object is in no domain (or the domain has none). */
    protected Events getDomainEvents()
    {
        D d = d_domain;
        return d instanceof Mediator ? ((Mediator) d).getEvents() : null;
    }

    @Override
    public boolean changedEvt(Object... changes)
    {
        Events events = getDomainEvents();
        if (events == null)
            return false;
        events.changed(this, changes);
        return true;
    }

    /** Reports that obj joined the domain. */
    public boolean addedEvt(Object obj)
    {
        Events events = getDomainEvents();
        if (events == null)
            return false;
        events.added(obj);
        return true;
    }

    /** Reports that obj left the domain. */
    public boolean removedEvt(Object obj)
    {
        Events events = getDomainEvents();
        if (events == null)
            return false;
        events.removed(obj);
        return true;
    }

    @Override
    public void pauseUpdates()
    {
        Events events = getDomainEvents();
        if (events != null)
            events.pause();
    }

    @Override
    public boolean resumeUpdates()
    {
        Events events = getDomainEvents();
        return events == null || events.resume();
    }

    /** A shallow copy that is in no domain. */
    @Override
    @SuppressWarnings("unchecked")
    public Object clone()
    {
        try {
            ADomainObject<D> copy = (ADomainObject<D>) super.clone();
            copy.d_domain = null;
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }
}

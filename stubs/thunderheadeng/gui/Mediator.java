// Replacement for the maker's library class thunderheadeng.gui.Mediator (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import thunderheadeng.util.Events;

/**
 * A domain: the owner of domain objects, through whose {@link Events} a change of any of its
 * objects is reported to the observers. The events are not saved with the domain.
 */
public class Mediator implements Serializable
{
    private static final long serialVersionUID = 1L;

    private transient Events d_events = new Events();

    public Events getEvents()
    {
        return d_events;
    }

    /** Replaces the events (e.g. with a subclass that notifies in its own way). */
    public void setEvents(Events events)
    {
        d_events = events;
    }

    /** Holds the change notifications back until {@link #resumeUpdates()}. */
    public void pauseUpdates()
    {
        d_events.pause();
    }

    /** Ends a {@link #pauseUpdates()}; @return whether notifications are no longer paused */
    public boolean resumeUpdates()
    {
        return d_events.resume();
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        d_events = new Events();
    }
}

/*
 * Shared contract for simulation objects: whether the object is composite, its children,
 * attachment to a domain and parent, cloning and a results id. The parent is looked up through the
 * domain's hierarchy, so it exists only once a domain is set. openPause wraps the domain's event
 * pause in an AutoCloseable for try-with-resources.
 */
package merlin.data;

import java.io.Serializable;
import java.util.Collection;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Events;

/**
 * IMerlinObj represents all objects that relate to a simulation.
 * 
 */
public interface IMerlinObj extends IDomainObject<MerlinData>, Serializable, Cloneable {
	public boolean isComposite();

	public Collection<? extends IMerlinObj> getChildren();

	public void setDomain(MerlinData domain, IMerlinObj parent);

	default public Object getParent() {
		// Without a domain, there is no hierarchy to ask, so the parent is null.
		return getDomain() != null ? getDomain().hierarchy.getParent(this) : null;
	}

	public Object clone();

	public default boolean isPlaceholder() {
		return false;
	}

	/**
	 * An id which may be used to associate a particular {@link ICompElement} with its results; -1 by default.
	 */
	public default long getResultsId() {
		return -1;
	}

	@Override
	public boolean equals(Object obj);

	@Override
	public int hashCode();

	public default EventPause openPause() {
		return openPause(true);
	}

	public default EventPause openPause(boolean listenToEvents) {
		MerlinData domain = (MerlinData) getDomain();
		// Without a domain, the returned pause holds null, and close does nothing.
		return domain != null ? new EventPause(domain.getEvents().openPause(listenToEvents)) : new EventPause(null);
	}

	public static class EventPause implements AutoCloseable {
		private Events.EventPause d_pause;

		private EventPause(Events.EventPause pause) {
			d_pause = pause;
		}

		@Override
		public void close() {
			if (d_pause != null) {
				// The field is cleared before closing, so a second close never closes the
				// underlying pause again.
				Events.EventPause pause = d_pause;
				d_pause = null; // prevent reuse...
				pause.close();
			}
		}
	}
}

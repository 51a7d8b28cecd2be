package merlin.util;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The editable state of an interactive tool (a builder or manipulator) that panels and displays
 * observe. A change is announced to the observers with a change key: the property for values set
 * here, or a constant of the subclass passed to {@link #firePropChanged(Object)}. While paused,
 * changes are collected and announced together on the last resume. During an announcement
 * {@link #aPropChanged(Object...)} tells which keys it holds. {@link #lock()} guards against
 * re-entrant updates, e.g. a panel writing back a value while it shows a change.
 */
public class MerlinProps extends Observable implements IPropertySet {
	private final PropertySet d_props = new PropertySet();

	private int d_pauseCount = 0;
	private final Set<Object> d_pendingChanges = new LinkedHashSet<>();
	/** The keys of the announcement in progress; empty between announcements. */
	private Set<Object> d_currentChanges = Collections.emptySet();
	private boolean d_locked = false;

	@Override
	public <T> T get(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	/**
	 * Stores the value and announces the property as changed, unless the value is unchanged.
	 */
	@Override
	public <T> void set(IPropertySet.Prop<T> prop, T val) {
		// An equal value for a defined property announces nothing. An undefined property set to
		// null is still stored and announced.
		if (d_props.isDefined(prop) && Objects.equals(d_props.get(prop), val))
			return;
		d_props.set(prop, val);
		firePropChanged(prop);
	}

	@Override
	public <T> boolean isDefined(IPropertySet.Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	@Override
	public <T> void remove(IPropertySet.Prop<T> prop) {
		// Removing an undefined property announces nothing.
		if (!d_props.isDefined(prop))
			return;
		d_props.remove(prop);
		firePropChanged(prop);
	}

	/**
	 * Holds back announcements until the matching {@link #resume()}; pauses nest.
	 */
	public void pause() {
		++d_pauseCount;
	}

	/**
	 * Ends one pause; the last one announces every change collected meanwhile, once each.
	 */
	public void resume() {
		assert d_pauseCount > 0 : "resume without pause";
		// An unmatched resume leaves the count at zero instead of going negative when assertions
		// are off.
		if (d_pauseCount > 0)
			--d_pauseCount;
		if (d_pauseCount == 0 && !d_pendingChanges.isEmpty()) {
			// The pending set is copied and cleared before announcing, so changes fired by
			// observers during the announcement are collected or announced separately, never added
			// to the set in use.
			Set<Object> changes = new LinkedHashSet<>(d_pendingChanges);
			d_pendingChanges.clear();
			announce(changes);
		}
	}

	/**
	 * Announces a change to the observers, or collects it while paused.
	 */
	public void firePropChanged(Object change) {
		if (d_pauseCount > 0) {
			// A set, so a key fired twice while paused is announced once, in first-fired order.
			d_pendingChanges.add(change);
		} else {
			Set<Object> changes = new LinkedHashSet<>();
			changes.add(change);
			announce(changes);
		}
	}

	/**
	 * The observers receive the single change key, or the set of keys when several changes are
	 * announced together.
	 */
	private void announce(Set<Object> changes) {
		// The outer set is saved so that an announcement nested inside an observer restores it
		// afterwards. aPropChanged always answers for the innermost one.
		Set<Object> outer = d_currentChanges;
		d_currentChanges = Collections.unmodifiableSet(changes);
		try {
			// Observable.notifyObservers does nothing unless setChanged has been called.
			setChanged();
			// Observers must accept either form: one key gives the key itself, and two or more
			// give the unmodifiable set.
			notifyObservers(changes.size() == 1 ? changes.iterator().next() : d_currentChanges);
		} finally {
			d_currentChanges = outer;
		}
	}

	/**
	 * True when the announcement in progress holds any of the given change keys.
	 */
	public boolean aPropChanged(Object... changes) {
		for (Object change : changes) {
			// Outside any announcement the set is empty, so this is false.
			if (d_currentChanges.contains(change))
				return true;
		}
		return false;
	}

	/**
	 * Takes the update lock; false when it is already held, in which case the caller must not
	 * change anything (it is being called back from its own update).
	 */
	public boolean lock() {
		if (d_locked)
			return false;
		// Not a counter: a second lock() fails until release().
		d_locked = true;
		return true;
	}

	/**
	 * Gives back the lock taken by a successful {@link #lock()}.
	 */
	public void release() {
		// Clears the lock unconditionally, so only a caller whose lock() returned true should call
		// this.
		d_locked = false;
	}

	/**
	 * A weak link from an observer to the props it shows, so the observer does not keep a tool
	 * alive. Setting new props moves the observer from the old props to the new ones.
	 */
	public static class WeakRef<T extends MerlinProps> {
		private final Observer d_observer;
		/**
		 * Starts empty, so val() is null before the first set.
		 */
		private WeakReference<T> d_ref = new WeakReference<>(null);

		public WeakRef(Observer observer) {
			d_observer = observer;
		}

		public void set(T props) {
			T old = d_ref.get();
			// Setting the same props again does not register the observer a second time.
			if (old == props)
				return;
			// The old props stop notifying this observer.
			if (old != null)
				old.deleteObserver(d_observer);
			d_ref = new WeakReference<>(props);
			// The props hold the observer strongly. Only the link from the observer to the props
			// is weak.
			if (props != null)
				props.addObserver(d_observer);
		}

		/**
		 * The props, or null when none are set or they are gone.
		 */
		public T val() {
			return d_ref.get();
		}

		public boolean isNull() {
			return d_ref.get() == null;
		}
	}
}

// Replacement for the maker's library class thunderheadeng.util.Events (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The change notifications of a model. Model objects report that they were added, removed or
 * changed; the reports are gathered, per class of object, into one record ({@link EventChannel}s),
 * and the record is then delivered to the observers, which read it from this object while their
 * {@link IEventObserver#update(Events)} runs.
 * <p>
 * Without a pause each report is delivered at once. While updates are paused
 * ({@link #pause()}, {@link #openPause(boolean)}) reports are gathered, and they are delivered
 * together when the last pause ends, whether the pause was opened listening to events or not.
 * Reports made by observers during a delivery are delivered in a following round, after every
 * observer has seen the current one.
 * <p>
 * Pre-observers are told before the other observers; observers added "in domain" are told only
 * when the record holds events of the type (and changes) they asked for.
 */
public class Events implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(Events.class.getName());
    /** Limit on delivery rounds of one notification, against observers that keep reporting. */
    private static final int MAX_ROUNDS = 1000;

    private transient List<IEventObserver> d_preObservers;
    private transient List<IEventObserver> d_observers;
    /** The registrations made with addObserverInDomain, by observer. */
    private transient Map<IEventObserver, List<DomainObserver>> d_domainObservers;
    /** The record being gathered. */
    private transient Map<Class<?>, EventChannel<?>> d_pending;
    /** The record being delivered, or null. */
    private transient Map<Class<?>, EventChannel<?>> d_delivering;
    /** For each open pause, whether it was opened listening to events. */
    private transient Deque<Boolean> d_pauses;
    private transient boolean d_firing;

    public Events() {
        init();
    }

    private void init() {
        d_preObservers = new ArrayList<>();
        d_observers = new ArrayList<>();
        d_domainObservers = new LinkedIdentityHashMap<>();
        d_pending = new LinkedHashMap<>();
        d_delivering = null;
        d_pauses = new ArrayDeque<>();
        d_firing = false;
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        init();
    }

    // ---- observers ----

    /** Adds an observer told of every batch of changes (once, however often it is added). */
    public synchronized void addObserver(IEventObserver observer) {
        if (!containsIdentical(d_observers, observer))
            d_observers.add(observer);
    }

    /** Adds an observer told of every batch before the regular observers. */
    public synchronized void addPreObserver(IEventObserver observer) {
        if (!containsIdentical(d_preObservers, observer))
            d_preObservers.add(observer);
    }

    /** Removes the observer (regular or pre-observer). */
    public synchronized void removeObserver(IEventObserver observer) {
        removeIdentical(d_observers, observer);
        removeIdentical(d_preObservers, observer);
    }

    public synchronized boolean isObserver(IEventObserver observer) {
        return containsIdentical(d_observers, observer) || containsIdentical(d_preObservers, observer)
                || d_domainObservers.containsKey(observer);
    }

    /**
     * Adds an observer told only of batches in which objects of the type (or a subtype) were
     * changed with one of the given changes, or were added (if onAdded) or removed (if
     * onRemoved). An observer may be added several times with different types.
     */
    public synchronized void addObserverInDomain(IEventObserver observer, Class<?> type, boolean onAdded, boolean onRemoved,
            Object... changes) {
        d_domainObservers.computeIfAbsent(observer, o -> new ArrayList<>())
                .add(new DomainObserver(type, onAdded, onRemoved, changes));
    }

    /** Removes every registration of the observer made with addObserverInDomain. */
    public synchronized void removeObserverInDomain(IEventObserver observer) {
        d_domainObservers.remove(observer);
    }

    private static <T> boolean containsIdentical(List<T> list, T item) {
        for (T t : list) {
            if (t == item)
                return true;
        }
        return false;
    }

    private static <T> void removeIdentical(List<T> list, T item) {
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i) == item)
                list.remove(i);
        }
    }

    // ---- reports ----

    /**
     * Reports that the object changed; with no changes given the change is
     * {@link EventChannel#EVT_GENERAL}.
     */
    public void changed(Object obj, Object... changes) {
        if (obj == null)
            return;
        synchronized (this) {
            channel(obj).changed(obj, changes);
        }
        notifyIfReady();
    }

    /** Reports that the object joined the model. */
    public void added(Object obj) {
        if (obj == null)
            return;
        synchronized (this) {
            channel(obj).added(obj);
        }
        notifyIfReady();
    }

    /** Reports that the object left the model. */
    public void removed(Object obj) {
        if (obj == null)
            return;
        synchronized (this) {
            channel(obj).removed(obj);
        }
        notifyIfReady();
    }

    @SuppressWarnings("unchecked")
    private EventChannel<Object> channel(Object obj) {
        Class<?> type = obj.getClass();
        return (EventChannel<Object>) d_pending.computeIfAbsent(type, t -> new EventChannel<>(t));
    }

    // ---- pausing ----

    /** Holds reports back until the matching {@link #resume()}. */
    public void pause() {
        pauseUpdates(true);
    }

    /**
     * Holds reports back until the matching {@link #resume()}; they are delivered then, whether
     * listenToEvents or not.
     */
    public synchronized void pauseUpdates(boolean listenToEvents) {
        d_pauses.push(listenToEvents);
    }

    /**
     * Ends the last pause; when no pause is left the gathered reports are delivered.
     *
     * @return whether updates are no longer paused
     */
    public boolean resume() {
        synchronized (this) {
            if (d_pauses.isEmpty()) {
                LOGGER.log(Level.WARNING, "Events resumed more often than paused");
                return true;
            }
            d_pauses.pop();
            if (!d_pauses.isEmpty())
                return false;
        }
        notifyIfReady();
        return true;
    }

    /** Pauses until the returned object is closed (use with try-with-resources). */
    public EventPause openPause(boolean listenToEvents) {
        pauseUpdates(listenToEvents);
        return new EventPause(this);
    }

    /** An open pause; closing it (once) resumes the updates. */
    public static class EventPause implements AutoCloseable {
        private Events d_events;

        private EventPause(Events events) {
            d_events = events;
        }

        @Override
        public void close() {
            Events events = d_events;
            d_events = null;
            if (events != null)
                events.resume();
        }
    }

    // ---- delivery ----

    /** Delivers the gathered reports unless paused or already delivering. */
    private void notifyIfReady() {
        synchronized (this) {
            if (d_firing || !d_pauses.isEmpty() || isEmpty(d_pending))
                return;
            d_firing = true;
        }
        try {
            for (int round = 0; round < MAX_ROUNDS; round++) {
                Map<Class<?>, EventChannel<?>> before;
                synchronized (this) {
                    if (!d_pauses.isEmpty() || isEmpty(d_pending))
                        return;
                    before = d_pending;
                }
                fireNotification();
                synchronized (this) {
                    if (d_pending == before) {
                        // fireNotification did not deliver (a subclass skipped it): keep the
                        // reports for the next notification
                        return;
                    }
                }
            }
            LOGGER.log(Level.WARNING, "Observers kept reporting changes; notification stopped");
        } finally {
            synchronized (this) {
                d_firing = false;
            }
        }
    }

    private static boolean isEmpty(Map<Class<?>, EventChannel<?>> record) {
        for (EventChannel<?> channel : record.values()) {
            if (!channel.isEmpty())
                return false;
        }
        return true;
    }

    /**
     * Delivers the gathered record to the observers: pre-observers first, then the regular
     * observers, then the domain observers the record concerns. Reports made meanwhile are
     * gathered for the next round. Subclasses may override this to do work before the delivery
     * (and may run it on another thread); they must call this implementation to deliver.
     */
    protected void fireNotification() {
        List<IEventObserver> pre;
        List<IEventObserver> regular;
        Map<IEventObserver, List<DomainObserver>> domain;
        Map<Class<?>, EventChannel<?>> previous;
        synchronized (this) {
            if (isEmpty(d_pending))
                return;
            previous = d_delivering;
            d_delivering = d_pending;
            d_pending = new LinkedHashMap<>();
            pre = new ArrayList<>(d_preObservers);
            regular = new ArrayList<>(d_observers);
            domain = new LinkedIdentityHashMap<>(d_domainObservers);
        }
        try {
            for (IEventObserver observer : pre)
                deliver(observer);
            for (IEventObserver observer : regular)
                deliver(observer);
            // Each domain observer is told once, however many of its registrations match; the
            // result of a test is shared by registrations asking the same question.
            Map<List<Object>, Boolean> tests = new HashMap<>();
            for (Map.Entry<IEventObserver, List<DomainObserver>> entry : domain.entrySet()) {
                synchronized (this) {
                    // skip observers removed by an earlier observer of this round
                    if (!d_domainObservers.containsKey(entry.getKey()))
                        continue;
                }
                for (DomainObserver d : List.copyOf(entry.getValue())) {
                    if (tests.computeIfAbsent(d.question(), q -> d.concerns(this))) {
                        deliver(entry.getKey());
                        break;
                    }
                }
            }
        } finally {
            synchronized (this) {
                d_delivering = previous;
            }
        }
    }

    private void deliver(IEventObserver observer) {
        try {
            observer.update(this);
        } catch (RuntimeException e) {
            LOGGER.log(Level.SEVERE, "Observer " + observer + " failed on a change notification", e);
        }
    }

    // ---- reading the record ----

    /** @return the record read by observers: the one being delivered, else the one gathered. */
    private synchronized Map<Class<?>, EventChannel<?>> current() {
        return d_delivering != null ? d_delivering : d_pending;
    }

    /** @return the channels of all classes with events, in the order they first had one. */
    public Collection<EventChannel<?>> getChannels() {
        List<EventChannel<?>> result = new ArrayList<>();
        for (EventChannel<?> channel : current().values()) {
            if (!channel.isEmpty())
                result.add(channel);
        }
        return Collections.unmodifiableList(result);
    }

    /** @return the channels of the type and its subtypes that have events. */
    @SuppressWarnings("unchecked")
    public <T> List<EventChannel<? extends T>> getAffectedChannels(Class<T> type) {
        List<EventChannel<? extends T>> result = new ArrayList<>();
        for (EventChannel<?> channel : current().values()) {
            if (type.isAssignableFrom(channel.getType()) && !channel.isEmpty())
                result.add((EventChannel<? extends T>) channel);
        }
        return result;
    }

    /**
     * @param type     the type of objects of interest
     * @param excluded subtypes of it whose events are left out
     * @return the events of objects of the type (and its subtypes), merged into one record
     */
    @SuppressWarnings("unchecked")
    public <T> IEventRecord<T> getEvents(Class<T> type, Class<?>... excluded) {
        EventChannel<T> merged = new EventChannel<>(type);
        List<Class<?>> skip = Arrays.asList(excluded);
        for (EventChannel<?> channel : current().values()) {
            Class<?> ctype = channel.getType();
            if (!type.isAssignableFrom(ctype) || skip.stream().anyMatch(x -> x.isAssignableFrom(ctype)))
                continue;
            merged.merge((EventChannel<? extends T>) channel);
        }
        return merged;
    }

    /** @return whether objects of the type (or a subtype) were added, removed or changed. */
    public boolean isAffected(Class<?> type) {
        return !getAffectedChannels(type).isEmpty();
    }

    /**
     * @return with no changes given, whether the object changed; otherwise whether it had one of
     *         the given changes
     */
    public boolean isChanged(Object obj, Object... changes) {
        if (obj == null)
            return false;
        EventChannel<?> channel = current().get(obj.getClass());
        return channel != null && channel.isChanged(obj, changes);
    }

    /** A registration made with addObserverInDomain. */
    private static final class DomainObserver {
        final Class<?> type;
        final boolean onAdded;
        final boolean onRemoved;
        final Object[] changes;

        DomainObserver(Class<?> type, boolean onAdded, boolean onRemoved, Object[] changes) {
            this.type = type;
            this.onAdded = onAdded;
            this.onRemoved = onRemoved;
            this.changes = changes.clone();
        }

        /** @return what this registration asks of a record, as a comparable key. */
        List<Object> question() {
            List<Object> q = new ArrayList<>();
            q.add(type);
            q.add(onAdded);
            q.add(onRemoved);
            q.addAll(Arrays.asList(changes));
            return q;
        }

        boolean concerns(Events events) {
            IEventRecord<?> rec = events.getEvents(type);
            return (onAdded && rec.hasAddedObjs()) || (onRemoved && rec.hasRemovedObjs())
                    || (changes.length > 0 && rec.hasChangedObjs(changes));
        }
    }
}

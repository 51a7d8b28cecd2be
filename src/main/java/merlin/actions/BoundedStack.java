package merlin.actions;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Iterator;

/**
 * A stack that holds at most a given number of items: pushing onto a full stack drops the oldest
 * (bottom) item. Iteration runs from the top (newest) down.
 */
public class BoundedStack<T> implements Iterable<T> {
    private final Deque<T> d_items = new ArrayDeque<>();
    private int d_maxSize;

    public BoundedStack(int maxSize) {
        // A negative bound is treated as 0. With a bound of 0 the stack keeps nothing, since push
        // drops each item at once.
        d_maxSize = Math.max(0, maxSize);
    }

    public void push(T item) {
        // The top is the head of the deque and the oldest item the tail. For example, with a bound
        // of 3, pushing a, b, c, d leaves d, c, b.
        d_items.addFirst(item);
        trim();
    }

    /** @return the top item, removed, or null when empty */
    public T pop() {
        // The deque does not accept null items, so a null result here only ever means the stack is
        // empty.
        return d_items.pollFirst();
    }

    /** @return the top item, or null when empty */
    public T peek() {
        return d_items.peekFirst();
    }

    public int size() {
        return d_items.size();
    }

    public boolean isEmpty() {
        return d_items.isEmpty();
    }

    public void clear() {
        d_items.clear();
    }

    /** Changes the bound; the oldest items are dropped if more are held. */
    public void setMaxSize(int maxSize) {
        d_maxSize = Math.max(0, maxSize);
        trim();
    }

    private void trim() {
        while (d_items.size() > d_maxSize)
            d_items.removeLast();
    }

    @Override
    public Iterator<T> iterator() {
        return d_items.iterator();
    }
}

package inferno.data2;

import inferno.sim.OccAgent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

/**
 * A queue made of other queues: an occupant sent to it joins the child queue that suits it best
 * (see {@link QBalancingType}). {@link QBaseQueue} is the queue with its own lines and services.
 */
public class QMetaQueue implements Serializable {
    static final long serialVersionUID = 1L;

    /** How an occupant chooses among the queues. */
    public enum QBalancingType {
        /** the queue with the shortest expected waiting time */
        TIME,
        /** the queue with the fewest occupants */
        LENGTH;
    }

    public final QBalancingType balancing;
    private QMetaQueue d_parent;
    private final List<QMetaQueue> d_children = new ArrayList<>();

    public QMetaQueue(QBalancingType balancing, QMetaQueue parent) {
        // A null balancing falls back to TIME.
        this.balancing = balancing != null ? balancing : QBalancingType.TIME;
        d_parent = parent;
        // A queue built with a parent is listed among the parent's children at once.
        if (parent != null)
            parent.d_children.add(this);
    }

    public String getName() {
        List<String> names = new ArrayList<>();
        for (QMetaQueue q : d_children)
            names.add(q.getName());
        return String.join("|", names);
    }

    /**
     * Children already listed are skipped, so none is listed twice here. Only a child without a
     * parent takes this queue as parent; one that has a parent keeps it, yet is still listed here.
     */
    public void addChildren(Collection<? extends QMetaQueue> children) {
        for (QMetaQueue q : children) {
            if (!d_children.contains(q))
                d_children.add(q);
            if (q.d_parent == null)
                q.d_parent = this;
        }
    }

    /** @return the base queues under this queue (itself, for a base queue). */
    public List<QBaseQueue> getBaseQueues() {
        List<QBaseQueue> result = new ArrayList<>();
        // The recursion reaches base queues at any depth; a queue with no children yields an empty
        // list.
        for (QMetaQueue q : d_children)
            result.addAll(q.getBaseQueues());
        return result;
    }

    /**
     * @param accepts which base queues the agent may use
     * @return the base queue the agent joins, or null when none accepts it
     */
    public QBaseQueue chooseBaseQueue(OccAgent agent, Predicate<QBaseQueue> accepts) {
        QBaseQueue best = null;
        double bestVal = Double.POSITIVE_INFINITY;
        for (QBaseQueue q : getBaseQueues()) {
            if (!accepts.test(q))
                continue;
            double val = balancing == QBalancingType.TIME ? q.getEstimatedWaitTime() : q.getNumOccs();
            // The best == null test lets the first accepted queue win even when its value is
            // infinite or NaN, which never compares below bestVal. Ties keep the earlier queue in
            // getBaseQueues order.
            if (best == null || val < bestVal) {
                best = q;
                bestVal = val;
            }
        }
        return best;
    }

    @Override
    public String toString() {
        return "QMetaQueue[" + getName() + "]";
    }
}

package merlin.gui;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * The groups (composites) of the model under some roots, as a tree flattened into a combo box
 * list: each item knows its depth below the roots, so it can be shown indented. The list follows
 * the changes of the model.
 */
@SuppressWarnings("rawtypes")
public class NodeComboModel<T extends IMerlinObj> extends AbstractListModel
    implements ComboBoxModel, IEventObserver
{
    private static final long serialVersionUID = 1L;

    /** Where the tree of a model starts and which of its groups are listed. */
    public interface RootFinder<T>
    {
        /** The groups the tree starts from. */
        Collection<? extends T> getRoots(MerlinData md);

        /** Whether the roots themselves are listed (else only what is below them). */
        boolean includeRoot();

        /** The groups listed (those refused are left out with what is below them). */
        Predicate<? super T> getFilter(MerlinData md);
    }

    /** A group of the list and its depth in the tree. */
    public static class CompositeItem<T>
    {
        public final T composite;
        public final int depth;

        public CompositeItem(T composite, int depth)
        {
            this.composite = composite;
            this.depth = depth;
        }

        @Override
        public String toString()
        {
            return MerlinUtil.getName(composite);
        }
    }

    private final MerlinData d_data;
    private final Class<T> d_clazz;
    private final RootFinder<T> d_rootFinder;
    private List<Object> d_items = new ArrayList<>();
    private Object d_selected;

    public NodeComboModel(MerlinData md, Class<T> clazz, RootFinder<T> rootFinder)
    {
        d_data = md;
        d_clazz = clazz;
        d_rootFinder = rootFinder;
        d_items = new ArrayList<>(getObjects());
    }

    /** The items of the list: the groups of the tree, in depth-first order. */
    protected Collection<?> getObjects()
    {
        List<CompositeItem<T>> items = new ArrayList<>();
        // The filter is fetched once for each rebuild of the list.
        Predicate<? super T> filter = d_rootFinder.getFilter(d_data);
        for (T root : d_rootFinder.getRoots(d_data)) {
            // Null roots are skipped.
            if (root == null)
                continue;
            if (d_rootFinder.includeRoot()) {
                // A root refused by the filter is left out together with everything below it.
                // Roots are at depth 0 and their children at depth 1.
                if (filter.test(root)) {
                    items.add(new CompositeItem<>(root, 0));
                    addChildren(root, 1, filter, items);
                }
            } else {
                // Without the roots, their children are at depth 0.
                addChildren(root, 0, filter, items);
            }
        }
        return items;
    }

    private void addChildren(Object parent, int depth, Predicate<? super T> filter, List<CompositeItem<T>> items)
    {
        // Objects that are not Composites have no children to list.
        if (!(parent instanceof Composite))
            return;
        for (Object child : ((Composite<?>) parent).getComposites()) {
            // A child of another class is skipped, and so is everything below it.
            if (!d_clazz.isInstance(child))
                continue;
            T node = d_clazz.cast(child);
            // A refused child also hides everything below it.
            if (!filter.test(node))
                continue;
            items.add(new CompositeItem<>(node, depth));
            addChildren(node, depth + 1, filter, items);
        }
    }

    /** The group chosen, or null. */
    @SuppressWarnings("unchecked")
    public T getSelectedNode()
    {
        // Other rows a subclass lists count as no group.
        return d_selected instanceof CompositeItem ? ((CompositeItem<T>) d_selected).composite : null;
    }

    /** Chooses the item of the group (nothing when the group is not listed). */
    public void setSelectedNode(T node)
    {
        setSelectedItem(findItem(node));
    }

    private Object findItem(Object node)
    {
        if (node == null)
            return null;
        for (Object item : d_items)
            if (item instanceof CompositeItem && ((CompositeItem<?>) item).composite == node)
                return item;
        return null;
    }

    @Override
    public void setSelectedItem(Object anItem)
    {
        // Choosing the same item again fires no event.
        if (anItem == d_selected)
            return;
        d_selected = anItem;
        // The index pair -1, -1 is how a combo box model reports a change of selection.
        fireContentsChanged(this, -1, -1);
    }

    @Override
    public Object getSelectedItem()
    {
        return d_selected;
    }

    @Override
    public int getSize()
    {
        return d_items.size();
    }

    /**
     * The item at the index: a group's item, or one of the other rows a subclass lists (e.g. a
     * separator or an "add new" entry), which are shown as they are. The model is raw so that
     * these rows can be handed to the combo box that shows it.
     */
    @Override
    public Object getElementAt(int index)
    {
        return d_items.get(index);
    }

    /** Lists the groups again after the groups of the model changed, keeping the one chosen. */
    @Override
    public void update(Events events)
    {
        // Null events always rebuild the list. Otherwise the list is rebuilt only when composites
        // or objects of the class changed.
        if (events != null && !events.isAffected(Composite.class) && !events.isAffected(d_clazz))
            return;
        T selNode = getSelectedNode();
        int oldSize = d_items.size();
        // Every item is new after a rebuild. Listeners are told that all old rows were removed and
        // all new ones added.
        d_items = new ArrayList<>(getObjects());
        if (oldSize > 0)
            fireIntervalRemoved(this, 0, oldSize - 1);
        if (!d_items.isEmpty())
            fireIntervalAdded(this, 0, d_items.size() - 1);
        Object item = findItem(selNode);
        // When nothing or a non-group row was chosen, the selection is left alone. A chosen group
        // that is no longer listed clears the selection.
        if (item != null || selNode != null) {
            // The item is replaced because the old item object is no longer in the list.
            d_selected = item;
            fireContentsChanged(this, -1, -1);
        }
    }
}

// Replacement for the maker's library class thunderheadeng.gui.guiComboBox (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

/** The toolkit's combo box; it counts as modified once its selection changes. */
public class guiComboBox<T> extends JComboBox<T> implements Modifiable, Validateable
{
    private static final long serialVersionUID = 1L;

    private boolean d_modified = false;
    private java.util.function.Predicate<? super T> d_selectionFilter;

    public guiComboBox()
    {
        super();
    }

    public guiComboBox(T[] items)
    {
        super(items);
    }

    public guiComboBox(Collection<? extends T> items)
    {
        super(new DefaultComboBoxModel<T>(new java.util.Vector<T>(items)));
    }

    public guiComboBox(ComboBoxModel<T> model)
    {
        super(model);
    }

    /** The box counts as modified before the listeners hear of the change. */
    @Override
    protected void fireItemStateChanged(java.awt.event.ItemEvent e)
    {
        d_modified = true;
        super.fireItemStateChanged(e);
    }

    /**
     * Takes a model of any element type, e.g. one that lists separator or "add new" rows besides
     * the items.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    @Override
    public void setModel(ComboBoxModel model)
    {
        super.setModel(model);
    }

    /** The model as set, whatever its element type, so callers can cast it to their own model class. */
    @SuppressWarnings("rawtypes")
    @Override
    public ComboBoxModel getModel()
    {
        return super.getModel();
    }

    /** Replaces the items, keeping the selected item if it is still there. */
    public void setItems(Collection<? extends T> items)
    {
        Object sel = getSelectedItem();
        DefaultComboBoxModel<T> model = new DefaultComboBoxModel<>(new java.util.Vector<T>(items));
        boolean mod = d_modified;
        setModel(model);
        if (sel != null && items.stream().anyMatch(i -> Objects.equals(i, sel)))
            setSelectedItem(sel);
        else
            setSelectedIndex(items.isEmpty() ? -1 : 0);
        d_modified = mod;
    }

    /** Replaces the items with those of the array, which callers may type loosely (e.g. an empty base-type array to clear the box). */
    @SuppressWarnings("unchecked")
    public void setItems(Object[] items)
    {
        setItems((List<T>) (List<?>) Arrays.asList(items));
    }

    /** Appends the item to the list; callers holding raw-typed objects pass them as they are. */
    @SuppressWarnings("unchecked")
    public void add(Object item)
    {
        addItem((T) item);
    }

    /**
     * Only items passing the filter can be selected: choosing another item (e.g. a group heading)
     * selects the next item after it that passes.
     */
    public void setSelectionFilter(java.util.function.Predicate<? super T> filter)
    {
        d_selectionFilter = filter;
        Object sel = getSelectedItem();
        if (sel != null)
            setSelectedItem(sel);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setSelectedItem(Object item)
    {
        if (d_selectionFilter != null && !d_selectionFilter.test((T) item)) {
            int ix = -1;
            for (int i = 0; i < getItemCount(); i++)
                if (Objects.equals(getItemAt(i), item)) {
                    ix = i;
                    break;
                }
            Object next = null;
            boolean found = false;
            for (int i = ix + 1; ix >= 0 && i < getItemCount(); i++)
                if (d_selectionFilter.test(getItemAt(i))) {
                    next = getItemAt(i);
                    found = true;
                    break;
                }
            if (!found)
                return;
            item = next;
        }
        super.setSelectedItem(item);
    }

    /** The items, in order. */
    public List<T> getItems()
    {
        List<T> items = new java.util.ArrayList<>();
        for (int i = 0; i < getItemCount(); i++)
            items.add(getItemAt(i));
        return items;
    }

    /** The selected item, typed. */
    @SuppressWarnings("unchecked")
    @Override
    public T getSelectedItem()
    {
        return (T) super.getSelectedItem();
    }

    /**
     * The selection is valid when no selection filter is set, nothing is selected, or the
     * selected item passes the filter. Subclasses add their own checks (e.g. of an editable box's
     * typed text) after this one.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        T sel = getSelectedItem();
        return d_selectionFilter == null || sel == null || d_selectionFilter.test(sel);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }
}

package merlin.gui.value;

import javax.swing.JComponent;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * The "editor" of a value that has nothing to edit (e.g. a choice that stands for a fixed
 * value): its value is always the one given, and it shows nothing.
 */
public class FixedValEditor<T> implements IValEditor<T>
{
    private final Class<T> d_type;
    private final T d_value;
    /**
     * An empty panel; add puts it nowhere.
     */
    private final guiPanel d_comp = new guiPanel();

    public FixedValEditor(Class<T> type, T value)
    {
        d_type = type;
        d_value = value;
    }

    @Override
    public Class<T> getType()
    {
        return d_type;
    }

    @Override
    public T getValue()
    {
        return d_value;
    }

    /** The value stays the fixed one. */
    @Override
    public void setValue(T value)
    {
    }

    /**
     * Committing changes nothing; the domain is not used.
     */
    @Override
    public <DomainT extends Mediator> T commit(DomainT domain)
    {
        return d_value;
    }

    @Override
    public JComponent getComponent()
    {
        return d_comp;
    }

    /** Adds no cells: there is nothing to show. */
    @Override
    public void add(GridBagHelper gb)
    {
    }

    @Override
    public boolean isLive()
    {
        // Live with nothing to show as non-live text.
        return true;
    }

    @Override
    public String formatNonLiveValue()
    {
        return "";
    }
}

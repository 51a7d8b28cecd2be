package merlin.gui.value;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.PropertySet;

/**
 * Edits a set of property values: each property with an editor is shown as a row with its label
 * and its value editor. Properties missing from the set edited show their default value.
 */
public class PropertySetEditor extends AValEditor<PropertySet>
{
    private static final long serialVersionUID = 1L;

    private final List<IDisplayProp<?>> d_props = new ArrayList<>();
    private final List<IValEditor<?>> d_editors = new ArrayList<>();

    public PropertySetEditor(MerlinData md, Collection<? extends IDisplayProp<?>> props)
    {
        super(PropertySet.class);
        GridBagHelper gb = new GridBagHelper(this);
        gb.rowSpace = 2;
        for (IDisplayProp<?> prop : props) {
            // Properties without an editor get no row. d_props and d_editors only grow together,
            // so they stay parallel by index.
            Optional<? extends IValEditor<?>> editor = prop.newValueEditor(md, true);
            if (!editor.isPresent())
                continue;
            d_props.add(prop);
            d_editors.add(registerEd(editor.get()));
            gb.add(guiUtil.lbl(prop.getNameWithColon(), prop.getHtmlDescr()));
            editor.get().add(gb);
            gb.nextRow();
        }
        gb.finalizeRows();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void loadValue(PropertySet value)
    {
        for (int ix = 0; ix < d_props.size(); ix++) {
            IDisplayProp prop = d_props.get(ix);
            // A property the set leaves undefined, or any property of a null set, shows its
            // default value.
            Object v = value != null && value.isDefined(prop.asProp()) ? value.get(prop.asProp()) : prop.getDefaultVal();
            ((IValEditor) d_editors.get(ix)).setValue(v);
        }
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected PropertySet saveValue(Mediator mediator)
    {
        // Starts from a copy of the loaded set so that properties without an editor keep their
        // values. The loaded set itself is not changed.
        PropertySet result = getValue() != null ? getValue().clone() : new PropertySet();
        for (int ix = 0; ix < d_props.size(); ix++) {
            IDisplayProp prop = d_props.get(ix);
            IValEditor ed = d_editors.get(ix);
            // Every shown property is set, so one that was undefined and only showed its default
            // becomes defined on save.
            result.set(prop.asProp(), mediator != null ? ed.commit(mediator) : ed.getValue());
        }
        return result;
    }

    @Override
    public boolean isLive()
    {
        return true;
    }

    @Override
    public String formatNonLiveValue()
    {
        return "";
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(this, 1.0);
    }
}

/*
 * Bundles several display props into one prop whose value is a CompositeValue holding a
 * PropertySet of their values; the key and default value are both derived from the sub-props when
 * it is constructed.
 */
package merlin.data.property;

import java.io.Serializable;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import merlin.data.ICompElement;

import thunderheadeng.util.PropertySet;

public class CompositeProp extends DisplayProp<CompositeValue>
{

    public final Collection<? extends IDisplayProp<?>> props;

    public CompositeProp(Collection<? extends IDisplayProp<?>> props, String group, String name, String desc, ValEditorSupplier<CompositeValue> valEditorSupplier, IFormatValue<ICompElement, CompositeValue> formatValue, Set<Object> markers)
    {
        // The key lists each sub-prop key in iteration order, and the clone function is fixed to
        // identity.
        super(new CompositeKey(props.stream().map(p -> p.getKey()).toList()), group, name, desc,
                CompositeValue.class, getDefVal(props), valEditorSupplier, p -> p, formatValue,
                markers);

        this.props = props;
    }

    private static CompositeValue getDefVal(Collection<? extends IDisplayProp<?>> props)
    {
        PropertySet defVals = new PropertySet();
        // Each sub-prop's own default is stored under that prop, so the default composite mirrors
        // the sub-props' defaults.
        props.forEach(p -> defVals.set(p.asProp(), p.asProp().defVal));
        return new CompositeValue(defVals);
    }

    public record CompositeKey(List<Object> keys) implements Serializable
    {
    }
}

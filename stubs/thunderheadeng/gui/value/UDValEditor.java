// Replacement for the maker's library class thunderheadeng.gui.value.UDValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.value;

import thunderheadeng.gui.ValueField;
import thunderheadeng.units.UnitDouble;

/** Value editor of a value with a unit, in a field. */
@SuppressWarnings("rawtypes")
public class UDValEditor extends ValueFieldEditor<UnitDouble>
{
    public UDValEditor(ValueField<UnitDouble> field)
    {
        super(UnitDouble.class, field);
    }
}

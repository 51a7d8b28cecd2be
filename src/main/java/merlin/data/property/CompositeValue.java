package merlin.data.property;

import java.io.Serializable;

import thunderheadeng.util.PropertySet;

/**
 * A value for an aggregated set of {@link IPropertySet.Prop}s.
 */
public record CompositeValue(PropertySet vals) implements Serializable
{
}

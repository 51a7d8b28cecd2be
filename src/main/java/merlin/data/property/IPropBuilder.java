/*
 * Lets a builder produce its prop and register it in a PropertyDefs, returning that same prop.
 */
package merlin.data.property;

import merlin.data.ICompElement;

import thunderheadeng.util.TypedProp;

public interface IPropBuilder<T, PropT extends TypedProp<T>>
{
    PropT attrToProp();

    default <ObjT extends ICompElement> PropT attrStoreIn(final PropertyDefs<ObjT> defs)
    {
        final PropT prop = attrToProp();
        defs.add(prop);
        return prop;
    }
}

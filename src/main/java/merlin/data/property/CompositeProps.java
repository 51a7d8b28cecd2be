/*
 * Fluent builder for CompositeProp: a static build call records the sub-props, name and
 * description, attribute methods set formatting and editing, and attrToProp assembles the prop.
 * When no name or description is given, both come from the first sub-prop.
 */
package merlin.data.property;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;
import java.util.function.UnaryOperator;

import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PropertySetEditor;

import thunderheadeng.gui.value.MappedValEditor;

public class CompositeProps
{
    public static class CompositePropTBuilder<BuilderT extends CompositePropTBuilder<BuilderT>>
            extends DisplayProps.TBuilder<CompositeValue, CompositeProp, BuilderT>
    {
        protected Collection<? extends IDisplayProp<?>> props = Collections.emptyList();

        protected CompositePropTBuilder()
        {
        }

        protected BuilderT init(Collection<? extends IDisplayProp<?>> props, String name, String desc)
        {
            super.init(key, CompositeValue.class, null, name, desc);
            this.props = props;
            return (BuilderT) this;
        }

        @Override
        public BuilderT attrCloneValue(UnaryOperator<CompositeValue> cloneValue)
        {
            // CompositeProp always uses an identity clone, so a custom clone function cannot be
            // set.
            throw new UnsupportedOperationException();
        }

        /** Sets a formatValue function instead of an IFormatValue, and a popup editor for the {@link IDisplayProp}s passed to {@link #build}.
         */
        public BuilderT attrDefaultValEditor(Function<CompositeValue, String> format)
        {
            // The editor is built lazily: when the popup opens, it edits the sub-props in a
            // PropertySetEditor. The mapping wraps a PropertySet in a CompositeValue and unwraps
            // it back through vals(), passing null through in both directions.
            attrFormatValue((obj, val) -> format.apply(val));
            return (BuilderT) attrValEditor((md, inline) -> new PopupValEditor<>(PopupValEditor.Mode.HTML, CompositeValue.class, name,
                    () ->
                    {
                        var propSetEd = new PropertySetEditor(md, props);
                        return new MappedValEditor<>(CompositeValue.class, propSetEd, pset -> pset == null ? null : new CompositeValue(pset),
                                v -> v != null ? v.vals() : null);
                    }, format));
        }

        @Override
        public CompositeProp attrToProp()
        {
            return new CompositeProp(props, groupName, name, desc, valEditorSupplier, formatValue,
                    markers);
        }
    }

    public static class CompositePropBuilder extends CompositePropTBuilder<CompositePropBuilder>
    {
    }

    /**
     * Needs at least one prop; an empty call throws ArrayIndexOutOfBoundsException at props[0].
     */
    public static CompositePropBuilder build(IDisplayProp<?>... props)
    {
        return build(props[0].getDisplayName(), props[0].getDisplayDesc(), props);
    }

    public static CompositePropBuilder build(String name, String desc, IDisplayProp<?>... props)
    {
        var builder = new CompositePropBuilder();
        // List.of copies the array into an unmodifiable list and rejects null elements.
        builder.init(List.of(props), name, desc);
        return builder;
    }

}

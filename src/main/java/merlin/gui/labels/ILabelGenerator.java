package merlin.gui.labels;

import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.property.IDisplayProp;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.Pair;

/**
 * Interface that specifies the GUI components that can be generated as default label components. It is up to the
 * implementation to determine the correct appearance of the labels.
 */
public interface ILabelGenerator {

    /**
     * Generate an editor combo box using the given item formatter.
     *
     * @param formatter called with the corresponding enumerated item to return a corresponding guiLabel and tooltip for
     *                  displaying it in the combo. May not be <code>null</code>.
     * @param items     the list of options for the combo box.
     * @param props     the associated properties.
     * @param <T>       the enumerated value type.
     * @return the generated combo box.
     */
    <T> WrappedComp<guiComboBox<T>> combo(final Function<T, Pair<String, String>> formatter,
                                          final Collection<T> items,
                                          final Set<Object> props);

    /**
     * Generate a label from an {@link IDisplayProp} whose label and tooltip strings are taken directly from the property.
     *
     * @param prop the property to link.
     * @param <T> the value type of the property.
     * @param <PropT> the property type.
     * @return the generated label.
     */
    default <T, PropT extends IDisplayProp<T>> WrappedComp<guiLabel> lbl(final PropT prop) {
        // A display name such as "Speed" becomes the label "Speed:" when the format string is not
        // translated; the tooltip is the property's description.
        return lbl(prop, String.format(Intl.intl("%s:"), prop.getDisplayName()), prop.getDisplayDesc());
    }

    /**
     * Generate a label for the given property, defaulting to the given value guiLabel and tooltip strings.
     *
     * @param prop    the property to generate a label for.
     * @param label   the nominal guiLabel name for the value this corresponds to.
     * @param tooltip the nominal tooltip description for the value this corresponds to.
     * @param <PropT> the property type.
     * @return the generated label.
     */
    <PropT> WrappedComp<guiLabel> lbl(final PropT prop, final String label, final String tooltip);

    /**
     * Generate a label for the given property tags, defaulting to the given value guiLabel and tooltip strings.
     *
     * @param label   the nominal guiLabel name for the value this corresponds to.
     * @param tooltip the nominal tooltip description for the value this corresponds to.
     * @param props   the associated properties.
     * @return the generated label.
     */
    WrappedComp<guiLabel> lbl(final String label, final String tooltip, final Set<Object> props);

    /**
     * Generate a checkbox for the given {@link IDisplayProp} using the default display name for the property. This passes the
     * argument to {@link #checkbox(IDisplayProp, boolean)} with <code>addColon</code> set to <code>false</code>.
     *
     * @param prop the property to link.
     * @return the generated checkbox.
     */
    default WrappedComp<guiMultiStateCheckBox> checkbox(final IDisplayProp<?> prop) {
        // The plain property name is used with no colon appended.
        return checkbox(prop, false);
    }

    /**
     * Generate a checkbox for the given {@link IDisplayProp} using the default display name for the property. If
     * <code>addColon</code> is <code>true</code>, then this appends a colon to the property's display name before generating the
     * label.
     *
     * @param prop the property to link.
     * @param addColon whether to format the name as a property label.
     * @return the generated checkbox.
     */
    default WrappedComp<guiMultiStateCheckBox> checkbox(final IDisplayProp<?> prop, final boolean addColon) {
        String name = prop.getDisplayName();
        if (addColon) {
            // The colon is added through the translated format, so languages that write it another
            // way can change it.
            name = String.format(Intl.intl("%s:"), name);
        }
        // The property is passed as the linked property, and its description becomes the tooltip.
        return checkbox(name, prop.getDisplayDesc(), prop);
    }

    /**
     * Generate a checkbox for the given {@link IDisplayProp} with the given override guiLabel and tooltip overrides.
     *
     * @param prop the property to link.
     * @param text the nominal guiLabel name for the value this corresponds to.
     * @param tooltip the nominal tooltip value for the value this corresponds to.
     * @return the generated checkbox.
     */
    default WrappedComp<guiMultiStateCheckBox> checkbox(final IDisplayProp<?> prop, final String text, final String tooltip) {
        // Only the argument order changes; the given text and tooltip are used instead of the
        // property's own.
        return checkbox(text, tooltip, prop);
    }

    /**
     * Generate a checkbox for the given {@link IDisplayProp} with the given override guiLabel and tooltip overrides.
     *
     * @param text the nominal guiLabel name for the value this corresponds to.
     * @param tooltip the nominal tooltip value for the value this corresponds to.
     * @param props the display prop to link.
     * @return the generated checkbox.
     */
    WrappedComp<guiMultiStateCheckBox> checkbox(final String text, final String tooltip, final IDisplayProp<?> props);
}

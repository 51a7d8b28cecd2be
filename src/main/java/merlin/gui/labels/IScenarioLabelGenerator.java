package merlin.gui.labels;

import java.awt.Component;
import java.awt.event.MouseEvent;
import java.util.Collection;
import java.util.Set;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import merlin.data.ICompElement;
import merlin.data.property.IDisplayProp;
import merlin.gui.guiUtil;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.Pair;

/**
 * A special label generator that generates components for a specific scenario. This extends
 * {@link ILabelGenerator} by adding queries about the current selection.
 */
public interface IScenarioLabelGenerator extends ILabelGenerator {

    /** @return the elements that are currently selected in the scenario.*/
    Collection<? extends ICompElement> getSelection ();

    /**
     * Return the state of the given properties in this generator's selection.
     *
     * @param props the properties to examine.
     * @return the property state.
     */
    Boolean getState(final Collection<Object> props);

    /**
     * Apply an override of the given properties to the selection.
     *
     * @param props          the properties to override/customize for the selection.
     * @param setCustomized  whether to activate customization.
     */
    void applyOverride(final Collection<? extends IDisplayProp<?>> props, final boolean setCustomized);

    /**
     * Whether the generated UI components may be manipulated.
     */
    default boolean getInteractable() {
        // By default the generated components may be manipulated; an implementation returns false
        // to make them read-only.
        return true;
    }

    @Override
    default <T> ScenarioComp<guiComboBox<T>> combo(final Function<T, Pair<String, String>> formatter,
                                                   final Collection<T> items,
                                                   final Set<Object> props) {

        final guiComboBox<T> combo = new guiComboBox<T>(items) {

            /* Serialization. */
            private static final long serialVersionUID = 1L;

            @Override
            protected void processMouseEvent(MouseEvent e) {
                // If shift is down, only process the event if it is a left-button MOUSE_CLICKED, MOUSE_ENTERED, or
                // MOUSE_EXITED event. Otherwise, let the super handle it.
                if (e.isShiftDown()) {
                    // If this is for a left mouse click, let the super handle the event.
                    if ((e.getID() == MouseEvent.MOUSE_CLICKED) && (e.getButton() == MouseEvent.BUTTON1)) {
                        super.processMouseEvent(e);
                    }

                    // Otherwise, if it is a mouse enter/exit event, let the super handle the event.
                    else if ((e.getID() == MouseEvent.MOUSE_ENTERED) || (e.getID() == MouseEvent.MOUSE_EXITED)) {
                        super.processMouseEvent(e);
                    }
                } else { // shift is not held, so just let the super process it.
                    super.processMouseEvent(e);
                }
            }
        };
        combo.setRenderer(new DefaultListCellRenderer() {

            /* Serialization. */
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(final JList<?> list,
                                                          final Object value,
                                                          final int index,
                                                          final boolean isSelected,
                                                          final boolean cellHasFocus) {

                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);

                // Put the value of the cell renderer based on the provided value, if any.
                final Pair<String, String> desc = (value != null) ? formatter.apply((T) value) : new Pair<>("", null);
                setText(desc.v1);

                // Set the tooltip text.
                if (desc.v2 == null || desc.v2.isEmpty()) {
                    // The tooltip is set on both the combo and the renderer so hovering the closed
                    // combo and the open list shows the same text, and it is cleared on both when
                    // empty.
                    combo.setToolTipText(null);
                    setToolTipText (null);
                } else {
                    combo.setToolTipText (desc.v2);
                    setToolTipText (desc.v2);
                }
                // The renderer returns itself, as DefaultListCellRenderer does, with the text
                // overridden by the formatter.
                return this;
            }
        });

        return new ScenarioComp<>(combo, this, props);
    }

    @Override
    default <PropT> ScenarioComp<guiLabel> lbl(final PropT prop, final String label, final String tooltip) {
        final guiLabel lbl = new guiLabel(label);
        lbl.setToolTipText(guiUtil.encodeToHtmlLabel(tooltip));
        // Set.of throws on a null element, so prop must not be null.
        return new ScenarioComp<>(lbl, this, Set.of(prop));
    }

    @Override
    default ScenarioComp<guiLabel> lbl(final String label, final String tooltip, final Set<Object> props) {
        final guiLabel lbl = new guiLabel(label);
        // A null tooltip fails here; an empty one leaves no tooltip, unlike the property overload,
        // which always sets one.
        if (!tooltip.isEmpty()) {
            lbl.setToolTipText(guiUtil.encodeToHtmlLabel(tooltip));
        }
        return new ScenarioComp<>(lbl, this, props);
    }

    @Override
    default ScenarioComp<guiMultiStateCheckBox> checkbox(final String text,
                                                         final String tooltip,
                                                         final IDisplayProp<?> props) {

        final guiMultiStateCheckBox checkbox = new guiMultiStateCheckBox(text) {

            /* Serialization. */
            private static final long serialVersionUID = 1L;

            @Override
            protected void processMouseEvent(MouseEvent e) {
                // If shift is down, only process the event if it is a left-button MOUSE_CLICKED, MOUSE_ENTERED, or
                // MOUSE_EXITED event. Otherwise, let the super handle it.
                if (e.isShiftDown()) {
                    // If this is for a left mouse click, let the super handle the event.
                    if ((e.getID() == MouseEvent.MOUSE_CLICKED) && (e.getButton() == MouseEvent.BUTTON1)) {
                        super.processMouseEvent(e);
                    }

                    // Otherwise, if it is a mouse enter/exit event, let the super handle the event.
                    else if ((e.getID() == MouseEvent.MOUSE_ENTERED) || (e.getID() == MouseEvent.MOUSE_EXITED)) {
                        super.processMouseEvent(e);
                    }
                } else { // shift is not held, so just let the super process it.
                    super.processMouseEvent(e);
                }

            }
        };

        if (!tooltip.isEmpty()) {
            checkbox.setToolTipText(guiUtil.encodeToHtmlLabel(tooltip));
        }
        // Set.of throws on a null element, so the linked property must not be null.
        return new ScenarioComp<>(checkbox, this, Set.of(props));
    }
}

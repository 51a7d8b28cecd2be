/*
 * Supplies a scenario label generator whose components cannot be manipulated, whose selection is
 * always empty, whose property state is always false and whose overrides do nothing, while the
 * combo, label and checkbox builders come from the interface defaults.
 */
package merlin.gui.labels;

import java.util.Collection;
import java.util.Collections;

import merlin.data.ICompElement;
import merlin.data.property.IDisplayProp;

/**
 * Default label generator; its components are not interactable and it has no selection.
 */
public class DefaultLabelGenerator implements IScenarioLabelGenerator {

    @Override
    public boolean getInteractable() {
        return false;
    }

    @Override
    public Collection<? extends ICompElement> getSelection() {
        return Collections.emptySet();
    }

    /**
     * Returns a definite false rather than null for any props, including an empty collection.
     */
    @Override
    public Boolean getState(Collection<Object> props) {
        return false;
    }

    /**
     * Ignores both arguments, so setCustomized has no effect here.
     */
    @Override
    public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {
    }
}

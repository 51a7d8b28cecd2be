package merlin.gui.filter;

import merlin.data.ObjsFilter;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

/**
 * A value editor for a filter data structure containing a list of objects.
 *
 * @param <T> The type of objects to be included in the restriction-by-list.
 */
public class ObjsFilterEditor<T> extends AValEditor<ObjsFilter<T>> {

    /* Serialization. */
    private static final long serialVersionUID = 1L;

    /** The components of the editor to be filled in. */
    private ObjsFilterEditorComponents<T> d_components;

    /**
     * Accepts and applies the given components and tracks the changes.
     *
     * @param components the components to form the UI for editing a restriction.
     */
    public ObjsFilterEditor(final ObjsFilterEditorComponents<T> components) {
        // The raw class is passed because a generic class literal such as ObjsFilter<T>.class
        // cannot be written.
        super(ObjsFilter.class);

        // Store the components.
        d_components = components;

        // Arrange the components in the layout.
        final GridBagHelper gb = new GridBagHelper(this);
        // This helper is filled by the add override, which lays out the shared components.
        this.add(gb);

        // Set up the listener to apply updates.
        d_components.getComm().addObserver((o, e) -> {
            // While live, each change updates the editor value; in the mixed state only a non-live
            // edit is reported, so the mixed value is not overwritten.
            if (isLive()) {
                updateValue();
            } else {
                fireNonLiveValueEdited();
            }
        });

        // Load values into controls.
        loadValue(getValue());
    }

    @Override
    public boolean isLive() {
        return d_components.isLive();
    }

    @Override
    public String formatNonLiveValue() {
        return d_components.formatNonLiveValue();
    }

    @Override
    public void add(final GridBagHelper gb) {
        d_components.addToLayout(gb);
    }

    @Override
    protected void loadValue(final ObjsFilter<T> value) {
        d_components.setValue(value);
    }

    @Override
    protected ObjsFilter<T> saveValue(final Mediator mediator) {
        // Return now if there is no mediator.
        if (mediator == null) {
            // With no mediator nothing is committed, and the current state is read as it stands.
            return d_components.getValue();
        }

        // Return the committed value.
        return d_components.commitValue(mediator);
    }

}

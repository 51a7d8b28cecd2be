package merlin.gui;

import javax.swing.JComponent;

/**
 * An editor of the properties of a tool (a builder or a manipulator) shown in the tool properties
 * panel of the model view ({@link PropPanel}).
 */
public interface IPropEditor
{
    /** The component shown in the tool properties panel. */
    JComponent getComponent();

    /** Called when the tool using this editor starts; an editor may e.g. ask for its values at once. */
    default void activate()
    {
    }

    /** Writes the edits not yet written to the tool's properties. */
    default void commit()
    {
    }
}

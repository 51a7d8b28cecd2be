/*
 * Panel with a caller-chosen layout that keeps the wrapped component in a final field; adding it
 * to the panel is left to subclasses.
 */
package merlin.gui.labels;

import java.awt.LayoutManager;

import javax.swing.JComponent;

import thunderheadeng.gui.guiPanel;

public class WrappedComp<T extends JComponent> extends guiPanel {

    private static final long serialVersionUID = 1L;
    public final T comp;

    public WrappedComp(LayoutManager layout, final T comp) {
        super(layout);
        this.comp = comp;
    }
}

package merlin.gui;

import java.awt.BorderLayout;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import thunderheadeng.gui.guiPanel;

/**
 * The tool properties panel of the model view: shows the property editor of the current tool (or
 * of a handle being dragged), at the top of a scrolling area. With no editor it is empty.
 */
public class PropPanel extends guiPanel
{
    private static final long serialVersionUID = 1L;

    private final guiPanel d_holder = new guiPanel(new BorderLayout());
    private IPropEditor d_editor;

    public PropPanel()
    {
        super(new BorderLayout());
        // Without a horizontal scroll bar, the editor only scrolls vertically.
        JScrollPane scroll = new JScrollPane(d_holder, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                                             ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        add(scroll, BorderLayout.CENTER);
    }

    /** The editor shown, or null. */
    public IPropEditor getEditor()
    {
        return d_editor;
    }

    /** Shows the editor (null shows nothing) in place of the one shown before. */
    public void setEditor(IPropEditor editor)
    {
        // The same editor is not rebuilt.
        if (editor == d_editor)
            return;
        d_editor = editor;
        d_holder.removeAll();
        if (editor != null) {
            JComponent comp = editor.getComponent();
            // NORTH keeps the editor at its preferred height at the top, not stretched to the
            // scroll area.
            d_holder.add(comp, BorderLayout.NORTH);
        }
        // Needed after changing the children of a container already shown, or the old editor may
        // stay on screen.
        d_holder.revalidate();
        d_holder.repaint();
    }
}

// Stand-in for the maker's 3D renderer class thunderheadeng.scene3d.navtools.AToolFunction (not
// served by any registry), written from its callers.
package thunderheadeng.scene3d.navtools;

import java.awt.Cursor;
import java.awt.event.MouseEvent;

import thunderheadeng.scene3d.picking.ISnapConstraint;

/**
 * What a {@link CursorTool} does with the mouse. The tool has already picked the point under the
 * mouse ({@link CursorTool#getP1()}) when these are called.
 */
public abstract class AToolFunction<T extends CursorTool> {
    /** @return the cursor to show, or null for the default */
    public abstract Cursor getCursor(T tool);

    public abstract void mousePressed(T tool, MouseEvent e);

    public abstract void mouseDragged(T tool, MouseEvent e);

    public abstract void mouseMoved(T tool, MouseEvent e);

    public abstract void mouseReleased(T tool, MouseEvent e);

    /** @return the status bar text; by default the point under the mouse */
    public String getStatusMessage(T tool) {
        return "Point: " + tool.toString(tool.getP1().referenceSnap);
    }

    /** @return the constraint picked points are held to, or null for none (the default) */
    public ISnapConstraint getSnapConstraint(T tool) {
        return null;
    }
}

// Replacement for the maker's library interface thunderheadeng.gui.tool.Tool (not served by any registry), written from its callers.
package thunderheadeng.gui.tool;

import java.awt.Cursor;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/**
 * An interactive tool of a view: while it is the view's current tool it gets the view's mouse and
 * key events. All handlers do nothing unless a tool overrides them.
 */
public interface Tool extends MouseListener, MouseMotionListener, MouseWheelListener, KeyListener
{
    /** The tool's name (e.g. for menus and logs). */
    default String getName()
    {
        return getClass().getSimpleName();
    }

    /** Called when the tool becomes the current one. */
    default void activate()
    {
    }

    /** Called when another tool becomes the current one. */
    default void deactivate()
    {
    }

    /** The cursor shown over the view while the tool is current. */
    default Cursor getCursor()
    {
        return Cursor.getDefaultCursor();
    }

    @Override default void mouseClicked(MouseEvent e) {}
    @Override default void mousePressed(MouseEvent e) {}
    @Override default void mouseReleased(MouseEvent e) {}
    @Override default void mouseEntered(MouseEvent e) {}
    @Override default void mouseExited(MouseEvent e) {}
    @Override default void mouseDragged(MouseEvent e) {}
    @Override default void mouseMoved(MouseEvent e) {}
    @Override default void mouseWheelMoved(MouseWheelEvent e) {}
    @Override default void keyTyped(KeyEvent e) {}
    @Override default void keyPressed(KeyEvent e) {}
    @Override default void keyReleased(KeyEvent e) {}
}

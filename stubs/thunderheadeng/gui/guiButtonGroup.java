// Replacement for the maker's library class thunderheadeng.gui.guiButtonGroup (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.util.Collections;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;

/** A button group made with its buttons. */
public class guiButtonGroup extends ButtonGroup
{
    private static final long serialVersionUID = 1L;

    public guiButtonGroup(AbstractButton... buttons)
    {
        for (AbstractButton b : buttons)
            if (b != null)
                add(b);
    }

    /** The buttons of the group, in order. */
    public Stream<AbstractButton> stream()
    {
        return Collections.list(getElements()).stream();
    }
}

package merlin.gui;

import merlin.data.IMerlinObj;

/**
 * A dialog asking for the name of a new object and, optionally, an existing object to base it on.
 */
public interface INewDlg<T extends IMerlinObj>
{
    /** Shows the dialog; returns the code of the button that ended it (1 for OK). */
    int doModal();

    /** The name entered. */
    String getName();

    /** The object to base the new one on, or null for a new object from scratch. */
    T getBaseObject();
}

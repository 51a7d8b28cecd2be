// Replacement for the maker's library interface thunderheadeng.gui.IEditor (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.util.Observer;

/**
 * Editor of a data object shown in a panel: {@link #init} loads an object into the panel,
 * {@link #commit} writes the edits back.
 */
public interface IEditor<T>
{
    /** Loads the object (null for none) into the editor. */
    void init(T dataObj);

    /** Writes the edits into the object and returns it. */
    T commit(T dataObj);

    /** Returns the object as it would be after a commit, without changing it; by default the object itself. */
    default T preview(T previewObj)
    {
        return previewObj;
    }

    boolean isModified();

    guiPanel getEditorPanel();

    /** Adds an observer told of each edit. */
    void addObserver(Observer o);

    void removeObserver(Observer o);
}

// Replacement for the maker's library class thunderheadeng.gui.Comm (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Observable;
import java.util.Observer;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

/**
 * Change messenger of an editor: it can be hooked to the controls of the editor as any kind of
 * listener, and tells its observers, with the event as argument, each time something changed.
 */
@SuppressWarnings("deprecation")
public class Comm extends Observable implements ActionListener, ItemListener, DocumentListener,
    ChangeListener, PropertyChangeListener, ListSelectionListener, TableModelListener, Observer
{
    /** Tells the observers that something changed; src is passed on to them. */
    public void touch(Object src)
    {
        setChanged();
        notifyObservers(src);
    }

    @Override public void actionPerformed(ActionEvent e)        { touch(e); }
    @Override public void itemStateChanged(ItemEvent e)         { touch(e); }
    @Override public void insertUpdate(DocumentEvent e)         { touch(e); }
    @Override public void removeUpdate(DocumentEvent e)         { touch(e); }
    @Override public void changedUpdate(DocumentEvent e)        { touch(e); }
    @Override public void stateChanged(ChangeEvent e)           { touch(e); }
    @Override public void propertyChange(PropertyChangeEvent e) { touch(e); }
    @Override public void valueChanged(ListSelectionEvent e)    { if (!e.getValueIsAdjusting()) touch(e); }
    @Override public void tableChanged(TableModelEvent e)       { touch(e); }
    @Override public void update(Observable o, Object arg)      { touch(arg != null ? arg : o); }
}

package merlin.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

/**
 * This is a generic implementation of a new action.  it should be responsible
 * for the boilerplate details of creating a new item and adding it to the app.
 */
public class NewActionListener<T extends ICompElement,TNewDlg extends INewDlg<T>> implements ActionListener {
	
	private final NewObject<T,TNewDlg> d_newObj;
	
	public NewActionListener(final NewObject<T,TNewDlg> newObj) {
		d_newObj = newObj;
	}

	/**
	 * Adds the new object by wrapping NewObject.add in an operation run through UIHook, with the
	 * event's source component.
	 */
	public void actionPerformed(final ActionEvent e) {
		final AMerlinOp op = new AMerlinOp() {
			@Override
			public void run(final MerlinApp app, final MerlinData md) {
				// The false argument is passed through to NewObject.add unchanged.
				d_newObj.add(app, md, false);
			}
		};
		UIHook.run(UIHook.getComponent(e), "NewAction", op, 0);
	}

}

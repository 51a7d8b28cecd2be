package merlin.actions;

import java.awt.Component;
import java.awt.event.ActionEvent;

import javax.swing.Icon;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.BooleanAction;

public abstract class AMerlinBoolAction extends BooleanAction implements MerlinOp 
{
	private static final long serialVersionUID = 6467746175649123785L;
	/**
	 * Option flags passed through to UIHook for both logging and running; 4 is the default until
	 * setOptions is called.
	 */
	private int d_options = 4;
	
	public AMerlinBoolAction(String desc, boolean initValue) 
	{
		this(desc,initValue,null);
	}
	public AMerlinBoolAction(String name, boolean selected, Icon icon) 
	{
		super(name, selected, icon);
	}
	
	public void setOptions(int options) {
		this.d_options = options;
	}
	
	/**
	 * First does normal performance action, then logs the action
	 */
    @Override
    public void actionPerformed(ActionEvent e) 
    {
		// The selection state is toggled by the superclass first, so work() sees the new value.
		super.actionPerformed(e);
		// Events fired from non-component sources update the selection but never run the work.
		if (e.getSource() instanceof Component)
			invoke(UIHook.getComponent(e));
	}
    
    public void invoke(Component c) {
    	UIHook.run(c, UIHook.formatForActionLog(this,d_options), this, d_options);
    }
    
	@Override
	public void run(final MerlinApp app, final MerlinData md)
	{
		// Receives the selection state at the time the action runs.
		work(md,this.isSelected());
	}
	/**Override this with the work to be performed on selected.
	 * presumes proper wrappers set up (invoke, etc)
	 * @param md
	 * @param selected
	 */
	protected abstract void work(MerlinData md, boolean selected);
}

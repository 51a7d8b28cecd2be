package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/**
 * Section of a new behavior action panel that shows which behavior the new action goes into (the
 * selected behavior, or the behavior of the selected action) and where.
 */
class BehaviorPnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final guiLabel d_behaviorLbl = new guiLabel("");
	private final guiLabel d_positionLbl = new guiLabel("");

	BehaviorPnl()
	{
		// Validity does not change these labels, so VALIDITY is not listened to.
		super(ABehaviorActionBuilder.BEHAVIOR_CHANGED, ABehaviorActionBuilder.COMMITTED,
			ABehaviorActionBuilder.CANCELLED);
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Behavior:"), d_behaviorLbl, 1.0);
		gb.addRow(Intl.intl("Insert:"), d_positionLbl, 1.0);
	}

	@Override
	protected void updateFromProps(T props)
	{
		Behavior behavior = props.getCurrentBehavior();
		// This is only used when there is a behavior.
		IBehaviorAction after = props.getInsertAfterAction();
		if (behavior == null)
		{
			d_behaviorLbl.setText(Intl.intl("<none: select a behavior or an action>"));
			// Without a behavior, no insert position is shown.
			d_positionLbl.setText("");
		}
		else
		{
			d_behaviorLbl.setText(behavior.getName());
			// With no action to insert after, the new action goes first.
			d_positionLbl.setText(after != null ? String.format(Intl.intl("After \"%s\""), after.getName())
				: Intl.intl("At the start"));
		}
	}
}

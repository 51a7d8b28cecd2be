package merlin.mv.gui.behaviors;

import java.awt.FlowLayout;

import javax.swing.JButton;

import merlin.Intl;
import merlin.builders.ABehaviorActionBuilder;
import merlin.gui.APropEditPanel;

/**
 * Section of a new behavior action panel with the buttons that create the action (enabled when the
 * settings are valid and there is a behavior to add it to) and cancel it.
 */
class ActionCreatePnl<T extends ABehaviorActionBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final JButton d_createBtn = new JButton(ANewBehaviorActionPnl.CREATE);
	private final JButton d_cancelBtn = new JButton(Intl.intl("Cancel"));

	ActionCreatePnl()
	{
		// The create button's state depends on the behavior and the validity, so it is shown again
		// when either changes.
		super(ABehaviorActionBuilder.BEHAVIOR_CHANGED, ABehaviorActionBuilder.VALIDITY,
			ABehaviorActionBuilder.COMMITTED, ABehaviorActionBuilder.CANCELLED);
		setLayout(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		d_createBtn.addActionListener(e -> {
			// the whole panel's settings are written, not only this section's
			APropEditPanel<? extends ABehaviorActionBuilder> top = topPanel();
			ANewBehaviorActionPnl.create(top);
		});
		d_cancelBtn.addActionListener(e -> {
			T builder = props();
			if (builder != null)
				builder.cancel();
		});
		add(d_createBtn);
		add(d_cancelBtn);
	}

	/** The outermost panel of this kind holding this section. */
	@SuppressWarnings("unchecked")
	private APropEditPanel<? extends ABehaviorActionBuilder> topPanel()
	{
		APropEditPanel<? extends ABehaviorActionBuilder> top = this;
		// Every ancestor is visited, and the last APropEditPanel found, the outermost, is kept. If
		// there is none, this section is used.
		for (java.awt.Container c = getParent(); c != null; c = c.getParent())
			if (c instanceof APropEditPanel)
				top = (APropEditPanel<? extends ABehaviorActionBuilder>) c;
		return top;
	}

	@Override
	protected void updateFromProps(T props)
	{
		// These are the same conditions create() checks after writing the settings.
		d_createBtn.setEnabled(props.getCurrentBehavior() != null && props.isValid());
	}
}

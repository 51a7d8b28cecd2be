package merlin.mv.gui.queues;

import java.awt.FlowLayout;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.gui.APropEditPanel;

/**
 * Section of a new queue element panel with the buttons that add the element to the queue (enabled
 * when there is a queue and the element is valid) and cancel it.
 */
public class QueueElemCreatePnl<T extends AQueueElementBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final JButton d_createBtn = new JButton(Intl.intl("Create"));
	private final JButton d_cancelBtn = new JButton(Intl.intl("Cancel"));

	public QueueElemCreatePnl()
	{
		// every change of the builder may change whether the element can be created
		super();
		// Buttons are right-aligned, 4 px apart, with no vertical gap.
		setLayout(new FlowLayout(FlowLayout.RIGHT, 4, 0));
		d_createBtn.addActionListener(e -> {
			// the settings of the whole panel are written first, not only this section's
			APropEditPanel<?> top = this;
			// This walks up to the outermost APropEditPanel ancestor. Every section's settings
			// then reach the builder before canCommit is checked.
			for (java.awt.Container c = getParent(); c != null; c = c.getParent())
				if (c instanceof APropEditPanel)
					top = (APropEditPanel<?>) c;
			top.commit();
			T builder = props();
			// With no builder bound, the click does nothing.
			if (builder != null && builder.canCommit())
				builder.commit(SwingUtilities.getWindowAncestor(this));
		});
		d_cancelBtn.addActionListener(e -> {
			T builder = props();
			if (builder != null)
				builder.cancel();
		});
		add(d_createBtn);
		add(d_cancelBtn);
	}

	@Override
	protected void updateFromProps(T props)
	{
		// This is rerun on every builder change, so the button follows the element's validity.
		d_createBtn.setEnabled(props.canCommit());
	}
}

package merlin.mv.gui.queues;

import merlin.Intl;
import merlin.builders.AQueueElementBuilder;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.gui.APropEditPanel;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;

/**
 * Section of a new queue element panel that shows the queue the new element goes into (the
 * selected queue, or the queue of the selected element).
 */
public class NewQueueElemPnl<T extends AQueueElementBuilder> extends APropEditPanel<T>
{
	private static final long serialVersionUID = 1L;

	private final guiLabel d_queueLbl = new guiLabel("");

	public NewQueueElemPnl()
	{
		// The section is refreshed when the queue changes and when the element is committed or
		// cancelled.
		super(AQueueElementBuilder.QUEUE_CHANGED, AQueueElementBuilder.COMMITTED, AQueueElementBuilder.CANCELLED);
		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(Intl.intl("Queue:"), d_queueLbl, 1.0);
	}

	@Override
	protected void updateFromProps(T props)
	{
		QueueObject queue = props.getCurrentQueue();
		// With no queue, the label tells the user what to select instead of staying blank.
		d_queueLbl.setText(queue != null ? queue.getName() : Intl.intl("<none: select a queue or a queue element>"));
	}
}

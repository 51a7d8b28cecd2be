package merlin.data.egress.scripting.queues;

import merlin.data.ICompElement;

/**
 * Something a Goto Queue action can send occupants to: a queue, or a group of queues.
 */
public interface IGotoQueueDestination extends ICompElement
{
}

package merlin.data.egress.scripting.queues;

import merlin.data.egress.IEgressObj;

import thunderheadeng.util.ICyclicSurrogate;

/** Any element that can be directly in a {@link QueueObject} */
public interface IQueueElement extends Cloneable,IEgressObj,ICyclicSurrogate{
	
}

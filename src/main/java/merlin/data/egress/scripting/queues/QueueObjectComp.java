/*
 * A folder of queues that can hold QueueObject instances and nested QueueObjectComp groups. New
 * subgroups are created as further QueueObjectComp instances, with the default name supplied by
 * getNewGroupName.
 */
package merlin.data.egress.scripting.queues;

import java.util.HashSet;
import java.util.Objects;
import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

/** QueueComposite -- allows grouping of one or more {@link QueueObject}s */
public class QueueObjectComp extends Composite<QueueObject> implements IGotoQueueDestination,ICyclicSurrogate{
	static final long serialVersionUID = 1L;
	
	/**
	 * The no-argument form uses the localized default name for the queues folder.
	 */
	public QueueObjectComp(){
		this(Intl.intl("Queues"));
	}
	public QueueObjectComp(String name){
		super(name);
	}
	
	/**
	 * Compares the name and the members, passing comparedSet along so that cyclic member
	 * references terminate.
	 */
	public boolean cyclicEquals(Object obj, HashSet<UnorderedPair<Object,Object>> comparedSet){
		if(obj==this)
			return true;
		if(obj==null || !obj.getClass().equals(getClass()))
			return false;
		QueueObjectComp qo=(QueueObjectComp)obj;
		return Objects.equals(getName(), qo.getName())
				&& theUtil.surrogateSetsEqual(getMembers(),qo.getMembers(),comparedSet);
	}

	private final static Predicate<ICompElement> s_filter=
			new TypeFilter(QueueObject.class,QueueObjectComp.class);
	@Override
	public Predicate<ICompElement> getFilter(){
		return s_filter;
	}
	
	@Override
	public Composite<?> newGroup(String name){
		return new QueueObjectComp(name);
	}
	
	@Override
	public Object getProperty(Object property){
		// NAME is answered here; every other property goes to the superclass.
		if(property==NamedMerlinObj.NAME){
			return getName();
		}
		return super.getProperty(property);
	}
	
	@Override
	public String getNewGroupName(){return Intl.intl("Queue Group");}
}

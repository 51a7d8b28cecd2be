package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.data.egress.IEgressObj;
import merlin.data.scenario.ScenarioUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinOIS;

import thunderheadeng.gui.ADomainObject;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.theUtil;

/**
 * A MerlinDomainObject is an object that is contained inside of some domain
 * of type MerlinData. 
 * 
 * This class implements IMerlinObj and adds the ability to add/remove
 * children and events with the following effects:
 * (1) It allows IMerlinObjs to quickly take on requirements from child objects
 * (2) It also allows IMerlinObjs to pass events to children while the children
 *     are still active members in the tree.
 * 
 * @see IMerlinObj
 * @see ADomainObject
 */
public abstract class AMerlinObj extends ADomainObject<MerlinData> implements IMerlinObj, Serializable
{
	static final long serialVersionUID = 1L;
	
	/**
	 * Holds -1 only until the constructor assigns an id from the shared generator.
	 */
	private long d_resultsId = -1L;
	
	//------------------------------------------------------------------------------
	
	public AMerlinObj()
	{
		// Every new instance takes a fresh results id from the shared generator as soon as it is
		// constructed.
		generateResultsIds();
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * By default, MerlinDomainObjects are not composite.
	 * Child classes that are composite should override this method
	 * and provide a getChildren() method that returns a non-empty
	 * collection.
	 */
	public boolean isComposite()
	{
		return false;
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * By default, MerlinDomainObject composite objects may
	 * have no children. Composite objects that have children
	 * should override getChildren() and isComposite().
	 * 
	 * @see isComposite()
	 */
	public Collection<? extends IMerlinObj> getChildren()
	{
		return Collections.emptyList();
	}
	
	//------------------------------------------------------------------------------

	private void writeObject(ObjectOutputStream os) throws IOException
	{
		os.defaultWriteObject();
	}
	
	//------------------------------------------------------------------------------
	
	public void generateResultsIds(ResultsIdGen aIdGen)
	{
		d_resultsId = aIdGen.nextId();
	}
	
	//------------------------------------------------------------------------------
	
	protected final void generateResultsIds()
	{
		generateResultsIds(ResultsIdGen.INSTANCE);
	}
	
	//------------------------------------------------------------------------------
	
	private void readObject(ObjectInputStream is) throws IOException, ClassNotFoundException
	{
		is.defaultReadObject();
		// A deserialized object keeps its stored id unless the stream asks for a reset; then it
		// takes a new one from the generator.
		if (MerlinOIS.getResetResultsId(is))
		{
			generateResultsIds();
		}
	}
	
	//------------------------------------------------------------------------------
	
	@Override
	public Object clone()
	{
		AMerlinObj clone = (AMerlinObj)super.clone();
		// A clone gets its own results id, so it never shares one with the object it was copied
		// from.
		clone.generateResultsIds();
		return clone;
	}

	//------------------------------------------------------------------------------
	
	@Override
	public final int hashCode()
	{
		return super.hashCode();
	}
	
	//------------------------------------------------------------------------------
	
	@Override
	public final boolean equals(Object aObj)
	{
		return super.equals(aObj);
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * @return the results id of this object
	 */
	public long getResultsId() 
	{ 
		return d_resultsId; 
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Sets the results id of this object.
	 */
	public void setResultsId(long aId)
	{
		d_resultsId = aId;
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Removes a MerlinDomainObject from a given domain, recursively
	 * setting this object's domain, the domain's hierarchy, and all children
	 * if they are not already null.
	 * @param aOldDomain - must not be null
	 */
	protected void removeFromDomain(MerlinData aOldDomain, IMerlinObj aParent)
	{
		// Unregistered from topology and geometry lookup first, while the old domain is still this
		// object's domain.
		if (this instanceof IEgressObj)
		{
			aOldDomain.topology.remove((IEgressObj)this);
		}
		if (this instanceof IMerlinGeomSrc)
		{
			aOldDomain.geomLocation.remove((IMerlinGeomSrc)this);
		}
		
		// Children leave before this object's removal event fires and before it leaves the
		// hierarchy, so the tree is torn down bottom-up.
		for (IMerlinObj child : this.getChildren())
		{
			child.setDomain(null, this);
		}
		
		this.removedEvt(this);
		
		((MerlinData)this.getDomain()).hierarchy.removeFromHierarchy(this);
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Adds a MerlinDomainObject to a given domain, recursively
	 * setting this object's domain, the domain's hierarchy, and all children
	 * if they are not already in the domain.
	 * @param aNewDomain - must not be null
	 */
	protected void addToDomain(MerlinData aNewDomain, IMerlinObj aParent)
	{
		// Adding runs in the opposite order to removal: the hierarchy entry and added event come
		// first, then children, then geometry and topology registration.
		aNewDomain.hierarchy.addToHierarchy(aParent, this);
		
		this.addedEvt(this);
		
		for (IMerlinObj child : this.getChildren())
		{
			child.setDomain(aNewDomain, this);
		}
		
		if (this instanceof IMerlinGeomSrc)
		{
			aNewDomain.geomLocation.add((IMerlinGeomSrc)this);
		}
		
		if (this instanceof IEgressObj)
		{
			aNewDomain.topology.add((IEgressObj)this);
		}
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Override to add all children in a composite set, and pass
	 * the event on to them.
	 */
	@Override
	public void setDomain(MerlinData aDomain, IMerlinObj aParent)
	{
		// Setting the same domain again does nothing, which also stops a child from being re-added
		// when its parent's add loop reaches it a second time.
		if (this.getDomain() == aDomain)
			return;
		
		// Removal has to run while the old domain is still set, because removeFromDomain reads it
		// through getDomain().
		if (this.getDomain() != null)
		{
			pauseUpdates();
			
			// remove from old domain
			removeFromDomain(getDomain(), aParent);
			
			resumeUpdates();
		}
		
		// set domain
		super.setDomain(aDomain);
		
		// A null domain only detaches the object; nothing is registered anywhere.
		if (aDomain != null)
		{
			pauseUpdates();
			
			// add to this domain
			addToDomain(getDomain(), aParent);
			
			resumeUpdates();
		}
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Adds a single child to this object's children.
	 * Sets the child's domain to the same as this object's.
	 */
	protected <T extends IMerlinObj> void addChild(T aChild)
	{
		// The child takes this object's current domain, which may be null if this object is not
		// yet attached anywhere.
		aChild.setDomain(getDomain(), this);
		changedEvt(MerlinData.CHILD_ADDED);
	}
	
	//------------------------------------------------------------------------------
	
	/** Same as addChildren(Collection), but easier for the developer. */
	protected <T extends IMerlinObj> void addChildren(T... aChildren)
	{
		addChildren(Arrays.asList(aChildren));
	}
	
	//------------------------------------------------------------------------------
	
	/** Adds a collection of children, delegating to addChild for each child */
	protected <T extends IMerlinObj> void addChildren(Collection<T> aChildren)
	{
		// Updates are paused so a batch of children produces one round of notification, not one
		// per child.
		pauseUpdates();
		for (T child: aChildren)
		{
			addChild(child);
		}
		resumeUpdates();
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Removes a single child from this object's children.
	 * Sets the child's domain to null.
	 */
	protected <T extends IMerlinObj> void removeChild(T aChild)
	{
		aChild.setDomain(null, this);
		changedEvt(MerlinData.CHILD_REMOVED);
	}
	
	//------------------------------------------------------------------------------
	
	/** Same as removeChildren(Collection), but easier for the developer. */
	protected <T extends IMerlinObj> void removeChildren(T... aChildren)
	{
		removeChildren(Arrays.asList(aChildren));
	}
	
	//------------------------------------------------------------------------------
	
	/** Removes a collection of children, delegating to removeChild for each child */
	protected <T extends IMerlinObj> void removeChildren(Collection<T> aChildren)
	{
		pauseUpdates();
		for (T child: aChildren)
		{
			removeChild(child);
		}
		resumeUpdates();
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * @return true if and only if @a aChanges is non-empty
	 * and every object in that list is found in @a aCompareTo.
	 * @param aChanges - objects to check
	 * @param aCompareTo - objects to check @a aChanges against
	 */
	static protected boolean changesExclusiveTo(final Object[] aChanges, final Object... aCompareTo)
	{
		// If aChanges is empty, no changes were made. 
		if (aChanges.length == 0)
		{
			return false;
		}
		
		// Check each member
		for (Object c1 : aChanges)
		{
			// Check for possibility of this change
			boolean found = false;
			for (Object c2 : aCompareTo)
			{
				if (c1 == c2)
				{
					found = true;
					break;
				}
			}
			// found is false if the loop terminated without a match
			if (!found)
			{
				return false;
			}
		}
		
		return true;
	}
	
	//------------------------------------------------------------------------------
	
	/**
	 * Notifies all system listeners that this object changed.
	 * Includes all grandparents that are eligible for composite behavior.
	 * @see ADomainObject#changedEvt(Object)
	 */
	@Override
	public boolean changedEvt(Object... aChange)
	{
		// Events that only report a selection change are not passed to composite parents, and do
		// not mark their property caches dirty.
		if (!changesExclusiveTo(aChange, MerlinData.SELECTION_CHANGED))
		{
			// An identity set means a parent reached both directly and as a proxy parent is
			// notified only once.
			Set<Object> parents = new LinkedIdentityHashSet<>();
			parents.add(getParent());

			if (this instanceof ICompElement)
			{
				Collection<Object> cdParents = Proxy.getProxyParents((ICompElement)this, true);
				if (cdParents != null)
				{
					parents.addAll(cdParents);
				}
			}
			for (Object parent : parents)
			{
				if (parent instanceof Composite)
				{
					((Composite)parent).changedEvt();
					((Composite)parent).markPropsCacheDirty();
				}
			}
		}

		MerlinData d = getDomain();
		if (d != null)
		{
			if ((this instanceof ICompElement) && ScenarioUtil.getScenariosSupported(this))
			{
				d.scenarios.notifyObjModified((ICompElement)this, aChange);
			}
			
			// Geometry lookup is refreshed unless every change in the event is a selection,
			// visibility or connection change.
			if (this instanceof IMerlinGeomSrc && !changesExclusiveTo(aChange, MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY, MerlinData.CONNECTION))
			{
				d.geomLocation.update((IMerlinGeomSrc)this);
			}
			
			// Topology is updated only when TOPOLOGY is among the changes, whatever else is in the
			// event.
			if (this instanceof IEgressObj && theUtil.contains(MerlinData.TOPOLOGY, aChange))
			{
				d.topology.changed((IEgressObj)this);
			}
		}
		return super.changedEvt(aChange);
	}
	
	//------------------------------------------------------------------------------
}
//------------------------------------------------------------------------------

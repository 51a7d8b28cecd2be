/*
 * Wraps an element so it can appear at a second place in the hierarchy. Name, children, local
 * properties and property types are read from and written to the wrapped element, while the
 * enabled flag belongs to the proxy alone. Joining or leaving a domain adds or removes the proxy
 * in the domain's proxy registry and notifies the wrapped element, which lets getProxyParents find
 * the hierarchy parents of every proxy of an element. A dependency snapshot records the wrapped
 * element.
 */
package merlin.data;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.util.Dependencies;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.LinkedIdentityHashSet;

// Stands in for another element, delegating names, children and properties to it,
// while keeping its own enabled flag.
public class Proxy<T extends ICompElement> extends AMerlinObj implements ICompElement, IDirectDependent<MerlinData>
{
	static final long serialVersionUID = -3893471045648835311L;

	// The element this is a proxy for.
	private T d_obj;

	// Whether the proxy is enabled.
	private boolean d_enabled = true;
	
	public Proxy(T obj)
	{
		d_obj = obj;
	}

	@Override
	public String getName()
	{
		return d_obj.getName();
	}
	
	@Override
	public void setName(String name)
	{
		d_obj.setName(name);
	}
	
	@Override
	public boolean isSetNameSupported()
	{
		return d_obj.isSetNameSupported();
	}

	@Override
	public Set<IDisplayProp<?>> getSupportedScenarioProps(PropertyDefs.ScenarioProps filter)
	{
		// The filter is ignored: whatever is asked for, only the proxy's own enabled flag is
		// offered as a scenario property, never the wrapped element's.
		return Set.of(MerlinData.ENABLED);
	}
	
	@Override
	public boolean isComposite()
	{
		return d_obj.isComposite();
	}
	
	@Override
	public Collection<? extends IMerlinObj> getChildren()
	{
		return d_obj.getChildren();
	}
	
	@Override
	public PropertyDefs<? extends ICompElement> getAllLocalProperties()
	{
		return d_obj.getAllLocalProperties();
	}
	
	@Override
	public Set<Object> getPropTypes(int options)
	{
		return d_obj.getPropTypes(options);
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public<U> void setProperty(Object property, U value)
	{
		// ENABLED is matched by identity and handled locally, so toggling a proxy leaves the
		// wrapped element's properties untouched; every other key is forwarded. A non-Boolean
		// value for ENABLED fails the cast.
		if (property == MerlinData.ENABLED)
			setEnabled((Boolean)value);
		else
			d_obj.setProperty(property, value);
	}
	
	@Override
	public Object getProperty(Object property)
	{
		if (property == MerlinData.ENABLED)
			return isEnabled();
		return d_obj.getProperty(property);
	}
	
	/* Public Methods ***************************************************************************************/
	
	public boolean isEnabled() { return d_enabled; }
	
	public void setEnabled(boolean enabled)
	{
		// Setting the current value returns early, so repeated calls fire no events.
		if (enabled != d_enabled)
		{
			d_enabled = enabled;
			changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
			// The event is raised on both the proxy and the wrapped element, so listeners on
			// either one see the visibility change.
			d_obj.changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
		}
	}
	
	public T getObj()
	{
		return d_obj;
	}
	
	/* IHierarchical Methods ********************************************************************************/
	
	@Override
	protected void addToDomain(MerlinData domain, IMerlinObj parent)
	{
		super.addToDomain(domain, parent);
		// The proxy is registered only after the base class has joined it to the domain, and it is
		// unregistered before the base class removes it.
		domain.proxies.add(this);
		d_obj.notifyProxyAdded(this);
	}
	
	@Override
	protected void removeFromDomain(MerlinData domain, IMerlinObj parent)
	{
		d_obj.notifyProxyRemoved(this);
		domain.proxies.remove(this);
		super.removeFromDomain(domain, parent);
	}
	
	/* Static Methods ***************************************************************************************/
	
	public static Collection<Object> getProxyParents(ICompElement obj, boolean includeDisabledProxies)
	{
		MerlinData md = (MerlinData) obj.getDomain();
		// Null, not an empty collection, is returned when there is no domain or no proxy. Callers
		// must check for it. If proxies exist but all are skipped, an empty set comes back
		// instead.
		if (md == null)
			return null;
		
		// A domain without a proxy registry is treated like one with no proxies.
		Set<Proxy<? extends ICompElement>> allProxies = md.proxies != null ?
			md.proxies.getProxies(obj) : Collections.emptySet();
		if (allProxies.isEmpty())
			return null;
		
		Collection<Object> allParents = new LinkedIdentityHashSet();
		for (Proxy<? extends ICompElement> p : allProxies)
		{
			// Disabled proxies count only when includeDisabledProxies is true. A proxy with no
			// parent in the hierarchy adds nothing.
			if (!includeDisabledProxies && !p.isEnabled())
				continue;
			Object parent = ((MerlinData)obj.getDomain()).hierarchy.getParent(p);
			if (parent != null)
				allParents.add(parent);
		}
		
		return allParents;
	}
	
	/* DepMaintainer ****************************************************************************************/
	
	private static final DepCallback<MerlinData, Proxy, ICompElement, ICompElement> OBJ_CALLBACK = Dependencies.newDependencyNoReplace(ICompElement.class);
	
	@Override
	public void takeDepSnapshot(DepList<MerlinData> deps)
	{
		// Ties this proxy to its wrapped element in the dependency list through OBJ_CALLBACK.
		deps.add(this, d_obj, OBJ_CALLBACK);
	}
}

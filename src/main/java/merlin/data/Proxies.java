package merlin.data;

import java.io.Serializable;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Set;

import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * The model's register of {@link Proxy} objects by the element each stands in for, so an element
 * can find the proxies (and through them the groups) it belongs to. Proxies register themselves
 * when they join the model and leave when they are removed from it.
 */
public class Proxies implements Serializable
{
	static final long serialVersionUID = 1L;

	/**
	 * Keyed by identity, so equal but distinct elements keep separate proxy sets; each set keeps
	 * join order.
	 */
	private final Map<ICompElement, Set<Proxy<? extends ICompElement>>> d_proxies = new IdentityHashMap<>();

	public void add(Proxy<? extends ICompElement> proxy)
	{
		// The set is created with the first proxy, and a proxy added twice is held once.
		d_proxies.computeIfAbsent(proxy.getObj(), obj -> new LinkedIdentityHashSet<>()).add(proxy);
	}

	public void remove(Proxy<? extends ICompElement> proxy)
	{
		// The proxy must report the same object as when it was added, or it is not found.
		Set<Proxy<? extends ICompElement>> proxies = d_proxies.get(proxy.getObj());
		if (proxies == null)
			return;
		proxies.remove(proxy);
		// Empty sets are dropped, so the map only holds elements that have proxies.
		if (proxies.isEmpty())
			d_proxies.remove(proxy.getObj());
	}

	/**
	 * @return the proxies registered for obj, in the order they joined; empty if there are none
	 */
	public Set<Proxy<? extends ICompElement>> getProxies(Object obj)
	{
		Set<Proxy<? extends ICompElement>> proxies = d_proxies.get(obj);
		// A read-only view, so proxies registered later also show up in it.
		return proxies == null ? Collections.emptySet() : Collections.unmodifiableSet(proxies);
	}
}

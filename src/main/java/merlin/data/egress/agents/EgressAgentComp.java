/*
 * Groups egress agents and nested groups of the same type in a named composite tree, and its
 * filter accepts only those two element types. Occupant profile properties are excluded from
 * caching, a slash-joined path of names is built from the domain hierarchy, and two groups compare
 * structurally by set name and children.
 */
package merlin.data.egress.agents;

import java.util.Arrays;
import java.util.HashSet;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;

import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.TypeFilter;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.theUtil;

public class EgressAgentComp extends GeomComposite<EgressAgent> implements ICyclicSurrogate {
	static final long serialVersionUID = 1L;

	public EgressAgentComp(String name) {
		super(name);
	}

	@Override
	public Composite<?> newGroup(String name) {
		return new EgressAgentComp(name);
	}

	private static final Predicate<ICompElement> s_filter = new TypeFilter(EgressAgent.class, EgressAgentComp.class);
	@Override
	public Predicate<ICompElement> getFilter() {
		return s_filter;
	}

	@Override
	protected boolean getCachingAllowed(Object prop) {
		// Any prop in OccProfile.ALL_PROPS is never cached on a group; every other prop falls back
		// to the superclass rule.
		if (OccProfile.ALL_PROPS.contains(prop))
			return false;
		return super.getCachingAllowed(prop);
	}

	@Override
	public String getNewGroupName() {
		return Intl.intl("Occupant Group");
	}

	public String getGroupPath() {
		MerlinData data = (MerlinData) getDomain();
		// Without a domain there is no hierarchy to walk, so only this group's own name is
		// returned.
		if (data != null) {
			Object[] objPath = data.hierarchy.getPath(this, data, false);
			// Every object on the path is cast to INamed, so each one must implement it; the names
			// are joined with "/" in path order.
			return Arrays.stream(objPath).map(obj -> ((INamed) obj).getName()).collect(Collectors.joining("/"));
		}
		return getName();
	}

	public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
		if (comparable instanceof EgressAgentComp) {
			EgressAgentComp other = ((EgressAgentComp) comparable);
			// Two groups match when their set names are equal and their children match pairwise,
			// with comparedSet passed on to the child list comparison.
			return getSetName().equals(other.getSetName()) && theUtil.surrogateListsEqual(getChildren(), other.getChildren(), comparedSet);
		}
		return false;
	}
}

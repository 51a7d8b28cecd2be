/*
 * Behavior action with no state of its own. Its name is fixed and cannot be set, its only property
 * is that name, and it is immediate, not terminal and not required to be last. With nothing to
 * copy, restoreFrom does nothing, and any two instances of the same class are surrogate-equal.
 */
package merlin.data.egress.scripting;

import java.util.List;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.IPropertySet;

public class LookAhead extends AMerlinObj implements IBehaviorAction
{
	// required for serializable
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<LookAhead> PROP_TYPES = new PropertyDefs<>(LookAhead.class, List.of(),
			NamedMerlinObj.NAME);
	/**
	 * Gathered from the props that LookAhead itself declares as public static.
	 */
	public static final List<IPropertySet.Prop<?>> ALL_PROPS = IPropertySet.getAllDeclaredPublicStaticProps(LookAhead.class);

	public boolean surrogateEquals(Object comparable) {
		if (comparable == this) {
			return true;
		}
		if (comparable == null || !comparable.getClass().equals(getClass())) {
			return false;
		}

		// Once the classes match there are no fields left to compare.
		return true;
	}

	@Override public LookAhead clone() {
		LookAhead clone = (LookAhead) super.clone();
		return clone;
	}

	@Override public LookAhead getRestoreObj() {
		return clone();
	}

	@Override public void restoreFrom(Object obj) {

	}

	@Override public boolean mustBeLast() {
		return false;
	}

	@Override public boolean isTerminal() {
		return false;
	}

	@Override public boolean isImmediate() {
		return true;
	}

	@Override public boolean isSetNameSupported() {
		return false;
	}

	@Override public String getName() {
		return Intl.intl("Look ahead");
	}

	@Override public void setName(String name) {
	}

	@Override public PropertyDefs<LookAhead> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override public Object getProperty(Object property) {
		if (property == NamedMerlinObj.NAME) {
			return getName();
		}
		return ICompElement.NOT_SUPPORTED;
	}

	/**
	 * Names are fixed, so the setName call reached here has no effect.
	 */
	@Override @SuppressWarnings("unchecked") public <T> void setProperty(Object property, T value) {
		if (property == NamedMerlinObj.NAME) {
			setName((String) value);
		}
	}

}

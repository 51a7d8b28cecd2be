/*
 * Represents a tag whose only exposed property is its name. surrogateEquals treats two tags as the
 * same when their names match ignoring case, and toString gives the bare name for display.
 */
package merlin.data.tag;

import java.util.List;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;

import thunderheadeng.util.ISurrogate;

public class Tag extends NamedMerlinObj implements ICompElement, ISurrogate {
	private static final long serialVersionUID = 1L;

	public static final PropertyDefs<Tag> PROP_TYPES = new PropertyDefs<>(Tag.class, List.of(),
			NAME);

	public Tag(String name) {
		super(name);
	}

	@Override
	public PropertyDefs<Tag> getAllLocalProperties() {
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options) {
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value) {
		if (property == NAME)
			setName((String) value);
		else {
			// When assertions are disabled, an unsupported key does nothing.
			assert false : "Unsupported Operation: <Tags>.setProperty(" + property + ")";
		}
	}

	@Override
	public Object getProperty(Object property) {
		if (property == NAME)
			return getName();
		else
			return NOT_SUPPORTED;
	}

	public boolean surrogateEquals(Object comparable) {
		if (comparable == this)
			return true;

		if (comparable == null)
			return false;

		if (comparable instanceof Tag) {
			Tag tag = (Tag) comparable;
			// Both names are lowercased before comparing, so distinct Tag objects named "Exit" and
			// "EXIT" are equal as surrogates.
			return (getName().toLowerCase().equals(tag.getName().toLowerCase()));
		} else {
			return false;
		}
	}

	@Override
	public String toString() {
		return getName();
	}
}

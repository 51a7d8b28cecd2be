package merlin.legacy.v0173.data;

import java.io.ObjectStreamException;

import merlin.actions.floorextract.GenerateModelFromBIMProps;
import merlin.data.AMerlinObj;

import thunderheadeng.util.PropertySet;

/**
 * This is a restorable object holding a set of properties. Its purpose is to
 * restore old property sets and convert them into the new format. This class
 * should never actually be instantiated directly.
 */
public class RestorableProperties extends AMerlinObj
{
	// UID
	private static final long serialVersionUID = 1;

	// Properties
	private PropertySet d_props;



	/**
	 * Replace this object with the corresponding new object.
	 * 
	 * @return the newly created object.
	 * @throws ObjectStreamException
	 */
	private Object readResolve() throws ObjectStreamException
	{
		// Deserialization hands back a fresh GenerateModelFromBIMProps in place of this object, so
		// no RestorableProperties instance survives past reading a stream.
		GenerateModelFromBIMProps props = new GenerateModelFromBIMProps();
		// The stored property set is merged over the new object's own defaults.
		props.merge(d_props);

		return props;
	}
}

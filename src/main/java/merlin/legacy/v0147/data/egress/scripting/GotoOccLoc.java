package merlin.legacy.v0147.data.egress.scripting;

import java.io.ObjectStreamException;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.scripting.GotoOccTarget;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Behavior action of files before 1.48 that sends the occupant to an occupant location (now
 * occupant target). Its properties were kept under the keys of {@link GotoOccTarget}; it is
 * replaced on read by the equal action.
 */
public class GotoOccLoc extends NamedMerlinObj {
	static final long serialVersionUID = 1L;

	/**
	 * How a location was chosen among the available ones; stored under the key of
	 * {@link GotoOccTarget#PROP_DIST_PREF}.
	 */
	public static enum Choice {
		RANDOM, NEAREST;
	}

	private PropertySet d_props;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object readResolve() throws ObjectStreamException {
		// Starts from the property defaults; each property defined in the old set then overrides
		// one.
		GotoOccTarget action = new GotoOccTarget(GotoOccTarget.PROP_FILTER.defVal,
				GotoOccTarget.PROP_TARGETS.defVal);
		if (d_props != null) {
			for (IPropertySet.Prop prop : IPropertySet.getAllDeclaredPublicStaticProps(GotoOccTarget.class)) {
				if (!d_props.isDefined(prop))
					continue;
				Object value = d_props.get(prop);
				// Old choice values are matched to the current distance preference by constant
				// name; all other values are copied as read.
				if (value instanceof Choice)
					value = GotoOccTarget.DistancePref.valueOf(((Choice) value).name());
				action.set(prop, value);
			}
		}
		// a null name still means the name is made from the targets
		action.setName(getSetName());
		action.setResultsId(getResultsId());
		return action;
	}
}

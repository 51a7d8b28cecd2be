package merlin.legacy.v0147.data.egress.agents;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.NamedMerlinObj;
import merlin.data.egress.agents.OccTarget;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Occupant location of files before 1.48, since renamed occupant target. Its properties were kept
 * under the same keys; it is replaced on read by the equal {@link OccTarget}.
 */
public class OccLocObj extends NamedMerlinObj implements Serializable {
	static final long serialVersionUID = 1L;

	private PropertySet d_props;
	private boolean d_visible = true, d_enabled = true;

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		// Field initializers are skipped when deserializing; these defaults stand for streams
		// written without the flags.
		d_visible = true;
		d_enabled = true;
		in.defaultReadObject();
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private Object readResolve() throws ObjectStreamException {
		OccTarget target = new OccTarget(getName());
		if (d_props != null) {
			// Only properties declared on OccTarget and defined in the old set are copied, so the
			// old keys must match OccTarget's.
			for (IPropertySet.Prop prop : IPropertySet.getAllDeclaredPublicStaticProps(OccTarget.class)) {
				if (d_props.isDefined(prop))
					target.set(prop, d_props.get(prop));
			}
		}
		target.setVisible(d_visible);
		target.setEnabled(d_enabled);
		target.setResultsId(getResultsId());
		return target;
	}
}

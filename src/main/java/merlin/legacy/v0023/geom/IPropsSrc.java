package merlin.legacy.v0023.geom;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.List;

import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.PropsBuilder;

/**
 * Old sources of per-primitive display properties. Each kind is replaced on read by the equivalent
 * {@link thunderheadeng.scene3d.geom.IPropsSrc}.
 */
public interface IPropsSrc extends Serializable {

	/**
	 * The same properties for every primitive.
	 */
	public static class Uniform implements IPropsSrc {
		static final long serialVersionUID = 1L;

		private IPrimProps d_props;

		private Object readResolve() throws ObjectStreamException {
			// one properties object is itself a uniform source
			return d_props;
		}
	}

	/**
	 * One properties entry per primitive, in primitive order.
	 */
	public static class Flattened implements IPropsSrc {
		static final long serialVersionUID = 1L;

		private IPrimProps[] d_props;

		/**
		 * One entry per array element, in order, so the count matches the array length.
		 */
		private Object readResolve() throws ObjectStreamException {
			PropsBuilder builder = new PropsBuilder();
			for (IPrimProps props : d_props) {
				builder.add(props);
			}
			return builder.finalizeProps();
		}
	}

	/**
	 * Runs of primitives sharing properties, in primitive order.
	 */
	public static class Builder implements IPropsSrc {
		static final long serialVersionUID = 1L;

		/**
		 * Properties shared by count consecutive primitives.
		 */
		public static class RangeEntry implements Serializable {
			static final long serialVersionUID = 1L;

			private int d_count;
			private IPrimProps d_props;
		}

		private List<RangeEntry> d_entries;

		/**
		 * Runs with a zero or negative count are dropped and add no entries.
		 */
		private Object readResolve() throws ObjectStreamException {
			PropsBuilder builder = new PropsBuilder();
			for (RangeEntry entry : d_entries) {
				if (entry.d_count > 0)
					builder.add(entry.d_props, entry.d_count);
			}
			return builder.finalizeProps();
		}
	}
}

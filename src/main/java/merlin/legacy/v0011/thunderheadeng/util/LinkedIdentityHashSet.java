package merlin.legacy.v0011.thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.Set;

/**
 * Old insertion ordered identity set, stored as a linked hasher set; replaced on read by the
 * current {@link thunderheadeng.util.LinkedIdentityHashSet} with the same elements in the same
 * order.
 */
@SuppressWarnings("serial")
@Deprecated
public class LinkedIdentityHashSet<E> extends theLinkedHashSet<E> implements Set<E>, Cloneable, Serializable {

	/**
	 * Must stay 1L. A different value makes reading streams saved with this class fail with an
	 * InvalidClassException.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Declared here because the parents' readResolve is private and so not used for this class.
	 */
	private Object readResolve() throws ObjectStreamException {
		return new thunderheadeng.util.LinkedIdentityHashSet<>(this);
	}
}

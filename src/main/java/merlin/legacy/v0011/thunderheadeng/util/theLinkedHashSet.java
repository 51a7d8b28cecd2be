/*
 * Legacy linked variant of theHashSet: the parent's readObject detects this subclass and rebuilds
 * an insertion-ordered theLinkedHashMap, and readResolve then swaps in a current set type.
 */
package merlin.legacy.v0011.thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.LinkedHashSet;
import java.util.Set;

import thunderheadeng.util.PtrHasher;

@SuppressWarnings( "serial" )
@Deprecated
public class theLinkedHashSet < E > extends theHashSet< E >
		implements Set< E >, Cloneable, Serializable {

	private static final long serialVersionUID = -2851667679971038690L;

	@SuppressWarnings( "unchecked")
	private Object readResolve() throws ObjectStreamException {
		// A PtrHasher gives a LinkedIdentityHashSet; any other hasher gives a LinkedHashSet filled
		// in this set's iteration order.
		return getHasher() instanceof PtrHasher
				? new thunderheadeng.util.LinkedIdentityHashSet( this ) : new LinkedHashSet( this );
	}
}

package merlin.legacy.v0011.thunderheadeng.util;

import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import thunderheadeng.util.IHasher;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.PtrHasher;
import thunderheadeng.util.theHashMap;
import thunderheadeng.util.theLinkedHashMap;

/**
 * Stream-compatible reader for old hasher-based sets; readResolve swaps every instance for a
 * standard JDK or identity set, so it is never used live.
 */
@SuppressWarnings("serial")
@Deprecated
public class theHashSet < E > extends AbstractSet < E > implements Set < E >, Cloneable, Serializable {

	static final long serialVersionUID = -5024744406713321676L;

	/**
	 * Rebuilt in readObject because the stream stores the hasher, capacity, load factor, size and
	 * elements explicitly, in that order.
	 */
	private transient theHashMap < E, Object > map; // transient b/c must be reconstructed with the hasher

	// Dummy value to associate with an Object in the backing Map
	private static final Object PRESENT = new Object();

	public Iterator < E > iterator() {
		return map.keySet().iterator();
	}

	public int size() {
		return map.size();
	}

	public boolean isEmpty() {
		return map.isEmpty();
	}

	public boolean contains( Object o ) {
		return map.containsKey( o );
	}

	public boolean add( E o ) {
		return map.put( o, PRESENT ) == null;
	}

	public boolean remove( Object o ) {
		return map.remove( o ) == PRESENT;
	}

	public void clear() {
		map.clear();
	}

	private void readObject( java.io.ObjectInputStream s )
			throws java.io.IOException, ClassNotFoundException {
		// Read in any hidden serialization magic
		s.defaultReadObject();

		// Read in hasher
		@SuppressWarnings( "unchecked")
		IHasher< E > hasher = (IHasher< E >) s.readObject();
		// Read in HashMap capacity and load factor and create backing HashMap
		int capacity = s.readInt();
		float loadFactor = s.readFloat();
		// The map type must follow the runtime subclass so a linked set keeps its stored iteration
		// order.
		map = ( this instanceof theLinkedHashSet ? new theLinkedHashMap < E, Object >(
				capacity, loadFactor, hasher ) : new theHashMap < E, Object >(
				capacity, loadFactor, hasher ) );

		// Read in size
		int size = s.readInt();

		// Read in all elements in the proper order.
		for ( int i = 0; i < size; i++ ) {
			@SuppressWarnings( "unchecked")
			E e = (E) s.readObject();
			// Elements go back in with PRESENT, so remove returns true only for entries that were
			// actually present.
			map.put( e, PRESENT );
		}
	}

	public Object clone() {
		try {
			theHashSet < E > newSet = (theHashSet < E >) super.clone();
			// Shallow copy: the backing map is cloned but the elements are shared.
			newSet.map = ( theHashMap < E, Object > ) map.clone();
			return newSet;
		}
		catch ( CloneNotSupportedException e ) {
			throw new InternalError();
		}
	}

	@Override
	public boolean removeAll( Collection< ? > c ) {
		boolean modified = false;

		for ( Object o : c )
			modified |= remove( o );
		return modified;
	}

	@Override
	public int hashCode() {
		// Sums hasher hashes instead of hashCode so the value agrees with the hasher's notion of
		// equality; null elements add zero.
		IHasher< E > hasher = map.getHasher();
		int hash = 0;
		for ( E o : this )
			if ( o != null )
				hash += hasher.hash( o );
		return hash;
	}

	protected IHasher< E > getHasher() {
		return map.getHasher();
	}

	/**
	 * A PtrHasher means identity semantics, so the result must be an identity set; any other
	 * hasher falls back to HashSet.
	 */
	@SuppressWarnings( "unchecked")
	private Object readResolve() throws ObjectStreamException {
		// convert to a standard hasher hashset
		if ( getHasher() instanceof PtrHasher )
			return new IdentityHashSet( this );
		else
			return new HashSet( this );
	}
}

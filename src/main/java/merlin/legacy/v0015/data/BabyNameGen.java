/*
 * Legacy name generator that never survives deserialization: readResolve reports it on standard
 * error and substitutes a new SeqOccNameGen.
 */
package merlin.legacy.v0015.data;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.data.SeqOccNameGen;

@Deprecated
public class BabyNameGen implements Serializable {
	
	static final long serialVersionUID = 1L;

	private Object readResolve() throws ObjectStreamException {
		System.err.println("Found a BabyNameGen");
		
		return new SeqOccNameGen("",5);
	}
	
	
	
}

/*
 * Holds an immutable connector state: fully open, fully closed, or partly open along a 2D
 * direction. Two shared constants stand for the full states, and deserialization maps back onto
 * them. The state converts to an `EgressDoorDir`: `ALL`, `NONE`, or a direction derived from the
 * vector. Static helpers apply the conversion in both directions over constant and discrete
 * variants, keeping the entry times. Equality and hashing use all three fields.
 */
package merlin.data.egress.geom;

import java.io.Serializable;
import java.util.Objects;
import java.util.function.Function;

import javax.vecmath.Vector2d;

import merlin.data.value.ConstVariant;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;

import thunderheadeng.util.theUtil;

public class EgressConnectorState implements Serializable {
	static final long			serialVersionUID	= 1L;
	
	/** Fully open state */
	public static final EgressConnectorState	CONNECTOR_OPEN	=
			new EgressConnectorState(true, false, null);
	/** Fully closed state */
	public static final EgressConnectorState	CONNECTOR_CLOSED	=
			new EgressConnectorState(false, true, null);
	
	public final boolean						open;
	public final boolean						closed;
	/**
	 * Non-null only in the partly open state.
	 */
	public final Vector2d						openDir;
	
	/* Cannot be fully open and closed simultaneously */
	public EgressConnectorState(boolean open, boolean closed, Vector2d openDir) {
		this.open = open; 
		this.closed = closed; 
		this.openDir = openDir;
		// The state must be either a direction with both flags false, or no direction with exactly
		// one flag set. For example, (true, false, null) passes, while (false, false, null) and
		// (true, false, dir) fail when assertions are enabled.
		assert (openDir != null ? (!open && !closed) : open ^ closed);
	}
	
	/** States read from a file are the constants again; callers compare with them by identity. */
	private Object readResolve() {
		// A partly open state is kept as the object that was read.
		return open ? CONNECTOR_OPEN : closed ? CONNECTOR_CLOSED : this;
	}
	
	/** Convert to the corresponding door direction */
	public EgressDoorDir toDoorDir() {
		// Open maps to `ALL` and closed maps to `NONE`; a partly open state derives its direction
		// from the stored vector.
		if (open) {
			return EgressDoorDir.ALL;
		} else if (closed) {
			return EgressDoorDir.NONE;
		}
		assert openDir != null;
		return EgressDoorDir.toDir(openDir);
	}
	
	/** Convert the object variant to a door direction variant */
	public static IVariant<EgressDoorDir> getDoorDirStateVariant(
			IVariant<EgressConnectorState> state) {
		// A constant converts its single value. A discrete variant converts its initial value and
		// each entry, keeping every entry's time.
		if (state instanceof ConstVariant) {
			return new ConstVariant<>(
					((ConstVariant<EgressConnectorState>) state).value.toDoorDir());
		} else if (state instanceof DiscreteVariant) {
			@SuppressWarnings("unchecked")
			DiscreteVariant<EgressConnectorState> discreteVarState = (DiscreteVariant<EgressConnectorState>) state;
			EgressDoorDir initVal = discreteVarState.initVal.toDoorDir();
			// The array is created raw because Java cannot create an array of a generic type.
			DiscreteVariant.Entry<EgressDoorDir>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
			for (int i = 0; i < discreteVarState.entries.length; ++i) {
				entries[i] = new DiscreteVariant.Entry<>(
						discreteVarState.entries[i].t,
						discreteVarState.entries[i].val.toDoorDir());
			}
			return VariantUtil.newVariant(initVal, entries);
		} else {
			assert false;
		}
		
		return null;
	}
	
	/** Convert the door direction variant to a connector direction variant */
	public static IVariant<EgressConnectorState> getConnectorStateVariant(
			IVariant<EgressDoorDir> state,
			Function<EgressDoorDir, Vector2d> adjustForDoor) {
		
		// `ALL` and `NONE` map to the shared constants. Any other direction builds a new partly
		// open state from `adjustForDoor`. If that function returns null, the constructor
		// assertion fails.
		Function<EgressDoorDir, EgressConnectorState> processDoorDir =
				doorDir -> {
					switch (doorDir) {
					case ALL:
						return CONNECTOR_OPEN;
					case NONE:
						return CONNECTOR_CLOSED;
					default:
						return new EgressConnectorState(
								false, false, adjustForDoor.apply(doorDir));
					}
				};
		
		if (state instanceof ConstVariant) {
			return new ConstVariant<>(
					processDoorDir.apply(((ConstVariant<EgressDoorDir>) state).value));
		} else if (state instanceof DiscreteVariant) {
			@SuppressWarnings("unchecked")
			DiscreteVariant<EgressDoorDir> discreteVarState = (DiscreteVariant<EgressDoorDir>) state;
			EgressConnectorState initVal = processDoorDir.apply(discreteVarState.initVal);
			DiscreteVariant.Entry<EgressConnectorState>[] entries = new DiscreteVariant.Entry[discreteVarState.entries.length];
			for (int i = 0; i < discreteVarState.entries.length; ++i) {
				// Entry times pass through unchanged; only the values are converted.
				entries[i] = new DiscreteVariant.Entry<>(
						discreteVarState.entries[i].t,
						processDoorDir.apply(discreteVarState.entries[i].val));
			}
			return VariantUtil.newVariant(initVal, entries);
		} else {
			assert false;
		}
		
		return null;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three fields that `equals` compares.
		int hash = 7;
		hash = 31 * hash + theUtil.hashCode(closed);
		hash = 31 * hash + theUtil.hashCode(open);
		hash = 31 * hash + theUtil.hashCode(openDir);
		return hash;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof EgressConnectorState)) {
			return false;
		}
		EgressConnectorState state = (EgressConnectorState) obj;
		// Directions are compared by value, so two partly open states with equal vectors are equal
		// even when they are distinct objects.
		return state.closed == this.closed
				&& state.open == this.open
				&& Objects.equals(state.openDir, this.openDir);
	}
}

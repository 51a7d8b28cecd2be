package inferno.sim;

import inferno.data2.ANode;
import inferno.data2.AnimatedGeom;
import inferno.data2.Blockage;
import inferno.data2.SpeedModifier;
import inferno.data2.Tri;
import inferno.elevator.ITimeEstimate;

import java.io.Serializable;

import javax.vecmath.Vector2d;

/**
 * A change of the model at a set time (scheduled with KB.addEvent): a door opening or closing, a
 * speed modifier changing, a blockage appearing, geometry shown or hidden.
 */
public abstract class EngineOp implements Serializable {
	private static final long serialVersionUID = 1L;

	/** Makes the change. */
	public abstract void apply(Engine engine, KB kb);

	/** Sets the speed modifier of a room-like node. */
	public static class SetSpeedModifier extends EngineOp {
		private static final long serialVersionUID = 1L;
		public final ANode node;
		public final SpeedModifier modifier;

		public SetSpeedModifier(ANode node, SpeedModifier modifier) {
			this.node = node;
			this.modifier = modifier;
		}

		@Override
		public void apply(Engine engine, KB kb) {
			// Read before the change, to tell whether blocking was switched on or off.
			boolean wasBlocking = node.getSpeedModifier().isBlocking();
			node.setSpeedModifier(modifier);
			// a node that blocks until a later event lifts it can be planned through: occupants
			// go up to it and wait
			double unblock = Double.POSITIVE_INFINITY;
			if (modifier.isBlocking()) {
				// Takes the first later event for the same node that does not block, in the order
				// of getEvents; later blocking events are skipped.
				for (KB.Event ev : kb.getEvents()) {
					if (ev.t > kb.getCurrentSimTime() + 1e-9 && ev.op instanceof SetSpeedModifier
							&& ((SetSpeedModifier) ev.op).node == node) {
						if (!((SetSpeedModifier) ev.op).modifier.isBlocking()) {
							unblock = ev.t;
							break;
						}
					}
				}
			}
			// Any unblock time left from an earlier modifier is overwritten, with infinity when
			// the node does not block.
			node.setUnblockTime(unblock);
			// Topology changes only when the node blocks before or after the change.
			if (modifier.isBlocking() || wasBlocking)
				kb.topologyChanged();
		}
	}

	/** Sets the speed modifier of a blockage. */
	public static class SetBlockageSpeedModifier extends EngineOp {
		private static final long serialVersionUID = 1L;
		public final Blockage blockage;
		public final SpeedModifier modifier;

		public SetBlockageSpeedModifier(Blockage blockage, SpeedModifier modifier) {
			this.blockage = blockage;
			this.modifier = modifier;
		}

		@Override
		public void apply(Engine engine, KB kb) {
			boolean wasBlocking = blockage.getSpeedModifier().isBlocking();
			blockage.setSpeedModifier(modifier);
			blockage.setUnblockTime(modifier.isBlocking() ? unblockTime(kb, blockage) : Double.POSITIVE_INFINITY);
			// An inactive blockage is on no triangle, so changing its modifier leaves the topology
			// as it was.
			if (blockage.isActive() && wasBlocking != modifier.isBlocking())
				kb.topologyChanged();
		}
	}

	/**
	 * @return the time of the first later event that takes the blockage off or lets occupants
	 *         move through it, or infinity when there is none.
	 */
	static double unblockTime(KB kb, Blockage blockage) {
		for (KB.Event ev : kb.getEvents()) {
			// Events at the current time or earlier are skipped; the 1e-9 covers times on the step
			// grid.
			if (ev.t <= kb.getCurrentSimTime() + 1e-9)
				continue;
			if (ev.op instanceof RemoveBlockage && ((RemoveBlockage) ev.op).blockage == blockage)
				return ev.t;
			if (ev.op instanceof SetBlockageSpeedModifier && ((SetBlockageSpeedModifier) ev.op).blockage == blockage
					&& !((SetBlockageSpeedModifier) ev.op).modifier.isBlocking())
				return ev.t;
		}
		return Double.POSITIVE_INFINITY;
	}

	/** Puts a blockage on its triangles. */
	public static class AddBlockage extends EngineOp {
		private static final long serialVersionUID = 1L;
		public final Blockage blockage;

		public AddBlockage(Blockage blockage) {
			this.blockage = blockage;
		}

		@Override
		public void apply(Engine engine, KB kb) {
			// Adding a blockage that is already active does nothing.
			if (blockage.isActive())
				return;
			blockage.setActive(true);
			blockage.attach(kb.getMesh());
			if (blockage.getSpeedModifier().isBlocking())
				blockage.setUnblockTime(unblockTime(kb, blockage));
			kb.topologyChanged();
		}
	}

	/** Takes a blockage off its triangles. */
	public static class RemoveBlockage extends EngineOp {
		private static final long serialVersionUID = 1L;
		public final Blockage blockage;

		public RemoveBlockage(Blockage blockage) {
			this.blockage = blockage;
		}

		@Override
		public void apply(Engine engine, KB kb) {
			// Removing a blockage that is not active does nothing.
			if (!blockage.isActive())
				return;
			blockage.setActive(false);
			Tri[] tris = kb.getMesh().getTris();
			// triids are indices into the mesh's triangle array.
			for (int ix : blockage.triids)
				tris[ix].removeBlockage(blockage);
			kb.topologyChanged();
		}
	}

	/** Shows or hides imported geometry in the results. */
	public static class SetAnimatedGeomVisible extends EngineOp {
		private static final long serialVersionUID = 1L;
		public final AnimatedGeom geom;
		public final boolean visible;

		public SetAnimatedGeomVisible(AnimatedGeom geom, boolean visible) {
			this.geom = geom;
			this.visible = visible;
		}

		@Override
		public void apply(Engine engine, KB kb) {
			geom.setVisible(visible);
		}
	}

	/** Opens or closes a door, or makes it one-way. */
	public static class SetDoorState extends EngineOp {
		private static final long serialVersionUID = 1L;

		public enum State {
			OPEN, CLOSED, ONE_WAY;
		}

		public final ANode door;
		public final State state;
		/** When a closed door opens again. */
		public final ITimeEstimate reopen;
		/** The direction of a one-way door. */
		public final Vector2d direction;

		/**
		 * Private, so only the factories below make an instance: reopen is set only for CLOSED and
		 * direction only for ONE_WAY.
		 */
		private SetDoorState(ANode door, State state, ITimeEstimate reopen, Vector2d direction) {
			this.door = door;
			this.state = state;
			this.reopen = reopen;
			// A copy, so later changes to the caller's vector do not reach the event.
			this.direction = direction != null ? new Vector2d(direction) : null;
		}

		public static SetDoorState openDoor(ANode door) {
			return new SetDoorState(door, State.OPEN, null, null);
		}

		public static SetDoorState closeDoor(ANode door, ITimeEstimate reopen) {
			return new SetDoorState(door, State.CLOSED, reopen, null);
		}

		public static SetDoorState openAndSetDirection(ANode door, Vector2d direction) {
			return new SetDoorState(door, State.ONE_WAY, null, direction);
		}

		@Override
		public void apply(Engine engine, KB kb) {
			switch (state) {
			case OPEN:
				// Opening clears any one-way direction.
				door.setDoorDirection(null);
				break;
			case CLOSED:
				door.closeDoor(reopen);
				break;
			case ONE_WAY:
				door.setDoorDirection(direction);
				break;
			}
			// Every door change alters the topology, whatever the state was before.
			kb.topologyChanged();
		}
	}
}

package merlin.legacy.v0121.data.egress.elevators;

import java.io.ObjectStreamException;
import java.io.Serializable;

import merlin.legacy.v0121.data.egress.geom.EgressDoor;

/**
 * Elevator door of files before 1.22 (an old door that can be disabled). Replaced on read by the
 * current elevator door.
 */
public class ElevatorDoor extends EgressDoor implements Serializable {
	static final long serialVersionUID = 234111234908734L;

	private boolean d_enabled = true;

	private ElevatorDoor() {
	}

	private void readObject(java.io.ObjectInputStream in) throws java.io.IOException, ClassNotFoundException {
		// Field initializers do not run on deserialization, so the default is set here, before the
		// stream's value, if any, replaces it.
		d_enabled = true;
		in.defaultReadObject();
	}

	private Object readResolve() throws ObjectStreamException {
		merlin.data.egress.elevators.ElevatorDoor edoor = new merlin.data.egress.elevators.ElevatorDoor(newDoor());
		initData(edoor);
		edoor.setEnabled(d_enabled);
		return edoor;
	}
}

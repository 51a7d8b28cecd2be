package inferno.sim.scripting;

import inferno.data2.ANode;
import inferno.data2.MeasurementRegion;
import inferno.elevator.ITimeEstimate;
import inferno.parse2.SimpleParser;
import inferno.sim.KB;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets scripts find the rooms, doors and measurement regions of the model by name, and open or
 * close doors.
 */
public class GeomApi {
	public final ApiV1 v1;
	private final KB d_kb;

	public GeomApi(KB kb) {
		d_kb = kb;
		this.v1 = new ApiV1();
	}

	public class ApiV1 {
		/** @return the room or door with the name, or null. */
		public ANode find(String name) {
			return (ANode) ScriptingUtil.find(name, obj -> ((ANode) obj).name, GeomApi.this.d_kb.getNodes());
		}

		/** @return the rooms and doors whose name matches the regular expression. */
		@SuppressWarnings("unchecked")
		public List<ANode> findAll(String regexName) {
			return (List<ANode>) ScriptingUtil.findAll(regexName, obj -> ((ANode) obj).name, GeomApi.this.d_kb.getNodes());
		}

		/** @return the measurement region with the name, or null. */
		public MeasurementRegion findRegion(String name) {
			return (MeasurementRegion) ScriptingUtil.find(name, obj -> ((MeasurementRegion) obj).name,
					SimpleParser.getMeasurementRegions(GeomApi.this.d_kb));
		}

		/** @return the rooms (nodes that are not doors). */
		public List<ANode> getRooms() {
			List<ANode> result = new ArrayList<>();
			for (ANode n : GeomApi.this.d_kb.getNodes())
				if (!n.isDoor())
					result.add(n);
			return result;
		}

		public List<ANode> getDoors() {
			return new ArrayList<>(GeomApi.this.d_kb.getDoorNodes());
		}

		public boolean isOpen(ANode door) {
			return door.isOpen();
		}

		public void openDoor(ANode door) {
			door.openDoor();
			GeomApi.this.d_kb.topologyChanged();
		}

		public void closeDoor(ANode door) {
			door.closeDoor(ITimeEstimate.FOREVER);
			GeomApi.this.d_kb.topologyChanged();
		}

		/** @return the number of occupants in the room now. */
		public int getOccupantCount(ANode room) {
			return room.getNumOccupants();
		}
	}
}

package inferno.test.probs;

import inferno.test.Prob;
import inferno.test.ProbModel;

import java.util.List;

import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.value.ConstVariant;

/** Tests involving vehicles and conveyors: an occupant in a wheelchair (a vehicle shape) leaves
 * through a door wide enough for it, and an occupant carried along a moving walkway at 2 m/s gets
 * out sooner than one walking beside the switched-off walkway.
 */
public class Vehicles
{
	private static final String GROUP = "Vehicles";

	public static List<Prob> getTestProbs()
	{
		return List.of(
			new Prob(GROUP, "wheelchair", Vehicles::wheelchair, Prob.allCompleted(2), Prob.exitTime(5, 40)),
			// 9 m and 10 m walking, 20 m carried
			new Prob(GROUP, "moving_walkway", m -> walkway(m, 2.0), Prob.allCompleted(1), Prob.usage("Walkway", 1, 1),
					Prob.exitTime(24, 30)),
			// 39 m walking
			new Prob(GROUP, "walkway_off", m -> walkway(m, Double.NaN), Prob.allCompleted(1),
					Prob.usage("Walkway", 1, 1), Prob.exitTime(32, 38)));
	}

	static void wheelchair(ProbModel m)
	{
		m.room("Room", 0, 0, 10, 6);
		// The exit is 1.2 m wide, centred on y = 3.
		m.door("Exit", 10, 2.4, 10, 3.6);
		VehicleShape chair = new VehicleShape();
		chair.setName("Wheelchair");
		// The shape is added to the model data as well as set on the profile.
		m.md.vehicleShapes.add(chair);
		OccProfile prof = m.profile("Wheelchair User");
		prof.setProperty(OccProfile.PROP_VEHICLE_SHAPE, chair);
		m.occ("W1", prof, m.gotoExits(), 2, 2);
		// The two wheelchairs start 2.5 m apart, at the same x.
		m.occ("W2", prof, m.gotoExits(), 2, 4.5);
	}

	/** Two rooms 10 m square joined by a walkway 20 m long, moving east at the given speed (NaN:
	 * standing still, a plain corridor). */
	static void walkway(ProbModel m, double speed)
	{
		m.room("West", 0, 0, 10, 4);
		m.room("East", 30, 0, 40, 4);
		m.door("Exit", 40, 1.5, 40, 2.5);
		// The walkway runs x 10 to 30, y 1 to 3, joining the two rooms at floor level.
		EgressCorridor walkway = m.corridorX("Walkway", 10, 30, 1, 3, 0.0);
		// isNaN is needed here, since speed == Double.NaN is always false. With NaN the corridor
		// gets no direction or speed.
		if (!Double.isNaN(speed))
		{
			// The walkway moves east, towards the exit.
			walkway.setDirection(EgressDoorDir.EAST);
			walkway.setSpeedModifier(new merlin.data.egress.geom.SpeedModifier(
					merlin.data.egress.geom.SpeedModifier.Type.CONSTANT, new ConstVariant<>(ProbModel.speedUd(speed))));
		}
		// P1 has 9 m to the walkway, 20 m along it, then 10 m to the exit.
		m.occ("P1", 1, 2);
	}
}

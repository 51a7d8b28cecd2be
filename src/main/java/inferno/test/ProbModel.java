package inferno.test;

import common.data.ElevatorType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.objs.ExtrudedPoly;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.Urn;

/** Builds a test problem's model in code, through the model's own classes: floors, rooms, doors,
 * stairs, profiles, behaviors and occupants. All lengths are in metres and times in seconds.
 * <p>
 * Rooms are axis-aligned rectangles or polygons, flat at the height of their floor; a door is a
 * thin door on a wall: between two rooms where they share that wall, an exit where only one room
 * has it. The rooms of a door are found by the model's topology once the model is built.
 */
public class ProbModel
{

	/** Default stair riser and tread (7 in, 11 in). */
	public static final double STAIR_RISE = 0.1778, STAIR_RUN = 0.2794;

	/**
	 * The model every builder method adds to; each method changes it in place.
	 */
	public final MerlinData md;



	public ProbModel(MerlinData md)
	{
		this.md = md;
	}



	// ================== values ====================

	public static UnitDouble m(double metres)
	{
		return new UnitDouble(metres, SI.METER);
	}



	public static UnitDouble s(double seconds)
	{
		return new UnitDouble(seconds, SI.SECOND);
	}



	/** A constant time, as actions and delays take it. */
	@SuppressWarnings("unchecked")
	public static ICurve secs(double seconds)
	{
		return new ConstantCurve(s(seconds));
	}



	/** A speed (m/s). */
	public static UnitDouble speedUd(double metresPerSec)
	{
		return SIUS.newud(metresPerSec, 5);
	}



	/** A constant speed (m/s), as profiles take it. */
	@SuppressWarnings("unchecked")
	public static ICurve speed(double metresPerSec)
	{
		return new ConstantCurve(speedUd(metresPerSec));
	}



	/** A constant length, as profiles take it. */
	@SuppressWarnings("unchecked")
	public static ICurve length(double metres)
	{
		return new ConstantCurve(m(metres));
	}



	/** A flow rate (pers/s). */
	public static UnitDouble flowrate(double persPerSec)
	{
		return SIUS.newud(persPerSec, 13);
	}



	// ================== simulation parameters ====================

	/** Reactive steering (true) or SFPE mode (false). */
	public ProbModel steering(boolean reactive)
	{
		md.simParams.set(SimParams.REACTIVE_STEERING, reactive);
		return this;
	}



	// ================== floors ====================

	/** The floor at height z; made when there is none. */
	public Floor floor(double z)
	{
		// Floors are looked up by height, so rooms, doors and stairs given the same z share one
		// floor.
		Floor floor = md.floors.getFloor(m(z));
		if (floor == null)
		{
			floor = new Floor(m(z));
			md.floors.add(floor);
		}
		return floor;
	}



	// ================== rooms ====================

	/** A rectangular room on the floor at Z = 0. */
	public EgressRoom room(String name, double x0, double y0, double x1, double y1)
	{
		return room(name, 0.0, x0, y0, x1, y1);
	}



	/** A rectangular room at height z. */
	public EgressRoom room(String name, double z, double x0, double y0, double x1, double y1)
	{
		return poly(name, z, rect(x0, y0, x1, y1));
	}



	/** A polygonal room at height z, its corners given as x, y pairs. */
	public EgressRoom poly(String name, double z, double... xy)
	{
		return polyWithHoles(name, z, xy);
	}



	/** A polygonal room at height z with holes in its floor (pillars, shafts), each outline given
	 * as x, y pairs. */
	public EgressRoom polyWithHoles(String name, double z, double[] outline, double[]... holes)
	{
		// The room goes on the floor at its own height, which is made if there is none yet.
		EgressRoom room = new EgressRoom(name, floorModel(z, outline, holes));
		floor(z).add(room);
		return room;
	}



	/** The floor geometry of a room: one face with the given outline and holes, all its edges
	 * walls, facing up. */
	public static Model floorModel(double z, double[] outline, double[]... holes)
	{
		// The outer outline is loop 0, and the holes follow in the order given.
		Point3d[][] loops = new Point3d[1 + holes.length][];
		loops[0] = loop(z, outline, true);
		for (int m = 0; m < holes.length; m++)
			loops[m + 1] = loop(z, holes[m], false);
		// One wall group and one face entry are given per edge, so both lists must be as long as
		// all the loops together. A rectangle with one rectangular hole has 8 edges.
		int edges = 0;
		for (Point3d[] loop : loops)
			edges += loop.length;
		Model model = new Model();
		int[] face = { 0 };
		int[] wall = { RoomUtil.BOUNDARY_GROUP };
		// The face's plane is taken from the outer loop.
		model.addPolygonFace(new Plane3d(true, loops[0]), loops, face, Collections.nCopies(edges, wall),
				Collections.nCopies(edges, face));
		return model;
	}



	/** The points of an outline at height z, turned counter-clockwise seen from above (an outer
	 * outline) or clockwise (a hole). */
	private static Point3d[] loop(double z, double[] xy, boolean ccw)
	{
		// A trailing odd value in xy is dropped. area2 is twice the signed area (the shoelace sum)
		// and is positive when the points run counter-clockwise seen from above. For rect(0, 0, 2,
		// 1) it is 4.
		int n = xy.length / 2;
		Point3d[] pts = new Point3d[n];
		double area2 = 0;
		for (int m = 0; m < n; m++)
		{
			pts[m] = new Point3d(xy[2 * m], xy[2 * m + 1], z);
			int k = (m + 1) % n;
			area2 += xy[2 * m] * xy[2 * k + 1] - xy[2 * k] * xy[2 * m + 1];
		}
		// Reversing in place flips the turn, and with an odd count the middle point stays. A loop
		// of zero area counts as clockwise, so an outer one is reversed.
		if ((area2 > 0) != ccw)
		{
			for (int m = 0; m < n / 2; m++)
			{
				Point3d t = pts[m];
				pts[m] = pts[n - 1 - m];
				pts[n - 1 - m] = t;
			}
		}
		return pts;
	}



	/** The outline of the rectangle (x0, y0)-(x1, y1) as x, y pairs. */
	public static double[] rect(double x0, double y0, double x1, double y1)
	{
		// This is counter-clockwise only when x0 < x1 and y0 < y1. loop() turns it either way, so
		// the corners may be given in any order.
		return new double[] { x0, y0, x1, y0, x1, y1, x0, y1 };
	}



	// ================== doors and stairs ====================

	/** A thin door on the floor at Z = 0 from (x0, y0) to (x1, y1). */
	public EgressDoor door(String name, double x0, double y0, double x1, double y1)
	{
		return door(name, 0.0, x0, y0, x1, y1);
	}



	/** A thin door at height z from (x0, y0) to (x1, y1), on a wall of one or two rooms. */
	public EgressDoor door(String name, double z, double x0, double y0, double x1, double y1)
	{
		Point3d a = new Point3d(x0, y0, z), b = new Point3d(x1, y1, z);
		LineSeg3D edge = new LineSeg3D(a, b);
		// The same segment is passed as both edges of the door.
		EgressDoor door = new EgressDoor(name, false, null, null, edge, edge, new Point3d[] { a, b });
		floor(z).add(door);
		return door;
	}



	/** A door whose occupants pass at no more than the given flow rate (pers/s). */
	public EgressDoor door(String name, double flow, double z, double x0, double y0, double x1, double y1)
	{
		EgressDoor door = door(name, z, x0, y0, x1, y1);
		door.setFlowrate(new merlin.data.egress.geom.IEgressFlowrate.Limited(flowrate(flow)));
		return door;
	}



	/**
	 * A stair from the edge a0-a1 (the bottom, on a wall of a room below) to the edge b0-b1 (the
	 * top, on a wall of a room above); a0 and b0 are on the same side of the stair. Its treads are
	 * fitted to the rise: as near the default riser as whole steps allow.
	 */
	public EgressStair stair(String name, Point3d a0, Point3d a1, Point3d b0, Point3d b1)
	{
		// Taking the absolute height lets the top edge be the lower one. The run is measured
		// between a0 and b0 only.
		double height = Math.abs(b0.z - a0.z);
		double run = Math.hypot(b0.x - a0.x, b0.y - a0.y);
		// This picks the whole number of steps nearest the default riser, at least one so a flat
		// stair does not divide by zero. A rise of 3 m gives 16.87, so 17 steps of 0.1765 m, and a
		// run of 5 m then gives 0.294 m treads.
		int steps = Math.max(1, (int) Math.round(height / STAIR_RISE));
		EgressStair stair = new EgressStair(name, null, null, new LineSeg(a0, a1), new LineSeg(b0, b1),
				m(height / steps), m(run / steps), new Point3d[] { a0, a1, b1, b0 });
		// A stair belongs to the floor of its lower end.
		floor(Math.min(a0.z, b0.z)).add(stair);
		return stair;
	}



	/**
	 * A straight stair running along X from x0 (at height z0) to x1 (at height z1), between y0 and
	 * y1.
	 */
	public EgressStair stairX(String name, double x0, double z0, double x1, double z1, double y0, double y1)
	{
		// a0 and b0 both lie at y0, so they are on the same side, as stair() requires.
		return stair(name, new Point3d(x0, y0, z0), new Point3d(x0, y1, z0), new Point3d(x1, y0, z1),
				new Point3d(x1, y1, z1));
	}



	/**
	 * A straight stair running along Y from y0 (at height z0) to y1 (at height z1), between x0 and
	 * x1.
	 */
	public EgressStair stairY(String name, double y0, double z0, double y1, double z1, double x0, double x1)
	{
		return stair(name, new Point3d(x0, y0, z0), new Point3d(x1, y0, z0), new Point3d(x0, y1, z1),
				new Point3d(x1, y1, z1));
	}



	/**
	 * A flat corridor (a ramp component) along X from x0 to x1 between y0 and y1 at height z,
	 * joining the walls of the rooms at its ends.
	 */
	public EgressCorridor corridorX(String name, double x0, double x1, double y0, double y1, double z)
	{
		// As with stairs, a0 and b0 lie on the same side, at y0.
		Point3d a0 = new Point3d(x0, y0, z), a1 = new Point3d(x0, y1, z);
		Point3d b0 = new Point3d(x1, y0, z), b1 = new Point3d(x1, y1, z);
		EgressCorridor corridor = new EgressCorridor(name, null, null, new LineSeg(a0, a1), new LineSeg(b0, b1),
				new Point3d[] { a0, a1, b1, b0 });
		floor(z).add(corridor);
		return corridor;
	}



	/**
	 * An elevator whose car runs in the shaft with the given outline, stopping at the given
	 * heights (the first is its discharge level). At each stop a door from (x0, y0) to (x1, y1),
	 * door[] = { x0, y0, x1, y1 }, opens onto a wall the shaft shares with a room of that floor. The
	 * levels are named "name Level n" and their doors "name Door n", n from 1.
	 */
	public Elevator elevator(String name, double[] shaft, double[] door, double... zs)
	{
		Elevator elevator = new Elevator(name, ElevatorType.EVAC);
		// as the editor's new elevator: the default call distance (the constructor leaves it unset)
		elevator.setCallDistance(new UnitDouble(Elevator.DEFAULT_ELEVATOR_CALL_DIST.getRawValue(),
				Elevator.DEFAULT_ELEVATOR_CALL_DIST.getUnit()));
		for (int m = 0; m < zs.length; m++)
		{
			double z = zs[m];
			// This makes the floor of each stop exist even when no room is on it yet.
			floor(z);
			Point3d a = new Point3d(door[0], door[1], z), b = new Point3d(door[2], door[3], z);
			LineSeg3D edge = new LineSeg3D(a, b);
			ElevatorDoor elDoor = new ElevatorDoor(name + " Door " + (m + 1), false, null, null, edge, edge,
					new Point3d[] { a, b });
			// Each level gets its own floor model of the shaft at its height. The first level
			// added is the discharge room.
			elevator.add(new ElevatorRoom(name + " Level " + (m + 1), floorModel(z, shaft), List.of(elDoor)));
		}
		// the car waits at its first level (the discharge level) at the start
		elevator.setInitRoom(elevator.getDischargeRoom());
		// as the editor's new elevator: the nominal load its floor area gives (a test may set
		// another)
		double load = (int) (Math.round(Elevator.getNominalLoad(elevator.getDischargeRoom().getArea(), 1.0) * 100.0) / 100.0);
		elevator.setNominalLoad(new UnitDouble(load, SIUS.unit(9)));
		md.elevators.add(elevator);
		return elevator;
	}



	/**
	 * An obstacle over the rectangle (x0, y0)-(x1, y1) of the floor at height z, changing the
	 * speed of occupants in it as the modifier says (a factor of 0 blocks it).
	 */
	public EgressBlockage blockage(String name, double z, double x0, double y0, double x1, double y1,
			merlin.data.egress.geom.SpeedModifier mod)
	{
		EgressBlockage blockage = new EgressBlockage(name);
		// The box runs from 2 m above the floor down 2.5 m, to 0.5 m below it, so it takes in the
		// floor and the occupants standing on it.
		double top = z + 2.0;
		IPolygon base = PolyUtil.newPoly(new Point3d(x0, y0, top), new Point3d(x1, y0, top), new Point3d(x1, y1, top),
				new Point3d(x0, y1, top));
		blockage.setSearchGeom(GeomNodeUtil.newNode(new ExtrudedPoly(base, new Vector3d(0, 0, -2.5))));
		blockage.setSpeedModifier(mod);
		md.blockages.add(blockage);
		return blockage;
	}



	// ================== profiles and behaviors ====================

	/** The model's default profile. */
	public OccProfile defProfile()
	{
		return md.profiles.DEFAULT;
	}



	/** A new profile with the default values. */
	public OccProfile profile(String name)
	{
		OccProfile prof = new OccProfile();
		prof.setName(name);
		md.profiles.add(prof);
		return prof;
	}



	/** A new profile of the given constant speed (m/s). */
	public OccProfile profile(String name, double speed)
	{
		OccProfile prof = profile(name);
		prof.setProperty(OccProfile.PROP_MAXVEL, speed(speed));
		return prof;
	}



	/** Sets a yes/no profile property, such as whether the occupants may use stairs. */
	public static OccProfile setFlag(OccProfile prof, IPropertySet.Prop<? super Urn<Boolean>> prop, boolean value)
	{
		prof.setProperty((IPropertySet.Prop) prop, new Urn<>(value));
		return prof;
	}



	/** The model's default behavior: go to any exit. */
	public Behavior gotoExits()
	{
		// This takes the first Behavior the model holds, which is the default only while it stays
		// first in the list.
		return md.behaviors.flatten(Behavior.class).iterator().next();
	}



	/** A new behavior doing the actions in order. */
	public Behavior behavior(String name, IBehaviorAction... actions)
	{
		Behavior behavior = new Behavior(name);
		for (IBehaviorAction action : actions)
			behavior.add(action);
		md.behaviors.add(behavior);
		return behavior;
	}



	// ================== occupants ====================

	/** An occupant of the default profile going to any exit, standing on the floor at Z = 0. */
	public EgressAgent occ(String name, double x, double y)
	{
		return occ(name, defProfile(), gotoExits(), x, y, 0.0);
	}



	/** An occupant of the given profile and behavior, standing on the floor at Z = 0. */
	public EgressAgent occ(String name, OccProfile prof, Behavior behavior, double x, double y)
	{
		return occ(name, prof, behavior, x, y, 0.0);
	}



	/** An occupant of the given profile and behavior standing at (x, y, z). */
	public EgressAgent occ(String name, OccProfile prof, Behavior behavior, double x, double y, double z)
	{
		// The seed comes from the name alone, so an occupant samples the same values whatever
		// order the occupants are added in.
		EgressAgent agent = new EgressAgent(new OccProfile(prof), behavior, seed(name));
		agent.setName(name);
		agent.setLocation(new OccLocation(new Point3d(x, y, z)));
		md.agents.add(agent);
		return agent;
	}



	/**
	 * A block of occupants in rows and columns spaced evenly inside the rectangle (x0, y0)-(x1, y1)
	 * at height z, each spacing metres from the next, row by row; they are named prefix1,
	 * prefix2, ...
	 */
	public List<EgressAgent> occs(String prefix, int count, OccProfile prof, Behavior behavior, double z,
			double x0, double y0, double x1, double y1, double spacing)
	{
		List<EgressAgent> agents = new ArrayList<>(count);
		// This counts the columns that fit the width, at least one. The block is centred across
		// the width and starts half a spacing above y0. A width of 4 and a spacing of 0.8 give 5
		// per row, at x0 + 0.4, 1.2, ..., 3.6. Rows are not held within y1: count decides how far
		// the block runs.
		int perRow = Math.max(1, (int) Math.floor((Math.abs(x1 - x0)) / spacing));
		double xs = Math.min(x0, x1) + 0.5 * (Math.abs(x1 - x0) - (perRow - 1) * spacing);
		double ys = Math.min(y0, y1) + spacing * 0.5;
		for (int m = 0; m < count; m++)
		{
			double x = xs + (m % perRow) * spacing;
			double y = ys + (m / perRow) * spacing;
			agents.add(occ(prefix + (m + 1), prof, behavior, x, y, z));
		}
		return agents;
	}



	/** A block of occupants of the default profile going to any exit, on the floor at Z = 0, 0.6 m
	 * apart. */
	public List<EgressAgent> occs(String prefix, int count, double x0, double y0, double x1, double y1)
	{
		return occs(prefix, count, defProfile(), gotoExits(), 0.0, x0, y0, x1, y1, 0.6);
	}



	/** A seed that depends on the name of the occupant (or source) only, so that each run of a
	 * problem samples the same values. */
	public static long seed(String name)
	{
		// Equal names, or names with equal hash codes, get the same seed.
		return 0x5DEECE66DL ^ name.hashCode();
	}

}

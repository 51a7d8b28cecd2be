package merlin.io;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import inferno.test.ProbModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import merlin.ErrorAnalysis;
import merlin.actions.Open;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.Wait;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A model built in code, written by MerlinIO and read back by MerlinOIS as the converter reads it. */
class MerlinIORoundTripTest
{
	@TempDir
	File dir;

	@Test
	void writtenModelReadsBackWithItsObjectsAndLinks() throws Exception
	{
		MerlinData md = new MerlinData(false);
		md.ui(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				ProbModel m = new ProbModel(md);
				m.room("West", 0, 0, 5, 4);
				m.room("East", 5, 0, 10, 4);
				// Only Level 2 is named; the ground floor reads back as "Floor 0.0 m".
				md.floors.add(new Floor("Level 2", ProbModel.m(4.0)));
				m.room("Upper", 4.0, 0, 0, 5, 4);
				m.door("Mid", 5, 1.5, 5, 2.5);
				EgressDoor exit = m.door("Exit", 10, 1.5, 10, 2.5);
				m.elevator("Car", ProbModel.rect(-2.5, 1, 0, 3), new double[] { 0, 1.4, 0, 2.6 }, 0.0, 4.0);
				OccProfile fast = m.profile("Fast", 1.7);
				Behavior leave = m.behavior("Leave", new Wait(ProbModel.secs(3)), new GotoExits(Set.of(exit)));
				m.occ("P1", 1, 1);
				m.occ("P2", fast, leave, 7, 3);
				// P3 stands at z 4.0, on Upper.
				m.occ("P3", fast, leave, 2, 2, 4.0);
			}
		});
		// Updated after the write lock is released and before the model is written.
		md.ui(() -> {
			md.updateSearches();
			md.updateTopology();
		});
		File pth = new File(dir, "model.pth");
		MerlinIO.writeModel(pth, md);

		// read as inferno.PthToTxt and inferno.test.ParsePth read a .pth file
		MerlinData back = new MerlinData(false);
		try (FileInputStream in = new FileInputStream(pth))
		{
			// The callback passed here does nothing.
			MerlinOIS ois = new MerlinOIS(new BufferedInputStream(in), false, pth.getPath(), (tp, task) -> {});
			MerlinOIS.DecisionMaker decisions = new MerlinOIS.DecisionMaker();
			decisions.pre104UseNewDefaults = () -> false;
			// The file carries the current format version.
			assertEquals(MerlinIO.Version.curr().num, ois.getVersion());
			back.loadFrom(ois.readModel(decisions));
		}

		// floors and their rooms and doors
		List<Floor> floors = new ArrayList<>(back.floors.getDeepMembers(Floor.class));
		assertEquals(2, floors.size());
		// Sorted, so that the order the floors are read back in does not matter.
		assertEquals(List.of(0.0, 4.0), floors.stream().map(f -> f.getWorkingZ().getValueNoUnit()).sorted().toList());
		assertEquals(Set.of("Floor 0.0 m", "Level 2"), names(floors));
		// Elevator levels are rooms too, so they are left out here.
		assertEquals(Set.of("East", "Upper", "West"), names(back.floors.flatten(EgressRoom.class, r -> !(r instanceof ElevatorRoom))));
		List<EgressDoor> doors = new ArrayList<>(back.floors.flatten(EgressDoor.class));
		assertEquals(Set.of("Exit", "Mid"), names(doors));
		EgressDoor mid = byName(doors, "Mid"), exit = byName(doors, "Exit");
		// Mid joins the two ground rooms; Exit joins only East.
		assertEquals(Set.of("East", "West"), names(mid.getConnectedComps()));
		assertTrue(exit.isExit());
		assertEquals(Set.of("East"), names(exit.getConnectedComps()));

		// profiles and behaviors
		OccProfile fast = byName(back.profiles.flatten(OccProfile.class), "Fast");
		assertEquals(ProbModel.speed(1.7), fast.getProperty(OccProfile.PROP_MAXVEL));
		Behavior leave = byName(back.behaviors.flatten(Behavior.class), "Leave");
		List<IBehaviorAction> actions = new ArrayList<>(leave.getMembers(IBehaviorAction.class));
		// The actions keep their order: Wait, then GotoExits.
		assertEquals(List.of(Wait.class, GotoExits.class), actions.stream().map(Object::getClass).toList());
		assertEquals(ProbModel.secs(3), ((Wait) actions.get(0)).getWaitTime());
		// The exit set holds the read-back Exit door.
		assertEquals(Set.of(exit), ((GotoExits) actions.get(1)).get(GotoExits.PROP_EXITS));

		// occupants: where they stand, in which room, with which profile and behavior
		List<EgressAgent> agents = new ArrayList<>(back.agents.flatten(EgressAgent.class));
		assertEquals(Set.of("P1", "P2", "P3"), names(agents));
		EgressAgent p2 = byName(agents, "P2"), p3 = byName(agents, "P3");
		assertTrue(p2.getLocation().point.epsilonEquals(new Point3d(7, 3, 0), 1e-9), p2.getLocation().toString());
		assertTrue(p3.getLocation().point.epsilonEquals(new Point3d(2, 2, 4), 1e-9), p3.getLocation().toString());
		assertEquals("East", p2.getLocation().room.getName());
		assertEquals("Upper", p3.getLocation().room.getName());
		assertSame(leave, p2.getBehavior());
		// Each occupant has a profile of its own, and its parent is the named profile.
		assertSame(fast, p2.getProfile().getProfParent());
		assertEquals("Default", byName(agents, "P1").getProfile().getProfParent().getName());

		// the elevator and its levels
		Elevator car = byName(back.elevators.flatten(Elevator.class), "Car");
		List<ElevatorRoom> levels = new ArrayList<>(car.getMembers(ElevatorRoom.class));
		// The car's levels are named after it and numbered from 1.
		assertEquals(List.of("Car Level 1", "Car Level 2"), levels.stream().map(INamed::getName).toList());
		assertEquals(Set.of(0.0, 4.0), levels.stream().map(l -> car.getConnectedFloor(l).getWorkingZ().getValueNoUnit()).collect(Collectors.toSet()));
		// The first level, the one whose door opens onto West on the ground floor, is the
		// discharge room.
		assertSame(levels.get(0), car.getDischargeRoom());
		assertEquals(Set.of("West", "Car Level 1"), names(levels.get(0).getElevatorDoors().iterator().next().getConnectedComps()));
	}

	@Test
	void openedModelFindsItsDoorOverlapsAndKeepsPlainExits() throws Exception
	{
		MerlinData md = new MerlinData(false);
		md.ui(() -> {
			try (MerlinData.WriteLock lock = md.lockWrite())
			{
				ProbModel m = new ProbModel(md);
				m.room("West", 0, 0, 5, 4);
				m.room("East", 5, 0, 10, 4);
				m.door("X", 5, 1, 5, 2);
				m.door("AB", 5, 1.5, 5, 2.5);
				m.door("Exit", 10, 1.5, 10, 2.5);
			}
		});
		File pth = new File(dir, "doors.pth");
		MerlinIO.writeModel(pth, md);

		MerlinData back = new MerlinData(false);
		// Opened the way the editor opens a file, on the event thread; true means it was opened.
		back.ui(() -> assertTrue(Open.open(null, back, pth.getPath())));
		Set<String> errors = new ErrorAnalysis(back, false).streamDeepErrors(back).map(e -> e.cause).collect(Collectors.toSet());
		// X (y 1 to 2) and AB (y 1.5 to 2.5) share 0.5 m of the same wall and are reported once
		// from each side; Exit raises no error.
		assertEquals(Set.of("X overlaps AB.", "AB overlaps X."), errors);
	}

	private static <T extends INamed> T byName(Iterable<T> objs, String name)
	{
		for (T obj : objs)
			if (name.equals(obj.getName()))
				return obj;
		// Names the missing object, so a lookup that fails says what was absent.
		throw new AssertionError("no " + name);
	}

	private static Set<String> names(Iterable<? extends INamed> objs)
	{
		Set<String> names = new TreeSet<>();
		objs.forEach(o -> names.add(o.getName()));
		return names;
	}

	/**
	 * Null entries in the array are skipped.
	 */
	private static Set<String> names(IEgressOccupiable[] objs)
	{
		Set<String> names = new TreeSet<>();
		for (IEgressOccupiable o : objs)
			if (o != null)
				names.add(o.getName());
		return names;
	}
}

package inferno.test;

import inferno.test.probs.AssistedEvacAwareness;
import inferno.test.probs.AssistedEvacuation;
import inferno.test.probs.Attractors;
import inferno.test.probs.Blockages;
import inferno.test.probs.BlockedDoor;
import inferno.test.probs.CanUseStairs;
import inferno.test.probs.Case49213;
import inferno.test.probs.ChangeBehaviorTests;
import inferno.test.probs.ChangeProfileProps;
import inferno.test.probs.ChangeProfileTests;
import inferno.test.probs.ChangeTagsTests;
import inferno.test.probs.ChecksOtherRoom;
import inferno.test.probs.ComponentCapacity;
import inferno.test.probs.ComponentRestrictions;
import inferno.test.probs.Cornering;
import inferno.test.probs.Counterflow;
import inferno.test.probs.CrowdedSmallDoor;
import inferno.test.probs.DividedDoorRevised;
import inferno.test.probs.DoorActivation;
import inferno.test.probs.DoorFlowRate;
import inferno.test.probs.DoorWaitTime;
import inferno.test.probs.DynamicAttractors;
import inferno.test.probs.DynamicQueuing;
import inferno.test.probs.ElevatorCornerTouch;
import inferno.test.probs.ElevatorTowerStagger;
import inferno.test.probs.Elevators;
import inferno.test.probs.Encounter;
import inferno.test.probs.Escalators;
import inferno.test.probs.Examples;
import inferno.test.probs.Flowrate;
import inferno.test.probs.Frustration;
import inferno.test.probs.Geometry;
import inferno.test.probs.IMO_01;
import inferno.test.probs.IMO_02;
import inferno.test.probs.IMO_03;
import inferno.test.probs.IMO_04;
import inferno.test.probs.IMO_05;
import inferno.test.probs.IMO_06;
import inferno.test.probs.IMO_07;
import inferno.test.probs.IMO_08;
import inferno.test.probs.IMO_09;
import inferno.test.probs.IMO_10;
import inferno.test.probs.IMO_11;
import inferno.test.probs.Joel;
import inferno.test.probs.LectureHall;
import inferno.test.probs.LocallyQuickest;
import inferno.test.probs.LongDoorPath;
import inferno.test.probs.LongDoorTailEst;
import inferno.test.probs.MixedSizes;
import inferno.test.probs.MovementGroups;
import inferno.test.probs.MultiFloorStairwell;
import inferno.test.probs.NarrowDoor;
import inferno.test.probs.NarrowDoor2;
import inferno.test.probs.OnewayDoors;
import inferno.test.probs.Paths;
import inferno.test.probs.Queues;
import inferno.test.probs.SFPE1;
import inferno.test.probs.SFPE2;
import inferno.test.probs.Scripting;
import inferno.test.probs.SideRoom;
import inferno.test.probs.Sources;
import inferno.test.probs.SpeedModifier;
import inferno.test.probs.Stadiums;
import inferno.test.probs.Steering;
import inferno.test.probs.Stuck;
import inferno.test.probs.Stuck2;
import inferno.test.probs.StuckDoorQueues;
import inferno.test.probs.StuckOvercrowded;
import inferno.test.probs.TwoOptions;
import inferno.test.probs.Vehicles;
import inferno.test.probs.WaypointVis;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** A test case suite that runs on nightly build tests.
 */
public class NightlyTests implements ITestSuite
{
	/**
	 * Order of this list sets the order in which the nightly suite runs its problems; it is filled
	 * once, when the class loads.
	 */
	public static final List<Prob> TESTS = new ArrayList<>();
	static
	{
		// Each group adds all of its own problems; adding a new group here is enough to add it to
		// the nightly run.
		TESTS.addAll(Stadiums.getTestProbs());			//big stadium model's
		TESTS.addAll(Elevators.getTestProbs());			//elevator tests
		TESTS.addAll(DoorActivation.getTestProbs());	//door directional activation tests
		TESTS.addAll(OnewayDoors.getTestProbs());		//Oneway door behavior tests
		TESTS.addAll(Scripting.getTestProbs());			//scripting tests
		TESTS.addAll(LocallyQuickest.getTestProbs());	//Use of locally quickest route (and whole class of CanPass path cost checks)
		TESTS.addAll(DynamicQueuing.getTestProbs());	//Tests for DynamicQueuing condition
		TESTS.addAll(DoorWaitTime.getTestProbs());		//Tests for waiting times at doors
		TESTS.addAll(Attractors.getTestProbs());		//Tests for Attractor feature
		TESTS.addAll(DynamicAttractors.getTestProbs());	//Tests for Dynamic Attractors
		TESTS.addAll(Blockages.getTestProbs());			//Tests for Blockages feature
		TESTS.addAll(CanUseStairs.getTestProbs());		//Tests for CanUseStairs behavior
		TESTS.addAll(Examples.getTestProbs());			//Example tests
		TESTS.addAll(Flowrate.getTestProbs());			//Test of measuring flow rate
		TESTS.addAll(Geometry.getTestProbs());			//Minor custom polygon geometry problems
		TESTS.addAll(Paths.getTestProbs());				//Tests for path planning and data structures
		TESTS.addAll(SpeedModifier.getTestProbs());		//Tests for SpeedModifier modeling of speed variability between occupants
		TESTS.addAll(Steering.getTestProbs());			//Tests for steering
		TESTS.addAll(Stuck.getTestProbs());				//Various tests cases of occupants who get "stuck" somehow
		TESTS.addAll(Sources.getTestProbs());			//Various tests of occupants generated via a Source
		TESTS.addAll(BlockedDoor.getTestProbs());		//Tests of blocked doors
		TESTS.addAll(ChecksOtherRoom.getTestProbs());	//ChecksOtherRoom tests
		TESTS.addAll(Cornering.getTestProbs());			//Tests for steering, rotation, and cornering for various room shapes
		TESTS.addAll(Counterflow.getTestProbs());		//Tests for counterflow
		TESTS.addAll(CrowdedSmallDoor.getTestProbs());	//Tests for crowding at small doors swarm vs smooth motion
		TESTS.addAll(DividedDoorRevised.getTestProbs());//Test for updated divided door model
		TESTS.addAll(Encounter.getTestProbs());			//Tests for peds bunching up when crossing each other
		TESTS.addAll(Frustration.getTestProbs());		//Tests for legs of affected steer behaviors
		TESTS.addAll(IMO_01.getTestProbs());			//IMO #1 test case
		TESTS.addAll(IMO_02.getTestProbs());			//IMO #2 test case
		TESTS.addAll(IMO_03.getTestProbs());			//IMO #3 test case
		TESTS.addAll(IMO_04.getTestProbs());			//IMO #4 - Contra-Flow
		TESTS.addAll(IMO_05.getTestProbs());			//IMO #5 - Room choice
		TESTS.addAll(IMO_06.getTestProbs());			//IMO #6 - Sources
		TESTS.addAll(IMO_07.getTestProbs());			//IMO #7 - DoorFlowrate
		TESTS.addAll(IMO_08.getTestProbs());			//IMO #8 - Blockages
		TESTS.addAll(IMO_09.getTestProbs());			//IMO #9 - DynamicAttractor
		TESTS.addAll(IMO_10.getTestProbs());			//IMO #10 - Immediate cost
		TESTS.addAll(IMO_11.getTestProbs());			//IMO #11 - Source blocked
		// This group is added without a description.
		TESTS.addAll(Joel.getTestProbs());
		TESTS.addAll(LectureHall.getTestProbs());		//Tests for LectureHall behavior
		TESTS.addAll(MixedSizes.getTestProbs());		//Tests for mixed sizes of occupants, including long occs
		TESTS.addAll(MultiFloorStairwell.getTestProbs());//Tests for multiple floors of stairwells
		TESTS.addAll(NarrowDoor.getTestProbs());		//Tests for narrow doors
		TESTS.addAll(NarrowDoor2.getTestProbs());		//Tests for narrow doors
		TESTS.addAll(SFPE1.getTestProbs());				//SFPE Engineering Guide test cases
		TESTS.addAll(SFPE2.getTestProbs());				//SFPE workbook test cases
		TESTS.addAll(SideRoom.getTestProbs());			//Tests of SideRooms
		TESTS.addAll(Stuck2.getTestProbs());			//Tests of stuck conditions
		TESTS.addAll(StuckDoorQueues.getTestProbs());	//Tests of stuck doors queues
		TESTS.addAll(StuckOvercrowded.getTestProbs());	//Tests of stuck occs due to over-crowded conditions
		TESTS.addAll(TwoOptions.getTestProbs());		//Tests of two path options
		TESTS.addAll(WaypointVis.getTestProbs());		//Tests for waypoint data classes
		TESTS.addAll(LongDoorPath.getTestProbs());		//Tests for long door paths
		TESTS.addAll(ElevatorCornerTouch.getTestProbs());//Tests for elevators touching corner
		TESTS.addAll(ElevatorTowerStagger.getTestProbs());//Tests for elevators in stagger configuration for a tower
		TESTS.addAll(LongDoorTailEst.getTestProbs());	//Tests for long doors + tail
		TESTS.addAll(Vehicles.getTestProbs());			//Tests involving vehicles or Conveyors
		TESTS.addAll(AssistedEvacuation.getTestProbs());//Test for Assisted Evacuation rooms
		TESTS.addAll(AssistedEvacAwareness.getTestProbs());//Test for AwareOf attribute of assisted evacuation component
		TESTS.addAll(ComponentRestrictions.getTestProbs());//Test for restricting placement of components
		TESTS.addAll(ComponentCapacity.getTestProbs());	//Tests for capacity checking of built components
		TESTS.addAll(MovementGroups.getTestProbs());	//Tests of MovementGroups profile input.
		TESTS.addAll(ChangeBehaviorTests.getTestProbs());//Tests of ChangeBehavior action
		TESTS.addAll(ChangeProfileTests.getTestProbs());//Tests of ChangeProfile action
		TESTS.addAll(ChangeProfileProps.getTestProbs());//Tests of ChangeProfile action relative to various property initialization / editing options
		TESTS.addAll(ChangeTagsTests.getTestProbs());	//Tests of ChangeTags action
		TESTS.addAll(Case49213.getTestProbs());			//Test of high Waypoint indexes
		TESTS.addAll(DoorFlowRate.getTestProbs());		//Tests of DoorFlowRate attribute of door connection property.
		TESTS.addAll(Escalators.getTestProbs());		//Tests of escalators.
		TESTS.addAll(Queues.getTestProbs());			//Tests of queues.
	}



	@Override
	public Collection<Prob> getTests()
	{
		// The same shared list is returned each time, so callers that change it change the suite.
		return TESTS;
	}

}

package merlin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.vecmath.Point3d;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.Proxy;
import merlin.data.camera.CameraTour;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.geom.GeomUtil;
import merlin.gui.OccGroupsPanel;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.NmtSolidUtil;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.theUtil;

public class EntryPointFactory
{

	/**
	 * Returns one fixed value for every object and model, ignoring both arguments.
	 */
	private static class ConstantGetter<T, ReturnT> implements EntryPoint.Getter<T, ReturnT>
	{

		private final ReturnT d_value;

		public ConstantGetter(ReturnT value)
		{
			d_value = value;
		}

		@Override
		public ReturnT get(MerlinData md, T obj)
		{
			return d_value;
		}
	}

	/**
	 * Wraps a model-to-collection function as a name group that is the same for every object.
	 */
	private static <T> EntryPoint.Getter<T, EntryPoint.INameGroup> nameGroup(Function<MerlinData, ? extends Collection<?>> getter)
	{
		EntryPoint.INameGroup group = getter::apply;
		return new ConstantGetter<>(group);
	}
	public static final Icon cameraTourIcon = guiUtil.loadMerlinIcon("camera_tour16.png", 16);
	private record FitInElevator(BiFunction<VehicleShape, Behavior, List<Pair<Integer, Integer>>> getErrors){};

	private static FitInElevator getFitInElevator(ErrorAnalysis errAnalysis)
	{
		// The result is shared across the analysis and rebuilt only when profiles, agents,
		// sources, behaviors, vehicle shapes or elevators change. Otherwise its per-pair cache
		// would go stale.
		return errAnalysis.getSharedValue("FIT_IN_ELEVATOR", (md, key) ->
		{
			Collection<Elevator> elevators = md.elevators.flatten(Elevator.class);
			if (elevators.isEmpty())
			{
				// With no elevators in the model, no behavior can be checked, so every pair
				// reports no errors.
				return new FitInElevator((vs, b) -> Collections.emptyList());
			}
			Function<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> getError = p ->
			{
				Collection<GotoElevators> goToElevators = p.v2.flatten(GotoElevators.class);
				Collection<IBehaviorAction> allActions = p.v2.flatten(IBehaviorAction.class);
				/* If no goto elevators, then can skip evaluation */
				if (goToElevators.isEmpty())
				{
					return Collections.emptyList();
				}
				/* Get number of occupants covering this vehicle shape's area, assumes circular occupants */
				Point3d[] points = p.v1.getBodyPoints();
				double area = Util3D.simplePolygonArea(Arrays.asList(points));
				double occArea = Math.PI * Math.pow(0.24, 2.0);
				// The body area is expressed as a number of circular occupants of radius 0.24. For
				// example, a 1.0 area divided by about 0.181 rounds to 6.
				int correspondingOccCount = (int) Math.round(area / occArea);
				/* Work through behavior actions and evaluate if minimum number of occupants fit into the elevators */
				Map<Elevator, Boolean> checked = new HashMap<>();
				// Action IDs are 1-based positions over every flattened action, not just elevator
				// actions, so messages point at the action's place in the behavior.
				int actionID = 1;
				int currentHelperCount = 0;
				List<Pair<Integer, Integer>> errorActionIDs = new ArrayList<>();
				for (IBehaviorAction action : allActions)
				{
					if (action instanceof WaitForAssistance)
					{
						/* Only waiting for assistance adds helpers. */
						currentHelperCount += ((Point3d[]) p.v1.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS)).length;
						// The helper count changed, so fit results cached for the previous count
						// no longer hold.
						checked.clear();
					}
					else if (action instanceof DetachAssistants)
					{
						currentHelperCount = 0;
						checked.clear();
					}
					else if (action instanceof GotoElevators gte)
					{
						boolean isError = true;
						Set<Elevator> els = gte.getElevators();
						// An action with no elevators selected is checked against every elevator
						// in the model.
						if (els.isEmpty())
						{
							els = new HashSet<>(elevators);
						}
						// The model is known to have elevators at this point, so this branch is
						// reached only if the copied set ends up empty.
						if(els.isEmpty())
						{
							isError = false;
						}
						for (Elevator el : els)
						{
							// The lambda needs an effectively final copy of the mutable helper
							// count.
							int chc = currentHelperCount;
							// Fit is memoized per elevator until the helper count next changes, so
							// repeated elevator actions do not re-evaluate the same load.
							final boolean fit = checked.computeIfAbsent(el, elev ->
							{
								double load = elev.getNominalLoad().get(Unit.ONE);
								// Nominal load is compared as a count of occupants, including both
								// the vehicle's occupant equivalent and any attached helpers.
								return correspondingOccCount + chc <= load;
							});
							// The action is an error only if no candidate elevator fits. The loop
							// stops at the first one that does.
							isError &= !fit;
							if (fit)
							{
								break;
							}
						}
						if (isError)
						{
							// The second value is the minimum nominal load that would let the
							// vehicle and its helpers fit.
							errorActionIDs.add(new Pair<>(actionID, correspondingOccCount + currentHelperCount));
						}
					}
					actionID++;
				}
				return errorActionIDs;
			};
			// The map is synchronized because lookups may come from concurrent analysis. Each
			// (shape, behavior) pair is evaluated at most once per shared value.
			Map<Pair<VehicleShape, Behavior>, List<Pair<Integer, Integer>>> errorCache = Collections.synchronizedMap(new HashMap<>());
			return new FitInElevator((vs, b) -> errorCache.computeIfAbsent(new Pair<>(vs, b), getError));
		}, (md, events) ->
		{
			Predicate<Class<?>> isModified = type -> isModified(events, type);
			return isModified.test(OccProfile.class)
				   || isModified.test(EgressAgent.class)
				   || isModified.test(OccSourceObj.class) || isModified.test(Behavior.class)
				   || isModified.test(VehicleShape.class)
				   || isModified.test(Elevator.class);
		});
	}

	private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> errors, MerlinData md, ErrorAnalysis errAnalysis, EgressAgent agent)
	{
		// Agents without a vehicle shape have nothing to fit, so no errors are reported for them.
		VehicleShape vs = (VehicleShape) agent.getStoredProfileVal(OccProfile.PROP_VEHICLE_SHAPE).value();
		if (vs == null)
		{
			return;
		}
		Behavior behavior = agent.getBehavior();
		List<Pair<Integer, Integer>> errorActions = getFitInElevator(errAnalysis).getErrors.apply(vs, behavior);
		if (errorActions.isEmpty())
		{
			return;
		}

		for (var action : errorActions)
		{
			Integer actionID = action.v1;
			Integer minLoad = action.v2;
			String cause = String.format(Intl.intl("Occupant cannot fit into any elevator in behavior action %1$d, minimum nominal load required is %2$d."), actionID, minLoad);
			String fix = String.format(Intl.intl("Increase nominal load of at least one elevator used in behavior action:%1$d to %2$d."), actionID, minLoad);
			errors.accept(new SimError(SimError.Level.MODERATE, cause, fix));
		}
	}

	private static void getVehicleNotFitInElevatorErrors(Consumer<? super SimError> errors, MerlinData md, ErrorAnalysis errAnalysis, OccSourceObj source)
	{
		// Every profile and behavior that the source can draw, whatever its weight, is checked
		// against every other. So a combination may be reported even if it is rarely generated.
		for (OccProfile prof : source.<IUrn<OccProfile>>getProperty(OccSourceObj.PROP_PROFILE_DIST).getWeights().keySet())
		{
			VehicleShape vs = prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
			if (vs == null)
			{
				continue;
			}
			for (Behavior behavior : source.<IUrn<Behavior>>getProperty(OccSourceObj.PROP_BEHAVIOR_DIST).getWeights().keySet())
			{
				// The shared value is fetched inside the loop. Its cache keeps repeated pairs
				// cheap.
				List<Pair<Integer, Integer>> errorActions = getFitInElevator(errAnalysis).getErrors.apply(vs, behavior);
				for (var action : errorActions)
				{
					Integer actionID = action.v1;
					Integer minLoad = action.v2;
					String cause = String.format(Intl.intl("Occupants generated with profile, \"%1$s\", and behavior, \"%2$s\", cannot fit into any elevator in behavior action %3$d, minimum nominal load required is %4$d."),
												 guiUtil.escapeHTML(prof.getName()), guiUtil.escapeHTML(behavior.getName()), actionID, minLoad);
					String fix = String.format(Intl.intl("Increase Nominal Load of at least one elevator used in behavior action %1$d to %2$d."), actionID, minLoad);
					errors.accept(new SimError(SimError.Level.MODERATE, cause, fix, prof, behavior));
				}
			}
		}
	}

	static void registerCameraTour()
	{
		registerIcon(CameraTour.class, cameraTourIcon);
		registerType(CameraTour.class, Intl.intl("Camera Tour"));
	}

	private static void getDoubleDeckElevatorWarnings(Consumer<? super SimError> errors, MerlinData md, Elevator elevator)
	{
		Object enabledObj = elevator.getProperty(MerlinData.ENABLED);
		// A missing or non-Boolean enabled value counts as enabled. Only an explicit false
		// disables the check.
		boolean enabled = (enabledObj instanceof Boolean && (Boolean) enabledObj)
						  || !(enabledObj instanceof Boolean);

		if (enabled && elevator.isDoubleDeck())
		{
			ElevatorRoom dischargeRoom = elevator.getDischargeRoom();
			List<ElevatorRoom> rooms = new ArrayList<>(elevator.getDeepMembers(ElevatorRoom.class));

			// Verify that room list contains a discharge room and find its index.
			int index = 0;
			for (ElevatorRoom room : rooms)
			{
				if (dischargeRoom == room)
				{
					break;
				}
				index++;
			}
			// If the discharge room is not in the list, index equals rooms.size(). Only this
			// assert would catch it, and later reads at index + 1 depend on it.
			assert (index < rooms.size());

			// Verify double-deck elevator levels.
			int beforeDischarge = index; // Amount of levels that appear before a discharge level.
			// The discharge level and the upper discharge level directly above it are both
			// excluded. For example, 6 rooms with discharge at index 2 leave 2 below and 6 - 2 - 2
			// = 2 above.
			int afterDischarge = rooms.size() - index - 2; // Amount of levels that appear after a top discharge level.
			boolean incorrectNumberOfLevels = false;

			if (rooms.size() < 4)
			{
				errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain at least 4 levels."), Intl.intl("Connect the double-deck elevator to additional levels."), elevator));
				incorrectNumberOfLevels = true;
			}

			if (beforeDischarge % 2 != 0)
			{
				errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain an even number of levels under the discharge level."), Intl.intl("Make sure the double-deck elevator contains even number of levels under the discharge level."), elevator));
				incorrectNumberOfLevels = true;
			}

			if (afterDischarge < 0)
			{
				errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain at least one level above the discharge level."), Intl.intl("Make sure the double-deck elevator contains at least one level above the discharge level."), elevator));
				incorrectNumberOfLevels = true;
			}
			else if (afterDischarge % 2 != 0)
			{
				errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Double-deck elevator has to contain an even number of levels above the upper discharge level."), Intl.intl("Make sure the double-deck elevator contains even number of levels above the upper discharge level."), elevator));
				incorrectNumberOfLevels = true;
			}

			// Height checks read rooms in consecutive pairs, so they run only when the level
			// counts make the total even and index + 1 valid.
			if (!incorrectNumberOfLevels)
			{
				// Verify double-deck elevator floors heights.
				double dischargeBottomHeight = dischargeRoom.getBounds().getMinZ();
				double dischargeTopHeight = rooms.get(index + 1).getBounds().getMinZ();
				double dischargeTopToBottom = dischargeTopHeight - dischargeBottomHeight;

				// Pairs are taken as (0,1), (2,3) and so on. Even counts above and below the
				// discharge pair keep every pair inside the list. Each pair's gap must match the
				// discharge pair's gap within 1e-6.
				for (int i = 0; i < rooms.size(); i += 2)
				{
					ElevatorRoom er1 = rooms.get(i);
					ElevatorRoom er2 = rooms.get(i + 1);

					double er1Height = er1.getBounds().getMinZ();
					double er2Height = er2.getBounds().getMinZ();
					double distanceTopToBottom = er2Height - er1Height;

					if (!theUtil.eq(distanceTopToBottom, dischargeTopToBottom, 1e-6))
					{
						errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Distances between odd and even elevator levels within pairs of levels in a double-deck elevator have to be equal to the distance between discharge floors."), Intl.intl("Change height of floors to match the requirement."), elevator));
						// One report per elevator is enough, so the scan stops at the first pair
						// that does not match.
						break;
					}
				}

				// Check that the upper discharge level is connected to a floor.
				if (elevator.getConnectedFloor(rooms.get(index + 1)) == null)
				{
					errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Elevator is not connected at its upper discharge floor."), Intl.intl("Make sure the elevator's doors are enabled at the upper discharge floor or change the elevator's discharge floor."), elevator));
				}
			}
		}
	}

	private static void getOverlappingOccSourceAndObstaclesErrors(Consumer<? super SimError> errors, MerlinData md, OccSourceObj obj)
	{
		Collection<EgressBlockage> blockages = GeomUtil.findPreventingBlockages(md, new AABoxTest(obj.getBounds(), 1e-6), 1);
		if (blockages.isEmpty())
		{
			return;
		}
		OccSourceObj.ModelRep occSourceModel = obj.getModel();
		if (occSourceModel == null)
		{
			return;
		}

		for (EgressBlockage eb : blockages)
		{
			if (!eb.getPreventOccPlacement())
			{
				continue;
			}

			// Intersection is tested even for a non-solid source model, so a flat or line-shaped
			// source can still be matched below by touching or edge adjacency.
			final NmtSolidUtil.IntersectionResult overlapResult = NmtSolidUtil.testIntersection(eb.getSearchModel(), occSourceModel.rep(), occSourceModel.isSolid(), true);
			// A positive intersection always counts. A non-solid source with faces counts only
			// when it touches a face, and one with only edges counts only when an edge lies
			// adjacent. Anything else is ignored.
			BooleanSupplier testResult = () -> {
				if (overlapResult.positive)
				{
					return true;
				}

				if (!occSourceModel.isSolid())
				{
					if (!occSourceModel.rep().getFaces().isEmpty())
					{
						return overlapResult == NmtSolidUtil.IntersectionResult.TOUCHING_FACE;
					}
					else if (!occSourceModel.rep().getEdges().isEmpty())
					{
						return overlapResult == NmtSolidUtil.IntersectionResult.MODEL2_EDGE_ADJACENT_MODEL1;
					}
				}
				return false;
			};

			if (testResult.getAsBoolean())
			{
				String msg;
				// The flow-rate setting is read by drawing one value from its urn with a fresh
				// Random, so a setting that is not fixed may give different messages on different
				// runs.
				if ((boolean) obj.getProp(OccSourceObj.PROP_ENFORCE_FLOWRATE).<IUrn<Boolean>>get().getValue(new Random()))
				{
					msg = Intl.intl(String.format("Occupant source enforces flow rate and intersects obstacle %s, which doesn't allow occupants. The source may need to produce some occupants inside the obstacle.", eb.getName()));
				}
				else
				{
					msg = Intl.intl(String.format("Occupant source doesn't enforce flow rate and intersects obstacle %s, which doesn't allow occupants. The source may produce fewer occupants than expected.", eb.getName()));
				}
				errors.accept(new SimError(SimError.Level.MODERATE, msg, Intl.intl("Move the obstacle or occupant source bounds so that they do not overlap or uncheck 'Prevent Occupant Placement' on obstacle."), obj, eb));
			}
		}
	}

	private static final ErrorAnalysis.ErrorGenerator<OccGroupObj> getOccGroupObjErrorGenerator()
	{
		return new ErrorAnalysis.ErrorGenerator<>(objSourceFromRoot(OccGroupObj.class),
												  events -> isModified(events, EgressAgent.class)
															|| isModified(events, Behavior.class)
															|| isModified(events, ChangeBehavior.class)
															|| isModified(events, GotoOccTarget.class)
															|| isModified(events, OccGroupTypeObj.class)
															|| isModified(events, OccGroupObj.class),
												  (md, analysis, group, errors) ->
												  {
													  String disabledLeaderErrorMsg = Intl.intl("Movement group leader is disabled.");
													  String disabledLeaderFix = Intl.intl("Enable the movement group leader.");

													  boolean multipleBehaviors = false;
													  Object groupEnabledObj = group.getProperty(MerlinData.ENABLED);
													  // Unlike elevators, a group counts as enabled only
													  // when its value is explicitly true.
													  boolean groupEnabled = (groupEnabledObj instanceof Boolean && (Boolean) groupEnabledObj);
													  if (groupEnabled)
													  {
														  Behavior behavior = null;
														  for (var p : group.flatten(Proxy.class))
														  {
															  Object enabled = p.getProperty(MerlinData.ENABLED);
															  // Members without a Boolean enabled value are
															  // skipped entirely, neither checked as leader nor
															  // compared by behavior.
															  if (!(enabled instanceof Boolean))
															  {
																  continue;
															  }
															  ICompElement obj = p.getObj();
															  if (!(obj instanceof EgressAgent agent))
															  {
																  continue;
															  }
															  if (!(Boolean) enabled)
															  {
																  // Group types have no concrete leader, so leader
																  // checks apply only to plain groups that require
																  // one.
																  if (!(group instanceof OccGroupTypeObj) && ((boolean) group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER))
																	  && (group.getProperty(OccGroupObj.PROP_GROUP_LEADER)) == agent)
																  {
																	  errors.accept(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
																  }
															  }
															  else
															  {
																  // The first enabled member's behavior is the
																  // reference. The mismatch error is reported once per
																  // group even if several members differ.
																  if (behavior == null)
																  {
																	  behavior = agent.getBehavior();
																  }
																  else if (!multipleBehaviors && agent.getBehavior() != behavior)
																  {
																	  String errorMsg = Intl.intl("Occupants in the movement group have multiple behaviors. Movement group members must share the same behavior.");
																	  String fix = Intl.intl("Change the behavior of selected occupants.");
																	  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
																	  multipleBehaviors = true;
																  }
															  }
														  }
														  if (behavior != null)
														  {
															  // Only the reference behavior is inspected, which is
															  // enough when all members share it. After a
															  // mismatch, the other behaviors go unchecked.
															  Collection<ChangeBehavior> changeBehaviorActions = behavior.deepFlatten(ChangeBehavior.class);
															  for (ChangeBehavior changeBehavior : changeBehaviorActions)
															  {
																  if (changeBehavior.getAllTargetBehaviors().size() > 1)
																  {
																	  String errorMsg = String.format(Intl.intl("Occupants in the movement group have behavior change with multiple options in behavior %s. Only a single-option behavior change is allowed for movement group members."), guiUtil.escapeHTML(((Behavior) md.hierarchy.getParent(changeBehavior)).getName()));
																	  String fix = Intl.intl("Change the behavior of movement group members.");
																	  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
																	  // A single report of a multi-option change is enough
																	  // for the group.
																	  break;
																  }
															  }
															  // The group flag passed here requests group-specific
															  // target checks for the shared behavior.
															  getGotoOccTargetErrors(errors, analysis, group, true, behavior);
														  }

														  if (!(group instanceof OccGroupTypeObj) && (boolean) (group.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER)))
														  {
															  EgressAgent leader = group.getProperty(OccGroupObj.PROP_GROUP_LEADER);
															  if (leader == null)
															  {
																  String errorMsg = Intl.intl("Movement group leader is not set.");
																  String fix = Intl.intl("Set the movement group leader to one of the movement group members.");
																  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
															  }
															  else if (!leader.isEnabled())
															  {
																  errors.accept(new SimError(SimError.Level.CRITICAL, disabledLeaderErrorMsg, disabledLeaderFix, group));
															  }
															  else if (group.flatten(Proxy.class).stream().noneMatch(p -> p.getObj() == leader))
															  {
																  errors.accept(new SimError(SimError.Level.CRITICAL, Intl.intl("Movement group leader is not a member of the group."), Intl.intl("Select a group member as the leader."), group));
															  }
														  }
													  }
													  if (group instanceof OccGroupTypeObj groupType)
													  {
														  if ((boolean) groupType.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES))
														  {
															  Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profData = groupType.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA);
															  double minTotal = 0.0;
															  // Minimum member counts are summed across profiles
															  // and the loop stops once at least one member is
															  // guaranteed. Below 1, a generated group could be
															  // empty.
															  for (OccProfile prof : profData.keySet())
															  {
																  minTotal += profData.get(prof).prefNumberOfMembers.getMin().get(Unit.ONE);
																  if (minTotal >= 1.0)
																  {
																	  break;
																  }
															  }
															  if (minTotal < 1.0)
															  {
																  String errorMsg = OccGroupsPanel.MIN_WARNING;
																  String fix = Intl.intl("Review movement group creation parameters.");
																  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
															  }
														  }
														  else
														  {
															  double min = groupType.<ICurve>getProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS).getMin().get(Unit.ONE);
															  // A minimum preferred size below 1 allows groups
															  // with no members.
															  if (min < 1)
															  {
																  String errorMsg = OccGroupsPanel.MIN_WARNING;
																  String fix = Intl.intl("Review group creation parameters.");
																  errors.accept(new SimError(SimError.Level.CRITICAL, errorMsg, fix, group));
															  }
														  }
													  }
												  });
	}
}

package merlin;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressConnectorState;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.GotoQueue;
import merlin.data.egress.scripting.GotoWaypoint;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.data.value.DiscreteVariant;
import merlin.data.value.VariantUtil;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;
import merlin.mv.displays.IMerlinDispMgr;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;

public class EntryPointFactory {

	private static Collection checkGotoQueue(MerlinData md, ErrorAnalysis analysis, GotoQueue obj) {
		List<SimError> errors = new ArrayList<SimError>();
		if (obj.getQueues().isEmpty()) {
			String error = Intl.intl("No queues are selected.");
			String fix = Intl.intl("Specify queues to go to.");
			errors.add(new SimError(SimError.Level.MODERATE, error, fix, obj));
		}
		return errors;
	}

	private static Collection checkGotoWaypoint(MerlinData md, ErrorAnalysis analysis, GotoWaypoint obj) {
		List<SimError> errors = new ArrayList<SimError>();
		if (obj.getRoom() == null) {
			errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Waypoint is not in a room."),
					Intl.intl("Move waypoint to a room."), obj));
		}
		return errors;
	}

	private static Collection checkEgressBlockage(MerlinData md, ErrorAnalysis analysis, EgressBlockage obj) {
		List<SimError> errs = new ArrayList<SimError>();
		// Reported only when the obstacle is shown as CAD geometry, linked to it, and no node has
		// been picked.
		if (obj.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
				obj.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get() &&
				obj.getProp(EgressBlockage.CAD_GEOM).get().node == GeomNodeUtil.EMPTY_NODE) {
			errs.add(new SimError(SimError.Level.MODERATE,
				Intl.intl("No imported geometry has been picked for the obstacle."),
				Intl.intl("Select the obstacle and click <b>Pick</b> to choose imported geometry or uncheck <b>Link shape to CAD geometry</b>"),
				obj));
		}
		return errs;
	}

	private static Collection checkElevatorDoor(MerlinData md, ErrorAnalysis analysis, ElevatorDoor obj) {
		List<SimError> errors = new ArrayList<SimError>();

		// Both sides must be elevator rooms and differ. A door with the same elevator room on both
		// sides passes this check.
		if (obj.getRoom1() instanceof ElevatorRoom && obj.getRoom2() != obj.getRoom1() && obj.getRoom2() instanceof ElevatorRoom) {
			SimError error = new SimError(SimError.Level.CRITICAL, Intl.intl("Elevator doors can only be connected to one elevator."),
					Intl.intl("Delete one of the elevators."), obj);
			errors.add(error);
		}

		return errors;
	}

	private static Collection<SimError> checkEgressDoor(MerlinData md, ErrorAnalysis analysis,
			EgressDoor obj) {
		// An immutable empty set: errors may only grow through lazyAdd, whose result replaces it.
		Collection<SimError> errors = Collections.emptySet();
		// Disabled doors are never checked and produce no errors.
		if (!obj.isEnabled() ) {
			return errors;
		}
		String error = null;
		String fix = null;
		IEgressOccupiable room1 = obj.getRoom1();
		IEgressOccupiable room2 = obj.getRoom2();
		// A door with no rooms is an error even when it is an exit. An exit may have a single
		// room.
		if (room1 == null && room2 == null) {
			error = String.format(Intl.intl("%s is not connected to any elements."), guiUtil.escapeHTML(obj.getName()));
			fix = Intl.intl("Delete door.");
		}
		else if((room1 == null || room2 == null) && !obj.isExit() ) {
			error = String.format(Intl.intl("Non-exit, %s, is only connected to one room."), guiUtil.escapeHTML(obj.getName()));
			fix = Intl.intl("Delete or adjust handles to connect to another room.");
		}
		else if (!(obj instanceof ElevatorDoor) && (room1 instanceof ElevatorRoom || room2 instanceof ElevatorRoom) ) {
			error = String.format(Intl.intl("Doors may not be connected to an existing elevator."));
			fix = Intl.intl("Remove this door or reconnect to a non-elevator room.");
		}
		if (error != null) {
			// At most one connection error is reported; the branches above are exclusive.
			errors = lazyAdd(errors, new SimError(SimError.Level.CRITICAL, error, fix, obj));
		}
		if ( obj.isExit() ) {
			// Any variant value other than plain open or closed counts as a one-way marking. Only
			// one warning is added per exit, whatever the number of such entries.
			List<DiscreteVariant.Entry<EgressConnectorState>> state = VariantUtil.getDiscreteValues(obj.getRawState(),true);
			for ( DiscreteVariant.Entry<EgressConnectorState> entry : state ) {
				if ( entry.val == EgressConnectorState.CONNECTOR_OPEN || entry.val == EgressConnectorState.CONNECTOR_CLOSED ) {
					continue;
				}
				error = Intl.intl("One-way markings on exits are ignored.");
				fix = Intl.intl("Remove one-way marking on exit.");
				errors = lazyAdd(errors,new SimError(SimError.Level.MODERATE, error, fix, obj));
				break;
			}
		}
		return errors;
	}

	/**
	 * Checks that the specified element doesn't overlap other elements and verifies
	 * non-manifoldness constraints on doors and corridors.
	 * */
	private static Collection<SimError> checkEgressComp(MerlinData md, ErrorAnalysis analysis,
			IEgressComp obj) {
		// Starts as an immutable empty list. lazyAdd returns the collection to use from then on,
		// so its result must always be reassigned.
		Collection<SimError> errors = Collections.emptyList();
		boolean nonManifold = false;
		Collection<Pair<IEgressComp, IEgressComp.ConflictType>> overlaps = obj.getConflicts();
		for (Pair<IEgressComp, IEgressComp.ConflictType> overlap : overlaps) {
			String msg = "";
			String fix = "";
			// Only EDGE overlaps get a message per neighbor. Other conflict types leave msg empty
			// and add no error here.
			switch (overlap.v2) {
			case EDGE:
				msg = String.format(Intl.intl("%1$s overlaps %2$s."),
						guiUtil.escapeHTML(obj.getName()), guiUtil.escapeHTML(overlap.v1.getName()));
				fix = Intl.intl("Adjust edges so components no longer overlap.");
				break;
			case NON_MANIFOLD:
				nonManifold = true;
				break;
			default:
				; // ignore
			}
			if (!msg.isEmpty()) {
				errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
			}
		}
		// Non-manifold conflicts are reported once per element, not once per conflicting neighbor.
		// For a type other than a door or corridor the message stays empty but is still added.
		if (nonManifold) {
			String msg = "";
			String fix = "";
			if (obj instanceof EgressDoor) {
				msg = String.format(Intl.intl("%s must be connected to exactly one or two rooms."),
						guiUtil.escapeHTML(obj.getName()));
			}
			else if (obj instanceof EgressCorridor) {
				msg = String.format(Intl.intl(
						"Each end of %s must be connected to an outer edge of exactly one room."),
						guiUtil.escapeHTML(obj.getName()));
			}
			errors = lazyAdd(errors, new SimError(SimError.Level.MODERATE, msg, fix, obj));
		}
		return errors;
	}

	private static Collection checkAttractor(MerlinData md, ErrorAnalysis analysis, Attractor obj) {
		// Disabled triggers are skipped entirely.
		if (!obj.isEnabled())
			return Collections.emptyList();
		List<SimError> errors = new ArrayList<SimError>();
		// A missing room is an error only for triggers that require a location.
		if (obj.getRoom() == null && obj.requiresLocation()) {
			errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Trigger is not in a room."), Intl.intl("Move trigger to a room."), obj));
		}
		// With room-based awareness and an empty room set, no occupant can ever see the trigger.
		if (obj.get(Attractor.AWARENESS) == Attractor.Awareness.ROOMS && obj.get(Attractor.ROOMS).isEmpty()) {
			errors.add(new SimError(SimError.Level.MODERATE, Intl.intl("No rooms are specified. Trigger will not be visible to any occupants."), Intl.intl("Specify rooms for the trigger."), obj));
		}
		return errors;
	}

	private static Collection checkOccTarget(MerlinData md, ErrorAnalysis analysis, OccTarget obj) {
		if (!obj.isEnabled())
			return Collections.emptyList();
		List<SimError> errors = new ArrayList<SimError>();
		if (obj.getRoom() == null) {
			errors.add(new SimError(SimError.Level.CRITICAL, Intl.intl("Occupant target is not in a room."), Intl.intl("Move occupant target to a room."), obj));
		}
		return errors;
	}

	private static Collection checkQueueService(MerlinData md, ErrorAnalysis analysis, QueueService obj) {
		if (obj.getRoom() == null) {
			return Arrays.asList(new SimError(SimError.Level.CRITICAL, Intl.intl("Queue Service is not in a room."), Intl.intl("Move Queue Service to a room."), obj));
		}
		return Collections.emptyList();
	}

	private static Collection checkQueuePathNode(MerlinData md, ErrorAnalysis analysis, QueuePathNode obj) {
		if (obj.getRoom() == null) {
			return Arrays.asList(new SimError(SimError.Level.CRITICAL, Intl.intl("Queue Path Node is not in a room."), Intl.intl("Move Queue Path Node to a room."), obj));
		}
		return Collections.emptyList();
	}

	private enum FuncType {
		GetDeletionErr, GetConflict, Delete,
		// type info
		IsAutoDeleteGroup, IsDelUndoable, DomainRequiredType,

		IsVisible, SetVisible, GetCompositeRoot, GetNameGenerator, GetUniqueNameGroup, IsIndexed,
		IsMovable, ShowBounds, TypeString, CategoryName, GetNameFormatRules,

		CanShowInReferencingLists,


		GetErrorGens,

		TV_GetName, TV_SetName, TV_CanRename, TV_GetIcon, TV_GetBaseFont, TV_IsVisible, TV_IsEnabled,
		TV_GetForcedAutoexpand, TV_IsLeaf,

		TV_GetChildren, TV_GetParent,

	}

	private static class ConstantAsyncGetter<T, ReturnT> implements EntryPoint.AsyncGetter<T, ReturnT> {
		public final ReturnT value;

		public ConstantAsyncGetter(ReturnT value) {
			this.value = value;
		}
		@Override
		public ReturnT get(MerlinData md, T obj, Consumer<ReturnT> whenReady) {
			return value;
		}
	}

	private static class ConstantGetter<T, ReturnT> implements EntryPoint.Getter<T, ReturnT> {

		private final ReturnT d_value;

		public ConstantGetter(ReturnT value) {
			d_value = value;
		}

		@Override
		public ReturnT get(MerlinData md, T obj) {
			return d_value;
		}
	}

	private static class ConstantSupplier<T, ReturnT> implements EntryPoint.Supplier<T, ReturnT> {

		private final ReturnT d_value;

		public ConstantSupplier(ReturnT value) {
			d_value = value;
		}

		@Override
		public ReturnT get(MerlinData md) {
			return d_value;
		}
	}

	private static class NullSetter<T, ArgT> implements EntryPoint.Setter<T, ArgT> {

		@Override
		public void set(MerlinData md, T obj, ArgT arg) {
			// Do nothing
		}
	}

	private static class NullAction<T, ReturnT, ArgT> implements EntryPoint.Action<T, ReturnT, ArgT> {

		private final ReturnT d_value;

		public NullAction(ReturnT defReturn) {
			d_value = defReturn;
		}

		@Override
		public ReturnT perform(MerlinData md, T obj, ArgT arg) {
			return d_value;
		}
	}

	private static abstract class MVMgrConstructor<T> implements EntryPoint.Action<T, Collection<? extends IMerlinDispMgr<?>>, ModelView> {
		private Collection<? extends IMerlinDispMgr<?>> d_managers;

		/**
		 * The managers are built on the first call and then cached. Later calls return the same
		 * collection even if md, obj or mv differ.
		 */
		@Override
		public Collection<? extends IMerlinDispMgr<?>> perform(MerlinData md, T obj, ModelView mv) {
			if (d_managers != null)
				return d_managers;
			
			d_managers = create(md, obj, mv);
			return d_managers;
		}

		protected abstract Collection<? extends IMerlinDispMgr<?>> create(MerlinData md, T obj, ModelView mv);
	}

	/**
	 * For each vehicle shape and behavior, gives the occupant helper counts needed. Each array's
	 * layout is set by its producer.
	 */
	private static record NotEnoughAssisting(BiFunction<VehicleShape, Behavior, List<int[]>> getOccHelpersNeeded) {

	}


	/**
	 * For each vehicle shape and behavior, gives integer pairs describing elevator-fit errors.
	 */
	private static record FitInElevator(BiFunction<VehicleShape, Behavior, List<Pair<Integer, Integer>>> getErrors) {

	}

	/**
	 * A map from pairs of behaviors and assistance states to lists of assistance error generators. Each generator
	 * produces an error for the given object.
	 */
	private static record AssistWarnings(Map<Pair<Behavior, AssistState>, List<Function<IMerlinObj, SimError>>> value) {
	}

	private static class CannotTraceException extends RuntimeException {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Tracks, while a behavior's steps are followed, the assistance facts that decide which
	 * warnings apply. It is used as part of a map key, so it must not be mutated after insertion.
	 * Clone it first.
	 */
	private static class AssistState implements Cloneable {
		public int numVehicleAttachPoints = -1;
		public boolean requiresAssistance = false, waitingForOrReceivingAssistance = false;
		public OccProfile lastProfile;

		public AssistState(OccProfile profile) {
			update(profile);
		}

		/**
		 * Records the profile so later reverts can read it back, and recomputes both derived
		 * fields from it. waitingForOrReceivingAssistance is left unchanged.
		 */
		public void update(OccProfile prof) {
			lastProfile = prof;
			updateShape(prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE));
			requiresAssistance = EntryPointFactory.requiresAssistance(prof);
		}

		@SuppressWarnings("unchecked")
		public void update(ChangeProfileProp<?> changeProp) {
			var prop = changeProp.getProp();
			if (prop == OccProfile.PROP_SHAPE) {
				var occShape = (OccProfile.OccShape) changeProp.getValue();
				updateShape(occShape.vehicleShape);
			} else if (prop == OccProfile.PROP_VEHICLE_SHAPE) {
				updateShape((VehicleShape) changeProp.getValue());
			} else if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE) {
				requiresAssistance = EntryPointFactory.requiresAssistance((IUrn<Boolean>) changeProp.getValue());
			}
		}

		/**
		 * A revert restores the value from lastProfile, the profile last passed to
		 * update(OccProfile), and not from any earlier ChangeProfileProp. A PROP_SHAPE revert also
		 * resets the vehicle shape, because a shape change carries one.
		 */
		public void update(RevertProfileProp<?> resetProp) {
			var prop = resetProp.getProp();
			if (prop == OccProfile.PROP_SHAPE || prop == OccProfile.PROP_VEHICLE_SHAPE) {
				updateShape((VehicleShape) lastProfile.getProperty(OccProfile.PROP_VEHICLE_SHAPE));
			} else if (prop == OccProfile.PROP_REQUIRES_ASSISTANCE) {
				requiresAssistance = EntryPointFactory.requiresAssistance(lastProfile);
			}
		}

		/**
		 * A null shape means no vehicle, and is recorded as -1 attach points, the same value the
		 * field starts with.
		 */
		private void updateShape(VehicleShape shape) {
			numVehicleAttachPoints = shape == null
					? -1
					: shape.getProperty(VehicleShape.PROP_ATTACHED_AGENTS_POSITIONS).length;
		}

		@Override
		public int hashCode() {
			// Must hash the same three fields that equals compares, or equal states would land in
			// different buckets of the AssistWarnings map.
			return 0xb3234a ^ Objects.hash(numVehicleAttachPoints, requiresAssistance, waitingForOrReceivingAssistance);
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == this) {
				// Equality uses only the attach-point count and the two assistance flags, and
				// lastProfile is left out, so two states reached through different profiles count
				// as the same key in AssistWarnings.
				return true;
			} else if (!(obj instanceof AssistState as)) {
				return false;
			}
			return as.numVehicleAttachPoints == this.numVehicleAttachPoints
					&& as.requiresAssistance == this.requiresAssistance
					&& as.waitingForOrReceivingAssistance == this.waitingForOrReceivingAssistance;
		}

		@Override
		public AssistState clone() {
			try {
				// The copy is shallow: lastProfile is shared with the original, while the
				// primitive fields are copied, so changing the copy's flags leaves the original
				// unchanged.
				return (AssistState) super.clone();
			} catch (CloneNotSupportedException e) {
				// clone is supported
				return null;
			}
		}
	}
}

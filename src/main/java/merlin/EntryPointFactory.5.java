package merlin;

import static merlin.Intl.intl;

import common.data.ClientAwareness;

import inferno.sim.KnownFuncs;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.SimError;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccLocation;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.PredefOccArea;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.ChangeTags;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.DestroyAttractor;
import merlin.data.egress.scripting.DetachAssistants;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.IDestinationAction;
import merlin.data.egress.scripting.RefugeFilter;
import merlin.data.egress.scripting.ResumePrior;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.geom.GeomUtil;
import merlin.gui.guiUtil;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;
import thunderheadeng.geometry.PointInAABoxTest;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.IUrn;

public class EntryPointFactory {
  private record AssistWarnings(Map<Pair<Behavior,AssistState>,List<Function<IMerlinObj, SimError>>> value) {}

  private static class CannotTraceException extends RuntimeException {
    private static final long serialVersionUID = 1L;
  }

  private static void getBehaviorActionErrors(
      MerlinData md,
      IBehaviorAction obj,
      Consumer<? super SimError> errors) {
    Behavior behavior = (Behavior) md.hierarchy.getParent(obj);
    if (behavior == null)
      return;

    int tindex = 0;
    for (IBehaviorAction action : behavior.flatten(IBehaviorAction.class)) {
      if (action == obj)
        break;

      // A Change Behavior before obj hands control to its targets; unless a target ends with
      // Resume Prior, control never returns and obj may not run. Only the first offending target
      // is reported per Change Behavior, hence the break.
      if (action instanceof ChangeBehavior) {
        ChangeBehavior cb = (ChangeBehavior) action;
        for (Behavior targetBehavior : cb.getAllTargetBehaviors()) {
          Optional<IBehaviorAction> targetLast = targetBehavior.getLastAction();
          // A target with no actions is skipped because it has no last action to check.
          if (!targetLast.isPresent() || targetLast.get() instanceof ResumePrior)
            continue;

          errors.accept(new SimError(
              SimError.Level.MODERATE,
              String.format(intl("Behavior action, %s, might not be reached because of a prior Change Behavior action."), guiUtil.escapeHTML(obj.getName())),
              intl("Change the prior Change Behavior action so all its target behaviors end with a \"Resume Prior\" action."),
              obj, targetBehavior));
          break;
        }
      }

      tindex++;
    }
    // tindex counts the actions before obj, so it equals obj's position only when obj is found; if
    // obj is not among the flattened actions, tindex ends at the full count and the last-position
    // test fails. The test compares against getMembers().size()-1, so it holds only when flatten
    // yields the same order and count as the direct members.
    if (obj.mustBeLast() && tindex!=behavior.getMembers().size()-1) {
      String error = String.format(intl("%s must be last in the behavior list."), guiUtil.escapeHTML(obj.getName()));
      String fix = String.format(intl("Delete %s or drag it until it is the last action in the behavior list."), guiUtil.escapeHTML(obj.getName()));
      errors.accept(new SimError(SimError.Level.CRITICAL, error, fix, obj));
    }
  }

  private static Collection<Behavior> getRefugeRoomBehaviors(ErrorAnalysis errAnalysis) {
    // The list is cached under this key and rebuilt when behaviors, agents or occupiable geometry
    // change, since any of those can alter refuge membership.
    return errAnalysis.<List<Behavior>>getSharedValue(
        "REFUGE_ROOM_BEHAVIORS",
        (md, key) -> md.behaviors.flatten(Behavior.class).stream()
          .filter(b -> {
            Optional<IBehaviorAction> last = b.getLastAction();
            if (!last.isPresent())
              return false;
            Object lastAction = last.get();
            return (lastAction instanceof GotoRooms) && isGotoRefugeRoom((GotoRooms)lastAction);
          })
          .collect(Collectors.toList()),
        (md,events) -> isModified(events, Behavior.class) || isModified(events, EgressAgent.class) || isModified(events, IEgressOccupiable.class));
  }

  private static boolean isGotoRefugeRoom(GotoRooms action) {
    return action.getFilter() instanceof RefugeFilter;
  }

  private static void getRefugeRoomSizeWarnings(Consumer<? super SimError> errors, MerlinData md, ErrorAnalysis errAnalysis, GotoRooms b1Action) {
    if (!isGotoRefugeRoom(b1Action))
      return;
    Behavior b1 = md.hierarchy.getAncestor(b1Action, Behavior.class);
    if (b1 == null)
      return;

    Collection<Behavior> refugeRoomBehaviors = getRefugeRoomBehaviors(errAnalysis);

    Collection<? extends IEgressComp> b1TargetRooms = Collections.emptyList();
    try {
      // If the destination cannot be resolved, the stack trace is printed and no warning is given
      // rather than failing the whole analysis.
      b1TargetRooms = b1Action.getDestination().getExitComponents();
    }
    catch (Exception e) {
      e.printStackTrace();
      return;
    }
    int totalCapacity = 0;
    // Components that are not occupiable rooms add no capacity.
    for (Object o : b1TargetRooms) {
      if (!(o instanceof IEgressOccupiable))
        continue;
      IEgressOccupiable room = (IEgressOccupiable) o;
      // Density is the inverse of the area per waiting space, in persons per unit area.
      double density = 1.0/PredefOccArea.Token.WAITING_SPACES.area.getValue(SIUS.unit(2));
      double area = room.getArea().getValue(SIUS.unit(4));
      totalCapacity += KnownFuncs.maxPersons(area, density);
    }

    int numAgents = md.agents.flatten(EgressAgent.class, a -> a.getBehavior() == b1).size();
    for (Behavior b2 : refugeRoomBehaviors) {
      if (b2 == b1)
        continue;

      // The get is safe because refuge behaviors are chosen only when their last action is a Go To
      // Rooms with a refuge filter.
      GotoRooms b2Action = (GotoRooms) b2.getLastAction().get();
      Collection<? extends IEgressComp> b2TargetRooms = Collections.emptyList();
      try {
        b2TargetRooms = b2Action.getDestination().getExitComponents();
      }
      catch (Exception e) {
        e.printStackTrace();
        continue;
      }

      // Another refuge behavior shares the capacity only if every one of its target rooms is also
      // a target of b1; behaviors with no resolved rooms are ignored.
      if (b2TargetRooms.isEmpty() || !b1TargetRooms.containsAll(b2TargetRooms))
        continue;

      numAgents += md.agents.flatten(EgressAgent.class, a -> a.getBehavior() == b2).size();
    }
    // For example, rooms that hold 10 people in total, with 6 agents on b1 and 5 on another
    // behavior targeting a subset of those rooms, give 11 > 10, so a warning is raised.
    if (numAgents > totalCapacity) {
      String error = String.format(intl("Refuge rooms are not large enough for all occupants seeking refuge."));
      String fix = "";
      errors.accept(new SimError(SimError.Level.MODERATE, error, fix, b1Action));
    }
  }

  private static <OccT,ProfT> void getValueErrors(
      IMerlinObj obj,
      IProfileProp<OccT,ProfT> pprop,
      ProfT value,
      Consumer<? super SimError> errors) {
    pprop.getValueErrors((MerlinData) obj.getDomain(), obj, value, errors);
  }

  /**
   * Spaces and both slash kinds become underscores; for example "a b/c" becomes "a_b_c".
   */
  public static String makeValidType(String str) {
    return str
        .replace(' ', '_')
        .replace('/', '_')
        .replace('\\', '_');
  }

  private static void getAssistedEvacErrors(
      ErrorAnalysis analysis,
      IMerlinObj obj,
      OccProfile profile,
      Behavior behavior,
      Consumer<? super SimError> errors) {
    // The cache is a synchronized map because the shared value may be read from several analysis
    // calls; it is rebuilt when profiles, agents, sources, behaviors or vehicle shapes change.
    AssistWarnings assistWarnings = analysis.getSharedValue(
        "ASSISTED_EVAC_WARNINGS",
        (md, key) -> new AssistWarnings(Collections.synchronizedMap(new HashMap<>())),
        (md, events) -> isModified(events, OccProfile.class) || isModified(events, EgressAgent.class) || isModified(events, OccSourceObj.class) || isModified(events, Behavior.class) || isModified(events, VehicleShape.class));
    Pair<Behavior,AssistState> key = new Pair<>(behavior, new AssistState(profile));
    // Warnings are cached per behavior and starting profile state, so every agent or source
    // sharing them traces the path once. The cached entries are functions of the reporting object,
    // letting each caller get messages worded for itself, such as generated occupants versus a
    // single occupant.
    List<Function<IMerlinObj,SimError>> gens = assistWarnings.value.computeIfAbsent(key, p -> {
      List<Function<IMerlinObj,SimError>> errGens = new ArrayList<>();
      // With a null behavior there is nothing to trace, so an empty list is cached.
      if (p.v1 != null)
        getAssistedEvacErrors(p.v2, p.v1, errGens);
      return errGens;
    });
    for (Function<IMerlinObj,SimError> gen : gens)
      errors.accept(gen.apply(obj));
  }

  private static void getAssistedEvacErrors(
      AssistState initState,
      Behavior behavior,
      List<Function<IMerlinObj,SimError>> errors) {
    try {
      // The state is cloned so that updates made while tracing never alter the AssistState used as
      // part of the cache key.
      AssistState state = initState.clone();
      behavior.tracePath(bnode -> {
        // A Change Behavior or Change Profile with more than one target makes the path ambiguous,
        // so tracing is abandoned with no errors reported rather than guessing one branch.
        if (
            bnode.action instanceof ChangeBehavior && ((ChangeBehavior)bnode.action).getAllTargetBehaviors().size() > 1
          || bnode.action instanceof ChangeProfile && ((ChangeProfile)bnode.action).getAllTargetProfiles().size() > 1)
          throw new CannotTraceException();

        if (bnode.action instanceof ChangeProfile) {
          ChangeProfile cp = (ChangeProfile) bnode.action;
          // Returning null here only ends handling of this node; a Change Profile with no targets
          // leaves the state unchanged.
          if (cp.getAllTargetProfiles().isEmpty())
            return null;
          OccProfile prof = cp.getAllTargetProfiles().iterator().next();
          state.update(prof);
        }
        else if (bnode.action instanceof ChangeProfileProp) {
          state.update((ChangeProfileProp) bnode.action);
        }
        else if (bnode.action instanceof RevertProfileProp) {
          state.update((RevertProfileProp) bnode.action);
        }
        else if (bnode.action instanceof DetachAssistants) {
          if (!state.waitingForOrReceivingAssistance) {
            String error = intl("Detach from Assistants action must be preceded by a Wait for Assistance action.");
            String fix = intl("Add a Wait for Assistance action before the Detach from Assistants action.");
            errors.add(o -> new SimError(SimError.Level.CRITICAL, error, fix, o));
          }
          // Detach always clears the waiting flag, even after reporting an error, so later actions
          // are judged as unassisted.
          state.waitingForOrReceivingAssistance = false;
        }
        else if (bnode.action instanceof WaitForAssistance) {
          if (state.waitingForOrReceivingAssistance) {
            String error = intl("Assistance doesn't end before another Wait for Assistance action starts.");
            String fix = intl("Remove the second Wait for Assistance action, or add a Detach from Assistants action.");
            errors.add(o -> new SimError(SimError.Level.CRITICAL, error, fix, o));
          }
          else if (state.numVehicleAttachPoints==-1) {
            String err = intl("Occupants must have a polygon shape when they request assistance.");
            String fix = intl("Change shape to a polygon before requesting assistance or do not request assistance in the occupant's behavior.");
            errors.add(o -> new SimError(SimError.Level.CRITICAL, err, fix, o));
          }
          else if (state.numVehicleAttachPoints==0) {
            errors.add(o -> {
              boolean generatedOccs = o instanceof OccSourceObj;
              String err;
              if (generatedOccs)
                err = intl("Generated occupants do not have any positions defined for attached occupants.");
              else
                err = intl("Occupant vehicle does not have any positions defined for attached occupants.");
              String fix = intl("In vehicle shape, define attached occupant positions.");
              return new SimError(SimError.Level.MODERATE, err, fix, o);
            });
          }
          // Set after the checks so that the checks see the state from before this Wait for
          // Assistance action.
          state.waitingForOrReceivingAssistance = true;
        }
        else if (bnode.action instanceof IDestinationAction) {
          // Moving to a destination while needing assistance is an error only if no assistance
          // request is active at that point on the path.
          if (state.requiresAssistance && !state.waitingForOrReceivingAssistance) {
            errors.add(o -> {
              boolean generatedOccs = o instanceof OccSourceObj;
              String err, fix;
              if (generatedOccs) {
                err = intl("Generated occupants require assistance to move but do not request assistance through their behavior.");
                fix = intl("Change behavior or change profile so occupants do not require assistance.");
              }
              else {
                err = intl("Occupant requires assistance to move but does not request assistance through its behavior.");
                fix = intl("Change behavior or change profile so occupant does not require assistance.");
              }
              return new SimError(SimError.Level.MODERATE, err, fix, o);
            });
          }
        }
        return null;
      });
    }
    catch (CannotTraceException e1) {}
  }

  public static boolean isModified(Events events, Class<?> type) {
    IEventRecord<?> rec = events.getEvents(type);
    // Changes limited to selection or visibility do not count as modifications, so selecting or
    // hiding objects never invalidates cached analysis values.
    return rec.isModified() && (!rec.areChangesOnly() || !rec.areChangesExclusiveTo(MerlinData.SELECTION_CHANGED, MerlinData.VISIBILITY));
  }

  private static Set<Behavior> getBehaviorsGotoOccTargets(ErrorAnalysis errAnalysis) {
    // Collected into an identity-based set so contains uses object identity rather than equals.
    return errAnalysis.<Set<Behavior>>getSharedValue(
        "BEHAVIORS_GO_TO_OCC_TARGETS",
        (md, key) -> md.behaviors.flatten(Behavior.class).stream().filter(behavior -> behavior.somePathsContain(GotoOccTarget.class))
          .collect(Collectors.toCollection(LinkedIdentityHashSet::new)),

        (md,events) -> isModified(events, Behavior.class) || isModified(events, ChangeBehavior.class));
  }

  private static boolean requiresAssistance(OccProfile prof) {
    return requiresAssistance(prof.getProperty(OccProfile.PROP_REQUIRES_ASSISTANCE));
  }
  private static boolean requiresAssistance(IUrn<Boolean> requiresAssistance) {
    // The urn must be constant; only its first value is used, and an empty urn is taken as not
    // requiring assistance.
    assert requiresAssistance.isConstant();
    return requiresAssistance.stream()
        .findFirst()
        .orElse(false);
  }

  private static boolean hasVehicle(OccProfile prof) {
    return prof.getProperty(OccProfile.PROP_VEHICLE_SHAPE)!=null;
  }

  private static boolean requiresAssistanceWithNoVehicle(OccProfile prof) {
    return !hasVehicle(prof) && requiresAssistance(prof);
  }

  private static void getGotoOccTargetErrors(
      Consumer<? super SimError> errors,
      ErrorAnalysis errAnalysis,
      IMerlinObj source,
      boolean isInGroup,
      Behavior behavior) {

    // Only occupants in movement groups are checked; the cached set holds behaviors where some
    // path reaches a Go To Occupant Target action.
    if (isInGroup && getBehaviorsGotoOccTargets(errAnalysis).contains(behavior)) {
      errors.accept(new SimError(
          SimError.Level.MODERATE,
          String.format(intl("Occupants in movement groups cannot use a behavior that goes to occupant targets. See behavior, %1$s."), MerlinUtil.getName(behavior)),
          intl("Use a different behavior or change the referenced behavior."),
          source, behavior));
    }
  }

  private static void getBadDirectBehaviorErrors(
      Consumer<? super SimError> errors,
      IMerlinObj source,
      Behavior behavior) {
    // if the last target action is a resume prior, error gracefully

    Optional<IBehaviorAction> taction = behavior.getLastAction();
    if (taction.isPresent() && taction.get() instanceof ResumePrior) {
      errors.accept(new SimError(
          SimError.Level.CRITICAL,
          String.format(intl("%1$s cannot directly reference a behavior that ends with a \"Resume Prior\" action."), guiUtil.escapeHTML(MerlinUtil.getName(source))),
          intl("Use a different behavior or change the referenced behavior."),
          source, behavior));
    }
  }

  private static void getInsidePreventingBlockageErrors(
      MerlinData md,
      OccLocation occLoc,
      Consumer<? super SimError> errors,
      EgressAgent occ) {
    // Occupants with no location or not inside a room are skipped.
    if (occLoc==null || occLoc.room==null)
      return;

    // The box test uses a 1e-6 tolerance around the point, and each candidate is then checked
    // again for actually containing the point.
    Collection<EgressBlockage> blockages = GeomUtil.findPreventingBlockages(md, new PointInAABoxTest(occLoc.point, 1e-6), 1);
    for (EgressBlockage blockage : blockages) {
      boolean blocking = GeomUtil.doBlockagesContainPoint(Set.of(blockage), occLoc.point);
      if (!blocking)
        continue;

      String error = String.format(intl("%1$s is placed in a blocking obstacle %2$s."), guiUtil.escapeHTML(occ.getName()), blockage.getName());
      String fix = intl("Delete or move to another location, or disable obstacle's 'Prevent Occupant Placement' property.");
      errors.accept(new SimError(SimError.Level.MODERATE, error, fix, occ, blockage));
    }
  }

  private static void getResolvedProfileErrors(
      IMerlinObj obj,
      OccProfile profile,
      Consumer<? super SimError> errors,
      String fixProfile) {
    // Reported only when a profile needs assistance and has no vehicle shape; the message names
    // the profile except when the object is an agent.
    if (requiresAssistanceWithNoVehicle(profile)) {
      if (obj instanceof EgressAgent) {
        String error = intl("Only occupants with vehicle shapes can receive assistance.");
        errors.accept(new SimError(SimError.Level.CRITICAL, error, fixProfile, obj));
      }
      else {
        String error = String.format(intl("Profile, \"%s\", requires assistance but has no vehicle shape."), guiUtil.escapeHTML(profile.getName()));
        errors.accept(new SimError(SimError.Level.CRITICAL, error, fixProfile, obj));
      }
    }
  }

  private static Collection destroyAttractorErrors(MerlinData md, ErrorAnalysis analysis, DestroyAttractor obj) {
    List<SimError> errors = new ArrayList<>();

    if (obj.getAttractors().isEmpty()) {
      errors.add(new SimError(SimError.Level.MODERATE,
          intl("No triggers selected to destroy."),
          intl("Select a trigger template to destroy."),
          obj));
    }

    return errors;
  }

  private static Collection createAttractorErrors(MerlinData md, ErrorAnalysis analysis, CreateAttractor obj) {
    List<SimError> errors = new ArrayList<>();

    if (obj.getLocation()==CreateAttractor.LocationMode.FIXED_LOCATION && obj.getFixedRoom()==null){
      errors.add(new SimError(SimError.Level.CRITICAL,
          intl("Trigger create location is not in a room."),
          intl("Move trigger create location to a room."),
          obj));
    }

    if (obj.getAttractors().isEmpty()) {
      errors.add(new SimError(SimError.Level.MODERATE,
          intl("No triggers selected to create."),
          intl("Select a trigger template to create."),
          obj));
    }

    return errors;
  }

  private static Collection changeTagsErrors(MerlinData md, ErrorAnalysis analysis, ChangeTags obj) {
    // The list starts empty and lazyAdd builds it only if an error is found.
    Collection<SimError> errors = Collections.emptyList();
    // The chosen operation decides whether an empty tag set is allowed.
    if (!((ChangeTags.Operation)obj.get(ChangeTags.OPERATION)).tagsCanBeEmpty) {
      if (obj.get(ChangeTags.TAGS).isEmpty()) {
        errors = lazyAdd(errors, new SimError(
            SimError.Level.CRITICAL,
            "<html>" + intl("<i>Tags</i> must not be empty."),
            intl("Specify tags in the property panel."),
            obj));
      }
    }
    return errors;
  }

  private static Collection revertProfilePropErrors(MerlinData md, ErrorAnalysis analysis, RevertProfileProp obj) {
    Collection<SimError> errors = Collections.emptyList();
    if (obj.get(RevertProfileProp.PROFILE_PROP)==null) {
      errors = lazyAdd(errors, new SimError(
          SimError.Level.CRITICAL,
          intl("A property must be specified."),
          intl("Specify a property to change."),
          obj));
    }
    return errors;
  }

  private static Collection changeProfilePropErrors(MerlinData md, ErrorAnalysis analysis, ChangeProfileProp obj) {
    // Without a domain there is no MerlinData to validate the value against, so no errors are
    // reported.
    if (obj.getDomain() == null)
      return List.of();

    List<SimError> errors = new ArrayList<>(2);
    obj.getProfileProp().ifPresent(pprop -> getValueErrors(obj, (IProfileProp) pprop, obj.get(ChangeProfileProp.VALUE), errors::add));
    return errors;
  }

  private static Collection assistOccupantsErrors(MerlinData md, ErrorAnalysis analysis, AssistOccupants obj) {
    ArrayList<SimError> errors = new ArrayList<>();
    // The room list is checked only when awareness is limited to rooms.
    if (obj.get(AssistOccupants.CLIENT_AWARENESS) == ClientAwareness.ROOMS) {
      if (obj.get(AssistOccupants.ROOMS).isEmpty()) {
        errors.add(new SimError(SimError.Level.MODERATE,
            intl("No rooms are specified. Assistant will not be able to assist any clients."),
            intl("Specify rooms for the assistant."),
            obj));
      }
    }
    return errors;
  }

  private static Collection gotoOccTargetErrorsEmpty(MerlinData md, ErrorAnalysis analysis, GotoOccTarget obj) {
    return Collections.emptyList();
  }
}

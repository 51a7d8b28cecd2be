/*
 * Moves selected model geometry in place, or makes transformed copies of it, while keeping rooms,
 * doors, elevators, queue paths and behavior references consistent. getValidObjs narrows the
 * selection to objects worth transforming. transform records undo restore entries, applies each
 * TransformInfo in place, then re-sorts floors, adds thin-door boundaries and subtracts moved
 * rooms and door footprints from other rooms. transformCopies clones the sources once per
 * transform, inserts the clones with undo delete entries and points copied references at the new
 * copies through a per-copy map, then subtracts, cleans up, re-sorts and selects the results. Both
 * paths call md.updateTopology before cleaning up the rooms that the boundary and subtract steps
 * reported.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccTarget;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorDoor;
import merlin.data.egress.elevators.ElevatorRoom;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.GotoElevators;
import merlin.data.egress.scripting.GotoExits;
import merlin.data.egress.scripting.GotoOccTarget;
import merlin.data.egress.scripting.GotoRooms;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.mv.tools.ThinWallTool;
import merlin.util.Dependencies;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Work is done through the static methods; run itself performs nothing.
 */
public class TransformAction extends AMerlinOp {
  @Override
  public void run(final MerlinApp app, final MerlinData md) {
    // do nothing
  }

  /**
   * Flattens the objects to their IMerlinGeomSrc members and hands them, with the model, to
   * QueuePath.pruneQueueTransforms.
   */
  public static Collection<IMerlinGeomSrc> getGeom(final MerlinData md, final Collection<? extends IMerlinObj> objs) {
    return QueuePath.pruneQueueTransforms(md, MerlinUtil.flatten(objs, IMerlinGeomSrc.class));
  }

  /**
   * Starts from the selected IMerlinObj set, expands container groups into their members, drops
   * elevator rooms and doors, then keeps only geometry sources and composites that contain at
   * least one geometry source.
   */
  public static Set<IMerlinObj> getValidObjs(final MerlinData md) {
    final Set<IMerlinObj> selObjs = md.selection.getSelected(IMerlinObj.class);
    flattenRoots(md, selObjs);
    modifySelElevatorComponents(md, selObjs);

    // A composite with no IMerlinGeomSrc anywhere among its deep members is rejected, as is any
    // other object that is not a geometry source.
    return MerlinUtil.filter(selObjs, new Predicate<IMerlinObj>() {
      @Override
      public boolean test(final IMerlinObj o) {
        if (o instanceof Composite) {
          return !((Composite<?>)o).getDeepMembers(IMerlinGeomSrc.class).isEmpty();
        }
        return o instanceof IMerlinGeomSrc;
      }
    });
  }

  @SuppressWarnings("unused")
  private static Collection<? extends IMerlinObj> promoteSelection(final MerlinData md, final Set<IMerlinObj> selection) {
    final Set<IMerlinObj> newSelObjs = new LinkedIdentityHashSet();
    final List<Object> remSelObjs = new ArrayList<>();
    final Set<IMerlinObj> testParents = new LinkedIdentityHashSet();

    while (true) {
      for (final IMerlinObj obj : selection) {
        if (newSelObjs.contains(obj)) {
          continue;
        }
        final Object parent = md.hierarchy.getParent(obj);
        if (parent instanceof IMerlinObj) {
          testParents.add((IMerlinObj)parent);
        }
      }

      for (final IMerlinObj parent : testParents) {
        if (!containsAncestor(newSelObjs, selection, md, parent)) {
          if (selection.containsAll(md.hierarchy.getChildren(parent))) {
            newSelObjs.add(parent);
            remSelObjs.addAll(md.hierarchy.getChildren(parent));
          }
        }
      }

      if (newSelObjs.isEmpty() && remSelObjs.isEmpty()) {
        return selection;
      }
      selection.removeAll(remSelObjs);
      selection.addAll(newSelObjs);
      newSelObjs.clear();
      remSelObjs.clear();
      testParents.clear();
    }
  }

  /**
   * Walks up the hierarchy from obj and reports true if obj or any IMerlinObj ancestor is in
   * either set; the walk stops at the first parent that is not an IMerlinObj.
   */
  private static boolean containsAncestor(final Set<IMerlinObj> set1, final Set<IMerlinObj> set2, final MerlinData md, Object obj) {
    while (obj instanceof IMerlinObj) {
      if (set1.contains(obj) || set2.contains(obj)) {
        return true;
      }
      obj = md.hierarchy.getParent(obj);
    }
    return false;
  }

  /**
   * Additions and removals are gathered first and applied after the loop, because changing objs
   * while iterating over it would break the iteration. Removals run before additions, so a member
   * that is added back is not lost. Example: selecting a Floor that holds rooms A and B removes
   * the Floor and adds A and B.
   */
  private static void flattenRoots(final MerlinData md, final Set<IMerlinObj> objs) {
    final List<IMerlinObj> toAdd = new ArrayList<>();
    final List<IMerlinObj> toRemove = new ArrayList<>();
    for (final IMerlinObj obj : objs) {
      flattenRoots(md, obj, toAdd, toRemove);
    }
    objs.removeAll(toRemove);
    objs.addAll(toAdd);
  }

  /**
   * Returns true only when obj was expanded, telling the caller not to add obj itself. Nested
   * container groups are expanded recursively, so only their non-container members reach addObjs.
   */
  private static boolean flattenRoots(final MerlinData md, final IMerlinObj obj, final List<IMerlinObj> addObjs, final List<IMerlinObj> removeObjs) {
    if (obj instanceof Composite<?> group) {
      if (isDuplicateRoot(md, group)) {
        removeObjs.add(group);
        for (final IMerlinObj child : group.getMembers()) {
          if (!flattenRoots(md, child, addObjs, removeObjs)) {
            addObjs.add(child);
          }
        }
        return true;
      }
    }
    return false;
  }

  /**
   * Floors, direct children of the model root, and attractor composites whose names cannot be set
   * count as containers to expand rather than transform as a unit.
   */
  private static boolean isDuplicateRoot(final MerlinData md, final Composite<?> group) {
    return group instanceof Floor
           || md.getChildren().contains(group)
           || (group instanceof AttractorComp && !((AttractorComp)group).isSetNameSupported())
           || (group instanceof AttractorTemplateComp && !((AttractorTemplateComp)group).isSetNameSupported());
  }

  /**
   * Elevator rooms and doors are dropped from the selection. copyElevator transforms them only as
   * part of their Elevator.
   */
  private static void modifySelElevatorComponents(final MerlinData md, final Set<IMerlinObj> objs) {
    final List<IMerlinObj> toRemove = new ArrayList<>();
    toRemove.addAll(theUtil.filter(objs, ElevatorDoor.class));
    toRemove.addAll(theUtil.filter(objs, ElevatorRoom.class));
    objs.removeAll(toRemove);
  }

  /**
   * Applies each pair's TransformInfo in place. Entries are grouped by their TransformInfo key in
   * first-seen order, so each group's boundaries and subtraction are handled together.
   */
  public static void transform(final MerlinApp app, final MerlinData md, final Collection<? extends Pair<? extends IMerlinGeomSrc, TransformInfo>> entries) {
    final Collection<? extends IMerlinGeomSrc> objs = theUtil.map(entries, (v) -> (IMerlinGeomSrc)v.v1);
    final Map<TransformInfo, List<IMerlinGeomSrc>> transformObjs = new LinkedHashMap<>();
    for (final Pair<? extends IMerlinGeomSrc, TransformInfo> entry : entries) {
      transformObjs.computeIfAbsent(entry.v2, (t) -> new ArrayList<>()).add(entry.v1);
    }
    // The subtract option flags are computed once over every distinct transform before any
    // geometry changes.
    final int sopts = getSubtractOptions(transformObjs.keySet());
    final Collection<IRestorable> rest = MerlinUtil.flatten(objs, IRestorable.class);
    // Restore entries are recorded before any src.transform call, so undo can bring back the
    // pre-transform state of every restorable object involved.
    Undo.insertUndoEntry_restore(md, rest);

    final List<EgressRoom> toClean = new ArrayList<>();
    for (final Entry<TransformInfo, List<IMerlinGeomSrc>> xformEntry : transformObjs.entrySet()) {
      final List<EgressRoom> subtractors = new ArrayList<>();
      final List<LineSeg> thinDoorBoundaries = new ArrayList<>();
      final TransformInfo xform = xformEntry.getKey();
      // Each source is moved first and then classified. Rooms subtract from their neighbours as
      // they are. Thin doors contribute only their two boundary points as a segment. Thick doors
      // are wrapped in an unnamed temporary EgressRoom built from the door model, which is used
      // only as a subtractor.
      for (final IMerlinGeomSrc src : xformEntry.getValue()) {
        src.transform(xform);
        if (src instanceof final EgressRoom room) {
          subtractors.add(room);
        } else if (src instanceof final EgressDoor door) {
          final EgressDoor.DoorGeom doorgeom = door.getDoorGeom();
          if (doorgeom.isThin()) {
            thinDoorBoundaries.add(new LineSeg(doorgeom.getBoundary()[0], doorgeom.getBoundary()[1]));
          } else {
            subtractors.add(new EgressRoom("", doorgeom.asModel()));
          }
        }
      }
      // Only values that are IMerlinObj are passed to floor sorting.
      final Collection<IEgressComp> sortable = FloorSortActions.getSortableObjs(md, xformEntry.getValue().stream().filter((o) -> o instanceof IMerlinObj).map((o) -> (IMerlinObj)o).toList());
      FloorSortActions.updateComponentFloors(md, sortable);
      // Rooms affected by the new boundaries or by subtraction are collected in toClean through
      // the callback, so cleanup can wait until topology is rebuilt.
      ThinWallTool.addBoundaries(md, false, thinDoorBoundaries, toClean::add);
      SubtractAction.subtract(app, md, sopts, toClean::add, subtractors);
    }

    // An identity set of every moved object is built so the cleanup predicate can be derived from
    // it.
    final Set<IMerlinGeomSrc> xformedObjsSet = entries.stream().map((e) -> (IMerlinGeomSrc)e.v1).collect(Collectors.toCollection(IdentityHashSet::new));
    md.updateTopology();
    final Predicate<IMerlinGeomSrc> usingTest = Filters.reject(xformedObjsSet);
    // Cleanup runs only after md.updateTopology, so it sees the post-transform connections.
    toClean.forEach((room) -> room.cleanupModel(usingTest));
  }

  /**
   * Returns one list of new top-level objects per transform, in the order of xforms. With no
   * transforms it returns an empty list and changes nothing.
   */
  public static List<List<IMerlinObj>> transformCopies(final MerlinApp app, final MerlinData md, final Collection<? extends IMerlinObj> objs, final TransformInfo... xforms) {
    if (xforms.length == 0) {
      return List.of();
    }

    final int sopts = getSubtractOptions(List.of(xforms));
    // The sources are copied into a new set so that modifyCopyObjs can swap behavior members for
    // whole behaviors without touching the caller's collection.
    final Set<IMerlinObj> srcObjs = new LinkedIdentityHashSet(objs);
    // Geometry that the returned filter rejects is still cloned but is not moved.
    final Predicate<IMerlinObj> xformFilter = modifyCopyObjs(md, srcObjs);

    final int numCopies = xforms.length;
    final List<LineSeg> thinDoorBoundaries = new ArrayList<>();
    // Each source door's geometry is transformed by each TransformInfo, and only thin door results
    // contribute a boundary segment. Example: two transforms and three thin doors give up to six
    // segments, all added in one call before any copy exists.
    for (final TransformInfo ti : xforms) {
      for (final EgressDoor door : MerlinUtil.flatten(srcObjs, EgressDoor.class)) {
        final EgressDoor.DoorGeom geom = door.getDoorGeom();
        if (geom.transform(ti, 0) instanceof final EgressDoor.DoorGeom doorgeom && doorgeom.isThin()) {
          final Pair<Point3d, Point3d> pts = new Pair<>(doorgeom.getBoundary()[0], doorgeom.getBoundary()[1]);
          thinDoorBoundaries.add(new LineSeg(pts.v1, pts.v2));
        }
      }
    }
    final List<EgressRoom> toClean = new ArrayList<>();

    ThinWallTool.addBoundaries(md, false, thinDoorBoundaries, toClean::add);

    final List<List<IMerlinObj>> newObjs = new ArrayList<>(numCopies);
    final List<List<EgressRoom>> tempSubtractors = new ArrayList<>(numCopies);
    int copy = 0;
    for (final TransformInfo ti : xforms) {
      // Maps every original, including nested members, to its clone for this one transform.
      // fixRefs uses it to redirect the copies' references.
      final Map<IMerlinObj, IMerlinObj> copyMap = new LinkedIdentityHashMap<>();
      final List<IMerlinObj> copiedObjs = new ArrayList<>(objs.size());
      newObjs.add(copiedObjs);
      final List<EgressRoom> tempRooms = new ArrayList<>(objs.size());
      tempSubtractors.add(tempRooms);

      // Copy numbers start at 1, so the first transform's copies get the postfix built from "_%s"
      // with 1, the second with 2.
      copy++;
      final String copyNamePostfix = String.format(Intl.intl("_%s"), copy);
      for (final IMerlinObj obj : srcObjs) {
        final IMerlinObj newObj = copy(md, copyMap, ti, xformFilter, obj);
        // When copy returns the original object itself, it is neither renamed nor inserted again.
        if (newObj == obj) {
          continue;
        }
        renameCopy(newObj, copyNamePostfix);
        // The source's parent must be a Composite, because the copy is added next to the original
        // in that same parent.
        final Composite<?> parent = (Composite<?>)md.hierarchy.getParent(obj);
        // The delete undo entry is recorded before the add, so undo removes the inserted copy.
        Undo.insertUndoEntry_delete(md, parent, newObj);
        parent.add((ICompElement)newObj);
        copiedObjs.add(newObj);
      }
      // Iterates the originals and rewrites references held by their copies. Running after every
      // source is copied ensures references between copied objects all resolve.
      fixRefs(srcObjs, copyMap);

      for (final EgressRoom newRoom : MerlinUtil.flatten(copiedObjs, EgressRoom.class)) {
        // Each copied room gets a new random color.
        newRoom.setColor(theUtil.newRandomColor());
      }

      // Thick copied doors become temporary subtractor rooms, as in transform. Thin doors were
      // already handled by the boundary pass above.
      for (final EgressDoor newDoor : MerlinUtil.flatten(copiedObjs, EgressDoor.class)) {
        if (!newDoor.isThin()) {
          tempRooms.add(new EgressRoom("", newDoor.getDoorGeom().asModel()));
        }
      }
    }

    // For copy m, the subtractor set covers copies m through the last. Example with three copies:
    // m=0 uses copies 0, 1 and 2; m=1 uses 1 and 2; m=2 uses only 2. The copied rooms themselves
    // are queued for cleanup and also act as subtractors.
    for (int m = 0; m < newObjs.size(); ++m) {
      final List<IMerlinObj> xformedObjs = new ArrayList<>(newObjs.get(m));
      final List<IMerlinObj> subtractors = new ArrayList<>(tempSubtractors.get(m));
      for (int n = m + 1; n < newObjs.size(); ++n) {
        xformedObjs.addAll(newObjs.get(n));
        subtractors.addAll(tempSubtractors.get(n));
      }
      final Collection<EgressRoom> newXformedRooms = MerlinUtil.flatten(xformedObjs, EgressRoom.class);
      newXformedRooms.forEach(toClean::add);
      subtractors.addAll(xformedObjs);
      SubtractAction.subtract(app, md, sopts, toClean::add, MerlinUtil.flatten(subtractors, EgressRoom.class));
    }

    // Topology is rebuilt before cleanup. The cleanup predicate is built from every new egress
    // component across all copies.
    md.updateTopology();
    final IdentityHashSet<IEgressComp> allNewObjs = newObjs.stream().flatMap((list) -> MerlinUtil.flatten(list, IEgressComp.class).stream()).collect(Collectors.toCollection(IdentityHashSet::new));
    final Predicate<? super IEgressComp> usingFilter = Filters.reject(allNewObjs);
    toClean.forEach((room) -> room.cleanupModel(usingFilter));

    // Sortable components from all copies are collected first, so one floor update covers every
    // copy.
    final List<IEgressComp> sortableComps = new ArrayList<>();
    for (final List<IMerlinObj> xformedObjs : newObjs) {
      sortableComps.addAll(FloorSortActions.getSortableObjs(md, xformedObjs));
    }
    FloorSortActions.updateComponentFloors(md, sortableComps);

    // The selection is replaced by the new copies. Only copies that still have a parent are
    // selected.
    md.selection.clear();
    for (final List<IMerlinObj> xformedObjs : newObjs) {
      for (final IMerlinObj obj : xformedObjs) {
        if (md.hierarchy.getParent(obj) != null) {
          md.selection.select(obj);
        }
      }
    }

    return newObjs;
  }

  /**
   * Returns a bit set in which bit 1 means no transform contains a scaling step, checked with
   * findTransformLastToFirst and SCALING_FILTER. Example: a translation plus a scaling gives 0. An
   * empty collection gives 1, because allMatch is true on no elements.
   */
  public static int getSubtractOptions(final Collection<? extends TransformInfo> xforms) {
    int sopts = 0;
    final boolean noScaling = xforms.stream().map((ti) -> ti.xform).allMatch((xform) -> TransformUtil.findTransformLastToFirst(xform, TransformUtil.SCALING_FILTER) == null);
    if (noScaling) {
      // subtract option flag set only when no transform scales
      sopts |= 1;
    }
    return sopts;
  }

  /**
   * Appends the postfix to every INamed object, so "Room A" becomes "Room A_1". It recurses into
   * children only for objects that are not Composite, so members of a copied composite keep their
   * names.
   */
  private static void renameCopy(final IMerlinObj newObj, final String copyNamePostfix) {
    if (newObj instanceof INamed) {
      final String newName = ((INamed)newObj).getName() + copyNamePostfix;
      ((INamed)newObj).setName(newName);
    }
    if (!(newObj instanceof Composite)) {
      for (final IMerlinObj child : newObj.getChildren()) {
        renameCopy(child, copyNamePostfix);
      }
    }
  }

  /**
   * Dispatches on type, and the special cases for Elevator, QueuePath and QueuePathNode are tested
   * before the general Composite branch. Composite clones are cleared and refilled with
   * recursively copied members, so they share no members with the original. Geometry sources are
   * moved only when xformFilter accepts the original. Other objects are cloned without moving.
   * Every original is recorded in copyMap. Any throwable, including checked ones from clone, is
   * passed on through sneakyRethrow.
   */
  private static IMerlinObj copy(final MerlinData md, final Map<IMerlinObj, IMerlinObj> copyMap, final TransformInfo ti, final Predicate<IMerlinObj> xformFilter, final IMerlinObj obj) {
    try {
      final IMerlinObj copiedObj;
      if (obj instanceof Elevator) {
        copiedObj = copyElevator((Elevator)obj, ti, copyMap);
      } else if (obj instanceof QueuePath) {
        copiedObj = copyQueuePath(md, (QueuePath)obj, ti, copyMap);
      } else if (obj instanceof QueuePathNode) {
        copiedObj = copyQueuePathNode(md, (QueuePathNode)obj, ti);
      } else if (obj instanceof Composite<?> group) {
        final Composite<?> newGroup = group.clone();
        newGroup.clear();
        for (final ICompElement child : group.getMembers()) {
          newGroup.add((ICompElement)copy(md, copyMap, ti, xformFilter, child));
        }
        copiedObj = newGroup;
      } else if (obj instanceof IMerlinGeomSrc) {
        final IMerlinGeomSrc newObj = (IMerlinGeomSrc)((IMerlinGeomSrc)obj).clone();
        if (xformFilter.test(obj)) {
          newObj.transform(ti);
        }
        copiedObj = (IMerlinObj)newObj;
      } else {
        copiedObj = (IMerlinObj)obj.clone();
      }
      copyMap.put(obj, copiedObj);
      return copiedObj;
    } catch (final Throwable thrown) {
      throw sneakyRethrow(thrown);
    }
  }

  /**
   * Moves the cloned node's geometry and, when the result is a point, looks for a room along a
   * vertical probe 0.000001 above and below it. A found room supplies the room and its face
   * normal. Otherwise the node is placed with no room and a +Z normal.
   */
  private static QueuePathNode copyQueuePathNode(final MerlinData md, final QueuePathNode originalNode, final TransformInfo ti) {
    final QueuePathNode copiedNode = originalNode.clone();
    final IGeomNode xFormGeom = copiedNode.getGeom().transform(ti);
    if ((xFormGeom.getLocalGeom() instanceof Point)) {
      final Point3d pointLoc = ((Point)xFormGeom.getLocalGeom()).loc;
      final GeomUtil.FindResult roomInfo = GeomUtil.findRoom(md, new Point3d(pointLoc.x, pointLoc.y, pointLoc.z + 0.000001), new Point3d(pointLoc.x, pointLoc.y, pointLoc.z - 0.000001), 1);
      if (roomInfo != null) {
        copiedNode.setLocation(roomInfo.room, roomInfo.faceNormal, pointLoc);
      } else {
        copiedNode.setLocation(null, GeomConstants.VEC3D_ZPOS, pointLoc);
      }
    }
    return copiedNode;
  }

  /**
   * Clears the cloned path and refills it with newly placed node copies, each recorded in copyMap.
   * copy then records the path itself.
   */
  private static QueuePath copyQueuePath(final MerlinData md, final QueuePath obj, final TransformInfo ti, final Map<IMerlinObj, IMerlinObj> copyMap) {
    final QueuePath copiedPath = obj.clone();
    copiedPath.clear();
    for (final QueuePathNode originalNode : obj.getMembers(QueuePathNode.class)) {
      final QueuePathNode copiedNode = copyQueuePathNode(md, originalNode, ti);
      copyMap.put(originalNode, copiedNode);
      copiedPath.add(copiedNode);
    }
    return copiedPath;
  }

  /**
   * Clones each elevator room with copyMap, then transforms the clone and its elevator doors. The
   * old-to-new room map is used to carry over each room's level data and to remap the discharge
   * room, the initial room and the level priority. A room not among the elevator's members maps to
   * null.
   */
  private static Elevator copyElevator(final Elevator obj, final TransformInfo ti, final Map<IMerlinObj, IMerlinObj> copyMap) {
    final Elevator newElevator = obj.clone();
    final Map<ElevatorRoom, ElevatorRoom> roomClones = new LinkedIdentityHashMap<>();
    for (final ElevatorRoom er : obj.getMembers(ElevatorRoom.class)) {
      final ElevatorRoom clone = er.clone(true, true, copyMap);
      clone.transform(ti);
      for (final ElevatorDoor door : MerlinUtil.filter(clone.getDoors(), ElevatorDoor.class)) {
        door.transform(ti);
      }
      roomClones.put(er, clone);
      copyMap.put(er, clone);
      newElevator.add(clone);
      newElevator.setLevelData(clone, obj.getLevelData(er));
    }
    newElevator.setDischargeRoom(roomClones.get(obj.getDischargeRoom()));
    newElevator.setInitRoom(roomClones.get(obj.getInitRoom()));
    if (!obj.getLevelPriority().isEmpty()) {
      final List<ElevatorRoom> oldPriority = obj.getLevelPriority();
      final List<ElevatorRoom> newPriority = new ArrayList<>(oldPriority.size());
      for (final ElevatorRoom er : oldPriority) {
        newPriority.add(roomClones.get(er));
      }
      newElevator.setLevelPriority(newPriority);
    }
    return newElevator;
  }

  /**
   * Finds the Behaviors that the copied objects reference in the active scenario and keeps those
   * that getCopyBehavior ties to the copy. For each kept behavior, its geometry actions outside
   * the copy are excluded from moving. Its deep members are removed from copyObjs and the behavior
   * itself is added, so it is cloned once as a whole. The returned predicate rejects the excluded
   * actions and is used as copy's transform filter.
   */
  private static Predicate<IMerlinObj> modifyCopyObjs(final MerlinData md, final Set<IMerlinObj> copyObjs) {
    final Set<IMerlinObj> excludeObjs = new IdentityHashSet<>();
    final Set<Behavior> behaviorsInUse = new LinkedIdentityHashSet<>();
    Dependencies.getObjReferences(md, MerlinDepSnapshot.ACTIVE_SCENARIO, copyObjs, Behavior.class, Predicates.alwaysTrue(), (src, link, target) -> behaviorsInUse.add((Behavior)target));

    if (!behaviorsInUse.isEmpty()) {
      final Set<IMerlinObj> flattened = new LinkedIdentityHashSet<>(MerlinUtil.flatten(copyObjs, IMerlinObj.class));

      // The iterator's remove drops behaviors that need no copy, without breaking the loop.
      for (final Iterator<Behavior> bit = behaviorsInUse.iterator(); bit.hasNext();) {
        final Behavior behavior = bit.next();
        if (getCopyBehavior(behavior, flattened)) {
          getExcludeCopyObjs(behavior, flattened, excludeObjs);
        } else {
          bit.remove();
        }
      }
      for (final Behavior behavior : behaviorsInUse) {
        copyObjs.removeAll(behavior.getDeepMembers(IMerlinObj.class));
      }
      copyObjs.addAll(behaviorsInUse);
    }

    return Filters.reject(excludeObjs);
  }

  /**
   * A behavior needs copying if it is itself being copied, or if any deep action targets a copied
   * elevator, room, occupant target or exit, or is itself a copied geometry source.
   */
  private static boolean getCopyBehavior(final Behavior behavior, final Set<? extends IMerlinObj> flattenedCopyObjs) {
    if (flattenedCopyObjs.contains(behavior)) {
      return true;
    }
    for (final IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class)) {
      if (action instanceof final GotoElevators gotoElevators) {
        for (final Elevator el : gotoElevators.getElevators()) {
          if (flattenedCopyObjs.contains(el)) {
            return true;
          }
        }
      } else if (action instanceof final GotoRooms gotoRooms) {
        for (final IEgressOccupiable room : gotoRooms.getRooms()) {
          if (flattenedCopyObjs.contains(room)) {
            return true;
          }
        }
      } else if (action instanceof final GotoOccTarget gotoOccTarget) {
        for (final OccTarget target : gotoOccTarget.get(GotoOccTarget.PROP_TARGETS)) {
          if (flattenedCopyObjs.contains(target)) {
            return true;
          }
        }
      } else if (action instanceof final GotoExits gotoExits) {
        for (final EgressDoor exit : gotoExits.get(GotoExits.PROP_EXITS)) {
          if (flattenedCopyObjs.contains(exit)) {
            return true;
          }
        }
      } else if (action instanceof final IMerlinGeomSrc geomSrc && flattenedCopyObjs.contains(geomSrc)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Adds every geometry-source action of the behavior that is not being copied, so its clone keeps
   * the original position.
   */
  private static void getExcludeCopyObjs(final Behavior behavior, final Set<? extends IMerlinObj> flattenedCopyObjs, final Set<IMerlinObj> excludeCopyObjs) {
    for (final IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class)) {
      if (action instanceof final IMerlinGeomSrc geomSrc && !flattenedCopyObjs.contains(geomSrc)) {
        excludeCopyObjs.add(action);
      }
    }
  }

  /**
   * For each original, flattened, it looks up the copy and repairs the agent, behavior or
   * occupant-source references that the copy holds. Originals without a copy are skipped.
   */
  private static void fixRefs(final Collection<? extends IMerlinObj> copyObjs, final Map<IMerlinObj, IMerlinObj> copyMap) {
    for (IMerlinObj obj : MerlinUtil.flatten(copyObjs, IMerlinObj.class)) {
      obj = copyMap.get(obj);
      if (obj == null) {
        continue;
      }

      if (obj instanceof EgressAgent) {
        fixRefs(copyMap, (EgressAgent)obj);
      } else if (obj instanceof Behavior) {
        fixRefs(copyMap, (Behavior)obj);
      } else if (obj instanceof OccSourceObj) {
        fixRefs(copyMap, (OccSourceObj)obj);
      }
    }
  }

  /**
   * The component is replaced only when its copy is an IEgressComp. The behavior distribution map
   * is created only at the first copied key and keeps each weight. Example: {B1:0.7, B2:0.3} with
   * B1 copied to B1c becomes {B2:0.3, B1c:0.7}. If no key was copied, the urn is left untouched.
   */
  private static void fixRefs(final Map<IMerlinObj, IMerlinObj> copyMap, final OccSourceObj os) {
    final IEgressComp comp = os.getComponent();
    if (comp != null) {
      final IMerlinObj copy = copyMap.get(comp);
      if (copy instanceof IEgressComp) {
        os.set(OccSourceObj.PROP_COMPONENT, (IEgressComp)copy);
      }
    }

    final IUrn<Behavior> behaviors = os.get(OccSourceObj.PROP_BEHAVIOR_DIST);
    Map<Behavior, Double> dist = behaviors.getWeights();
    Map<Behavior, Double> newDist = null;
    for (final Entry<Behavior, Double> entry : dist.entrySet()) {
      final IMerlinObj copy = copyMap.get(entry.getKey());
      if (copy instanceof Behavior) {
        if (newDist == null) {
          newDist = new LinkedIdentityHashMap<>(dist);
        }
        newDist.remove(entry.getKey());
        newDist.put((Behavior)copy, entry.getValue());
      }
    }
    if (newDist != null) {
      os.set(OccSourceObj.PROP_BEHAVIOR_DIST, UrnUtil.newUrn(newDist));
    }
  }

  /**
   * The agent is pointed at its behavior's copy only when that copy exists and is a Behavior.
   */
  private static void fixRefs(final Map<IMerlinObj, IMerlinObj> copyMap, final EgressAgent agent) {
    final IMerlinObj cbehavior = copyMap.get(agent.getBehavior());
    if (cbehavior instanceof Behavior) {
      agent.setBehavior((Behavior)cbehavior);
    }
  }

  /**
   * GotoExits is tested on its own, outside the else-if chain that handles elevators, rooms and
   * occupant targets. Each target set is passed through fixSetRefs and written back.
   */
  private static void fixRefs(final Map<IMerlinObj, IMerlinObj> copyMap, final Behavior behavior) {
    for (final IBehaviorAction action : behavior.getDeepMembers(IBehaviorAction.class)) {
      if (action instanceof final GotoExits gotoExits) {
        final Set<EgressDoor> oldExits = gotoExits.get(GotoExits.PROP_EXITS);
        final Set<EgressDoor> newExits = fixSetRefs(copyMap, oldExits, EgressDoor.class);
        gotoExits.set(GotoExits.PROP_EXITS, newExits);
      }
      if (action instanceof final GotoElevators gotoElevators) {
        final Set<Elevator> oldElevators = gotoElevators.getElevators();
        final Set<Elevator> newElevators = fixSetRefs(copyMap, oldElevators, Elevator.class);
        gotoElevators.setElevators(newElevators);
      } else if (action instanceof final GotoRooms gotoRooms) {
        final Set<IEgressOccupiable> oldRooms = gotoRooms.getRooms();
        final Set<IEgressOccupiable> newRooms = fixSetRefs(copyMap, oldRooms, IEgressOccupiable.class);
        gotoRooms.setRooms(newRooms);
      } else if (action instanceof final GotoOccTarget gotoOccTarget) {
          final Set<OccTarget> oldObjs = gotoOccTarget.get(GotoOccTarget.PROP_TARGETS);
          final Set<OccTarget> newObjs = fixSetRefs(copyMap, oldObjs, OccTarget.class);
          gotoOccTarget.set(GotoOccTarget.PROP_TARGETS, newObjs);
      }
    }
  }

  /**
   * Returns oldSet itself when none of its members was copied. Otherwise it builds a new ordered
   * identity set in which each member with a copy of type T is replaced by that copy and every
   * other member is kept.
   */
  private static <T> Set<T> fixSetRefs(final Map<IMerlinObj, IMerlinObj> copyMap, final Set<T> oldSet, final Class<T> type) {
    if (containsAny(copyMap.keySet(), oldSet)) {
      final Set<T> newSet = new LinkedIdentityHashSet<>(oldSet.size());
      for (T obj : oldSet) {
        final IMerlinObj newObj = copyMap.get(obj);
        if (type.isInstance(newObj)) {
          obj = type.cast(newObj);
        }
        newSet.add(obj);
      }
      return newSet;
    } else {
      return oldSet;
    }
  }

  /**
   * Returns false at once when the map has no copied keys. Otherwise it stops at the first test
   * object found.
   */
  private static <T> boolean containsAny(final Set<T> coll, final Collection<?> testObjs) {
    if (coll.isEmpty()) {
      return false;
    }
    for (final Object obj : testObjs) {
      if (coll.contains(obj)) {
        return true;
      }
    }
    return false;
  }

  // rethrows any throwable unchecked, so checked exceptions from clone() pass through unchanged
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException sneakyRethrow(final Throwable thrown) throws T {
    // The cast to T is erased at runtime, so the original throwable is thrown unchanged. The
    // RuntimeException return type only lets callers write "throw sneakyRethrow(...)" so the
    // compiler treats the call as ending the method.
    throw (T)thrown;
  }
}

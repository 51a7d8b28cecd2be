/*
 * Holds the inputs for placing a new egress door, namely one or two picked points, size limits and
 * an exit flag, and looks up a matching door through EgressDoor.findDoor. Each setter updates its
 * field under the property lock, clears the cached search and fires a change flag. getSearchResult
 * reruns the search only after such a change, so a failed search is cached as well. addDoor
 * inserts the found door as one undo step, carving a thick door out of the room it sits in, then
 * advances the door name generator.
 */
package merlin.builders;

import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SubtractAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.IEgressObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressDoor.SearchResult;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;
import thunderheadeng.util.stat.ICurve;

public class DoorBuilder extends MerlinProps implements IDimensionLabelSrc {

   private final MerlinData d_data;
   private UnitPoint3D d_p1;
   private UnitPoint3D d_p2;
   private UnitDouble d_minWidth;
   private UnitDouble d_maxWidth;
   private UnitDouble d_maxDepth;
   private UnitDouble d_maxEdgeAngle;
   private boolean d_forceAsExit;

   /**
    * A separate flag is needed because a null d_doorSearch can also be a cached failed search.
    */
   private boolean d_doorSearchDirty;
   private SearchResult d_doorSearch;

   public DoorBuilder(MerlinData data) {
      d_data = data;
      d_p1 = new UnitPoint3D(0, 0, 0, SI.METER);
      d_p2 = null;
      // The default minimum width is the maximum of the default occupant diameter curve, in
      // inches.
      d_minWidth = new UnitDouble(((ICurve) OccProfile.PROP_DIAMETER.defVal).getMax().getValue(NonSI.INCH), NonSI.INCH);
      d_maxWidth = new UnitDouble(32, NonSI.INCH);
      d_maxDepth = new UnitDouble(10, NonSI.INCH);
      d_maxEdgeAngle = EgressDoor.DEF_MAX_EDGE_ANGLE;
      d_forceAsExit = false;

      d_doorSearchDirty = true;
      d_doorSearch = null;
   }

   public UnitDouble getMinWidth() {
      return d_minWidth;
   }

   public void setMinWidth(UnitDouble minWidth) {
      if (!lock()) {
         return;
      }
      d_minWidth = minWidth;
      markSearchDirty();
      firePropChanged(WIDTH_CHANGED);
      release();
   }

   public UnitDouble getMaxWidth() { return d_maxWidth; }

   public void setMaxWidth(UnitDouble maxWidth) {
      if (!lock()) {
         return;
      }
      d_maxWidth = maxWidth;
      markSearchDirty();
      firePropChanged(WIDTH_CHANGED);
      release();
   }

   public UnitDouble getMaxDepth() {
      return d_maxDepth;
   }

   public void setMaxDepth(UnitDouble maxDepth) {
      if (!lock()) {
         return;
      }
      d_maxDepth = maxDepth;
      markSearchDirty();
      firePropChanged(DEPTH_CHANGED);
      release();
   }

   public boolean isForceAsExit() {
      return d_forceAsExit;
   }

   public void setForceAsExit(boolean forceAsExit) {
      if (!lock()) {
         return;
      }
      d_forceAsExit = forceAsExit;
      markSearchDirty();
      firePropChanged(FORCEEXIT_CHANGED);
      release();
   }

   public UnitPoint3D getP1() {
      return d_p1;
   }

   public void setP1(UnitPoint3D pt) {
      if (!lock()) {
         return;
      }
      d_p1 = pt;
      markSearchDirty();
      firePropChanged(LOC_CHANGED);
      release();
   }

   public UnitPoint3D getP2() {
      return d_p2;
   }

   public void setP2(UnitPoint3D pt) {
      if (!lock()) {
         return;
      }
      d_p2 = pt;
      markSearchDirty();
      firePropChanged(LOC_CHANGED);
      release();
   }

   private void markSearchDirty() {
      d_doorSearchDirty = true;
      d_doorSearch = null;
   }

   /**
    * With one point, the search looks near p1 using the width and depth limits. With two points,
    * the door spans p1 to p2, and half their distance is the last distance argument, e.g. points
    * 40 inches apart pass 20 inches. Both searches use the generator's current name.
    */
   public SearchResult getSearchResult() {
      if (d_doorSearchDirty) {
         if (d_p2 == null) {
            d_doorSearch = EgressDoor.findDoor(d_data, d_p1.getPoint3dValue(Geometry.LENGTH_UNIT),
               d_data.doorNameGen.getCurrentName(),
               d_forceAsExit,
               d_minWidth.getValue(Geometry.LENGTH_UNIT),
               d_maxWidth.getValue(Geometry.LENGTH_UNIT), 0.0,
               d_maxDepth.getValue(Geometry.LENGTH_UNIT),
               d_maxEdgeAngle.getValue(SI.RADIAN), 0);
         } else {
            Point3d p1 = d_p1.getPoint3dValue(Geometry.LENGTH_UNIT);
            Point3d p2 = d_p2.getPoint3dValue(Geometry.LENGTH_UNIT);
            d_doorSearch = EgressDoor.findDoor(d_data, p1,
               p2,
               d_data.doorNameGen.getCurrentName(),
               d_forceAsExit,
               d_maxEdgeAngle.getValue(SI.RADIAN),
               p1.distance(p2)*0.5,
               0);
         }
         // Cleared only after the search, so a null result is not searched again until an input
         // changes.
         d_doorSearchDirty = false;
      }
      return d_doorSearch;
   }

   public boolean isValidDoor() {
      return getSearchResult() != null;
   }

   /**
    * Does nothing when no door is found; the op captures the result found at call time.
    */
   public void addDoor(Component c) {
      final SearchResult searchResult = getSearchResult();
      if (searchResult != null) {
         AMerlinOp op = new AMerlinOp() {
            @Override
            public void run(MerlinApp app, MerlinData md) {
               try (WriteLock lock = md.lockWrite()) {
                  Undo.begin(Intl.intl("New Door"));
                  Undo.insertUndoEntry_restoreSelection(md);
                  List<EgressRoom> toClean = new ArrayList<>();
                  addDoorToModel(md, searchResult, toClean::add);
                  // Advances the name for the next door, and markSearchDirty drops the result
                  // whose door is now in the model.
                  d_data.doorNameGen.nextName();
                  markSearchDirty();
                  // Rooms gathered during the subtraction are cleaned up only after the door has
                  // been added.
                  EgressRoom.cleanup(md, toClean);
                  Undo.end(md);
               }
            }
         };
         UIHook.run(c, "DoorBuilder.addDoor", op, 4);
      }
   }

   /**
    * Wraps the door's geometry as an unnamed room so it can be subtracted from the model.
    */
   private static EgressRoom toRoom(EgressDoor door) {
      Model model = door.getDoorGeom().asModel();
   
      return new EgressRoom("", model);
   }

   private static void addDoorToModel(MerlinData data, SearchResult searchResult, Consumer<? super EgressRoom> toClean) {
      // a thick door inside a single room is carved out of that room
      if (!searchResult.door.isThin() && searchResult.door.getRoom1() == searchResult.door.getRoom2()) {
         // Iterates over a copy so that disconnecting cannot disturb the loop; the door is
         // detached before its footprint is cut from the room.
         for (IEgressObj obj : new ArrayList<>(searchResult.door.getConnections())) {
            searchResult.door.disconnectFrom(obj);
         }
      
         EgressRoom subRoom = toRoom(searchResult.door);
         SubtractAction.subtract(MerlinApp.getApp(), data, 0,
            toClean, subRoom);
      }
      // Thin doors and doors between two different rooms are added without any subtraction.
      NewCompUtil.addEgressComp(data, new IEgressComp[]{searchResult.door});
   }

   /**
    * One label per boundary edge, with the last edge closing back to the first point, so four
    * corners give four labels; returns nothing without a found door.
    */
   @Override
   public List<Pair<Point3d, Double>> getDimensions() {
      SearchResult doorSearch = getSearchResult();
      if (doorSearch == null || doorSearch.door == null) {
         return Collections.emptyList();
      }

      EgressDoor door = doorSearch.door;
      Point3d[] bounds = door.getBoundary();
      ArrayList<Pair<Point3d, Double>> dimensions = new ArrayList<>(bounds.length);
      for (int i = 0; i < bounds.length; ++i) {
         Point3d start = bounds[i];
         Point3d end = bounds[(i + 1 < bounds.length) ? i + 1 : 0];
         dimensions.add(Util3D.getMidpointAndDist(start, end));
      }
      return dimensions;
   }


   public static final Object NAME_CHANGED = "DoorBuilder.NAME_CHANGED";
   /**
    * Fired by both setP1 and setP2.
    */
   public static final Object LOC_CHANGED = "DoorBuilder.CENTER_CHANGED";
   public static final Object WIDTH_CHANGED = "DoorBuilder.WIDTH_CHANGED";
   public static final Object DEPTH_CHANGED = "DoorBuilder.DEPTH_CHANGED";
   public static final Object FORCEEXIT_CHANGED = "DoorBuilder.FORCEEXIT_CHANGED";
}

/*
 * Collects picked points and settings for a new egress corridor, searches the model for matching
 * corridor geometry, and adds the result to the model as an undoable operation. Each setter
 * updates its input under the property lock, drops the cached corridor through markDirty, and
 * fires a change flag. build() reruns the CorridorUtil search only while no corridor is cached. In
 * ONE_POINT mode the search reads slots 0 and 1; in TWO_POINT mode it reads slots 0 and 2, with
 * slot 1 as an optional middle point. finish() builds, names and inserts the corridor, then resets
 * the inputs and fires COMPLETED.
 */
package merlin.builders;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.builders.CorridorUtil.IBoundaryGen;
import merlin.builders.CorridorUtil.ITermCriteria;
import merlin.builders.CorridorUtil.SearchResult;
import merlin.builders.CorridorUtil.SlopedBoundaryGen;
import merlin.data.MerlinData;
import merlin.data.MerlinData.WriteLock;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.scene3d.text.IDimensionLabelSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Pair;

/**
 * Subclasses supply the undo action name and the naming scheme. They may also override
 * getBoundaryGen and build(geom, room1, room2) to change the search boundary and the corridor
 * object that is created.
 */
public abstract class CorridorBuilder extends MerlinProps implements IDimensionLabelSrc {

   public static enum Mode {ONE_POINT, TWO_POINT}

   protected final MerlinData d_data;
   public final Mode d_mode;

   private UnitDouble d_width;
   private UnitDouble d_door1Width;
   private UnitDouble d_door2Width;
   private UnitDouble d_maxEdgeAngle;
   /**
    * Index of the next point slot to fill; commitLastPoint advances it and wraps after the last
    * slot, so it cycles 0, 1, 2, 0.
    */
   private int d_pointIx;
   /**
    * Three slots in both modes, but ONE_POINT only ever reads slots 0 and 1.
    */
   private Point3d[] d_points;

   /**
    * Null means either no search yet or the last search found nothing, so build() repeats the
    * search on every call while it stays null.
    */
   protected EgressCorridor d_corr = null;
   private CorridorUtil.ITermCriteria d_termCriteria;

   public CorridorBuilder(MerlinData data, Mode mode, ITermCriteria defCriteria) {
      d_data = data;
      d_mode = mode;
      d_width = new UnitDouble(48.0, NonSI.INCH);
      d_maxEdgeAngle = CorridorUtil.DEF_MAX_EDGE_ANGLE;
      d_door1Width = d_door2Width = EgressCorridor.DOOR_STAIR_WIDTH;
      d_pointIx = 0;
      d_points = new Point3d[3];
      d_termCriteria = defCriteria;
   }

   /**
    * Only the one-point search uses this generator.
    */
   protected IBoundaryGen getBoundaryGen() {
      return new SlopedBoundaryGen(0.0);
   }

   protected EgressCorridor build(EgressCorridor.CorridorGeom geom, IEgressOccupiable room1,
      IEgressOccupiable room2) {
      return new EgressCorridor(Intl.intl("Corridor"),
         room1, room2, geom);
   }

   protected abstract String getActionName();

   protected abstract String generateNextName(MerlinData data);

   public Mode getMode() {
      return d_mode;
   }

   /**
    * Returns the cached corridor, or runs the mode's search and wraps its geometry and rooms in a
    * new corridor; null when the points are incomplete or no corridor fits.
    */
   public EgressCorridor build() {
      if (d_corr == null) {
         SearchResult search;
         if (d_mode == Mode.ONE_POINT) {
            search = findOnePoint();
         } else {
            search = findTwoPoint();
         }
         if (search == null) {
            d_corr = null;
         } else {
            d_corr =
               build(search.geom, search.room1, search.room2);

            // The builder's door widths are copied onto each newly built corridor, so a door width
            // change needs markDirty before it shows up.
            d_corr.getDoor1().setWidth(d_door1Width);
            d_corr.getDoor2().setWidth(d_door2Width);
         }
      }
      return d_corr;
   }

   private SearchResult findOnePoint() {
      // With only point 0, the corridor grows from that point at the current width; with points 0
      // and 1, those two points define the start and the width is not passed.
      if (d_points[0] == null || d_points[1] == null) {
         if (d_points[0] != null) {
            return CorridorUtil.findCorr(d_data, d_points[0], d_width, 1e-06,
               d_termCriteria, getBoundaryGen(),
               0);
         }
         return null;
      }
      return CorridorUtil
         .findCorr(d_data, d_points[0], d_points[1], 1e-06, d_termCriteria,
            getBoundaryGen(),
            0);
   }

   private SearchResult findTwoPoint() {
      if (d_points[0] == null || d_points[2] == null) {
         return null;
      }
      // only accept corridors with a four-sided boundary
      Predicate<SearchResult> corrTest = r -> r.geom.boundary.length == 4;
      // Without a middle point, the corridor runs from point 0 to point 2 at the set width; with
      // one, the three points define it and the width is not passed.
      if (d_points[1] == null) {
         return CorridorUtil
            .findCorr(d_data, d_points[0], d_points[2], d_width, d_maxEdgeAngle.getValue(SI.RADIAN),
               1e-06, true,
               0, corrTest);
      } else {
         return CorridorUtil
            .findCorr(d_data, d_points[0], d_points[1], d_points[2], d_maxEdgeAngle.getValue(SI.RADIAN),
               1e-06, true,
                  0,
                  corrTest);
      }
   }

   /**
    * For a built corridor, labels boundary edges 0-1 and 2-3. Otherwise it labels only the start
    * segment, taken from points 0 and 1 or derived from point 0 and the width, or returns nothing.
    */
   @Override
   public List<Pair<Point3d, Double>> getDimensions() {
      build();
      if (d_corr != null) {
         Point3d[] boundary = d_corr.getBoundary();
         return List.of(Util3D.getMidpointAndDist(boundary[0], boundary[1]),
            Util3D.getMidpointAndDist(boundary[2], boundary[3]));
      }

      Point3d[] points;
      if (getPoint(1) != null) {
         points = getStartPoints3();
      } else {
         points = getStartPoints2();
      }

      if (points == null) {
         return Collections.emptyList();
      }

      return List.of(Util3D.getMidpointAndDist(points[0], points[1]));
   }

   /**
    * Only TWO_POINT mode clears its points and step; ONE_POINT keeps its points and just drops the
    * cached corridor.
    */
   private void reset() {
      if (d_mode == Mode.TWO_POINT) {
         d_pointIx = 0;
         Arrays.fill(d_points, null);
      }
      markDirty();
   }

   public int getCurrentStep() {
      return d_pointIx;
   }

   public void cancel() {
      reset();
      firePropChanged(CANCELLED);
   }

   private boolean isValidIndex(int index) {
      return (index >= 0 && d_mode == Mode.ONE_POINT && index <= 1) || (d_mode == Mode.TWO_POINT && index <= 2);
   }

   public Point3d getPoint(int index) {
      assert (isValidIndex(index));
      return d_points[index];
   }

   /**
    * Stores a copy of p, so later changes to the caller's point do not move the builder's input;
    * null clears the slot. If the lock cannot be taken, the call silently does nothing.
    */
   public void setPoint(int index, Point3d p, boolean commit) {
      if (!lock()) {
         return;
      }
      assert (isValidIndex(index));
      d_points[index] = (p == null) ? null : new Point3d(p);
      if (commit) {
         commitLastPoint();
      }
      markDirty();
      firePropChanged(POINT_SET);
      release();
   }

   /**
    * Counts modulo the slot count, so with three slots step 2 goes back to 0.
    */
   public void commitLastPoint() {
      d_pointIx = (d_pointIx + 1) % d_points.length;
   }

   protected void markDirty() {
      d_corr = null;
   }

   public boolean isValid() {
      return build() != null;
   }

   public UnitDouble getWidth() {
      return d_width;
   }

   /**
    * pause() and resume() bracket the width change together with any door clamping. The door
    * setters run after release() because each of them takes the lock itself.
    */
   public void setWidth(UnitDouble width) {
      if (!lock()) {
         return;
      }
      pause();
      d_width = width;
      markDirty();
      firePropChanged(WIDTH_CHANGED);
      release();
      // clamp door widths to the new corridor width
      if (d_door1Width != EgressCorridor.DOOR_STAIR_WIDTH && d_door1Width.compareTo(d_width.abs()) > 0) {
         setDoor1Width(d_width.abs());
      }
      if (d_door2Width != EgressCorridor.DOOR_STAIR_WIDTH && d_door2Width.compareTo(d_width.abs()) > 0) {
         setDoor2Width(d_width.abs());
      }
      resume();

   }

   public UnitDouble getDoor1Width() {
      return d_door1Width;
   }

   public void setDoor1Width(UnitDouble width) {
      // Any width other than the DOOR_STAIR_WIDTH constant is capped at the corridor's absolute
      // width; that constant passes through unchanged.
      if (width != EgressCorridor.DOOR_STAIR_WIDTH && width.compareTo(d_width.abs()) > 0) {
         width = d_width.abs();
      }
      setProperty(CorridorBuilder.class, "d_door1Width", width, true, DOOR1_WIDTH_CHANGED);
   }

   public UnitDouble getDoor2Width() {
      return d_door2Width;
   }

   public void setDoor2Width(UnitDouble width) {
      if (width != EgressCorridor.DOOR_STAIR_WIDTH && width.compareTo(d_width.abs()) > 0) {
         width = d_width.abs();
      }
      setProperty(CorridorBuilder.class, "d_door2Width", width, true, DOOR2_WIDTH_CHANGED);
   }

   /**
    * Writes the named field by reflection, so fieldName must match a field declared on clazz. If
    * the write fails, only a stack trace is printed, and the dirty mark and change event still
    * fire.
    */
   protected void setProperty(Class<? extends CorridorBuilder> clazz, String fieldName,
      Object value, boolean dirty, Object changeFlag) {
      if (!lock()) {
         return;
      }
      try {
         Field field = clazz.getDeclaredField(fieldName);
         boolean wasAccessible = field.isAccessible();
         field.setAccessible(true);
         field.set(this, value);
         field.setAccessible(wasAccessible);
      } catch (Exception e) {
         e.printStackTrace();
      }
      if (dirty) {
         markDirty();
      }
      firePropChanged(changeFlag);
      release();
   }

   /**
    * Does nothing when no corridor can be built. The op captures corr in a final local, so the
    * markDirty inside reset() does not change what the op inserts as a single undo step.
    */
   public void finish(Component parent) {
      final EgressCorridor corr = build();
      if (corr == null) {
         return;
      }
      corr.setName(generateNextName(d_data));
      AMerlinOp op = new AMerlinOp() {
         @Override
         public void run(MerlinApp app, MerlinData md) {
            try (WriteLock lock = md.lockWrite()) {
               Undo.begin(getActionName());
               Undo.insertUndoEntry_restoreSelection(md);
               NewCompUtil.addEgressComp(md, new IEgressComp[]{corr});
               Undo.end(md);
            }
         }
      };
      UIHook.run(parent, "CorridorBuilder.finish", op, 4);
      reset();
      resetShifts();
      firePropChanged(COMPLETED);
   }

   /**
    * Replaces a negative width with its absolute value through setWidth, so the change event and
    * door clamping still happen.
    */
   protected void resetShifts() {
      setWidth(getWidth().abs());
   }

   public ITermCriteria getTermCriteria() {
      return d_termCriteria;
   }

   public void setTermCriteria(ITermCriteria crit) {
      setProperty(CorridorBuilder.class, "d_termCriteria", crit, true, TERM_CRITERIA_CHANGED);
   }

   /**
    * True when points 0 and 1 yield at least one valid starting segment.
    */
   public boolean areStartPointsValid3() {
      if (d_points[0] == null || d_points[1] == null) {
         return false;
      }
      return !CorridorUtil.getValidStartingSegs(d_data, d_points[0], d_points[1],
            1e-06, 0).isEmpty();
   }

   public Point3d[] getStartPoints3() {
      if (d_points[0] == null || d_points[1] == null) {
         return null;
      }
      return new Point3d[]{d_points[0], d_points[1]};
   }

   public Point3d[] getStartPoints2() {
      if (d_points[0] == null) {
         return null;
      }
      // The width is converted to the geometry length unit before the start segment is derived
      // from point 0.
      return CorridorUtil.getBeginningPointsFromSide(d_data, d_points[0],
         getWidth().getValue(Geometry.LENGTH_UNIT), true, 0);
   }

   public static final Object NAME_CHANGED = "CorrBuilder.NAME_CHANGED";
   public static final Object COMPLETED = "CorrBuilder.COMPLETED";
   public static final Object CANCELLED = "CorrBuilder.CANCELLED";
   public static final Object WIDTH_CHANGED = "CorrBuilder.WIDTH_CHANGED";
   public static final Object DOOR1_WIDTH_CHANGED = "CorrBuilder.DOOR1_WIDTH_CHANGED";
   public static final Object DOOR2_WIDTH_CHANGED = "CorrBuilder.DOOR2_WIDTH_CHANGED";
   public static final Object POINT_SET = "CorrBuilder.POINT_SET";
   public static final Object TERM_CRITERIA_CHANGED = "CorrBuilder.TERM_CRITERIA_CHANGED";

   /**
    * Events that change the search inputs; the door width events also rebuild the corridor but
    * leave the search unchanged.
    */
   public static final Object[] VALIDITY_CHANGES =
      {WIDTH_CHANGED, POINT_SET, TERM_CRITERIA_CHANGED};
}

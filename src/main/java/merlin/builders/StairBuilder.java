package merlin.builders;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.builders.CorridorUtil.IBoundaryGen;
import merlin.builders.CorridorUtil.ITermCriteria;
import merlin.data.MerlinData;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressCorridor.CorridorGeom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;

import thunderheadeng.geometry.Util3D;

/**
 * Builds stairs. A stair grown from its first door (ONE_POINT) climbs by the default riser and
 * tread; one drawn between two doors (TWO_POINT) gets treads fitted to its rise and run, as near the
 * default riser as whole steps allow.
 */
public class StairBuilder extends CorridorBuilder {

   /**
    * The default riser and tread in model length units, read once when the class loads.
    */
   private static final double RISE = EgressStair.TREAD_RISE.defVal.getValue(Geometry.LENGTH_UNIT);
   private static final double RUN = EgressStair.TREAD_RUN.defVal.getValue(Geometry.LENGTH_UNIT);

   public StairBuilder(MerlinData data, Mode mode, ITermCriteria defCriteria) {
      super(data, mode, defCriteria);
   }

   @Override
   protected IBoundaryGen getBoundaryGen() {
      return new EgressStair.BoundaryGen(RISE, RUN);
   }

   @Override
   protected EgressCorridor build(CorridorGeom geom, IEgressOccupiable room1, IEgressOccupiable room2) {
      Point3d[] b = geom.boundary;
      double rise = RISE, run = RUN;
      // Only a four-corner boundary is refitted; any other boundary keeps the default riser and
      // tread.
      if (b.length == 4) {
         // Height is the larger rise of the two sides. Run is the horizontal distance between the
         // midpoints of the near edge (0,1) and the far edge (2,3).
         double height = Math.max(Math.abs(b[3].z - b[0].z), Math.abs(b[2].z - b[1].z));
         Point3d near = Util3D.getMidPoint(b[0], b[1]), far = Util3D.getMidPoint(b[2], b[3]);
         // At least one step, so a flat stair does not divide by zero. For example, with height
         // 1.0 and RISE 0.18, 5.56 rounds to 6 steps, giving a rise of 0.1667; a run of 3.0 then
         // gives 0.5 per tread.
         int steps = Math.max(1, (int) Math.round(height / RISE));
         rise = height / steps;
         run = Math.hypot(far.x - near.x, far.y - near.y) / steps;
      }
      return new EgressStair(Intl.intl("Stair"), room1, room2, new EgressStair.StairGeom(geom.edge1, geom.edge2,
         geom.door1Width, geom.door2Width, geom.dirVec, b, rise, run));
   }

   @Override
   protected String getActionName() {
      return Intl.intl("New Stair");
   }

   @Override
   protected String generateNextName(MerlinData data) {
      return data.stairNameGen.nextName();
   }
}

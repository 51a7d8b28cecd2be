package merlin.geom;

import common.geom.Trig;

import java.awt.Color;
import java.awt.geom.Arc2D;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Path2D;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Tuple3f;
import javax.vecmath.Vector2d;
import javax.vecmath.Vector3d;

import merlin.MerlinApp;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.Opacity;
import merlin.data.SimParams;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.RoomUtil;
import merlin.data.material.TexMappers;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.IParametric2D;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.PointInAABoxTest;
import thunderheadeng.geometry.RayAABoxTest;
import thunderheadeng.geometry.ShapeUtil;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util2D;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.manip.IHandle;
import thunderheadeng.geometry.manip.ManipException;
import thunderheadeng.geometry.nmt.AModelObj;
import thunderheadeng.geometry.nmt.Edge;
import thunderheadeng.geometry.nmt.EdgeUse;
import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.geometry.nmt.FaceLoop;
import thunderheadeng.geometry.nmt.Model;
import thunderheadeng.geometry.nmt.NmtUtil;
import thunderheadeng.geometry.nmt.Vertex;
import thunderheadeng.geometry.objs.GeomGroup;
import thunderheadeng.geometry.objs.ICurve;
import thunderheadeng.geometry.objs.IFace;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.IPlanarFace;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.IPrimitive;
import thunderheadeng.geometry.objs.LineSeg;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.Point;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.geometry.objs.ShapeGeom;
import thunderheadeng.geometry.objs.Triangle;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.elem.IPrimElements;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.scene3d.geom.PropsBuilder;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.GeomType;
import thunderheadeng.scene3d.picking.IIsectCollector;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.scene3d.picking.ISnapConstraint;
import thunderheadeng.scene3d.picking.IsectInfo;
import thunderheadeng.scene3d.picking.PlanarConstraint;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.ColorPool;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TriFunction;
import thunderheadeng.util.theUtil;

/**
 * Static utilities for merlin geometry.
 */
public class GeomUtil
{

   /**
    * Distance between two points.
    */
   public static double dist(Tuple3d a, Tuple3d b)
   {
      double dx = b.x - a.x;
      double dy = b.y - a.y;
      double dz = b.z - a.z;
      return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
   }

   /**
    * Distance between two points.
    */
   public static double dist(Tuple3f a, Tuple3f b)
   {
      double dx = b.x - a.x;
      double dy = b.y - a.y;
      double dz = b.z - a.z;
      return Math.sqrt((dx * dx) + (dy * dy) + (dz * dz));
   }

   /**
    * Determines if two points are identical (to a given tolerance).
    */
   public static boolean samePt(Tuple3d pt1, Tuple3d pt2, double tol)
   {
      return (dist(pt1, pt2) <= tol);
   }

   /**
    * Determines if two points are identical (to a given tolerance).
    */
   public static boolean samePt(Tuple3f pt1, Tuple3f pt2, double tol)
   {
      return (dist(pt1, pt2) <= tol);
   }

   /**
    * Returns a non-zero two-dimensional vector.
    */
   public static Vector2d randomVec(Random rand)
   {
      double x = 0, y = 0;
      // Retries until at least one component is non-zero so the direction can be used; each
      // component lies in [-0.5, 0.5).
      while ((x == 0) && (y == 0)) {
         x = rand.nextDouble() - 0.5;
         y = rand.nextDouble() - 0.5;
      }
      return new Vector2d(x, y);
   }

   /**
    * Finds a point that resides inside the given (nested) polygons.
    * 
    * @param poly
    *           The boundary segments of the nested polygons.
    * @param tol
    *           Tolerance for edge inclusion.
    * @return A point inside the polygons, the midpoint of the first boundary segment if none was found, or null if
    *         the list is empty.
    */
   public static Point2d findPointInPoly(List<? extends IParametric2D> poly, double tol)
   {
      if (poly.isEmpty()) return null;

      /**
       * Fire lines in random directions from the midpoint of the first boundary segment and return the middle of the
       * first non-degenerate interval that lies inside the polygons.
       */

      Point2d startPoint = poly.get(0).get(0.5); // a point on the polygon boundary
      // A fixed seed makes the chosen point repeatable for the same polygon; at most ten random
      // directions are tried before falling back to the boundary midpoint.
      Random rand = new Random(0L);
      for (int m = 0; m < 10; ++m) {
         Vector2d rvec = randomVec(rand);
         List<double[]> trimmed = Inter2D.trimLineToPoly(poly, startPoint, rvec, tol);
         for (double[] seg : trimmed) {
            // Intervals shorter than the tolerance are skipped because their midpoint would sit on
            // the boundary.
            if (theUtil.eq(seg[0], seg[1], tol)) continue; // discontinuity

            // found a segment
            double midt = (seg[0] + seg[1]) * 0.5;
            return Util2D.linePoint(startPoint, rvec, midt);
         }
      }

      return startPoint;
   }

   /**
    * Adds merlin-geometry to an existing model. The number of indices in each primitive determines the basic geometric
    * type.
    * 
    * @param model
    *           An model to be filled-in with the parameter geometry.
    * @param groupid
    *           The group id to be assigned to each model element.
    * @param mesh
    *           A mesh to pull geometry from, only primitive types 1 (lines), 2 (triangles) and 3 (quads) are supported.
    * @return True if the operation succeeds and all faces could be validly added to the model.
    */
   public static boolean addToModel(Model model, int groupid, Mesh mesh)
   {
      boolean result = true;

      switch (mesh.primtype) {
         case 1:
            // Every group of two indices is read as one line, three as a triangle and four as a
            // quad; an index count that is not a multiple of that size runs past the array.
            for (int m = 0; m < mesh.indices.length;) {
               Point3d p1 = mesh.vertices[mesh.indices[m++]];
               Point3d p2 = mesh.vertices[mesh.indices[m++]];
               model.addEdge(groupid, new LineSeg3D(p1, p2));
            }
            break;
         case 2:
            for (int m = 0; m < mesh.indices.length;) {
               Point3d p1 = mesh.vertices[mesh.indices[m++]];
               Point3d p2 = mesh.vertices[mesh.indices[m++]];
               Point3d p3 = mesh.vertices[mesh.indices[m++]];
               // The result is combined with &= so every face is still added after a failure,
               // while a single failure makes the whole call return false.
               result &= model.addPolygonFace(groupid, new Plane3d(true, p1, p2, p3), p1, p2, p3);
            }
            break;
         case 3:
            for (int m = 0; m < mesh.indices.length;) {
               Point3d p1 = mesh.vertices[mesh.indices[m++]];
               Point3d p2 = mesh.vertices[mesh.indices[m++]];
               Point3d p3 = mesh.vertices[mesh.indices[m++]];
               Point3d p4 = mesh.vertices[mesh.indices[m++]];
               result &= model.addPolygonFace(groupid, new Plane3d(true, p1, p2, p3, p4), p1, p2, p3, p4);
            }
            break;
         default:
            return false;
      }
      return result;
   }

   public static boolean addFaceToModel(Model model, int groupid, Plane3d plane, Collection<? extends IParametric3D> boundary)
   {
      return model.addFace(groupid, plane, boundary);
   }

   public static boolean addFaceToModel(IFace face, Model model, int groupid, double edgeError, double faceError)
   {
      return addFaceToModel(face, true, model, groupid, edgeError, faceError);
   }

   public static boolean addFaceToModel(IFace face, boolean ccw, Model model, int groupid, double edgeError, double faceError)
   {
      if (face instanceof Triangle) {
         Triangle tri = (Triangle) face;
         Plane3d plane = new Plane3d(ccw, tri.p1, tri.p2, tri.p3);
         if (ccw) {
            return model.addPolygonFace(groupid, plane, tri.p1, tri.p2, tri.p3);
         } else {
            return model.addPolygonFace(groupid, plane, tri.p3, tri.p2, tri.p1);
         }
      } else if (face instanceof IPlanarFace) {
         IPolygon poly = ((IPlanarFace) face).toPoly(edgeError);
         Plane3d plane = poly.getPlane(ccw);
         Point3d[][] loops = PolyUtil.getLoops(poly, false);

         List<LineSeg3D> curves = new ArrayList<LineSeg3D>();
         for (Point3d[] loop : loops) {
            // Empty loops are skipped since they give no boundary segments.
            if (loop.length == 0) continue;

            // boundary curves
            if (ccw) {
               for (int m = 0; m < loop.length; ++m) {
                  Point3d p1 = loop[m];
                  Point3d p2 = loop[(m + 1) % loop.length];
                  if (!p1.equals(p2)) { // skip zero-length segments
                     curves.add(new LineSeg3D(p1, p2));
                  }
               }
            } else {
               // For clockwise faces the loop is walked backwards starting with the closing
               // segment from the first point to the last, which reverses the boundary direction.
               Point3d p1 = loop[0];
               for (int m = loop.length - 1; m >= 0; --m) {
                  Point3d p2 = loop[m];
                  if (!p1.equals(p2)) { // skip zero-length segments
                     curves.add(new LineSeg3D(p1, p2));
                  }
                  p1 = p2;
               }
            }
         }
         return model.addFace(groupid, plane, curves);
      }

      boolean result = true;
      TriFunction<Point3d, Point3d, Point3d, Boolean> addTri;
      Pair<Mesh, Boolean> triResult = face.triangulate(faceError, ccw);
      Mesh triangles = triResult.v1;
      boolean tccw = triResult.v2;
      // The triangulation reports its own winding; when it is not counter-clockwise the vertices
      // are reversed so every added triangle ends up counter-clockwise.
      if (tccw) {
         addTri = (Point3d p1, Point3d p2, Point3d p3) -> {
            Plane3d plane = new Plane3d(true, p1, p2, p3);
            return model.addPolygonFace(groupid, plane, p1, p2, p3);
         };
      } else {
         addTri = (Point3d p1, Point3d p2, Point3d p3) -> {
            Plane3d plane = new Plane3d(true, p3, p2, p1);
            return model.addPolygonFace(groupid, plane, p3, p2, p1);
         };
      }

      for (int m = 0; m < triangles.indices.length;) {
         Point3d p1 = triangles.vertices[triangles.indices[m++]];
         Point3d p2 = triangles.vertices[triangles.indices[m++]];
         Point3d p3 = triangles.vertices[triangles.indices[m++]];
         result &= addTri.apply(p1, p2, p3);
      }
      return result;
   }

   public static void addCurveToModel(ICurve curve, Model model, int groupid, double edgeError)
   {
      if (curve instanceof LineSeg) {
         LineSeg ls = (LineSeg) curve;
         model.addEdge(groupid, new LineSeg3D(ls.p1, ls.p2));
      } else {
         Mesh mesh = curve.getSegments(edgeError);
         for (int m = 0; m < mesh.indices.length;) {
            Point3d p1 = mesh.vertices[mesh.indices[m++]];
            Point3d p2 = mesh.vertices[mesh.indices[m++]];
            model.addEdge(groupid, new LineSeg3D(p1, p2));
         }
      }
   }

   /**
    * Extracts geometric faces from a model.
    * 
    * @param groupid
    *           A group id to filter for, or {@code null} to ignore groups.
    */
   public static List<IFace> extractFaces(Model model, Integer groupid)
   {
      List<IFace> faces = new ArrayList<>();
      for (Face face : model.getFaces()) {
         if ((groupid != null) && !face.partOfGroup(groupid)) continue;

         IFace gface = toGeomFace(face);
         if (gface != null) {
            faces.add(gface);
         }
      }
      return faces;
   }

   /**
    * Extracts a geometric planar face from a model face.
    */
   public static IFace toGeomFace(Face face)
   {
      List<Point3d[]> loops = new ArrayList<>(face.edgeLoops.size());
      for (FaceLoop loop : face.edgeLoops) {
         // Loops with fewer than three edges cannot form a polygon and are dropped; a face with no
         // usable loop gives null.
         if (loop.edges.size() < 3) continue;

         Point3d[] points = new Point3d[loop.edges.size()];
         for (int m = 0; m < loop.edges.size(); ++m) {
            EdgeUse eu = loop.edges.get(m);
            // Each edge use gives its start vertex, so n edges give n polygon corners.
            points[m] = eu.v1().loc;
         }
         loops.add(points);
      }
      if (loops.isEmpty()) return null;

      return PolyUtil.newPoly(loops.toArray(new Point3d[loops.size()][]));
   }

   /**
    * Constructs a geometric curve matching the nmt-model edge.
    */
   public static ICurve toGeomCurve(EdgeUse eu)
   {
      return toGeomCurve(eu.curve());
   }

   /**
    * Constructs a geometric curve matching the parametric 3d curve.
    */
   public static ICurve toGeomCurve(IParametric3D curve)
   {
      // Only linear curves are converted; other curves trip the assertion and yield null.
      if (curve.isLinear()) {
         return new LineSeg(curve.get(0), curve.get(1));
      }
      assert false;
      return null;
   }

   public static Model transform(Model model, ITransform xform, Matrix4d matrix)
   {
      // The input model is cloned, so the caller's model is not changed, and face orientation is
      // fixed afterwards because a mirroring transform can flip it.
      Model mclone = model.clone();
      mclone.transform(xform, matrix);
      RoomUtil.ensureProperFaceOrient(mclone);
      return mclone;
   }

   public static List<? extends IPolygon> toPolys(IFace face, double error)
   {
      if (face instanceof IPolygon) {
         return Arrays.asList((IPolygon) face);
      }
      return thunderheadeng.geometry.objs.GeomUtil.convertToTriangles(error, face);
   }

   public static Area toArea(Face face)
   {
      return toArea(face, face.plane);
   }

   public static Area toArea(Face face, Plane3d projPlane)
   {
      Matrix4d wlXform = Util.getWorldToLocalXform(projPlane);
      // Even-odd winding makes inner loops cut holes out of the outer loop.
      Path2D.Double path = new Path2D.Double(Path2D.WIND_EVEN_ODD);
      for (FaceLoop loop : face.edgeLoops) {
         List<IParametric2D> subPath = new ArrayList<>();
         for (EdgeUse eu : loop.edges) {
            subPath.add(eu.curve().projectToPlane(projPlane, wlXform));
         }
         ShapeUtil.appendAsSubPath(path, subPath);
      }
      return new Area(path);
   }

   /**
    * Converts a two-d vector to a three-d vector.
    * 
    * @param normalize
    *           If true and the vector is non-zero in length, then the result is normalized to the unit vector.
    */
   public static Vector3d to3d(Vector2d v, boolean normalize)
   {
      Vector3d result = new Vector3d(v.x, v.y, 0);
      if (normalize) {
         double lsq = result.lengthSquared();
         if (lsq > 0) {
            result.scale(1.0 / Math.sqrt(lsq));
         }
      }
      return result;
   }

   /**
    * Converts a three-d vector to a two-d vector.
    * 
    * @param normalize
    *           If true and the vector is non-zero in length, then the result is normalized to the unit vector.
    */
   public static Vector2d to2d(Vector3d v, boolean normalize)
   {
      Vector2d result = new Vector2d(v.x, v.y);
      if (normalize) {
         double lsq = result.lengthSquared();
         if (lsq > 0) {
            result.scale(1.0 / Math.sqrt(lsq));
         }
      }
      return result;
   }

   /**
    * Finds a room that contains the given point. The tolerance used to find a point located inside of the room is
    * 1e-6.
    * 
    * @param loc
    *           Location to search at.
    * @return The room, face normal and projected point of the room face closest to the location whose projection lies
    *         inside the face, or null if none is found.
    */
   public static FindResult findRoom(MerlinData md, Point3d loc, int options)
   {
      FindResult closestResult = null;
      double closestDistSq = Double.MAX_VALUE;

      PointGeomFinder<IEgressOccupiable> test =
               new PointGeomFinder<>(loc, 1e-6, IEgressOccupiable.class);
      md.geomLocation.getLocator().find(test.test, test.result, options);

      // Keeps the nearest projection only if that projected point lies inside the polygon, so a
      // closer plane whose projection falls outside the face is ignored.
      for (Map.Entry<IEgressOccupiable, IsectInfo> entry : test.getResults().entrySet()) {
         IGeom geom = entry.getKey().getGeom().flatten().getLocalGeom();
         for (IFace face : thunderheadeng.geometry.objs.GeomUtil.explode(geom, IFace.class)) {
            // A face error of 0 is passed when a face has to be triangulated.
            for (IPolygon poly : getPolys(face, 0)) {
               Point3d nearp = poly.project(loc);
               double distsq = nearp.distanceSquared(loc);
               if (distsq < closestDistSq) {
                  if (poly.classify(nearp, 1e-6).positive) {
                     closestDistSq = distsq;
                     closestResult = new FindResult(entry.getKey(), poly.getNormal(true), nearp);
                  }
               }
            }
         }
      }

      return closestResult;
   }

   public static FindResult findRoom(MerlinData md, Point3d rayBegin, Point3d rayEnd, int options)
   {
      return findRoom(md, () -> { /**/ }, rayBegin, rayEnd, options);
   }

   public static FindResult findRoom(MerlinData md, final Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options)
   {
      Collection<FindResult> result = findRooms(md, validateProgress, rayBegin, rayEnd, options);
      return (result.isEmpty() ? null : result.iterator().next());
   }

   public static Collection<FindResult> findRooms(MerlinData md, final Runnable validateProgress, Point3d rayBegin, Point3d rayEnd, int options)
   {
      Vector3d dir = Util3D.vector(rayBegin, rayEnd);
      return findRooms(md, validateProgress, rayBegin, dir, 1, options);
   }

   public static Collection<FindResult> findRooms(MerlinData md, final Runnable validateProgress, Point3d rayBegin, Vector3d rayDir, double maxT, int options)
   {
      ITest<AABox> test;
      // A zero-length direction or zero range turns the query into a point query: a tiny box at
      // the start and a short downward ray from just above it, 2e-6 long, so a floor face at that
      // height is still hit.
      if ((rayDir.lengthSquared() == 0) || (maxT == 0)) {
         test = new AABoxTest(new AABox(rayBegin), 1e-6);
         rayBegin = new Point3d(rayBegin);
         rayBegin.z += 1e-6;
         rayDir = GeomConstants.VEC3D_ZNEG;
         maxT = 1e-6 * 2;
      } else {
         test = new RayAABoxTest(rayBegin, rayDir, maxT, 1e-6);
         // The direction is copied before normalizing so the caller's vector is not changed, and
         // maxT is rescaled so it stays a distance along the unit ray; a direction of length 5
         // with maxT 1 gives a range of 5.
         rayDir = new Vector3d(rayDir);
         double rayLen = Util3D.safeNormalize(rayDir, 0.0);
         maxT *= rayLen;
      }

      Collection<IEgressOccupiable> rooms = md.geomLocation.getLocator().find(test, IEgressOccupiable.class, options);
      if (rooms.isEmpty()) return Collections.emptyList();

      final List<FindResult> closestResult = new ArrayList<>();
      final double[] closestDistSq = new double[] { Double.MAX_VALUE };
      final Point3d rayOrigin = rayBegin;

      IIsectCollector isectCollector = new IIsectCollector()
      {

         @Override
         public void validate() throws CancellationException
         {
            validateProgress.run();
         }

         public void addNonFace(Object obj, Point3d p, GeomType type, int primIx, IPrimElements primElements)
         {
            // line and point intersections are ignored
         }

         @Override
         public void addInfinite(Object obj, Point3d p, GeomType type, IPrimitive prim)
         {
            // line and point intersections are ignored
         }

         @Override
         public void addFace(Object obj, Point3d p, int primIx,
                  Supplier<IFace> getPrim, Supplier<Vector3d> getNormal,
                  IPrimElements faceElements, IPrimProps faceProps)
         {
            // Hits without a normal are skipped because a FindResult needs the face normal.
            if (getNormal == null) return;

            validateProgress.run();
            double distSq = p.distanceSquared(rayOrigin);

            // maintain closest results
            int compare = theUtil.compare(distSq, closestDistSq[0], 1e-12);
            if (compare < 0) {
               closestResult.clear();
               closestDistSq[0] = distSq;
            }
            if (compare <= 0) {
               closestResult.add(new FindResult((IEgressOccupiable) obj, getNormal.get(), p));
            }
         }
      };

      IIsectFilter isectFilter = new DefaultFilter(IEgressOccupiable.class, GeomType.FACE);
      for (IEgressOccupiable room : rooms) {
         validateProgress.run();
         room.pickPoints(isectCollector, isectFilter, rayBegin, rayDir, maxT, test);
      }

      return closestResult;
   }

   public static Collection<EgressBlockage> findPreventingBlockages(MerlinData md, ITest<AABox> bounds, int options)
   {
      return md.geomLocation.getLocator().find(bounds, EgressBlockage.class,
               (b) -> b.getPreventOccPlacement(), options);
   }

   public static boolean doBlockagesContainPoint(Collection<EgressBlockage> blockages, Point3d point)
   {
      if (blockages.isEmpty()) return false;

      for (EgressBlockage b : blockages) {
         if (b.getSearchModel().contains(point)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Note that this performs an expensive search for blockages at the point.
    */
   public static boolean isPoint3dInPreventingBlockage(MerlinData md, Point3d point, int options)
   {
      Collection<EgressBlockage> blockages = findPreventingBlockages(md, new PointInAABoxTest(point, 1e-6), options);
      return doBlockagesContainPoint(blockages, point);
   }

   public static class FindResult
   {
      public final IEgressOccupiable room;
      public final Vector3d faceNormal;
      public final Point3d p;

      public FindResult(IEgressOccupiable room, Vector3d faceNormal, Point3d p)
      {
         this.room = room;
         this.faceNormal = faceNormal;
         this.p = p;
      }

      public Plane3d getPlane()
      {
         return new Plane3d(faceNormal, p);
      }
   }

   private static Collection<? extends IPolygon> getPolys(IFace face, double faceError)
   {
      if (face instanceof IPolygon) return Collections.singleton((IPolygon) face);
      return thunderheadeng.geometry.objs.GeomUtil.getTriangles(faceError, face);
   }

   /**
    * Gets an occupant's orient relative to a target.
    * 
    * @param loc
    *           Current occupant location.
    * @param target
    *           Location of an interest point relative to the occupant.
    */
   public static UnitDouble getOccOrient(Point3d loc, Point3d target)
   {
      Vector3d towardsTarget = new Vector3d(target.x - loc.x, target.y - loc.y, 0);
      double angle = Trig.angle(OccProfile.INIT_ORIENT_REF, towardsTarget);
      return new UnitDouble(angle, Geometry.ANGLE_UNIT);
   }

   /**
    * Gets an array of materials representing an {@code IGeomNode} and corresponding {@code IPropsSrc}.
    * 
    * @param geom
    *           A node to get materials for.
    * @param propsSrc
    *           A corresponding {@code IPropsSrc} containing display information.
    * @return An array with one material per primitive of the node.
    */
   public static IMaterial[] getMaterials(IGeomNode geom, IPropsSrc propsSrc)
   {
      int numPrims = geom.getNumPrims(7);
      IMaterial[] mats = new IMaterial[numPrims];
      // Walks runs of primitives that share props, filling each run with one material, so a node
      // with 10 primitives in two runs needs only two lookups.
      for (int offset = 0; offset < numPrims;) {
         IMaterial pmat = propsSrc.get(offset).getMaterial();
         int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
         Arrays.fill(mats, offset, offset + ucount, pmat);
         offset += ucount;
      }
      return mats;
   }

   /**
    * Gets the value of one of the {@link #CAD_GEOM_PROPS} display properties from a geometry node and its props, or an
    * empty result if 'property' is not one of them.
    */
   public static <T> Optional<Nullable<T>> getCadGeomProp(IGeomNode geom, IPropsSrc propsSrc, IPropertySet.Prop<T> property)
   {
      if (property == MerlinData.MATERIAL) {
         IMaterial[] mats = getMaterials(geom, propsSrc);
         return Optional.of(Nullable.of((T) mats));
      } else if (property == MerlinData.COLOR) {
         int numPrims = geom.getNumPrims(7);
         if (numPrims == 0) return Optional.of(Nullable.of((T) Color.WHITE)); // default color

         Color c = null;
         for (int offset = 0; offset < numPrims;) {
            Color pc = propsSrc.get(offset).getColor();
            // Alpha is forced to 255 so colours that differ only in opacity still count as one
            // uniform colour.
            pc = new Color(pc.getRed(), pc.getGreen(), pc.getBlue(), 255);
            if (c == null)
               c = pc;
            else if (!c.equals(pc)) return Optional.of(Nullable.of((T) new NonUniformColor(c, propsSrc)));
            offset += propsSrc.getUniformCount(offset, numPrims - offset);
         }
         return Optional.of(Nullable.of((T) c));
      } else if (property == MerlinData.OPACITY) {
         int numPrims = geom.getNumPrims(7);
         // A node with no primitives reports opacity 0.
         if (numPrims == 0) return Optional.of(Nullable.of((T) new Opacity(0)));

         Float alpha = null;
         for (int offset = 0; offset < numPrims;) {
            Color c = propsSrc.get(offset).getColor();
            float pAlpha = c.getAlpha() / 255.0f;
            if (alpha == null) {
               alpha = pAlpha;
            } else if (!theUtil.eq(alpha, pAlpha, 0)) return Optional.of(Nullable.of((T) new NonUniformOpacity(propsSrc)));
            offset += propsSrc.getUniformCount(offset, numPrims - offset);
         }
         return Optional.of(Nullable.of((T) new Opacity(alpha)));
      }

      return Optional.empty();
   }

   /**
    * Applies 'value' of one of the {@link #CAD_GEOM_PROPS} display properties to a new display geometry based on an
    * existing one, or returns null if 'property' is not one of them.
    */
   public static DisplayGeom setCadGeomProp(IGeomNode geom, IPropsSrc propsSrc, Object property, Object value)
   {
      if (property == MerlinData.MATERIAL) {
         IMaterial[] mats = (IMaterial[]) value;
         PropsBuilder propsBuilder = new PropsBuilder();
         // A single material is spread over every primitive; otherwise the array must hold exactly
         // one material per primitive.
         int numPrims = (mats.length == 1 ? geom.getNumPrims(7) : mats.length);
         assert numPrims == geom.getNumPrims(7);
         for (int offset = 0; offset < numPrims;) {
            IPrimProps pprops = propsSrc.get(offset);
            int ucount = propsSrc.getUniformCount(offset, numPrims - offset);
            if (mats.length == 1) {
               if (pprops.getMaterial() != mats[0]) {
                  pprops = pprops.setMaterial(mats[0]);
               }
               propsBuilder.add(pprops, ucount);
            } else {
               int end = offset + ucount;
               for (int m = offset; m < end; ++m) {
                  IPrimProps newPProps = (pprops.getMaterial() != mats[m] ? pprops.setMaterial(mats[m]) : pprops);
                  propsBuilder.add(newPProps);
               }
            }
            offset += ucount;
         }
         assert propsBuilder.size() == numPrims;
         return new DisplayGeom(geom, propsBuilder.finalizeProps());
      } else if (property == MerlinData.COLOR) {
         Color c = (Color) value;
         // The marker colour from getCadGeomProp restores the original props instead of applying
         // one colour to everything.
         if (c instanceof NonUniformColor) {
            return new DisplayGeom(geom, ((NonUniformColor) c).originalProps);
         }

         PropsBuilder props = new PropsBuilder();
         int numPrims = geom.getNumPrims(7);
         for (int offset = 0; offset < numPrims;) {
            IPrimProps pprops = propsSrc.get(offset);
            int uniformCount = propsSrc.getUniformCount(offset, numPrims - offset);
            Color oldColor = pprops.getColor();
            int alpha = oldColor.getAlpha();
            Color newColor;
            // A null colour resets each primitive to white while keeping its own alpha.
            if (c == null) {
               newColor = new Color(255, 255, 255, alpha);
            } else {
               newColor = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
            }
            if (!newColor.equals(oldColor)) {
               pprops = pprops.setColor(ColorPool.get(newColor));
            }
            props.add(pprops, uniformCount);
            offset += uniformCount;
         }
         return new DisplayGeom(geom, props.finalizeProps());
      } else if (property == MerlinData.OPACITY) {
         if (value instanceof NonUniformOpacity) {
            return new DisplayGeom(geom, ((NonUniformOpacity) value).originalProps);
         }

         float val = ((IOpacity) value).getValue();
         // Opacity in 0 to 1 is mapped to alpha 0 to 255 by truncation, so 0.5 gives 127.
         int alpha = (int) (val * 255);
         PropsBuilder props = new PropsBuilder();
         int numPrims = geom.getNumPrims(7);
         for (int offset = 0; offset < numPrims;) {
            IPrimProps pprops = propsSrc.get(offset);
            int uniformCount = propsSrc.getUniformCount(offset, numPrims - offset);
            Color c = pprops.getColor();
            if (alpha != c.getAlpha()) {
               c = new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
               pprops = pprops.setColor(ColorPool.get(c));
            }
            props.add(pprops, uniformCount);
            offset += uniformCount;
         }
         return new DisplayGeom(geom, props.finalizeProps());
      }

      return null;
   }

   public static final Set<IPropertySet.Prop<?>> CAD_GEOM_PROPS =
            Sets.fromArrayHS(MerlinData.MATERIAL, MerlinData.COLOR, MerlinData.OPACITY);

   private static class NonUniformColor extends Color
   {
      private static final long serialVersionUID = -4143879041991746149L;
      public final IPropsSrc originalProps;

      public NonUniformColor(Color subColor, IPropsSrc originalProps)
      {
         super(subColor.getRed(), subColor.getGreen(), subColor.getBlue(), subColor.getAlpha());
         this.originalProps = originalProps;
      }
   }

   private static class NonUniformOpacity implements IOpacity
   {
      public final IPropsSrc originalProps;

      public NonUniformOpacity(IPropsSrc originalProps)
      {
         this.originalProps = originalProps;
      }

      @Override
      public float getValue()
      {
         // Reports the first primitive's alpha as a representative value.
         return originalProps.get(0).getColor().getAlpha() / 255.0f;
      }
   }

   /**
    * Incremental utility used to construct a weak dependency {@code ReplaceDep} for a tracked {@link IMaterial}.
    * 
    * Uses {@link DLink#WEAK}.
    * 
    * @param <SrcT>
    *           The prop source.
    */
   public static <SrcT extends ICompElement> DepCallback<MerlinData, SrcT, IMaterial[], IMaterial> newMatDependency()
   {
      return Dependencies.newDependency(MerlinData.MATERIAL, DLink.WEAK, IMaterial.class,
               (md, src, mats) -> Stream.of(mats),
               Predicates.alwaysTrue(),
               (md, src, mats, old, repl) -> {
                  // The dependency is expected only on sources that hold materials, so a null
                  // array is treated as an error.
                  if (mats == null) {
                     assert false;
                     return null;
                  }
                  assert Sets.fromArrayIHS(mats).contains(old);
                  mats = Dependencies.replaceArrayValue(mats, old, repl, true);
                  return mats;
               });
   }

   /**
    * Incremental utility used to construct a weak dependency {@code ReplaceDep} for a tracked {@link IMaterial}.
    * 
    * Uses {@link DLink#WEAK}.
    * 
    * @param <SrcT>
    *           The prop source.
    * 
    */
   public static <SrcT extends ICompElement> DepCallback<MerlinData, SrcT, DisplayGeom, IMaterial> newMatDependencyInDisplayGeom(IPropertySet.Prop<DisplayGeom> prop)
   {
      return newMatDependencyInDisplayGeom((md, src, ref) -> {
         // Wrapper props are restored along with their owning object, which must be restorable;
         // otherwise undo falls back to restoring the prop alone.
         if (src.isWrapperProp(prop)) {
            // a wrapper prop is restored together with its object instead of updating undo for the prop
            if (src instanceof IRestorable) {
               IRestorable rest = (IRestorable) src;
               Undo.insertUndoEntry_restore(md, rest);
               return;
            }
            assert false : String.format("%s needs to implement %s so %s can be restored properly.", src.getClass().getName(),
                     IRestorable.class.getSimpleName(), MerlinUtil.format(prop));
         }
         Undo.insertUndoEntry_propRestore(md, src, prop);
      }, (obj) -> (DisplayGeom) obj.getSupportedValue(prop), (obj, dg) -> obj.setProp(prop, dg));
   }

   public static <SrcT> DepCallback<MerlinData, SrcT, DisplayGeom, IMaterial> newMatDependencyInDisplayGeom(
            DepCallback.InsertUndoEntry<MerlinData, SrcT, IMaterial> insertUndoEntry,
            Function<SrcT, DisplayGeom> getGeom,
            BiConsumer<SrcT, DisplayGeom> setGeom)
   {
      return new DepCallback<MerlinData, SrcT, DisplayGeom, IMaterial>(
               DLink.WEAK, IMaterial.class,
               (md, src, dg) -> Stream.of(getMaterials(dg.node, dg.props)),
               Predicates.alwaysTrue(),
               new DepCallback.ReplaceDep<>((md, src) -> getGeom.apply(src), insertUndoEntry,
                        (md, src, dg) -> setGeom.accept(src, dg),
                        (md, src, dg, old, repl) -> dg == null
                                 ? null
                                 : replaceDependency(md, old, repl, dg.node, dg.props)));
   }

   public static DisplayGeom replaceDependency(MerlinData md, Object old, Object replacement, IGeomNode node, IPropsSrc props)
   {
      if (old instanceof IMaterial) {
         IMaterial[] mats = (IMaterial[]) getCadGeomProp(node, props, MerlinData.MATERIAL).get().val;
         mats = Dependencies.replaceArrayValue(mats, (IMaterial) old, (IMaterial) replacement, true);
         DisplayGeom newdg = setCadGeomProp(node, props, MerlinData.MATERIAL, mats);
         return newdg;
      }
      return null;
   }

   public static final IElemSource<Point2d> DEFUV = (IElemSource) TexMappers.newPlanarCoordMapper(new Point3d());

   /**
    * Finalizes fake tex coordinates for a geometry that uses a texture.
    */
   public static IGeomNode finalizeTexCoords(IGeomNode geom, IPropsSrc props)
   {
      int numPrims = geom.getNumPrims(7);
      // Texture coordinates are needed when any primitive's material carries a texture.
      boolean needsTexCoords = IntStream.range(0, numPrims).mapToObj((i) -> props.get(i).getMaterial())
               .filter((m) -> m != null)
               .anyMatch((m) -> m.getAttributes().hasTexture());

      return finalizeTexCoords(geom, needsTexCoords);
   }

   public static IGeomNode finalizeTexCoords(IGeomNode geom, IMaterial mat)
   {
      return finalizeTexCoords(geom, mat != null && mat.getAttributes().hasTexture());
   }

   public static IGeomNode finalizeTexCoords(IGeomNode geom, boolean needsTexCoords)
   {
      if (!needsTexCoords) return geom;

      // change any previously defined NULL texture coordinate elements to the default coordinates
      geom = geom.applyUVElements((uvset, ix, oldEl) -> oldEl == Elements.NO_UV ? DEFUV : oldEl);

      // define texture coordinates now for those remaining
      geom = geom.applyDefaultUVElements(DEFUV);
      return geom;
   }

   /**
    * Stores a geometry object as a {@code Model} object.
    * 
    * @param md
    *           {@code MerlinData} for simulation parameters, may be null.
    * @param node
    *           An object to store.
    * @param groupId
    *           Faces will be added and member of this group.
    */
   public static Model toNmtModel(MerlinData md, IGeomNode node, int groupId)
   {
      // extract an edge and face-error parameter from simulation
      double edgeErr = 1e-6, faceErr = 1e-6;
      if (md != null) {
         edgeErr = md.simParams.get(SimParams.EDGE_ERROR);
         faceErr = md.simParams.get(SimParams.FACE_ERROR);
      }

      return toNmtModel(node, groupId, edgeErr, faceErr);
   }

   public static Model toNmtModel(IGeomNode node, int groupId, double edgeErr, double faceErr)
   {
      Model result = new Model();

      IGeomNode fgeom = node.flatten(); // flatten geometry for easier orient checking
      // Orientations are read one per primitive, so the face count must match the primitive count
      // for the iterator to line up with the faces.
      assert fgeom.getNumPrims(7) == fgeom.getNumPrims(1); // ensure face representation is same size
      IElemSource<Elements.Orient> orients = fgeom.getElements(Elements.ORIENT);
      Iterator<Elements.Orient> orientIt = orients.getPerPrimIterator();
      List<IFace> faces = thunderheadeng.geometry.objs.GeomUtil.explode(fgeom.getLocalGeom(), IFace.class);
      for (IFace face : faces) {
         boolean ccw = orientIt.next().isCCW();
         addFaceToModel(face, ccw, result, groupId, edgeErr, faceErr);
      }
      return result;
   }

   /**
    * Depth-first walk from the seed over shared edges; a face is added to the result when first
    * reached, so the seed is always included even when both predicates reject everything, and
    * faces rejected by boundaryTriTest are never added.
    */
   public static Set<Face> findTouchingFaces(Face seed, Predicate<Edge> boundaryEdgeTest, Predicate<Face> boundaryTriTest)
   {
      Set<Face> closed = new LinkedIdentityHashSet<>();
      Deque<Face> open = new ArrayDeque<>();
      open.addLast(seed);
      closed.add(seed);

      while (!open.isEmpty()) {
         Face face = open.pollLast();
         for (FaceLoop loop : face.edgeLoops) {
            for (EdgeUse eu : loop.edges) {
               if (boundaryEdgeTest.test(eu.edge)) continue;

               for (Face adjFace : eu.edge.faces) {
                  if (boundaryTriTest.test(adjFace)) continue;
                  // The add result doubles as the visited test, so each face is queued at most
                  // once even when reached through several edges.
                  if (closed.add(adjFace)) {
                     open.addLast(adjFace);
                  }
               }
            }
         }
      }
      return closed;
   }

   /**
    * Contains updated intersection information for a room and a collection of objects. The object model will be split
    * by the intersecting {@code Blockage} intersection geometry.
    */
   public static class RoomObjectIsectInfo<T>
   {
      public final Model model;
      public final Map<T, Integer> objIdMap;

      public RoomObjectIsectInfo(Map<T, Integer> idBlkgMap, Model model)
      {
         objIdMap = idBlkgMap;
         this.model = model;
      }

      public int getFaceId(T obj)
      {
         // Objects missing from the map give -1.
         return objIdMap.getOrDefault(obj, -1);
      }

      public Collection<Face> getFaces(T obj)
      {
         Integer id = objIdMap.get(obj);
         if (id == null) return Collections.emptyList();

         return model.getFaces(id);
      }

      public boolean isEmpty()
      {
         return objIdMap.isEmpty();
      }
   }

   /**
    * Intersects room and object geometry. Unlike standard intersection operations, the result is a {@code Model}
    * representing the intersection with the room rather than the object.
    */
   public static <T> RoomObjectIsectInfo<T> isectRoomWithObjects(
            Model model,
            Collection<? extends T> objects,
            Function<T, Model> getObjectModel)
   {
      // With no objects the room model is returned untouched with an empty id map.
      if (objects.isEmpty()) {
         return new RoomObjectIsectInfo<>(Collections.emptyMap(), model);
      }

      // merge object models into the room model, remove entire faces connected to their edges
      final Map<T, Integer> blockageIds = new LinkedIdentityHashMap<>();
      final T[] blkgArr = theUtil.toArray(objects);
      final Model[] blkgModels = theUtil.toArray(theUtil.map(objects, (obj) -> getObjectModel.apply(obj)));
      // Group id shared by every merged object piece so object boundaries can be told apart from
      // room geometry; object ids start just above it, e.g. the third object (index 2) gets 103.
      final int idBlkgBoundary = 100;
      final int idOffset = idBlkgBoundary + 1;
      final IntPredicate isBlkgId = (blkgId) -> blkgId == idBlkgBoundary;
      final IntUnaryOperator getBlkgId = (blkgIx) -> idOffset + blkgIx;
      final IntFunction<T> getBlkg = (blkgId) -> blkgArr[blkgId - idOffset];
      for (int m = 0; m < blkgArr.length; ++m) {
         // merge copies of the object model with identical group ids, edges will be shared since they must touch
         Model blkgModel = blkgModels[m].clone();
         // Each merged piece carries two groups, its own object id and the shared boundary id, so
         // faces of the piece can be matched exactly by comparing the whole group array.
         int id[] = { getBlkgId.applyAsInt(m), idBlkgBoundary };
         for (Face f : blkgModel.getFaces())
            f.groups = id;
         for (Edge e : blkgModel.getEdges())
            e.groups = id;
         for (Vertex v : blkgModel.getVerts())
            v.groups = id;
         model.merge(blkgModel);

         // all edges produced from the intersecting object pieces are part of the group id[]
         // remove those faces from the model so that the inverse will be kept (the room portion that remains)
         List<Face> delFaces = new ArrayList<>(model.getFaces((face) -> NmtUtil.equal(face.groups, id)));
         for (Face face : delFaces) {
            model.deleteFace(face, true, true);
         }
      }

      // mark all faces that aren't separated by blockage edges or objects
      Set<Face> closedFaces = new LinkedIdentityHashSet<>();
      // Flood-fills each region once; faces already reached from an earlier seed are skipped so a
      // region is tagged only one time.
      for (Face seedFace : model.getFaces()) {
         if (closedFaces.contains(seedFace)) continue;

         // find faces that are not separated by blockage boundaries
         Predicate<Edge> boundaryEdges = Predicates.alwaysFalse();
         Predicate<Face> boundaryFaces = Predicates.alwaysFalse();
         // A seed that is itself an object piece spreads only to faces with the same group array,
         // while a room seed spreads freely until it meets an edge carrying the boundary id.
         if (seedFace.testGroups(isBlkgId)) {
            boundaryFaces = (f) -> !NmtUtil.equal(seedFace.groups, f.groups);
         } else {
            boundaryEdges = (edge) -> edge.partOfGroup(idBlkgBoundary);
         }
         Set<Face> touching = findTouchingFaces(seedFace, boundaryEdges, boundaryFaces);
         closedFaces.addAll(touching);

         // find a point in the touching face
         Optional<Point3d> testPoint = touching.stream().map((f) -> model.findPointInFace(f))
                  .filter((p) -> p != null)
                  .findFirst();
         if (!testPoint.isPresent()) continue; // unexpected
         Point3d facePoint = testPoint.get();

         // find blockages that contain the point
         List<Integer> faceBlockages = new ArrayList<>();
         for (int m = 0; m < blkgArr.length; ++m) {
            Model blkgModel = blkgModels[m];
            int blkgId = getBlkgId.applyAsInt(m);
            // An object counts for the region either when the seed already carries its id or when
            // the sample point lies inside the object model; both are checked because a region may
            // lack the id yet still be enclosed.
            if (NmtUtil.findGroup(seedFace.groups, blkgId) || blkgModel.contains(facePoint)) {
               faceBlockages.add(blkgId);
            }
         }
         if (faceBlockages.isEmpty()) continue;

         // tag the faces with the blockage ids
         int[] faceBlkgIds = theUtil.toIntArray(faceBlockages);
         for (Face face : touching) {
            face.addGroups(faceBlkgIds);
         }

         // add to resultant map
         for (int blkgId : faceBlkgIds) {
            blockageIds.put(getBlkg.apply(blkgId), blkgId);
         }
      }

      // When no region touched any object, the model is returned with the boundary id still
      // present and an empty map.
      if (blockageIds.isEmpty()) return new RoomObjectIsectInfo<T>(Collections.emptyMap(), model);

      // remove the group id from faces, edges and vertexes (don't remove other ids)
      Consumer<Collection<? extends AModelObj>> remBlkgBoundaryId = (coll) -> {
         for (AModelObj obj : coll) {
            obj.removeGroup(idBlkgBoundary);
         }
      };
      remBlkgBoundaryId.accept(model.getFaces(idBlkgBoundary));
      remBlkgBoundaryId.accept(model.getEdges(idBlkgBoundary));
      remBlkgBoundaryId.accept(model.getVerts(idBlkgBoundary));

      return new RoomObjectIsectInfo<>(blockageIds, model);
   }

   /**
    * Wrapper class that contains info and manipulators for circle based objects used for display and for editing using
    * {@link RadiusHandle} and {@link LocationHandle}.
    */
   public static abstract class ACircleGeometry extends GeomGroup
   {
      private static final long serialVersionUID = 6462995199370786383L;
      /** Contains the planar reference to the room. */
      public final IEgressOccupiable room;
      public final Vector3d normal;
      public final Point3d location;
      public final double radius;

      public ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, IGeom... additionalGeoms)
      {
         this(room, normal, location, radius, true, additionalGeoms);
      }

      public ACircleGeometry(IEgressOccupiable room, Vector3d normal, Point3d location, double radius, boolean solid,
               IGeom... additionalGeoms)
      {
         super(generateGeoms(location, radius, normal, solid, additionalGeoms));
         this.room = room;
         this.location = location;
         this.normal = normal;
         this.radius = radius;
      }

      private static List<IGeom> generateGeoms(Point3d location, double radius, Vector3d normal, boolean solid, IGeom... additionalGeom)
      {
         List<IGeom> geoms = new ArrayList<>();

         ShapeGeom cgeom = generateCircle(location, radius, normal);
         geoms.add(cgeom);

         if (solid) {
            Area area = new Area(cgeom.shape);
            ShapeGeom ageom = new ShapeGeom(area, cgeom.lwXform);
            geoms.add(ageom);
         }

         Point pgeom = new Point(location);
         geoms.add(pgeom);

         geoms.addAll(Arrays.asList(additionalGeom));
         return geoms;
      }

      public static ShapeGeom generateCircle(Point3d location, double arriveRadius, Vector3d normal)
      {
         Plane3d plane = new Plane3d(normal, new Point3d(0, 0, 0));
         Ellipse2D.Double circle = ShapeUtil.newCircle(arriveRadius);
         Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
         xform.mul(Util.getLocalToWorldXform(plane));
         return new ShapeGeom(circle, xform);
      }

      public static ShapeGeom generateOutline(Point3d location, double arriveRadius, Vector3d normal)
      {
         Plane3d plane = new Plane3d(normal, new Point3d(0, 0, 0));
         Arc2D.Double circle = ShapeUtil.newCircularArc(0, 0, arriveRadius, 0, 2 * Math.PI, true);
         Matrix4d xform = Util.translateMat(location.x, location.y, location.z);
         xform.mul(Util.getLocalToWorldXform(plane));
         return new ShapeGeom(circle, xform);
      }

      /**
       * {@inheritDoc} Locates a parent for the transformed room.
       */
      @Override
      public IGeom transform(TransformInfo ti, int options)
      {
         if (ti.isIdentity()) return this;

         Matrix4d xform = ti.getMatrix();
         // The new radius is taken from how the transform stretches a vector along x, so a
         // non-uniform scale uses only the x scale: scaling x by 2 turns radius 3 into 6.
         Vector3d scaleVec = Util3D.xform(xform, new Vector3d(radius, 0, 0)); // make a vector where radius is length for magnitude
         double newRadius = scaleVec.length(); // length of vector matches radius, after transformation is applied
         Point3d newLoc = Util3D.xform(xform, location);

         // reference transformed wrapper geometry to the room in which it resides
         FindResult result = GeomUtil.findRoom(MerlinApp.getApp().getData(), newLoc, 1); // TODO locate results using a unified cache
         return constructTransformedGeom(result, newLoc, newRadius);
      }

      /**
       * The object that will replace this on {@link #transform(TransformInfo, int)} based on the new location and
       * radius.
       */
      protected abstract IGeom constructTransformedGeom(FindResult result, Point3d loc, double newRadius);

      /**
       * Passes the manipulators for this object to the given consumer.
       */
      public abstract void generateManipHandles(Consumer<? super IHandle> handles);

      /**
       * Constructs a new {@code ACircleGeometry} for a {@code RadiusHandle} or {@code LocationHandle}.
       */
      public abstract ACircleGeometry getConstructedTransform(IEgressOccupiable room, Vector3d normal, Point3d location, double radius);
   }

   /**
    * Radius handle for manipulating {@link ACircleGeometry}.
    */
   public static class RadiusHandle implements IHandle
   {
      /** The modified {@code ACircleGeom} that is generated. */
      private ACircleGeometry d_geom;

      public RadiusHandle(ACircleGeometry geom)
      {
         d_geom = geom;
      }

      @Override
      public boolean equals(Object obj)
      {
         // All radius handles compare equal to each other regardless of the circle they edit.
         return obj == this || obj instanceof RadiusHandle;
      }

      public IGeomNode getGeom()
      {
         return GeomNodeUtil.newNode(ACircleGeometry.generateCircle(d_geom.location, d_geom.radius, d_geom.normal));
      }

      public Pair<SnapMode, IIsectFilter> getPickFilter()
      {
         return null;
      }

      public ISnapConstraint getConstraint(Point3d handleLoc)
      {
         // provide a plane to intersect the mouse ray
         return new PlanarConstraint(new Plane3d(d_geom.normal, d_geom.location));
      }

      public void begin(Point3d handleLoc, ISnapConstraint constraint)
      {
         /**/
      }

      @Override
      public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException
      {
         // The radius becomes the distance from the centre to the dragged point on the circle's
         // plane.
         double newRadius = newLoc.distance(d_geom.location);
         d_geom = d_geom.getConstructedTransform(d_geom.room, d_geom.normal, d_geom.location, newRadius);
         return d_geom;
      }

      @Override
      public ACircleGeometry end()
      {
         return d_geom;
      }
   }

   /**
    * Location handle for manipulating {@link ACircleGeometry}.
    */
   public static class LocationHandle implements IHandle
   {
      /** The modified {@code ACircleGeom} that is generated. */
      private ACircleGeometry d_geom;
      /** The type of geometry this {@code Handle} will generate. */
      private GEOM_TYPE d_geomType;

      public static enum GEOM_TYPE
      {
         POINT, AREA;
      }

      public LocationHandle(ACircleGeometry geom)
      {
         this(geom, GEOM_TYPE.POINT);
      }

      public LocationHandle(ACircleGeometry geom, GEOM_TYPE type)
      {
         d_geom = geom;
         d_geomType = type;
      }

      @Override
      public boolean equals(Object obj)
      {
         return obj == this || obj instanceof LocationHandle;
      }

      public IGeomNode getGeom()
      {
         // Point mode shows only the centre, while area mode shows the whole circle geometry.
         if (d_geomType.equals(GEOM_TYPE.POINT)) {
            return GeomNodeUtil.newNode(new Point(d_geom.location));
         } else if (d_geomType.equals(GEOM_TYPE.AREA)) {
            return GeomNodeUtil.newNode(d_geom);
         } else {
            assert false;
            return null;
         }

      }

      public Pair<SnapMode, IIsectFilter> getPickFilter()
      {
         return new Pair<>(SnapMode.FILTERED_TWO_PASS, new DefaultFilter(IEgressOccupiable.class, GeomType.FACE));
      }

      public ISnapConstraint getConstraint(Point3d pt)
      {
         // use default constraint, which allows a snap in any direction
         return null;
      }

      public void begin(Point3d handleLoc, ISnapConstraint constraint)
      {
         /**/
      }

      @Override
      public ACircleGeometry modify(IsectInfo constraintInfo, Point3d newLoc) throws ManipException
      {
         MerlinData md = MerlinApp.getApp().getData();
         // The room search runs under a read lock so the data cannot change mid-search; a location
         // outside every room rejects the move with ManipException.
         try (MerlinData.ReadLock lock = md.lockRead()) {
            FindResult result = GeomUtil.findRoom(MerlinApp.getApp().getData(), newLoc, 0);
            if (result == null) throw new ManipException();

            d_geom = d_geom.getConstructedTransform(result.room, result.faceNormal, result.p, d_geom.radius);
            return d_geom;
         }
      }

      @Override
      public ACircleGeometry end()
      {
         return d_geom;
      }

   }

}

// Replacement for the maker's library class thunderheadeng.geometry.nmt.Face (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;

/**
 * A planar face of the model: an outer loop (counter-clockwise about the plane's normal) and any
 * number of holes.
 */
public class Face extends AModelObj
{
    private static final long serialVersionUID = 1L;

    /** Options for {@link Face#triangulate}: no extra points when both limits are off (0). */
    public static class RefinementOptions implements Serializable
    {
        private static final long serialVersionUID = 1L;

        /** Smallest wanted triangle angle in degrees (0: none); limited to 30 so refinement ends. */
        public final double minAngle;
        /** Largest wanted triangle area (0: none). */
        public final double maxArea;

        /** Refinement by minimum angle (degrees) only. */
        public RefinementOptions(double minAngle)
        {
            this(0, minAngle);
        }

        /** Refinement by maximum triangle area and minimum angle (degrees). */
        public RefinementOptions(double maxArea, double minAngle)
        {
            this.maxArea = Math.max(0, maxArea);
            this.minAngle = Math.max(0, Math.min(30, minAngle));
        }

        public boolean isRefining()
        {
            return minAngle > 0 || maxArea > 0;
        }
    }

    /** Triangulate with the face's own points only. */
    public static final RefinementOptions NO_REFINEMENT = new RefinementOptions(0, 0);

    public Plane3d plane;
    public final List<FaceLoop> edgeLoops = new ArrayList<>();
    private transient AABox d_bounds;

    public Face(Plane3d plane)
    {
        this.plane = new Plane3d(plane);
    }

    /** The outer loop, or null if the face has none. */
    public FaceLoop outerLoop()
    {
        return edgeLoops.isEmpty() ? null : edgeLoops.get(0);
    }

    /** True if the face runs along both sides of the edge (the edge lies inside the face). */
    public boolean isInternalEdge(Edge edge)
    {
        int count = 0;
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                if (eu.edge == edge) count++;
            }
        }
        return count > 1;
    }

    /** The distinct edges of the face. */
    Set<Edge> getEdges()
    {
        Set<Edge> edges = new LinkedHashSet<>();
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) edges.add(eu.edge);
        }
        return edges;
    }

    public AABox getBounds()
    {
        return new AABox(bounds());
    }

    /** The cached bounds (not to be changed); see {@link #boundsChanged()}. */
    AABox bounds()
    {
        if (d_bounds == null) {
            AABox box = new AABox();
            for (FaceLoop loop : edgeLoops) {
                for (EdgeUse eu : loop.edges) box.add(eu.v1().loc);
            }
            d_bounds = box;
        }
        return d_bounds;
    }

    void boundsChanged()
    {
        d_bounds = null;
    }

    /** Area of the outer loop less the holes. */
    public double getArea()
    {
        double area = 0;
        Vector3d n = plane.getNormal();
        for (FaceLoop loop : edgeLoops) {
            area += Util3D.newellNormal(loop.getPoints()).dot(n) * 0.5;
        }
        return Math.abs(area);
    }

    /** Recomputes the plane from the outer loop (Newell's method), keeping its side. */
    public void calcPlane()
    {
        FaceLoop outer = outerLoop();
        if (outer == null || outer.edges.size() < 3) return;
        List<Point3d> pts = outer.getPoints();
        Vector3d n = Util3D.newellNormal(pts);
        if (n.length() <= 1e-15) return;
        plane = new Plane3d(n, Util3D.average(pts));
    }

    /** World to plane-local matrix (local z along the normal). */
    Matrix4d worldToLocal()
    {
        return Util.getWorldToLocalXform(plane);
    }

    /** The loops in plane-local 2D coordinates, with the vertex of each point. */
    List<List<Point2d>> loops2d(Matrix4d wl, List<List<Vertex>> vertsOut)
    {
        List<List<Point2d>> result = new ArrayList<>();
        for (FaceLoop loop : edgeLoops) {
            List<Point2d> l = new ArrayList<>();
            List<Vertex> vl = new ArrayList<>();
            for (EdgeUse eu : loop.edges) {
                Point3d p = new Point3d(eu.v1().loc);
                wl.transform(p);
                l.add(new Point2d(p.x, p.y));
                vl.add(eu.v1());
            }
            result.add(l);
            if (vertsOut != null) vertsOut.add(vl);
        }
        return result;
    }

    /** A point strictly inside the face (off its edges), or null if the face has no area. */
    Point3d findInteriorPoint()
    {
        Matrix4d wl = worldToLocal();
        Point2d p = Geom2D.interiorPoint(loops2d(wl, null));
        if (p == null) return null;
        return Geom2D.toWorld(wl, plane, p);
    }

    /**
     * Classifies p, projected on the face's plane: inside, on the outline (within tol) or
     * outside.
     */
    int classify(Point3d p, double tol)
    {
        Matrix4d wl = worldToLocal();
        Point3d l = new Point3d(p);
        wl.transform(l);
        return Geom2D.classify(loops2d(wl, null), new Point2d(l.x, l.y), tol);
    }

    /**
     * Triangulates the face (constrained Delaunay, its edges kept), refining it with extra points
     * when the options ask. Returns null if it fails.
     */
    public Triangulation triangulate(RefinementOptions opts)
    {
        Map<Point3d, Integer> pmap = new java.util.LinkedHashMap<>();
        List<Integer> tris = new ArrayList<>();
        if (!triangulate(opts, pmap, tris)) return null;
        Point3d[] verts = new Point3d[pmap.size()];
        for (Map.Entry<Point3d, Integer> e : pmap.entrySet()) verts[e.getValue()] = e.getKey();
        int[] t = new int[tris.size()];
        for (int m = 0; m < t.length; ++m) t[m] = tris.get(m);
        return new Triangulation(verts, t);
    }

    /**
     * Triangulates the face and appends the triangles to tris as point indices (three per
     * triangle, counter-clockwise about the normal). Points are looked up in pmap by location and
     * new ones added with the next index (pmap.size()). Returns false if the face could not be
     * triangulated (nothing is appended then).
     */
    public boolean triangulate(RefinementOptions opts, Map<Point3d, Integer> pmap, List<Integer> tris)
    {
        if (opts == null) opts = NO_REFINEMENT;
        Matrix4d wl = worldToLocal();
        // points: the face's vertices; constraints: its edges
        Map<Vertex, Integer> vix = new IdentityHashMap<>();
        List<Point2d> pts = new ArrayList<>();
        List<Point3d> pts3 = new ArrayList<>();
        List<int[]> segs = new ArrayList<>();
        List<Boolean> splittable = new ArrayList<>();
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                for (Vertex v : new Vertex[] { eu.edge.v1, eu.edge.v2 }) {
                    if (!vix.containsKey(v)) {
                        Point3d l = new Point3d(v.loc);
                        wl.transform(l);
                        vix.put(v, pts.size());
                        pts.add(new Point2d(l.x, l.y));
                        pts3.add(new Point3d(v.loc));
                    }
                }
            }
        }
        Set<Edge> seen = java.util.Collections.newSetFromMap(new IdentityHashMap<>());
        for (FaceLoop loop : edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                if (!seen.add(eu.edge)) continue;
                segs.add(new int[] { vix.get(eu.edge.v1), vix.get(eu.edge.v2) });
                // edges shared with other faces keep their points so neighbours still match
                splittable.add(eu.edge.faces.size() <= 1);
            }
        }
        if (pts.size() < 3) return false;
        List<List<Point2d>> loops = loops2d(wl, null);
        CDT cdt;
        try {
            cdt = new CDT(pts, segs, splittable);
            cdt.removeOutside(q -> Geom2D.classify(loops, q, 0) > 0);
            if (opts.isRefining()) {
                cdt.refine(opts.minAngle, opts.maxArea, q -> Geom2D.classify(loops, q, 0) > 0);
            }
        } catch (RuntimeException e) {
            return false;
        }
        List<int[]> result = cdt.getTriangles();
        if (result.isEmpty()) return false;
        List<Point2d> all = cdt.getPoints();
        Integer[] index = new Integer[all.size()];
        for (int[] t : result) {
            for (int k = 0; k < 3; ++k) {
                int i = t[k];
                if (index[i] == null) {
                    Point3d p = i < pts3.size() ? pts3.get(i) : Geom2D.toWorld(wl, plane, all.get(i));
                    Integer ix = pmap.get(p);
                    if (ix == null) {
                        ix = pmap.size();
                        pmap.put(p, ix);
                    }
                    index[i] = ix;
                }
                tris.add(index[i]);
            }
        }
        return true;
    }

    @Override
    public String toString()
    {
        return "Face[" + edgeLoops.size() + " loops, plane " + plane + "]";
    }
}

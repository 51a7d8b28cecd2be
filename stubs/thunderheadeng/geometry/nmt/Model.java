// Replacement for the maker's library class thunderheadeng.geometry.nmt.Model (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import javax.vecmath.Matrix3d;
import javax.vecmath.Matrix4d;
import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.IParametric3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.transform.ITransform;

/**
 * A non-manifold topology model of planar faces, straight edges and vertices, each tagged with
 * group ids. Geometry added to the model is merged with what is there: faces and edges are split
 * where they cross or touch, coplanar overlapping faces become shared pieces carrying the groups
 * of all of them, and points closer than {@link #TOL} are one vertex. Edges lying inside a face
 * with open space on both sides belong to its loops twice (internal edges); edges bounding no face
 * are free.
 */
public class Model implements Serializable, Cloneable
{
    private static final long serialVersionUID = 1L;

    /** Distance below which points are the same. */
    static final double TOL = 1e-6;
    private static final double VCELL = 1e-3;

    /** Objects of one group, see {@link Model#getGroup}. */
    public static class Group implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final int id;
        public final List<Face> faces = new ArrayList<>();
        public final List<Edge> edges = new ArrayList<>();
        public final List<Vertex> verts = new ArrayList<>();

        public Group(int id)
        {
            this.id = id;
        }
    }

    /** Where a point lies relative to a face: see {@link Model#testPointOnFace}. */
    public static class PointOnFaceResult implements Serializable
    {
        private static final long serialVersionUID = 1L;

        public final boolean inside;
        public final boolean onBoundary;
        public final boolean outside;

        PointOnFaceResult(int c)
        {
            inside = c > 0;
            onBoundary = c == 0;
            outside = c < 0;
        }
    }

    private transient LinkedHashSet<Vertex> d_verts = new LinkedHashSet<>();
    private transient LinkedHashSet<Edge> d_edges = new LinkedHashSet<>();
    private transient LinkedHashSet<Face> d_faces = new LinkedHashSet<>();
    private transient Map<Long, List<Vertex>> d_vgrid;

    public Model()
    {
    }

    // ------------------------------------------------------------------ queries

    public List<Face> getFaces()
    {
        return new ArrayList<>(d_faces);
    }

    public List<Face> getFaces(int group)
    {
        return getFaces(f -> f.partOfGroup(group));
    }

    public List<Face> getFaces(Predicate<? super Face> filter)
    {
        List<Face> r = new ArrayList<>();
        for (Face f : d_faces) {
            if (filter.test(f)) r.add(f);
        }
        return r;
    }

    public List<Edge> getEdges()
    {
        return new ArrayList<>(d_edges);
    }

    public List<Edge> getEdges(int group)
    {
        return getEdges(e -> e.partOfGroup(group));
    }

    List<Edge> getEdges(Predicate<? super Edge> filter)
    {
        List<Edge> r = new ArrayList<>();
        for (Edge e : d_edges) {
            if (filter.test(e)) r.add(e);
        }
        return r;
    }

    public List<Vertex> getVerts()
    {
        return new ArrayList<>(d_verts);
    }

    public List<Vertex> getVerts(int group)
    {
        List<Vertex> r = new ArrayList<>();
        for (Vertex v : d_verts) {
            if (v.partOfGroup(group)) r.add(v);
        }
        return r;
    }

    boolean isEmpty()
    {
        return d_faces.isEmpty() && d_edges.isEmpty() && d_verts.isEmpty();
    }

    /** The faces, edges and/or vertices of a group. */
    public Group getGroup(int id, boolean faces, boolean edges, boolean verts)
    {
        Group g = new Group(id);
        if (faces) g.faces.addAll(getFaces(id));
        if (edges) g.edges.addAll(getEdges(id));
        if (verts) g.verts.addAll(getVerts(id));
        return g;
    }

    AABox getBounds()
    {
        AABox box = new AABox();
        for (Vertex v : d_verts) box.add(v.loc);
        return box;
    }

    /** @return the box around all vertices of the model (invalid for an empty model) */
    public AABox getBoundingBox()
    {
        return getBounds();
    }

    /** Edges whose bounds come within TOL of the box. */
    public List<Edge> findEdges(AABox box)
    {
        List<Edge> r = new ArrayList<>();
        if (!box.isValid()) return r;
        for (Edge e : d_edges) {
            if (e.near(box, TOL)) r.add(e);
        }
        return r;
    }

    /** A point strictly inside the face, or null if it has no area. */
    public Point3d findPointInFace(Face face)
    {
        return face.findInteriorPoint();
    }

    /**
     * The face holding p: p's projection on the face lies inside it or on its outline, and p is
     * within 1e-4 of its plane. The nearest such face, or null.
     */
    public Face findFace(Point3d p)
    {
        Face best = null;
        double bestD = 1e-4;
        for (Face f : d_faces) {
            double d = Math.abs(f.plane.distance(p));
            if (d > bestD) continue;
            if (!f.bounds().contains(p, 1e-4)) continue;
            if (f.classify(p, TOL) >= 0) {
                best = f;
                bestD = d;
            }
        }
        return best;
    }

    /** Classifies p, projected on the face's plane, against the face (outline within TOL counts as on it). */
    public PointOnFaceResult testPointOnFace(Face face, Point3d p)
    {
        return new PointOnFaceResult(face.classify(p, TOL));
    }

    /**
     * True if p lies in the solid bounded by the model's faces (on the surface counts as inside).
     * Faces need not be consistently oriented: inside is decided by counting surface crossings.
     */
    public boolean contains(Point3d p)
    {
        return classifySolid(p) >= 0;
    }

    /** 1 inside the solid, 0 on its surface, -1 outside. */
    int classifySolid(Point3d p)
    {
        if (d_faces.isEmpty()) return -1;
        for (Face f : d_faces) {
            if (Math.abs(f.plane.distance(p)) <= TOL && f.bounds().contains(p, TOL) && f.classify(p, TOL) >= 0) {
                return 0;
            }
        }
        Vector3d[] dirs = {
            new Vector3d(0.5773, 0.5774, 0.5775), new Vector3d(-0.6123, 0.3536, 0.7071),
            new Vector3d(0.2673, -0.8018, 0.5345), new Vector3d(-0.3015, -0.3015, -0.9045),
            new Vector3d(0.8165, 0.4082, -0.4082)
        };
        int in = 0, votes = 0;
        for (Vector3d d : dirs) {
            int c = countCrossings(p, d);
            if (c < 0) continue; // grazing hit: try another ray
            votes++;
            if ((c & 1) == 1) in++;
            if (votes == 3) break;
        }
        if (votes == 0) return -1;
        return 2 * in > votes ? 1 : -1;
    }

    /** Faces crossed by the ray p + t d (t > 0), or -1 if the ray passes too near an edge. */
    private int countCrossings(Point3d p, Vector3d d)
    {
        int count = 0;
        for (Face f : d_faces) {
            double denom = f.plane.x * d.x + f.plane.y * d.y + f.plane.z * d.z;
            if (Math.abs(denom) < 1e-12) continue;
            double t = -f.plane.distance(p) / denom;
            if (t <= 0) continue;
            Point3d q = new Point3d(p.x + t * d.x, p.y + t * d.y, p.z + t * d.z);
            if (!f.bounds().contains(q, TOL)) continue;
            int c = f.classify(q, TOL * 10);
            if (c == 0) return -1;
            if (c > 0) count++;
        }
        return count;
    }

    // ------------------------------------------------------------------ adding

    /** Adds a polygon face (one loop) whose edges and vertices are in the same group. */
    public boolean addPolygonFace(int group, Plane3d plane, Point3d... points)
    {
        int[] g = { group };
        return addPolygonFace(plane, new Point3d[][] { points }, g, Collections.nCopies(points.length, g),
                Collections.nCopies(points.length, g));
    }

    /**
     * Adds a polygon face with holes. edgeGroups gives the groups of each edge, loop after loop
     * (the edge from each point to the next); vertGroups those of each point. Either may be empty,
     * and then the face's groups are used.
     */
    public boolean addPolygonFace(Plane3d plane, Point3d[][] loops, int[] faceGroups, List<int[]> edgeGroups,
            List<int[]> vertGroups)
    {
        FaceSpec spec = new FaceSpec(plane, faceGroups);
        int k = 0;
        for (Point3d[] loop : loops) {
            for (int m = 0; m < loop.length; ++m, ++k) {
                int[] eg = k < edgeGroups.size() ? edgeGroups.get(k) : faceGroups;
                int[] vg = k < vertGroups.size() ? vertGroups.get(k) : faceGroups;
                spec.addSeg(loop[m], loop[(m + 1) % loop.length], eg);
                spec.addPoint(loop[m], vg);
            }
        }
        return insert(Collections.singletonList(spec), Collections.emptyList())[0];
    }

    /** Adds a face bounded by the curves (in any order; curved ones are approximated by segments). */
    public boolean addFace(int group, Plane3d plane, Collection<? extends IParametric3D> boundary)
    {
        int[] g = { group };
        FaceSpec spec = new FaceSpec(plane, g);
        for (IParametric3D c : boundary) {
            List<Point3d> pts = polyline(c);
            for (int m = 0; m + 1 < pts.size(); ++m) {
                spec.addSeg(pts.get(m), pts.get(m + 1), g);
                spec.addPoint(pts.get(m), g);
            }
            spec.addPoint(pts.get(pts.size() - 1), g);
        }
        return insert(Collections.singletonList(spec), Collections.emptyList())[0];
    }

    /** Adds a copy of a face (e.g. of another model), its face and edges in the given groups. */
    public boolean addFace(Face face, int[] groups)
    {
        FaceSpec spec = new FaceSpec(face.plane, groups);
        for (FaceLoop loop : face.edgeLoops) {
            for (EdgeUse eu : loop.edges) {
                spec.addSeg(eu.v1().loc, eu.v2().loc, groups);
                spec.addPoint(eu.v1().loc, groups);
            }
        }
        return insert(Collections.singletonList(spec), Collections.emptyList())[0];
    }

    /** Adds an edge (a curved one as several); it is split where it meets the model's faces and edges. */
    public void addEdge(int group, IParametric3D curve)
    {
        addEdges(group, Collections.singletonList(curve));
    }

    public void addEdges(int group, Collection<? extends IParametric3D> curves)
    {
        int[] g = { group };
        List<EdgeSpec> specs = new ArrayList<>();
        for (IParametric3D c : curves) {
            List<Point3d> pts = polyline(c);
            for (int m = 0; m + 1 < pts.size(); ++m) {
                if (pts.get(m).distance(pts.get(m + 1)) > TOL) specs.add(new EdgeSpec(pts.get(m), pts.get(m + 1), g, g));
            }
        }
        insert(Collections.emptyList(), specs);
    }

    /** Adds all of another model (its groups kept); the other model is not changed. */
    public void merge(Model other)
    {
        List<FaceSpec> faces = new ArrayList<>();
        for (Face f : other.d_faces) faces.add(FaceSpec.of(f));
        List<EdgeSpec> edges = new ArrayList<>();
        for (Edge e : other.d_edges) {
            if (e.faces.isEmpty()) edges.add(new EdgeSpec(e.v1.loc, e.v2.loc, e.groups, null));
        }
        insert(faces, edges);
        for (Vertex v : other.d_verts) {
            Vertex mine = findVertex(v.loc);
            if (mine != null) mine.groups = NmtUtil.union(mine.groups, v.groups);
        }
    }

    private static List<Point3d> polyline(IParametric3D c)
    {
        List<Point3d> pts = new ArrayList<>();
        if (c.isLinear()) {
            pts.add(c.get(0));
            pts.add(c.get(1));
            return pts;
        }
        int n = 16;
        for (int m = 0; m <= n; ++m) pts.add(c.get((double) m / n));
        return pts;
    }

    // ------------------------------------------------------------------ removing

    /**
     * Removes a face. With delEdges its edges left without faces are removed too, with delVerts
     * the vertices left without edges.
     */
    public void deleteFace(Face face, boolean delEdges, boolean delVerts)
    {
        if (!d_faces.remove(face)) return;
        Set<Edge> edges = face.getEdges();
        for (Edge e : edges) {
            e.faces.remove(face);
            if (delEdges && e.faces.isEmpty()) removeEdge(e, delVerts);
        }
    }

    /**
     * Removes an edge. Faces using it that all lie in one plane are joined into what is left
     * without it (an edge inside a face just goes); faces of different planes meeting at it are
     * removed. With delVerts, its vertices left without edges are removed too.
     */
    public void deleteEdge(Edge edge, boolean delVerts)
    {
        if (!d_edges.contains(edge)) return;
        List<Face> faces = new ArrayList<>(edge.faces);
        boolean oneplane = true;
        for (Face f : faces) {
            if (!parallel(f.plane, faces.get(0).plane)) oneplane = false;
            for (Vertex v : new Vertex[] { edge.v1, edge.v2 }) {
                if (Math.abs(faces.get(0).plane.distance(v.loc)) > TOL) oneplane = false;
            }
        }
        FaceSpec joined = null;
        if (!faces.isEmpty() && oneplane) {
            int[] groups = AModelObj.NO_GROUPS;
            for (Face f : faces) groups = NmtUtil.union(groups, f.groups);
            joined = new FaceSpec(faces.get(0).plane, groups);
            for (Face f : faces) {
                for (FaceLoop loop : f.edgeLoops) {
                    for (EdgeUse eu : loop.edges) {
                        if (eu.edge != edge) joined.addSeg(eu.v1().loc, eu.v2().loc, eu.edge.groups);
                    }
                }
            }
        }
        for (Face f : faces) detachFace(f);
        removeEdge(edge, false);
        if (joined != null && !joined.segs.isEmpty() && joined.area() > TOL * TOL) {
            Job job = new Job();
            job.members.add(joined);
            Set<Vertex> tv = Collections.newSetFromMap(new IdentityHashMap<>());
            Set<Edge> te = Collections.newSetFromMap(new IdentityHashMap<>());
            runJob(job, tv, te);
        }
        if (delVerts) {
            if (edge.v1.edges.isEmpty()) removeVertex(edge.v1);
            if (edge.v2.edges.isEmpty()) removeVertex(edge.v2);
        }
    }

    private void removeEdge(Edge e, boolean delVerts)
    {
        d_edges.remove(e);
        e.v1.edges.remove(e);
        e.v2.edges.remove(e);
        if (delVerts) {
            if (e.v1.edges.isEmpty()) removeVertex(e.v1);
            if (e.v2.edges.isEmpty()) removeVertex(e.v2);
        }
    }

    private void removeVertex(Vertex v)
    {
        if (d_verts.remove(v) && d_vgrid != null) {
            List<Vertex> l = d_vgrid.get(cellKey(v.loc));
            if (l != null) l.remove(v);
        }
    }

    // ------------------------------------------------------------------ copying, moving

    @Override
    public Model clone()
    {
        Model m = new Model();
        Map<Vertex, Vertex> vmap = new IdentityHashMap<>();
        Map<Edge, Edge> emap = new IdentityHashMap<>();
        for (Vertex v : d_verts) {
            Vertex c = new Vertex(v.loc);
            c.groups = v.groups;
            vmap.put(v, c);
            m.d_verts.add(c);
        }
        for (Edge e : d_edges) {
            Edge c = new Edge(vmap.get(e.v1), vmap.get(e.v2));
            c.groups = e.groups;
            c.curve = e.curve;
            c.v1.edges.add(c);
            c.v2.edges.add(c);
            emap.put(e, c);
            m.d_edges.add(c);
        }
        for (Face f : d_faces) {
            Face c = new Face(f.plane);
            c.groups = f.groups;
            for (FaceLoop loop : f.edgeLoops) {
                FaceLoop cl = new FaceLoop();
                cl.face = c;
                for (EdgeUse eu : loop.edges) {
                    EdgeUse ceu = new EdgeUse(emap.get(eu.edge), eu.forward);
                    ceu.loop = cl;
                    cl.edges.add(ceu);
                    if (!ceu.edge.faces.contains(c)) ceu.edge.faces.add(c);
                }
                c.edgeLoops.add(cl);
            }
            m.d_faces.add(c);
        }
        return m;
    }

    /**
     * Moves the model by the matrix (the transform object is not needed for that). Loops keep
     * their order, so a mirroring matrix leaves them clockwise about the moved normals.
     */
    public void transform(ITransform xform, Matrix4d matrix)
    {
        if (matrix == null) return;
        for (Vertex v : d_verts) matrix.transform(v.loc);
        for (Edge e : d_edges) e.updateCurve();
        for (Face f : d_faces) f.boundsChanged();
        Matrix3d lin = new Matrix3d();
        matrix.getRotationScale(lin);
        Matrix3d nm = new Matrix3d(lin);
        if (Math.abs(nm.determinant()) > 1e-300) {
            nm.invert();
            nm.transpose();
        }
        for (Face f : d_faces) {
            Vector3d n = f.plane.getNormal();
            nm.transform(n);
            Point3d p = f.plane.getPoint();
            matrix.transform(p);
            if (n.length() > 0) f.plane = new Plane3d(n, p);
        }
        d_vgrid = null;
    }

    // ------------------------------------------------------------------ serialization

    private void writeObject(ObjectOutputStream out) throws IOException
    {
        out.defaultWriteObject();
        Map<Vertex, Integer> vix = new IdentityHashMap<>();
        Map<Edge, Integer> eix = new IdentityHashMap<>();
        out.writeInt(d_verts.size());
        for (Vertex v : d_verts) {
            vix.put(v, vix.size());
            out.writeDouble(v.loc.x);
            out.writeDouble(v.loc.y);
            out.writeDouble(v.loc.z);
            out.writeObject(v.groups);
        }
        out.writeInt(d_edges.size());
        for (Edge e : d_edges) {
            eix.put(e, eix.size());
            out.writeInt(vix.get(e.v1));
            out.writeInt(vix.get(e.v2));
            out.writeObject(e.groups);
        }
        out.writeInt(d_faces.size());
        for (Face f : d_faces) {
            out.writeObject(new double[] { f.plane.x, f.plane.y, f.plane.z, f.plane.w });
            out.writeObject(f.groups);
            out.writeInt(f.edgeLoops.size());
            for (FaceLoop loop : f.edgeLoops) {
                int[] l = new int[loop.edges.size()];
                for (int m = 0; m < l.length; ++m) {
                    EdgeUse eu = loop.edges.get(m);
                    l[m] = eix.get(eu.edge) * 2 + (eu.forward ? 0 : 1);
                }
                out.writeObject(l);
            }
        }
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        in.defaultReadObject();
        d_verts = new LinkedHashSet<>();
        d_edges = new LinkedHashSet<>();
        d_faces = new LinkedHashSet<>();
        int nv = in.readInt();
        Vertex[] verts = new Vertex[nv];
        for (int m = 0; m < nv; ++m) {
            verts[m] = new Vertex(new Point3d(in.readDouble(), in.readDouble(), in.readDouble()));
            verts[m].groups = (int[]) in.readObject();
            d_verts.add(verts[m]);
        }
        int ne = in.readInt();
        Edge[] edges = new Edge[ne];
        for (int m = 0; m < ne; ++m) {
            edges[m] = new Edge(verts[in.readInt()], verts[in.readInt()]);
            edges[m].groups = (int[]) in.readObject();
            edges[m].v1.edges.add(edges[m]);
            edges[m].v2.edges.add(edges[m]);
            d_edges.add(edges[m]);
        }
        int nf = in.readInt();
        for (int m = 0; m < nf; ++m) {
            double[] pl = (double[]) in.readObject();
            Face f = new Face(new Plane3d(pl[0], pl[1], pl[2], pl[3]));
            f.groups = (int[]) in.readObject();
            int nl = in.readInt();
            for (int k = 0; k < nl; ++k) {
                int[] l = (int[]) in.readObject();
                FaceLoop loop = new FaceLoop();
                loop.face = f;
                for (int x : l) {
                    EdgeUse eu = new EdgeUse(edges[x >> 1], (x & 1) == 0);
                    eu.loop = loop;
                    loop.edges.add(eu);
                    if (!eu.edge.faces.contains(f)) eu.edge.faces.add(f);
                }
                f.edgeLoops.add(loop);
            }
            d_faces.add(f);
        }
    }

    // ------------------------------------------------------------------ vertices and edges

    private static long cellKey(long ix, long iy, long iz)
    {
        return (ix * 73856093L) ^ (iy * 19349663L) ^ (iz * 83492791L);
    }

    private static long cellKey(Point3d p)
    {
        return cellKey((long) Math.floor(p.x / VCELL), (long) Math.floor(p.y / VCELL), (long) Math.floor(p.z / VCELL));
    }

    private Map<Long, List<Vertex>> vgrid()
    {
        if (d_vgrid == null) {
            d_vgrid = new HashMap<>();
            for (Vertex v : d_verts) d_vgrid.computeIfAbsent(cellKey(v.loc), k -> new ArrayList<>()).add(v);
        }
        return d_vgrid;
    }

    /** The vertex within TOL of p, or null. */
    Vertex findVertex(Point3d p)
    {
        Map<Long, List<Vertex>> grid = vgrid();
        Vertex best = null;
        double bestD = TOL;
        long x0 = (long) Math.floor((p.x - TOL) / VCELL), x1 = (long) Math.floor((p.x + TOL) / VCELL);
        long y0 = (long) Math.floor((p.y - TOL) / VCELL), y1 = (long) Math.floor((p.y + TOL) / VCELL);
        long z0 = (long) Math.floor((p.z - TOL) / VCELL), z1 = (long) Math.floor((p.z + TOL) / VCELL);
        for (long ix = x0; ix <= x1; ++ix) {
            for (long iy = y0; iy <= y1; ++iy) {
                for (long iz = z0; iz <= z1; ++iz) {
                    List<Vertex> l = grid.get(cellKey(ix, iy, iz));
                    if (l == null) continue;
                    for (Vertex v : l) {
                        double d = v.loc.distance(p);
                        if (d <= bestD) {
                            bestD = d;
                            best = v;
                        }
                    }
                }
            }
        }
        return best;
    }

    private Vertex vertex(Point3d p, int[] groups, boolean addGroups, Set<Vertex> touched)
    {
        Vertex v = findVertex(p);
        if (v != null) {
            if (addGroups) v.groups = NmtUtil.union(v.groups, groups);
            return v;
        }
        v = new Vertex(p);
        v.groups = groups == null ? AModelObj.NO_GROUPS : groups;
        d_verts.add(v);
        vgrid().computeIfAbsent(cellKey(v.loc), k -> new ArrayList<>()).add(v);
        if (touched != null) touched.add(v);
        return v;
    }

    private static Edge findEdge(Vertex a, Vertex b)
    {
        for (Edge e : a.edges) {
            if (e.other(a) == b) return e;
        }
        return null;
    }

    private Edge edge(Vertex a, Vertex b, int[] groups, Set<Edge> touched)
    {
        Edge e = findEdge(a, b);
        if (e != null) {
            e.groups = NmtUtil.union(e.groups, groups);
            return e;
        }
        e = new Edge(a, b);
        e.groups = groups == null ? AModelObj.NO_GROUPS : groups;
        a.edges.add(e);
        b.edges.add(e);
        d_edges.add(e);
        if (touched != null) touched.add(e);
        return e;
    }

    private Face createFace(Plane3d plane, List<List<Vertex>> loops, int[] groups, Set<Edge> touchedEdges)
    {
        Face f = new Face(plane);
        f.groups = groups;
        for (List<Vertex> lv : loops) {
            FaceLoop loop = new FaceLoop();
            loop.face = f;
            for (int m = 0; m < lv.size(); ++m) {
                Vertex a = lv.get(m), b = lv.get((m + 1) % lv.size());
                if (a == b) continue;
                Edge e = edge(a, b, null, touchedEdges);
                EdgeUse eu = new EdgeUse(e, e.v1 == a);
                eu.loop = loop;
                loop.edges.add(eu);
                if (!e.faces.contains(f)) e.faces.add(f);
            }
            if (!loop.edges.isEmpty()) f.edgeLoops.add(loop);
        }
        if (f.edgeLoops.isEmpty()) return null;
        d_faces.add(f);
        return f;
    }

    private void detachFace(Face f)
    {
        d_faces.remove(f);
        for (Edge e : f.getEdges()) e.faces.remove(f);
    }

    /** Splits the edge at the vertices (inside it), replacing it in the loops of its faces. */
    private void splitEdge(Edge e, List<Vertex> at, Set<Edge> touched)
    {
        List<Vertex> sorted = new ArrayList<>(at);
        Point3d a = e.v1.loc, b = e.v2.loc;
        sorted.sort((x, y) -> Double.compare(Util3D.tOnLineSeg(a, b, x.loc), Util3D.tOnLineSeg(a, b, y.loc)));
        List<Vertex> chain = new ArrayList<>();
        chain.add(e.v1);
        for (Vertex v : sorted) {
            if (v != chain.get(chain.size() - 1) && v != e.v2) chain.add(v);
        }
        chain.add(e.v2);
        if (chain.size() == 2) return;
        List<Edge> pieces = new ArrayList<>();
        for (int m = 0; m + 1 < chain.size(); ++m) {
            Edge p = edge(chain.get(m), chain.get(m + 1), e.groups, touched);
            pieces.add(p);
        }
        for (Face f : new ArrayList<>(e.faces)) {
            for (FaceLoop loop : f.edgeLoops) {
                for (int m = loop.edges.size() - 1; m >= 0; --m) {
                    EdgeUse eu = loop.edges.get(m);
                    if (eu.edge != e) continue;
                    List<EdgeUse> repl = new ArrayList<>();
                    for (int k = 0; k < pieces.size(); ++k) {
                        Edge p = pieces.get(k);
                        EdgeUse n = new EdgeUse(p, p.v1 == chain.get(k));
                        n.loop = loop;
                        repl.add(n);
                    }
                    if (!eu.forward) {
                        Collections.reverse(repl);
                        for (EdgeUse n : repl) n.forward = !n.forward;
                    }
                    loop.edges.remove(m);
                    loop.edges.addAll(m, repl);
                }
            }
            for (Edge p : pieces) {
                if (!p.faces.contains(f)) p.faces.add(f);
            }
        }
        e.faces.clear();
        removeEdge(e, false);
    }

    // ------------------------------------------------------------------ insertion

    /** A face to insert: a plane and boundary segments (an even-odd region), with groups. */
    static final class FaceSpec
    {
        final Plane3d plane;
        final int[] groups;
        final List<Point3d[]> segs = new ArrayList<>();
        final List<int[]> segGroups = new ArrayList<>();
        final List<Point3d> points = new ArrayList<>();
        final List<int[]> pointGroups = new ArrayList<>();
        Face source;
        AABox box = new AABox();
        Matrix4d wl;
        List<double[]> segs2d;

        FaceSpec(Plane3d plane, int[] groups)
        {
            this.plane = new Plane3d(plane);
            this.groups = groups == null ? AModelObj.NO_GROUPS : groups;
        }

        static FaceSpec of(Face f)
        {
            FaceSpec s = new FaceSpec(f.plane, f.groups);
            for (FaceLoop loop : f.edgeLoops) {
                for (EdgeUse eu : loop.edges) {
                    s.addSeg(eu.v1().loc, eu.v2().loc, eu.edge.groups);
                    s.addPoint(eu.v1().loc, eu.v1().groups);
                }
            }
            return s;
        }

        void addSeg(Point3d a, Point3d b, int[] g)
        {
            if (a.distance(b) <= TOL) return;
            segs.add(new Point3d[] { new Point3d(a), new Point3d(b) });
            segGroups.add(g == null ? groups : g);
            box.add(a);
            box.add(b);
        }

        void addPoint(Point3d p, int[] g)
        {
            points.add(new Point3d(p));
            pointGroups.add(g == null ? groups : g);
        }

        Matrix4d wl()
        {
            if (wl == null) wl = Util.getWorldToLocalXform(plane);
            return wl;
        }

        Point2d to2d(Point3d p)
        {
            Point3d l = new Point3d(p);
            wl().transform(l);
            return new Point2d(l.x, l.y);
        }

        List<double[]> segs2d()
        {
            if (segs2d == null) {
                segs2d = new ArrayList<>();
                for (Point3d[] s : segs) {
                    Point2d a = to2d(s[0]), b = to2d(s[1]);
                    segs2d.add(new double[] { a.x, a.y, b.x, b.y });
                }
            }
            return segs2d;
        }

        /** The region's area (even-odd), 0 if it has none. */
        double area()
        {
            // the boundary is a closed set of segments: the sum of their cross products is twice the signed area
            double a = 0;
            for (double[] s : segs2d()) a += s[0] * s[3] - s[2] * s[1];
            return Math.abs(a * 0.5);
        }
    }

    /** An edge to insert. */
    static final class EdgeSpec
    {
        final Point3d a, b;
        final int[] groups;
        final int[] vertGroups;

        EdgeSpec(Point3d a, Point3d b, int[] groups, int[] vertGroups)
        {
            this.a = new Point3d(a);
            this.b = new Point3d(b);
            this.groups = groups == null ? AModelObj.NO_GROUPS : groups;
            this.vertGroups = vertGroups;
        }
    }

    /** A job: the faces of one plane to be re-arranged together, with the segments cut into them. */
    private static final class Job
    {
        final List<FaceSpec> members = new ArrayList<>();
        final List<Point3d[]> cuts = new ArrayList<>();
        final List<int[]> cutGroups = new ArrayList<>();
    }

    private static boolean parallel(Plane3d p, Plane3d q)
    {
        return Math.abs(p.x * q.x + p.y * q.y + p.z * q.z) >= 1 - 1e-9;
    }

    private static boolean coplanar(FaceSpec f, FaceSpec g)
    {
        if (!parallel(f.plane, g.plane)) return false;
        for (Point3d[] s : g.segs) {
            if (Math.abs(f.plane.distance(s[0])) > TOL) return false;
        }
        return true;
    }

    private static int find(int[] p, int x)
    {
        while (p[x] != x) {
            p[x] = p[p[x]];
            x = p[x];
        }
        return x;
    }

    /**
     * Inserts faces and edges, merging them with the model. Returns, per face, whether it was
     * valid (a plane and an area).
     */
    boolean[] insert(List<FaceSpec> newFaces, List<EdgeSpec> newEdges)
    {
        boolean[] ok = new boolean[newFaces.size()];
        List<FaceSpec> specs = new ArrayList<>();
        for (int m = 0; m < newFaces.size(); ++m) {
            FaceSpec s = newFaces.get(m);
            if (s.plane.isValid() && !s.segs.isEmpty() && s.area() > TOL * TOL) {
                ok[m] = true;
                specs.add(s);
            }
        }
        int numNew = specs.size();
        // existing faces that take part become specs too
        Map<Face, Integer> existingIx = new IdentityHashMap<>();
        List<Point3d> splitPoints = new ArrayList<>();
        List<Point3d[]> pendingCutA = new ArrayList<>();
        List<int[]> pendingCutInfo = new ArrayList<>(); // { target spec, group source spec }
        List<int[]> coplanarPairs = new ArrayList<>();
        List<Object[]> inPlaneSegs = new ArrayList<>(); // { spec index, Point3d[] seg, groups }
        List<Face> faceList = new ArrayList<>(d_faces);
        List<AABox> faceBoxes = new ArrayList<>(faceList.size());
        for (Face f : faceList) faceBoxes.add(f.bounds());

        // new faces against existing faces, and against each other
        for (int i = 0; i < numNew; ++i) {
            FaceSpec f = specs.get(i);
            for (int k = 0; k < faceList.size(); ++k) {
                if (!faceBoxes.get(k).intersects(f.box, TOL)) continue;
                Face g = faceList.get(k);
                Integer gi = existingIx.get(g);
                FaceSpec gs = gi != null ? specs.get(gi) : FaceSpec.of(g);
                if (!relate(f, gs, i, -1, specs, existingIx, g, coplanarPairs, pendingCutA, pendingCutInfo, splitPoints)) continue;
            }
            for (int j = i + 1; j < numNew; ++j) {
                FaceSpec g = specs.get(j);
                if (!g.box.intersects(f.box, TOL)) continue;
                relate(f, g, i, j, specs, existingIx, null, coplanarPairs, pendingCutA, pendingCutInfo, splitPoints);
            }
            // existing edges lying in the face's plane become segments of its arrangement; edges
            // crossing its plane inside it get a vertex there
            for (Edge e : d_edges) {
                if (!e.near(f.box, TOL)) continue;
                double d1 = f.plane.distance(e.v1.loc), d2 = f.plane.distance(e.v2.loc);
                if (Math.abs(d1) <= TOL && Math.abs(d2) <= TOL) {
                    inPlaneSegs.add(new Object[] { i, new Point3d[] { e.v1.loc, e.v2.loc }, e.groups });
                } else if ((d1 > TOL && d2 < -TOL) || (d1 < -TOL && d2 > TOL)) {
                    Point3d p = Util3D.linesegPoint(e.v1.loc, e.v2.loc, d1 / (d1 - d2));
                    if (Geom2D.classifySegs(f.segs2d(), f.to2d(p), TOL) >= 0) splitPoints.add(p);
                }
            }
        }
        // new edges against all faces (existing and new) and all edges
        List<EdgeSpec> freeEdges = new ArrayList<>();
        for (EdgeSpec es : newEdges) {
            AABox eb = new AABox(es.a, es.b);
            boolean inFace = false;
            for (int k = 0; k < faceList.size(); ++k) {
                if (!faceBoxes.get(k).intersects(eb, TOL)) continue;
                Face g = faceList.get(k);
                double d1 = g.plane.distance(es.a), d2 = g.plane.distance(es.b);
                if (Math.abs(d1) <= TOL && Math.abs(d2) <= TOL) {
                    Integer gi = existingIx.get(g);
                    FaceSpec gs = gi != null ? specs.get(gi) : FaceSpec.of(g);
                    if (!overlapsRegion(gs, es.a, es.b)) continue;
                    if (gi == null) {
                        gs.source = g;
                        gi = specs.size();
                        specs.add(gs);
                        existingIx.put(g, gi);
                    }
                    inPlaneSegs.add(new Object[] { gi, new Point3d[] { es.a, es.b }, es.groups });
                    inFace = true;
                } else if ((d1 > TOL && d2 < -TOL) || (d1 < -TOL && d2 > TOL)) {
                    Point3d p = Util3D.linesegPoint(es.a, es.b, d1 / (d1 - d2));
                    if (g.classify(p, TOL) >= 0) splitPoints.add(p);
                }
            }
            for (int i = 0; i < numNew; ++i) {
                FaceSpec f = specs.get(i);
                if (!f.box.intersects(eb, TOL)) continue;
                double d1 = f.plane.distance(es.a), d2 = f.plane.distance(es.b);
                if (Math.abs(d1) <= TOL && Math.abs(d2) <= TOL) {
                    inPlaneSegs.add(new Object[] { i, new Point3d[] { es.a, es.b }, es.groups });
                    inFace = true;
                } else if ((d1 > TOL && d2 < -TOL) || (d1 < -TOL && d2 > TOL)) {
                    Point3d p = Util3D.linesegPoint(es.a, es.b, d1 / (d1 - d2));
                    if (Geom2D.classifySegs(f.segs2d(), f.to2d(p), TOL) >= 0) splitPoints.add(p);
                }
            }
            // crossings with edges (free edges and edges of other planes)
            for (Edge e : d_edges) {
                if (!e.near(eb, TOL)) continue;
                addSegSegPoints(es.a, es.b, e.v1.loc, e.v2.loc, splitPoints);
            }
            for (EdgeSpec other : newEdges) {
                if (other == es) continue;
                if (!new AABox(other.a, other.b).intersects(eb, TOL)) continue;
                addSegSegPoints(es.a, es.b, other.a, other.b, splitPoints);
            }
            if (!inFace) freeEdges.add(es);
        }

        // group the specs into jobs: coplanar overlapping ones together
        int n = specs.size();
        int[] parent = new int[n];
        for (int m = 0; m < n; ++m) parent[m] = m;
        for (int[] pr : coplanarPairs) parent[find(parent, pr[0])] = find(parent, pr[1]);
        Map<Integer, Job> jobs = new java.util.LinkedHashMap<>();
        for (int m = 0; m < n; ++m) jobs.computeIfAbsent(find(parent, m), k -> new Job()).members.add(specs.get(m));
        for (int m = 0; m < pendingCutA.size(); ++m) {
            Job job = jobs.get(find(parent, pendingCutInfo.get(m)[0]));
            job.cuts.add(pendingCutA.get(m));
            job.cutGroups.add(specs.get(pendingCutInfo.get(m)[1]).groups);
        }
        for (Object[] s : inPlaneSegs) {
            Job job = jobs.get(find(parent, (Integer) s[0]));
            job.cuts.add((Point3d[]) s[1]);
            job.cutGroups.add((int[]) s[2]);
        }

        Set<Vertex> touchedVerts = Collections.newSetFromMap(new IdentityHashMap<>());
        Set<Edge> touchedEdges = Collections.newSetFromMap(new IdentityHashMap<>());
        // vertices of the new faces first, so their groups are kept
        for (int m = 0; m < numNew; ++m) {
            FaceSpec s = specs.get(m);
            for (int k = 0; k < s.points.size(); ++k) vertex(s.points.get(k), s.pointGroups.get(k), true, touchedVerts);
        }
        for (Job job : jobs.values()) runJob(job, touchedVerts, touchedEdges);
        for (EdgeSpec es : newEdges) {
            int[] vg = es.vertGroups != null ? es.vertGroups : es.groups;
            touchedVerts.add(vertex(es.a, vg, true, touchedVerts));
            touchedVerts.add(vertex(es.b, vg, true, touchedVerts));
        }
        for (EdgeSpec es : freeEdges) {
            Vertex a = vertex(es.a, null, false, touchedVerts), b = vertex(es.b, null, false, touchedVerts);
            if (a != b) edge(a, b, es.groups, touchedEdges);
        }
        for (EdgeSpec es : newEdges) {
            // groups of a given edge reach every piece along it, whichever job made them
            Vertex a = findVertex(es.a), b = findVertex(es.b);
            if (a != null && b != null && a != b) {
                Edge e = findEdge(a, b);
                if (e != null) e.groups = NmtUtil.union(e.groups, es.groups);
            }
        }
        for (Point3d p : splitPoints) vertex(p, null, false, touchedVerts);
        fixJunctions(touchedVerts, touchedEdges, newEdges);
        // vertices left without edges (split points off every edge) go away
        for (Vertex v : touchedVerts) {
            if (v.edges.isEmpty()) removeVertex(v);
        }
        return ok;
    }

    /**
     * Relates spec f (index i) to another face: g is a new spec (index j) or an existing face
     * (j = -1, face given). Coplanar overlapping faces are paired; others get cut segments.
     */
    private boolean relate(FaceSpec f, FaceSpec gs, int i, int j, List<FaceSpec> specs, Map<Face, Integer> existingIx,
            Face g, List<int[]> coplanarPairs, List<Point3d[]> cuts, List<int[]> cutInfo, List<Point3d> splitPoints)
    {
        if (coplanar(f, gs)) {
            if (!regionsOverlap(f, gs)) return false;
            int gi = j >= 0 ? j : register(g, gs, specs, existingIx);
            coplanarPairs.add(new int[] { i, gi });
            return true;
        }
        List<double[]> segsOnBoth = new ArrayList<>();
        List<Point3d[]> cs = cutSegments(f, gs, segsOnBoth);
        if (cs.isEmpty()) return false;
        int gi = -1;
        for (int m = 0; m < cs.size(); ++m) {
            Point3d[] c = cs.get(m);
            boolean onF = segsOnBoth.get(m)[0] > 0, onG = segsOnBoth.get(m)[1] > 0;
            splitPoints.add(c[0]);
            splitPoints.add(c[1]);
            if (!onF) {
                cuts.add(c);
                cutInfo.add(new int[] { i, i });
            }
            if (!onG) {
                if (gi < 0) gi = j >= 0 ? j : register(g, gs, specs, existingIx);
                cuts.add(c);
                cutInfo.add(new int[] { gi, gi });
            }
        }
        return true;
    }

    private static int register(Face g, FaceSpec gs, List<FaceSpec> specs, Map<Face, Integer> existingIx)
    {
        Integer gi = existingIx.get(g);
        if (gi != null) return gi;
        gs.source = g;
        gi = specs.size();
        specs.add(gs);
        existingIx.put(g, gi);
        return gi;
    }

    /** True if the segment a-b (in the spec's plane) overlaps the spec's region or its outline. */
    private static boolean overlapsRegion(FaceSpec s, Point3d a, Point3d b)
    {
        Point2d pa = s.to2d(a), pb = s.to2d(b);
        if (Geom2D.classifySegs(s.segs2d(), pa, TOL) >= 0 || Geom2D.classifySegs(s.segs2d(), pb, TOL) >= 0) return true;
        Point2d mid = new Point2d((pa.x + pb.x) / 2, (pa.y + pb.y) / 2);
        if (Geom2D.classifySegs(s.segs2d(), mid, TOL) >= 0) return true;
        for (double[] q : s.segs2d()) {
            if (properCross(pa.x, pa.y, pb.x, pb.y, q[0], q[1], q[2], q[3])) return true;
        }
        return false;
    }

    private static boolean properCross(double ax, double ay, double bx, double by, double cx, double cy, double dx, double dy)
    {
        double li = Math.hypot(bx - ax, by - ay), lj = Math.hypot(dx - cx, dy - cy);
        if (li == 0 || lj == 0) return false;
        double d1 = ((bx - ax) * (cy - ay) - (by - ay) * (cx - ax)) / li;
        double d2 = ((bx - ax) * (dy - ay) - (by - ay) * (dx - ax)) / li;
        double d3 = ((dx - cx) * (ay - cy) - (dy - cy) * (ax - cx)) / lj;
        double d4 = ((dx - cx) * (by - cy) - (dy - cy) * (bx - cx)) / lj;
        return ((d1 > TOL && d2 < -TOL) || (d1 < -TOL && d2 > TOL)) && ((d3 > TOL && d4 < -TOL) || (d3 < -TOL && d4 > TOL));
    }

    /** True if two coplanar regions share area (not just outline). */
    private static boolean regionsOverlap(FaceSpec a, FaceSpec b)
    {
        List<double[]> sa = a.segs2d();
        List<double[]> sb = new ArrayList<>();
        for (Point3d[] s : b.segs) {
            Point2d p = a.to2d(s[0]), q = a.to2d(s[1]);
            sb.add(new double[] { p.x, p.y, q.x, q.y });
        }
        for (double[] x : sa) {
            for (double[] y : sb) {
                if (properCross(x[0], x[1], x[2], x[3], y[0], y[1], y[2], y[3])) return true;
            }
        }
        for (List<double[]>[] pair : pairs(sa, sb)) {
            List<double[]> from = pair[0], region = pair[1];
            for (double[] s : from) {
                if (Geom2D.classifySegs(region, new Point2d(s[0], s[1]), TOL) > 0) return true;
                if (Geom2D.classifySegs(region, new Point2d((s[0] + s[2]) / 2, (s[1] + s[3]) / 2), TOL) > 0) return true;
            }
            Point2d in = Geom2D.interiorPointSegs(from);
            if (in != null && Geom2D.classifySegs(region, in, TOL) > 0) return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static List<double[]>[][] pairs(List<double[]> a, List<double[]> b)
    {
        return new List[][] { { a, b }, { b, a } };
    }

    /** Closed intervals (parameters along the unit direction d2 from o2) of the line inside the region, and the outline's. */
    private static List<double[]> clipLine(List<double[]> segs, Point2d o, Point2d d, List<double[]> onOutline)
    {
        List<Double> xs = new ArrayList<>();
        List<double[]> in = new ArrayList<>();
        for (double[] s : segs) {
            double ax = s[0] - o.x, ay = s[1] - o.y, bx = s[2] - o.x, by = s[3] - o.y;
            double da = d.x * ay - d.y * ax, db = d.x * by - d.y * bx;
            double ta = ax * d.x + ay * d.y, tb = bx * d.x + by * d.y;
            if (Math.abs(da) <= TOL && Math.abs(db) <= TOL) {
                double[] iv = { Math.min(ta, tb), Math.max(ta, tb) };
                in.add(iv);
                onOutline.add(iv);
                continue;
            }
            boolean ua = da > TOL, ub = db > TOL;
            if (ua == ub) continue;
            double t;
            if (Math.abs(da) <= TOL) t = ta;
            else if (Math.abs(db) <= TOL) t = tb;
            else t = ta + (tb - ta) * (da / (da - db));
            xs.add(t);
        }
        xs.sort(null);
        for (int m = 0; m + 1 < xs.size(); m += 2) in.add(new double[] { xs.get(m), xs.get(m + 1) });
        return mergeIntervals(in);
    }

    private static List<double[]> mergeIntervals(List<double[]> in)
    {
        in.sort((x, y) -> Double.compare(x[0], y[0]));
        List<double[]> r = new ArrayList<>();
        for (double[] iv : in) {
            if (!r.isEmpty() && iv[0] <= r.get(r.size() - 1)[1] + TOL) {
                double[] last = r.get(r.size() - 1);
                last[1] = Math.max(last[1], iv[1]);
            } else {
                r.add(new double[] { iv[0], iv[1] });
            }
        }
        return r;
    }

    private static boolean covered(List<double[]> merged, double lo, double hi)
    {
        for (double[] iv : merged) {
            if (iv[0] <= lo + TOL && iv[1] >= hi - TOL) return true;
        }
        return false;
    }

    /**
     * Segments where two non-coplanar faces meet (each closed region clipped to the planes' line).
     * onOutline gets, per segment, whether it lies on the outline of f and of g (1 or 0).
     */
    private static List<Point3d[]> cutSegments(FaceSpec f, FaceSpec g, List<double[]> onOutline)
    {
        List<Point3d[]> r = new ArrayList<>();
        Vector3d n1 = f.plane.getNormal(), n2 = g.plane.getNormal();
        Vector3d dir = Util3D.cross(n1, n2);
        double len = dir.length();
        if (len < 1e-9) return r;
        dir.scale(1 / len);
        double c = n1.dot(n2), det = 1 - c * c;
        double h1 = -f.plane.w, h2 = -g.plane.w;
        Point3d o = new Point3d();
        o.scaleAdd((h1 - h2 * c) / det, n1, o);
        o.scaleAdd((h2 - h1 * c) / det, n2, o);
        List<double[]> outF = new ArrayList<>(), outG = new ArrayList<>();
        List<double[]> inF = clipLine(f.segs2d(), f.to2d(o), dir2d(f, o, dir), outF);
        if (inF.isEmpty()) return r;
        List<double[]> inG = clipLine(g.segs2d(), g.to2d(o), dir2d(g, o, dir), outG);
        List<double[]> mf = mergeIntervals(outF), mg = mergeIntervals(outG);
        for (double[] a : inF) {
            for (double[] b : inG) {
                double lo = Math.max(a[0], b[0]), hi = Math.min(a[1], b[1]);
                if (hi - lo <= TOL) continue;
                Point3d p = new Point3d(o), q = new Point3d(o);
                p.scaleAdd(lo, dir, o);
                q.scaleAdd(hi, dir, o);
                r.add(new Point3d[] { p, q });
                onOutline.add(new double[] { covered(mf, lo, hi) ? 1 : 0, covered(mg, lo, hi) ? 1 : 0 });
            }
        }
        return r;
    }

    private static Point2d dir2d(FaceSpec s, Point3d o, Vector3d dir)
    {
        Point3d q = new Point3d(o);
        q.add(dir);
        Point2d a = s.to2d(o), b = s.to2d(q);
        Point2d d = new Point2d(b.x - a.x, b.y - a.y);
        double l = Math.hypot(d.x, d.y);
        if (l > 0) d.scale(1 / l);
        return d;
    }

    /** Points where segment a-b meets segment c-d (a crossing, or the ends of an overlap). */
    private static void addSegSegPoints(Point3d a, Point3d b, Point3d c, Point3d d, List<Point3d> out)
    {
        double[] ov = thunderheadeng.geometry.Inter3D.lineSeglineSegOverlap(a, b, c, d, TOL, 1e-9);
        if (ov != null) {
            out.add(Util3D.linesegPoint(a, b, ov[0]));
            out.add(Util3D.linesegPoint(a, b, ov[1]));
            return;
        }
        Point3d p = thunderheadeng.geometry.Inter3D.getLineSegLineSegIntersection(a, b, c, d, TOL, 1e-9);
        if (p != null) out.add(p);
    }

    /** Re-arranges the faces of one plane with the segments cut into them. */
    private void runJob(Job job, Set<Vertex> touchedVerts, Set<Edge> touchedEdges)
    {
        FaceSpec base = null;
        for (FaceSpec s : job.members) {
            if (s.source != null) {
                base = s;
                break;
            }
        }
        if (base == null) base = job.members.get(0);
        Plane3d plane = base.plane;
        Matrix4d wl = base.wl();
        Arrangement arr = new Arrangement(TOL);
        for (FaceSpec s : job.members) {
            for (int m = 0; m < s.segs.size(); ++m) {
                Point3d[] seg = s.segs.get(m);
                int a = arr.node(base.to2d(seg[0]), seg[0], AModelObj.NO_GROUPS, true);
                int b = arr.node(base.to2d(seg[1]), seg[1], AModelObj.NO_GROUPS, true);
                arr.addSegment(a, b, s.segGroups.get(m));
            }
        }
        for (int m = 0; m < job.cuts.size(); ++m) {
            Point3d[] seg = job.cuts.get(m);
            Vertex va = findVertex(seg[0]), vb = findVertex(seg[1]);
            int a = arr.node(base.to2d(seg[0]), va != null ? va.loc : plane.project(seg[0]), AModelObj.NO_GROUPS, va != null);
            int b = arr.node(base.to2d(seg[1]), vb != null ? vb.loc : plane.project(seg[1]), AModelObj.NO_GROUPS, vb != null);
            arr.addSegment(a, b, job.cutGroups.get(m));
        }
        arr.build();
        // the regions, in the job's plane coordinates
        List<List<double[]>> regions = new ArrayList<>();
        List<AABox> regionBoxes = new ArrayList<>();
        List<Boolean> flipped = new ArrayList<>();
        for (FaceSpec s : job.members) {
            List<double[]> r = new ArrayList<>();
            AABox rb = new AABox();
            for (Point3d[] seg : s.segs) {
                Point2d a = base.to2d(seg[0]), b = base.to2d(seg[1]);
                r.add(new double[] { a.x, a.y, b.x, b.y });
                rb.add(new Point3d(a.x, a.y, 0));
                rb.add(new Point3d(b.x, b.y, 0));
            }
            regions.add(r);
            regionBoxes.add(rb);
            flipped.add(s.plane.getNormal().dot(plane.getNormal()) < 0);
        }
        // old faces out
        for (FaceSpec s : job.members) {
            if (s.source != null) detachFace(s.source);
        }
        // nodes to vertices
        Vertex[] nv = new Vertex[arr.nodes.size()];
        Matrix4d lw = new Matrix4d(wl);
        lw.invert();
        for (int m = 0; m < nv.length; ++m) {
            Arrangement.Node node = arr.nodes.get(m);
            Point3d p3 = node.p3;
            if (p3 == null) {
                p3 = new Point3d(node.p.x, node.p.y, 0);
                lw.transform(p3);
                p3 = plane.project(p3);
            }
            nv[m] = vertex(p3, node.groups, false, touchedVerts);
        }
        // edges with their groups
        for (int m = 0; m < arr.edges.size(); ++m) {
            int[] e = arr.edges.get(m);
            if (nv[e[0]] != nv[e[1]]) edge(nv[e[0]], nv[e[1]], arr.edgeGroups.get(m), touchedEdges);
        }
        // faces covered by at least one region
        for (Arrangement.ArrFace af : arr.faces) {
            if (af.sample == null) continue;
            int[] groups = null;
            Boolean flip = null;
            for (int r = 0; r < regions.size(); ++r) {
                if (!regionBoxes.get(r).contains(new Point3d(af.sample.x, af.sample.y, 0), TOL)) continue;
                if (Geom2D.classifySegs(regions.get(r), af.sample, 0) > 0) {
                    groups = groups == null ? job.members.get(r).groups : NmtUtil.union(groups, job.members.get(r).groups);
                    if (flip == null) flip = flipped.get(r);
                }
            }
            if (groups == null) continue;
            List<List<Vertex>> loops = new ArrayList<>();
            for (int[] loop : af.loops) {
                List<Vertex> lv = new ArrayList<>();
                for (int x : loop) lv.add(nv[x]);
                if (flip) Collections.reverse(lv);
                loops.add(lv);
            }
            createFace(flip ? plane.flip() : plane, loops, groups, touchedEdges);
        }
    }

    /**
     * Makes the model consistent after an insertion: edges get split at vertices lying inside
     * them (new vertices on old edges, old vertices on new edges).
     */
    private void fixJunctions(Set<Vertex> touchedVerts, Set<Edge> touchedEdges, List<EdgeSpec> newEdges)
    {
        Map<Edge, List<Vertex>> splits = new IdentityHashMap<>();
        // new vertices on any edge
        if (!touchedVerts.isEmpty()) {
            for (Edge e : d_edges) {
                for (Vertex v : touchedVerts) {
                    if (v == e.v1 || v == e.v2 || !e.near(v.loc, TOL)) continue;
                    if (!d_verts.contains(v)) continue;
                    if (liesInside(e, v.loc)) splits.computeIfAbsent(e, k -> new ArrayList<>()).add(v);
                }
            }
        }
        // any vertex on new edges
        for (Edge e : touchedEdges) {
            if (!d_edges.contains(e)) continue;
            for (Vertex v : d_verts) {
                if (v == e.v1 || v == e.v2 || !e.near(v.loc, TOL)) continue;
                if (liesInside(e, v.loc)) {
                    List<Vertex> l = splits.computeIfAbsent(e, k -> new ArrayList<>());
                    if (!l.contains(v)) l.add(v);
                }
            }
        }
        for (Map.Entry<Edge, List<Vertex>> s : splits.entrySet()) {
            if (d_edges.contains(s.getKey())) splitEdge(s.getKey(), s.getValue(), null);
        }
    }

    private static boolean liesInside(Edge e, Point3d p)
    {
        double len = e.length();
        if (len <= TOL) return false;
        double t = Util3D.tOnLineSeg(e.v1.loc, e.v2.loc, p);
        if (t * len <= TOL || (1 - t) * len <= TOL) return false;
        return Util3D.linesegPoint(e.v1.loc, e.v2.loc, t).distance(p) <= TOL;
    }

    @Override
    public String toString()
    {
        return "Model[" + d_faces.size() + " faces, " + d_edges.size() + " edges, " + d_verts.size() + " verts]";
    }
}

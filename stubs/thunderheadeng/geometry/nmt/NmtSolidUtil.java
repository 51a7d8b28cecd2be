// Replacement for the maker's library class thunderheadeng.geometry.nmt.NmtSolidUtil (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import javax.vecmath.Point3d;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.LineSeg3D;
import thunderheadeng.geometry.Plane3d;
import thunderheadeng.geometry.Util3D;

/** Solids (closed face sets) in models: building them from boxes and testing how two models meet. */
public final class NmtSolidUtil
{
    private NmtSolidUtil()
    {
    }

    /** A model for a box: a solid of six faces, or for a flat box one face, for a line box one edge. */
    public record BoxResult(Model rep, boolean solid)
    {
    }

    /** How a second model meets a first one. */
    public enum IntersectionResult
    {
        /** They do not meet. */
        NONE(false),
        /** They meet only at points or along lines that are not of the kinds below. */
        TOUCHING(false),
        /** A face of the second model lies on a face of the first. */
        TOUCHING_FACE(false),
        /** An edge of the second model lies on the surface of the first. */
        MODEL2_EDGE_ADJACENT_MODEL1(false),
        /** Part of one model lies inside the other. */
        INTERSECTING(true);

        /** True if the models overlap (share interior). */
        public final boolean positive;

        IntersectionResult(boolean positive)
        {
            this.positive = positive;
        }
    }

    private static final double FLAT = 1e-9;

    /**
     * The model of a box, with everything in group 0; null for an empty box or a single point.
     */
    public static BoxResult fromBox(AABox box)
    {
        if (box == null || !box.isValid()) return null;
        int flat = 0;
        if (box.getWidth() <= FLAT) flat++;
        if (box.getDepth() <= FLAT) flat++;
        if (box.getHeight() <= FLAT) flat++;
        Model m = new Model();
        if (flat == 3) return null;
        if (flat == 2) {
            m.addEdge(0, new LineSeg3D(box.getMin(), box.getMax()));
            return new BoxResult(m, false);
        }
        Point3d[][] faces = box.getFaces();
        for (int k = faces.length - 1; k >= 0; --k) {
            Point3d[] face = faces[k];
            Plane3d plane = Util3D.simplePolygonPlane(java.util.Arrays.asList(face), true);
            if (plane == null) continue;
            m.addPolygonFace(0, plane, face);
            if (flat == 1) break; // a flat box: its two sides are the same face, keep the one facing +z, +y or +x
        }
        return new BoxResult(m, flat == 0);
    }

    /**
     * How model2 meets model1. With model1Solid, model1's faces are taken to bound a solid and any
     * part of model2 strictly inside it is an intersection; with model2Solid the same holds the
     * other way round. Otherwise the result tells how model2 touches model1's surface.
     */
    public static IntersectionResult testIntersection(Model model1, Model model2, boolean model2Solid, boolean model1Solid)
    {
        if (model1.isEmpty() || model2.isEmpty()) return IntersectionResult.NONE;
        AABox b1 = model1.getBounds(), b2 = model2.getBounds();
        if (!b1.intersects(b2, Model.TOL)) return IntersectionResult.NONE;
        // merge tagged copies so model2's pieces are split where they cross model1's surface
        final int idA = Integer.MIN_VALUE + 7, idB = Integer.MIN_VALUE + 11;
        Model merged = tagged(model1, idA);
        merged.merge(tagged(model2, idB));
        boolean touchFace = false, edgeAdjacent = false, touch = false;
        for (Face f : merged.getFaces(idB)) {
            Point3d p = f.findInteriorPoint();
            if (p == null) continue;
            int c = model1.classifySolid(p);
            if (c > 0 && model1Solid) return IntersectionResult.INTERSECTING;
            if (c == 0) touchFace = true;
        }
        for (Edge e : merged.getEdges(idB)) {
            int c = model1.classifySolid(Util3D.getMidPoint(e.v1.loc, e.v2.loc));
            if (c > 0 && model1Solid) return IntersectionResult.INTERSECTING;
            if (c == 0) edgeAdjacent = true;
        }
        for (Vertex v : merged.getVerts(idB)) {
            int c = model1.classifySolid(v.loc);
            if (c > 0 && model1Solid) return IntersectionResult.INTERSECTING;
            if (c == 0) touch = true;
        }
        if (model2Solid) {
            for (Face f : merged.getFaces(idA)) {
                Point3d p = f.findInteriorPoint();
                if (p != null && model2.classifySolid(p) > 0) return IntersectionResult.INTERSECTING;
            }
            for (Edge e : merged.getEdges(idA)) {
                if (model2.classifySolid(Util3D.getMidPoint(e.v1.loc, e.v2.loc)) > 0) return IntersectionResult.INTERSECTING;
            }
        }
        if (touchFace) return IntersectionResult.TOUCHING_FACE;
        if (edgeAdjacent) return IntersectionResult.MODEL2_EDGE_ADJACENT_MODEL1;
        if (touch) return IntersectionResult.TOUCHING;
        return IntersectionResult.NONE;
    }

    /** A copy of the model with every face, edge and vertex in the one group only. */
    private static Model tagged(Model model, int id)
    {
        Model m = model.clone();
        int[] g = { id };
        for (Face f : m.getFaces()) f.groups = g;
        for (Edge e : m.getEdges()) e.groups = g;
        for (Vertex v : m.getVerts()) v.groups = g;
        return m;
    }
}

// Replacement for the maker's library class thunderheadeng.geometry.nmt.Triangulation (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Point3d;

/** Triangles of a face: each three entries of tris index into verts, counter-clockwise about the face normal. */
public class Triangulation implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final Point3d[] verts;
    public final int[] tris;

    public Triangulation(Point3d[] verts, int[] tris)
    {
        this.verts = verts;
        this.tris = tris;
    }
}

// Replacement for the maker's library class thunderheadeng.geometry.nmt.EdgeUse (not served by any registry), written from its callers.
package thunderheadeng.geometry.nmt;

import java.io.Serializable;

import javax.vecmath.Vector3d;

import thunderheadeng.geometry.IParametric3D;

/** One pass of a face loop along an edge, in the edge's direction (forward) or against it. */
public class EdgeUse implements Serializable
{
    private static final long serialVersionUID = 1L;

    public Edge edge;
    public boolean forward;
    public FaceLoop loop;

    public EdgeUse(Edge edge, boolean forward)
    {
        this.edge = edge;
        this.forward = forward;
    }

    /** Start vertex in the loop's direction. */
    public Vertex v1()
    {
        return forward ? edge.v1 : edge.v2;
    }

    /** End vertex in the loop's direction. */
    public Vertex v2()
    {
        return forward ? edge.v2 : edge.v1;
    }

    /** The edge's curve run in the loop's direction. */
    public IParametric3D curve()
    {
        return forward ? edge.curve : edge.curve.reverse();
    }

    /** Tangent of {@link #curve()} at t. */
    public Vector3d getTangent(double t)
    {
        return curve().getTangent(t);
    }

    @Override
    public String toString()
    {
        return "EdgeUse[" + v1().loc + " -> " + v2().loc + "]";
    }
}

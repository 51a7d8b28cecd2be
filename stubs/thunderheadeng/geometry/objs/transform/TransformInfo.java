// Replacement for the maker's library class thunderheadeng.geometry.objs.transform.TransformInfo (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.io.Serializable;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Tuple3d;
import javax.vecmath.Vector3d;

import thunderheadeng.geometry.objs.IDOF;

/**
 * A transform together with its matrix, as handed to geometry that is transformed. Two infos are
 * equal when their matrices are.
 */
public class TransformInfo implements Serializable
{
    private static final long serialVersionUID = 1L;

    public final ITransform xform;
    private final Matrix4d d_matrix;
    private transient Matrix4d d_inverse;

    public TransformInfo(ITransform xform)
    {
        this.xform = xform;
        this.d_matrix = xform.toMatrix(false);
    }

    public TransformInfo(Matrix4d matrix)
    {
        this(new MatrixXform(matrix));
    }

    /** A copy of the matrix. */
    public Matrix4d getMatrix()
    {
        return new Matrix4d(d_matrix);
    }

    public boolean isIdentity()
    {
        return TransformUtil.isIdentity(d_matrix, 1e-12);
    }

    public boolean isInvertible()
    {
        return Math.abs(TransformUtil.det3(d_matrix)) > 1e-15;
    }

    /** True if the transform turns the handedness of space around (negative determinant). */
    public boolean isMirroring()
    {
        return TransformUtil.det3(d_matrix) < 0;
    }

    /** True if the given degrees of freedom allow this transform. */
    public boolean isAccepted(IDOF dof)
    {
        return dof.accept(this);
    }

    /** The transform applying {@code other} first and then this one. */
    public TransformInfo concatenate(ITransform other)
    {
        return new TransformInfo(xform.concatenate(other));
    }

    public Point3d transform(Tuple3d p)
    {
        Point3d result = new Point3d(p);
        d_matrix.transform(result);
        return result;
    }

    public Vector3d transformVector(Tuple3d v)
    {
        Vector3d result = new Vector3d(v);
        d_matrix.transform(result);
        return result;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TransformInfo && ((TransformInfo) obj).d_matrix.equals(d_matrix);
    }

    @Override
    public int hashCode()
    {
        return d_matrix.hashCode();
    }

    @Override
    public String toString()
    {
        return "TransformInfo[" + xform + "]";
    }
}

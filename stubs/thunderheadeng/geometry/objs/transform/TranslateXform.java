// Replacement for the maker's library class thunderheadeng.geometry.objs.transform.TranslateXform (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.util.Objects;

import javax.vecmath.Matrix4d;
import javax.vecmath.Vector3d;

/** A translation by a vector. */
public class TranslateXform implements ITransform
{
    private static final long serialVersionUID = 1L;

    public final Vector3d vec;

    public TranslateXform(double x, double y, double z)
    {
        this.vec = new Vector3d(x, y, z);
    }

    public TranslateXform(Vector3d vec)
    {
        this.vec = new Vector3d(vec);
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        double s = inverse ? -1 : 1;
        m.m03 = s * vec.x;
        m.m13 = s * vec.y;
        m.m23 = s * vec.z;
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        return vec.x == 0 && vec.y == 0 && vec.z == 0;
    }

    @Override
    public boolean isInvertible()
    {
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof TranslateXform && ((TranslateXform) obj).vec.equals(vec);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), vec);
    }

    @Override
    public String toString()
    {
        return "Translate" + vec;
    }
}

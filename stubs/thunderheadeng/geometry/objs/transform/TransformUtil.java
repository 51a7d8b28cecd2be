// Replacement for the maker's library class thunderheadeng.geometry.objs.transform.TransformUtil (not served by any registry), written from its callers.
package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.vecmath.Matrix4d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

/** Builders and helpers for {@link ITransform}s. */
public final class TransformUtil
{
    private TransformUtil()
    {
    }

    /** The transform that changes nothing. */
    public static final ITransform IDENTITY = new MatrixXform(identityMatrix());

    public static final TransformInfo IDENTITY_INFO = new TransformInfo(IDENTITY);

    /** Matches transforms that change lengths along some axis (scales and scaling matrices). */
    public static final Predicate<ITransform> SCALING_FILTER = TransformUtil::isScaling;

    public static ITransform translate(double x, double y, double z)
    {
        return new TranslateXform(x, y, z);
    }

    public static ITransform translate(Vector3d vec)
    {
        return new TranslateXform(vec);
    }

    public static ITransform rotate(Point3d center, Vector3d axis, double angle)
    {
        return new RotateXform(center, axis, angle);
    }

    /** The transform applying {@code b} first and then {@code a} (matrix product a * b). */
    public static ITransform concatenate(ITransform a, ITransform b)
    {
        if (b == null || b.isIdentity()) return a;
        if (a == null || a.isIdentity()) return b;
        List<ITransform> parts = new ArrayList<>(getComponents(b));
        parts.addAll(getComponents(a));
        return new CompositeXform(parts);
    }

    /** The simple transforms making up the given one, in the order they are applied. */
    public static List<ITransform> getComponents(ITransform xform)
    {
        if (xform instanceof CompositeXform) return ((CompositeXform) xform).getParts();
        return Collections.singletonList(xform);
    }

    /**
     * Searches the parts of a transform from the last applied to the first and returns the first
     * part accepted by the filter, or null if none is.
     */
    public static ITransform findTransformLastToFirst(ITransform xform, Predicate<? super ITransform> filter)
    {
        List<ITransform> parts = getComponents(xform);
        for (int m = parts.size() - 1; m >= 0; --m) {
            if (filter.test(parts.get(m))) return parts.get(m);
        }
        return null;
    }

    /** True if the transform changes the length of some axis vector. */
    public static boolean isScaling(ITransform xform)
    {
        if (xform instanceof ScaleXform) return !xform.isIdentity();
        if (xform instanceof TranslateXform || xform instanceof RotateXform || xform instanceof MirrorXform) return false;
        if (xform instanceof CompositeXform) {
            for (ITransform part : ((CompositeXform) xform).getParts()) {
                if (isScaling(part)) return true;
            }
            return false;
        }
        Matrix4d m = xform.toMatrix(false);
        double[][] cols = { { m.m00, m.m10, m.m20 }, { m.m01, m.m11, m.m21 }, { m.m02, m.m12, m.m22 } };
        for (double[] c : cols) {
            double len = Math.sqrt(c[0] * c[0] + c[1] * c[1] + c[2] * c[2]);
            if (Math.abs(len - 1) > 1e-9) return true;
        }
        return false;
    }

    public static Matrix4d identityMatrix()
    {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        return m;
    }

    public static boolean isIdentity(Matrix4d m, double tol)
    {
        return m.epsilonEquals(identityMatrix(), tol);
    }

    /** Determinant of the linear (upper 3x3) part. */
    public static double det3(Matrix4d m)
    {
        return m.m00 * (m.m11 * m.m22 - m.m12 * m.m21)
             - m.m01 * (m.m10 * m.m22 - m.m12 * m.m20)
             + m.m02 * (m.m10 * m.m21 - m.m11 * m.m20);
    }

    /**
     * True if the linear part maps each coordinate axis onto a coordinate axis (a signed
     * permutation with non-zero scales), so axis-aligned boxes stay axis aligned.
     */
    public static boolean isAxisAligned(Matrix4d m, double tol)
    {
        double[][] a = { { m.m00, m.m01, m.m02 }, { m.m10, m.m11, m.m12 }, { m.m20, m.m21, m.m22 } };
        boolean[] rowUsed = new boolean[3];
        for (int c = 0; c < 3; ++c) {
            int nonZero = -1;
            double max = 0;
            for (int r = 0; r < 3; ++r) max = Math.max(max, Math.abs(a[r][c]));
            if (max <= tol) return false;
            for (int r = 0; r < 3; ++r) {
                if (Math.abs(a[r][c]) > tol * Math.max(1, max)) {
                    if (nonZero >= 0) return false;
                    nonZero = r;
                }
            }
            if (rowUsed[nonZero]) return false;
            rowUsed[nonZero] = true;
        }
        return true;
    }
}

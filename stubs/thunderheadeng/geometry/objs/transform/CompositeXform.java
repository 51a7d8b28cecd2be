// Part of the replacement for the maker's library package thunderheadeng.geometry.objs.transform (not served by any registry): a chain of transforms, written from the callers.
package thunderheadeng.geometry.objs.transform;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.vecmath.Matrix4d;

/** A chain of transforms, held in the order they are applied (first applied first). */
public class CompositeXform implements ITransform
{
    private static final long serialVersionUID = 1L;

    private final ITransform[] d_parts;

    /** @param parts the transforms in the order they are applied; nested chains are flattened */
    public CompositeXform(List<? extends ITransform> parts)
    {
        List<ITransform> flat = new ArrayList<>();
        for (ITransform part : parts) {
            if (part instanceof CompositeXform) flat.addAll(((CompositeXform) part).getParts());
            else flat.add(part);
        }
        d_parts = flat.toArray(new ITransform[0]);
    }

    /** The parts in the order they are applied. */
    public List<ITransform> getParts()
    {
        return Collections.unmodifiableList(Arrays.asList(d_parts));
    }

    @Override
    public Matrix4d toMatrix(boolean inverse)
    {
        Matrix4d m = new Matrix4d();
        m.setIdentity();
        for (ITransform part : d_parts) {
            if (inverse) {
                m.mul(part.toMatrix(true)); // M^-1 = P1^-1 ... Pn^-1
            } else {
                Matrix4d pm = part.toMatrix(false);
                pm.mul(m); // M = Pn ... P1
                m = pm;
            }
        }
        return m;
    }

    @Override
    public boolean isIdentity()
    {
        for (ITransform part : d_parts) {
            if (!part.isIdentity()) return TransformUtil.isIdentity(toMatrix(false), 1e-12);
        }
        return true;
    }

    @Override
    public boolean isInvertible()
    {
        for (ITransform part : d_parts) {
            if (!part.isInvertible()) return false;
        }
        return true;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof CompositeXform && Arrays.equals(((CompositeXform) obj).d_parts, d_parts);
    }

    @Override
    public int hashCode()
    {
        return Arrays.hashCode(d_parts);
    }

    @Override
    public String toString()
    {
        return "Composite" + Arrays.toString(d_parts);
    }
}

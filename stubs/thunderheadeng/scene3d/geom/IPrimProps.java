// Stand-in for the maker's 3D renderer interface thunderheadeng.scene3d.geom.IPrimProps (not served
// by any registry; the renderer is not rebuilt), written from its callers.
package thunderheadeng.scene3d.geom;

import java.awt.Color;
import java.util.Objects;

/**
 * The display properties of one primitive (face, edge or vertex): colour (with alpha), material,
 * line width and stipple, point size. Properties are immutable; the set methods return changed
 * copies. One properties object is also a uniform {@link IPropsSrc} for any number of primitives.
 */
public interface IPrimProps extends IPropsSrc {
    /** The solid line pattern (16 bits, all on). */
    int DEF_STIPPLE = 0xFFFF;

    Color getColor();

    IMaterial getMaterial();

    /** @return a copy with another colour */
    IPrimProps setColor(Color color);

    /** @return a copy with another material */
    IPrimProps setMaterial(IMaterial material);

    @Override
    default IPrimProps get(int primIx) {
        return this;
    }

    @Override
    default int getUniformCount(int offset, int maxCount) {
        return maxCount;
    }

    /** Base of the properties classes. */
    abstract class AProps implements IPrimProps, Cloneable {
        private static final long serialVersionUID = 1L;

        private Color d_color;
        private IMaterial d_material;
        private final double d_lineWidth;
        private final int d_stipple;
        private final double d_pointSize;
        private final int d_options;

        protected AProps(Color color, IMaterial material, double lineWidth, int stipple, double pointSize, int options) {
            d_color = color;
            d_material = material;
            d_lineWidth = lineWidth;
            d_stipple = stipple;
            d_pointSize = pointSize;
            d_options = options;
        }

        @Override
        public Color getColor() {
            return d_color;
        }

        @Override
        public IMaterial getMaterial() {
            return d_material;
        }

        private AProps copy() {
            try {
                return (AProps) clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }

        @Override
        public IPrimProps setColor(Color color) {
            AProps p = copy();
            p.d_color = color;
            return p;
        }

        @Override
        public IPrimProps setMaterial(IMaterial material) {
            AProps p = copy();
            p.d_material = material;
            return p;
        }

        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (obj == null || obj.getClass() != getClass())
                return false;
            AProps o = (AProps) obj;
            return Objects.equals(d_color, o.d_color) && d_material == o.d_material
                    && d_lineWidth == o.d_lineWidth && d_stipple == o.d_stipple
                    && d_pointSize == o.d_pointSize && d_options == o.d_options;
        }

        @Override
        public int hashCode() {
            return Objects.hash(getClass(), d_color, System.identityHashCode(d_material), d_lineWidth, d_stipple,
                    d_pointSize, d_options);
        }

        @Override
        public String toString() {
            return getClass().getSimpleName() + "[color=" + d_color + ",material=" + d_material + ",lineWidth="
                    + d_lineWidth + ",pointSize=" + d_pointSize + "]";
        }
    }

    /** Properties for any kind of primitive. */
    class GenericProps extends AProps {
        private static final long serialVersionUID = 1L;

        public GenericProps(Color color, IMaterial material, double lineWidth, int stipple, double pointSize,
                int options) {
            super(color, material, lineWidth, stipple, pointSize, options);
        }
    }

    /** Properties of a face. */
    class Face extends AProps {
        private static final long serialVersionUID = 1L;

        public Face(Color color, IMaterial material, int options) {
            super(color, material, 1, DEF_STIPPLE, 1, options);
        }
    }

    /** Properties of an edge. */
    class Edge extends AProps {
        private static final long serialVersionUID = 1L;

        public Edge(Color color, double lineWidth, int stipple, int options) {
            super(color, null, lineWidth, stipple, 1, options);
        }
    }

    /** Properties of a vertex (point). */
    class Vertex extends AProps {
        private static final long serialVersionUID = 1L;

        public Vertex(Color color, double pointSize) {
            super(color, null, 1, DEF_STIPPLE, pointSize, 0);
        }
    }
}

package inferno.io.fdsout;

import java.io.Serializable;

/**
 * The grid of one fire simulation mesh from a PLOT3D XYZ file: the coordinates along each axis
 * and, for each grid point, whether it is in the gas (1) or in a solid (0).
 */
public class XyzData implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int ibar1, jbar1, kbar1;
    /**
     * One coordinate per grid line of each axis, so xs holds ibar1 values. The arrays are kept as
     * given.
     */
    public final float[] xs, ys, zs;
    /** [i][j][k] */
    public final int[][][] blanks;

    public XyzData(int ibar1, int jbar1, int kbar1, float[] xs, float[] ys, float[] zs, int[][][] blanks) {
        this.ibar1 = ibar1;
        this.jbar1 = jbar1;
        this.kbar1 = kbar1;
        this.xs = xs;
        this.ys = ys;
        this.zs = zs;
        this.blanks = blanks;
    }
}

package inferno.io.fdsout;

import java.io.Serializable;

/**
 * The values of one PLOT3D Q file: five quantities over the grid of one mesh, each a full grid in
 * i-fastest order, one quantity after the other.
 */
public class QData implements Serializable {
    private static final long serialVersionUID = 1L;

    public final int ibar1, jbar1, kbar1;
    /**
     * Length ibar1 * jbar1 * kbar1 * 5; value (i, j, k) of quantity q is at ((q * kbar1 + k) *
     * jbar1 + j) * ibar1 + i. Neither length nor layout is checked here.
     */
    public final float[] valuesIJKQ;

    public QData(int ibar1, int jbar1, int kbar1, float[] valuesIJKQ) {
        this.ibar1 = ibar1;
        this.jbar1 = jbar1;
        this.kbar1 = kbar1;
        this.valuesIJKQ = valuesIJKQ;
    }
}

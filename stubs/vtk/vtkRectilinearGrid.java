// Replacement for the VTK class vtk.vtkRectilinearGrid (VTK's Java wrapping is not served by any
// registry), written from its callers.
package vtk;

/**
 * A grid whose points lie on the crossings of given x, y and z coordinate lines. Points are
 * numbered with i fastest, then j, then k: id = i + nx * (j + ny * k).
 */
public class vtkRectilinearGrid extends vtkDataSet {
    private int d_nx, d_ny, d_nz;
    /**
     * These start null here, so GetPoint fails until they are set; VTK starts each with one value
     * 0.
     */
    private vtkDataArray d_xs, d_ys, d_zs;

    public void SetDimensions(int nx, int ny, int nz) {
        d_nx = nx;
        d_ny = ny;
        d_nz = nz;
    }

    public void SetXCoordinates(vtkDataArray xs) {
        d_xs = xs;
    }

    public void SetYCoordinates(vtkDataArray ys) {
        d_ys = ys;
    }

    public void SetZCoordinates(vtkDataArray zs) {
        d_zs = zs;
    }

    @Override
    public long GetNumberOfPoints() {
        return (long) d_nx * d_ny * d_nz;
    }

    @Override
    public double[] GetPoint(long id) {
        int i = (int) (id % d_nx);
        int j = (int) ((id / d_nx) % d_ny);
        int k = (int) (id / ((long) d_nx * d_ny));
        return new double[] {d_xs.GetTuple1(i), d_ys.GetTuple1(j), d_zs.GetTuple1(k)};
    }

    /** Length of the diagonal of the grid's bounding box. */
    private double diagonal() {
        double dx = span(d_xs, d_nx), dy = span(d_ys, d_ny), dz = span(d_zs, d_nz);
        return Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    private static double span(vtkDataArray c, int n) {
        return Math.abs(c.GetTuple1(n - 1) - c.GetTuple1(0));
    }

    /**
     * Locates v among the n coordinates c (ascending or descending).
     *
     * @return {index of the lower line, fraction toward the next line}, or null if v is outside
     */
    private static double[] locate(vtkDataArray c, int n, double v, double tol) {
        if (n == 1)
            return Math.abs(v - c.GetTuple1(0)) <= tol ? new double[] {0, 0} : null;
        boolean ascending = c.GetTuple1(n - 1) >= c.GetTuple1(0);
        double first = c.GetTuple1(0), last = c.GetTuple1(n - 1);
        double lo = Math.min(first, last), hi = Math.max(first, last);
        if (v < lo - tol || v > hi + tol)
            return null;
        // binary search for the cell [a, a+1] holding v
        int a = 0, b = n - 1;
        while (b - a > 1) {
            int m = (a + b) >>> 1;
            double cm = c.GetTuple1(m);
            if (ascending ? v >= cm : v <= cm)
                a = m;
            else
                b = m;
        }
        double ca = c.GetTuple1(a), cb = c.GetTuple1(a + 1);
        double t = cb == ca ? 0 : (v - ca) / (cb - ca);
        t = Math.max(0, Math.min(1, t));
        return new double[] {a, t};
    }

    @Override
    int interpolationWeights(double[] x, long[] ids, double[] weights) {
        if (d_nx < 1 || d_ny < 1 || d_nz < 1 || d_xs == null || d_ys == null || d_zs == null)
            return 0;
        double tol = 1e-6 * diagonal() + 1e-12;
        double[] li = locate(d_xs, d_nx, x[0], tol);
        double[] lj = locate(d_ys, d_ny, x[1], tol);
        double[] lk = locate(d_zs, d_nz, x[2], tol);
        if (li == null || lj == null || lk == null)
            return 0;
        int i0 = (int) li[0], j0 = (int) lj[0], k0 = (int) lk[0];
        double r = li[1], s = lj[1], t = lk[1];
        int n = 0;
        // trilinear weights of the 8 corners of the cell (corners along a flat dimension repeat
        // with weight 0)
        for (int dk = 0; dk <= 1; dk++) {
            for (int dj = 0; dj <= 1; dj++) {
                for (int di = 0; di <= 1; di++) {
                    int i = Math.min(i0 + di, d_nx - 1);
                    int j = Math.min(j0 + dj, d_ny - 1);
                    int k = Math.min(k0 + dk, d_nz - 1);
                    double w = (di == 0 ? 1 - r : r) * (dj == 0 ? 1 - s : s) * (dk == 0 ? 1 - t : t);
                    ids[n] = i + (long) d_nx * (j + (long) d_ny * k);
                    weights[n] = w;
                    n++;
                }
            }
        }
        return n;
    }
}

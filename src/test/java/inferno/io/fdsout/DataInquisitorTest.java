package inferno.io.fdsout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.vecmath.Point3d;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Probes fire results (a PLOT3D grid listed in a Smokeview file) at points and times. */
class DataInquisitorTest {
    @TempDir
    Path dir;

    /** Writes Fortran unformatted records: length, data, length. */
    private static void writeRecords(Path f, ByteBuffer... records) throws IOException {
        int n = 0;
        for (ByteBuffer r : records)
            n += r.limit() + 8;
        ByteBuffer out = ByteBuffer.allocate(n).order(ByteOrder.nativeOrder());
        for (ByteBuffer r : records) {
            // rewind() is needed because the buffers were filled and their position sits at the
            // end; put copies from position to limit.
            out.putInt(r.limit()).put(r.rewind()).putInt(r.limit());
        }
        Files.write(f, out.array());
    }

    private static ByteBuffer buf(int floatsOrInts) {
        return ByteBuffer.allocate(4 * floatsOrInts).order(ByteOrder.nativeOrder());
    }

    private static ByteBuffer dims() {
        return buf(3).putInt(2).putInt(2).putInt(2);
    }

    /** A 2x2x2 grid over [0,2]x[0,2]x[0,1]; quantity 0 is base + x, the others base. */
    private void writeQ(String name, float base) throws IOException {
        ByteBuffer q = buf(8 * 5);
        for (int iq = 0; iq < 5; iq++)
            for (int k = 0; k < 2; k++)
                for (int j = 0; j < 2; j++)
                    for (int i = 0; i < 2; i++)
                        q.putFloat(iq == 0 ? base + 2 * i : base);
        // The four-float header, all zeros.
        writeRecords(dir.resolve(name), dims(), buf(4).putFloat(0).putFloat(0).putFloat(0).putFloat(0), q);
    }

    @Test
    void probesInterpolatedInSpaceAndTime() throws Exception {
        ByteBuffer xyz = buf(8 * 4);
        for (int c = 0; c < 3; c++)
            for (int k = 0; k < 2; k++)
                for (int j = 0; j < 2; j++)
                    for (int i = 0; i < 2; i++)
                        xyz.putFloat(c == 0 ? 2 * i : c == 1 ? 2 * j : k);
        for (int p = 0; p < 8; p++)
            xyz.putInt(0);
        writeRecords(dir.resolve("fire_1.xyz"), dims(), xyz);
        writeQ("fire_1_0001.q", 10);
        writeQ("fire_1_0002.q", 20);
        StringBuilder smv = new StringBuilder("XYZ\n fire_1.xyz\n");
        for (String[] step : new String[][] { { "10.0", "fire_1_0001.q" }, { "20.0", "fire_1_0002.q" } }) {
            smv.append("PL3D ").append(step[0]).append(" 1\n ").append(step[1]).append('\n');
            for (String q : new String[] { "TEMPERATURE", "U-VELOCITY", "V-VELOCITY", "W-VELOCITY", "HRRPUV" })
                smv.append(' ').append(q).append("\n ").append(q.substring(0, 4)).append("\n C\n");
        }
        Path smvFile = dir.resolve("fire.smv");
        Files.writeString(smvFile, smv);

        DataInquisitor inq = new DataInquisitor(new DataFinderSmvPlot3d(smvFile.toFile()));
        assertEquals("TEMPERATURE", inq.getQuantities()[0].fdsName);
        // The time range runs from the first step to the last.
        assertArrayEquals(new double[] { 10, 20 }, inq.getTimeRange());

        // The second point lies outside the grid.
        List<Point3d> pts = List.of(new Point3d(0.5, 1, 0.5), new Point3d(5, 5, 5));
        double[][] v = inq.probeInterp(12, pts);
        // step 10 gives 10.5 at x = 0.5, step 20 gives 20.5; t = 12 weighs them 0.8 / 0.2
        assertEquals(12.5, v[0][0], 1e-5);
        // Quantity 1 is base only: 10 × 0.8 + 20 × 0.2 = 12.
        assertEquals(12.0, v[0][1], 1e-5);
        // outside the grid: no value
        assertEquals(0.0, v[1][0], 0);
        // before the first step: the first step's values
        assertEquals(10.5, inq.probeInterp(0, pts)[0][0], 1e-5);
    }
}

/*
 * Lists and reopens simulation snapshots stored back to back in one snapshot file. Each snapshot
 * is a header, a long payload size and a double simulation time, followed by the payload bytes.
 * getSnapshots walks the headers and records where each payload starts and how long it is.
 * openSnapshot later seeks to one of those positions, checks the version through InfernoOIS and
 * reads the engine, and can cut off every snapshot stored after it.
 */
package inferno.io;

import inferno.sim.Engine;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.scenario.SimOutputDir;

/** Reads simulation snapshot files. */
public class SnapshotReader {
    /** Gets the snapshots in the given output directory. */
    public static List<SnapshotInfo> getSnapshots(SimOutputDir outDir) {
        List<SnapshotInfo> infos = new ArrayList<>();
        try (FileInputStream fis = new FileInputStream(outDir.current.getSnapshotFile().toFile())) {
            for (;;) {
                // The stream is left unbuffered so that after the 16-byte header the channel
                // position is exactly the payload start; a buffered stream would read ahead and
                // make pos wrong.
                DataInputStream ois = new DataInputStream(fis);
                long size = ois.readLong();
                double t = ois.readDouble();
                // A size of -1 or a NaN time marks the end, while end of file surfaces as an
                // exception caught below.
                if (size == -1 || Double.isNaN(t)) break;
                long pos = fis.getChannel().position();
                infos.add(new SnapshotInfo(outDir, pos, size, t));
                // Example: a header ending at byte 16 with size 1000 gives pos 16, and the next
                // header starts at 1016.
                long nextPos = pos + size;
                fis.getChannel().position(nextPos);
            }
        } catch (Throwable e) { /* reading stops at the first failure; snapshots found so far are kept */
        }
        // Every entry here carries the same outDir, so scenario and variation compare equal and
        // the order comes down to time t.
        infos.sort((a, b) -> {
            int scenarioCompare = a.outDir.scenarioName().compareToIgnoreCase(b.outDir.scenarioName());
            if (scenarioCompare != 0) return scenarioCompare;
            int variationCompare = Integer.compare(a.outDir.variationIndex(), b.outDir.variationIndex());
            if (variationCompare != 0) return variationCompare;
            return Double.compare(a.t, b.t);
        });
        return infos;
    }

    /**
     * Opens the given snapshot as an engine. If truncate is true then the snapshot file is truncated after the indicated
     * snapshot.
     */
    public static Engine openSnapshot(File file, SnapshotInfo snapshot, boolean truncate) throws IOException {
        try (RandomAccessFile fis = new RandomAccessFile(file, "rw")) {
            fis.getChannel().position(snapshot.pos);
            BufferedInputStream bis = new BufferedInputStream(Channels.newInputStream(fis.getChannel()));
            InfernoOIS ois = new InfernoOIS(bis, file);
            if (!ois.canOpenVersion()) {
                throw new IOException(Intl.intl("The snapshot was made with an incompatible version."));
            }
            Engine engine = ois.readSnapshot();
            if (truncate) {
                // Keeps this snapshot's payload and drops every byte after it, so the snapshots
                // that followed are removed from the file.
                fis.getChannel().truncate(snapshot.pos + snapshot.size);
            }
            return engine;
        } catch (IOException e) { /* rethrow */
            throw e;
        } catch (Throwable t) {
            throw new IOException(t);
        }
    }

    /** Metadata about a snapshot. */
    public static class SnapshotInfo {
        public final SimOutputDir outDir;
        /**
         * Offset of the payload just past its header; size is the payload length in bytes and t
         * its simulation time.
         */
        public final long pos;
        public final long size;
        public final double t;

        public SnapshotInfo(SimOutputDir outDir, long pos, long size, double t) {
            this.outDir = outDir;
            this.pos = pos;
            this.size = size;
            this.t = t;
        }
    }

}

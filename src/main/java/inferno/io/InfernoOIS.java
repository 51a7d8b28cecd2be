package inferno.io;

import inferno.sim.Engine;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;

/**
 * Reads a simulation snapshot: the file version it was written with, then the engine (see the
 * engine's snapshot writer).
 */
public class InfernoOIS extends ObjectInputStream {
    private final File d_file;
    private final int d_version;

    /**
     * Reads the snapshot's version.
     *
     * @param file the snapshot file, for messages
     */
    public InfernoOIS(InputStream in, File file) throws IOException {
        // The superclass reads the stream header first, so the version int must be the next thing
        // the writer wrote.
        super(in);
        d_file = file;
        // Read here, so readSnapshot always comes after it in the stream.
        d_version = readInt();
    }

    /** @return whether this simulator can read the snapshot (it was written by the same version). */
    public boolean canOpenVersion() {
        // Only an exact match: both older and newer snapshots are refused.
        return d_version == InputFileVersion.CURR_VERSION;
    }

    /** Reads the engine of the snapshot. */
    public Engine readSnapshot() throws IOException, ClassNotFoundException {
        Object obj = readObject();
        // Names the file so a wrong file shows in the message, not as a ClassCastException.
        if (!(obj instanceof Engine))
            throw new IOException("Not a simulation snapshot: " + d_file);
        return (Engine) obj;
    }
}

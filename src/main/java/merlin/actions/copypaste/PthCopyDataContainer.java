package merlin.actions.copypaste;

import java.awt.datatransfer.DataFlavor;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.StringJoiner;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;

/**
 * The clipboard contents of a copy: the copied objects, each with the class name of the model root
 * it was copied from. The objects are written when copied, like a model file (with its version
 * header), so later changes to the model do not reach the clipboard and each paste reads a fresh
 * copy of them.
 */
@SuppressWarnings("rawtypes")
class PthCopyDataContainer implements Serializable {
    /**
     * Kept fixed so a container serialized by this build still reads back after compatible changes
     * to the class.
     */
    private static final long serialVersionUID = 1L;

    /** The flavor the copied objects are offered in: this container, as a serialized stream. */
    public static final DataFlavor DATAFLAVOR_BINARY =
            new DataFlavor("application/x-pth-model-objects; class=java.io.InputStream", "Model Objects");

    /** The file version the objects were written with. */
    public final int version;

    /**
     * The header and object map in serialized form; readObjects deserializes them again on each
     * call, so no two pastes share instances.
     */
    private final byte[] d_objects;
    private final String d_description;

    /**
     * @param version the file version the objects are written with (the current one)
     * @param objMap the objects to copy, each with the class name of the model root it is under
     */
    public PthCopyDataContainer(int version, Map<IDomainObject, String> objMap) {
        this.version = version;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream oos = new ObjectOutputStream(bytes)) {
            // The header goes first, in this order, laid out like a model file's, so that
            // MerlinOIS can read it back; the map comes last.
            oos.writeInt(version);
            oos.writeInt(MerlinIO.TECI_VERSION);
            oos.writeObject(merlin.Version.REVISION);
            // Copied into a LinkedHashMap so the copy order of objMap is kept and the written map
            // is of one known, serializable type.
            oos.writeObject(new LinkedHashMap<>(objMap));
        } catch (IOException e) {
            // The stream is in memory, so an IOException here means an object could not be
            // serialized; it is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
        d_objects = bytes.toByteArray();

        // Built once at copy time, so the text shows the names as they were then, not after later
        // renames.
        StringJoiner names = new StringJoiner(System.lineSeparator());
        for (IDomainObject obj : objMap.keySet()) {
            names.add(MerlinUtil.getName(obj));
        }
        d_description = names.toString();
    }

    /**
     * Reads a new copy of the copied objects, in the order copied, each with the class name of its
     * model root. The objects keep the results ids of the objects copied, so those can be found
     * again; the paste gives them new ones.
     */
    @SuppressWarnings("unchecked")
    public Map<IDomainObject, String> readObjects() throws IOException, ClassNotFoundException {
        // The progress callback runs each task at once.
        try (MerlinOIS ois = new MerlinOIS(new ByteArrayInputStream(d_objects), false, null, (progress, task) -> task.run())) {
            // The stream holds only what the constructor wrote, so this cast holds.
            return (Map<IDomainObject, String>) ois.readObject();
        }
    }

    /**
     * The names of the copied objects, one a line (the text offered to other programs).
     */
    @Override
    public String toString() {
        return d_description;
    }
}

package merlin.actions.importgeom;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.material.Material;

import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * The options of importing one type of file, kept for the session and bound to the file of each
 * import run by {@link #reset(File)}.
 */
public class ImportOptions extends PropertySet {
    /**
     * Serializable through PropertySet; the version stays fixed so saved option sets keep loading.
     */
    private static final long serialVersionUID = 1L;

    /** Whether the file is imported into a new model. */
    public static final IPropertySet.Prop<Boolean> NEW_MODEL = new IPropertySet.Prop<>("ImportOptions.NEW_MODEL", false);

    /** The model imported into. */
    public static final IPropertySet.Prop<MerlinData> MD = new IPropertySet.Prop<>("ImportOptions.MD", null);

    /** The file of the import run. */
    public static final IPropertySet.Prop<File> FILE = new IPropertySet.Prop<>("ImportOptions.FILE", null);

    /** The materials of the import run. */
    public static final IPropertySet.Prop<Supplier<MaterialCache>> MAT_CACHE =
            new IPropertySet.Prop<>("ImportOptions.MAT_CACHE", null);

    /**
     * The materials an import run gives its geometry. The importer records those it makes; the ones
     * the imported geometry keeps are added to the model.
     */
    public static class MaterialCache {
        private final List<Material> d_added = new ArrayList<>();

        /** The materials made by the import run, in the order made. */
        public List<Material> getAddedMaterials() {
            // A read-only view: callers cannot add to or remove from the list through it.
            return Collections.unmodifiableList(d_added);
        }
    }

    public ImportOptions(MerlinData md) {
        set(MD, md);
    }

    /**
     * Binds the options to the file of a new import run, with a new material cache.
     *
     * @throws IOException when the file cannot be read
     */
    public void reset(File f) throws IOException {
        // A directory or unreadable path fails here, before FILE and MAT_CACHE are replaced, so a
        // failed reset leaves the previous run's options as they were.
        if (!f.isFile() || !f.canRead()) {
            throw new IOException(String.format(Intl.intl("Cannot read %s."), f.getPath()));
        }
        set(FILE, f);
        // The supplier hands back this one cache on every call, so all steps of a run share one
        // list; each reset starts an empty one.
        MaterialCache cache = new MaterialCache();
        Supplier<MaterialCache> matCache = () -> cache;
        set(MAT_CACHE, matCache);
    }

    /**
     * Lets go of the file and the materials of the import run; the other options are kept.
     */
    public void cleanup() {
        // NEW_MODEL, MD and any importer options stay for the next run of the session.
        remove(FILE);
        remove(MAT_CACHE);
    }
}

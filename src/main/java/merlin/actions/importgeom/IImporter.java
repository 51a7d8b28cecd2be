package merlin.actions.importgeom;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.stage.FileChooser;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;

/**
 * Reads one kind of file into objects for a model (see {@link Import}). Its options are kept per
 * file type for the session.
 */
public interface IImporter {

    /**
     * What an import read: geometry for the model's imported geometry, and other objects, each with
     * the group of the model it goes into.
     */
    public static class Result {
        /** A result with nothing to import. */
        public static final Result EMPTY = new Result(new GeomComposite<>(""));

        /**
         * Geometry read from the file, headed by one group.
         */
        public final GeomComposite<ICompElement> root;
        public final List<Pair<Composite<?>, ICompElement>> additionalObjs;

        /**
         * The generic varargs array is only wrapped, never written to.
         */
        @SafeVarargs
        public Result(GeomComposite<ICompElement> root, Pair<Composite<?>, ICompElement>... additionalObjs) {
            this.root = root;
            // Arrays.asList wraps the varargs array without copying it, so a caller that passes an
            // array and later changes it would see the change here; the list itself cannot be
            // changed.
            this.additionalObjs = Collections.unmodifiableList(Arrays.asList(additionalObjs));
        }
    }

    /** The kinds of file read, by extension. */
    FileChooser.ExtensionFilter[] getFileFilters();

    /** Sets the options for files with the extension ext to their defaults. */
    void initDefaultOptions(MerlinData md, String ext, IPropertySet options);

    /** Whether the file may be imported into a new model rather than the current one. */
    boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options);

    /** Keeps the kept options valid when the model changes (objects they name are removed). */
    void update(MerlinData md, Events events, IPropertySet options);

    /** The first page of the import wizard, or null when there is nothing to ask. */
    AWizardCard<IPropertySet> getCard(IPropertySet options);

    /** Lets go of what an import run held (open files, caches). */
    void cleanup(IPropertySet options);

    /**
     * Reads the file. Called with the model locked for reading; the model is not changed here.
     */
    Result read(MerlinApp app, String fn, IPropertySet options) throws IOException, CancelledException;
}

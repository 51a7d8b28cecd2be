/*
 * Imports an external file into the current model or a new one, choosing the importer from the
 * file's extension. run asks for a file and takes the first registered importer whose filters list
 * that extension. It then fetches or creates a cached option set for that importer and extension,
 * runs a wizard made of an optional location card followed by the importer's own card, and hands
 * off to open. open reads the file under a read lock, then adds the geometry, newly used materials
 * and extra objects under a write lock as one undo step. Cached option sets outlive each run and
 * are kept current by update whenever the model fires events.
 */
package merlin.actions.importgeom;

import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.FileChooser;

import javax.swing.Icon;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.New;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.guiUtil;
import merlin.mv.ModelView;

import thunderheadeng.cad.in.CadImportUI;
import thunderheadeng.gui.Application;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.gui.wizard.WizardDlg;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.util.CancelledException;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;
import thunderheadeng.util.theUtil;

public class Import extends AMerlinOp implements IEventObserver {
    public static final boolean TRAJECTORY = Application.isDev() || theUtil.testSystemProp("import.trajectory");

    public static final Object MODEL_IMPORTED = "Import.MODEL_IMPORTED";

    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Import16.gif");
    /**
     * The constructor runs here, before s_importers and s_cachedOptions are assigned, so it must
     * not touch either of them.
     */
    public static final UIHook UI_HOOK = new UIHook(new Import(), Intl.intl("&Import...,-,Import File,Import File"), ICON);

    /**
     * Registration order decides which importer wins when two list the same extension, because run
     * takes the first match.
     */
    private static final List<IImporter> s_importers = new ArrayList<IImporter>();
    /**
     * Keyed by importer and lower-cased extension; an entry lives for the rest of the session, so
     * wizard choices carry over to the next import of that kind.
     */
    private static final Map<Pair<IImporter,String>,ImportOptions> s_cachedOptions = new HashMap<Pair<IImporter,String>,ImportOptions>();
    static {
        registerImporter(new ImportPSM());
        registerImporter(new ImportCAD());
        registerImporter(new ImportCSV());
        if (TRAJECTORY) {
            registerImporter(new ImportTraj());
        }
    }
    public static void registerImporter(IImporter importer) { s_importers.add(importer); }

    private Import() {
        MerlinData md = MerlinApp.getAppData();
        // The observer is registered only if app data exists when the static UI_HOOK builds this
        // instance; otherwise update is never called.
        if (md != null) md.getEvents().addObserver(this);
    }

    @Override public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        if (md == null) return;
        // Lets each importer adjust its cached options to model changes; for example, ImportCSV
        // drops deleted profiles and behaviors from its stored distributions.
        for (Map.Entry<Pair<IImporter,String>,ImportOptions> entry : s_cachedOptions.entrySet()) {
            entry.getKey().v1.update(md, events, entry.getValue());
        }
    }

    @Override public void run(MerlinApp app, MerlinData mdd) {
        // Collect file filters from importers
        List<FileChooser.ExtensionFilter> filters = new ArrayList<FileChooser.ExtensionFilter>();
        for (IImporter importer : s_importers) {
            filters.addAll(Arrays.asList(importer.getFileFilters()));
        }

        // Pick the file
        guiJFXFileChooser chooser = new guiJFXFileChooser(null,
                MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, true, true, false, filters);
        File f = chooser.showOpenDialog();
        // A cancelled chooser ends the run before the open-directory preference is changed.
        if (f == null) return;
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

        // Determine the importer
        String ext = FilenameManager.getExtension(f.getAbsolutePath());
        // Lower-cased because matching compares against patterns of the form "*.ext": a file named
        // Plan.DXF gives "dxf", which matches only a filter that lists "*.dxf".
        ext = ext.toLowerCase();
        if (ext.isEmpty()) {
            String msg = Intl.intl("Could not determine file type.");
            guiDialog.showInvalidEntryMessage(app.getActiveFrame(), msg);
            return;
        }
        IImporter importer = null;
        // The labelled break stops at the first importer with a matching filter.
        outer: for (IImporter imp : s_importers) {
            for (FileChooser.ExtensionFilter filt : imp.getFileFilters()) {
                if (filt.getExtensions().contains("*." + ext)) {
                    importer = imp;
                    break outer;
                }
            }
        }
        if (importer == null) {
            String msg = String.format(Intl.intl("No importer for file type %s"), ext);
            guiDialog.showInvalidEntryMessage(app.getActiveFrame(), msg);
            return;
        }

        ImportOptions options = null;
        // The finally below ends this wait cursor and runs both cleanups on every exit after this
        // point, including the early returns for an unreadable file and a cancelled wizard.
        app.beginWaitCursor();
        try {
            // Try to find an existing option set
            options = s_cachedOptions.get(new Pair<>(importer, ext));
            if (options == null) {
                // No option set found. Create one.
                options = new ImportOptions(mdd);
                importer.initDefaultOptions(mdd, ext, options);
                s_cachedOptions.put(new Pair<>(importer, ext), options);
            }
            try {
                // reset binds the possibly reused option set to the chosen file; if that fails,
                // the error is shown and nothing is imported.
                options.reset(f);
            } catch (IOException e) {
                showError(app, f.getAbsolutePath(), e);
                return;
            }
            // A fresh report is needed on each run because the option set is cached and would
            // otherwise carry warnings from an earlier import into this one.
            options.set(CadImportUI.WARNINGS, new WarningReport(Warning.class, Warning.getWarningInfoTypes(),
                    Warning.getWarningInfoDescriptions(), 0));

            // Start a wizard
            AWizardCard<IPropertySet> firstImportCard = importer.getCard(options);
            AWizardCard<IPropertySet> firstCard;
            // When the importer allows a new file, the location card comes first and decides
            // NEW_MODEL; otherwise NEW_MODEL is forced to false, so open never creates a new
            // model.
            if (importer.getAllowNewFile(mdd, ext, options)) {
                firstCard = new WhereCard(firstImportCard, f);
            } else {
                // No location choice, so import into the current model
                firstCard = firstImportCard;
                options.set(ImportOptions.NEW_MODEL, false);
            }
            // With no location card and no importer card, the wizard is skipped and the import
            // runs at once on the current options.
            if (firstCard != null) {
                WizardDlg<ImportOptions> wizard = new WizardDlg<>(app.getActiveFrame(),
                        Intl.intl("Import"), String.format(Intl.intl("Import %s"), f.getName()), firstCard);
                wizard.init(options);
                // Any dialog result other than 1 leaves the model untouched.
                if (wizard.doModal() != 1) return;
            }

            open(app, mdd, f.getPath(), importer, options);
            WarningReport warningReport = options.get(CadImportUI.WARNINGS);
            // Warnings gathered by the importer during open are shown afterwards, even when the
            // import went through.
            if (!warningReport.isEmpty()) {
                new WarningDlg(app.getActiveFrame(), Intl.intl("Import Warning"),
                        Intl.intl("Problem importing model."), options.get(CadImportUI.WARNINGS)).doModal();
            }
        } finally {
            if (options != null) options.cleanup();
            importer.cleanup(options);
            app.endWaitCursor();
        }
    }

    /**
     * Returns false when the user declines to save a modified model before a new-model import, or
     * when reading or adding throws; otherwise it returns true, including when nothing was read or
     * a CancelledException was thrown. Its wait cursor nests inside the one run already holds.
     */
    @SuppressWarnings({"rawtypes", "unchecked"})
    public static boolean open(MerlinApp app, MerlinData mdd, String fn, IImporter importer, ImportOptions options) {
        app.beginWaitCursor();
        try {
            if (options.get(ImportOptions.NEW_MODEL) && !app.promptSaveIfModified()) return false;

            // Import geometry
            IImporter.Result result;
            // Reading takes only the read lock, so an importer can consult the model, as ImportCSV
            // does for names and obstacles, before anything is changed.
            try (MerlinData.ReadLock lock = mdd.lockRead()) {
                result = importer.read(app, fn, options);
            }
            // Pruning first means a root holding only empty groups counts as empty; with no extra
            // objects either, the import ends with nothing changed.
            result.root.prune();
            if (result.root.isEmpty() && result.additionalObjs.isEmpty()) {
                // Nothing to import
                return true;
            }

            // Find used materials
            Set<Material> usedMats = new IdentityHashSet<Material>();
            // Only materials that the importer's material cache newly added and that the imported
            // geometry actually uses get added to the model; both sets compare by identity.
            ImportUtil.getUsedMaterials(result.root.flatten(ImportedGeom.class), usedMats);
            Set<Material> newUsedMats = new LinkedIdentityHashSet<Material>(
                    options.get(ImportOptions.MAT_CACHE).get().getAddedMaterials());
            newUsedMats.retainAll(usedMats);

            // Add geometry
            try (MerlinData.WriteLock lock = mdd.lockWrite()) {
                // Everything up to Undo.end, including creating a new model, forms one undo step;
                // each insertUndoEntry_delete is recorded before its matching add.
                Undo.begin(Intl.intl("Import"));
                if (options.get(ImportOptions.NEW_MODEL)) New.newModel(app, mdd);
                if (!newUsedMats.isEmpty()) {
                    Undo.insertUndoEntry_delete(mdd, mdd.materials, newUsedMats);
                    mdd.materials.addAll(newUsedMats);
                }
                if (!result.root.isEmpty()) {
                    Undo.insertUndoEntry_delete(mdd, mdd.sceneGeom, result.root);
                    mdd.sceneGeom.add(result.root);
                }
                Collection<ICompElement> newSelection = new ArrayList<ICompElement>();
                // Extra objects, such as imported occupant groups, go into the composite each pair
                // names rather than into scene geometry, and together they replace the selection.
                for (Pair<Composite<?>, ICompElement> additionalObj : result.additionalObjs) {
                    Undo.insertUndoEntry_delete(mdd, (Composite) additionalObj.v1, additionalObj.v2);
                    ((Composite) additionalObj.v1).add(additionalObj.v2);
                    newSelection.add(additionalObj.v2);
                }
                if (!newSelection.isEmpty()) {
                    Undo.insertUndoEntry_restoreSelection(mdd);
                    mdd.selection.set(newSelection);
                }
                mdd.getEvents().changed(mdd, MODEL_IMPORTED);
                mdd.getEvents().changed(mdd, ModelView.EVT_RESET_CAMERAS);
                Undo.end(mdd);
            }
        } catch (CancelledException e) {
            //  Swallow silently
        } catch (Exception e) {
            // Any other failure, from reading or from adding, is reported with the file name and
            // makes open return false.
            showError(app, fn, e);
            return false;
        } finally {
            app.endWaitCursor();
        }
        System.gc(); // collect imported geometry
        return true;
    }

    private static void showError(MerlinApp app, String fn, Exception e) {
        String msg = String.format(Intl.intl("Error importing %s."), fn);
        guiUtil.showError(app, Intl.intl("Import Error"), msg, e);
    }

    /**
     * Location card shown before the importer's card; it holds only the NEW_MODEL choice, loaded
     * in initFrom and written back in saveTo.
     */
    private static class WhereCard extends AWizardCard<IPropertySet> {
        private static final long serialVersionUID = -7470489699676283058L;

        private final AWizardCard<IPropertySet> d_nextCard;
        private final guiRadioButton d_newModel, d_currModel;

        public WhereCard(AWizardCard<IPropertySet> nextCard, @SuppressWarnings("unused") File f) {
            super(Intl.intl("Import Location"));
            d_nextCard = nextCard;
            d_newModel = new guiRadioButton(Intl.intl("Into a new model"));
            d_currModel = new guiRadioButton(Intl.intl("Into the current model"));
            new guiButtonGroup(d_newModel, d_currModel);

            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(Intl.intl("Where should the data be imported?"));
            gb.addIdentRow(d_newModel);
            gb.addIdentRow(d_currModel);
            gb.finalizeRows();
        }

        public Dimension getMaxCardSize() { return getMaxSizeThisOrNext(); }

        // Actions: 0 = back, 1 = next, 4 = finish
        @Override public boolean isActionEnabled(IPropertySet data, int action) {
            // Next is offered only when an importer card follows; with none, this card finishes
            // the wizard.
            switch (action) {
            case 0:
                return true;
            case 1:
                return d_nextCard != null;
            case 4:
                return d_nextCard == null;
            default:
                return false;
            }
        }

        @Override public void initFrom(IPropertySet data) {
            // The buttons mirror the stored NEW_MODEL value each time the card is initialised.
            if (data.get(ImportOptions.NEW_MODEL)) {
                d_newModel.setSelected(true);
            } else {
                d_currModel.setSelected(true);
            }
        }

        @Override public void saveTo(IPropertySet data) {
            data.set(ImportOptions.NEW_MODEL, d_newModel.isSelected());
        }

        public void cancel() { }

        public AWizardCard<?> getNext() { return d_nextCard; }
    }
}

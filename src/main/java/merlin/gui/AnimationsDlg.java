/*
 * Provides the manager dialog for animations. It lists animations from a manager, edits the
 * selected one in an AnimationsPanel, and offers new, import, rename and delete actions. The
 * constructor only builds the panel and actions, so init must then be called with the data and
 * manager before the dialog is shown, as the new-object callback does before doModal. New and
 * Import both go through a NewObject built by newObject and differ only in how the naming dialog
 * is created. Rename swaps the animation for a renamed clone under a write lock, and a tag field
 * above the list filters the manager's items.
 */
package merlin.gui;

import static merlin.Intl.intl;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.Collection;
import java.util.EnumSet;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JFrame;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewObject;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.animation.Animation;
import merlin.data.animation.AnimationDB;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuintFunction;

@SuppressWarnings("rawtypes")
public class AnimationsDlg extends ManagerDlg<Animation, ManagerDlg.IManager<Animation>> {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(AnimationsDlg.class.getSimpleName());

    /**
     * These are positions in d_actions, so the array built in the constructor must list its
     * actions in this order or updateActions enables the wrong button.
     */
    private static final int s_newActionIx = 0;
    private static final int s_importActionIx = 1;
    private static final int s_renameActionIx = 2;
    private static final int s_deleteActionIx = 3;

    private final IEditor<Animation> d_editor;
    private IManager<Animation> d_mgr;
    /**
     * The tag search field sits above the list; its value-change listener, registered in init,
     * narrows the manager's items.
     */
    private StrTagsField d_tagSearch = new StrTagsField();

    public AnimationsDlg(final JFrame owner, final UnitSystem uSys) {
        super(owner, intl("Animations"), Animation.class);
        getList().add(d_tagSearch, BorderLayout.NORTH);

        d_editor = new AnimationsPanel(owner);

        // The New action's dialog factory also receives the list's current selection, and Import
        // and Rename are inner actions defined below.
        d_actions = new Action[] {
            newAction(new NewActionListener<>(newObject(intl("New Animation"),
                    (wowner, md, title, suggestedName, clazz) -> new AnimationNewDlg(wowner, md, title, suggestedName, getList().getSelectedItem())))),
            new AnimationImportAction(),
            new AnimationRenameAction(),
            new DeleteAction()
        };
        updateActions();
    }

    /**
     * Builds the NewObject setup shared by New and Import. Objects come from md.animations, names
     * from md.animNameGen, and any candidate passes the always-true predicate. A fresh value is a
     * blank Animation, the post-create hook does nothing, and NO_UNDO is set. Only the dialog
     * factory passed in varies.
     */
    private NewObject<Animation, AnimationNewDlg> newObject(String actionName, QuintFunction<Window, MerlinData, String, String, Class<Animation>, AnimationNewDlg> createNewDlg) {
        return new NewObject<Animation, AnimationNewDlg>(
                Animation.class,
                md -> md.animations,
                md -> md.animNameGen,
                Predicates.alwaysTrue(),
                createNewDlg,
                (mgr, obj) -> {
                    // Callback that opens a separate modal animations dialog on the application's
                    // data with obj selected.
                    AnimationsDlg dlg = new AnimationsDlg(MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                    dlg.doModal();
                },
                actionName, NamedMerlinObj.NAME, AnimationDB.class,
                md -> new Animation(),
                (md, base) -> {
                    Animation clone = base.clone();
                    // The clone gets newly generated UUIDs so that it does not carry the same
                    // identifiers as the animation it was copied from.
                    clone.generateUuids();
                    return clone;
                },
                (md, obj, dlg) -> { },
                true, EnumSet.of(NewObject.Option.NO_UNDO));
    }

    @Override
    protected boolean validateEditor(final IEditor<Animation> editor, final boolean showWarn, final boolean allowModify) {
        // Read before the base validation runs, so the animation check below depends on whether
        // the editor was modified on entry.
        final boolean modified = d_editor.isModified();
        // Base class validate
        if (!super.validateEditor(editor, showWarn, allowModify)) {
            return false;
        }

        // Validate editor animation
        if (modified) {
            // d_edix is the index of the item being edited; a null animation at that index skips
            // the animation check.
            final int ix = d_edix;
            final Animation anim = getList().getItem(ix);
            if (anim != null && !validateAnimation(anim, showWarn, allowModify)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Runs only for a modified editor; when showWarn is false it returns true at once.
     */
    protected boolean validateAnimation(final Animation anim, final boolean showWarn, final boolean allowModify) {
        if (!showWarn) {
            return true;
        }

        return true;
    }

    @SuppressWarnings("unchecked")
    public void init(final MerlinData md, final IManager<Animation> mgr, Animation init) {
        // With no explicit choice, the first item in the manager's sorted order is edited; it
        // stays null when the manager is empty.
        if (init == null && mgr.size() > 0) {
            init = mgr.getSorted().iterator().next();
        }
        // Kept in the field because the rename operation later refreshes the list from d_mgr.
        d_mgr = mgr;
        super.init(md, d_mgr, d_editor, d_actions);
        d_editor.init(init);
        updateActions();
        if (init != null) {
            getList().select(init);
        }

        // Add tags listeners
        d_tagSearch.addValueListener(guiFormattedFld.VAL_CHANGE, evt -> {
            // Filter animations by the selected tags
            if (evt.getNewValue() != null) {
                // Keeps animations whose tags contain every selected tag: a selection of walk and
                // slow keeps an animation tagged walk, slow and loop but drops one tagged only
                // walk.
                mgr.filter(anim -> anim.getTags().containsAll((Collection<?>) evt.getNewValue()));
            } else {
                // A null selection clears the filter by accepting every animation.
                mgr.filter(Predicates.alwaysTrue());
            }
            // Rebuilds the list view from the filtered manager in both cases.
            getList().updateModelView(mgr);
        });
    }

    @Override
    public void updateActions() {
        updateActionEnabled(s_newActionIx, shouldEnableNew());
        updateActionEnabled(s_importActionIx, shouldEnableImport());
        updateActionEnabled(s_renameActionIx, shouldEnableRename());
        updateActionEnabled(s_deleteActionIx, shouldEnableDelete());
    }

    protected class AnimationImportAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public AnimationImportAction() {
            super(intl("Import..."));
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Save changes to current animation
            if (!preSave()) {
                return;
            }

            // Choose animation file
            guiJFXFileChooser chooser = new guiJFXFileChooser(null, MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF), null, false, false, false,
                    new FileChooser.ExtensionFilter[]{ new FileChooser.ExtensionFilter(Intl.intl("Allowed Files"), new String[]{ "*.fbx", "*.md5anim" }), FileFilters.EXT_FILTER_FBX, FileFilters.EXT_FILTER_MD5ANIM });
            // Returns null when the user cancels the chooser, which ends the action.
            File f = chooser.showOpenDialog();
            if (f == null) {
                return;
            }
            // Stores the chosen file's folder so the next open dialog starts there.
            MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

            // The import dialog gets the first part returned by splitFilename for the chosen name
            // as its suggested name, plus the file itself.
            NewObject<Animation, AnimationNewDlg> newObject = newObject(intl("Import Animation"), (wowner, md, title, suggestedName, clazz) -> new AnimationNewDlg(wowner, md, title, FilenameManager.splitFilename(f.getName())[0], f, null));

            // Create operation
            MerlinOpImpl op = new MerlinOpImpl((app, md) -> newObject.add(app, md, false));
            // The add runs as an operation through UIHook, anchored on the component that fired
            // the event.
            UIHook.run(UIHook.getComponent(e), "ImportAnimationAction", op, 0);
        }
    }

    protected class AnimationRenameAction extends AbstractAction {
        private static final long serialVersionUID = 1L;

        public AnimationRenameAction() {
            super(intl("Rename..."));
        }

        @Override
        public void actionPerformed(final ActionEvent e) {
            // Save changes to current animation
            if (!preSave()) {
                return;
            }

            // Rename acts on the list's selected item.
            final int selIx = getList().getSelectedIx();
            final Animation anim = getList().getItem(selIx);

            // Get animation name from user
            MerlinData md = getMerlinData();
            String objName, oldName;
            // The current name is read under a read lock on the data.
            try (MerlinData.ReadLock lock = md.lockRead()) {
                oldName = anim.getSetName();
            }
            // The new name is prompted from the active frame and passed through formatFilename; a
            // cancelled prompt (null) or an unchanged name leaves everything as it was.
            objName = NewObject.promptForName(MerlinApp.getApp().getActiveFrame(), md, oldName, md.animations, Animation.class, Predicates.alwaysTrue(),
                    intl("New Animation"), NamedMerlinObj.NAME, FilenameManager::formatFilename);
            if (objName == null || objName.equals(oldName)) {
                return;
            }

            // Initialize rename operation
            final String oldNameF = oldName;
            // Renaming replaces the object instead of editing it in place: a clone with the new
            // name is added and the original removed. The editor and list are then pointed at the
            // clone.
            MerlinOpImpl op = new MerlinOpImpl((app, data) -> {
                // Clone animation
                Animation newAnim = anim.clone();
                newAnim.setName(objName);

                // Lock data, add renamed animation and remove old
                try (MerlinData.WriteLock lock = data.lockWrite()) {
                    // Called while the write lock is held and before either collection change.
                    Undo.insertEntry_breakChain(md);
                    try {
                        md.animations.add(newAnim);
                        md.animations.remove(anim);
                    } catch (Exception ioe) {
                        // An exception from add or remove is only logged; the write lock is still
                        // released by the try-with-resources.
                        TeciLogging.log(LOGGER, String.format("Error renaming animation from \"%s\" to \"%s\"", oldNameF, objName), ioe);
                    }
                }

                // Init editor with renamed animation
                d_editor.init(newAnim);
                // Update list
                getList().updateModelView(d_mgr);
            });
            // Run operation
            UIHook.run(AnimationsDlg.this, "AnimationRenameAction.actionPerformed", op, 0);
        }
    }
}

/*
 * Finds the objects carrying the selected tags and either replaces the selection with them as one
 * undoable step or lists them in a modeless dialog. One options dialog is reused across runs and
 * collects the tag-combine rule and show mode. A callback supplies the taggable elements and each
 * element's tags. The static helpers let other code run the same lookup or listing.
 */
package merlin.actions;

import java.awt.Window;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.tag.Tag;
import merlin.gui.PathObjsList;
import merlin.util.StringTagsUtil;

import thunderheadeng.gui.dialogs.ShowObjectsDialog;
import thunderheadeng.gui.dialogs.ShowTaggedObjsDialog;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class ShowTaggedObjects extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new ShowTaggedObjects(), Intl.intl("Show Tagged Objects..."));

    /**
     * Created lazily on the first run with that run's active frame as parent, and then kept so its
     * settings carry over to later runs.
     */
    private ShowTaggedObjsDialog d_optionsDlg = null;

    public ShowTaggedObjects() {
        SelectionObserver.add(this, IMerlinObj.class);
        update(null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        if (d_optionsDlg == null) {
            d_optionsDlg = new ShowTaggedObjsDialog(app.getActiveFrame());
        }
        IFilteredCollection<Tag> tags = md.selection.flatten(Tag.class);
        d_optionsDlg.setTags(tags, NamedMerlinObj::getName);
        // Only a result of 1 continues; any other result leaves everything unchanged.
        if (d_optionsDlg.doModal() != 1) {
            return;
        }

        Set<ICompElement> objs = d_optionsDlg.getTaggedObjs(getDialogCallback(md), tags);

        switch (d_optionsDlg.getShowMode()) {
            case SELECT -> {
                // The selection is replaced, not extended. The restore entry is inserted before
                // clear, so undo brings back the earlier selection.
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Select Tagged Objects"));
                    Undo.insertUndoEntry_restoreSelection(md);
                    md.selection.clear();
                    md.selection.selectAll(objs);
                    Undo.end(md);
                }
            }
            case LIST -> {
                // The title joins the combine rule's description with the names of the selected
                // tags.
                String title = generateTitle(md, d_optionsDlg.getTagsCombine().desc);
                showTaggedObjects(app.getActiveFrame(), title, md, objs);
            }
        }
    }

    public static Set<? extends IMerlinObj> getObjsAny(MerlinData md, Set<Tag> tags) {
        return ShowTaggedObjsDialog.getObjsAny(getDialogCallback(md), tags);
    }

    public static void showTaggedObjects(Window parent, String title, MerlinData md, Collection<? extends IMerlinObj> objs) {
        ShowObjectsDialog<IMerlinObj> dlg = new ShowObjectsDialog<>(parent, title,
                new PathObjsList(md, Intl.intl("Select Tagged Objects"), true, true, objs));
        dlg.doModeless();
    }

    private String generateTitle(MerlinData md, String prefix) {
        // Collecting into a Set means tags sharing a name appear once in the title.
        Set<String> tags = md.selection.flatten(Tag.class).stream().map(t -> t.getName()).collect(Collectors.toSet());
        String joinedTags = StringTagsUtil.format(tags);
        return String.format(Intl.intl("Tagged Objects: %1$s %2$s"), prefix, joinedTags);
    }

    public static ShowTaggedObjsDialog.ICallback<ICompElement, Tag> getDialogCallback(MerlinData vd) {
        return new ShowTaggedObjsDialog.ICallback<>() {
            @Override
            public Collection<? extends ICompElement> getAllTaggable() {
                // Only direct children of the data that are ICompElement are considered, reduced
                // by CompElementActions.flattenToLocallyDefined for the TAGS property.
                IFilteredCollection<ICompElement> compObjs = theUtil.filter(vd.getChildren(), ICompElement.class);
                return CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, compObjs);
            }

            @Override
            public Set<? extends Tag> getTags(ICompElement obj) {
                // An element with no TAGS value yields an empty set, so it matches no tag.
                return obj.getProp(MerlinData.TAGS).orElse(Collections.emptySet());
            }
        };
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        // Enabled only while the selection contains at least one Tag.
        setEnabled(!md.selection.isDeepEmpty(Tag.class));
    }
}

// Replacement for the maker's library class thunderheadeng.gui.dialogs.ShowTaggedObjsDialog (not served by any registry), written from its callers.
package thunderheadeng.gui.dialogs;

import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JScrollPane;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Options for showing the objects that carry tags: whether an object needs any or all of the tags,
 * and whether the objects are selected or listed. The choices are kept between uses.
 */
public class ShowTaggedObjsDialog extends guiDialog
{
    private static final long serialVersionUID = 1L;

    /** How the tags combine. */
    public enum TagsCombine
    {
        ANY("with any of"), ALL("with all of");

        public final String desc;

        TagsCombine(String desc) { this.desc = desc; }
    }

    /** What is done with the objects found. */
    public enum ShowMode
    {
        SELECT, LIST
    }

    /** How the objects and their tags are found. */
    public interface ICallback<T, TagT>
    {
        /** All objects that may carry tags. */
        Collection<? extends T> getAllTaggable();

        /** The tags of the object. */
        Set<? extends TagT> getTags(T obj);
    }

    private final DefaultListModel<String> d_tagNames = new DefaultListModel<>();
    private final guiRadioButton d_any = new guiRadioButton("Objects with any of the tags", true);
    private final guiRadioButton d_all = new guiRadioButton("Objects with all of the tags");
    private final guiRadioButton d_select = new guiRadioButton("Select the objects", true);
    private final guiRadioButton d_list = new guiRadioButton("List the objects");

    public ShowTaggedObjsDialog(Window owner)
    {
        super(owner, "Show Tagged Objects", OK | CANCEL);
        new guiButtonGroup(d_any, d_all);
        new guiButtonGroup(d_select, d_list);
        JList<String> tags = new JList<>(d_tagNames);
        tags.setEnabled(false);
        tags.setVisibleRowCount(5);
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow("Tags:");
        gb.addRow(new JScrollPane(tags), new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
        gb.addTitle("Find");
        gb.addIdentRow(d_any);
        gb.addIdentRow(d_all);
        gb.addTitle("Show");
        gb.addIdentRow(d_select);
        gb.addIdentRow(d_list);
        gb.finalizeRows();
        setResizable(true);
    }

    /** Shows the tags the objects are looked for with. */
    public <TagT> void setTags(Collection<? extends TagT> tags, Function<? super TagT, String> getName)
    {
        d_tagNames.clear();
        for (TagT t : tags)
            d_tagNames.addElement(getName.apply(t));
    }

    public TagsCombine getTagsCombine()
    {
        return d_all.isSelected() ? TagsCombine.ALL : TagsCombine.ANY;
    }

    public ShowMode getShowMode()
    {
        return d_list.isSelected() ? ShowMode.LIST : ShowMode.SELECT;
    }

    /** The objects that carry the tags as the dialog's choice says (any or all of them). */
    public <T, TagT> Set<T> getTaggedObjs(ICallback<T, TagT> cb, Collection<? extends TagT> tags)
    {
        return getTagsCombine() == TagsCombine.ALL ? getObjsAll(cb, tags) : getObjsAny(cb, tags);
    }

    /** The objects that carry any of the tags, in the callback's order. */
    public static <T, TagT> Set<T> getObjsAny(ICallback<T, TagT> cb, Collection<? extends TagT> tags)
    {
        Set<T> result = new LinkedIdentityHashSet<>();
        List<? extends TagT> tagList = new ArrayList<>(tags);
        for (T obj : cb.getAllTaggable()) {
            Set<? extends TagT> objTags = cb.getTags(obj);
            if (objTags != null && tagList.stream().anyMatch(objTags::contains))
                result.add(obj);
        }
        return result;
    }

    /** The objects that carry all of the tags, in the callback's order. */
    public static <T, TagT> Set<T> getObjsAll(ICallback<T, TagT> cb, Collection<? extends TagT> tags)
    {
        Set<T> result = new LinkedIdentityHashSet<>();
        for (T obj : cb.getAllTaggable()) {
            Set<? extends TagT> objTags = cb.getTags(obj);
            if (objTags != null && !tags.isEmpty() && objTags.containsAll(tags))
                result.add(obj);
        }
        return result;
    }
}

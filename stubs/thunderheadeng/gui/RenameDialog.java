// Replacement for the maker's library class thunderheadeng.gui.RenameDialog (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.table.AbstractTableModel;

/**
 * Dialog renaming several objects at once from a name pattern. The pattern holds keywords in
 * braces ("{name} copy", "Room {ix}") that stand for each object's values; a preview shows the new
 * names. Names are checked by the objects' validators and made unique within their name groups.
 */
public class RenameDialog<T> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    /** The standard keywords. */
    public enum DefaultKeywordOpts
    {
        /** The object's current name. */
        NAME("name", "current name"),
        /** The object's type. */
        TYPE("type", "object type"),
        /** The name of the object's parent (group). */
        PARENT("parent", "name of the containing group"),
        /** The name of the object's top group. */
        ROOT("root", "name of the top group"),
        /** The position (from 1) of the object among the renamed objects of its group, in group order. */
        INDEX("ix", "number within its group"),
        /** The position (from 1) of the object in the selection. */
        SELECTION_IX("selix", "number in the selection"),
        /** The object's results id. */
        RESULTS_ID("id", "results id");

        public final String keyword;
        public final String desc;

        DefaultKeywordOpts(String keyword, String desc)
        {
            this.keyword = keyword;
            this.desc = desc;
        }
    }

    /** A keyword: "{keyword}" in a pattern stands for value(object, its index in the selection). */
    public static class KeywordInfo<T>
    {
        public final String keyword;
        public final String desc;
        private final BiFunction<? super T, Integer, String> d_value;

        public KeywordInfo(String keyword, String desc, BiFunction<? super T, Integer, String> value)
        {
            this.keyword = keyword;
            this.desc = desc;
            d_value = value;
        }

        public String getValue(T obj, int selectionIx)
        {
            String v = d_value.apply(obj, selectionIx);
            return v == null ? "" : v;
        }

        /** The keyword as written in patterns. */
        public String token()
        {
            return "{" + keyword + "}";
        }
    }

    /** What the dialog needs to know of the objects and their model. */
    public interface ICallback<T>
    {
        /** The top group of the object (or null). */
        Object getRoot(T obj);

        String getTypeString(T obj);

        OptionalLong getResultsId(T obj);

        /** Test of the names the object may have. */
        Predicate<String> getNameValidator(T obj);

        /** Token of the group of objects whose names must differ from the object's (or null). */
        Object getUniqueNameGroup(T obj);

        /** The objects of a unique-name group. */
        Collection<?> getGroupObjs(Object token);

        /** The parent of an object in the hierarchy (or null). */
        Object getParent(Object obj);

        /** The children of an object in the hierarchy. */
        List<Object> getChildren(Object obj);

        /** All objects under the object, depth first. */
        List<Object> flattenHierarchy(Object obj);

        /** The name of any object. */
        String getName(Object obj);
    }

    private final ICallback<T> d_callback;
    private final List<KeywordInfo<T>> d_keywords;
    private final List<T> d_objs;
    private final guiTextField d_pattern = new guiTextField();
    private final PreviewModel d_preview = new PreviewModel();

    public RenameDialog(Window owner, ICallback<T> callback, List<KeywordInfo<T>> keywords, Collection<? extends T> objs)
    {
        super(owner, "Rename", OK | CANCEL);
        d_callback = callback;
        d_keywords = new ArrayList<>(keywords);
        d_objs = new ArrayList<>(objs);

        d_pattern.setText(keywords.stream().anyMatch(k -> k.keyword.equals(DefaultKeywordOpts.NAME.keyword))
                          ? "{" + DefaultKeywordOpts.NAME.keyword + "}"
                          : d_objs.size() == 1 ? callback.getName(d_objs.get(0)) : "");
        d_pattern.setColumns(30);
        d_pattern.getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { d_preview.fireTableDataChanged(); }
            @Override public void removeUpdate(DocumentEvent e)  { d_preview.fireTableDataChanged(); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });

        JButton insert = new JButton("Insert Keyword");
        JPopupMenu menu = new JPopupMenu();
        for (KeywordInfo<T> k : d_keywords)
            menu.add(k.token() + "  " + k.desc).addActionListener(e -> {
                d_pattern.replaceSelection(k.token());
                d_pattern.requestFocusInWindow();
            });
        insert.addActionListener(e -> menu.show(insert, 0, insert.getHeight()));
        insert.setEnabled(!d_keywords.isEmpty());

        JTable table = new JTable(d_preview);
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(450, 200));

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow("New name:", d_pattern, 1.0, insert);
        gb.addRow(sp, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
        gb.finalizeRows();
        setResizable(true);
    }

    private final class PreviewModel extends AbstractTableModel
    {
        private static final long serialVersionUID = 1L;

        @Override public int getRowCount()    { return d_objs.size(); }
        @Override public int getColumnCount() { return 2; }

        @Override
        public String getColumnName(int c)
        {
            return c == 0 ? "Current Name" : "New Name";
        }

        @Override
        public Object getValueAt(int row, int col)
        {
            T obj = d_objs.get(row);
            return col == 0 ? d_callback.getName(obj) : expand(d_pattern.getText(), obj, row);
        }
    }

    /** The pattern with each keyword replaced by the object's value. */
    private String expand(String pattern, T obj, int selectionIx)
    {
        String result = pattern;
        for (KeywordInfo<T> k : d_keywords)
            if (result.contains(k.token()))
                result = result.replace(k.token(), k.getValue(obj, selectionIx));
        return result.trim();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (d_pattern.getText().trim().isEmpty()) {
            if (showWarn)
                showInvalidEntryMessage(this, "Enter a name.");
            return false;
        }
        return super.validateData(showWarn, allowModify);
    }

    /**
     * The new names of the objects (in their order; null for an object left as it is), checked
     * and made unique; an empty list if the user cancelled.
     */
    public List<String> generateNames(T[] objs)
    {
        List<T> list = Arrays.asList(objs);
        Map<T, String> names = new IdentityHashMap<>();
        for (int i = 0; i < list.size(); i++) {
            int selIx = d_objs.indexOf(list.get(i));
            names.put(list.get(i), expand(d_pattern.getText(), list.get(i), selIx >= 0 ? selIx : i));
        }
        Optional<Function<? super T, String>> result = validateNames(this, d_callback, list, names::get);
        if (result.isEmpty())
            return Collections.emptyList();
        List<String> out = new ArrayList<>();
        for (T o : list)
            out.add(result.get().apply(o));
        return out;
    }

    /** The standard keywords (those allowed) for the objects. */
    public static <T> List<KeywordInfo<T>> getDefaultKeywords(ICallback<T> cb, Collection<? extends T> objs,
                                                              Set<DefaultKeywordOpts> allowed)
    {
        List<T> objList = new ArrayList<>(objs);
        // index of each object among the renamed objects of the same parent, in hierarchy order
        Map<T, Integer> groupIx = new IdentityHashMap<>();
        Map<Object, List<T>> byParent = new HashMap<>();
        for (T o : objList)
            byParent.computeIfAbsent(identityKey(cb.getParent(o)), k -> new ArrayList<>()).add(o);
        for (List<T> group : byParent.values()) {
            Object parent = cb.getParent(group.get(0));
            List<Object> order = parent != null ? cb.getChildren(parent) : new ArrayList<>(group);
            group.sort((a, b) -> Integer.compare(indexOfIdentity(order, a), indexOfIdentity(order, b)));
            for (int i = 0; i < group.size(); i++)
                groupIx.put(group.get(i), i + 1);
        }

        List<KeywordInfo<T>> result = new ArrayList<>();
        for (DefaultKeywordOpts k : DefaultKeywordOpts.values()) {
            if (!allowed.contains(k))
                continue;
            BiFunction<T, Integer, String> value;
            switch (k) {
                case NAME: value = (o, i) -> cb.getName(o); break;
                case TYPE: value = (o, i) -> cb.getTypeString(o); break;
                case PARENT: value = (o, i) -> { Object p = cb.getParent(o); return p == null ? "" : cb.getName(p); }; break;
                case ROOT: value = (o, i) -> { Object r = cb.getRoot(o); return r == null ? "" : cb.getName(r); }; break;
                case INDEX: value = (o, i) -> String.valueOf(groupIx.getOrDefault(o, i + 1)); break;
                case SELECTION_IX: value = (o, i) -> String.valueOf(i + 1); break;
                case RESULTS_ID: value = (o, i) -> { OptionalLong id = cb.getResultsId(o); return id.isPresent() ? String.valueOf(id.getAsLong()) : ""; }; break;
                default: continue;
            }
            result.add(new KeywordInfo<T>(k.keyword, k.desc, value));
        }
        return result;
    }

    private static Object identityKey(Object o)
    {
        return o == null ? "" : new IdentityKey(o);
    }

    private static final class IdentityKey
    {
        final Object o;

        IdentityKey(Object o) { this.o = o; }

        @Override public boolean equals(Object obj) { return obj instanceof IdentityKey && ((IdentityKey) obj).o == o; }
        @Override public int hashCode()             { return System.identityHashCode(o); }
    }

    private static int indexOfIdentity(List<?> list, Object o)
    {
        for (int i = 0; i < list.size(); i++)
            if (list.get(i) == o)
                return i;
        return Integer.MAX_VALUE;
    }

    /**
     * Checks the new names (null or unchanged names leave the object as it is): a name the
     * object's validator rejects stops the renaming; names taken in an object's unique-name group
     * (or given twice) are, with the user's consent, made unique by a number ("Room (2)").
     * @return the final name of each object (null = not renamed), or empty if cancelled
     */
    public static <T> Optional<Function<? super T, String>> validateNames(Component parent, ICallback<T> cb,
                                                                         Collection<? extends T> objs,
                                                                         Function<? super T, String> names)
    {
        Map<T, String> result = new IdentityHashMap<>();
        List<T> objList = new ArrayList<>(objs);
        for (T o : objList) {
            String n = names.apply(o);
            if (n != null)
                n = n.trim();
            if (n == null || n.isEmpty() || n.equals(cb.getName(o)))
                continue;
            Predicate<String> valid = cb.getNameValidator(o);
            if (valid != null && !valid.test(n)) {
                message(parent, "\"" + n + "\" is not a valid name for " + cb.getName(o) + ".");
                return Optional.empty();
            }
            result.put(o, n);
        }

        // unique-name groups: names in use by the objects not renamed, and the new names so far
        Map<Object, Set<String>> taken = new HashMap<>();
        Set<T> renamed = Collections.newSetFromMap(new IdentityHashMap<>());
        renamed.addAll(result.keySet());
        boolean conflicts = false;
        Map<T, String> unique = new IdentityHashMap<>();
        for (T o : objList) {
            String n = result.get(o);
            if (n == null)
                continue;
            Object group = cb.getUniqueNameGroup(o);
            if (group == null) {
                unique.put(o, n);
                continue;
            }
            Set<String> used = taken.computeIfAbsent(group, g -> {
                Set<String> s = new HashSet<>();
                for (Object other : cb.getGroupObjs(g))
                    if (!renamed.contains(other))
                        s.add(cb.getName(other));
                return s;
            });
            String u = n;
            for (int i = 2; used.contains(u); i++)
                u = n + " (" + i + ")";
            if (!u.equals(n))
                conflicts = true;
            used.add(u);
            unique.put(o, u);
        }
        if (conflicts) {
            int opt = GraphicsEnvironment.isHeadless() ? JOptionPane.YES_OPTION
                : JOptionPane.showConfirmDialog(parent, "Some of the new names are already in use.\n"
                    + "Make them unique by adding a number?", "Names in Use", JOptionPane.YES_NO_CANCEL_OPTION);
            if (opt == JOptionPane.YES_OPTION)
                result = unique;
            else if (opt != JOptionPane.NO_OPTION)
                return Optional.empty();
        }
        Map<T, String> finalNames = result;
        return Optional.of(o -> finalNames.get(o));
    }

    private static void message(Component parent, String msg)
    {
        if (GraphicsEnvironment.isHeadless())
            System.err.println(msg);
        else
            JOptionPane.showMessageDialog(parent, msg, "Invalid Name", JOptionPane.WARNING_MESSAGE);
    }
}

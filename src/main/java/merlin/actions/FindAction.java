package merlin.actions;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiTextField;

/**
 * Selects the objects whose names match a text the user enters ('*' and '?' as wildcards).
 */
public class FindAction extends AMerlinOp {
    public static final UIHook UI_HOOK = new UIHook(new FindAction(), Intl.intl("&Find...,F,Find objects by name"));

    /**
     * Kept between runs (the hook holds one instance), so the dialog reopens with the last
     * entries.
     */
    private String d_lastText = "";
    private boolean d_matchCase = false;
    private boolean d_wholeName = false;

    @Override
    public void run(MerlinApp app, MerlinData md) {
        guiTextField textFld = new guiTextField(d_lastText, 24);
        guiCheckBox caseCB = new guiCheckBox(Intl.intl("Match case"), d_matchCase);
        guiCheckBox wholeCB = new guiCheckBox(Intl.intl("Match whole name"), d_wholeName);
        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Find"), guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
        gb.addRow(Intl.intl("Name:"), textFld);
        gb.addRow(caseCB, 0);
        gb.addRow(wholeCB, 0);
        gb.finalizeRows();
        if (dlg.doModal() != guiDialog.OK)
            return;
        // Stored only when the user confirms; cancel keeps the previous entries.
        d_lastText = textFld.getText();
        d_matchCase = caseCB.isSelected();
        d_wholeName = wholeCB.isSelected();

        Set<Object> found;
        // The lock is held only for the search, not while the message box is open.
        try (MerlinData.ReadLock lock = md.lockRead()) {
            found = find(md, d_lastText, d_matchCase, d_wholeName);
        }
        if (found.isEmpty()) {
            JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("No objects named \"%s\" were found."), d_lastText),
                                          Intl.intl("Find"), JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Find"));
            // Records the previous selection, so undo restores it.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(found);
            Undo.end(md);
        }
    }

    /** @return the named objects of the model (not its top-level groups) whose names match */
    public static Set<Object> find(MerlinData md, String text, boolean matchCase, boolean wholeName) {
        // Case is ignored by lowercasing both the pattern and the names with Locale.ROOT.
        String regex = toRegex(matchCase ? text : text.toLowerCase(Locale.ROOT), wholeName);
        Set<Object> found = new LinkedHashSet<>();
        for (IMerlinObj root : md.getChildren()) {
            // Only Composite roots are searched, and then only their members, so the roots
            // themselves never match.
            if (!(root instanceof Composite<?> comp))
                continue;
            for (INamed obj : comp.getDeepMembers(INamed.class)) {
                String name = obj.getName();
                if (name == null)
                    continue;
                if (!matchCase)
                    name = name.toLowerCase(Locale.ROOT);
                if (name.matches(regex))
                    found.add(obj);
            }
        }
        return found;
    }

    private static String toRegex(String text, boolean wholeName) {
        // Without whole-name matching the pattern is wrapped in ".*", so any substring matches:
        // "do?r" becomes "(?s).*\Qdo\E.\Qr\E.*". An empty text then matches every name, and with
        // whole-name matching only empty names.
        StringBuilder sb = new StringBuilder(wholeName ? "" : ".*");
        StringBuilder lit = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (ch == '*' || ch == '?') {
                if (lit.length() > 0) {
                    // Literal runs are quoted, so regex characters such as '.' or '(' in the text
                    // match only themselves.
                    sb.append(java.util.regex.Pattern.quote(lit.toString()));
                    lit.setLength(0);
                }
                sb.append(ch == '*' ? ".*" : ".");
            } else {
                lit.append(ch);
            }
        }
        if (lit.length() > 0)
            sb.append(java.util.regex.Pattern.quote(lit.toString()));
        sb.append(wholeName ? "" : ".*");
        // DOTALL lets the wildcards match names that contain line breaks.
        return "(?s)" + sb;
    }
}

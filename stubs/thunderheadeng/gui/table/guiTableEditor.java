// Replacement for the maker's library class thunderheadeng.gui.table.guiTableEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.table;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JScrollPane;
import javax.swing.JToolBar;
import javax.swing.KeyStroke;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import thunderheadeng.gui.guiPanel;

/**
 * A table in a scroll pane with a bar of row commands beside it. Option bits choose the commands:
 * {@link #OPT_ADD_REMOVE} 2 (add, insert and delete rows), {@link #OPT_MOVE} 4 (move rows up/down),
 * {@link #OPT_COPY_PASTE} 8, {@link #OPT_CLEAR} 16 (delete all rows). Custom commands follow. The
 * commands are buttons beside the table and items of its context menu.
 */
public class guiTableEditor extends guiPanel
{
    private static final long serialVersionUID = 1L;

    public static final int OPT_ADD_REMOVE = 2;
    public static final int OPT_MOVE = 4;
    public static final int OPT_COPY_PASTE = 8;
    public static final int OPT_CLEAR = 16;

    private final guiTable d_table;
    private final List<Action> d_commands = new ArrayList<>();

    public guiTableEditor(guiTable table, int options)
    {
        this(table, options, List.of());
    }

    public guiTableEditor(guiTable table, int options, List<Function<guiTable, guiTable.TableCommand>> customCommands)
    {
        super(new BorderLayout(4, 0));
        d_table = table;
        JScrollPane sp = new JScrollPane(table);
        sp.setPreferredSize(new Dimension(250, 150));
        add(sp, BorderLayout.CENTER);

        int menu = java.awt.Toolkit.getDefaultToolkit().getMenuShortcutKeyMaskEx();
        if ((options & OPT_ADD_REMOVE) != 0) {
            d_commands.add(new guiTable.TableCommand(table, "Add Row", "", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, InputEvent.SHIFT_DOWN_MASK),
                (e, t) -> addRow(t, t.getModel().getRowCount())));
            d_commands.add(new guiTable.TableCommand(table, "Insert Row", "", KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0),
                (e, t) -> {
                    int sel = t.getSelectedRow();
                    addRow(t, sel < 0 ? t.getModel().getRowCount() : t.convertRowIndexToModel(sel));
                }));
            d_commands.add(new guiTable.TableCommand(table, "Delete Rows", "", KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, InputEvent.SHIFT_DOWN_MASK),
                (e, t) -> deleteRows(t)));
        }
        if ((options & OPT_MOVE) != 0) {
            d_commands.add(new guiTable.TableCommand(table, "Move Up", "", KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.ALT_DOWN_MASK),
                (e, t) -> moveRows(t, -1)));
            d_commands.add(new guiTable.TableCommand(table, "Move Down", "", KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.ALT_DOWN_MASK),
                (e, t) -> moveRows(t, 1)));
        }
        if ((options & OPT_COPY_PASTE) != 0) {
            d_commands.add(new guiTable.TableCommand(table, "Copy", "", KeyStroke.getKeyStroke(KeyEvent.VK_C, menu),
                (e, t) -> t.copySelection()));
            d_commands.add(new guiTable.TableCommand(table, "Paste", "", KeyStroke.getKeyStroke(KeyEvent.VK_V, menu),
                (e, t) -> t.pasteSelection()));
        }
        if ((options & OPT_CLEAR) != 0) {
            d_commands.add(new guiTable.TableCommand(table, "Delete All Rows", "", null, (e, t) -> t.clearRows()));
        }
        if (customCommands != null)
            for (Function<guiTable, guiTable.TableCommand> f : customCommands)
                d_commands.add(f.apply(table));

        if (!d_commands.isEmpty()) {
            // all commands are also in the table's context menu
            javax.swing.JPopupMenu popup = new javax.swing.JPopupMenu();
            for (Action a : d_commands)
                popup.add(a);
            table.setComponentPopupMenu(popup);
            sp.setComponentPopupMenu(popup);

            JToolBar bar = new JToolBar(JToolBar.VERTICAL);
            bar.setFloatable(false);
            for (Action a : d_commands) {
                JButton b = new JButton(a);
                b.setFocusable(false);
                b.setMargin(new java.awt.Insets(1, 4, 1, 4));
                b.setHorizontalAlignment(JButton.LEFT);
                bar.add(b);
            }
            add(bar, BorderLayout.EAST);
        }
    }

    public guiTable getTable()
    {
        return d_table;
    }

    private static void addRow(guiTable t, int modelRow)
    {
        t.insertRow(modelRow);
        int view = t.convertRowIndexToView(Math.min(modelRow, t.getModel().getRowCount() - 1));
        if (view >= 0) {
            t.changeSelection(view, 0, false, false);
            t.scrollRectToVisible(t.getCellRect(view, 0, true));
        }
    }

    private static void deleteRows(guiTable t)
    {
        TableModel m = t.getModel();
        if (!(m instanceof DefaultTableModel))
            return;
        int[] rows = t.getSelectedRows();
        int[] modelRows = Arrays.stream(rows).map(t::convertRowIndexToModel).sorted().toArray();
        for (int i = modelRows.length - 1; i >= 0; i--)
            ((DefaultTableModel) m).removeRow(modelRows[i]);
    }

    private static void moveRows(guiTable t, int delta)
    {
        TableModel m = t.getModel();
        if (!(m instanceof DefaultTableModel))
            return;
        DefaultTableModel dm = (DefaultTableModel) m;
        int[] rows = t.getSelectedRows();
        if (rows.length == 0)
            return;
        int first = rows[0], last = rows[rows.length - 1];
        if (first + delta < 0 || last + delta >= dm.getRowCount())
            return;
        dm.moveRow(first, last, first + delta);
        t.getSelectionModel().setSelectionInterval(first + delta, last + delta);
    }
}

package merlin.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;

import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.montecarlo.VariationOccFilter;

import org.junit.jupiter.api.Test;

import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiTable;

/** The occupant filter editor of the Monte Carlo set-up, in its dialog as EditMonteCarloDlg shows
 * it: the dialog keeps the filters only when it counts as modified. */
public class MonteCarloOccFilterPnlTest {
    @SuppressWarnings("unchecked")
    static <T extends Component> T find(Container c, Class<T> type, Predicate<T> test) {
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && test.test((T) k))
                return (T) k;
            T found = k instanceof Container cc ? find(cc, type, test) : null;
            if (found != null)
                return found;
        }
        return null;
    }

    /** A filter typed into the table (a row added, its group chosen) modifies the dialog and is saved. */
    @Test
    void filterTypedIntoTheTableModifiesTheDialog() {
        MerlinData md = new MerlinData(false);
        EgressAgentComp group = new EgressAgentComp("Group A");
        md.ui(() -> {
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                // The group is added in its own event task, before the panel that reads the model
                // is made.
                md.agents.add(group);
            }
        });
        md.ui(() -> {
            MonteCarloOccFilterPnl pnl = new MonteCarloOccFilterPnl(md);
            pnl.load(List.of());
            guiDialog dlg = new guiDialog(null, "Edit Occupant Filters", 9);
            dlg.getDialogPane().add(pnl);
            // Loading the empty list into the panel leaves the dialog unmodified.
            assertFalse(dlg.isModified());

            find(pnl, AbstractButton.class, b -> "Add Row".equals(b.getText())).doClick();
            guiTable table = find(pnl, guiTable.class, t -> true);
            // Editing cell (0, 0) of the new row opens its combo box, and choosing the group is
            // the edit under test.
            table.editCellAt(0, 0);
            ((JComboBox<?>) table.getEditorComponent()).setSelectedItem(group);
            assertTrue(dlg.isModified());
            // The saved filter names the chosen group, with all three flags true as a new row has
            // them.
            assertEquals(List.of(new VariationOccFilter(group, true, true, true)), pnl.save());
            // Disposed so that no window outlives the test.
            dlg.dispose();
        });
    }
}

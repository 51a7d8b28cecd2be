// Replacement for the maker's library class thunderheadeng.gui.table.ToolTipTableHeader (not served by any registry), written from its callers.
package thunderheadeng.gui.table;

import java.awt.event.MouseEvent;

import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/** Table header showing a tooltip per column (by model index). */
public class ToolTipTableHeader extends JTableHeader
{
    private static final long serialVersionUID = 1L;

    private final String[] d_tooltips;

    public ToolTipTableHeader(TableColumnModel model, String[] tooltips)
    {
        super(model);
        d_tooltips = tooltips == null ? new String[0] : tooltips.clone();
        setToolTipText("");
    }

    @Override
    public String getToolTipText(MouseEvent e)
    {
        int col = columnAtPoint(e.getPoint());
        if (col < 0)
            return null;
        int modelCol = getColumnModel().getColumn(col).getModelIndex();
        return modelCol < d_tooltips.length ? d_tooltips[modelCol] : null;
    }
}

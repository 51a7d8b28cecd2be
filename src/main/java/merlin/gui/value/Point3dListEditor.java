package merlin.gui.value;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.List;

import javax.vecmath.Point3d;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.geom.Geometry;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.units.UnitDouble;

/**
 * Edits a list of points as a table of X, Y and Z, shown in the given unit; the points are in the
 * model's length unit. An empty row stands for no point (a null entry of the list).
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Point3dListEditor extends AValEditor<List<Point3d>>
{
    private static final long serialVersionUID = 1L;

    private final Unit d_unit;
    private final guiTable d_table;
    private final guiDefaultTableModel d_model;

    /**
     * @param unit the unit the coordinates are shown in
     * @param note a note shown below the table (or null)
     */
    public Point3dListEditor(Unit unit, String note)
    {
        super(List.class);
        d_unit = unit;
        String u = unit.toString();
        d_table = guiTableUtil.fixedColumnTable(new String[] { "X (" + u + ")", "Y (" + u + ")", "Z (" + u + ")" },
                                                new Class<?>[] { UnitDouble.class, UnitDouble.class, UnitDouble.class });
        for (int c = 0; c < 3; c++) {
            d_table.getColumnModel().getColumn(c).setCellEditor(new guiTable.UnitDoubleEditor(unit));
            d_table.getColumnModel().getColumn(c).setCellRenderer(new guiTable.UnitDoubleRenderer());
        }
        // Empty cells must be allowed so that an empty row can stand for a null point.
        d_table.setNullValuesAllowed(true);
        d_model = (guiDefaultTableModel) d_table.getModel();
        registerEd(d_table);
        d_table.addValueChangedListener("value");

        guiTableEditor ed = new guiTableEditor(d_table, guiTableEditor.OPT_ADD_REMOVE | guiTableEditor.OPT_MOVE
                                                        | guiTableEditor.OPT_COPY_PASTE | guiTableEditor.OPT_CLEAR);
        ed.setPreferredSize(new Dimension(420, 260));
        GridBagHelper gb = new GridBagHelper(this);
        gb.addRow(ed, new double[] { 1.0, 1.0 });
        if (note != null && !note.isEmpty())
            gb.addRow(new MultiLineLabel(note), 1.0);
    }

    @Override
    protected void loadValue(List<Point3d> value)
    {
        // Removing from the last row keeps the remaining indices valid. A null list leaves the
        // table empty.
        while (d_model.getRowCount() > 0)
            d_model.removeRow(d_model.getRowCount() - 1);
        if (value == null)
            return;
        for (Point3d p : value) {
            if (p == null)
                d_model.addRow(new Object[] { null, null, null });
            else
                d_model.addRow(new Object[] { coord(p.x), coord(p.y), coord(p.z) });
        }
    }

    private UnitDouble coord(double v)
    {
        // The value is converted from the model's length unit to the shown unit. For example, if
        // the model unit were metres and d_unit centimetres, 1.5 would show as 150.
        return new UnitDouble(v, Geometry.LENGTH_UNIT).convert(d_unit);
    }

    @Override
    protected List<Point3d> saveValue(Mediator mediator)
    {
        // Ends any cell edit in progress so that its typed value is in the model before the rows
        // are read.
        d_table.stopEditing();
        List<Point3d> points = new ArrayList<>();
        for (int r = 0; r < d_model.getRowCount(); r++) {
            Object x = d_model.getValueAt(r, 0), y = d_model.getValueAt(r, 1), z = d_model.getValueAt(r, 2);
            // A row with no coordinates gives a null point. Partly filled rows are refused by
            // validateData. If one is read anyway, its empty cells count as 0.
            if (x == null && y == null && z == null)
                points.add(null);
            else
                points.add(new Point3d(len(x), len(y), len(z)));
        }
        return points;
    }

    private static double len(Object v)
    {
        return v instanceof UnitDouble ? ((UnitDouble) v).getValue(Geometry.LENGTH_UNIT) : 0.0;
    }

    /** Also requires each row to be empty or complete. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        // Ends any cell edit in progress so that the typed value is checked.
        d_table.stopEditing();
        for (int r = 0; r < d_model.getRowCount(); r++) {
            int given = 0;
            for (int c = 0; c < 3; c++)
                if (d_model.getValueAt(r, c) != null)
                    given++;
            // A row with one or two coordinates is invalid. Only the first such row is flagged, at
            // its X cell.
            if (given != 0 && given != 3) {
                d_table.flagInvalidCell(r, 0, showWarn, allowModify, Intl.intl("Give all three coordinates of a point, or leave the row empty."));
                return false;
            }
        }
        return true;
    }

    @Override
    public void add(GridBagHelper gb)
    {
        // Weight in both directions lets the table grow with the space given.
        gb.add(this, new double[] { 1.0, 1.0 });
    }

    @Override
    public boolean isLive()
    {
        // The table always shows the actual list, so there is never a non-live text to show.
        return true;
    }

    @Override
    public String formatNonLiveValue()
    {
        return "";
    }
}

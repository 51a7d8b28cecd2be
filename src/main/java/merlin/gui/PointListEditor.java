package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.geom.Geometry;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.units.UnitDouble;

/** A form allowing editing of a list of points.
 *
 * Data is set by using add/setPoint methods directly; includes API for selecting individual entries.
 */
public class PointListEditor extends guiPanel
{
    private static final long serialVersionUID = -2007366814300379640L;
    private final guiDefaultTableModel d_model;
    private final guiTable d_table;
    /**
     * When true, a last point equal to the first is treated as a duplicate during validation,
     * since the shape closes itself.
     */
    private final boolean d_autoWrap;
    private final boolean d_showZ;
    /**
     * Used as z for every point when the Z column is hidden; zero in the current length unit.
     */
    private final UnitDouble d_defaultZ;

    public PointListEditor(
            boolean autoWrap,
            boolean showZ,
            int options,
            boolean canAddRow)
    {
        this(autoWrap,showZ,options,canAddRow,Collections.emptyList());
    }

    /** Construct a PointListEditor with optional custom commands. */
    public PointListEditor(
            boolean autoWrap,
            boolean showZ,
            int options,
            boolean canAddRow,
            List<Function<guiTable,guiTable.TableCommand>> customCommands)
    {
        super(new GridBagLayout());
        d_defaultZ = new UnitDouble(0,MerlinApp.getApp().getUnitSystem().getLength());
        setMinimumSize(new Dimension(100,100));
        d_autoWrap = autoWrap;
        d_showZ = showZ;

        // Initialize the table
        Class<?>[] clazzes = d_showZ
            ? new Class<?>[]{UnitDouble.class, UnitDouble.class, UnitDouble.class}
            : new Class<?>[]{UnitDouble.class, UnitDouble.class};
        String[] headers = d_showZ
            ? new String[]{Intl.intl("X"), Intl.intl("Y"), Intl.intl("Z")}
            : new String[]{Intl.intl("X"), Intl.intl("Y")};
        // With canAddRow false the table is created with a fixed row count argument of 0.
        guiTableEditor editor = (canAddRow)
            ? new guiTableEditor(guiTableUtil.fixedColumnTable(headers,clazzes),options, customCommands)
            : new guiTableEditor(guiTableUtil.fixedColumnTable(headers,clazzes,0),options,customCommands);
        d_table = editor.getTable();
        // One shared editor serves every coordinate column, all in the current length unit.
        guiTable.UnitDoubleEditor cellEditor = new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getLength());
        d_table.getColumnModel().getColumn(0).setCellEditor(cellEditor);
        d_table.getColumnModel().getColumn(1).setCellEditor(cellEditor);
        if (d_showZ)
            d_table.getColumnModel().getColumn(2).setCellEditor(cellEditor);
        d_table.setPreferredScrollableViewportSize(new Dimension(200,120));
        editor.setPreferredSize(new Dimension(350,100));
        d_table.setNullValuesAllowed(false);
        d_model = (guiDefaultTableModel)d_table.getModel();
        GridBagUtil.add(this,editor,1,0,1,1,0,0,0,0,1,1.0,1.0,GridBagConstraints.NORTHWEST);
    }

    /** Indicates whether this editor deals with Z values */
    public boolean getShowZ() {
        return d_showZ;
    }

    /** Marks rows in the table.
     * By 'marks', the selection is set to those rows.
     * @param rows the row ix s to select
     */
    public void markRows(int... rows) {
        // An empty call leaves the current selection untouched instead of clearing it.
        if (rows.length > 0) {
            d_table.getSelectionModel().clearSelection();
            for (int ix : rows)
                d_table.getSelectionModel().addSelectionInterval(ix, ix);
        }
    }

    public int getNumPoints() {
        return d_model.getRowCount();
    }

    public void load(Collection<Point3d> points) {
        // Setting the row count first lets setPoint write into existing rows.
        d_model.setRowCount(points.size()); // ensure correct # rows
        // The last row is nulled before filling; with an empty collection there is no row to null.
        int lastRowIdx = d_table.getRowCount()-1;
        if (lastRowIdx >= 0) {
            d_table.setValueAt(null, lastRowIdx, 0);
            d_table.setValueAt(null, lastRowIdx, 1);
            if (d_showZ)
                d_table.setValueAt(null, lastRowIdx, 2);
        }
        int ix=0;
        for (Point3d p : points) {
            setPoint(p,ix);
            ix++;
        }
    }

    /** Set the point value in the i'th position of the table */
    public void setPoint(Point3d point, int index) {
        Unit lu = MerlinApp.getApp().getUnitSystem().getLength();
        // Values are stored converted from the geometry unit into the display unit; save converts
        // them back.
        d_model.setValueAt(UnitDouble.from(point.x,Geometry.LENGTH_UNIT,lu),index,0);
        d_model.setValueAt(UnitDouble.from(point.y,Geometry.LENGTH_UNIT,lu),index,1);
        if (d_showZ)
            d_model.setValueAt(UnitDouble.from(point.z,Geometry.LENGTH_UNIT,lu),index,2);
    }

    /** Adds a new point at the i'th position of the table, shifting later points down.
     * @param newPoint the new point to add
     * @param index the row that the new point will be added to.
     */
    public void addPoint(Point3d newPoint, int index) {
        // Handling the addition at the end is handled trivially
        int nRows = d_model.getRowCount();
        // Copies from the bottom up so each row is moved before it is overwritten. Row nRows is
        // written when index is below nRows, so the model must accept a row one past the end.
        for (int row=nRows-1; row>=index; --row) {
            d_model.setValueAt(d_model.getValueAt(row,0),row+1,0); // Set x at this row to the next row
            d_model.setValueAt(d_model.getValueAt(row,1),row+1,1); // Set y at this row to the next row
            if (d_showZ)
                d_model.setValueAt(d_model.getValueAt(row,2),row+1,2); // Set the z at this row to the next row
        }
        // Now set the i'th position to the new point.
        setPoint(newPoint,index);
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn,allowModify))
            return false;
        if (!d_table.validateData(showWarn,allowModify))
            return false;
        // Duplicate removal is only attempted when modifications are allowed; otherwise a table
        // with duplicates still passes.
        if (allowModify) {
            List<Integer> remRows = new ArrayList<>();
            Point3d first=null, prev=null;
            for (int row=0; row<d_model.getRowCount(); row++) {
                UnitDouble
                    x = (UnitDouble)d_model.getValueAt(row, 0),
                    y = (UnitDouble)d_model.getValueAt(row, 1),
                    z = d_showZ ? (UnitDouble)d_model.getValueAt(row, 2) : d_defaultZ;
                // Holds because the table rejects nulls and has just validated.
                assert x!=null && y!=null && z!=null;

                Point3d p = new Point3d(
                        x.getValue(Geometry.LENGTH_UNIT),
                        y.getValue(Geometry.LENGTH_UNIT),
                        z.getValue(Geometry.LENGTH_UNIT));
                // Only consecutive equal points are duplicates; for example rows (0,0),(1,1),(1,1)
                // mark row 2 for removal.
                if (first == null)
                    first = p;
                // look for duplicated data lines
                if (p.equals(prev))
                    remRows.add(row);
                prev = p;
            }
            // With autoWrap, a last point equal to the first is also flagged, since closing the
            // loop would repeat it.
            if (d_autoWrap && prev != null && prev.equals(first) && !remRows.contains(d_model.getRowCount()-1))
                remRows.add(d_model.getRowCount()-1);
            if (!remRows.isEmpty()) {
                int option = JOptionPane.showConfirmDialog(
                        SwingUtilities.getWindowAncestor(this),
                        Intl.intl("Points table contains duplicate entries. Would you like to remove the duplicates?"),
                        Intl.intl("Duplicate Points"),
                        JOptionPane.YES_NO_CANCEL_OPTION);
                if (option == JOptionPane.YES_OPTION) {
                    // A last row flagged by both checks appears only once in remRows.
                    for (int m=remRows.size()-1; m>=0; --m) // go from bottom to top, so when we remove we don't have to angst with indices
                        d_model.removeRow(remRows.get(m).intValue());
                }
                else if (option != JOptionPane.NO_OPTION)   // cancel remove -> invalid data
                    return false;
            }
        }
        return true;
    }

    /** Constructs a list of Point3ds from the table's data. */
    public List<Point3d> save() {
        List<Point3d> points = new ArrayList<>();
        for (int row=0; row<d_model.getRowCount(); row++) {
            // Rows with any empty cell are skipped, so the returned list may be shorter than the
            // row count.
            UnitDouble
                x = (UnitDouble)d_model.getValueAt(row,0),
                y = (UnitDouble)d_model.getValueAt(row,1),
                z = d_showZ ? (UnitDouble)d_model.getValueAt(row,2) : d_defaultZ;
            // If x, y or z is null then don't include this point
            if (x == null || y == null || z == null)
                continue;
            Point3d p = new Point3d(
                    x.getValue(Geometry.LENGTH_UNIT),
                    y.getValue(Geometry.LENGTH_UNIT),
                    z.getValue(Geometry.LENGTH_UNIT));
            points.add(p);
        }
        return points;
    }

    public TableModel getModel() {
        return d_model;
    }

    public guiTable getTable() {
        return d_table;
    }

    /** Removes a point.
     * @param index The index of the point to be removed.
     */
    public void removePoint(int index) {
        // Out-of-range indices at or above the row count are ignored.
        if (index >= d_model.getRowCount())
            return;
        int nRows = d_model.getRowCount();
        // Each later row shifts up by one; the last row then holds a copy and is removed.
        for (int row=index; row<nRows-1; row++) {
            d_model.setValueAt(d_model.getValueAt(row+1,0),row,0);
            d_model.setValueAt(d_model.getValueAt(row+1,1),row,1);
            if (d_showZ)
                d_model.setValueAt(d_model.getValueAt(row+1,2),row,2);
        }
        d_model.removeRow(nRows-1); // remove the last row since all the values are duplicated
    }

    /** Selects a row.
     * @param index The index of the row to select.
     */
    public void selectRow(int index) {
        // Out-of-range indices are ignored; all visible coordinate columns are selected so the
        // whole point is highlighted.
        if (index >= d_model.getRowCount())
            return;
        // Set the row to be selected.
        d_table.setRowSelectionInterval(index, index);
        // Select the columns as well.
        if (!d_showZ)
            d_table.setColumnSelectionInterval(0, 1);
        else
            d_table.setColumnSelectionInterval(0, 2);
    }

    /** Clears the selection */
    public void clearSelection() {
        d_table.clearSelection();
    }

    /** returns the table's selection model */
    public ListSelectionModel getSelectionModel() {
        return d_table.getSelectionModel();
    }

    /**Returns the rows that are currently selected.
     * @return An array containing the indices of the selected rows.
     */
    public int[] getSelectedRows() {
        return d_table.getSelectedRows();
    }

}

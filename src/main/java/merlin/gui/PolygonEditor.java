package merlin.gui;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.table.TableModel;
import javax.vecmath.Point3d;

import merlin.Intl;

import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.guiTable;

/** A form allowing editing of a 3D polygon.
 *
 * Supports adding, removing and selecting rows.
 */
public class PolygonEditor extends guiPanel
{
    private static final long serialVersionUID = 3642136365364432751L;
    private final PointListEditor d_pointEditor;
    private boolean d_isPolygon;

    /** Construct a polygon editor with no embedded commands
     * @param showZ whether z-axis range should be queried
     * @param options typical guiTableEditor options
     * @param isPolygon whether the geometry type is truly a polygon (closed) or not
     */
    public PolygonEditor(boolean showZ, int options, boolean isPolygon)
    {
        this(showZ,options,isPolygon,Collections.emptyList());
    }

    /** Construct a PolygonEditor with custom commands
     * @param showZ whether z-axis range should be queried
     * @param options typical guiTableEditor options
     * @param isPolygon whether the geometry type is truly a polygon (closed) or not
     * @param customCommands additional commands for the table editor
     */
    public PolygonEditor(boolean showZ, int options, boolean isPolygon,
            List<Function<guiTable,guiTable.TableCommand>> customCommands)
    {
        super(new GridBagLayout());
        d_isPolygon = isPolygon;
        setMinimumSize(new Dimension(350,180));

        // Initialize the table
        d_pointEditor = new PointListEditor(d_isPolygon,showZ,options,true,customCommands);
        GridBagUtil.add(this,d_pointEditor,1,0,1,1,0,0,0,0,1,1.0,1.0,GridBagConstraints.NORTHWEST);
    }

    /** Returns the number of sides defined for this geometry */
    public int getNumSides() {
        return d_pointEditor.getNumPoints();
    }

    /** Returns the name of this geometry (e.g., 'polygon')*/
    public String getGeomName() {
        return Intl.intl("Polygon");
    }

    public guiPanel getPanel() {
        return this;
    }

    /**Sets a point in the row after the last point of the table.
     * @param point the new point to add to the list of points
     */
    public void addPoint(Point3d point) {
        // Writes to the row at index getNumPoints, one past the last existing row.
        d_pointEditor.setPoint(point, d_pointEditor.getNumPoints());
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn,allowModify))
            return false;
        Point3d[] points = getPoints();
        // getPoints never returns null, so this branch is not reached; empty cells are skipped in
        // save.
        if (points == null) {
            error(showWarn,Intl.intl("Empty cells are not permitted."));
            return false;
        }
        // check number of sides for polygon
        if (d_isPolygon && points.length < 3) {
            error(showWarn,Intl.intl("Polygons must have at least 3 points."));
            return false;
        }
        // Without a Z column every z is the default, so the points are always coplanar and the
        // check is skipped.
        if (d_pointEditor.getShowZ()) {
            // I should probably get the correct tolerance, but this will do for now.
            int[] nonCoplanar = Util3D.getNonCoplanar(1e-6, points);
            if (nonCoplanar.length > 0) {
                // Offending rows are selected only when modification is allowed; the error message
                // is shown either way when showWarn is set.
                if (allowModify) {
                    d_pointEditor.markRows(nonCoplanar);
                }
                error(showWarn,Intl.intl("All points must be coplanar."));
                return false;
            }
        }
        return true;
    }

    /** Displays error eMsg with given msg & (modal) dialog indicating invalid polygon */
    private void error(boolean show, String msg) {
        if (show)
            JOptionPane.showMessageDialog(
                    guiUtil.getWindow(this),
                    msg,
                    Intl.intl("Invalid Polygon"),
                    JOptionPane.ERROR_MESSAGE);
    }

    /** Handles converting tableModel data into a point array */
    private Point3d[] getPoints() {
        List<Point3d> points = d_pointEditor.save();
        return points.toArray(new Point3d[points.size()]);
    }

    /** loads an IPolygon into the editor */
    public void load(IPolygon polygon) {
        if (polygon == null) {
            d_pointEditor.load(Collections.EMPTY_LIST);
            return;
        }
        // Only single-loop polygons are supported; other loops would be ignored.
        assert polygon.getNumLoops() == 1;
        Point3d[] points = PolyUtil.getLoop(polygon, 0, false);
        load(points);
    }

    /** Loads data from an array of Point3ds.
     * @param points An array of Point3ds to load.
     */
    public void load(Point3d[] points) {
        if (points == null) {
            d_pointEditor.load(Collections.EMPTY_LIST);
            return;
        }
        d_pointEditor.load(Arrays.asList(points));
    }

    /**Saves the data.
     * @return The IPolygon created from the data.
     */
    public IPolygon savePolygon() {
        Point3d[] points = getPoints();
        // An empty table yields null instead of an empty polygon.
        if (points == null || points.length == 0)
            return null;
        return PolyUtil.newPoly(points);
    }

    /**Saves the data.
     * @return An array of Point3d from the table
     */
    public Point3d[] savePoints() {
        return getPoints();
    }

    public TableModel getModel() {
        return d_pointEditor.getModel();
    }

    /** Sets a point to a specified index.
     * @param newPoint The point to be set.
     * @param index The index the point is to be set to.
     */
    public void setPoint(Point3d newPoint, int index) {
        d_pointEditor.setPoint(newPoint,index);
    }

    /** Adds a point to a specified index.
     * @param newPoint The point to be added.
     * @param index The index the point is to added to.
     */
    public void addPoint(Point3d newPoint, int index) {
        d_pointEditor.addPoint(newPoint,index);
    }

    /** Removes a point.
     * @param index The point index to be removed
     */
    public void removePoint(int index) {
        d_pointEditor.removePoint(index);
    }

    /** Selects a row */
    public void selectRow(int index) {
        d_pointEditor.selectRow(index);
    }

    /** Clears the selection */
    public void clearSelection() {
        d_pointEditor.clearSelection();
    }

    /** Returns this table's selection model */
    public ListSelectionModel getSelectionModel() {
        return d_pointEditor.getSelectionModel();
    }

    /**Returns the rows that are currently selected.
     * @return An array containing the indices of the selected rows.
     */
    public int[] getSelectedRows() {
        return d_pointEditor.getSelectedRows();
    }

    /* Returns the pointEditor in use */
    public PointListEditor getPointListEditor() {
        return d_pointEditor;
    }

}

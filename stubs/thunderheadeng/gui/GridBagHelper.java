// Replacement for the maker's library class thunderheadeng.gui.GridBagHelper (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JComponent;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;

import thunderheadeng.gui.value.IValEditor;

/**
 * Builds a form in a container with a GridBagLayout, one row at a time.
 * <p>
 * The items given to {@link #add(Object...)}, {@link #addRow(Object...)} and friends are read as a
 * small language: a Component (or an {@link IValEditor}, whose component is used) or a String (shown
 * as a label) starts a new cell in the next column; the items after it set that cell up:
 * a Double is its horizontal weight, a double[] its {weightx, weighty}, an Integer its grid width
 * ({@link #REMAINING} spans to the end of the row), an int[] its {width, height}, a {@link Fill}
 * or an {@link Anchor} its fill and anchor.
 * Columns are {@link #colSpace} pixels apart and rows {@link #rowSpace} pixels apart.
 */
public class GridBagHelper
{
    /** Grid width that spans the rest of the row. */
    public static final int REMAINING = GridBagConstraints.REMAINDER;

    /** Left inset of one indent level, in pixels. */
    public static final int INDENT = 20;

    public enum Fill
    {
        NONE(GridBagConstraints.NONE), HORIZONTAL(GridBagConstraints.HORIZONTAL),
        VERTICAL(GridBagConstraints.VERTICAL), BOTH(GridBagConstraints.BOTH);

        final int value;

        Fill(int value) { this.value = value; }
    }

    public enum Anchor
    {
        LEFT(GridBagConstraints.WEST), RIGHT(GridBagConstraints.EAST), CENTER(GridBagConstraints.CENTER),
        TOP(GridBagConstraints.NORTH), BOTTOM(GridBagConstraints.SOUTH),
        TOP_LEFT(GridBagConstraints.NORTHWEST), TOP_RIGHT(GridBagConstraints.NORTHEAST),
        BOTTOM_LEFT(GridBagConstraints.SOUTHWEST), BOTTOM_RIGHT(GridBagConstraints.SOUTHEAST);

        final int value;

        Anchor(int value) { this.value = value; }
    }

    /** Horizontal gap between cells, in pixels. */
    public int colSpace = 6;
    /** Vertical gap between rows, in pixels. */
    public int rowSpace = 4;
    /** Fill used for every cell without its own; null lets a cell fill the directions it has weight in. */
    public Fill fill = null;

    private final Container d_panel;
    private final Deque<int[]> d_spacingStack = new ArrayDeque<>();
    private final List<GridBagConstraints> d_added = new ArrayList<>();
    private int d_row = 0;
    private int d_col = 0;
    private int d_indent = 0;
    private boolean d_identRow = false;
    private Component d_glue;

    public GridBagHelper(Container panel)
    {
        this(panel, false);
    }

    /** @param border whether to put an empty border around the panel's content */
    public GridBagHelper(Container panel, boolean border)
    {
        d_panel = panel;
        if (!(panel.getLayout() instanceof GridBagLayout))
            panel.setLayout(new GridBagLayout());
        if (border)
            addBorder();
    }

    public GridBagHelper(Container panel, boolean border, int colSpace, int rowSpace)
    {
        this(panel, border);
        this.colSpace = colSpace;
        this.rowSpace = rowSpace;
    }

    public Container getPanel()
    {
        return d_panel;
    }

    /** Number of rows completed so far. */
    public int getCurrentRow()
    {
        return d_row;
    }

    public void addBorder()
    {
        addBorder(12, 12, 12, 12);
    }

    public void addBorder(int top, int left, int bottom, int right)
    {
        if (!(d_panel instanceof JComponent))
            return;
        JComponent comp = (JComponent) d_panel;
        Border empty = BorderFactory.createEmptyBorder(top, left, bottom, right);
        Border old = comp.getBorder();
        comp.setBorder(old == null ? empty : new CompoundBorder(old, empty));
    }

    public void indent()
    {
        d_indent++;
    }

    public void unindent()
    {
        if (d_indent > 0)
            d_indent--;
    }

    /** Saves the current spacing and sets a new one until {@link #popSpacing()}. */
    public void pushSpacing(int colSpace, int rowSpace)
    {
        d_spacingStack.push(new int[] { this.colSpace, this.rowSpace });
        this.colSpace = colSpace;
        this.rowSpace = rowSpace;
    }

    public void popSpacing()
    {
        if (d_spacingStack.isEmpty())
            return;
        int[] sp = d_spacingStack.pop();
        colSpace = sp[0];
        rowSpace = sp[1];
    }

    /** Adds cells to the current row, after the ones already in it. */
    public void add(Object... items)
    {
        int ix = 0;
        while (ix < items.length) {
            Object item = items[ix++];
            if (item == null)
                continue;
            Component comp = toComponent(item);
            if (comp == null)
                throw new IllegalArgumentException("Not a cell of a GridBagHelper row: " + item);
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = d_col;
            c.gridy = d_row;
            c.anchor = GridBagConstraints.WEST;
            Fill cellFill = null;
            // modifiers of this cell
            while (ix < items.length && toComponent(items[ix]) == null) {
                Object mod = items[ix++];
                if (mod instanceof Double || mod instanceof Float) {
                    c.weightx = ((Number) mod).doubleValue();
                } else if (mod instanceof double[]) {
                    double[] w = (double[]) mod;
                    if (w.length > 0) c.weightx = w[0];
                    if (w.length > 1) c.weighty = w[1];
                } else if (mod instanceof Integer) {
                    c.gridwidth = (Integer) mod;
                } else if (mod instanceof int[]) {
                    int[] s = (int[]) mod;
                    if (s.length > 0) c.gridwidth = s[0];
                    if (s.length > 1) c.gridheight = s[1];
                } else if (mod instanceof Fill) {
                    cellFill = (Fill) mod;
                } else if (mod instanceof Anchor) {
                    c.anchor = ((Anchor) mod).value;
                } else if (mod != null) {
                    throw new IllegalArgumentException("Not a GridBagHelper cell option: " + mod);
                }
            }
            Fill f = cellFill != null ? cellFill : fill;
            if (f != null)
                c.fill = f.value;
            else if (c.weightx > 0 && c.weighty > 0)
                c.fill = GridBagConstraints.BOTH;
            else if (c.weightx > 0)
                c.fill = GridBagConstraints.HORIZONTAL;
            else if (c.weighty > 0)
                c.fill = GridBagConstraints.VERTICAL;
            else
                c.fill = GridBagConstraints.NONE;

            int left = d_col == 0 ? d_indent * INDENT + (d_identRow ? INDENT : 0) : colSpace;
            int top = d_row == 0 ? 0 : rowSpace;
            c.insets = new Insets(top, left, 0, 0);
            d_panel.add(comp, c);
            d_added.add(c);
            d_col += c.gridwidth > 0 ? c.gridwidth : 1;
        }
        revalidate();
    }

    /** Adds the items as one row and moves to the next row. */
    public void addRow(Object... items)
    {
        if (d_col > 0)
            nextRow();
        add(items);
        nextRow();
    }

    /** Same as {@link #addRow(Object...)}, with the row indented one more level. */
    public void addIdentRow(Object... items)
    {
        if (d_col > 0)
            nextRow();
        d_identRow = true;
        try {
            add(items);
        } finally {
            d_identRow = false;
        }
        nextRow();
    }

    /** Adds a row holding one cell that spans the whole width and takes the spare width. */
    public void addFilledRow(Object item)
    {
        if (d_col > 0)
            nextRow();
        Component comp = toComponent(item);
        boolean grows = !(comp instanceof javax.swing.JLabel);
        add(comp, new double[] { 1.0, 0.0 }, REMAINING, grows ? Fill.HORIZONTAL : Fill.NONE);
        nextRow();
    }

    /** Adds a title row: a titled separator across the whole width. */
    public void addTitle(String title)
    {
        addFilledRow(new TitleSeparator(title));
    }

    /** Adds a cell to the current row, like {@link #add(Object...)}. */
    public void addCol(Object... items)
    {
        add(items);
    }

    /** Ends the current row; the next cells start a new row. */
    public void nextRow()
    {
        d_row++;
        d_col = 0;
    }

    /**
     * Ends the form: finishes the current row, and makes the rows keep to the top-left corner of the
     * panel when no cell takes the spare space.
     */
    public void finalizeRows()
    {
        if (d_col > 0)
            nextRow();
        boolean anyWeightX = false, anyWeightY = false;
        for (GridBagConstraints c : d_added) {
            anyWeightX |= c.weightx > 0;
            anyWeightY |= c.weighty > 0;
        }
        if ((!anyWeightX || !anyWeightY) && d_glue == null) {
            // one empty cell below and right of the rows takes the spare space
            int maxCol = 0;
            for (GridBagConstraints c : d_added)
                maxCol = Math.max(maxCol, c.gridx + Math.max(1, c.gridwidth));
            d_glue = Box.createGlue();
            GridBagConstraints c = new GridBagConstraints();
            c.gridx = maxCol;
            c.gridy = d_row;
            c.weightx = anyWeightX ? 0.0 : 1.0;
            c.weighty = anyWeightY ? 0.0 : 1.0;
            c.fill = GridBagConstraints.BOTH;
            d_panel.add(d_glue, c);
        }
        revalidate();
    }

    private void revalidate()
    {
        if (d_panel instanceof JComponent)
            ((JComponent) d_panel).revalidate();
        else
            d_panel.invalidate();
    }

    /** The component a row item stands for, or null if the item is a cell option. */
    private static Component toComponent(Object item)
    {
        if (item instanceof Component)
            return (Component) item;
        if (item instanceof String)
            return new guiLabel((String) item);
        if (item instanceof IValEditor)
            return ((IValEditor<?>) item).getComponent();
        return null;
    }
}

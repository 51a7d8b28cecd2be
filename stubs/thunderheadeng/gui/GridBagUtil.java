// Replacement for the maker's library class thunderheadeng.gui.GridBagUtil (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.Box;

/**
 * Static helpers that add a component to a GridBagLayout container at an explicit cell.
 * Insets are given as top, left, bottom, right; fill and anchor are GridBagConstraints values.
 */
public class GridBagUtil
{
    private GridBagUtil() {}

    public static void add(Container cont, Component comp, int x, int y, int w, int h,
                           int top, int left, int bottom, int right)
    {
        add(cont, comp, x, y, w, h, top, left, bottom, right, GridBagConstraints.NONE, 0.0, 0.0);
    }

    public static void add(Container cont, Component comp, int x, int y, int w, int h,
                           int top, int left, int bottom, int right,
                           int fill, double weightx, double weighty)
    {
        add(cont, comp, x, y, w, h, top, left, bottom, right, fill, weightx, weighty, GridBagConstraints.WEST);
    }

    public static void add(Container cont, Component comp, int x, int y, int w, int h,
                           int top, int left, int bottom, int right,
                           int fill, double weightx, double weighty, int anchor)
    {
        if (!(cont.getLayout() instanceof GridBagLayout))
            cont.setLayout(new GridBagLayout());
        GridBagConstraints c = new GridBagConstraints(x, y, w, h, weightx, weighty, anchor, fill,
                                                      new Insets(top, left, bottom, right), 0, 0);
        cont.add(comp, c);
    }

    /** Adds a glue below and right of everything in the container, so the content keeps to the top-left. */
    public static void addGlue(Container cont)
    {
        int[] next = nextFree(cont);
        add(cont, Box.createGlue(), next[0], next[1], 1, 1, 0, 0, 0, 0, GridBagConstraints.BOTH, 1.0, 1.0);
    }

    /** Adds a glue right of everything in the container, so the content keeps to the left. */
    public static void addHorizontalGlue(Container cont)
    {
        int[] next = nextFree(cont);
        add(cont, Box.createHorizontalGlue(), next[0], 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1.0, 0.0);
    }

    /** The first column and row past all cells in use. */
    private static int[] nextFree(Container cont)
    {
        if (!(cont.getLayout() instanceof GridBagLayout))
            cont.setLayout(new GridBagLayout());
        GridBagLayout gbl = (GridBagLayout) cont.getLayout();
        int col = 0, row = 0, relRow = 0;
        for (Component comp : cont.getComponents()) {
            GridBagConstraints c = gbl.getConstraints(comp);
            int w = c.gridwidth > 0 ? c.gridwidth : 1;
            int h = c.gridheight > 0 ? c.gridheight : 1;
            if (c.gridx >= 0) col = Math.max(col, c.gridx + w);
            if (c.gridy >= 0) row = Math.max(row, c.gridy + h);
            else relRow++;
        }
        return new int[] { col, Math.max(row, relRow) };
    }
}

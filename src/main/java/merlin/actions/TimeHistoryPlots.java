package merlin.actions;

import java.awt.BasicStroke;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BiFunction;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import common.io.FileUtil;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;

import thunderheadeng.gui.guiUtil;
import thunderheadeng.util.Nullable;

/**
 * Plots a time history written by the simulator (a CSV file of a time column and one column per
 * room, door or measurement region) for a scenario of the model.
 */
public class TimeHistoryPlots extends AMerlinOp {
    /**
     * Only door flow is read as running totals (rates true); room usage and regions are plotted as
     * written.
     */
    public static final UIHook UI_HOOK_ROOM_USAGE = new UIHook(
        new TimeHistoryPlots(FileUtil::getNodesFn, false, Intl.intl("Room Usage"), Intl.intl("Occupants")),
        Intl.intl("Show Room Usage...,-,Plot the number of occupants in each room over time"),
        UIHook.loadIcon("merlin/icons/plot16.png"));
    public static final UIHook UI_HOOK_DOOR_FLOW = new UIHook(
        new TimeHistoryPlots(FileUtil::getDoorsFn, true, Intl.intl("Door Flow Rates"), Intl.intl("Flow rate (pers/s)")),
        Intl.intl("Show Door Flow Rates...,-,Plot the flow rate through each door over time"),
        UIHook.loadIcon("merlin/icons/plot16.png"));
    public static final UIHook UI_HOOK_MEASUREMENT_REGIONS_RATES = new UIHook(
        new TimeHistoryPlots(FileUtil::getRegionsFn, false, Intl.intl("Measurement Regions"), Intl.intl("Value")),
        Intl.intl("Show Measurement Regions...,-,Plot the measurement region values over time"),
        UIHook.loadIcon("merlin/icons/plot16.png"));

    private final BiFunction<File, String, File> d_getFile;
    private final boolean d_rates;
    private final String d_title;
    private final String d_yLabel;

    /**
     * @param getFile the file of the history, from the output folder and the base name of files
     * @param rates whether the columns hold running totals, plotted as rates of change
     */
    public TimeHistoryPlots(BiFunction<File, String, File> getFile, boolean rates, String title, String yLabel) {
        d_getFile = getFile;
        d_rates = rates;
        d_title = title;
        d_yLabel = yLabel;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // A model without a file name has no output to look for.
        if (md.filename == null) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Unable to locate file. Have you run the simulation?"));
            return;
        }
        File file;
        try {
            List<ScenarioUtil.ScenarioVariationKey> keys = ScenarioUtil.streamVariations(md).toList();
            // The choice offered first is the active scenario; null means the user cancelled.
            ScenarioUtil.ScenarioVariationKey choice = ResultsUtil.pickScenario(md, app.getMainFrame(), keys,
                ScenarioUtil.ScenarioVariationKey::toString,
                new ScenarioUtil.ScenarioVariationKey(md.scenarios.getActive(), 0, 1), Intl.intl("Plot results of scenario:"));
            if (choice == null)
                return;
            SimOutputDir outDir = ScenarioUtil.getOutputDir(md, choice.scenario(), choice.variationIndex());
            Optional<Nullable<File>> result = ResultsUtil.promptLegacyFile(app.getMainFrame(), outDir,
                dir -> d_getFile.apply(dir.outputDir().toFile(), dir.outputFileBasename().toString()));
            // An empty result means the prompt was cancelled. A null file inside it falls through
            // to the "Unable to locate file" message below.
            if (result.isEmpty())
                return;
            file = result.get().val;
        } catch (IOException e) {
            guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Failed to resolve output directory."), e);
            return;
        }
        if (file == null || !file.isFile()) {
            JOptionPane.showMessageDialog(app.getMainFrame(), Intl.intl("Unable to locate file. Have you run the simulation?"));
            return;
        }
        History history;
        try {
            history = History.read(file, d_rates);
        } catch (IOException | RuntimeException e) {
            guiUtil.showError(app, Intl.intl("File Error"), String.format(Intl.intl("Could not read %s"), file.getPath()), e);
            return;
        }
        showPlot(app, file, history);
    }

    private void showPlot(MerlinApp app, File file, History history) {
        JDialog dlg = new JDialog(app.getMainFrame(), d_title + " - " + file.getName());
        PlotPanel plot = new PlotPanel(history, d_yLabel);
        // The list order is the order of history.values, so the selected indices are the series
        // indices the plot draws.
        JList<String> series = new JList<>(history.names.toArray(new String[0]));
        series.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        series.addListSelectionListener(e -> plot.setShown(series.getSelectedIndices()));
        // All series start selected; the selection listener then hands them all to the plot.
        if (!history.names.isEmpty())
            series.setSelectionInterval(0, history.names.size() - 1);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(series), plot);
        split.setDividerLocation(180);
        dlg.getContentPane().add(split, BorderLayout.CENTER);
        dlg.setSize(900, 550);
        dlg.setLocationRelativeTo(app.getMainFrame());
        dlg.setVisible(true);
    }

    /** The columns of a time history file. */
    static final class History {
        final List<String> names = new ArrayList<>();
        final List<Double> times = new ArrayList<>();
        /** values[series][row] */
        final List<double[]> values = new ArrayList<>();

        static History read(File file, boolean rates) throws IOException {
            List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
            History h = new History();
            // An empty file gives a history with no names and no times; the plot then draws
            // nothing.
            if (lines.isEmpty())
                return h;
            // splitCsv always returns at least one cell, so column 0 (time) always exists.
            List<String> header = splitCsv(lines.get(0));
            List<double[]> rows = new ArrayList<>();
            for (int m = 1; m < lines.size(); ++m) {
                String line = lines.get(m).trim();
                if (line.isEmpty())
                    continue;
                List<String> cells = splitCsv(line);
                // Each row is sized to the header: extra cells are dropped, and missing ones
                // become NaN.
                double[] row = new double[header.size()];
                for (int c = 0; c < row.length; ++c)
                    row[c] = c < cells.size() ? parse(cells.get(c)) : Double.NaN;
                rows.add(row);
            }
            for (double[] row : rows)
                h.times.add(row[0]);
            for (int c = 1; c < header.size(); ++c) {
                h.names.add(header.get(c));
                double[] vals = new double[rows.size()];
                for (int r = 0; r < rows.size(); ++r) {
                    double v = rows.get(r)[c];
                    if (rates) {
                        // a running total becomes its rate of change over the last interval
                        double prev = r > 0 ? rows.get(r - 1)[c] : 0.0;
                        double dt = r > 0 ? rows.get(r)[0] - rows.get(r - 1)[0] : 0.0;
                        v = dt > 0 ? (v - prev) / dt : 0.0;
                    }
                    vals[r] = v;
                }
                h.values.add(vals);
            }
            return h;
        }

        private static double parse(String s) {
            try {
                return Double.parseDouble(s.trim());
            } catch (NumberFormatException e) {
                return Double.NaN;
            }
        }

        /** Splits a CSV line, honouring quoted cells (with "" for a quote). */
        static List<String> splitCsv(String line) {
            List<String> cells = new ArrayList<>();
            StringBuilder sb = new StringBuilder();
            boolean quoted = false;
            for (int m = 0; m < line.length(); ++m) {
                char ch = line.charAt(m);
                if (quoted) {
                    // Inside quotes, "" is one literal quote. The quotes that open and close a
                    // cell are not kept, so "a,b" gives the cell a,b.
                    if (ch == '"' && m + 1 < line.length() && line.charAt(m + 1) == '"') {
                        sb.append('"');
                        ++m;
                    } else if (ch == '"') {
                        quoted = false;
                    } else {
                        sb.append(ch);
                    }
                } else if (ch == '"') {
                    quoted = true;
                } else if (ch == ',') {
                    cells.add(sb.toString());
                    sb.setLength(0);
                } else {
                    sb.append(ch);
                }
            }
            // The last cell is always added: a trailing comma gives an empty last cell, and an
            // empty line gives one empty cell.
            cells.add(sb.toString());
            return cells;
        }
    }

    /** Draws the chosen series of a history as lines over time. */
    private static final class PlotPanel extends JPanel {
        private static final long serialVersionUID = 1L;
        private static final int MARGIN = 50;
        private final History d_history;
        private final String d_yLabel;
        private int[] d_shown = new int[0];

        PlotPanel(History history, String yLabel) {
            d_history = history;
            d_yLabel = yLabel;
            setBackground(Color.WHITE);
            setPreferredSize(new Dimension(600, 400));
        }

        void setShown(int[] shown) {
            d_shown = shown;
            repaint();
        }

        @Override
        protected void paintComponent(Graphics g0) {
            super.paintComponent(g0);
            Graphics2D g = (Graphics2D) g0;
            g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
            List<Double> times = d_history.times;
            if (times.isEmpty())
                return;
            double t0 = times.get(0), t1 = times.get(times.size() - 1);
            // The value range always includes 0 and 1, so a flat or all-NaN series still has a
            // span. Values 3 to 40 give an axis from 0 to 40.
            double v0 = 0, v1 = 1;
            for (int s : d_shown) {
                for (double v : d_history.values.get(s)) {
                    if (!Double.isNaN(v)) {
                        v0 = Math.min(v0, v);
                        v1 = Math.max(v1, v);
                    }
                }
            }
            // A single row, or equal first and last times, would otherwise divide by zero below.
            if (t1 <= t0)
                t1 = t0 + 1;
            int w = getWidth() - 2 * MARGIN, h = getHeight() - 2 * MARGIN;
            g.setColor(Color.BLACK);
            g.drawRect(MARGIN, MARGIN, w, h);
            FontMetrics fm = g.getFontMetrics();
            // Five ticks on each axis, at 0, 1/4, 1/2, 3/4 and all of the range; y counts up from
            // the bottom edge.
            for (int m = 0; m <= 4; ++m) {
                double t = t0 + (t1 - t0) * m / 4, v = v0 + (v1 - v0) * m / 4;
                int x = MARGIN + w * m / 4, y = MARGIN + h - h * m / 4;
                String ts = String.format("%.1f", t), vs = String.format("%.2f", v);
                g.drawString(ts, x - fm.stringWidth(ts) / 2, MARGIN + h + fm.getHeight());
                g.drawString(vs, MARGIN - fm.stringWidth(vs) - 4, y + fm.getAscent() / 2);
            }
            String tl = Intl.intl("Time (s)");
            g.drawString(tl, MARGIN + (w - fm.stringWidth(tl)) / 2, MARGIN + h + 2 * fm.getHeight());
            g.drawString(d_yLabel, MARGIN, MARGIN - fm.getDescent() - 4);
            g.setStroke(new BasicStroke(1.5f));
            for (int s : d_shown) {
                double[] vals = d_history.values.get(s);
                // The hue comes from the series index, not its place in the selection, so a series
                // keeps its colour as the selection changes. Steps of 0.618034 spread successive
                // hues apart.
                g.setColor(Color.getHSBColor((s * 0.618034f) % 1f, 0.8f, 0.8f));
                int px = -1, py = -1;
                for (int r = 0; r < vals.length; ++r) {
                    // px = -1 marks that there is no previous point, so NaN values leave a gap
                    // instead of a line across them.
                    if (Double.isNaN(vals[r])) {
                        px = -1;
                        continue;
                    }
                    int x = MARGIN + (int) Math.round(w * (times.get(r) - t0) / (t1 - t0));
                    int y = MARGIN + h - (int) Math.round(h * (vals[r] - v0) / (v1 - v0));
                    if (px >= 0)
                        g.drawLine(px, py, x, y);
                    px = x;
                    py = y;
                }
            }
        }
    }
}

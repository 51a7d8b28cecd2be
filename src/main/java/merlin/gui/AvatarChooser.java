package merlin.gui;

import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JScrollPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.ShapeAvatar;
import merlin.util.BitOptions;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;

/**
 * Chooses the avatars (3D models) of occupants or vehicles: a table of the avatars of the avatar
 * library (and, as the options allow, a hidden occupant and a plain shape), each checked to be used
 * and, when several may be chosen, with its share in percent. The value is an urn of the chosen
 * avatars; a non-uniform value (objects with different avatars) starts with none checked.
 */
public class AvatarChooser extends guiDialog
{
    private static final long serialVersionUID = 1L;

    /** The folder of the avatar library, searched in the application's resource folders. */
    private static final String LIBRARY_DIR = "avatars";
    /** The folder of vehicle models within the library. */
    private static final String VEHICLE_DIR = "vehicles/";

    private static final int COL_USE = 0, COL_NAME = 1, COL_WEIGHT = 2;

    private final int d_min;
    private final int d_max;
    private final BitOptions d_options;
    private final ResourceAvatar.Type d_type;
    private final guiTable d_table;
    private final guiDefaultTableModel d_model;
    private final List<IAvatar> d_rows = new ArrayList<>();
    private Property<IUrn<IAvatar>> d_value = Property.nonUniform();
    private boolean d_updating = false;

    /**
     * @param parent the parent window
     * @param min the fewest avatars that may be chosen
     * @param max the most avatars that may be chosen
     * @param options {@link AvatarEditor} options: several avatars, a hidden occupant, a shape avatar
     * @param type the kind of avatars offered
     */
    public AvatarChooser(Window parent, int min, int max, int options, ResourceAvatar.Type type)
    {
        super(parent, type == ResourceAvatar.Type.VEHICLE ? Intl.intl("Vehicle Model") : Intl.intl("Occupant 3D Models"),
              OK | CANCEL);
        // A negative minimum counts as zero, and a maximum below 1 counts as 1, so the dialog
        // always allows at least one model.
        d_min = Math.max(0, min);
        d_max = Math.max(1, max);
        d_options = new BitOptions(options);
        d_type = type;

        // The weight column exists only when several models may be chosen; every read or write of
        // COL_WEIGHT is guarded by this same test.
        boolean multi = d_max > 1;
        d_table = multi
            ? guiTableUtil.fixedColumnTable(new String[] { Intl.intl("Use"), Intl.intl("Model"), Intl.intl("Weight (%)") },
                                            new Class<?>[] { Boolean.class, String.class, Double.class })
            : guiTableUtil.fixedColumnTable(new String[] { Intl.intl("Use"), Intl.intl("Model") },
                                            new Class<?>[] { Boolean.class, String.class });
        d_table.setColumnEditable(COL_NAME, false);
        d_table.getColumnModel().getColumn(COL_USE).setMaxWidth(50);
        d_model = (guiDefaultTableModel) d_table.getModel();
        // Writing to the model inside this listener fires it again; d_updating stops that
        // re-entry. A first row below zero means a header or structure change, not a check box.
        d_model.addTableModelListener(e -> {
            if (d_updating || e.getColumn() != COL_USE || e.getFirstRow() < 0)
                return;
            int row = e.getFirstRow();
            // Single choice: checking one row clears all the others. Unchecking a row may leave
            // none checked, which validateData then rejects.
            if (!multi && Boolean.TRUE.equals(d_model.getValueAt(row, COL_USE))) {
                // only one may be chosen
                d_updating = true;
                for (int r = 0; r < d_model.getRowCount(); r++)
                    if (r != row)
                        d_model.setValueAt(false, r, COL_USE);
                d_updating = false;
            } else if (multi && Boolean.TRUE.equals(d_model.getValueAt(row, COL_USE))
                       && !(d_model.getValueAt(row, COL_WEIGHT) instanceof Double
                            && (Double) d_model.getValueAt(row, COL_WEIGHT) > 0)) {
                d_updating = true;
                d_model.setValueAt(100.0, row, COL_WEIGHT);
                d_updating = false;
            }
        });

        JScrollPane scroll = new JScrollPane(d_table);
        scroll.setPreferredSize(new Dimension(multi ? 360 : 280, 300));
        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(scroll, new double[] { 1.0, 1.0 });
        if (multi)
            gb.addRow(new MultiLineLabel(Intl.intl("Each occupant gets one of the checked models, chosen at random by weight.")), 1.0);
        setResizable(true);
    }

    /** Shows the avatars of the value checked. */
    public void setValue(Property<IUrn<IAvatar>> value)
    {
        // A null value is treated as non-uniform, so no row is checked.
        d_value = value != null ? value : Property.nonUniform();
        Map<IAvatar, Double> weights = new LinkedHashMap<>();
        if (d_value.isUniform() && d_value.get() != null)
            weights.putAll(d_value.get().getWeights());

        d_rows.clear();
        // Chosen avatars that are not offered get rows at the end, so the value is never lost. Row
        // r of the table is always d_rows.get(r); validateData relies on this.
        d_rows.addAll(getAvailable());
        for (IAvatar a : weights.keySet())
            if (!d_rows.contains(a))
                d_rows.add(a);

        d_updating = true;
        while (d_model.getRowCount() > 0)
            d_model.removeRow(d_model.getRowCount() - 1);
        for (IAvatar a : d_rows) {
            Double w = weights.get(a);
            boolean used = weights.containsKey(a);
            String name = a == null ? IAvatar.HIDDEN_NAME : a.getName();
            if (d_max > 1)
                d_model.addRow(new Object[] { used, name, used ? Math.round(w * 1000.0) / 10.0 : 0.0 });
            else
                d_model.addRow(new Object[] { used, name });
        }
        d_updating = false;
    }

    /** The avatars chosen. */
    public Property<IUrn<IAvatar>> getValue()
    {
        return d_value;
    }

    /** The avatars offered, in order. */
    private List<IAvatar> getAvailable()
    {
        List<IAvatar> avatars = new ArrayList<>();
        // null stands for the hidden occupant; it is shown as IAvatar.HIDDEN_NAME.
        if (d_options.get(AvatarEditor.OPT_NULL_AVATAR))
            avatars.add(null);
        if (d_options.get(AvatarEditor.OPT_SHAPE_AVATAR))
            avatars.add(new ShapeAvatar());
        if (d_type == ResourceAvatar.Type.OCCUPANT)
            avatars.addAll(OccProfile.getDefaultAvatars());
        List<IAvatar> found = new ArrayList<>();
        for (String path : findLibraryModels()) {
            // Paths are relative with '/' separators on every system, so this prefix test works on
            // all platforms.
            boolean vehicle = path.startsWith(VEHICLE_DIR);
            IAvatar a = new ResourceAvatar(path);
            // Duplicates are found with equals, so the same model in several resource folders
            // gives one row, and library copies of fixed entries are skipped.
            if (vehicle == (d_type == ResourceAvatar.Type.VEHICLE) && !avatars.contains(a) && !found.contains(a))
                found.add(a);
        }
        // Only library models are sorted; the hidden, shape and default entries keep their order
        // ahead of them.
        found.sort(new AvatarEditor.AvatarComparator());
        avatars.addAll(found);
        return avatars;
    }

    /** The paths, within the avatar library, of the model files found there. */
    private static List<String> findLibraryModels()
    {
        MerlinApp app = MerlinApp.getApp();
        if (app == null)
            return Collections.emptyList();
        List<String> paths = new ArrayList<>();
        for (File dir : app.getResourcePaths().getDirs()) {
            Path lib = dir.toPath().resolve(LIBRARY_DIR);
            if (!Files.isDirectory(lib))
                continue;
            try (Stream<Path> files = Files.walk(lib)) {
                // The extension test ignores case, and Locale.ROOT keeps that test independent of
                // the user's locale.
                files.filter(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).endsWith(".bea"))
                     .map(p -> lib.relativize(p).toString().replace('\\', '/'))
                     .forEach(paths::add);
            } catch (IOException | UncheckedIOException e) {
                // an unreadable folder offers nothing
            }
        }
        return paths;
    }

    /** Requires between the fewest and the most avatars allowed, with shares above zero. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        // Commits a cell still being edited before the rows are read.
        d_table.stopEditing();
        Map<IAvatar, Double> weights = new LinkedHashMap<>();
        for (int r = 0; r < d_model.getRowCount(); r++) {
            if (!Boolean.TRUE.equals(d_model.getValueAt(r, COL_USE)))
                continue;
            double w = 1.0;
            if (d_max > 1) {
                Object v = d_model.getValueAt(r, COL_WEIGHT);
                w = v instanceof Number ? ((Number) v).doubleValue() : 0.0;
            }
            // !(w > 0) also rejects NaN.
            if (!(w > 0) || Double.isInfinite(w)) {
                if (showWarn)
                    showInvalidEntryMessage(this, Intl.intl("Each model used needs a weight above zero."));
                return false;
            }
            weights.put(d_rows.get(r), w);
        }
        // An empty choice passes only when the minimum is 0; it then gives an urn with no avatars.
        if (weights.size() < d_min || weights.size() > d_max) {
            if (showWarn)
                showInvalidEntryMessage(this, d_max == 1 ? Intl.intl("Choose a model.")
                                                         : String.format(Intl.intl("Choose at least %d model(s)."), Math.max(1, d_min)));
            return false;
        }
        if (!weights.isEmpty()) {
            double total = weights.values().stream().mapToDouble(Double::doubleValue).sum();
            // Shares are scaled to sum to 1, e.g. 50 and 150 → 0.25 and 0.75. In single mode the
            // one weight of 1.0 stays 1.0.
            weights.replaceAll((a, w) -> w / total);
        }
        d_value = Property.of(new InfiniteUrn<>(weights));
        return true;
    }
}

package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JEditorPane;
import javax.swing.SwingUtilities;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.ImpulseFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.data.value.RandomizedImpulseFunction1d;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.APopupValEditor;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Makes editors of functions of one variable ({@link IFunction1d}, e.g. speed against density or
 * an occupant source's flow rate against time): a combo box chooses the kind of function and the
 * kind's editor is shown beside it. A constant is edited in a field; the other kinds are shown as a
 * link opening a table of their points.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public final class Function1dEditorFactory
{
    private Function1dEditorFactory()
    {
    }

    /** The kinds of function. */
    public enum Type
    {
        /**
         * The order here is the order of the kinds in the combo box, since getEntries walks
         * values().
         */
        CONSTANT(Intl.intl("Constant"), Intl.intl("The same value everywhere.")),
        PIECEWISE(Intl.intl("Piecewise Linear"), Intl.intl("Values given at points and joined by straight lines.")),
        IMPULSE(Intl.intl("Listed Times"), Intl.intl("One occupant at each time listed.")),
        RANDOMIZED_IMPULSE(Intl.intl("Randomized Intervals"),
                           Intl.intl("A rate in each interval of time; the occupants of an interval come at random times within it."));

        public final String name;
        public final String desc;

        Type(String name, String desc)
        {
            this.name = name;
            this.desc = desc;
        }
    }

    /** The kinds of most functions. */
    public static final EnumSet<Type> GENERAL_TYPES = EnumSet.of(Type.CONSTANT, Type.PIECEWISE);
    /** The kinds of the flow rate of an occupant source. */
    public static final EnumSet<Type> OCC_FLOWRATE_TYPES = EnumSet.allOf(Type.class);

    /**
     * An editor whose value is never left empty: a null value is shown as the default function.
     *
     * @param prop the property of the function (names, units and limits of x and y)
     * @param inline whether the editor goes in a row with its own label
     * @param defVal the default function (may give null)
     * @param types the kinds offered
     */
    public static IValEditor<IFunction1d> nonNullable(Function1dProp prop, boolean inline, Supplier<IFunction1d> defVal,
                                                      EnumSet<Type> types)
    {
        return new MultiValEditor<IFunction1d>(IFunction1d.class, getEntries(prop, false, defVal, types), false) {
            private static final long serialVersionUID = 1L;

            @Override
            protected void loadValue(IFunction1d value)
            {
                // The default is fetched only for a null value. A default supplier that gives null
                // leaves the value null.
                IFunction1d def = value == null ? defVal.get() : null;
                super.loadValue(value != null ? value : def);
            }
        };
    }

    /**
     * An editor whose value may be empty (null): with a name given, an entry of its own stands for
     * no function; otherwise a null value is shown with no kind chosen.
     *
     * @param prop the property of the function
     * @param inline whether the editor goes in a row with its own label
     * @param nullName the name of the entry of no function ("" for none)
     * @param nullDesc the description of that entry
     * @param defVal the function a kind starts from when there was none
     * @param types the kinds offered
     */
    public static IValEditor<IFunction1d> nullable(Function1dProp prop, boolean inline, String nullName, String nullDesc,
                                                   Supplier<IFunction1d> defVal, EnumSet<Type> types)
    {
        List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
        if (nullName != null && !nullName.isEmpty())
            entries.add(nullEntry(nullName, nullDesc));
        entries.addAll(getEntries(prop, false, defVal, types));
        return new MultiValEditor<>(IFunction1d.class, entries, false);
    }

    private static MultiValEditor.Entry<IFunction1d, IFunction1d> nullEntry(String name, String desc)
    {
        // The null entry matches only null and always converts to null. Its FixedValEditor shows
        // nothing.
        return new MultiValEditor.Entry<IFunction1d, IFunction1d>(name, desc, new FixedValEditor<>(IFunction1d.class, null),
                                                                  f -> f == null, () -> true, f -> null);
    }

    /**
     * The entries of a {@link MultiValEditor} of functions: one for each kind offered (after an
     * "unspecified" entry of no function when asked).
     */
    public static List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> getEntries(Function1dProp prop,
        boolean unspecified, Supplier<IFunction1d> defVal, EnumSet<Type> types)
    {
        List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> entries = new ArrayList<>();
        // The unspecified entry comes before all the kinds.
        if (unspecified)
            entries.add(nullEntry(Intl.intl("<unspecified>"), Intl.intl("No function is given.")));
        for (Type type : Type.values()) {
            if (!types.contains(type))
                continue;
            IValEditor<IFunction1d> editor;
            switch (type) {
                case CONSTANT:
                    editor = new ConstEditor(prop);
                    break;
                case PIECEWISE:
                    editor = new PiecewiseEditor(prop);
                    break;
                case IMPULSE:
                    editor = new ImpulseEditor(prop);
                    break;
                default:
                    editor = new RandomizedEditor(prop);
                    break;
            }
            // Every kind accepts any function; convert decides what carries over.
            entries.add(new MultiValEditor.Entry<IFunction1d, IFunction1d>(type.name, type.desc, editor, f -> true, () -> true,
                                                                            f -> convert(type, f, prop, defVal)));
        }
        return entries;
    }

    // ---- conversions

    private static Unit xUnit(Function1dProp prop)
    {
        // Functions are stored in the SI units of the property's unit types. Display units are
        // used only for showing and entering values.
        return SIUS.unit(prop.x.unitType);
    }

    private static Unit yUnit(Function1dProp prop)
    {
        return SIUS.unit(prop.y.unitType);
    }

    /** The lowest x allowed, or 0. */
    private static UnitDouble xStart(Function1dProp prop)
    {
        // bounds[0] is read as the lowest x. A missing or short array gives 0.
        UnitDouble min = prop.bounds != null && prop.bounds.length > 0 ? prop.bounds[0] : null;
        return min != null ? min.convert(xUnit(prop)) : new UnitDouble(0.0, xUnit(prop));
    }

    /** A y value of the function, for starting another kind from it. */
    private static UnitDouble someY(IFunction1d f, Function1dProp prop)
    {
        if (f instanceof ConstFunction1d)
            return ((ConstFunction1d) f).val;
        // An empty piecewise function has no y to take and falls through to the default below.
        if (f instanceof PiecewiseFunction1d && ((PiecewiseFunction1d) f).entries.length > 0)
            return ((PiecewiseFunction1d) f).entries[0].y;
        if (f instanceof RandomizedImpulseFunction1d && !((RandomizedImpulseFunction1d) f).intervals.isEmpty())
            return ((RandomizedImpulseFunction1d) f).intervals.get(0).rate;
        // bounds[2] is used only when it is above zero. For example, 0.5 gives 0.5, but -1 gives
        // 0.
        UnitDouble min = prop.bounds != null && prop.bounds.length > 2 ? prop.bounds[2] : null;
        UnitDouble zero = new UnitDouble(0.0, yUnit(prop));
        return min != null && min.compareTo(zero) > 0 ? min : zero;
    }

    /** The function as a function of the kind. */
    static IFunction1d convert(Type type, IFunction1d f, Function1dProp prop, Supplier<IFunction1d> defVal)
    {
        // defVal may be null (the predefined buttons pass null) or may give null. Either way the
        // kind starts from its own default.
        if (f == null && defVal != null)
            f = defVal.get();
        switch (type) {
            case CONSTANT:
                return f instanceof ConstFunction1d ? f : new ConstFunction1d(someY(f, prop));
            case PIECEWISE: {
                if (f instanceof PiecewiseFunction1d)
                    return f;
                // Two points one x unit apart at the same y make a flat line. For example, x0 = 0
                // s and y = 1.2 give (0, 1.2) and (1 s, 1.2).
                UnitDouble x0 = xStart(prop);
                UnitDouble y = someY(f, prop);
                return new PiecewiseFunction1d(new PiecewiseFunction1d.Entry(x0, y),
                                               new PiecewiseFunction1d.Entry(x0.add(new UnitDouble(1.0, xUnit(prop))), y));
            }
            case IMPULSE:
                // No times are carried over from another kind; the list starts empty.
                return f instanceof ImpulseFunction1d ? f : new ImpulseFunction1d(yUnit(prop));
            default: {
                if (f instanceof RandomizedImpulseFunction1d)
                    return f;
                List<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>();
                UnitDouble y = someY(f, prop);
                // A rate of 0 or below becomes 1, so the new interval has occupants.
                if (y.getRawValue() <= 0)
                    y = new UnitDouble(1.0, yUnit(prop));
                // One interval starting at the lowest x, 60 x-units long in SI, e.g. 60 s when x
                // is time.
                intervals.add(new RandomizedImpulseFunction1d.Interval(xStart(prop), new UnitDouble(60.0, xUnit(prop)), y));
                return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.UNIFORM, intervals);
            }
        }
    }

    /** The valid values of a variable of the property (none when it has no range). */
    private static UnitDoubleVR range(Function1dProp.Var var)
    {
        // A filter that is not a UnitDoubleVR leaves the field unbounded. Table entries are still
        // tested against the filter in check.
        return var.filter instanceof UnitDoubleVR ? (UnitDoubleVR) (Object) var.filter : UnitDoubleVR.UNBOUNDED;
    }

    // ---- editors

    /** A constant, in a field of the y unit. */
    private static class ConstEditor extends AValEditor<IFunction1d>
    {
        private static final long serialVersionUID = 1L;

        private final MerlinUDF d_fld;

        ConstEditor(Function1dProp prop)
        {
            super(ConstFunction1d.class);
            d_fld = registerEd(new MerlinUDF(prop.y.unitType, range(prop.y)));
            d_fld.setColumns(7);
            setLayout(new BorderLayout());
            add(d_fld, BorderLayout.CENTER);
        }

        @Override
        protected void loadValue(IFunction1d value)
        {
            if (value instanceof ConstFunction1d)
                d_fld.setValue(((ConstFunction1d) value).val);
        }

        @Override
        protected IFunction1d saveValue(Mediator mediator)
        {
            Object v = d_fld.getValue();
            // An empty or unparsed field keeps the current function instead of replacing it.
            return v instanceof UnitDouble ? new ConstFunction1d((UnitDouble) v) : getValue();
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            d_fld.setEnabled(enabled);
        }
    }

    /**
     * A function edited as a table in a dialog, shown as a link describing it.
     */
    private abstract static class TableEditor extends APopupValEditor<IFunction1d>
    {
        private static final long serialVersionUID = 1L;

        protected final Function1dProp d_prop;
        private final JEditorPane d_link;

        TableEditor(Class<?> type, Function1dProp prop)
        {
            super(type);
            d_prop = prop;
            // The link fires even when disabled, so a click is ignored unless the editor is
            // enabled.
            d_link = guiUtil.getHtmlLabel("", e -> {
                if (isEnabled())
                    editValue();
            });
            setLayout(new BorderLayout());
            add(d_link, BorderLayout.CENTER);
        }

        /** The column names. */
        abstract String[] columns();

        /** The unit types of the columns. */
        abstract int[] unitTypes();

        /** The rows of the function. */
        abstract List<UnitDouble[]> rows(IFunction1d f);

        /** The function of the rows; null with a message set when they are not valid. */
        abstract IFunction1d function(List<UnitDouble[]> rows, StringBuilder error);

        /** Buttons loading predefined functions into the table; none by default. */
        List<JButton> extraButtons(guiTable table)
        {
            return new ArrayList<>();
        }

        @Override
        public boolean editValue()
        {
            String[] cols = columns();
            int[] types = unitTypes();
            Unit[] display = new Unit[cols.length];
            Class<?>[] classes = new Class<?>[cols.length];
            String[] headers = new String[cols.length];
            for (int c = 0; c < cols.length; c++) {
                // Columns show and take values in the display units; function() converts the rows
                // back to SI.
                display[c] = UnitSystem.getDisplaySystem().getUnit(types[c]);
                classes[c] = UnitDouble.class;
                String u = display[c].toString();
                // A unit with empty text leaves the header as the bare column name.
                headers[c] = u.isEmpty() ? cols[c] : cols[c] + " (" + u + ")";
            }
            guiTable table = guiTableUtil.fixedColumnTable(headers, classes);
            for (int c = 0; c < cols.length; c++) {
                table.getColumnModel().getColumn(c).setCellEditor(new guiTable.UnitDoubleEditor(display[c]));
                table.getColumnModel().getColumn(c).setCellRenderer(new guiTable.UnitDoubleRenderer());
            }
            table.setNullValuesAllowed(false);
            guiDefaultTableModel model = (guiDefaultTableModel) table.getModel();
            // A null function, or one of another kind, gives an empty table.
            loadRows(model, rows(getValue()), display);

            guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this),
                                          d_prop.displayName != null ? d_prop.displayName : d_prop.desc,
                                          guiDialog.OK | guiDialog.CANCEL);
            applyButtonLabels(dlg);
            guiTableEditor ed = new guiTableEditor(table, guiTableEditor.OPT_ADD_REMOVE | guiTableEditor.OPT_MOVE
                                                          | guiTableEditor.OPT_COPY_PASTE | guiTableEditor.OPT_CLEAR);
            // 160 pixels per column plus 80, e.g. 400 wide for two columns.
            ed.setPreferredSize(new Dimension(160 * cols.length + 80, 260));
            GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
            gb.addRow(ed, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
            List<JButton> buttons = extraButtons(table);
            if (!buttons.isEmpty())
                gb.addRow(buttons.toArray());
            guiLabel integral = new guiLabel("");
            // The integral row appears only for properties with an integration. It is recomputed
            // on every table change and shows "-" when the rows are invalid or there is no app
            // data.
            if (d_prop.integration != null) {
                gb.addRow(integral, GridBagHelper.REMAINING);
                Runnable update = () -> {
                    // Errors are dropped here; they are shown only when OK is pressed.
                    IFunction1d f = function(readRows(model), new StringBuilder());
                    MerlinData md = MerlinApp.getAppData();
                    UnitDouble end = md != null ? d_prop.integration.getRange.apply(md) : null;
                    integral.setText(d_prop.integration.desc + " "
                                     + (f != null && end != null ? Integer.toString(f.getMaxNumOccs(0, end)) : "-"));
                };
                model.addTableModelListener(e -> update.run());
                update.run();
            }
            if (d_prop.longDesc != null && !d_prop.longDesc.isEmpty())
                gb.addRow(new MultiLineLabel(d_prop.longDesc), 1.0, GridBagHelper.REMAINING);
            dlg.setResizable(true);

            // Invalid rows show the message and reopen the dialog with the edits kept. Only cancel
            // or valid rows leave the loop.
            while (true) {
                if (dlg.doModal() != guiDialog.OK)
                    return false;
                table.stopEditing();
                StringBuilder error = new StringBuilder();
                IFunction1d f = function(readRows(model), error);
                if (f == null) {
                    guiDialog.showInvalidEntryMessage(this, error.toString());
                    continue;
                }
                // A result equal to the current function is not applied, so no modification is
                // recorded.
                if (f.equals(getValue()))
                    return false;
                setValue(f);
                return true;
            }
        }

        /** Fills the table with the rows, shown in the display units. */
        static void loadRows(guiDefaultTableModel model, List<UnitDouble[]> rows, Unit[] display)
        {
            // Removes rows from the end until the table is empty.
            while (model.getRowCount() > 0)
                model.removeRow(model.getRowCount() - 1);
            for (UnitDouble[] row : rows) {
                Object[] r = new Object[row.length];
                for (int c = 0; c < row.length; c++)
                    r[c] = row[c] == null ? null : row[c].convert(display[c]);
                model.addRow(r);
            }
        }

        /** The complete rows of the table (empty rows are left out; partly filled rows keep their nulls). */
        private List<UnitDouble[]> readRows(guiDefaultTableModel model)
        {
            List<UnitDouble[]> rows = new ArrayList<>();
            int n = model.getColumnCount();
            for (int r = 0; r < model.getRowCount(); r++) {
                UnitDouble[] row = new UnitDouble[n];
                boolean any = false;
                for (int c = 0; c < n; c++) {
                    Object v = model.getValueAt(r, c);
                    row[c] = v instanceof UnitDouble ? (UnitDouble) v : null;
                    any |= row[c] != null;
                }
                // Wholly empty rows are dropped. Partly filled rows are kept, so check reports
                // them instead of losing them silently.
                if (any)
                    rows.add(row);
            }
            return rows;
        }

        /** Whether each value is there, and passes the test (messages added to error otherwise). */
        static boolean check(List<UnitDouble[]> rows, int col, Predicate<UnitDouble> test, String name, StringBuilder error)
        {
            // Stops at the first problem and appends one message. The presence check runs first,
            // so the test never gets null.
            for (UnitDouble[] row : rows) {
                if (row[col] == null) {
                    error.append(Intl.intl("Each row needs all its values."));
                    return false;
                }
                // A null test checks only that each value is there.
                if (test != null && !test.test(row[col])) {
                    error.append(String.format(Intl.intl("A value of %s is not valid: %s"), name, row[col]));
                    return false;
                }
            }
            return true;
        }

        @Override
        protected void loadValue(IFunction1d value)
        {
            String text = value == null ? "" : value.format(MerlinUtil.getDisplayUnitSupplier());
            // An empty description is replaced by a space so the anchor has some text.
            d_link.setText("<html><a href=\"edit\">" + guiUtil.escapeHTML(text.isEmpty() ? " " : text) + "</a></html>");
            d_link.setToolTipText(text.isEmpty() ? null : text);
        }

        @Override
        protected IFunction1d saveValue(Mediator mediator)
        {
            return getValue();
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            d_link.setEnabled(enabled);
        }
    }

    /** Points (x, y) joined by straight lines. */
    private static class PiecewiseEditor extends TableEditor
    {
        private static final long serialVersionUID = 1L;

        PiecewiseEditor(Function1dProp prop)
        {
            super(PiecewiseFunction1d.class, prop);
        }

        @Override
        String[] columns()
        {
            return new String[] { d_prop.x.desc, d_prop.y.desc };
        }

        @Override
        int[] unitTypes()
        {
            return new int[] { d_prop.x.unitType, d_prop.y.unitType };
        }

        @Override
        List<UnitDouble[]> rows(IFunction1d f)
        {
            List<UnitDouble[]> rows = new ArrayList<>();
            if (f instanceof PiecewiseFunction1d)
                for (PiecewiseFunction1d.Entry e : ((PiecewiseFunction1d) f).entries)
                    rows.add(new UnitDouble[] { e.x, e.y });
            return rows;
        }

        @Override
        IFunction1d function(List<UnitDouble[]> rows, StringBuilder error)
        {
            // A piecewise function needs a point, while listed times may be empty.
            if (rows.isEmpty()) {
                error.append(Intl.intl("Enter at least one point."));
                return null;
            }
            // x is checked before y, and only the first failure is reported.
            if (!check(rows, 0, d_prop.x.filter, d_prop.x.desc, error) || !check(rows, 1, d_prop.y.filter, d_prop.y.desc, error))
                return null;
            PiecewiseFunction1d.Entry[] entries = new PiecewiseFunction1d.Entry[rows.size()];
            for (int i = 0; i < entries.length; i++)
                entries[i] = new PiecewiseFunction1d.Entry(rows.get(i)[0].convert(xUnit(d_prop)), rows.get(i)[1].convert(yUnit(d_prop)));
            return new PiecewiseFunction1d(entries);
        }

        /** A button for each predefined function, loading it into the table. */
        @Override
        List<JButton> extraButtons(guiTable table)
        {
            List<JButton> buttons = new ArrayList<>();
            // With no predefined functions there are no buttons and no row for them.
            if (d_prop.predef == null)
                return buttons;
            for (Function1dProp.PredefFunction pre : d_prop.predef) {
                JButton btn = new JButton(pre.shortDesc);
                btn.setToolTipText(pre.longDesc);
                btn.addActionListener(e -> {
                    // A null result loads nothing.
                    IFunction1d f = pre.getFunction.apply(this);
                    if (f == null)
                        return;
                    // Cell editing is stopped before the table is refilled.
                    table.stopEditing();
                    int[] types = unitTypes();
                    Unit[] display = { UnitSystem.getDisplaySystem().getUnit(types[0]), UnitSystem.getDisplaySystem().getUnit(types[1]) };
                    // A predefined function of another kind is first turned into a piecewise one.
                    // It only fills the table; the value changes on OK.
                    loadRows((guiDefaultTableModel) table.getModel(), rows(convert(Type.PIECEWISE, f, d_prop, null)), display);
                });
                buttons.add(btn);
            }
            return buttons;
        }
    }

    /** Single occupants at listed times. */
    private static class ImpulseEditor extends TableEditor
    {
        private static final long serialVersionUID = 1L;

        ImpulseEditor(Function1dProp prop)
        {
            super(ImpulseFunction1d.class, prop);
        }

        @Override
        String[] columns()
        {
            return new String[] { d_prop.x.desc };
        }

        @Override
        int[] unitTypes()
        {
            return new int[] { d_prop.x.unitType };
        }

        @Override
        List<UnitDouble[]> rows(IFunction1d f)
        {
            List<UnitDouble[]> rows = new ArrayList<>();
            if (f instanceof ImpulseFunction1d)
                for (UnitDouble t : ((ImpulseFunction1d) f).times)
                    rows.add(new UnitDouble[] { t });
            return rows;
        }

        @Override
        IFunction1d function(List<UnitDouble[]> rows, StringBuilder error)
        {
            if (!check(rows, 0, d_prop.x.filter, d_prop.x.desc, error))
                return null;
            UnitDouble[] times = new UnitDouble[rows.size()];
            for (int i = 0; i < times.length; i++)
                times[i] = rows.get(i)[0].convert(xUnit(d_prop));
            // The y unit is stored even though only the times are listed.
            return new ImpulseFunction1d(yUnit(d_prop), times);
        }
    }

    /** Intervals of time, each with a rate; the occupants of an interval come at random times. */
    private static class RandomizedEditor extends TableEditor
    {
        private static final long serialVersionUID = 1L;

        RandomizedEditor(Function1dProp prop)
        {
            super(RandomizedImpulseFunction1d.class, prop);
        }

        @Override
        String[] columns()
        {
            // Start and length are both in the x unit type.
            return new String[] { Intl.intl("Start"), d_prop.x.deltaDesc, d_prop.y.desc };
        }

        @Override
        int[] unitTypes()
        {
            return new int[] { d_prop.x.unitType, d_prop.x.unitType, d_prop.y.unitType };
        }

        @Override
        List<UnitDouble[]> rows(IFunction1d f)
        {
            List<UnitDouble[]> rows = new ArrayList<>();
            if (f instanceof RandomizedImpulseFunction1d)
                for (RandomizedImpulseFunction1d.Interval i : ((RandomizedImpulseFunction1d) f).intervals)
                    rows.add(new UnitDouble[] { i.start, i.length, i.rate });
            return rows;
        }

        @Override
        IFunction1d function(List<UnitDouble[]> rows, StringBuilder error)
        {
            // Length and rate need only be 0 or more. The start is tested against the property's x
            // filter.
            Predicate<UnitDouble> notNegative = v -> v.getRawValue() >= 0;
            if (!check(rows, 0, d_prop.x.filter, Intl.intl("Start"), error) || !check(rows, 1, notNegative, d_prop.x.deltaDesc, error)
                || !check(rows, 2, notNegative, d_prop.y.desc, error))
                return null;
            List<RandomizedImpulseFunction1d.Interval> intervals = new ArrayList<>();
            for (UnitDouble[] row : rows)
                intervals.add(new RandomizedImpulseFunction1d.Interval(row[0].convert(xUnit(d_prop)), row[1].convert(xUnit(d_prop)),
                                                                       row[2].convert(yUnit(d_prop))));
            // The occupants of each interval always use the uniform distribution.
            return new RandomizedImpulseFunction1d(RandomizedImpulseFunction1d.Distribution.UNIFORM, intervals);
        }
    }
}

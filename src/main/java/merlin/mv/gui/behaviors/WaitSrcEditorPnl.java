/*
 * Edits a wait-until source in one of up to three forms: a single wait time, a list of scheduled
 * times, or a periodic offset plus interval. getEntries turns an option bitmask into entries, and
 * the constructors pass those entries to MultiValEditor. Each entry pairs a label, help text and
 * one of the nested editors with a converter from any IWaitUntilSrc. Each nested editor loads its
 * fields from its source type, saves a new source built from those fields, and validates that
 * every needed value is present. The list editor also checks that its times rise and that the
 * first lies in the range from getTimeRange.
 */
package merlin.mv.gui.behaviors;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.IntPredicate;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc;
import merlin.data.egress.scripting.Wait;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.value.MultiValEditor;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiUtil;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;

/**
 * GUI editor for a {@link IWaitUntilSrc}
 */
public class WaitSrcEditorPnl extends MultiValEditor<IWaitUntilSrc> {

    private static final long serialVersionUID = 1L;

    /**
     * Flag to include wait-until-time option in the generated list of options
     */
    public static final int OPT_SINGLE_TIME = 1;

    /**
     * Flag to include cycled wait-until option in the generated list of options
     */
    public static final int OPT_INTERVAL = 2;

    /**
     * Flag to include listed wait-until option in the generated list of options
     */
    public static final int OPT_LIST = 4;

    /**
     * Flag to include all options in the generated list of options
     */
    public static final int OPT_ALL = OPT_SINGLE_TIME | OPT_INTERVAL | OPT_LIST;

    /**
     * Returns entries in the fixed order single time, list, interval, whatever the flag values
     * are. An options value with none of the three bits set gives an empty collection. The unit is
     * passed to every nested editor created here.
     */
    public static Collection<Entry<IWaitUntilSrc, ? extends IWaitUntilSrc>> getEntries(int unit, int options) {
        List<Entry<IWaitUntilSrc, ? extends IWaitUntilSrc>> entries = new ArrayList<>();

        // A flag passes only when all of its bits are set in options. For example, options 5
        // (OPT_SINGLE_TIME | OPT_LIST) passes 1 and 4 but fails 2, since 2 & 5 is 0.
        IntPredicate opt = i -> (i & options) == i;

        if (opt.test(OPT_SINGLE_TIME)) {
            IValEditor<SimpleWaitUntilSrc> simpleEditor = new SimpleWaitSrcEditor(unit);
            // The applicability test accepts any non-null source, and the converter method
            // reference maps any source to the simple form for this entry.
            entries.add(new Entry<IWaitUntilSrc, SimpleWaitUntilSrc>(Intl.intl("Wait until a specific time"),
                    Intl.intl("Enter a single time. Occupants will wait until this time."), simpleEditor,
                    (waitSrc) -> waitSrc != null, () -> true, IWaitUntilSrc::convertToSimple));
        }

        if (opt.test(OPT_LIST)) {
            IValEditor<ListedWaitUntilSrc> listEditor = new ListWaitSrcEditor(unit);
            entries.add(new Entry<IWaitUntilSrc, ListedWaitUntilSrc>(Intl.intl("Wait until next scheduled time"),
                    Intl.intl("Enter a list of times. Occupants will wait until the next time in the list."), listEditor,
                    (waitSrc) -> waitSrc != null, () -> true, IWaitUntilSrc::convertToList));
        }

        if (opt.test(OPT_INTERVAL)) {
            IValEditor<CycledWaitUntilSrc> intervalEditor = new IntervalWaitSrcEditor(unit);
            entries.add(new Entry<IWaitUntilSrc, CycledWaitUntilSrc>(Intl.intl("Wait until next periodic time"),
                    Intl.intl("Enter a periodic function. Occupants will wait until the next time in this function."),
                    intervalEditor, (waitSrc) -> waitSrc != null, () -> true, IWaitUntilSrc::convertToIntervals));
        }

        return entries;
    }

    /**
     * Creates the GUI editor used for the default {@link IWaitUntilSrc}
     * 
     * @param unit System unit for the values
     */
    public WaitSrcEditorPnl(int unit) {
        // OPT_ALL is 7, so all three forms are offered.
        this(unit, OPT_ALL);
    }

    /**
     * Creates the GUI editor used for the desired {@link IWaitUntilSrc}
     * 
     * @param unit System unit for the values
     * @param options Options to include in the generated list of options
     */
    public WaitSrcEditorPnl(int unit, int options) {
        super(IWaitUntilSrc.class, getEntries(unit, options), true);
    }

    /**
     * Returns a new range object on each call with a lower bound of 0 seconds. It is used by the
     * single-time field, both interval fields and the first filled row of the list editor.
     */
    private static UnitDoubleVR getTimeRange() {
        return UnitDoubleVR.above(0.0, SI.SECOND, true);
    }

    /**
     * Edits a single wait time, which is held as a curve rather than a plain number.
     */
    private static class SimpleWaitSrcEditor extends AValEditor<SimpleWaitUntilSrc> {

        private static final long serialVersionUID = 1L;

        private VerboseCurveEditor d_editor;

        // CONSTRUCTOR-----------------------------------------------------------------------------

        public SimpleWaitSrcEditor(int unit) {
            super(SimpleWaitUntilSrc.class);

            UnitDoubleVR range = getTimeRange();
            // The registered editor is kept in a field so that load, save and validate can read
            // and write it directly.
            d_editor = (VerboseCurveEditor) registerEd(new VerboseCurveEditor(unit, false, range));

            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(Wait.TIME.getNameWithColon(), d_editor, 1.0, 0);
            gbh.finalizeRows();
        }

        @Override
        public boolean isLive() {
            return true;
        }

        @Override
        public String formatNonLiveValue() {
            return "";
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.add(this, 1.0);
        }

        // LOAD------------------------------------------------------------------

        @Override
        protected void loadValue(SimpleWaitUntilSrc value) {
            // value is dereferenced without a check, so callers must pass a non-null source.
            ICurve distribution = value.d_waitTime;
            d_editor.setValue(distribution);
        }

        // SAVE------------------------------------------------------------------

        @Override
        protected SimpleWaitUntilSrc saveValue(Mediator mediator) {
            // The result may be null if nothing was entered; as in the interval editor,
            // validation rejects that case.
            ICurve times = (ICurve) d_editor.getValue();
            return new SimpleWaitUntilSrc(times);
        }

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;
            // super.validateData runs first, and its failure ends the check. After that the check
            // fails when the curve field is empty, and a message is shown only when showWarn is
            // true.
            if (d_editor.getValue() == null) {
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("A value must be entered for all parameters."));
                return false;
            }
            return true;
        }
    }

    /**
     * Edits a periodic wait described by an initial offset curve and an interval curve, both held
     * to the same time range.
     */
    private static class IntervalWaitSrcEditor extends AValEditor<CycledWaitUntilSrc> {

        private static final long serialVersionUID = 1L;

        private VerboseCurveEditor d_initTimeEditor;
        private VerboseCurveEditor d_intervalEditor;

        // CONSTRUCTOR-----------------------------------------------------------------------------

        public IntervalWaitSrcEditor(int unit) {
            super(CycledWaitUntilSrc.class);

            UnitDoubleVR range = getTimeRange();
            d_initTimeEditor = (VerboseCurveEditor) registerEd(new VerboseCurveEditor(unit, false, range));
            d_intervalEditor = (VerboseCurveEditor) registerEd(new VerboseCurveEditor(unit, false, range));

            // main
            GridBagHelper gbh = new GridBagHelper(this, false);
            gbh.addRow(new guiLabel(Intl.intl("Time offset:")), d_initTimeEditor, 1.0, 0);
            gbh.addRow(new guiLabel(Intl.intl("Time interval:")), d_intervalEditor, 1.0, 0);

            gbh.finalizeRows();
        }

        @Override
        public boolean isLive() {
            return true;
        }

        @Override
        public String formatNonLiveValue() {
            return "";
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.add(this, 1.0);
        }

        // LOAD------------------------------------------------------------------

        @Override
        protected void loadValue(CycledWaitUntilSrc value) {
            // Listeners are removed from both fields while they are set from code and restored
            // afterwards, so loading does not fire change events as if the user had typed. Both
            // restore calls must run, or the affected field stays without its listeners.
            IListenerStripper initStripper = guiUtil.stripListeners(d_initTimeEditor);
            IListenerStripper ntrvlStripper = guiUtil.stripListeners(d_intervalEditor);

            d_initTimeEditor.setValue(value.d_initialTime);
            d_intervalEditor.setValue(value.d_intervalTime);

            initStripper.restore();
            ntrvlStripper.restore();
        }

        // SAVE------------------------------------------------------------------

        @Override
        protected CycledWaitUntilSrc saveValue(Mediator mediator) {
            // Either curve may be null when its field is blank; validateData reports that case as
            // invalid.
            return new CycledWaitUntilSrc((ICurve) d_initTimeEditor.getValue(),
                    (ICurve) d_intervalEditor.getValue());
        }

        // DATA------------------------------------------------------------------

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;
            ICurve initCurve = (ICurve) d_initTimeEditor.getValue();
            ICurve intervalCurve = (ICurve) d_intervalEditor.getValue();

            // Both fields are required, so one empty field fails the whole check.
            if (initCurve == null || intervalCurve == null) {
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this, Intl.intl("A value must be entered for all parameters."));
                return false;
            }

            return true;
        }
    }

    /**
     * Edits a list of wait times as a one-column table of unit values, converting between table
     * cells and constant curves.
     */
    private static class ListWaitSrcEditor extends AValEditor<ListedWaitUntilSrc> {

        private static final long serialVersionUID = 1L;

        private final guiTable d_table;

        public ListWaitSrcEditor(int unit) {
            super(ListedWaitUntilSrc.class);

            String[] headers = new String[] { Intl.intl("Time") };
            Class<?>[] clazzes = new Class<?>[] { UnitDouble.class };
            guiTableEditor ed =
                    new guiTableEditor(guiTableUtil.fixedColumnTable(headers, clazzes), 30);
            // The table is registered as the edited component. Its single column gets a cell
            // editor in the unit that the application's unit system returns for unit.
            d_table = (guiTable) registerEd(ed.getTable());
            d_table.addValueChangedListener("value");
            d_table.getColumnModel().getColumn(0)
                    .setCellEditor(new guiTable.UnitDoubleEditor(MerlinApp.getApp().getUnitSystem().getUnit(unit)));
            d_table.setNullValuesAllowed(false);
            d_table.autoSizeColumns(500);
            d_table.getColumnModel().getColumn(0).setPreferredWidth(200);
            // The viewport keeps the table's preferred width but caps its height at 500, so a long
            // list scrolls instead of growing the panel.
            d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
                    Math.min(500, d_table.getPreferredSize().height)));

            // main
            GridBagHelper gbh = new GridBagHelper(this);
            gbh.addRow(ed);
            gbh.finalizeRows();
        }

        @Override
        public boolean isLive() {
            return true;
        }

        @Override
        public String formatNonLiveValue() {
            return "";
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.addRow(this, 1.0);
        }

        // LOAD------------------------------------------------------------------

        @Override
        protected void loadValue(ListedWaitUntilSrc value) {
            // Listeners are stripped for the whole rebuild and restored at the end, so clearing
            // and refilling the rows does not report edits.
            IListenerStripper stripper = guiUtil.stripListeners(d_table);
            guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();

            int count = model.getRowCount();
            // Rows are removed from last to first so that each remaining index stays valid as the
            // model shrinks.
            for (int i = count - 1; i >= 0; i--) {
                model.removeRow(i);
            }

            // A null value leaves the table empty.
            if (value != null) {
                List<ICurve> curves = value.d_goTimes;
                for (int i = 0; i < curves.size(); i++) {
                    ICurve curve = curves.get(i);
                    // Each curve is reduced to its average. A non-constant curve therefore loads
                    // as one number and saves back as a ConstantCurve of that average.
                    UnitDouble time = curve.getAvg();
                    model.setValueAt(time, i, 0);
                }
            }
            stripper.restore();
        }

        // SAVE------------------------------------------------------------------

        @Override
        protected ListedWaitUntilSrc saveValue(Mediator mediator) {
            guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
            int rows = model.getRowCount();
            List<ICurve> times = new ArrayList<>(rows);
            // Blank rows are skipped, so the saved list can be shorter than the table, and an
            // all-blank table yields an empty list.
            for (int r = 0; r < rows; r++) {
                UnitDouble time = (UnitDouble) model.getValueAt(r, 0);
                if (time != null) {
                    times.add(new ConstantCurve(time));
                }
            }
            return new ListedWaitUntilSrc(times);
        }

        // DATA------------------------------------------------------------------

        @Override
        public boolean validateData(boolean showWarn, boolean allowModify) {
            if (!super.validateData(showWarn, allowModify))
                return false;
            guiDefaultTableModel model = (guiDefaultTableModel) d_table.getModel();
            UnitDoubleVR range = getTimeRange();
            int rowCount = model.getRowCount();
            UnitDouble prevVal = null;
            // Blank rows are skipped, and only the first filled value is checked against the time
            // range. Each later value must be strictly greater than the one before it, which keeps
            // it above the same lower bound. For example, 10 s, blank, 20 s passes, while 10 s
            // followed by 10 s flags the second row. The first failing cell is flagged and the
            // check stops there.
            for (int rowIx = 0; rowIx < rowCount; rowIx++) {
                UnitDouble val = (UnitDouble) model.getValueAt(rowIx, 0);
                if (val == null)
                    continue;
                if (prevVal != null) {
                    if (val.compareTo(prevVal) <= 0) {
                        d_table.flagInvalidCell(rowIx, 0, showWarn, allowModify,
                                Intl.intl("Wait times must be listed in ascending order."));
                        return false;
                    }
                    prevVal = val;
                } else {
                    if (!range.checkValue(val)) {
                        String error = range.describeRange();
                        d_table.flagInvalidCell(rowIx, 0, showWarn, allowModify, error);
                        return false;
                    }
                    prevVal = val;
                }
            }
            return true;
        }
    }

}

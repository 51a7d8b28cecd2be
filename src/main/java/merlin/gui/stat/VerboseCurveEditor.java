package merlin.gui.stat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Predicate;

import org.jscience.physics.units.Unit;

import merlin.Intl;
import merlin.data.stat.AutoCurve;
import merlin.data.stat.DisabledCurve;
import merlin.gui.MerlinUDF;
import merlin.gui.value.MultiValEditor;
import merlin.unitsystem.SIUS;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.LogNormCurve;
import thunderheadeng.util.stat.StdNormCurve;
import thunderheadeng.util.stat.UniformCurve;

/**
 * Edits a curve (a distribution of a value with a unit, e.g. a speed): a combo box chooses the
 * kind of distribution (constant, uniform, normal, log-normal) and fields edit its parameters, in
 * the units of the model's unit system (see {@link merlin.unitsystem.UnitSystem} for the unit
 * types). The kinds offered are given as options: 1 constant, 2 uniform, 4 normal, 8 log-normal
 * (15 for all). The value is null when the objects edited have different curves.
 */
@SuppressWarnings("rawtypes")
public class VerboseCurveEditor extends MultiValEditor<ICurve>
{
    private static final long serialVersionUID = 1L;

    /** The options offering the four usual kinds of distribution. */
    static final int DEFAULT_OPTS = 15;

    /** The kinds of curve, with their option bits. */
    enum CurveType
    {
        CONSTANT(1, ConstantCurve.class, Intl.intl("Constant"), Intl.intl("The same value for everyone.")),
        UNIFORM(2, UniformCurve.class, Intl.intl("Uniform"), Intl.intl("Values spread evenly between a minimum and a maximum.")),
        NORMAL(4, StdNormCurve.class, Intl.intl("Standard Normal"),
               Intl.intl("Values from a normal distribution with a mean and a standard deviation, kept between a minimum and a maximum.")),
        LOGNORMAL(8, LogNormCurve.class, Intl.intl("Log-Normal"),
                  Intl.intl("Values from a log-normal distribution with a mean and a standard deviation, kept between a minimum and a maximum.")),
        AUTO(16, AutoCurve.class, Intl.intl("Automatic"), Intl.intl("The simulation chooses the value.")),
        DISABLED(32, DisabledCurve.class, Intl.intl("Disabled"), Intl.intl("The value is not used."));

        /**
         * Each kind has its own power of two, so option sets combine with bitwise OR.
         */
        final int bit;
        final Class<? extends ICurve> clazz;
        final String name;
        final String desc;

        CurveType(int bit, Class<? extends ICurve> clazz, String name, String desc)
        {
            this.bit = bit;
            this.clazz = clazz;
            this.name = name;
            this.desc = desc;
        }

        /** The options offering the kinds whose classes pass the filter. */
        static int options(Predicate<Class<?>> filter)
        {
            // A filter that passes no class gives 0, and then the editor offers no kind at all.
            int opts = 0;
            for (CurveType t : values())
                if (filter.test(t.clazz))
                    opts |= t.bit;
            return opts;
        }
    }

    /** A curve of every usual kind, with the values in the unit type's SI unit and limited to the range. */
    public VerboseCurveEditor(int unit, boolean inline)
    {
        this(unit, inline, DEFAULT_OPTS, UnitDoubleVR.UNBOUNDED);
    }

    /** @param opts the kinds of curve offered (see the class comment) */
    public VerboseCurveEditor(int unit, boolean inline, int opts)
    {
        this(unit, inline, opts, UnitDoubleVR.UNBOUNDED);
    }

    /** @param range the valid values of the curve */
    public VerboseCurveEditor(int unit, boolean inline, UnitDoubleVR range)
    {
        this(unit, inline, DEFAULT_OPTS, range);
    }

    /**
     * @param unit the unit type of the values
     * @param inline whether the parameters are shown in one row (else one per row)
     * @param opts the kinds of curve offered (see the class comment)
     * @param range the valid values of the curve
     */
    public VerboseCurveEditor(int unit, boolean inline, int opts, UnitDoubleVR range)
    {
        super(ICurve.class, getEntries(unit, opts, inline, range), false);
        // With no kinds offered there is no first entry to start from. Otherwise the editor starts
        // on the first kind's default, converted from null.
        if (!getComboBox().getItems().isEmpty())
            setValue(getComboBox().getItems().get(0).converter.apply(null));
        // The starting value does not count as an edit.
        setModified(false);
    }

    /**
     * The entries of a {@link MultiValEditor} editing a curve: one for each kind of curve offered,
     * each converting a curve of another kind to its own.
     */
    public static Collection<Entry<ICurve, ? extends ICurve>> getEntries(int unit, int opts, boolean inline, UnitDoubleVR range)
    {
        // A null range is treated as unbounded.
        UnitDoubleVR r = range != null ? range : UnitDoubleVR.UNBOUNDED;
        List<Entry<ICurve, ? extends ICurve>> entries = new ArrayList<>();
        for (CurveType type : CurveType.values()) {
            if ((opts & type.bit) == 0)
                continue;
            // Every entry accepts any curve. Switching kinds goes through convert, which carries
            // over what parameters it can.
            entries.add(new Entry<ICurve, ICurve>(type.name, type.desc, new ParamsEditor(type, unit, inline, r),
                                                  c -> true, () -> true, c -> convert(type, c, unit, r)));
        }
        return entries;
    }

    /** Adds the kind chooser and the parameters to the row of the helper as two cells, and ends the row. */
    public void addTwoComps(GridBagHelper gb, boolean remaining)
    {
        gb.add(getComboBox());
        // With remaining set, the parameters cell fills the rest of the row.
        if (remaining)
            gb.add(getCardPanel(), 1.0, GridBagHelper.REMAINING);
        else
            gb.add(getCardPanel(), 1.0);
        gb.nextRow();
    }

    /** The curve as a curve of the kind (a default one when there is none). */
    @SuppressWarnings("unchecked")
    static ICurve convert(CurveType type, ICurve c, int unit, UnitDoubleVR range)
    {
        Unit si = SIUS.unit(unit);
        // Automatic and disabled curves carry only the SI unit. An existing one is kept, and any
        // other curve is replaced.
        if (type == CurveType.AUTO)
            return c instanceof AutoCurve ? c : new AutoCurve(si);
        if (type == CurveType.DISABLED)
            return c instanceof DisabledCurve ? c : new DisabledCurve(si);
        // A curve already of the kind keeps all its parameters.
        if (type.clazz.isInstance(c))
            return c;
        UnitDouble avg, min, max, sd;
        // With no parameters to take over, all of them start at 0 moved into the range. For
        // example, min 0.5 m/s gives 0.5, and max -1 gives -1. The min is applied before the max.
        if (c == null || c instanceof AutoCurve || c instanceof DisabledCurve) {
            UnitDouble def = new UnitDouble(0.0, si);
            // The range limit is converted to SI so that all the parameters share one unit.
            if (range.getMin() != null && !range.checkValue(def))
                def = range.getMin().convert(si);
            if (range.getMax() != null && !range.checkValue(def))
                def = range.getMax().convert(si);
            avg = min = max = def;
        } else {
            avg = c.getAvg();
            min = c.getMin();
            max = c.getMax();
        }
        // The standard deviation is kept from a normal or log-normal curve. Otherwise it is a
        // sixth of the span, e.g. min 10 and max 22 give 2. From a constant or a default curve,
        // min equals max, so it is 0.
        if (c instanceof StdNormCurve)
            sd = ((StdNormCurve) c).getStdDev();
        else if (c instanceof LogNormCurve)
            sd = ((LogNormCurve) c).getStdDev();
        else
            sd = new UnitDouble((max.getValue(avg.getUnit()) - min.getValue(avg.getUnit())) / 6.0, avg.getUnit());
        switch (type) {
            case CONSTANT:
                return new ConstantCurve(avg);
            case UNIFORM:
                return new UniformCurve(min, max);
            case NORMAL:
                return new StdNormCurve(min, max, avg, sd);
            default:
                // Only log-normal reaches here, since automatic and disabled returned above.
                return new LogNormCurve(min, max, avg, sd);
        }
    }

    /** Edits the parameters of a curve of one kind. */
    static class ParamsEditor extends thunderheadeng.gui.value.AValEditor<ICurve>
    {
        private static final long serialVersionUID = 1L;

        private final CurveType d_type;
        private final Unit d_unit;
        private final MerlinUDF d_mean, d_stdDev, d_min, d_max;

        @SuppressWarnings("unchecked")
        ParamsEditor(CurveType type, int unit, boolean inline, UnitDoubleVR range)
        {
            super(type.clazz);
            d_type = type;
            d_unit = SIUS.unit(unit);
            // Which fields a kind has: uniform has min and max, constant has only the mean, and
            // the normal kinds have all four. Automatic and disabled have none.
            boolean hasRange = type == CurveType.UNIFORM || type == CurveType.NORMAL || type == CurveType.LOGNORMAL;
            boolean hasMean = type == CurveType.CONSTANT || type == CurveType.NORMAL || type == CurveType.LOGNORMAL;
            boolean hasSD = type == CurveType.NORMAL || type == CurveType.LOGNORMAL;
            d_mean = hasMean ? field(unit, range) : null;
            // The standard deviation has its own lower limit at 0, whatever the value's range.
            d_stdDev = hasSD ? field(unit, UnitDoubleVR.above(0.0, d_unit, true)) : null;
            d_min = hasRange ? field(unit, range) : null;
            d_max = hasRange ? field(unit, range) : null;

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            // Rows go in the order mean, standard deviation, min, max. The constant's only field
            // has no label.
            Object[][] params = {
                { type == CurveType.CONSTANT ? null : Intl.intl("Mean:"), d_mean },
                { Intl.intl("Std. Dev.:"), d_stdDev },
                { Intl.intl("Min:"), d_min },
                { Intl.intl("Max:"), d_max } };
            for (Object[] param : params) {
                // Fields the kind does not use are null and take no cell.
                if (param[1] == null)
                    continue;
                if (param[0] != null)
                    gb.add(new guiLabel((String) param[0]));
                gb.add(param[1], 1.0);
                if (!inline)
                    gb.nextRow();
            }
            // Inline puts all the parameters in one row, ended once here.
            if (inline)
                gb.nextRow();
        }

        private MerlinUDF field(int unit, UnitDoubleVR range)
        {
            MerlinUDF fld = new MerlinUDF(unit, range);
            fld.setColumns(6);
            return registerEd(fld);
        }

        @Override
        protected void loadValue(ICurve value)
        {
            // A curve of another kind is ignored, so the fields keep what they held.
            if (value == null || !d_type.clazz.isInstance(value))
                return;
            if (d_mean != null)
                d_mean.setValue(value.getAvg());
            // Only the normal kinds have this field, and the kind check above makes the value one
            // of those two classes.
            if (d_stdDev != null)
                d_stdDev.setValue(value instanceof StdNormCurve ? ((StdNormCurve) value).getStdDev()
                                                                : ((LogNormCurve) value).getStdDev());
            if (d_min != null)
                d_min.setValue(value.getMin());
            if (d_max != null)
                d_max.setValue(value.getMax());
        }

        @SuppressWarnings("unchecked")
        @Override
        protected ICurve saveValue(Mediator mediator)
        {
            switch (d_type) {
                case CONSTANT:
                    return new ConstantCurve(ud(d_mean));
                case UNIFORM:
                    return new UniformCurve(ud(d_min), ud(d_max));
                case NORMAL:
                    return new StdNormCurve(ud(d_min), ud(d_max), ud(d_mean), ud(d_stdDev));
                case LOGNORMAL:
                    return new LogNormCurve(ud(d_min), ud(d_max), ud(d_mean), ud(d_stdDev));
                case AUTO:
                    return new AutoCurve(d_unit);
                default:
                    return new DisabledCurve(d_unit);
            }
        }

        @SuppressWarnings("unchecked")
        private UnitDouble ud(MerlinUDF fld)
        {
            Object v = fld.getValue();
            // An empty or unparsed field reads as 0 in the SI unit.
            return v instanceof UnitDouble ? (UnitDouble) v : new UnitDouble(0.0, d_unit);
        }

        /** Also requires min &le; max and a mean between them. */
        @Override
        public boolean validateData(boolean showWarn, boolean allowModify)
        {
            // The fields' own checks, such as their ranges, run first.
            if (!super.validateData(showWarn, allowModify))
                return false;
            // Min and max exist together, so a missing min means the kind has no range to check.
            if (d_min == null)
                return true;
            UnitDouble min = ud(d_min), max = ud(d_max);
            String msg = null;
            if (min.compareTo(max) > 0)
                msg = Intl.intl("The minimum may not be above the maximum.");
            else if (d_mean != null && (ud(d_mean).compareTo(min) < 0 || ud(d_mean).compareTo(max) > 0))
                msg = Intl.intl("The mean must lie between the minimum and the maximum.");
            if (msg != null) {
                // Without showWarn the check still fails, but silently.
                if (showWarn)
                    guiDialog.showInvalidEntryMessage(this, msg);
                return false;
            }
            return true;
        }

        @Override
        public void setEnabled(boolean enabled)
        {
            super.setEnabled(enabled);
            for (MerlinUDF fld : new MerlinUDF[] { d_mean, d_stdDev, d_min, d_max })
                if (fld != null)
                    fld.setEnabled(enabled);
        }
    }
}

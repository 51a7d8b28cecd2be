// Replacement for the maker's library class thunderheadeng.gui.ValueFields (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.math.BigDecimal;
import java.text.ParseException;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.format.AFormat;
import thunderheadeng.gui.format.StringFormat;
import thunderheadeng.units.IUnitSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Global;
import thunderheadeng.util.IntVR;

/** Factories of {@link ValueField}s for numbers, values with units and other simple types. */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class ValueFields
{
    private ValueFields() {}

    // ---- factories

    public static ValueField<Integer> intFld(IntVR range)
    {
        return new guiIntField(range);
    }

    public static ValueField<Double> doubleFld(DoubleVR range)
    {
        return new guiDoubleField(range);
    }

    public static ValueField<Double> doubleFld(double value, DoubleVR range)
    {
        return new guiDoubleField(value, range);
    }

    /** A field for a value in the unit; range holds the valid numbers in that unit. */
    public static ValueField<UnitDouble> udFld(DoubleVR range, Unit unit)
    {
        return udFld(defaultIn(range), range, unit);
    }

    public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit)
    {
        return udFld(value, range, unit, () -> unit);
    }

    /** As {@link #udFld(double, DoubleVR, Unit)}, shown in the unit the source gives. */
    public static ValueField<UnitDouble> udFld(double value, DoubleVR range, Unit unit, IUnitSrc displayUnit)
    {
        guiUnitDoubleField fld = new guiUnitDoubleField(unit, displayUnit, range);
        fld.setValue(new UnitDouble(value, unit));
        fld.setModified(false);
        return fld;
    }

    /** A field for values of the class (Integer, Long, Short, Double, Float, BigDecimal or String); empty text is null. */
    public static <T> ValueField<T> fld(Class<T> clazz)
    {
        AFormat<T> format;
        if (clazz == Integer.class) format = (AFormat<T>) new IntFormat();
        else if (clazz == Long.class) format = (AFormat<T>) new LongFormat();
        else if (clazz == Short.class) format = (AFormat<T>) new ShortFormat();
        else if (clazz == Double.class) format = (AFormat<T>) new DoubleFormat();
        else if (clazz == Float.class) format = (AFormat<T>) new FloatFormat();
        else if (clazz == BigDecimal.class) format = (AFormat<T>) new BigDecimalFormat();
        else if (clazz == String.class) format = (AFormat<T>) new StringFormat();
        else throw new IllegalArgumentException("No value field for " + clazz.getName());
        ValueField<T> fld = new ValueField<>(format, null);
        fld.setEmptyAllowed(true);
        if (Number.class.isAssignableFrom(clazz))
            fld.setHorizontalAlignment(guiField.RIGHT);
        fld.setColumns(8);
        fld.setModified(false);
        return fld;
    }

    // ---- helpers

    /** The range of values whose number in the unit is in the range. */
    static UnitDoubleVR inUnit(DoubleVR range, Unit unit)
    {
        UnitDouble min = range.min == Double.NEGATIVE_INFINITY ? null : new UnitDouble(range.min, unit);
        UnitDouble max = range.max == Double.POSITIVE_INFINITY ? null : new UnitDouble(range.max, unit);
        return new UnitDoubleVR(min, max, range.minInclusive, range.maxInclusive);
    }

    static double defaultIn(DoubleVR range)
    {
        if (range == null || range.contains(0.0))
            return 0.0;
        if (range.min != Double.NEGATIVE_INFINITY)
            return range.minInclusive ? range.min : range.max == Double.POSITIVE_INFINITY ? range.min + 1 : (range.min + range.max) / 2;
        return range.maxInclusive ? range.max : range.max - 1;
    }

    private static ParseException notANumber(String text)
    {
        return new ParseException("\"" + text + "\" is not a number.", 0);
    }

    // ---- formats

    static class IntFormat extends AFormat<Integer>
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected Integer parse(String text) throws ParseException
        {
            try {
                return Integer.valueOf(text.trim());
            } catch (NumberFormatException e) {
                // allow "3.0"
                try {
                    double d = Double.parseDouble(text.trim());
                    if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE)
                        return (int) d;
                } catch (NumberFormatException e2) {
                    // fall through
                }
                throw new ParseException("\"" + text + "\" is not a whole number.", 0);
            }
        }

        @Override
        protected String toString(Integer val)
        {
            return val == null ? "" : val.toString();
        }
    }

    static class LongFormat extends AFormat<Long>
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected Long parse(String text) throws ParseException
        {
            try {
                return Long.valueOf(text.trim());
            } catch (NumberFormatException e) {
                throw new ParseException("\"" + text + "\" is not a whole number.", 0);
            }
        }

        @Override
        protected String toString(Long val)
        {
            return val == null ? "" : val.toString();
        }
    }

    static class ShortFormat extends AFormat<Short>
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected Short parse(String text) throws ParseException
        {
            try {
                return Short.valueOf(text.trim());
            } catch (NumberFormatException e) {
                throw new ParseException("\"" + text + "\" is not a whole number.", 0);
            }
        }

        @Override
        protected String toString(Short val)
        {
            return val == null ? "" : val.toString();
        }
    }

    static class DoubleFormat extends AFormat<Double>
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected Double parse(String text) throws ParseException
        {
            try {
                return Double.valueOf(text.trim());
            } catch (NumberFormatException e) {
                throw notANumber(text);
            }
        }

        @Override
        protected String toString(Double val)
        {
            return val == null ? "" : Global.format(val);
        }
    }

    static class FloatFormat extends AFormat<Float>
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected Float parse(String text) throws ParseException
        {
            try {
                return Float.valueOf(text.trim());
            } catch (NumberFormatException e) {
                throw notANumber(text);
            }
        }

        @Override
        protected String toString(Float val)
        {
            return val == null ? "" : Global.format(val);
        }
    }

    static class BigDecimalFormat extends AFormat<BigDecimal>
    {
        private static final long serialVersionUID = 1L;

        @Override
        protected BigDecimal parse(String text) throws ParseException
        {
            try {
                return new BigDecimal(text.trim());
            } catch (NumberFormatException e) {
                throw notANumber(text);
            }
        }

        @Override
        protected String toString(BigDecimal val)
        {
            return val == null ? "" : val.toPlainString();
        }
    }

    /**
     * Values with a unit: shown as number and unit in the display unit; read from a number (in the
     * display unit) optionally followed by a compatible unit; returned in the field's unit.
     */
    static class UnitDoubleFormat extends AFormat<UnitDouble>
    {
        private static final long serialVersionUID = 1L;

        private final Unit d_unit;
        private final IUnitSrc d_displayUnit;

        UnitDoubleFormat(Unit unit, IUnitSrc displayUnit)
        {
            d_unit = unit;
            d_displayUnit = displayUnit;
        }

        Unit getUnit()
        {
            return d_unit;
        }

        Unit getDisplayUnit()
        {
            Unit u = d_displayUnit != null ? d_displayUnit.getUnit() : null;
            return u != null && (d_unit == null || u.isCompatible(d_unit)) ? u : d_unit;
        }

        @Override
        protected UnitDouble parse(String text) throws ParseException
        {
            String t = text.trim();
            int end = 0;
            while (end < t.length() && "+-0123456789.eE".indexOf(t.charAt(end)) >= 0) {
                // an "e" only belongs to the number when a digit or sign follows it
                char ch = t.charAt(end);
                if ((ch == 'e' || ch == 'E') && (end + 1 >= t.length() || "+-0123456789".indexOf(t.charAt(end + 1)) < 0))
                    break;
                end++;
            }
            String num = t.substring(0, end);
            String unitText = t.substring(end).trim();
            double value;
            try {
                if (num.isEmpty() && (unitText.equalsIgnoreCase("inf") || unitText.equalsIgnoreCase("infinity"))) {
                    value = Double.POSITIVE_INFINITY;
                    unitText = "";
                } else {
                    value = Double.parseDouble(num);
                }
            } catch (NumberFormatException e) {
                throw notANumber(text);
            }
            Unit display = getDisplayUnit();
            Unit given = display;
            if (!unitText.isEmpty() && (display == null || !unitText.equals(display.toString()))) {
                try {
                    given = new Unit(javax.measure.unit.Unit.valueOf(unitText));
                } catch (RuntimeException e) {
                    throw new ParseException("Unknown unit \"" + unitText + "\".", end);
                }
                if (display != null && !given.isCompatible(display))
                    throw new ParseException("The unit \"" + unitText + "\" does not fit " + display + ".", end);
            }
            UnitDouble ud = new UnitDouble(value, given);
            return d_unit != null && given != null && !given.equals(d_unit) ? ud.convert(d_unit) : ud;
        }

        @Override
        protected String toString(UnitDouble val)
        {
            if (val == null)
                return "";
            Unit display = getDisplayUnit();
            if (display == null || val.getUnit() == null || !val.getUnit().isCompatible(display))
                return Global.format(val);
            return Global.format(val, display);
        }
    }
}

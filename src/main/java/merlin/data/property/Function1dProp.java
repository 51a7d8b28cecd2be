/*
 * Describes a property whose value is a one-dimensional function, with axis descriptions, an
 * integration range, predefined choices, bounds and the allowed editor types for the GUI. Unlike
 * DisplayProp it implements IDisplayProp directly. Its editor supplier builds a nullable function
 * editor on demand, and formatValue prefers the short name of a matching predefined function.
 */
package merlin.data.property;

import java.awt.Component;
import java.util.EnumSet;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.value.IFunction1d;
import merlin.gui.value.Function1dEditorFactory;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.TypedProp;

public class Function1dProp extends TypedProp<IFunction1d> implements IDisplayProp<IFunction1d>
{
    /**
     * Describes one axis: its label, a label for differences along it, its unit type and a filter
     * on accepted values.
     */
    public static class Var
    {
        public final String desc;
        public final String deltaDesc;
        public final int unitType;
        public final Predicate<UnitDouble> filter;

        public Var(String desc, int unitType)
        {
            // Filters.acceptAll() lets every value through.
            this(desc, unitType, Filters.acceptAll());
        }

        public Var(String desc, int unitType, Predicate<UnitDouble> filter)
        {
            // deltaDesc repeats desc when no separate label is given.
            this(desc, desc, unitType, filter);
        }

        public Var(String desc, String deltaDesc, int unitType, Predicate<UnitDouble> filter)
        {
            this.desc = desc;
            this.deltaDesc = deltaDesc;
            this.unitType = unitType;
            this.filter = filter;
        }
    }

    /**
     * A named function choice, either computed from a parent Component when chosen or fixed in
     * advance.
     */
    public static class PredefFunction
    {
        public final String shortDesc, longDesc;
        public final Function<Component, IFunction1d> getFunction;
        public final IFunction1d func;

        public PredefFunction(String shortDesc, String longDesc, Function<Component, IFunction1d> getFunction)
        {
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
            this.getFunction = getFunction;
            // func stays null for computed choices, so formatValue never matches a value to them.
            func = null;
        }

        public PredefFunction(String shortDesc, String longDesc, IFunction1d func)
        {
            this.shortDesc = shortDesc;
            this.longDesc = longDesc;
            // A fixed function is wrapped so that getFunction works for both kinds; the wrapper
            // ignores the component.
            getFunction = c -> func;
            this.func = func;
        }
    }

    public static class Integration
    {
        public final String desc;
        /**
         * Computes the integration range from the model data.
         */
        public final Function<MerlinData, UnitDouble> getRange;

        public Integration(String desc, Function<MerlinData, UnitDouble> getRange)
        {
            this.desc = desc;
            this.getRange = getRange;
        }
    }

    public final String desc, longDesc, displayName, groupName;
    public final Integration integration;
    public final Var x;
    public final Var y;
    /**
     * Left non-final, so they can be reassigned after construction.
     */
    public PredefFunction[] predef;
    public UnitDouble[] bounds;
    public final EnumSet<Function1dEditorFactory.Type> editorTypes;

    public Function1dProp(Object key, String groupName, IFunction1d defVal, String desc, String longDesc, String displayName,
                          Integration integration, Var x, Var y, EnumSet<Function1dEditorFactory.Type> editorTypes, Set<Object> markers, PredefFunction... predef)
    {
        // Bounds default to four null entries.
        this(key, groupName, defVal, desc, longDesc, displayName, integration, x, y, new UnitDouble[] {null, null, null, null}, editorTypes, markers, predef);
    }

    public Function1dProp(Object key, String groupName, IFunction1d defVal, String desc, String longDesc, String displayName,
                          Integration integration, Var x, Var y, UnitDouble[] bounds, EnumSet<Function1dEditorFactory.Type> editorTypes, Set<Object> markers, PredefFunction... predef)
    {
        super(key, IFunction1d.class, defVal, markers);
        this.desc = desc;
        this.groupName = groupName;
        this.longDesc = longDesc;
        this.displayName = displayName;
        this.integration = integration;
        this.x = x;
        this.y = y;
        this.predef = predef;
        this.bounds = bounds;
        this.editorTypes = editorTypes;
    }

    @Override
    public String getGroupDisplayName()
    {
        return groupName;
    }

    @Override
    public String getDisplayName()
    {
        return displayName;
    }

    @Override
    public String getDisplayDesc()
    {
        // The long description serves as the display description.
        return longDesc;
    }

    /** Values are shared without copying.
     */
    @Override
    public IFunction1d cloneValue(IFunction1d value)
    {
        return value;
    }

    @Override
    public ValEditorSupplier<IFunction1d> getValEditorSupplier()
    {
        // Each call builds a fresh nullable editor limited to editorTypes and given a supplier of
        // defVal.
        return (md, inline) -> Function1dEditorFactory.nullable(this, inline, "", null, () -> defVal, editorTypes);
    }

    @Override
    public String formatValue(ICompElement src, IFunction1d value)
    {
        if (value == null)
        {
            return Intl.intl("<undefined>");
        }

        // Predefined functions are matched by equals in array order, and the first match wins.
        // With no predef entries the stream is empty, and the function formats itself in display
        // units.
        var pre = Stream.of(predef).filter(p -> p.func != null && p.func.equals(value)).findFirst();
        if (pre.isPresent())
        {
            return pre.get().shortDesc;
        }

        return value.format(MerlinUtil.getDisplayUnitSupplier());
    }

    @Override
    public IPropertySet.Prop<IFunction1d> asProp()
    {
        return this;
    }
}

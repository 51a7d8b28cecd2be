package merlin.data.property;

import java.awt.Color;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.util.MerlinUtil;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;

/**
 * Required because some types don't have their own {@code toString} implementation.
 * Even when they do, they don't necessarily match what the user needs to see in the GUI.
 *
 * Implementation should handle null values.
 *
 * @param <SrcT> source type
 * @param <ValT> value type
 */
public interface IFormatValue<SrcT extends ICompElement, ValT>
{
    /**
     * @return never null
     */
    String format(SrcT src, ValT value);

    public static <SrcT extends ICompElement, ValT> IFormatValue<SrcT, ValT> getDefaultFormatVal()
    {
        return (src, value) ->
        {
            // Order matters: null is matched first, and IMerlinObj is tested before the general
            // fallback; a value that is both a Merlin object and one of the earlier types uses the
            // earlier case.
            return switch (value) {
                // Null gives a localized placeholder, which keeps the rule that the result is
                // never null.
                case null -> Intl.intl("<undefined>");
                case Boolean bool -> bool ? Intl.intl("Yes") : Intl.intl("No");
                case Double d -> Global.format(d);
                case UnitDouble ud -> Global.format(ud);
                // TODO avoid spilling color support here by exposing a more extensible interface
                case Color color -> String.format(Intl.intl("rgba(%d, %d, %d, %d)"), color.getRed(), color.getGreen(), color.getBlue(),
                    color.getAlpha());
                case IMerlinObj obj -> MerlinUtil.getName(obj);
                default -> MerlinUtil.getName(value);
            };
        };
    }
}

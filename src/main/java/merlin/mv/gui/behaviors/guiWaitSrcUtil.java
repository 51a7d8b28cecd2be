package merlin.mv.gui.behaviors;

import java.util.ArrayList;
import java.util.List;

import merlin.Intl;
import merlin.data.egress.scripting.IWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.CycledWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.ListedWaitUntilSrc;
import merlin.data.egress.scripting.IWaitUntilSrc.SimpleWaitUntilSrc;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Global;
import thunderheadeng.util.stat.ICurve;

/**
 * Text of the time a Wait Until action waits for ({@link IWaitUntilSrc}), in the display units of
 * the current unit system. Used for the action's name (short form) and in its editors (verbose
 * form).
 */
public class guiWaitSrcUtil
{
	/** A list source shows at most this many times in the short form. */
	private static final int SHORT_LIST_LEN = 3;

	private guiWaitSrcUtil()
	{
	}

	/**
	 * @param src the source (null for none)
	 * @param verbose true for a sentence (e.g. "Next time of: 10 s, 20 s"), false for the times
	 *        alone (e.g. "10 s, 20 s")
	 */
	public static String format(IWaitUntilSrc src, boolean verbose)
	{
		// The short form is empty so an action name without a time gets no time part.
		if (src == null)
			return verbose ? Intl.intl("No time set") : "";
		if (src instanceof SimpleWaitUntilSrc)
		{
			String time = format(((SimpleWaitUntilSrc) src).d_waitTime);
			return verbose ? String.format(Intl.intl("At time %s"), time) : time;
		}
		if (src instanceof ListedWaitUntilSrc)
		{
			List<ICurve> times = ((ListedWaitUntilSrc) src).d_goTimes;
			// The short form shows at most SHORT_LIST_LEN times. For example, with five times it
			// shows "10 s, 20 s, 30 s, ...". The verbose form shows every time.
			int count = verbose ? times.size() : Math.min(times.size(), SHORT_LIST_LEN);
			// The extra slot is for the "..." entry.
			List<String> strs = new ArrayList<>(count + 1);
			for (int ix = 0; ix < count; ix++)
				strs.add(format(times.get(ix)));
			if (count < times.size())
				strs.add("...");
			String list = String.join(", ", strs);
			return verbose ? String.format(Intl.intl("Next scheduled time of: %s"), list) : list;
		}
		if (src instanceof CycledWaitUntilSrc)
		{
			CycledWaitUntilSrc cycled = (CycledWaitUntilSrc) src;
			String init = format(cycled.d_initialTime);
			String interval = format(cycled.d_intervalTime);
			// Positional specifiers let a translation reorder the two times. The verbose form
			// names the interval first.
			return verbose
				? String.format(Intl.intl("Every %2$s, starting at %1$s"), init, interval)
				: String.format(Intl.intl("%1$s + n \u00d7 %2$s"), init, interval);
		}
		// Other source kinds fall back to their own toString.
		return String.valueOf(src);
	}

	/** One (possibly distributed) time in display units. */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	private static String format(ICurve curve)
	{
		// A missing time shows as "?" instead of failing.
		if (curve == null)
			return "?";
		// A constant shows its one value, converted to the display unit for its own unit. A
		// distribution formats itself with the same supplier.
		if (curve.isConstant())
		{
			UnitDouble avg = curve.getAvg();
			Unit unit = MerlinUtil.getDisplayUnitSupplier().apply(avg.getUnit());
			return Global.format(avg, unit);
		}
		return curve.format(MerlinUtil.getDisplayUnitSupplier());
	}
}

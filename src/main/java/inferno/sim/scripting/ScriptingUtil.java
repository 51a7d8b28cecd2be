package inferno.sim.scripting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.regex.Pattern;

/**
 * Finding simulation objects by name for the scripts.
 */
public final class ScriptingUtil {

	private ScriptingUtil() {
	}

	/**
	 * @return the first object whose name is the given one (or, failing that, equals it ignoring
	 *         case), or null.
	 */
	public static Object find(String name, Function<Object, String> getName, Collection<?> objs) {
		Object caseless = null;
		for (Object obj : objs) {
			String n = getName.apply(obj);
			if (n == null)
				continue;
			// An exact match wins even when a caseless match came earlier in objs.
			if (n.equals(name))
				return obj;
			// Among caseless matches, the first one is kept.
			if (caseless == null && n.equalsIgnoreCase(name))
				caseless = obj;
		}
		return caseless;
	}

	/**
	 * @return the objects whose whole name matches the regular expression, in order.
	 */
	public static List<?> findAll(String regex, Function<Object, String> getName, Collection<?> objs) {
		// An invalid regex throws before any object is looked at.
		Pattern pattern = Pattern.compile(regex);
		List<Object> result = new ArrayList<>();
		for (Object obj : objs) {
			String n = getName.apply(obj);
			// matches() needs the whole name, so "door" does not pick "door2".
			if (n != null && pattern.matcher(n).matches())
				result.add(obj);
		}
		return result;
	}
}

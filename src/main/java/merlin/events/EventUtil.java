package merlin.events;

import java.util.function.Predicate;

/**
 * Filters for the change keys of model events.
 */
public class EventUtil {
	/**
	 * Anything else counts as modifying, null included; one shared instance serves every caller.
	 */
	private static final Predicate<Object> ONLY_MODIFYING = change -> !(change instanceof NonModifyingEvent);

	/**
	 * Accepts the changes that modify the model, i.e. all but {@link NonModifyingEvent}s.
	 */
	public static Predicate<Object> acceptOnlyModifying() {
		return ONLY_MODIFYING;
	}
}

package merlin.events;

/**
 * A change key for events that do not modify the model (e.g. a new selection or another unit
 * system), so they do not mark the model as changed.
 */
public class NonModifyingEvent {
	/**
	 * The name serves only toString; with no equals, keys match by identity.
	 */
	private final String d_name;

	public NonModifyingEvent(String name) {
		d_name = name;
	}

	@Override
	public String toString() {
		return d_name;
	}
}

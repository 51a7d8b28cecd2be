package merlin.util;

/**
 * Reads the bit flags of an options word, e.g. {@code new BitOptions(options).get(OPT_MULTI_SELECT)}.
 */
public class BitOptions {
	private final int d_options;

	public BitOptions(int options) {
		d_options = options;
	}

	/**
	 * True when every bit of the flag is set in the options.
	 */
	public boolean get(int flag) {
		// A flag of several bits counts only when all of them are set. A zero flag is always true.
		return (d_options & flag) == flag;
	}
}

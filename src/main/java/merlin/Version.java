package merlin;

/**
 * Contains data about this instance build (version and revision numbers).
 */

public class Version 
{
	public static final String NAME = "Pathfinder";
	/**
	 * Format is year, build serial, then month and day.
	 */
	public static final String REVISION  = "2025.1.0728";	// yyyy.s.mmdd, s(build serial)
	public static final String LM_VERSION  = "2025.07";	// yyyy.mm

	public static final String FULL_NAME = NAME + " "+ REVISION;

	public static boolean is64Bit()
	{
		// Reads a property that not every JVM defines, hence the null default and fallback.
		String bits = System.getProperty("sun.arch.data.model",null);
		if (bits == null)
			// fall back to the VM name when the data model property is missing
			return System.getProperty ("java.vm.name").toLowerCase().indexOf("64") >= 0;
		// Any value other than exactly "64", such as "32" or "unknown", is treated as not 64-bit.
		return bits.equals("64");
	}
}

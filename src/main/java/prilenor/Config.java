package prilenor;

import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The server's settings, read from a properties file (KEY=VALUE lines):
 * <ul>
 * <li>PORT_SYNC: the port of the command server, which answers each command (default 5501);</li>
 * <li>PORT_ASYNC: the port of the server that also sends the progress of a run (default 5502);</li>
 * <li>PTH_FILE: the model that the load command loads when it names none.</li>
 * </ul>
 */
public class Config
{
	private final Properties d_props;
	
	
	public Config()
	{
		Properties defaults = new Properties();
		defaults.setProperty("PORT_SYNC", "5501");
		defaults.setProperty("PORT_ASYNC", "5502");
		defaults.setProperty("PTH_FILE", "");
		// The defaults sit behind the loaded values, so a file that leaves a key out still gets
		// its default.
		d_props = new Properties(defaults);
	}
	
	/**
	 * Reads settings from a properties file; keys it does not give keep their values.
	 */
	public void load(Reader r) throws IOException
	{
		d_props.load(r);
	}
	
	/**
	 * @return the value of the key without surrounding blanks, or null when it has none.
	 */
	public String getString(String key)
	{
		String val = d_props.getProperty(key);
		// Properties.load keeps trailing blanks of a value, and trimming drops them so "5501 "
		// still parses.
		return val == null ? null : val.trim();
	}
	
	/**
	 * @throws IllegalArgumentException when the key has no value or no whole number
	 */
	public int getInt(String key)
	{
		String val = getString(key);
		// A value of blanks only counts as none once trimmed.
		if (val == null || val.isEmpty()) {
			throw new IllegalArgumentException("No value for " + key);
		}
		try {
			// A leading + or - is accepted; a number beyond the int range also fails here and
			// becomes the IllegalArgumentException below.
			return Integer.parseInt(val);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException(String.format("%s is not a whole number: %s", key, val), e);
		}
	}
}

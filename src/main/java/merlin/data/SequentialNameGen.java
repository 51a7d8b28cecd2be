package merlin.data;

/**
 * Numbers names one after another after a base name, the number padded with zeros to a minimum
 * width: with base "Room" and width 2 the names are "Room00", "Room01", ... "Room99", "Room100".
 */
public class SequentialNameGen implements INameGenerator
{
	static final long serialVersionUID = 1L;

	private String d_baseName;
	private final int d_minNumWidth;
	/** The number of the current name. */
	private int d_num;

	public SequentialNameGen(String baseName, int minNumWidth)
	{
		// A null base becomes "", so names are just the padded numbers.
		d_baseName = baseName != null ? baseName : "";
		// A width below 1 is raised to 1, so the first name is "Room0" rather than "Room".
		d_minNumWidth = Math.max(1, minNumWidth);
		d_num = 0;
	}

	public String getBaseName()
	{
		return d_baseName;
	}

	/** Changes the text before the number; the numbering goes on where it was. */
	public void setBaseName(String baseName)
	{
		d_baseName = baseName != null ? baseName : "";
	}

	public int getMinNumWidth()
	{
		return d_minNumWidth;
	}

	@Override
	public String getCurrentName()
	{
		return format(d_num);
	}

	@Override
	public String nextName()
	{
		String name = getCurrentName();
		// The number is advanced only after the name has been formatted, so the returned name is
		// the one that was current.
		d_num++;
		return name;
	}

	@Override
	public void reset()
	{
		// The base name is kept; only the numbering starts again.
		d_num = 0;
	}

	protected String format(int num)
	{
		String digits = String.valueOf(num);
		StringBuilder sb = new StringBuilder(d_baseName);
		// Zeros are added only up to the width, and longer numbers are not cut: with width 2, 7
		// gives "Room07" and 123 gives "Room123".
		for (int i = digits.length(); i < d_minNumWidth; i++)
			sb.append('0');
		return sb.append(digits).toString();
	}

	@Override
	public String toString()
	{
		return "SequentialNameGen[" + getCurrentName() + "]";
	}
}

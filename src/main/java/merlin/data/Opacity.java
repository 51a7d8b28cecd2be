package merlin.data;

import java.io.Serializable;

/**
 * A fixed opacity, 0 (clear) to 1 (opaque). Two opacities with the same value are equal, so a
 * group whose members all have the same opacity shows one value.
 */
public class Opacity implements IOpacity, Serializable
{
	static final long serialVersionUID = 1L;

	private final float d_value;

	public Opacity(float value)
	{
		// Stored as given; the value is not clamped to 0 to 1.
		d_value = value;
	}

	@Override
	public float getValue()
	{
		return d_value;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof Opacity))
			return false;
		// Float.compare makes NaN equal to NaN and 0.0 differ from -0.0, which matches
		// Float.hashCode.
		return Float.compare(d_value, ((Opacity) obj).d_value) == 0;
	}

	@Override
	public int hashCode()
	{
		return Float.hashCode(d_value);
	}

	@Override
	public String toString()
	{
		// Rounded to a whole percent, e.g. 0.5 shows as "50%" and 0.333 as "33%".
		return Math.round(d_value * 100) + "%";
	}
}

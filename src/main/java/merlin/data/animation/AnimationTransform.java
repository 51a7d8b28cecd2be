package merlin.data.animation;

import java.io.Serializable;
import java.util.Objects;

import javax.vecmath.Vector3d;

/**
 * The placement applied to an animation clip when it is played: a scale, then a rotation about
 * the vertical axis, then an offset. The default changes nothing.
 */
public class AnimationTransform implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Vector3d d_offset;
	/** Rotation about the vertical axis, radians. */
	private final double d_rotation;
	private final double d_scale;

	public AnimationTransform()
	{
		this(new Vector3d(), 0, 1);
	}

	public AnimationTransform(AnimationTransform other)
	{
		this(other.d_offset, other.d_rotation, other.d_scale);
	}

	public AnimationTransform(Vector3d offset, double rotation, double scale)
	{
		// Copies the offset, so later changes to the caller's vector do not reach this transform.
		d_offset = new Vector3d(offset);
		d_rotation = rotation;
		d_scale = scale;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof AnimationTransform))
			return false;
		AnimationTransform t = (AnimationTransform) obj;
		// Double.compare treats NaN as equal to NaN and 0.0 as unequal to -0.0, which matches the
		// boxed Doubles hashed in hashCode.
		return d_offset.equals(t.d_offset) && Double.compare(d_rotation, t.d_rotation) == 0
			&& Double.compare(d_scale, t.d_scale) == 0;
	}

	@Override
	public int hashCode()
	{
		return Objects.hash(d_offset, d_rotation, d_scale);
	}

	@Override
	public String toString()
	{
		return "AnimationTransform[offset=" + d_offset + ", rotation=" + d_rotation + ", scale=" + d_scale + "]";
	}
}

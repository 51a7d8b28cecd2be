/*
 * Base for an animation clip. It holds a file path, a start-frame offset, a playback transform, a
 * retarget mode, a base-pose source and free-form extra JSON properties. Each field except the
 * extras has a DisplayProp that gives its label, help text and default, and for some fields how
 * the value is shown or cloned. Every clip gets a random UUID that takes part in equality. clone
 * reuses each DisplayProp's clone rule, which makes the copy's transform a new instance.
 */
package merlin.data.animation;

import java.io.Serializable;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.UUID;

import merlin.Intl;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.gui.guiUtil;

import org.jscience.physics.units.Unit;
import org.json.simple.JSONObject;

import thunderheadeng.units.UnitDouble;

public abstract class AAnimationClip implements Serializable, Cloneable
{
	private static final long serialVersionUID = 1;
	
	/**
	 * The display shows only the file-name part of the stored path, while the stored string keeps
	 * the full path.
	 */
	public static final DisplayProp<String> FILE = DisplayProps.build(1987994580,
		"", Intl.intl("Clip"),
		Intl.intl("The animation file that will be played."))
		.attrFormatValue(v -> Paths.get(v).getFileName().toString())
		.attrToProp();
	/**
	 * Dimensionless, using Unit.ONE, because the value counts frames. The default is frame 0.
	 */
	public static final DisplayProp<UnitDouble> FRAME_OFFSET = DisplayProps.build(355421375, UnitDouble.class,
		new UnitDouble(0, Unit.ONE), Intl.intl("Start Frame"),
		Intl.intl("Remaps the specified frame as the first frame of the animation.\n"
			+ "For walking animations, this should be the frame at which the\n"
			+ "avatar's legs are together and the left leg is about to step forward."))
		.attrToProp();
	/**
	 * Cloning goes through the copy constructor, so a cloned clip gets its own transform instance.
	 */
	public static final DisplayProp<AnimationTransform> TRANSFORM = DisplayProps.build(75572467, AnimationTransform.class,
		new AnimationTransform(), Intl.intl("Transform"),
		Intl.intl("Transformation applied to this animation during playback."))
		.attrCloneValue(v -> new AnimationTransform(v))
		.attrToProp();
	/**
	 * Shown by the mode's displayName, with SELF as the default.
	 */
	public static final DisplayProp<AnimRetargetMode> RETARGET_MODE = DisplayProps.build(1097401916,
		AnimRetargetMode.class, AnimRetargetMode.SELF, Intl.intl("Retarget Mode"),
		Intl.intl("Defines how this animation will be retargeted to avatars."))
		.attrFormatValue(v -> v.displayName)
		.attrToProp();
	public static final DisplayProp<String> RETARGET_SOURCE = DisplayProps.build(-1377799430,
		"", Intl.intl("Base Pose"),
		guiUtil.encodeToHtmlLabel(Intl.intl(
			"Defines the file containing either a T-pose or A-pose for the animation's avatar.\n"
			+ "Usually, this is a file containing the avatar itself. Some animation files may contain\n"
			+ "both the animation and the base pose.")))
		.attrFormatValue(v -> Paths.get(v).getFileName().toString())
		.attrToProp();
	
	/**
	 * A fresh value is drawn for each new instance. clone keeps it unchanged, so a copy carries
	 * its original's id.
	 */
	private UUID d_uuid = UUID.randomUUID();
	private String d_path = "";
	private UnitDouble d_frameOffset = new UnitDouble(0, Unit.ONE);
	private AnimationTransform d_transform = new AnimationTransform();
	private AnimRetargetMode d_retargetMode = AnimRetargetMode.SELF;
	private String d_retargetSource = "";
	
	/**
	 * Holds properties with no dedicated field. equals does not compare it, and clone passes along
	 * the same object rather than a copy.
	 */
	private JSONObject d_extraProps = new JSONObject();
	
	protected AAnimationClip() { }
	
	@Override
	public boolean equals(Object obj)
	{
		// The classes must match exactly rather than by instanceof, so instances of two different
		// subclasses are never equal, even with identical fields.
		if (obj == this)
			return true;
		else if (obj == null || !obj.getClass().equals(getClass()))
			return false;
		
		AAnimationClip clip = (AAnimationClip)obj;
		// The UUID is checked first, so clips with different ids differ even when every other
		// field matches.
		return d_uuid.equals(clip.d_uuid)

			&& Objects.equals(d_path, clip.d_path)
			&& Objects.equals(d_frameOffset, clip.d_frameOffset)
			&& Objects.equals(d_transform, clip.d_transform)
			&& Objects.equals(d_retargetMode, clip.d_retargetMode)
			&& Objects.equals(d_retargetSource, clip.d_retargetSource);
	}
	
	@Override
	public AAnimationClip clone()
	{
		try
		{
			// Object.clone gives a shallow copy that already shares d_uuid and d_extraProps. Only
			// the five listed fields are then replaced.
			AAnimationClip clone = (AAnimationClip)super.clone();
			//not cloning the uuid is intentional
			clone.d_path = FILE.cloneValue(d_path);
			clone.d_frameOffset = FRAME_OFFSET.cloneValue(d_frameOffset);
			clone.d_transform = TRANSFORM.cloneValue(d_transform);
			clone.d_retargetMode = RETARGET_MODE.cloneValue(d_retargetMode);
			clone.d_retargetSource = RETARGET_SOURCE.cloneValue(d_retargetSource);
			return clone;
		}
		catch (CloneNotSupportedException e)
		{
			// Cannot be reached because the class implements Cloneable. With assertions enabled
			// this fails, and otherwise null is returned.
			assert(false);
			return null;
		}
	}
	
	public UUID getUuid()
	{
		return d_uuid;
	}
	
	public void setUuid(UUID uuid)
	{
		d_uuid = uuid;
	}
	
	public String getPath()
	{
		return d_path;
	}
	
	public void setPath(String path)
	{
		d_path = path;
	}
	
	public UnitDouble getFrameOffset()
	{
		return d_frameOffset;
	}
	
	public void setFrameOffset(UnitDouble offset)
	{
		d_frameOffset = offset;
	}
	
	public AnimationTransform getTransform()
	{
		return d_transform;
	}
	
	public void setTransform(AnimationTransform transform)
	{
		d_transform = transform;
	}
	
	public AnimRetargetMode getRetargetMode()
	{
		return d_retargetMode;
	}
	
	public void setRetargetMode(AnimRetargetMode mode)
	{
		d_retargetMode = mode;
	}
	
	public String getRetargetSource()
	{
		return d_retargetSource;
	}
	
	public void setRetargetSource(String source)
	{
		d_retargetSource = source;
	}
	
	public JSONObject getExtraProps()
	{
		return d_extraProps;
	}
	
	public void setExtraProps(JSONObject props)
	{
		d_extraProps = props;
	}
}

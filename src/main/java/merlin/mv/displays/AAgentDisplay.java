/*
 * Writes an agent's display state to a native stream for a natively mirrored scene object.
 * Subclasses supply location, profile, seeds, colors and display type. writeNativeData writes them
 * in a fixed order: key, visibility, seed, test flag, location, orientation, standing flag, simple
 * shape, an optional realistic shape, visibility flags, five color triples and animation tags.
 * getDisplayShape picks between a realistic model and a simple cylinder or polygon shape.
 * setVisible sends visibility changes through a native method call, and update marks the object
 * dirty so its data is written again.
 */
package merlin.mv.displays;

import inferno.data2.CommonAnimTags;
import inferno.sim.OccTracker;
import inferno.sim.output.OccVisWriter;

import java.io.IOException;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.vecmath.Point3d;
import javax.vecmath.Point3f;
import javax.vecmath.Quat4d;
import javax.vecmath.Tuple3d;

import merlin.data.egress.agents.IAvatar;
import merlin.data.egress.agents.IProfilePropDist;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.ResourceAvatar;
import merlin.data.egress.agents.VehicleShape;
import merlin.geom.Geometry;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.io.nativexfer.ANativelyMirrored;
import thunderheadeng.io.nativexfer.INativeStream;
import thunderheadeng.io.nativexfer.Native;
import thunderheadeng.scene3d.nativebuffered.IDisplayable;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Pair;

public abstract class AAgentDisplay extends ANativelyMirrored implements IMerlinDisplay, IDisplayable
{
	private static final long serialVersionUID = 2854184482722444176L;

	/**
	 * Method index passed to the native side by setVisible.
	 */
	private final static int METHOD_SET_VISIBLE = 0;

	private boolean d_visible = true;

	protected abstract Point3d getLocation();
	protected abstract boolean isTestAgent();
	protected abstract Point3f getColor();
	protected abstract Point3f getGroupColor();
	protected abstract Point3f getGroupTemplateColor();
	protected abstract Point3f getBehaviorColor();
	protected abstract OccProfile getProfile();
	protected abstract long getProfileSeed();
	protected abstract long getOrientSeed();
	protected abstract AgentDisplayType getDisplayType();

	/**
	 * Returns the abstract base rather than the runtime class, so every subclass resolves to the
	 * same class.
	 */
	public Class<?> resolveNativeClass()
	{
		return AAgentDisplay.class;
	}

	@Override
	public IDisplayable[] getDisplayObjs()
	{
		return new IDisplayable[] { this };
	}

	private static void writef(INativeStream writer, Tuple3d t)
	{
		// Doubles are narrowed to float and written as one array in x, y, z order.
		writer.writeFloats(new float[] { (float)t.x, (float)t.y, (float)t.z });
	}

	private static IAvatar getHumanAvatar(OccProfile profile, long profileSeed)
	{
		// The orientation seed is fixed at 0 here, unlike sampleValue, which passes the agent's
		// orient seed.
		return (profile != null
			? profile.toOccValue(OccProfile.PROP_OCCMODEL, profileSeed, 0L)
			: null);
	}
	
	private static IAvatar getVehicleAvatar(VehicleShape vehicleShape)
	{
		return (vehicleShape != VehicleShape.NONE
			? vehicleShape.getProperty(VehicleShape.PROP_MODEL)
			: null);
	}

	/**
	 * Returns the shape and whether the agent stands. With realistic set, a human with a resource
	 * avatar gets a standing RealisticShape shifted by the vehicle's occupant offset; failing
	 * that, a vehicle avatar gives a lying RealisticShape, other vehicles give (null, false), and
	 * with no vehicle it is (null, human). Without realistic, a null vehicle gives a standing
	 * cylinder, and otherwise a lying polygon of the vehicle body.
	 */
	private static Pair<OccTracker.ITrackerShape, Boolean> getDisplayShape(OccProfile profile, long profileSeed, long orientSeed,
		AgentDisplayType dtype, VehicleShape vehShape, boolean realistic)
	{
		final boolean human = dtype == AgentDisplayType.HUMAN;
		if (realistic)
		{
			if (human)
			{
				final IAvatar havatar = getHumanAvatar(profile, profileSeed);
				if (havatar instanceof ResourceAvatar)
				{
					Point3d offset = GeomConstants.PNT3D_ORIGIN;
					if (vehShape != null)
					{
						offset = ((UnitPoint3D)vehShape.getProperty(VehicleShape.PROP_OCCAVATAR_OFFSET)).getPoint3dValue(
							Geometry.LENGTH_UNIT);
					}

					return new Pair<>(new OccTracker.RealisticShape(((ResourceAvatar)havatar).path, offset, true), true);
				}
			}
			if (vehShape != null)
			{
				final IAvatar vavatar = getVehicleAvatar(vehShape);
				if (vavatar instanceof ResourceAvatar)
				{
					return new Pair<>(new OccTracker.RealisticShape(((ResourceAvatar)vavatar).path, GeomConstants.PNT3D_ORIGIN, false), false);
				}
				else return new Pair<>(null, false);
			}
			return new Pair<OccTracker.ITrackerShape, Boolean>(null, human);
		}
		else if (vehShape == null)
		{
			final UnitDouble diam, height;
			// With no profile the cylinder collapses to zero diameter and height.
			if (profile == null) diam = height = new UnitDouble(0.0, SI.METER);
			else
			{
				diam = profile.toOccValue(OccProfile.PROP_DIAMETER, profileSeed, orientSeed);
				height = profile.toOccValue(OccProfile.PROP_HEIGHT, profileSeed, orientSeed);
			}
			final Unit lu = Geometry.LENGTH_UNIT;
			// The radius is half the sampled diameter, so a 0.5 m diameter becomes a radius of
			// 0.25 m, expressed in LENGTH_UNIT.
			return new Pair<>(new OccTracker.CylShape(diam.get(lu) * 0.5, height.get(lu)), true);
		}
		else
		{
			final double height = ((UnitDouble)vehShape.getProperty(VehicleShape.PROP_HEIGHT)).get(Geometry.LENGTH_UNIT);
			return new Pair<>(new OccTracker.PolyShape(height, vehShape.getBodyPoints()), false);
		}
	}

	private static void writef(INativeStream writer, Quat4d q)
	{
		// Written w first, then x, y, z, one float at a time.
		writer.writeFloat((float)q.w);
		writer.writeFloat((float)q.x);
		writer.writeFloat((float)q.y);
		writer.writeFloat((float)q.z);
	}

	/**
	 * Fixed rotation from the occupant rotation reference to the profile's initial-orientation
	 * reference, computed once for all agents.
	 */
	private static final Quat4d s_occOrientToInitOrient = Util3D.shortestArc(
		OccVisWriter.OCC_ROT_REF, OccProfile.INIT_ORIENT_REF, GeomConstants.VEC3D_ZPOS, 1e-9);

	/**
	 * Samples a profile property with both of this agent's seeds, so the same agent samples the
	 * same values each time it is written.
	 */
	private <SampleT, DistT> SampleT sampleValue(OccProfile profile, IProfilePropDist<SampleT, DistT> prop)
	{
		return profile.toOccValue(prop, getProfileSeed(), getOrientSeed());
	}

	public void writeNativeData(INativeStream writer)
	{
		writer.writeInt(getKey());
		writer.writeBooleans(new boolean[] { d_visible });

		final long seed = getProfileSeed(), orientSeed = getOrientSeed();
		writer.writeLong(seed);
		writer.writeBoolean(isTestAgent());

		final AgentDisplayType dtype = getDisplayType();
		final OccProfile profile = getProfile();
		final OccProfile parentProfile =
			(profile != null ? profile.getProfParent() : profile);

		// Sampled initial heading in ANGLE_UNIT; 0 when there is no profile.
		final double angle = (profile != null
			? sampleValue(profile, OccProfile.PROP_INIT_ORIENT).getValue(Geometry.ANGLE_UNIT)
			: 0.0);

		// compute initial orient / occupant orient rotation
		final Quat4d initOrientToWorld = Util3D.toQuat(0, 0, 1, angle);
		// With a zero angle the z-axis rotation is the identity, so the orientation is just the
		// fixed reference rotation.
		final Quat4d orient = Util3D.concatenate(s_occOrientToInitOrient, initOrientToWorld);

		final Point3d loc = getLocation();
		writef(writer, loc);
		writef(writer, orient);

		// With no profile, NONE is used, so the vehicle avatar lookup below yields null.
		final VehicleShape vehicleShape = (profile != null ? profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE) : VehicleShape.NONE);

		// NB getDisplayShape() returns a Pair with a boolean that indicates whether the agent should be
		// standing (true) or laying down
		final Pair<OccTracker.ITrackerShape, Boolean> rshape = getDisplayShape(profile, seed, orientSeed, dtype, vehicleShape, true);
		final Pair<OccTracker.ITrackerShape, Boolean> cshape = getDisplayShape(profile, seed, orientSeed, dtype, vehicleShape, false);
		// Only the realistic shape may be null; both non-realistic branches build a shape.
		assert cshape.v1 != null;

		// Vehicles are always written as not standing; other types take the flag from the
		// realistic pair.
		writer.writeBoolean(dtype == AgentDisplayType.VEHICLE ? false : rshape.v2);

		try
		{
			// On IOException the assert fails when assertions are enabled; otherwise the trace is
			// printed and writing goes on with the rest of the record.
			OccVisWriter.writeShape(writer, cshape.v1);
		}
		catch (IOException e)
		{
			assert false;
			e.printStackTrace();
		}
		// The presence flag comes before the optional shape so a reader knows whether a shape
		// follows.
		writer.writeBoolean(rshape.v1 != null);
		if (rshape.v1 != null)
		{
			try
			{
				OccVisWriter.writeShape(writer, rshape.v1);
			}
			catch (IOException e)
			{
				assert false;
				e.printStackTrace();
			}
		}

		// This counts any human avatar, not only a ResourceAvatar, so it can differ from what
		// getDisplayShape chose.
		final boolean hasRealHumanAvatar = getHumanAvatar(profile, seed) != null;
		final boolean hasRealVehicleAvatar = getVehicleAvatar(vehicleShape) != null;
		final int visFlags = OccVisWriter.getVisFlags(dtype == AgentDisplayType.HUMAN,
			hasRealHumanAvatar, hasRealVehicleAvatar);

		writer.writeInt(visFlags);
		final Point3f c3f = getColor();
		writer.writeFloats(new float[] { c3f.x, c3f.y, c3f.z });
		// A null color falls back to the agent's own color, so exactly five triples are always
		// written.
		final Consumer<Point3f> writeColor = color ->
		{
			if (color != null)
			{
				writer.writeFloats(new float[]
	      {
		      color.x, color.y, color.z
	      });
			}
			else
			{
				writer.writeFloats(new float[]
	      {
		      c3f.x, c3f.y, c3f.z
	      });
			}
		};

		writeColor.accept(getGroupColor());
		writeColor.accept(getGroupTemplateColor());
		writeColor.accept(getBehaviorColor());
		writeColor.accept(parentProfile != null ? parentProfile.getProperty(OccProfile.PROP_COLOR) : null);

		// Standing agents play the vehicle's tags if it has any; otherwise the profile's sampled
		// idle animations, or the default upright tags when there is no profile. Lying agents play
		// none.
		final Supplier<Set<String>> getTags = () ->
		{
			// indicate whether or not to play animation tags
			if (rshape.v2)
			{
				// first see if vehicle shape has tags
				if (vehicleShape != VehicleShape.NONE)
				{
					Set<String> vehicleAnimTags = vehicleShape.getProperty(VehicleShape.PROP_ANIM_TAGS);
					if (!vehicleAnimTags.isEmpty()) return vehicleAnimTags;
				}

				// default to standing tag
				return profile != null
					? ((Set<String>)sampleValue(profile, OccProfile.PROP_ANIMS_IDLE))
					: CommonAnimTags.DEFAULT_UPRIGHT.tags;
			}
			else return CommonAnimTags.NO_ANIMATION.tags;
		};

		final Set<String> at = getTags.get();
		// The count is written before the strings so the reader knows how many follow.
		writer.writeInt(at.size());
		at.stream().forEach(s -> writer.writeString(s));
	}

	@Override
	@Deprecated
	public void setSelected(boolean selected)
	{
		assert false;
	}

	@Override
	public void setVisible(boolean visible)
	{
		// Only a real change reaches the native side; the flag is also written by writeNativeData.
		if (d_visible != visible)
		{
			d_visible = visible;
			Native.manager.execMethod(AAgentDisplay.class, this, METHOD_SET_VISIBLE, new Object[] { visible });
		}
	}

	@Override
	public void update()
	{
		// Marks the native copy dirty so writeNativeData runs again for it.
		markNativeDirty();
	}
}

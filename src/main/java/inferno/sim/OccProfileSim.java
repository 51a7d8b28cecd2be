package inferno.sim;

import common.data.EscalatorPreference;

import inferno.data2.ANode;
import inferno.data2.AttractorSim;
import inferno.data2.Occupant;
import inferno.data2.SpeedInSmokeSim;
import inferno.data2.Tag;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Predicate;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.Urn;

/**
 * An occupant profile as the simulator uses it: the distributions of the occupants' properties
 * (speed, size, ...). Applying a profile to an occupant draws its values ({@link #applyToOcc}).
 * <p>
 * The profile's properties are {@link IOccProp}s, keyed like the model's profile properties
 * ({@link #PROFILE_PROPS_MAP}); each knows how to put its value on an occupant. The values an
 * occupant drew are kept on it under the OCC_ properties (or in its fields, for the few the
 * steering reads every step).
 */
public class OccProfileSim implements Serializable {
	private static final long serialVersionUID = 1L;

	@SuppressWarnings("rawtypes")
	public static final Unit SPEED_UNIT = SI.METER.divide(SI.SECOND);
	@SuppressWarnings("rawtypes")
	public static final Unit LENGTH_UNIT = SI.METER;
	@SuppressWarnings("rawtypes")
	public static final Unit TIME_UNIT = SI.SECOND;
	@SuppressWarnings("rawtypes")
	public static final Unit ANGLE_UNIT = SI.RADIAN;

	/**
	 * Puts a profile value on an occupant.
	 */
	@FunctionalInterface
	public interface IApplyToOcc<T> extends Serializable {
		/**
		 * @param rand random source, reseeded from seed for each property
		 * @param prop the property applied
		 * @param val the profile's value of the property
		 * @param seed the occupant's seed for the draw
		 */
		public void apply(Random rand, IOccProp<T> prop, T val, Occupant occ, long seed, KB kb);
	}

	/**
	 * A profile property that is put on each occupant of the profile. As a predicate it accepts
	 * only itself, so it can be given where a filter of properties is expected.
	 */
	public static class IOccProp<T> extends IPropertySet.Prop<T> implements Predicate<IOccProp<?>> {
		private static final long serialVersionUID = 1L;

		public final IApplyToOcc<T> applyToOcc;
		private final boolean d_canApply;

		public IOccProp(Object key, T defVal, boolean canApply, IApplyToOcc<T> applyToOcc) {
			super(key, defVal);
			this.applyToOcc = applyToOcc;
			d_canApply = canApply;
		}

		/**
		 * @return whether the property may be changed on an occupant during the simulation.
		 */
		public boolean canApply() {
			return d_canApply;
		}

		@Override
		public boolean test(IOccProp<?> prop) {
			return prop == this;
		}

		/**
		 * Puts the value on the occupant, with draws seeded from the occupant's seed and the
		 * property.
		 */
		public void apply(Random rand, T val, Occupant occ, long seed, KB kb) {
			applyToOcc.apply(rand, this, val, occ, seed, kb);
		}
	}

	/**
	 * A function of the occupant's speed (e.g. on stairs) given from its level fundamental
	 * diagram.
	 */
	public interface IProfileFunction extends Serializable {
		/**
		 * @param levelFundamental the occupant's fundamental diagram on level ground
		 */
		public DoubleUnaryOperator get(DoubleUnaryOperator levelFundamental);
	}

	/** Uses the level fundamental diagram as it is. */
	public static final class FromLevelFundamental implements IProfileFunction {
		private static final long serialVersionUID = 1L;
		public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();

		private FromLevelFundamental() {
		}

		private Object readResolve() {
			return INSTANCE;
		}

		@Override
		public DoubleUnaryOperator get(DoubleUnaryOperator levelFundamental) {
			return levelFundamental;
		}
	}

	/** A function of its own. */
	public static final class ConstProfileFunction implements IProfileFunction {
		private static final long serialVersionUID = 1L;
		public final DoubleUnaryOperator function;

		public ConstProfileFunction(DoubleUnaryOperator function) {
			this.function = function;
		}

		@Override
		public DoubleUnaryOperator get(DoubleUnaryOperator levelFundamental) {
			return function;
		}
	}

	public enum SpacingType {
		COMFORT_DIST, DENSITY, AREA;
	}

	/**
	 * How closely occupants stand in queues: a comfort distance (m), a density (pers/m²) or an
	 * area per person (m²/pers).
	 */
	public static class Spacing implements Serializable {
		private static final long serialVersionUID = 1L;
		public final SpacingType type;
		public final ICurve val;

		public Spacing(SpacingType type, ICurve val) {
			this.type = type;
			this.val = val;
		}

		/**
		 * @return the distance kept between bodies, m, for an occupant of the given radius.
		 */
		public double getComfortDist(Random rand, double radius) {
			double v = val.getValue(rand).getValueNoUnit();
			switch (type) {
			case DENSITY:
				return comfortFromArea(v > 0 ? 1.0 / v : Double.POSITIVE_INFINITY, radius);
			case AREA:
				return comfortFromArea(v, radius);
			case COMFORT_DIST:
			default:
				return v;
			}
		}

		private static double comfortFromArea(double area, double radius) {
			// Square packing: each occupant holds a square of side 2r + d.
			if (Double.isInfinite(area))
				return 0;
			return Math.max(0, Math.sqrt(area) - 2 * radius);
		}
	}

	/**
	 * The components an occupant may not use: the given nodes (reject) or all but the given
	 * nodes (accept).
	 */
	public static class CompRestrictions implements Serializable {
		private static final long serialVersionUID = 1L;
		public static final CompRestrictions NONE = new CompRestrictions(Collections.emptySet(), true, false);

		public final Set<ANode> nodes;
		public final boolean reject;
		/** Whether elevators may be used only when the behavior asks for them. */
		public final boolean elevatorsFromBehavior;

		public CompRestrictions(Set<ANode> nodes, boolean reject, boolean elevatorsFromBehavior) {
			this.nodes = Collections.unmodifiableSet(new LinkedIdentityHashSet<>(nodes));
			this.reject = reject;
			this.elevatorsFromBehavior = elevatorsFromBehavior;
		}

		/**
		 * @return whether the node may be used.
		 */
		public boolean allows(ANode node) {
			if (node == null)
				return true;
			return reject ? !nodes.contains(node) : nodes.contains(node);
		}
	}

	/**
	 * Makes occupant bodies.
	 */
	public interface IShapeGen extends Serializable {
		/** Draws a body. */
		public Occupant.IBodyShape generate(Random rand);

		/**
		 * Passes every width a body may have (geom: the width the geometry is built for, else the
		 * width used for collisions).
		 */
		public void getAllWidths(boolean geom, DoubleConsumer widths);

		/** @return {min, max} of the widths a body may have. */
		public double[] getWidthRange(boolean geom);
	}

	/** An upright cylinder: a person. */
	public static class CylShape implements Occupant.IBodyShape {
		private static final long serialVersionUID = 1L;
		public final double width, height;

		public CylShape(double width, double height) {
			this.width = width;
			this.height = height;
		}

		@Override
		public double getHeight() {
			return height;
		}

		@Override
		public double getWidth() {
			return width;
		}

		@Override
		public double getEnclosingRadius() {
			return 0.5 * width;
		}
	}

	/** Cylinder bodies with widths and heights drawn from curves. */
	public static class CylShapeGen implements IShapeGen {
		private static final long serialVersionUID = 1L;
		public final ICurve shoulderWidth;
		public final UnitDouble geomShoulderWidth;
		public final ICurve height;

		public CylShapeGen(ICurve shoulderWidth, UnitDouble geomShoulderWidth, ICurve height) {
			this.shoulderWidth = shoulderWidth;
			this.geomShoulderWidth = geomShoulderWidth;
			this.height = height;
		}

		@Override
		public Occupant.IBodyShape generate(Random rand) {
			double w = shoulderWidth != null ? shoulderWidth.getValue(rand).get(LENGTH_UNIT) : 0.4572;
			double h = height != null ? height.getValue(rand).get(LENGTH_UNIT) : 1.83;
			return new CylShape(w, h);
		}

		@Override
		public void getAllWidths(boolean geom, DoubleConsumer widths) {
			if (geom && geomShoulderWidth != null) {
				widths.accept(geomShoulderWidth.get(LENGTH_UNIT));
			} else if (shoulderWidth != null) {
				widths.accept(shoulderWidth.getMin().get(LENGTH_UNIT));
				widths.accept(shoulderWidth.getMax().get(LENGTH_UNIT));
			}
		}

		@Override
		public double[] getWidthRange(boolean geom) {
			if (geom && geomShoulderWidth != null) {
				double w = geomShoulderWidth.get(LENGTH_UNIT);
				return new double[] { w, w };
			}
			if (shoulderWidth == null)
				return new double[] { 0.4572, 0.4572 };
			return new double[] { shoulderWidth.getMin().get(LENGTH_UNIT), shoulderWidth.getMax().get(LENGTH_UNIT) };
		}
	}

	/** A vehicle: a polygon body. */
	public static class PolyShape implements Occupant.IBodyShape {
		private static final long serialVersionUID = 1L;
		public final VehicleBody body;

		public PolyShape(VehicleBody body) {
			this.body = body;
		}

		@Override
		public double getHeight() {
			return body.height;
		}

		@Override
		public double getWidth() {
			return 2 * body.getRadius();
		}

		@Override
		public double getEnclosingRadius() {
			return body.getRadius();
		}
	}

	/** Bodies of one vehicle shape. */
	public static class PolyShapeGen implements IShapeGen {
		private static final long serialVersionUID = 1L;
		public final VehicleBody shape;

		public PolyShapeGen(VehicleBody shape) {
			this.shape = shape;
		}

		@Override
		public Occupant.IBodyShape generate(Random rand) {
			return new PolyShape(shape);
		}

		@Override
		public void getAllWidths(boolean geom, DoubleConsumer widths) {
			widths.accept(2 * shape.getRadius());
		}

		@Override
		public double[] getWidthRange(boolean geom) {
			double w = 2 * shape.getRadius();
			return new double[] { w, w };
		}
	}

	// ---------------------------------------------------------------- values kept on occupants

	public static final IPropertySet.Prop<Double> OCC_ACCEL_TIME = occVal("AccelTime", 1.1);
	public static final IPropertySet.Prop<DoubleUnaryOperator> OCC_FUNDAMENTAL = occVal("Fundamental", null);
	public static final IPropertySet.Prop<DoubleUnaryOperator> OCC_STAIR_SPEED_UP = occVal("StairSpeedUp", null);
	public static final IPropertySet.Prop<DoubleUnaryOperator> OCC_STAIR_SPEED_DOWN = occVal("StairSpeedDown", null);
	public static final IPropertySet.Prop<DoubleUnaryOperator> OCC_RAMP_SPEED_UP = occVal("RampSpeedUp", null);
	public static final IPropertySet.Prop<DoubleUnaryOperator> OCC_RAMP_SPEED_DOWN = occVal("RampSpeedDown", null);
	public static final IPropertySet.Prop<IProfileFunction> OCC_STAIR_FUNDAMENTAL_UP = occVal("StairFundUp", FromLevelFundamental.INSTANCE);
	public static final IPropertySet.Prop<IProfileFunction> OCC_STAIR_FUNDAMENTAL_DOWN = occVal("StairFundDown", FromLevelFundamental.INSTANCE);
	public static final IPropertySet.Prop<IProfileFunction> OCC_RAMP_FUNDAMENTAL_UP = occVal("RampFundUp", FromLevelFundamental.INSTANCE);
	public static final IPropertySet.Prop<IProfileFunction> OCC_RAMP_FUNDAMENTAL_DOWN = occVal("RampFundDown", FromLevelFundamental.INSTANCE);
	public static final IPropertySet.Prop<SpeedInSmokeSim> OCC_SPEED_IN_SMOKE = occVal("SpeedInSmoke", null);
	public static final IPropertySet.Prop<Double> OCC_MIN_SQUEEZE_FACTOR = occVal("MinSqueeze", 0.7);
	public static final IPropertySet.Prop<Point3f> OCC_COLOR = occVal("Color", new Point3f(0.2f, 0.4f, 1f));
	public static final IPropertySet.Prop<String> OCC_MODEL = occVal("Model", null);
	public static final IPropertySet.Prop<Integer> OCC_PRIORITY = occVal("Priority", 0);
	public static final IPropertySet.Prop<Double> OCC_PERSIST_TIME = occVal("PersistTime", 1.0);
	public static final IPropertySet.Prop<Double> OCC_COLLISION_RESPONSE_TIME = occVal("CollisionResponse", 1.5);
	public static final IPropertySet.Prop<Double> OCC_COMFORT_DIST = occVal("ComfortDist", 0.08);
	public static final IPropertySet.Prop<Double> OCC_QUEUE_SPACING = occVal("QueueSpacing", 0.08);
	public static final IPropertySet.Prop<Double> OCC_SOCIAL_DIST = occVal("SocialDist", 0.0);
	public static final IPropertySet.Prop<Predicate<Occupant>> OCC_SOCIAL_DIST_FILTER = occVal("SocialDistFilter", null);
	public static final IPropertySet.Prop<Double> OCC_SLOW_FACTOR = occVal("SlowFactor", 0.1);
	public static final IPropertySet.Prop<Double> OCC_HEIGHT = occVal("Height", 1.83);
	public static final IPropertySet.Prop<Double> OCC_BOUNDARY_LAYER = occVal("BoundaryLayer", 0.0);
	public static final IPropertySet.Prop<Boolean> OCC_ASSIST = occVal("Assist", false);
	public static final IPropertySet.Prop<Boolean> OCC_CAN_USE_STAIRS = occVal("CanUseStairs", true);
	public static final IPropertySet.Prop<Boolean> OCC_OBEY_ONEWAY_DOORS = occVal("ObeyOneway", true);
	public static final IPropertySet.Prop<Boolean> OCC_WALK_ON_ESCALATORS = occVal("WalkOnEscalators", false);
	public static final IPropertySet.Prop<EscalatorPreference> OCC_ESCALATOR_PREF = occVal("EscalatorPref", null);
	public static final IPropertySet.Prop<Double> OCC_LOCAL_QUEUE_TIME_FACTOR = occVal("LocalQueueTimeFactor", 1.0);
	public static final IPropertySet.Prop<Double> OCC_LOCAL_TRAVEL_TIME_FACTOR = occVal("LocalTravelTimeFactor", 1.0);
	public static final IPropertySet.Prop<Double> OCC_TAIL_TIME_FACTOR = occVal("TailTimeFactor", 1.0);
	public static final IPropertySet.Prop<Double> OCC_CURR_DOOR_PREF = occVal("CurrDoorPref", 0.0);
	public static final IPropertySet.Prop<Double> OCC_CURRENT_ROOM_DIST_PENALTY = occVal("CurrentRoomDistPenalty", 0.0);
	public static final IPropertySet.Prop<Boolean> OCC_PRINT_EXTRA_OUTPUT = occVal("PrintExtraOutput", false);
	public static final IPropertySet.Prop<Boolean> OCC_REQUIRES_ASSISTANCE = occVal("RequiresAssistance", false);
	public static final IPropertySet.Prop<CompRestrictions> OCC_RESTRICTED_COMPONENTS = occVal("RestrictedComps", CompRestrictions.NONE);
	public static final IPropertySet.Prop<Double> OCC_ELEVATOR_WAIT_TIME = occVal("ElevatorWaitTime", Double.POSITIVE_INFINITY);
	public static final IPropertySet.Prop<Double> OCC_ATTR_SUSC_SEEK = occVal("AttrSuscSeek", 1.0);
	public static final IPropertySet.Prop<Double> OCC_ATTR_SUSC_IDLE = occVal("AttrSuscIdle", 1.0);
	public static final IPropertySet.Prop<Predicate<AttractorSim>> OCC_ATTR_RESTRICTIONS = occVal("AttrRestrictions", null);
	public static final IPropertySet.Prop<Set<String>> OCC_ANIMS_MOVING = occVal("AnimsMoving", Collections.emptySet());
	public static final IPropertySet.Prop<Set<String>> OCC_ANIMS_IDLE = occVal("AnimsIdle", Collections.emptySet());

	private static <V> IPropertySet.Prop<V> occVal(String name, V defVal) {
		return new IPropertySet.Prop<>("OccVal." + name, defVal);
	}

	// ---------------------------------------------------------------- profile properties

	private static final List<IPropertySet.Prop<?>> s_allProps = new ArrayList<>();
	private static final List<IOccProp<?>> s_occProps = new ArrayList<>();

	private static <T> IPropertySet.Prop<T> prop(String key, T defVal) {
		IPropertySet.Prop<T> p = new IPropertySet.Prop<>(key, defVal);
		s_allProps.add(p);
		return p;
	}

	private static <T> IOccProp<T> occProp(String key, T defVal, boolean canApply, IApplyToOcc<T> apply) {
		IOccProp<T> p = new IOccProp<>(key, defVal, canApply, apply);
		s_allProps.add(p);
		s_occProps.add(p);
		return p;
	}

	/** A property whose distributed value is drawn and kept on the occupant. */
	private static <V> IOccProp<IDistributedVal<V>> drawnProp(String key, IDistributedVal<V> defVal,
			IPropertySet.Prop<V> occVal) {
		return occProp(key, defVal, true, (rand, prop, val, occ, seed, kb) -> {
			if (val == null)
				return;
			occ.set(occVal, val.getValue(seeded(rand, prop, seed)));
		});
	}

	/** A property whose curve value is drawn and kept on the occupant in the given unit. */
	@SuppressWarnings("rawtypes")
	private static IOccProp<ICurve> curveProp(String key, double defVal, Unit unit, IPropertySet.Prop<Double> occVal) {
		return occProp(key, constCurve(defVal, unit), true, (rand, prop, val, occ, seed, kb) -> {
			if (val == null)
				return;
			occ.set(occVal, val.getValue(seeded(rand, prop, seed)).get(unit));
		});
	}

	/** A property kept on the occupant as it is. */
	private static <V> IOccProp<V> keptProp(String key, V defVal, IPropertySet.Prop<V> occVal) {
		return occProp(key, defVal, true, (rand, prop, val, occ, seed, kb) -> occ.set(occVal, val));
	}

	/**
	 * @return the random source reseeded for one property of one occupant, so each property's
	 *         draw depends only on the occupant's seed.
	 */
	public static Random seeded(Random rand, IPropertySet.Prop<?> prop, long seed) {
		if (rand == null)
			rand = new Random();
		long z = seed ^ (0x9e3779b97f4a7c15L * (prop.key.hashCode() + 0x632be5abL));
		z = (z ^ (z >>> 30)) * 0xbf58476d1ce4e5b9L;
		z = (z ^ (z >>> 27)) * 0x94d049bb133111ebL;
		rand.setSeed(z ^ (z >>> 31));
		return rand;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static ICurve constCurve(double val, Unit unit) {
		return new ConstantCurve(new UnitDouble(val, unit));
	}

	public static final IPropertySet.Prop<String> PROP_NAME = prop("OccProfile.NAME", "");
	public static final IPropertySet.Prop<String> PROP_DESC = prop("OccProfile.DESC", "");
	/** Time between the occupant's decisions (steering updates), s. */
	public static final IOccProp<Float> PROP_REAC_TIME = occProp("OccProfile.REAC_TIME", 0.33f, true,
			(rand, prop, val, occ, seed, kb) -> occ.reacTime = val != null ? val : 0.33f);

	public static final IOccProp<ICurve> PROP_MAXVEL = occProp("OccProfile.MAXVEL", constCurve(1.19, SPEED_UNIT), true,
			(rand, prop, val, occ, seed, kb) -> {
				if (val != null)
					occ.maxVel = Math.max(0, val.getValue(seeded(rand, prop, seed)).get(SPEED_UNIT));
			});
	public static final IOccProp<DoubleUnaryOperator> PROP_FUNDAMENTAL = keptProp("OccProfile.FUNDAMENTAL", null, OCC_FUNDAMENTAL);
	public static final IOccProp<DoubleUnaryOperator> PROP_STAIR_SPEED_UP = keptProp("OccProfile.SPEED_STAIR_UP", null, OCC_STAIR_SPEED_UP);
	public static final IOccProp<DoubleUnaryOperator> PROP_STAIR_SPEED_DOWN = keptProp("OccProfile.SPEED_STAIR_DOWN", null, OCC_STAIR_SPEED_DOWN);
	public static final IOccProp<DoubleUnaryOperator> PROP_RAMP_SPEED_UP = keptProp("OccProfile.SPEED_RAMP_UP", null, OCC_RAMP_SPEED_UP);
	public static final IOccProp<DoubleUnaryOperator> PROP_RAMP_SPEED_DOWN = keptProp("OccProfile.SPEED_RAMP_DOWN", null, OCC_RAMP_SPEED_DOWN);
	public static final IOccProp<IProfileFunction> PROP_STAIR_FUNDAMENTAL_UP = keptProp("OccProfile.FUNDAMENTAL_STAIR_UP",
			FromLevelFundamental.INSTANCE, OCC_STAIR_FUNDAMENTAL_UP);
	public static final IOccProp<IProfileFunction> PROP_STAIR_FUNDAMENTAL_DOWN = keptProp("OccProfile.FUNDAMENTAL_STAIR_DOWN",
			FromLevelFundamental.INSTANCE, OCC_STAIR_FUNDAMENTAL_DOWN);
	public static final IOccProp<IProfileFunction> PROP_RAMP_FUNDAMENTAL_UP = keptProp("OccProfile.FUNDAMENTAL_RAMP_UP",
			FromLevelFundamental.INSTANCE, OCC_RAMP_FUNDAMENTAL_UP);
	public static final IOccProp<IProfileFunction> PROP_RAMP_FUNDAMENTAL_DOWN = keptProp("OccProfile.FUNDAMENTAL_RAMP_DOWN",
			FromLevelFundamental.INSTANCE, OCC_RAMP_FUNDAMENTAL_DOWN);
	public static final IOccProp<SpeedInSmokeSim> PROP_SPEED_IN_SMOKE = keptProp("speedInSmoke", null, OCC_SPEED_IN_SMOKE);
	public static final IOccProp<ICurve> PROP_ACCEL_TIME = curveProp("OccProfile.ACCEL_TIME", 1.1, TIME_UNIT, OCC_ACCEL_TIME);
	public static final IOccProp<ICurve> PROP_MIN_SQUEEZE_FACTOR = curveProp("OccProfile.MIN_SQUEEZE_FACTOR", 0.7, Unit.ONE,
			OCC_MIN_SQUEEZE_FACTOR);
	public static final IOccProp<Point3f> PROP_COLOR = keptProp("OccProfile.COLOR", new Point3f(0.2f, 0.4f, 1f), OCC_COLOR);
	public static final IOccProp<IDistributedVal<String>> PROP_OCCMODEL = drawnProp("OccProfile.OCCMODEL", null, OCC_MODEL);
	public static final IOccProp<IDistributedVal<Integer>> PROP_PRIORITY_LEVEL = drawnProp("OccProfile.PRIORITY_LEVEL",
			new Urn<>(Collections.singleton(0)), OCC_PRIORITY);
	public static final IOccProp<ICurve> PROP_PERSIST_TIME = curveProp("OccProfile.PERSIST_TIME", 1.0, TIME_UNIT, OCC_PERSIST_TIME);
	public static final IOccProp<ICurve> PROP_COLLISION_RESPONSE_TIME = curveProp("OccProfile.COLLISION_RESPONSE_TIME", 1.5,
			TIME_UNIT, OCC_COLLISION_RESPONSE_TIME);
	public static final IOccProp<ICurve> PROP_COMFORT_DIST = curveProp("OccProfile.COMFORT_DIST", 0.08, LENGTH_UNIT, OCC_COMFORT_DIST);
	public static final IOccProp<Spacing> PROP_SPACING = occProp("OccProfile.PROP_SPACING", null, true,
			(rand, prop, val, occ, seed, kb) -> {
				if (val == null)
					return;
				double radius = occ.bodyShape != null ? occ.bodyShape.getEnclosingRadius() : 0.2286;
				occ.set(OCC_QUEUE_SPACING, val.getComfortDist(seeded(rand, prop, seed), radius));
			});
	public static final IOccProp<ICurve> PROP_SOCIAL_DIST = curveProp("OccProfile.PROP_SOCIAL_DIST", 0.0, LENGTH_UNIT, OCC_SOCIAL_DIST);
	public static final IOccProp<Predicate<Occupant>> PROP_SOCIAL_DIST_FILTER = keptProp("OccProfile.PROP_SOCIAL_DIST_FILTER", null,
			OCC_SOCIAL_DIST_FILTER);
	public static final IOccProp<ICurve> PROP_SLOW_FACTOR = curveProp("OccProfile.SLOW_FACTOR", 0.1, Unit.ONE, OCC_SLOW_FACTOR);
	public static final IOccProp<ICurve> PROP_HEIGHT = curveProp("OccProfile.HEIGHT", 1.83, LENGTH_UNIT, OCC_HEIGHT);
	public static final IOccProp<ICurve> PROP_BOUNDARY_LAYER = curveProp("OccProfile.BOUNDARY_LAYER", 0.0, LENGTH_UNIT,
			OCC_BOUNDARY_LAYER);
	public static final IOccProp<IDistributedVal<Boolean>> PROP_ASSIST = drawnProp("OccProfile.ASSIST", null, OCC_ASSIST);
	public static final IOccProp<IDistributedVal<Boolean>> PROP_CAN_USE_STAIRS = drawnProp("OccProfile.CAN_USE_STAIRS", null,
			OCC_CAN_USE_STAIRS);
	public static final IOccProp<IDistributedVal<Boolean>> PROP_OBEY_ONEWAY_DOORS = drawnProp("OccProfile.OBEY_ONEWAY_DOORS", null,
			OCC_OBEY_ONEWAY_DOORS);
	public static final IOccProp<IDistributedVal<Boolean>> PROP_WALK_ON_ESCALATORS = drawnProp("OccProfile.WALK_ON_ESCALATORS", null,
			OCC_WALK_ON_ESCALATORS);
	public static final IOccProp<IDistributedVal<EscalatorPreference>> PROP_ESCALATOR_PREF = drawnProp("OccProfile.ESCALATOR_PREF",
			null, OCC_ESCALATOR_PREF);
	public static final IOccProp<ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = curveProp("OccProfile.LOCAL_QUEUE_TIME_FACTOR", 1.0, Unit.ONE,
			OCC_LOCAL_QUEUE_TIME_FACTOR);
	public static final IOccProp<ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = curveProp("OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 1.0,
			Unit.ONE, OCC_LOCAL_TRAVEL_TIME_FACTOR);
	public static final IOccProp<ICurve> PROP_TAIL_TIME_FACTOR = curveProp("OccProfile.TAIL_TIME_FACTOR", 1.0, Unit.ONE,
			OCC_TAIL_TIME_FACTOR);
	public static final IOccProp<ICurve> PROP_CURR_DOOR_PREF = curveProp("OccProfile.CURR_DOOR_PREF", 0.0, Unit.ONE,
			OCC_CURR_DOOR_PREF);
	public static final IOccProp<ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = curveProp("OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 0.0,
			LENGTH_UNIT, OCC_CURRENT_ROOM_DIST_PENALTY);
	public static final IOccProp<IDistributedVal<Boolean>> PROP_PRINT_EXTRA_OUTPUT = drawnProp("OccProfile.PRINT_EXTRA_OUTPUT", null,
			OCC_PRINT_EXTRA_OUTPUT);
	public static final IOccProp<IDistributedVal<Boolean>> PROP_REQUIRES_ASSISTANCE = drawnProp("OccProfile.REQUIRES_ASSISTANCE",
			null, OCC_REQUIRES_ASSISTANCE);
	/** The body; changing it during the simulation is not supported. */
	public static final IOccProp<IShapeGen> PROP_SHAPE = occProp("OccProfile.SHAPE",
			new CylShapeGen(constCurve(0.4572, LENGTH_UNIT), null, constCurve(1.83, LENGTH_UNIT)), false,
			(rand, prop, val, occ, seed, kb) -> {
				if (val != null)
					occ.bodyShape = val.generate(seeded(rand, prop, seed));
			});
	/** The initial facing, an angle about +z from +x, radians. */
	public static final IOccProp<ICurve> PROP_INIT_ORIENT = occProp("OccProfile.INIT_ORIENT", constCurve(0.0, ANGLE_UNIT), true,
			(rand, prop, val, occ, seed, kb) -> {
				if (val == null)
					return;
				double a = val.getValue(seeded(rand, prop, seed)).get(ANGLE_UNIT);
				occ.orient = new Vector3d(Math.cos(a), Math.sin(a), 0);
			});
	public static final IOccProp<CompRestrictions> PROP_RESTRICTED_COMPONENTS = keptProp("OccProfile.RESTRICTED_COMPONENTS",
			CompRestrictions.NONE, OCC_RESTRICTED_COMPONENTS);
	public static final IOccProp<ICurve> PROP_ELEVATOR_WAIT_TIME = curveProp("OccProfile.ELEVATOR_WAIT_TIME",
			Double.POSITIVE_INFINITY, TIME_UNIT, OCC_ELEVATOR_WAIT_TIME);
	public static final IOccProp<ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK = curveProp("OccProfile.ATTRACTOR_SUSCEPTIBILITY", 1.0,
			Unit.ONE, OCC_ATTR_SUSC_SEEK);
	public static final IOccProp<ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE = curveProp("OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE",
			1.0, Unit.ONE, OCC_ATTR_SUSC_IDLE);
	public static final IOccProp<Predicate<AttractorSim>> PROP_ATTRACTOR_RESTRICTIONS = keptProp("OccProfile.ATTRACTOR_RESTRICTIONS",
			null, OCC_ATTR_RESTRICTIONS);
	public static final IOccProp<IDistributedVal<Set<String>>> PROP_ANIMS_MOVING = drawnProp("OccProfile.MOVE_ANIMS", null,
			OCC_ANIMS_MOVING);
	public static final IOccProp<IDistributedVal<Set<String>>> PROP_ANIMS_IDLE = drawnProp("OccProfile.IDLE_ANIMS", null,
			OCC_ANIMS_IDLE);
	/** The occupant's tags; applying them adds them to the occupant. */
	public static final IOccProp<IDistributedVal<Set<Tag>>> PROP_TAGS = occProp("OccProfile.TAGS", null, true,
			(rand, prop, val, occ, seed, kb) -> {
				if (val == null)
					return;
				Set<Tag> tags = val.getValue(seeded(rand, prop, seed));
				double t = kb != null ? kb.getCurrentSimTime() : 0;
				for (Tag tag : tags)
					occ.addTag(tag, t);
			});

	/**
	 * The profile properties by the keys of the model's profile properties.
	 */
	public static final Map<Object, IPropertySet.Prop<?>> PROFILE_PROPS_MAP;

	static {
		Map<Object, IPropertySet.Prop<?>> map = new LinkedHashMap<>();
		for (IPropertySet.Prop<?> p : s_allProps)
			map.put(p.key, p);
		// the model's tag property has a key of its own
		map.put("MerlinData.TAGS", PROP_TAGS);
		PROFILE_PROPS_MAP = Collections.unmodifiableMap(map);
	}

	/**
	 * @return every property put on occupants.
	 */
	public static List<IOccProp<?>> getOccProps() {
		return Collections.unmodifiableList(s_occProps);
	}

	private final PropertySet d_props = new PropertySet();

	public OccProfileSim() {
	}

	public <T> void setProperty(IPropertySet.Prop<T> prop, T val) {
		d_props.set(prop, val);
	}

	/**
	 * @return the profile's value of the property (its default if the profile has none).
	 */
	public <T> T getProp(IPropertySet.Prop<T> prop) {
		return d_props.get(prop);
	}

	public boolean isDefined(IPropertySet.Prop<?> prop) {
		return d_props.isDefined(prop);
	}

	public String getName() {
		return getProp(PROP_NAME);
	}

	/**
	 * Puts the profile's values of the properties the filter accepts on the occupant. Each draw
	 * is seeded from the given seed and the property.
	 */
	public void applyToOcc(Occupant occ, Random rand, long seed, Predicate<? super IOccProp<?>> filter, KB kb) {
		// the body first: the spacing may be converted from a density with its radius
		if (filter.test(PROP_SHAPE))
			applyOne(PROP_SHAPE, occ, rand, seed, kb);
		for (IOccProp<?> prop : s_occProps) {
			if (prop != PROP_SHAPE && filter.test(prop))
				applyOne(prop, occ, rand, seed, kb);
		}
	}

	private <T> void applyOne(IOccProp<T> prop, Occupant occ, Random rand, long seed, KB kb) {
		prop.applyToOcc.apply(rand, prop, getProp(prop), occ, seed, kb);
	}

	/**
	 * @return the body radius the profile's occupants may have at most.
	 */
	public double getMaxRadius() {
		IShapeGen gen = getProp(PROP_SHAPE);
		return gen != null ? 0.5 * gen.getWidthRange(false)[1] : 0.2286;
	}

	@Override
	public String toString() {
		return "OccProfileSim[" + getName() + "]";
	}
}

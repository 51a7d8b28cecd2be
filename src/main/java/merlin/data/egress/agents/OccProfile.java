/*
 * Defines the occupant profile: a set of typed properties stored in a per-profile map keyed by
 * each property's key. A read falls back through a chain of parent profiles and then to the
 * property's default. The static property descriptors carry labels, editors, formatters,
 * dependency callbacks and a per-property seed, and a static block gathers every public static
 * profile property into ALL_PROPS by reflection and registers their dependencies. Curves and urns
 * become one occupant's concrete values by sampling a Random seeded with the property seed XOR a
 * profile or orientation seed. Nested types model shape, spacing, smoke speed, speed-density
 * functions and component restrictions, and readObject upgrades older streams.
 */
package merlin.data.egress.agents;

import common.data.EscalatorPreference;
import common.data.SpeedInSmoke;

import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.ObjsFilter;
import merlin.data.egress.SimError;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.Function1dProp;
import merlin.data.property.PropertyDefs;
import merlin.data.stat.DisabledCurve;
import merlin.data.tag.Tag;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.AvatarEditor;
import merlin.gui.MerlinValueFields;
import merlin.gui.StrTagsEditor;
import merlin.gui.StrTagsField;
import merlin.gui.TagsEditor;
import merlin.gui.agents.AttractorsFilterEditorComponents;
import merlin.gui.agents.CompRestrictionsEditor;
import merlin.gui.agents.PersonalDistanceEditor;
import merlin.gui.agents.ProfileFunctionEditor;
import merlin.gui.agents.ShapeEditor;
import merlin.gui.agents.SpeedInSmokeEditor;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.guiUtil;
import merlin.gui.labels.DefaultLabelGenerator;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.gui.value.ConstValEditor;
import merlin.gui.value.FixedValEditor;
import merlin.gui.value.Function1dEditorFactory;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.PopupValEditor;
import merlin.gui.value.PropertyToValEditor;
import merlin.gui.value.UrnToBallEditor;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;
import merlin.util.Dependencies;
import merlin.util.MerlinUtil;
import merlin.util.StringTagsUtil;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DLink;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.gui.Comm;
import thunderheadeng.gui.colorscheme.ColorValEditor;
import thunderheadeng.gui.stat.UrnValEditor;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.value.BooleanValEditor;
import thunderheadeng.gui.value.DiscreteValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.gui.value.ValueFieldEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.Filters;
import thunderheadeng.util.ICyclicSurrogate;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.ListMap;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.UnorderedPair;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.stat.UniformCurve;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;
import thunderheadeng.util.theUtil;

/**
 * Every property read goes through getProperty, so a child profile sees its parent's values for
 * any key it does not hold locally. clone, restoreFrom and cyclicEquals work only on the local map
 * and the parent link. The static fields below depend on one another in textual order, so a helper
 * constant must be declared above the first property that uses it.
 */
public class OccProfile extends AMerlinObj implements Serializable, ICompElement, IRestorable, IDirectDependent<MerlinData>, ICyclicSurrogate {
    
    static final long serialVersionUID = 1L;

    /**
     * The default SFPE speed-density function.
     */
    private static final IFunction1d SFPE_FUNDAMENTAL_CURVE = getSFPEFundamentalCurve(0.15);

    /**
     * Shared formatter for Boolean urns that labels each outcome Yes or No through urnFormatter.
     * Several yes/no properties below take it, which works because static fields are initialized
     * in textual order and this one comes first.
     */
    private static final Function<IUrn<Boolean>, String> YESNO_URN_FORMATTER = urnFormatter(v -> v ? Intl.intl("Yes") : Intl.intl("No"));
    
    /**
     * Formats a curve with the application's display-unit supplier. newCurveProp attaches it to
     * every curve property, so it must stay above the first property built with newCurveProp, or
     * those properties would capture a null formatter.
     */
    private static final Function<ICurve, String> CURVE_FORMATTER = c -> c.format(MerlinUtil.getDisplayUnitSupplier());
    
    /**
     * Default comfort distance of 0.08 m. It is shared by the deprecated PROP_COMFORT_DIST default
     * and by the default Spacing of PROP_SPACING, so migrated and new profiles start from the same
     * value.
     */
    private static final UnitDouble DEFAULT_COMFORT_DISTANCE = new UnitDouble(0.08, SI.METER);
    
    /**
     * Character limit for one-line summaries. It is passed to ObjsFilter.format in the
     * social-distance popup and to formatAnimTags when a tag urn does not match a preset.
     */
    private static final int MAX_STRING_LENGTH = 30;
    
    /**
     * The default speed fraction as a function of stair slope, used when SFPE is selected.
     */
    public static final IFunction1d SFPE_STAIR_FUNCTION = PiecewiseFunction1d.newFunction(
            Unit.ONE, Unit.ONE, 
            0,        1.0,
            0.5,      0.8785714285714287,
            0.541,    0.8285714285714285,
            0.638,    0.7714285714285716,
            0.748,    0.7142857142857143,
            1.8,      0.02428571428571429);

    /**
     * Ramp slope-to-speed-fraction function with points (0, 1) and (1, 1), so ramps with slopes in
     * that range do not slow the occupant by default. newSlopeProp also offers it as the
     * predefined "SFPE" choice for both ramp directions.
     */
    public static final IFunction1d SFPE_RAMP_FUNCTION = PiecewiseFunction1d.newFunction(
            Unit.ONE, Unit.ONE,
            0,        1,
            1,        1);
    
    /**
     * Pseudo-property for the parent link. getProperty(Object) and setProperty(Object, T)
     * intercept it by identity and route it to getProfParent and setProfParent, so it is never
     * stored in d_data. Its display value is the parent's name.
     */
    public static final DisplayProp<OccProfile> PROP_PROF_PARENT = DisplayProps.build("PROP_PROF_PARENT", OccProfile.class, null, 
                Intl.intl("Profile"), Intl.intl("The occupant's profile."))
            .attrMarkScenarioSupported()
            .attrFormatValue(prof -> MerlinUtil.getName(prof))
            .attrToProp();

    /**
     * Profile name, default empty string. getName and setName read and write it like any other
     * property, so a child without its own name reports its parent's name.
     */
    public static final ProfileProps.UnaryProp<String> PROP_NAME = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccProfile.NAME", 
            String.class, "", Intl.intl("Name"), "").attrToProp();
    
    public static final ProfileProps.UnaryProp<String> PROP_DESC = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE, "OccProfile.DESC", String.class, "", 
            Intl.intl("Description"), "").attrMarkScenarioSupported().attrToProp();
    
    /**
     * Maximum speed, a curve defaulting to the constant 1.19 m/s. The editor restricts values to
     * above zero. Because newCurveProp receives true here, each occupant's sample comes from the
     * profile seed, not the orientation seed.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_MAXVEL = newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.MAXVEL", 
            160705858904975L, cc(1.19, SI.METER.divide(SI.SECOND)), Intl.intl("Speed"), "", true)
            .attrValEditor((md, inline) -> new VerboseCurveEditor(5, inline, 15, UnitDoubleVR.above(0, SIUS.unit(5), true)))
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * Level-terrain speed-density function. Its default is built by the same
     * getSFPEFundamentalCurve(0.15) call as SFPE_FUNDAMENTAL_CURVE, but as a separate instance.
     * FromLevelFundamental.apply returns this property, so stair and ramp settings that choose
     * "From Level Terrain" follow it.
     */
    public static final ProfileProps.ProfileFunction1dProp PROP_FUNDAMENTAL = newFundamentalProp("OccProfile.FUNDAMENTAL", 
            Intl.intl("Speed-Density Profile"), Intl.intl("Modifies an occupant's maximum speed as a function of local occupant density."), 
            Intl.intl("Speed-Density Profile"), getSFPEFundamentalCurve(0.15));

    /**
     * Speed fraction going up stairs as a function of slope. SFPE_STAIR_FUNCTION is both the
     * default and the predefined choice, and it is declared earlier so it is already set when this
     * initializer runs.
     */
    public static final ProfileProps.ProfileFunction1dProp PROP_STAIR_SPEED_UP = newSlopeProp("OccProfile.SPEED_STAIR_UP", Intl.intl("Speed Fraction Up"),
            "<html>" + Intl.intl("Modifies an occupant's maximum speed up stairs as a function<br>of stair slope (tread rise/tread run)."), Intl.intl("Stair Speed Fraction Up"),
            SFPE_STAIR_FUNCTION);
    
    /**
     * Speed-density choice for going up stairs, with a null default. toProfileFunctionProp turns
     * the function property into one whose values are IProfileFunction objects, which resolve a
     * function for a given profile when the simulation needs one.
     */
    public static final ProfileProps.ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_UP = newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_UP", 
            Intl.intl("Speed-Density Up"), Intl.intl("The speed-density function to use when the occupant travels up stairs."), 
            Intl.intl("Stair Speed-Density Up"), null)
            .toProfileFunctionProp();
    
    /**
     * Mirror of PROP_STAIR_SPEED_UP for descending; it shares the same SFPE_STAIR_FUNCTION default
     * object.
     */
    public static final ProfileProps.ProfileFunction1dProp PROP_STAIR_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_STAIR_DOWN", Intl.intl("Speed Fraction Down"),
            "<html>" + Intl.intl("Modifies an occupant's maximum speed down stairs as a function<br>of stair slope (tread rise/tread run)."), Intl.intl("Stair Speed Fraction Down"),
            SFPE_STAIR_FUNCTION);
    
    /**
     * Descending-stair counterpart of PROP_STAIR_FUNDAMENTAL_UP, also with a null default.
     */
    public static final ProfileProps.ProfileFunctionProp PROP_STAIR_FUNDAMENTAL_DOWN = newFundamentalProp("OccProfile.FUNDAMENTAL_STAIR_DOWN", 
            Intl.intl("Speed-Density Down"), Intl.intl("The speed-density function to use when the occupant travels down stairs."), 
            Intl.intl("Stair Speed-Density Down"), null)
            .toProfileFunctionProp();
    
    /**
     * Ramp speed fraction going up. It defaults to SFPE_RAMP_FUNCTION, which keeps full speed for
     * slopes in its defined range.
     */
    public static final ProfileProps.ProfileFunction1dProp PROP_RAMP_SPEED_UP = newSlopeProp("OccProfile.SPEED_RAMP_UP", Intl.intl("Speed Fraction Up"),
            "<html>" + Intl.intl("Modifies an occupant's maximum speed up ramps as a function<br>of ramp slope."), Intl.intl("Ramp Speed Fraction Up"),
            SFPE_RAMP_FUNCTION);
    
    /**
     * Up-ramp speed-density choice, built the same way as the stair variants with a null default.
     */
    public static final ProfileProps.ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_UP = newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_UP", 
            Intl.intl("Speed-Density Up"), Intl.intl("The speed-density function to use when the occupant travels up ramps."), 
            Intl.intl("Ramp Speed-Density Up"), null)
            .toProfileFunctionProp();

    /**
     * Down-ramp speed fraction, sharing the SFPE_RAMP_FUNCTION default with the up direction.
     */
    public static final ProfileProps.ProfileFunction1dProp PROP_RAMP_SPEED_DOWN = newSlopeProp("OccProfile.SPEED_RAMP_DOWN", Intl.intl("Speed Fraction Down"),
            "<html>" + Intl.intl("Modifies an occupant's maximum speed down ramps as a function<br>of ramp slope."), Intl.intl("Ramp Speed Fraction Down"),
            SFPE_RAMP_FUNCTION);

    /**
     * Down-ramp speed-density choice with a null default, completing the four stair and ramp
     * speed-density properties.
     */
    public static final ProfileProps.ProfileFunctionProp PROP_RAMP_FUNDAMENTAL_DOWN = newFundamentalProp("OccProfile.FUNDAMENTAL_RAMP_DOWN", 
            Intl.intl("Speed-Density Down"), Intl.intl("The speed-density function to use when the occupant travels down ramps."), 
            Intl.intl("Ramp Speed-Density Down"), null)
            .toProfileFunctionProp();

    /**
     * Controls the agent's speed in smoke when using FDS integration.
     */
    public static final ProfileProps.UnaryProp<SpeedInSmokeConfig> PROP_SPEED_IN_SMOKE = ProfileProps.buildUnaryProp(ProfileProps.Group.ADVANCED,
            "speedInSmoke", SpeedInSmokeConfig.class, new SpeedInSmokeConfig(SpeedInSmoke.Data.DEFAULT),  Intl.intl("Speed in Smoke"),
            Intl.intl("Controls the occupant's speed in smoke when using FDS integration."))
            .attrFormatValue(value -> value.format())
            .attrValEditor((md, inline) -> new SpeedInSmokeEditor(new Comm()))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Builds a speed-density property in the ADVANCED_SPEED group. Its x variable is density,
     * bounded below by zero, and its y variable is the fraction of maximum speed, bounded to 0..1.
     * Whatever defVal is, including null, the editor's predefined "SFPE" entry loads
     * SFPE_FUNDAMENTAL_CURVE, so the user can always restore the standard curve.
     */
    private static ProfileProps.ProfileFunction1dProp newFundamentalProp(String name, String desc, String longDesc, String displayName, 
            IFunction1d defVal) {
        // Reads SFPE_FUNDAMENTAL_CURVE, which is initialized earlier in the class. Calls made from
        // the property initializers below therefore see a non-null curve.
        Function1dProp.PredefFunction[] predef = new Function1dProp.PredefFunction[]{new Function1dProp.PredefFunction(Intl.intl("SFPE"), 
                Intl.intl("Load SFPE profile..."), OccProfile.SFPE_FUNDAMENTAL_CURVE)};
        ProfileProps.Group group = ProfileProps.Group.ADVANCED_SPEED;
        // The density variable uses SIUS unit code 3, the same code getSFPEFundamentalCurve uses
        // for its x values. The fraction variable uses unit code 11 with values between 0.0 and
        // 1.0.
        return new ProfileProps.ProfileFunction1dProp(group, new Function1dProp(name, group.displayStr, defVal, desc, longDesc, displayName, 
                null /*dims*/, new Function1dProp.Var(Intl.intl("Density"), 3, UnitDoubleVR.above(SIUS.newud(0, 3), true)), new Function1dProp.Var(
                Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.between(0.0, 1.0, Unit.ONE, true, true)), 
                new UnitDouble[]{SIUS.newud(0, 3), new UnitDouble(0, Unit.ONE), null, null},
                Function1dEditorFactory.GENERAL_TYPES, Set.of(MerlinData.SCENARIO_MARKER), predef));
    }

    /**
     * Builds a slope-dependent speed-fraction property. Unlike newFundamentalProp, both axes are
     * only bounded below by zero, so fractions above 1 are accepted. The predefined "SFPE" entry
     * reloads the same function passed as the default.
     */
    private static ProfileProps.ProfileFunction1dProp newSlopeProp(String name, String desc, String longDesc, String displayName,
            IFunction1d defFunction) {
        Function1dProp.PredefFunction[] predef = new Function1dProp.PredefFunction[]{new Function1dProp.PredefFunction(Intl.intl("SFPE"), 
                Intl.intl("Load SFPE profile..."), defFunction)};
        ProfileProps.Group group = ProfileProps.Group.ADVANCED_SPEED;
        // Both variables use unit code 11 with Unit.ONE bounds, since slope and speed fraction are
        // dimensionless ratios.
        return new ProfileProps.ProfileFunction1dProp(group, new Function1dProp(name, group.displayStr, defFunction, desc, longDesc, 
                displayName, null /*dims*/, new Function1dProp.Var(Intl.intl("Slope"), 11, UnitDoubleVR.above(0.0, Unit.ONE, true)), new Function1dProp.Var(
                Intl.intl("Fraction of Max. Speed"), 11, UnitDoubleVR.above(0.0, Unit.ONE, true)), 
                new UnitDouble[]{new UnitDouble(0, Unit.ONE), null, new UnitDouble(0, Unit.ONE), null},
                Function1dEditorFactory.GENERAL_TYPES, Set.of(MerlinData.SCENARIO_MARKER), predef));
    }

    /**
     * @param useProfileSeed Whether sampling uses the profile seed rather than the orientation seed.
     * @return A builder for a property whose value is a distributed curve.
     */
    public static ProfileProps.DistPropBuilder<UnitDouble, ICurve> newCurveProp(ProfileProps.Group group, String key, long seed, ICurve defVal,
            String name, String desc, boolean useProfileSeed) {
        // The builder formats with CURVE_FORMATTER and wraps a single sample back into a
        // ConstantCurve. Its sampler draws from the curve with either the profile seed or the
        // orientation seed, chosen once here by useProfileSeed. Among the curve properties in this
        // class, only PROP_INIT_ORIENT passes false, so only its samples follow the orientation
        // seed.
        return ProfileProps.buildDistProp(group, key, seed, ICurve.class, UnitDouble.class, defVal, name, desc)
                .attrFormatValue(CURVE_FORMATTER)
                .attrValFromSample(ConstantCurve::new)
                .attrSampleVal(prop -> (prof, val, profSeed, orientSeed) -> sampleDistVal(prop, val, useProfileSeed ? profSeed : orientSeed));
    }
    
    /**
     * Overload that also attaches a VerboseCurveEditor using the given unit code. The value -1
     * passes null to attrValEditor instead of building an editor, which PROP_DIAMETER, PROP_HEIGHT
     * and the deprecated curve properties use.
     */
    public static ProfileProps.DistPropBuilder<UnitDouble, ICurve> newCurveProp(ProfileProps.Group group, String key, long seed, ICurve defVal,
            String name, String desc, boolean useProfileSeed, int editorUnit) {
        // Delegates to the seven-argument overload first, so the format, sampling and seed choice
        // are identical and only the editor differs.
        return newCurveProp(group, key, seed, defVal, name, desc, useProfileSeed)
                .attrValEditor(editorUnit != -1 ? ((md, inline) -> new VerboseCurveEditor(editorUnit, inline)) : null);
    }
    
    /**
     * Builds a categorical property whose value is an urn. It always samples with the profile
     * seed, never the orientation seed, and turns a single sample back into a one-outcome Urn.
     */
    public static <SampleT> ProfileProps.DistPropBuilder<SampleT, IUrn<SampleT>> newUrnProp(ProfileProps.Group group, String key, long seed,
            Class<SampleT> sampleType, IUrn<SampleT> defVal, String name, String desc) {
        return ProfileProps.buildDistProp(group, key, seed, OccProfile.<SampleT>urnType(sampleType), sampleType,
                defVal, name, desc)
                .attrSampleVal(prop -> (prof, val, profSeed, orientSeed) -> sampleDistVal(prop, val, profSeed))
                .attrValFromSample(sample -> new Urn<>(sample));
    }

    /**
     * Draws one value from a distribution deterministically. The seed is the base seed XOR the
     * property's own seed, so two properties of the same occupant use different random streams,
     * while the same occupant, property and distribution always give the same sample. For example,
     * a base seed of 0 yields a Random seeded with exactly the property seed.
     */
    private static <SampleT, DistT extends IDistributedVal<SampleT>> SampleT sampleDistVal(IProfilePropDist<SampleT, DistT> prop, DistT distVal,
            long baseSeed) {
        long newSeed = baseSeed ^ prop.getSeed();
        // A fresh Random is created on each call, so no generator state is shared between samples
        // or calls.
        return distVal.getValue(new Random(newSeed));
    }

    /**
     * Acceleration time defaults to a constant 1.1 s, sampled with the profile seed, and is edited
     * with unit code 1.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ACCEL_TIME = newCurveProp(
            ProfileProps.Group.ADVANCED, "OccProfile.ACCEL_TIME", 3772195293760533400L, 
            cc(1.1, SI.SECOND), Intl.intl("Acceleration Time"), Intl.intl("The amount of time for an occupant to accelerate from standing to moving at maximum " +
            "velocity."), true, 1)
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * Represents the diameter/shoulder width of a circular body used by the occupant for horizontal collision response.
     * Any movements will attempt to keep this body away from other occupants (see {@link #PROP_GEOM_DIAMETER} for a
     * similar quantity that affects geometric representation). 
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_DIAMETER = newCurveProp(ProfileProps.Group.CHARACTERISTICS, 
            "OccProfile.DIAMETER", 70367, cc(0.4558, SI.METER), Intl.intl("Shoulder Width"), Intl.intl("The occupant diameter used when performing " +
            "collisions with other occupants."), true, -1)
            .attrMarkGeometric()
            .attrToProp();

    /**
     * Represents the diameter of a circular cylinder that is used when determining if an occupant can pass through
     * narrow geometry (see {@link #PROP_DIAMETER} for a similar quantity used for agent-vs-agent collision response).
     */
    public static final ProfileProps.UnaryProp<UnitDouble> PROP_GEOM_DIAMETER = ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS, 
            "OccProfile.GEOM_DIAMETER", UnitDouble.class, null, Intl.intl("Geometry Shoulder Width"), 
            Intl.intl("The minimum diameter to which an occupant can reduce its body to move past narrow geometry."))
            .attrMarkGeometric()
            .attrFormatValue((UnitDouble v) -> v == null? "" : guiUtil.format(v, 6))
            .attrToProp();
    
    /**
     * @deprecated Superceded by {@link #PROP_MIN_SQUEEZE_FACTOR_CONST}.
     */
    @Deprecated
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_MIN_SQUEEZE_FACTOR = newCurveProp(
            ProfileProps.Group.CHARACTERISTICS, "OccProfile.MIN_SQUEEZE_FACTOR", 9424230529087L, 
            cc(0.7, Unit.ONE), Intl.intl("Reduction Factor"), "", true, -1).attrToProp();
    
    /**
     * Represents the factor by which an occupant can reduce its body radius
     * to move past other occupants and narrow geometry.  Used for horizontal 
     * collision response.
     */
    public static final ProfileProps.UnaryProp<Double> PROP_MIN_SQUEEZE_FACTOR_CONST = ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS, 
            "OccProfile.MIN_SQUEEZE_FACTOR_CONST", Double.class, 0.7, Intl.intl("Reduction Factor"), 
            Intl.intl("The fraction by which an occupant can reduce their radius to move past others.")).attrToProp();
    
    /**
     * Occupant colour stored as a Point3f with default (0.4, 0.4, 1). Point3f has public mutable
     * fields, so attrCloneValue copies it, so edits to a cloned value cannot alter the stored one.
     */
    public static final ProfileProps.UnaryProp<Point3f> PROP_COLOR = ProfileProps.buildUnaryProp(ProfileProps.Group.APPEARANCE, "OccProfile.COLOR", Point3f.class, 
            new Point3f(0.4f, 0.4f, 1), Intl.intl("Color"), Intl.intl("The color of the occupant."))
            .attrCloneValue(c -> (Point3f)c.clone())
            .attrValEditor((md, inline) -> (IValEditor<Point3f>)ColorValEditor.t3f(Point3f.class))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Avatar choice, an urn over IAvatar defaulting to all fourteen avatars from
     * getDefaultAvatars. The avatar is drawn per occupant with the profile seed, and the summary
     * text comes from formatAvatars.
     */
    public static final ProfileProps.DistProp<IAvatar, IUrn<IAvatar>> PROP_OCCMODEL = newUrnProp(ProfileProps.Group.APPEARANCE, 
            "OccProfile.OCCMODEL", 59846346733L, IAvatar.class, new Urn<>(getDefaultAvatars()), 
            Intl.intl("3D Model"), Intl.intl("The 3D model used to represent the occupant in Results."))
            .attrFormatValue(OccProfile::formatAvatars)
            .attrValEditor((md, inline) -> new PropertyToValEditor<>(OccProfile.<IAvatar>urnType(IAvatar.class), new AvatarEditor(3, ResourceAvatar.Type.OCCUPANT)))
            .attrMarkScenarioSupported()
            .attrToProp();
    
    private static String formatAvatars(IUrn<IAvatar> avatars) {
        Iterator<IAvatar> it = avatars.stream().iterator();
        if (!it.hasNext())
            return Intl.intl("<none>");
        IAvatar first = it.next();
        if (it.hasNext())
            return Intl.intl("<multiple>");
        // A null entry in the urn stands for a hidden avatar and is labelled IAvatar.HIDDEN_NAME
        // rather than causing a null dereference.
        return first == null? IAvatar.HIDDEN_NAME : first.getName();
    }
    
    /**
     * The priority level is used by occupants to resolve jams. 
     * Lower values indicate lower levels, with 0 being the 
     * lowest level.  
     */    
    public static final ProfileProps.DistProp<Integer, IUrn<Integer>> PROP_PRIORITY_LEVEL = newUrnProp(ProfileProps.Group.CHARACTERISTICS, 
            "OccProfile.PRIORITY_LEVEL", 691837209914168L, Integer.class, new Urn<>(0), 
            Intl.intl("Priority Level"), Intl.intl("The priority of the occupant.  Higher values indicate higher priority."))
            .attrFormatValue(urnFormatter(i -> Integer.toString(i)))
            .attrValEditor((md, inline) -> new UrnToBallEditor<Integer>(new ValueFieldEditor<Integer>(Integer.class, MerlinValueFields.intFld(IntVR.above(0, true)))))
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * The persistence time is the amount of time for which an occupant will remain 
     * high priority when attempting to resolve jams.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_PERSIST_TIME = newCurveProp(
            ProfileProps.Group.ADVANCED, "OccProfile.PERSIST_TIME", 4501553410181778L, 
            cc(1.0, SI.SECOND), Intl.intl("Persist Time"), 
            Intl.intl("Amount of time an occupant keeps elevated priority to resolve conflicts when no progress is being made."), true, 1)
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * Response time used to ensure proper stopping distance.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_COLLISION_RESPONSE_TIME = newCurveProp(ProfileProps.Group.ADVANCED, 
            "OccProfile.COLLISION_RESPONSE_TIME", 2872109906997839L, cc(1.5, SI.SECOND), Intl.intl("Collision Response Time"), 
            Intl.intl("Time used by an occupant to determine the critical stopping distance to avoid hitting other occupants."), true, 1)
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * Controls occupant's desired distance from others.
     */
    @Deprecated
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_COMFORT_DIST = newCurveProp(ProfileProps.Group.NONE, 
            "OccProfile.COMFORT_DIST", 29593671191177727L, new ConstantCurve(DEFAULT_COMFORT_DISTANCE), Intl.intl("Comfort Distance"), "", true, 
            -1).attrToProp();

    /**
     * An occupant's comfort distance from others.  Can be specified in terms of a fixed or distributed distance, a queue 
     * density or a queue area.
     */
    public static final ProfileProps.DistProp<Spacing, Spacing> PROP_SPACING = ProfileProps.buildDistProp(
            ProfileProps.Group.ADVANCED, "OccProfile.PROP_SPACING", 685236812626031156L, Spacing.class, Spacing.class, 
            new Spacing(SpacingType.COMFORT_DIST, new ConstantCurve(DEFAULT_COMFORT_DISTANCE)),
            Intl.intl("Personal Distance"), 
            Intl.intl("Controls the spacing of occupants when queueing or traveling with restricted speed."))
            .attrValEditor((md, inline) -> new PersonalDistanceEditor(new Comm()))
            .attrValFromSample(s -> s)
            .attrSampleVal(prop -> (prof, val, profSeed, orientSeed) -> val.getValue(prof, prop.seed, profSeed))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * @return A filter type appropriate to filter the specified type.
     */
    public static <T> Class<ObjsFilter<T>> filterType(Class<T> innerType) {
        // innerType is not used at run time. The result is the raw ObjsFilter class cast to the
        // generic type, so the argument only fixes T for the compiler when declaring property
        // types.
        return theUtil.<ObjsFilter<T>>makeGeneric(ObjsFilter.class, null);
    }
    
    /**
     * Controls occupant's preferred distance from others outside its movement group.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_SOCIAL_DIST = newCurveProp(ProfileProps.Group.ADVANCED, "OccProfile.PROP_SOCIAL_DIST",
            756474136765175587L, new ConstantCurve(new UnitDouble(0, SI.METER)), Intl.intl("Social Distance"), 
            Intl.intl("The preferred distance to other occupants outside the occupant's movement group\n" 
                    + "and whom are accepted by <b>Social Distance Occupants</b>."), true)
            .attrValEditor((md, inline) -> new VerboseCurveEditor(0, inline, 15))
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * Selects which occupants, by tag, social distance applies to. The default
     * ObjsFilter.rejectAll means a profile that sets a social distance but leaves this filter
     * alone keeps that distance from nobody.
     */
    public static final ProfileProps.UnaryProp<ObjsFilter<Tag>> PROP_SOCIAL_DIST_FILTER = ProfileProps.buildUnaryProp(
            ProfileProps.Group.ADVANCED, "OccProfile.PROP_SOCIAL_DIST_FILTER", filterType(Tag.class),
            ObjsFilter.rejectAll(Tag.class), Intl.intl("Social Distance Occupants"), 
            Intl.intl("Defines which occupants are considered for social distancing. Social distance will only be kept\nfrom occupants with the specified tags."))
            .attrValEditor((md, inline) -> {
                // The editor is built through a supplier so that the popup path builds it only
                // when the popup opens, while the inline path builds it immediately.
                Supplier<IValEditor<ObjsFilter<Tag>>> getEditor = () -> {
                    // The filter editor is created without MerlinData (null), so tag choices come
                    // from the TagsEditor alone.
                    return new ObjsFilterEditor<Tag>(new ObjsFilterEditorComponents<Tag>(/*md*/ null, Tag.class /* type */ , 
                            new TagsEditor(true) /* sel */));
                };
                // Outside a table cell, the filter is shown as an HTML summary truncated to
                // MAX_STRING_LENGTH, and clicking it opens the full editor.
                if (!inline)
                    return new PopupValEditor<>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Distance from Occupants with Tags"), 
                            getEditor, v -> v.format(MAX_STRING_LENGTH));
                return getEditor.get();
            })
            .attrDependency(prop -> ObjsFilter.newDepCallback(prop, Tag.class))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Reads whatever is stored under the social-distance-filter key, typed as a String-based
     * ObjsFilter. getProperty matches on the key alone, so this descriptor finds values stored
     * under that key even though their element type differs from the current Tag-based property. A
     * new descriptor is built on every call, and it is not registered in ALL_PROPS.
     */
    @Deprecated
    public ObjsFilter<String> getLegacyPre170SocialDistFilter() {
        ProfileProps.UnaryProp<ObjsFilter<String>> LEGACY_PROP_SOCIAL_DIST_FILTER = ProfileProps.buildUnaryProp(
                null, "OccProfile.PROP_SOCIAL_DIST_FILTER", filterType(String.class),
                ObjsFilter.rejectAll(String.class), "", "")
                .attrToProp();
        // Falls back through the parent chain and finally to rejectAll(String) when no profile in
        // the chain stores this key.
        return getProperty(LEGACY_PROP_SOCIAL_DIST_FILTER);
    }
    
    /**
     * The slow factor is the ratio of an occupant's speed to its top speed which determines the need to turn toward goal
     * instead of dancing around obstructions. 
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_SLOW_FACTOR = newCurveProp(ProfileProps.Group.ADVANCED, 
            "OccProfile.SLOW_FACTOR", 41361678648555699L, cc(0.1), Intl.intl("Slow Factor"), 
            Intl.intl("The fraction of an occupant's maximum speed that determines if the occupant is slow,\n" +
            "allowing the occupant to consider more travel directions."), true, 11)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * This property determines the height of the occupants that is used in 3D animation and collision response.
     * This value is used to determine the top and bottom of the occupant when performing collisions.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_HEIGHT = newCurveProp(ProfileProps.Group.CHARACTERISTICS, "OccProfile.HEIGHT", 
            4823856332702527L, cc(1.8288, SI.METER), Intl.intl("Height"), Intl.intl("The height used when performing collisions with other occupants."), 
            true, -1)
            .attrMarkGeometric()
            .attrToProp();
    
    /**
     * Wall boundary layer defaults to a constant 15 cm, using SI.CENTI(SI.METER) as its unit, and
     * is edited with unit code 0.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_BOUNDARY_LAYER = newCurveProp(ProfileProps.Group.ADVANCED, 
            "OccProfile.BOUNDARY_LAYER", 265469670362069667L, cc(15, SI.CENTI(SI.METER)), Intl.intl("Wall Boundary Layer"), 
            Intl.intl("The distance the occupant tries to maintain with walls."), true, 0)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * @return A Urn type for the specified sample type, used for occupant categorical properties.
     */
    public static <T> Class<IUrn<T>> urnType(Class<T> innerType) {
        // Same trick as filterType: innerType only drives generic inference, and the returned
        // class is the raw IUrn class.
        return theUtil.<IUrn<T>>makeGeneric(IUrn.class, null);
    }
    
    /**
     * Both the group and scenario support depend on MerlinApp.isFP(). When it returns false, the
     * property sits in group NONE and is not marked as scenario-supported. readObject also
     * converts plain Boolean values stored under this key into urns.
     */
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_ASSIST = newUrnProp(
            MerlinApp.isFP()? ProfileProps.Group.MOVEMENT : ProfileProps.Group.NONE, "OccProfile.ASSIST", 
            9435912272635L, Boolean.class, new Urn<>(false), Intl.intl("Requires Assistance to Move"), 
            Intl.intl("Controls whether the occupants require assistance from others to reach their desired exits."))
            .attrFormatValue(YESNO_URN_FORMATTER)
            .attrValEditor((md, inline) -> new UrnToBallEditor<>(new BooleanValEditor()))
            .attrMarkScenarioSupported(MerlinApp.isFP())
            .attrToProp();

    /**
     * Kept so that readObject can read values stored under this key for older streams and convert
     * them into stair restrictions in PROP_RESTRICTED_COMPONENTS.
     */
    @Deprecated
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_CAN_USE_STAIRS = newUrnProp(
            ProfileProps.Group.MOVEMENT, "OccProfile.CAN_USE_STAIRS", 339744713286479L, Boolean.class, new Urn<>(true), 
            Intl.intl("Use Stairs"), "")
            .attrMarkGeometric()
            .attrToProp();
    
    /**
     * The stored value means "obey", and its default is true, but the label asks whether to ignore
     * restrictions. The formatter therefore inverts the text: true is shown as "No" and false as
     * "Yes".
     */
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_OBEY_ONEWAY_DOORS = newUrnProp(ProfileProps.Group.MOVEMENT, 
            "OccProfile.OBEY_ONEWAY_DOORS", 1527562427425878947L, Boolean.class, new Urn<>(true), 
            Intl.intl("Ignore One-way Door Restrictions"), Intl.intl("Controls whether occupants observe directionality of one-way doors,\n" +
            "stairs, and ramps. If they ignore it, they will go through in either \n" +
            "direction; if not, they will go only in the required direction."))
            .attrFormatValue(urnFormatter(v -> v ? Intl.intl("No") : Intl.intl("Yes")))
            .attrValEditor((md, inline) -> new UrnToBallEditor<>(new BooleanValEditor(true)))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Still defined so that readObject can read the walk flag from older streams and convert it
     * into PROP_ESCALATOR_PREF.
     */
    @Deprecated
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_WALK_ON_ESCALATORS = newUrnProp(
            ProfileProps.Group.MOVEMENT, "OccProfile.WALK_ON_ESCALATORS", -8844344359005193422L, Boolean.class, new Urn<>(false),
            Intl.intl("Walk on Escalators"), "")
            .attrToProp();

    /**
     * Escalator preference, an urn over EscalatorPreference defaulting to STAND_ANYWHERE. Outcomes
     * are shown by each constant's name field, and the editor lists every constant with its
     * description.
     */
    public static final ProfileProps.DistProp<EscalatorPreference, IUrn<EscalatorPreference>> PROP_ESCALATOR_PREF = newUrnProp(ProfileProps.Group.MOVEMENT,
            "OccProfile.ESCALATOR_PREF", -6968375068520378298L, EscalatorPreference.class, new Urn<>(EscalatorPreference.STAND_ANYWHERE),
            Intl.intl("Escalator Preference"), Intl.intl("Controls how occupants use escalators and moving walkways."))
            .attrFormatValue(urnFormatter(e -> e.name))
            .attrValEditor((md, inline) -> new UrnToBallEditor<>(new DiscreteValEditor<>(EscalatorPreference.class,
                    (EscalatorPreference val) -> new Pair<>(val.name, val.desc), EscalatorPreference.values())))
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * The local queue time factor is the multiplier used when calculating the time for occupants waiting in a queue in 
     * their current room.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_LOCAL_QUEUE_TIME_FACTOR = newCurveProp(
            ProfileProps.Group.DOOR_CHOICE, "OccProfile.LOCAL_QUEUE_TIME_FACTOR", 725907575970042L, cc(1.0), 
            Intl.intl("Current Room Queue Time"), Intl.intl("This value affects the cost of waiting in a queue at a door in the\n" +
            "occupant's current room.  Higher values increase a door's cost in\n" +
            "this category."), true, 11)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * The local travel time factor is the multiplier used when calculating the travel time for occupants in their current
     * room.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_LOCAL_TRAVEL_TIME_FACTOR = newCurveProp(
            ProfileProps.Group.DOOR_CHOICE, "OccProfile.LOCAL_TRAVEL_TIME_FACTOR", 625208248450526L, cc(1.0), 
            Intl.intl("Current Room Travel Time"), Intl.intl("This value affects the cost of traveling to a door in the occupant's\n" +
            "current room.  Higher values increase a door's cost in this category."), true, 11)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * The tail time factor is the multiplier for scaling a door's impact on the cost of traveling from a door to an exit 
     * or to the occupant's next goal.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_TAIL_TIME_FACTOR = newCurveProp(
            ProfileProps.Group.DOOR_CHOICE, "OccProfile.TAIL_TIME_FACTOR", 686610875145200458L, cc(1.0), 
            Intl.intl("Global Travel Time"), Intl.intl("This value affects the cost of traveling from a door in the occupant's\n" +
            "current room to an exit or the occupant's next goal. Higher values increase\n" +
            "a door's cost in this category."), true, 11)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Helps occupants stick to their currently chosen doors, preventing excessive switching. A value of 100% will cause
     * occupants to never switch doors, and a value of 0% will allow occupants to freely change their selected doors.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_CURR_DOOR_PREF = newCurveProp(
            ProfileProps.Group.DOOR_CHOICE, "OccProfile.CURR_DOOR_PREF", 9478288431L, cc(35.0, NonSI.PERCENT), 
            Intl.intl("Current Door Preference"),
            Intl.intl("This value is used to help occupants stick to their currently chosen\n" +
            "doors, preventing excessive switching.  A value of 100 % will cause\n" + 
            "occupants to never switch doors, and a value of 0 % will allow occupants\n" +
            "to freely change their selected doors."), true, 10)
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /**
     * A simple way to model fatigue.  The further an occupant travels in the current room the more the occupant prefers
     * shorter distances over shorter times.  More precisely, every time the occupant travels this distance in the current 
     * room, the overall travel time cost will have doubled.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_CURRENT_ROOM_DIST_PENALTY = newCurveProp(
            ProfileProps.Group.DOOR_CHOICE, "OccProfile.DIST_TRAVELLED_DOUBLE_DIST", 18843351117539L, cc(35.0, SI.METER), 
            Intl.intl("Current Room Distance Penalty"),
            Intl.intl("<b>NOTE: Enter <i>0</i> to turn off.</b>\n" +
            "This value is used as a simple way to model fatigue.  The further an occupant\n" +
            "travels in a room, the more the occupant prefers shorter distances over shorter\n" +
            "times.<br>More precisely, every time the occupant travels this distance in the current\n" +
            "room, the overall travel time cost will have doubled."),
            true, 0)
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /************************** Output Properties *********************/
    /**
     * Whether to enabled printing to a detailed occupant CSV file.
     */
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_PRINT_EXTRA_OUTPUT = newUrnProp(ProfileProps.Group.OUTPUT,  
            "OccProfile.PRINT_EXTRA_OUTPUT", 14614216, Boolean.class, new Urn<>(false), Intl.intl("Output Detailed Data"), 
            Intl.intl("Whether to enabled printing to a detailed occupant CSV file.\n" +
            "WARNING: Enabling CSV output for many occupants may use significant computing\n" +
            "resources and/or disk space during simulation."))
            .attrFormatValue(YESNO_URN_FORMATTER)
            .attrMarkScenarioSupported()
            .attrToProp();
    
    /*************************************************************************/

    public static final ProfileProps.UnaryProp<VehicleShape> PROP_VEHICLE_SHAPE = ProfileProps.buildUnaryProp(ProfileProps.Group.CHARACTERISTICS,
            "OccProfile.VEHICLE_SHAPE", VehicleShape.class, VehicleShape.NONE, Intl.intl("Vehicle Shape"),
            Intl.intl("Shape of the vehicle occupant."))
            .attrMarkGeometric()
            .attrDependency(thisProp -> Dependencies.newDependencyAsValue(thisProp, DLink.WEAK, VehicleShape.class, Predicates.alwaysTrue()))
            .attrToProp();

    /**
     * Composite property bundling vehicle shape, shoulder width, geometry shoulder width, height
     * and reduction factor. getProperty, setProperty, isDefinedLocally and remove intercept it, so
     * its value is never stored under its own key. Instead it is split into and assembled from the
     * five component properties. Its default repeats those components' defaults, and sampling goes
     * through OccShape.toOccValue.
     */
    public static final ProfileProps.DistProp<OccShape, OccShape> PROP_SHAPE = ProfileProps.buildDistProp(
            ProfileProps.Group.CHARACTERISTICS, "OccProfile.SHAPE", 0, OccShape.class, OccShape.class,
            new OccShape(VehicleShape.NONE, cc(0.4558, SI.METER), null /*PROP_GEOM_DIAMETER.defVal*/, cc(1.8288, SI.METER), 0.7 /*PROP_MIN_SQUEEZE_FACTOR_CONST.defVal*/),
            Intl.intl("Shape"), Intl.intl("Specifies the shape and size of the occupant."))
            .attrMarkGeometric()
            .attrValEditor((md, inline) -> new ShapeEditor(md, 15, new DefaultLabelGenerator()))
            .attrGetErrors((md, owner, shape, errors) -> shape.getErrors(md, owner, errors))
            .attrDependency(prop -> OccShape.newVehicleDepCallback(prop))
            .attrValFromSample(s -> s)
            .attrSampleVal(prop -> (prof, val, profSeed, orientSeed) -> val.toOccValue(prof, profSeed, orientSeed))
            .attrMarkScenarioSupported()
            .attrToProp();

    @Deprecated
    public static final ProfileProps.UnaryProp<merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole> PROP_ASSISTED_EVAC_ROLE = ProfileProps.buildUnaryProp(
            ProfileProps.Group.NONE, "OccProfile.ASSISTED_EVAC_ROLE", merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.class,
            merlin.legacy.v0118.data.egress.agents.OccProfile.AssistedEvacRole.NONE, Intl.intl("Assisted Evacuation Role"), "")
            .attrMarkGeometric()
            .attrToProp();
    
    /**
     * If the agent needs assistance to move.
     */
    public static final ProfileProps.DistProp<Boolean, IUrn<Boolean>> PROP_REQUIRES_ASSISTANCE = newUrnProp(
            ProfileProps.Group.MOVEMENT, "OccProfile.REQUIRES_ASSISTANCE", 
            281103528794162L, Boolean.class, new Urn<>(false), Intl.intl("Requires Assistance to Move"), 
            Intl.intl("Recommended for occupants that are unable to move under their own power (e.g. in a bed or other carrying device)."))
            .attrMarkGeometric()
            .attrFormatValue(YESNO_URN_FORMATTER)
            .attrValEditor((md, inline) -> new UrnToBallEditor<>(new BooleanValEditor()))
            .attrMarkScenarioSupported()
            .attrToProp();   

    /**
     * Unit vector along positive x. PROP_INIT_ORIENT's description measures the initial angle
     * counter-clockwise from this axis.
     */
    public static final Vector3d INIT_ORIENT_REF = GeomConstants.VEC3D_XPOS;
    
    /**
     * Set the initial orientation in degrees from positive x axis counter-clockwise.  Can be specified as a fixed or distributed 
     * angle.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_INIT_ORIENT = newCurveProp(
            ProfileProps.Group.NONE, "OccProfile.INIT_ORIENT", 0, new UniformCurve(new UnitDouble(0, SI.RADIAN), 
            new UnitDouble(2 * Math.PI, SI.RADIAN)), Intl.intl("Initial Orientation"), 
            Intl.intl("Set the initial orientation in degrees from positive x axis counter-clockwise"), false)
            .attrMarkGeometric()
            .attrMarkScenarioSupported()
            .attrValEditor((md, inline) -> new VerboseCurveEditor(7, inline, UnitDoubleVR.unbounded()))
            .attrToProp();

    /**
     * Controls which components the occupant is allowed to use.
     */
    public static final ProfileProps.UnaryProp<CompRestrictions> PROP_RESTRICTED_COMPONENTS = new CompRestrictionsProp();

    /**
     * Restrictions property that holds one dependency callback for each CompRestrictions.Type and
     * exposes them all through streamDependencies. The static block registers them with ALL_PROPS,
     * so deleting or replacing a restricted scenario component updates every profile that lists
     * it.
     */
    public static class CompRestrictionsProp extends ProfileProps.UnaryProp<CompRestrictions> {
        private static final long serialVersionUID = 1L;

        /**
         * An EnumMap, so streamDependencies yields the callbacks in Type declaration order.
         */
        private final Map<CompRestrictions.Type, DepCallback<MerlinData, ICompElement, CompRestrictions, ?>> d_depCallbacks
                = new EnumMap<>(CompRestrictions.Type.class);

        public CompRestrictionsProp() {
            // A fresh CompRestrictions with every type set to ALL is the default, so by default
            // every component is usable. Values are formatted with CompRestrictions.format and
            // edited with CompRestrictionsEditor.
            super(ProfileProps.Group.RESTRICTIONS, "OccProfile.RESTRICTED_COMPONENTS", null /*manifestType*/, CompRestrictions.class,
                    new CompRestrictions(), true /*isScalarVal*/, Intl.intl("Component Restrictions"), 
                    Intl.intl("Controls which components the occupant is allowed to use."), (src, cr) -> cr.format(), v -> v, 
                    (md, inline) -> new CompRestrictionsEditor(md, new DefaultLabelGenerator()),
                    null /* formatCompletely */, null /* getValueFields */, Set.of(MerlinData.SCENARIO_MARKER));
            // Runs in the constructor, so each instance gets its own callbacks, each bound to this
            // property and to one Type.
            for (CompRestrictions.Type type : CompRestrictions.Type.values()) {
                d_depCallbacks.put(type, CompRestrictions.newCallback(this, type));
            }
        }

        @Override
        public Stream<DepCallback<MerlinData, ICompElement, CompRestrictions, ?>> streamDependencies() {
            return d_depCallbacks.values().stream();
        }
    }


    /**
     * Amount of time for an occupant to wait at the elevator even if there is a faster alternative
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ELEVATOR_WAIT_TIME = newCurveProp(ProfileProps.Group.DOOR_CHOICE,
            "OccProfile.ELEVATOR_WAIT_TIME", 0, cc(0.0, SI.SECOND), Intl.intl("Elevator Wait Time"), 
            Intl.intl("This value determines for how long occupants wait for an elevator even if there\n"
                    + "is a faster alternative."), true, 1)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * If defined, this occupant will retain its current profile properties when a behavior action changes this occupant's profile.
     */
    public static final ProfileProps.UnaryProp<Boolean> PROP_NO_CHANGE = ProfileProps.buildUnaryProp(ProfileProps.Group.NONE,
            "OccProfile.NO_CHANGE", Boolean.class, false, Intl.intl("No Change"), "").attrToProp();

    /**
     * The probability that occupants will be influenced by a trigger object when seeking or traveling is multiplied 
     * by this susceptibility.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_SEEK = newCurveProp(ProfileProps.Group.MOVEMENT, 
            "OccProfile.ATTRACTOR_SUSCEPTIBILITY", 574529506091934536L, cc(1.0, NonSI.PERCENT), Intl.intl("Trigger Susceptibility (Seeking)"), 
            Intl.intl("Defines how susceptible an occupant is to trigger objects when seeking. This\n" + 
            "value is multiplied by a trigger's influence to determine the probability\n" + 
            "that an occupant will be influenced by a trigger."), true)
            .attrValEditor((md, inline) -> new VerboseCurveEditor(10, inline, UnitDoubleVR.between(0, 100, NonSI.PERCENT, true, true)))
            .attrMarkScenarioSupported()
            .attrToProp();


    /**
     * The probability that occupants will be influenced by a trigger object influenced when waiting
     * is multiplied by this susceptibility.
     */
    public static final ProfileProps.DistProp<UnitDouble, ICurve> PROP_ATTRACTOR_SUSCEPTIBILITY_IDLE = newCurveProp(ProfileProps.Group.MOVEMENT, 
            "OccProfile.ATTRACTOR_SUSCEPTIBILITY_IDLE", 574529506091934536L, cc(5.0, NonSI.PERCENT), Intl.intl("Trigger Susceptibility (Waiting)"), 
            Intl.intl("Defines how susceptible an occupant is to trigger objects when waiting. This\n" + 
            "value is multiplied by a trigger's influence to determine the probability\n" + 
            "that an occupant will be influenced by a trigger."), true)
            .attrValEditor((md, inline) -> new VerboseCurveEditor(10, inline, UnitDoubleVR.between(0, 100, NonSI.PERCENT, true, true)))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Defines which triggers can influence occupants.
     */
    public static final ProfileProps.UnaryProp<ObjsFilter<Attractor>> PROP_ATTRACTOR_RESTRICTIONS = ProfileProps.buildUnaryProp(
            ProfileProps.Group.MOVEMENT, "OccProfile.ATTRACTOR_RESTRICTIONS", filterType(Attractor.class),
            ObjsFilter.acceptAll(Attractor.class), Intl.intl("Trigger Restrictions"), Intl.intl("Defines which triggers can influence the occupant."))
            .attrValEditor((md, inline) -> new ObjsFilterEditor<>(new AttractorsFilterEditorComponents(md, false)))
            .attrDependency(prop -> ObjsFilter.newDepCallback(prop, Attractor.class))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Reuses the shared tag property descriptor from MerlinData instead of defining a
     * profile-specific one.
     */
    public static final ProfileProps.UnaryProp<Set<Tag>> PROP_TAGS = MerlinData.TAGS;

    /**
     * Preset animation tag sets offered by the animation editors. Presets with idleOnly set appear
     * only in the idle-animation editor. The declaration order also decides which preset label
     * formatAnimTags reports when several could match.
     */
    private enum PredefAnimTags {
        /**
         * The default preset. Its move description is used by the moving-animation editor and its
         * idle description by the idle editor.
         */
        DEFAULT_UPRIGHT(false, Intl.intl("<default>"), 
                Intl.intl("Occupants idle in a standing position."), 
                Intl.intl("Occupants walk normally."), 
                "default", "upright"),
        /**
         * Idle-only preset, so its moveDescription is null and it is filtered out of the
         * moving-animation editor.
         */
        IDLE_SIT_GROUND(true, Intl.intl("Sit (ground)"), 
                Intl.intl("Occupants sit on the ground."), 
                null, 
                "sit", "ground"),
        /**
         * Another idle-only preset with a null move description.
         */
        IDLE_LAY_LATERAL_INJURED(true, Intl.intl("Lie (injured)"), 
                Intl.intl("Occupants lie on their side while injured."), 
                null, 
                "lay", "side", "injured"),
        DEFAULT_LAY_SUPINE(false, Intl.intl("Lie (back)"), 
                Intl.intl("Occupants lie on their back facing upward."), 
                Intl.intl("Occupants lie on their back facing upward while moving. This is normally only used for occupants using a bed."), 
                "default", "lay", "supine"),
        DEFAULT_WHEELCHAIR(false, Intl.intl("Wheelchair"), 
                Intl.intl("Occupants sit as if they're in a wheelchair."), 
                Intl.intl("Occupants move as if they're operating a wheelchair."), 
                "default", "wheelchair");

        /**
         * Display name, which may contain angle brackets. getNameLabel escapes them for HTML.
         */
        public final String name;
        public final String idleDescription;
        public final String moveDescription;
        public final boolean idleOnly;
        public final Set<String> tags;
        /**
         * A urn with a single outcome, this preset's tag set. It serves as the property value when
         * the preset is chosen, and formatAnimTags compares stored urns against it.
         */
        public final IUrn<Set<String>> dist;
        
        private PredefAnimTags(boolean idleOnly, String name, String idleDesciption, String moveDescription, String... tags) {
            this.name = name;
            this.idleOnly = idleOnly;
            this.idleDescription = idleDesciption;
            this.moveDescription = moveDescription;
            // Builds the tag set from the varargs through Sets.fromArrayLHS, and dist below wraps
            // that same set object.
            this.tags = Sets.fromArrayLHS(tags);
            this.dist = new Urn<>(Collections.singleton(this.tags));
        }

        /**
         * The name, HTML escaped.
         */
        public String getNameLabel() {
            // Replaces only '<' and '>', enough for names such as "<default>" to render in the
            // HTML labels. Ampersands and quotes are left unchanged.
            return name.replace("<", "&lt;").replace(">", "&gt;");
        }
    }

    /**
     * Moving animations: the editor hides the idle-only presets.
     */
    public static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> PROP_ANIMS_MOVING = newAnimTagsProp(
            "OccProfile.MOVE_ANIMS", 1252506382136L, false, Intl.intl("Move Animations"), 
            Intl.intl("Defines which animations to use when the occupants are moving."));

    /**
     * Idle animations: the editor offers every preset, including the idle-only ones.
     */
    public static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> PROP_ANIMS_IDLE = newAnimTagsProp(
            "OccProfile.IDLE_ANIMS", 113466752117554L, true, Intl.intl("Idle Animations"), 
            Intl.intl("Defines which animations to use when the occupants are idle."));

    /**
     * Builds an animation-tag urn property in the ANIMATION group with DEFAULT_UPRIGHT's urn as
     * its default. It installs two editors sharing one layout from getAnimEditor: one edits the
     * whole urn and one edits a single sampled tag set. The idle flag controls which presets both
     * editors list.
     */
    private static final ProfileProps.DistProp<Set<String>, IUrn<Set<String>>> newAnimTagsProp(String key, long seed, boolean idle, String name, String desc) {
        // The urn formatter truncates to MAX_STRING_LENGTH, while the sampled editor uses the Set
        // overload of formatAnimTags, which does not truncate.
        Function<IUrn<Set<String>>, String> format = t -> formatAnimTags(t, MAX_STRING_LENGTH);
        // The sample type is the generic Set class made by theUtil.makeGeneric; the null argument
        // only fixes its type parameter.
        return newUrnProp(ProfileProps.Group.ANIMATION, key, seed, theUtil.makeGeneric(Set.class, (Set<String>)null), 
                PredefAnimTags.DEFAULT_UPRIGHT.dist, name, desc)
                .attrFormatValue(format)
                .attrMarkScenarioSupported()
                .attrValEditor((md, inline) -> getAnimEditor((Class) IUrn.class, inline, idle,
                        predef -> new ConstValEditor<>(IUrn.class, predef.dist), predef -> predef.dist,
                        () -> new UrnValEditor<>(Set.class, Intl.intl("Animation Tags"),
                                Intl.intl("NOTE: Each cell in the Animation Tags column specifies a list of tags used to find corresponding animations. An animation must contain all the tags in that cell in order for a match to be made."),
                                100, new TagsTableCellEditor(), new guiTable.FormattedRenderer<Set<String>>(tags -> StringTagsUtil.format(tags))),
                        format))
                .attrSampledValEditor((md, inline) -> getAnimEditor(Set.class, inline, idle,
                        predef -> new ConstValEditor<Set>(Set.class, predef.tags), predef -> predef.tags, 
                        () -> {
                            // The custom single-set editor accepts all tags but rejects an empty
                            // set, which keeps the assumption in formatAnimTags that the tags are
                            // not empty.
                            StrTagsField fld = new StrTagsField(true /*allTags*/, Collections.<String>emptySet());
                            fld.setEmptyAllowed(false);
                            return (IValEditor) new StrTagsEditor(fld);
                        },
                        OccProfile::formatAnimTags))
                .attrToProp();
    }
    
    /**
     * Builds a MultiValEditor with a "<custom>" entry first, followed by one entry per offered
     * preset. Inline, it returns the editor directly. Otherwise it wraps the editor in an HTML
     * popup that builds a fresh editor, in its popup variant, each time it opens.
     */
    private static <T> IValEditor<T> getAnimEditor(Class<T> type, boolean inline, boolean idle, Function<PredefAnimTags, IValEditor<T>> getPredefEditor,
            Function<PredefAnimTags, T> getDefaultVal, Supplier<IValEditor<T>> customEditor, Function<T, String> format) {
        Function<Boolean, IValEditor<T>> getEditor = popupInline -> {
            List<MultiValEditor.Entry<T, T>> entries = new ArrayList<>();
            // In idle mode every preset is offered; otherwise presets with idleOnly set are
            // filtered out.
            Predicate<PredefAnimTags> predefFilter = idle? Filters.acceptAll() : pre -> !pre.idleOnly;
            // The custom entry matches any value that equals none of the offered presets'
            // defaults. A value equal to a preset is therefore shown as that preset, never as
            // custom.
            entries.add(new MultiValEditor.Entry<>(Intl.intl("<custom>"), Intl.intl("Uses custom animations."), 
                    customEditor.get(), 
                    v -> Stream.of(PredefAnimTags.values()).filter(predefFilter).noneMatch(pre -> Objects.equals(v, getDefaultVal.apply(pre))),
                    () -> true, v -> v));
            Stream.of(PredefAnimTags.values()).filter(predefFilter).forEach(predef -> {
                T defVal = getDefaultVal.apply(predef);
                // A preset entry matches only a value equal to its default, and selecting it
                // restores exactly that default.
                entries.add(new MultiValEditor.Entry<>(predef.name, idle? predef.idleDescription : predef.moveDescription, getPredefEditor.apply(predef),
                        v -> Objects.equals(v, defVal), () -> true, v -> defVal));
            });
            return new MultiValEditor<>(IDistributedVal.class, entries, popupInline);
        };
        if (inline) {
            return getEditor.apply(false);
        }
        return new PopupValEditor<>(PopupValEditor.Mode.HTML, type, Intl.intl("Animation Tags"), 
                () -> getEditor.apply(true), format);
    }

    /**
     * @param tags The animation tags, assumed not to be an empty set.
     * @param maxLen The maximum allowed string length or Integer.MAX_VALUE.
     * @return A String describing the animation tags.
     */
    private static String formatAnimTags(IUrn<Set<String>> tags, int maxLen) {
        // Compares the urn against each preset urn with equals, in declaration order, and returns
        // the first matching label. For example, a urn equal to DEFAULT_UPRIGHT.dist formats as
        // "&lt;default&gt;". Any other urn falls back to its toString, cut to maxLen.
        for (PredefAnimTags predef : PredefAnimTags.values()) {
            if (tags.equals(predef.dist)) {
                return predef.getNameLabel();
            }
        }
        return theUtil.truncate(tags.toString(), maxLen);
    }

    /**
     * @param tags The animation tags, assumed not to be an empty set.
     * @return A String describing the animation tags.
     */
    private static String formatAnimTags(Set<String> tags) {
        for (PredefAnimTags predef : PredefAnimTags.values()) {
            if (tags.equals(predef.tags)) {
                return predef.getNameLabel();
            }
        }
        return tags.toString();
    }

    /**
     * Table cell editor for one row of the tag urn. It formats and parses through StringTagsUtil
     * with references and wildcards disallowed, and its validator accepts every value that parses.
     */
    private static class TagsTableCellEditor extends guiTable.ValidatedEditor<Set<String>> {
        private static final long serialVersionUID = 1L;
        
        public TagsTableCellEditor() {
            super(tags -> StringTagsUtil.format(tags), 
                    text -> StringTagsUtil.parse(text, false /*allowReferences*/, false /*allowWildcards*/, Collections.<String>emptySet()), 
                    Predicates.alwaysTrue(), false /*addBorder*/);
        }
    }

    /**
     * Registry of every property in this class. It is filled in the static block below, which runs
     * after all static fields declared above it. A new profile property must therefore be declared
     * above that block, or reflection would read it while it is still null.
     */
    public static final PropertyDefs<OccProfile> ALL_PROPS;
    static {
        // Collects, by reflection, every public static field of this class whose type is
        // IProfileProp. This is the only way properties enter ALL_PROPS.
        List<? extends IProfileProp<?, ?>> profileProps = theUtil.getAllDeclaredPublicStaticMembers(OccProfile.class, 
                theUtil.<IProfileProp<?, ?>>makeGeneric(IProfileProp.class, null));
        // Takes no extra property list (List.of()) and uses the reflected properties as the
        // defaults.
        ALL_PROPS = new PropertyDefs<>(OccProfile.class, List.of(), profileProps /* defaultProps */);
        // Flags PROP_SHAPE as a wrapper over other properties, matching how the accessors below
        // split and assemble it.
        ALL_PROPS.markWrapperProps(PROP_SHAPE);

        // register dependencies
        profileProps.stream().forEach(prop -> prop.streamDependencies().forEach(dep -> ALL_PROPS.registerDependency((IPropertySet.Prop) prop.asProp(), dep)));
    }
    
    /**
     * Immutable smoke-speed settings, compared by all four fields, so two configurations with
     * equal fields are interchangeable as property values.
     */
    public static final class SpeedInSmokeConfig implements Serializable {
        
        private static final long serialVersionUID = 1L;
        
        public final SpeedInSmoke.Mode mode;
        
        public final UnitDouble customFuncVisThreshold;
        
        public final SpeedInSmoke.FuncType customFuncVisType;

        public final IFunction1d customFuncVis;

        public SpeedInSmokeConfig(SpeedInSmoke.Mode mode, UnitDouble customFuncVisThreshold, SpeedInSmoke.FuncType customFuncVisType, IFunction1d customFuncVis) {
            this.mode = mode;
            this.customFuncVisThreshold = customFuncVisThreshold;
            this.customFuncVisType = customFuncVisType;
            this.customFuncVis = customFuncVis;
        }

        /**
         * Copies the fields from SpeedInSmoke.Data and rebuilds its visibility function as a
         * PiecewiseFunction1d. A null function stays null. PROP_SPEED_IN_SMOKE's default is built
         * from SpeedInSmoke.Data.DEFAULT through this constructor.
         */
        public SpeedInSmokeConfig(SpeedInSmoke.Data interop) {
            mode = interop.mode;
            customFuncVisThreshold = interop.customFuncVisThreshold;
            customFuncVisType = interop.customFuncVisType;
            customFuncVis = interop.customFuncVis != null? 
                    PiecewiseFunction1d.newFunction(interop.customFuncVis) : null;
        }
        
        @Override
        public int hashCode() {
            // Hashes the same four fields that equals compares, so equal configurations hash
            // alike.
            return Objects.hash(customFuncVis, customFuncVisThreshold, customFuncVisType, mode);
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            SpeedInSmokeConfig other = (SpeedInSmokeConfig) obj;
            return Objects.equals(customFuncVis, other.customFuncVis)
                    && Objects.equals(customFuncVisThreshold, other.customFuncVisThreshold) && 
                    (customFuncVisType == other.customFuncVisType) && 
                    (mode == other.mode);
        }

        public String format() {
            // The summary shows only the mode's name; the custom function and threshold are not
            // displayed.
            return mode.name;
        }

        @Override
        public String toString() {
            return "SpeedInSmokeConfig [mode=" + mode + ", customFuncVisThreshold=" + customFuncVisThreshold + ", customFuncVisType="
                    + customFuncVisType + ", customFuncVis=" + customFuncVis + "]";
        }
    }

    /**
     *  The class for storing the OccProfile properties PROP_DIAMETER, PROP_GEOM_DIAMETER, PROP_HEIGHT, PROP_VEHICLE_SHAPE,
     *  & PROP_MIN_SQUEEZE_FACTOR_CONST wrapped together.
     */
    public static class OccShape implements Serializable, ICyclicSurrogate {
        
        /**
         * Holds the five shape components as one immutable value. Which fields matter depends on
         * type: a cylinder uses widths and height, a polygon uses the vehicle shape. The minimum
         * squeeze factor matters for both.
         */
        static final long serialVersionUID = 1L;
        
        public final VehicleShape vehicleShape;
        public final ICurve shoulderWidth;
        public final UnitDouble geomShoulderWidth;
        public final Double minSqueezeFactor;
        public final ICurve height;
        /**
         * Derived only from whether vehicleShape is null, so it can never disagree with the other
         * fields.
         */
        public final VehicleShape.ShapeType type;
        
        public OccShape(VehicleShape vehicleShape, ICurve shoulderWidth, UnitDouble geomShoulderWidth, ICurve height, Double minSqueezeFactor) {
            this.vehicleShape = vehicleShape;
            this.shoulderWidth = shoulderWidth;
            this.geomShoulderWidth = geomShoulderWidth;
            this.height = height;
            this.minSqueezeFactor = minSqueezeFactor;
            // A null vehicle shape means a cylinder. Any non-null vehicle shape makes a polygon,
            // and the cylinder fields are then ignored by equals and hashCode.
            this.type = vehicleShape == null ? VehicleShape.ShapeType.CYLINDER : VehicleShape.ShapeType.POLYGON;
        }

        /**
         * Allows modifying the vehicle shape without changing the representation of the occupant shape.
         */
        public OccShape modifyVehicleShape(VehicleShape vehicleShape) {
            // When the shape switches back to a cylinder (null vehicle) and no shoulder width is
            // present, PROP_DIAMETER's default is used. Otherwise equals would dereference a null
            // shoulderWidth. For example, a polygon shape built without widths, given a null
            // replacement, becomes a cylinder with the default 0.4558 m constant width.
            ICurve shoulderWidth = this.shoulderWidth;
            if (vehicleShape == null && shoulderWidth == null)
                shoulderWidth = (ICurve)OccProfile.PROP_DIAMETER.defVal;
            return new OccShape(vehicleShape, shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
        }

        @Override
        public int hashCode() {
            // Adds only the fields that equals compares for this type, so two shapes that are
            // equal always hash equally.
            int hash = 1018420;
            switch (type) {
            case CYLINDER:
                hash += Objects.hash(shoulderWidth, geomShoulderWidth, height, minSqueezeFactor);
                break;

            case POLYGON:
                hash += Objects.hash(vehicleShape, minSqueezeFactor);
                break;
            }
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Plain equality compares the vehicle shapes with Objects.equals.
            return equals(other, Objects::equals);
        }
        
        @Override
        public boolean cyclicEquals(Object other, HashSet<UnorderedPair<Object, Object>> comparedSet) {
            // Cycle-aware equality differs from equals only in comparing the vehicle shapes
            // through theUtil.equal with the shared comparedSet. All other fields use ordinary
            // equality.
            return equals(other, (o1, o2) -> theUtil.equal(o1, o2, comparedSet));
        }
        
        private boolean equals(Object other, BiPredicate<Object, Object> customEquals) {
            if (other == this)
                return true;
            if ((other == null) || (other.getClass() != getClass()))
                return false;
            
            OccShape otherShape = (OccShape)other;
            // A cylinder never equals a polygon, even if the remaining fields match.
            if (type != otherShape.type)
                return false;
            if (!Objects.equals(minSqueezeFactor, otherShape.minSqueezeFactor))
                return false;
            
            boolean same = false;
            switch (type) {
            case CYLINDER:
                // Dereferences shoulderWidth and height, so a cylinder must have both non-null,
                // while geomShoulderWidth may be null, as it is by default.
                same = (shoulderWidth.equals(otherShape.shoulderWidth) &&
                       Objects.equals(geomShoulderWidth, otherShape.geomShoulderWidth) &&
                       height.equals(otherShape.height));
                break;

            case POLYGON:
                same = customEquals.test(vehicleShape, otherShape.vehicleShape);
                break;
            }
            return same;
        }
        
        /**
         * Returns the width of this shape: the maximum shoulder width for a cylinder, or the radius computed from the
         * vehicle's pivot and body points for a polygon.
         */
        public UnitDouble getWidth() {
            // For a cylinder, returns the curve's maximum; for a ConstantCurve of 0.4558 m this is
            // 0.4558 m. For a polygon, VehicleBody computes a radius from the vehicle's pivot and
            // body points, taken as metres.
            if (type.equals(VehicleShape.ShapeType.CYLINDER))
                return shoulderWidth.getMax();
            if (type.equals(VehicleShape.ShapeType.POLYGON)) {
                double w = VehicleBody.computeRadius(vehicleShape.getProperty(VehicleShape.PROP_PIVOT), vehicleShape.getBodyPoints());
                return new UnitDouble(w, SI.METER);
            }
            return null;
        }

        public String format() {
            switch (type) {
            case CYLINDER:
                // The cylinder summary shows the shoulder-width curve formatted by guiCurveUtil
                // with the argument 6; the height is not shown.
                return String.format(Intl.intl("Cylinder: shoulder width = %s"), guiCurveUtil.format((IDistributedVal<UnitDouble>)shoulderWidth, 6));

            case POLYGON:
                return String.format(Intl.intl("Polygon: %s"), vehicleShape.getName());
            }
            assert false;
            return Intl.intl("<none>");
        }
        
        public String toString() {
            return format();
        }

        /**
         * Makes a weak dependency from the shape property to its vehicle shape. The vehicle shape
         * is listed only when one is present, so cylinders depend on nothing. When the vehicle
         * shape is replaced, modifyVehicleShape swaps it in; a null replacement turns the shape
         * into a cylinder.
         */
        public static DepCallback<MerlinData, ICompElement, OccShape, VehicleShape> newVehicleDepCallback(ProfileProps.DistProp<OccShape, OccShape> prop) {
            return Dependencies.<ICompElement, OccShape, VehicleShape>newDependency(prop, DLink.WEAK, VehicleShape.class, 
                    (md, src, oldShape) -> (oldShape.vehicleShape != null)? Stream.of(oldShape.vehicleShape) : Stream.empty(), 
                    Predicates.alwaysTrue(),
                    (md, src, oldShape, old, repl) -> {
                        if (oldShape == null) {
                            assert false : String.format("Unexpected null VehicleShape from %s.", src.getName());
                            return null;
                        }
                        return oldShape.modifyVehicleShape(repl);
                    });
        }

        /**
         * Reports errors for this shape to the given consumer; no errors are currently reported.
         */
        public void getErrors(MerlinData md, IMerlinObj owner, Consumer<? super SimError> errors) {
        }
        
        /**
         * @return A converted copy of this occupant shape where Curve fields have been converted to constants
         * using the specified seeds.
         */
        public OccShape toOccValue(OccProfile profile, long profSeed, long orientSeed) {
            // Reads each component from the given profile, not from this shape's own fields.
            // Shoulder width and height are sampled with the supplied seeds and wrapped back into
            // ConstantCurves. Geometry width, vehicle and squeeze factor are copied as stored.
            UnitDouble shoulderWidth = profile.toOccValue(OccProfile.PROP_DIAMETER, profSeed, orientSeed);
            UnitDouble geomShoulderWidth =  profile.getProperty(OccProfile.PROP_GEOM_DIAMETER);
            UnitDouble height = profile.toOccValue(OccProfile.PROP_HEIGHT, profSeed, orientSeed);
            VehicleShape vehicleShape = profile.getProperty(OccProfile.PROP_VEHICLE_SHAPE);
            Double minSqueezeFactor = profile.getProperty(OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST);
            
            return new OccShape(vehicleShape, new ConstantCurve(shoulderWidth), geomShoulderWidth, new ConstantCurve(height), 
                    minSqueezeFactor);
        }
    }
    
    /**
     * Base class for functions designed to return speed-density functions appropriate for a given profile
     * and movement type.
     */
    public static interface IProfileFunction extends Function<OccProfile, IFunction1d> {
        
        /**
         * @return The speed-density function for the given profile, using parent profile if necessary.  Null is allowed to be
         * passed to fetch a default function.  Null returned as a fallback if no function can be found (e.g. non null profile
         * does not define a speed-density function and neither does ancestor or default profiles).
         */
        IFunction1d apply(OccProfile profile);
        
        /**
         * @return A format for display in the GUI.
         */
        String format();
    }
    
    /**
     * Use the fundamental curve for the profile.
     */
    public static class FromLevelFundamental implements IProfileFunction, Serializable {

        static final long serialVersionUID = 1L;
        
        /**
         * Single shared instance. The constructor is private, and readResolve returns this
         * instance after deserialization, so the identity-based equals stays valid.
         */
        public static final FromLevelFundamental INSTANCE = new FromLevelFundamental();
        
        private FromLevelFundamental() {}

        @Override
        public IFunction1d apply(OccProfile profile) {
            // A null profile has no fundamental to inherit from, so null is returned rather than
            // PROP_FUNDAMENTAL's default.
            if (profile == null)
                return null;
            // Reads through the parent chain, so a sloped-surface setting follows whatever
            // level-terrain curve the profile currently inherits.
            return profile.getProperty(PROP_FUNDAMENTAL);
        }

        @Override
        public boolean equals(Object obj) {
            // Identity equality suffices because deserialization always yields INSTANCE; hashCode
            // is left as the identity hash, which matches.
            return (obj == this);
        }
        
        public Object readResolve() throws ObjectStreamException {
            return INSTANCE;
        }

        @Override
        public String format() {
            return Intl.intl("From Fundamental");
        }
    }
    
    /**
     * Use a fixed function regardless of the profile.
     */
    public static class ConstProfileFunction implements IProfileFunction, Serializable {

        static final long serialVersionUID = 1L;
        
        /**
         * Must be non-null: equals and hashCode both dereference it.
         */
        public final IFunction1d function;
        
        public ConstProfileFunction(IFunction1d fund) {
            this.function = fund;
        }

        @Override
        public IFunction1d apply(OccProfile profile) {
            return function;
        }

        @Override
        public boolean equals(Object obj) {
            // && binds tighter than ||, so the cast runs only after the instanceof check has
            // passed.
            return (obj == this) || (obj instanceof ConstProfileFunction) && ((ConstProfileFunction)obj).function.equals(function);
        }
        
        @Override
        public int hashCode() {
            // XORs a fixed constant with the function's hash, so equal functions give equal
            // hashes, consistent with equals.
            return 0x1908F3E ^ function.hashCode();
        }

        @Override
        public String format() {
            return function.format(MerlinUtil.getDisplayUnitSupplier());
        }
    }

    /**
     * Model scenario components that can be used by occupants.
     */
    public static class CompRestrictions implements Serializable, Cloneable, ISurrogate {

        /**
         * All state lives in one listed-component set plus one CompRestrictionsInfo per Type. A
         * false rejected flag makes the list an allow-list for that type; true makes it a
         * deny-list. Instances are handled as values: every modifier clones and reassigns fields
         * on the clone, leaving the original unchanged.
         */
        static final long serialVersionUID = 1L;

        /**
         * Rejected with an empty list: nothing is denied, so every component of the type is
         * accepted. It is the fallback for types missing from the constructor map.
         */
        public static final CompRestrictionsInfo ALL = new CompRestrictionsInfo(true, Mode.ALL);

        private static final Predicate<EgressStair> isEscalator = stair -> stair.isEscalator();
        /**
         * Stairs are exactly the EgressStair objects that are not escalators, so STAIR and
         * ESCALATOR split that class with no overlap.
         */
        private static final Predicate<EgressStair> isStair = isEscalator.negate();

        private static final Predicate<EgressCorridor> isMovingWalkway = ramp -> ramp.isMovingWalkway();
        private static final Predicate<EgressCorridor> isWalkway = ramp -> ramp.isWalkway();

        /**
         * The one set shared by every type. getObjects(Type) separates it by class and by the
         * type's filter.
         */
        private Set<IMerlinObj> comps;

        private CompRestrictionsInfo roomInfo;
        private CompRestrictionsInfo doorInfo;
        private CompRestrictionsInfo stairInfo;
        private CompRestrictionsInfo escalatorInfo;
        private CompRestrictionsInfo rampInfo;
        private CompRestrictionsInfo movingWalkwayInfo;
        private CompRestrictionsInfo elevatorInfo;
        
        public CompRestrictions() {
            // Every type gets the shared ALL instance, so stairInfo and escalatorInfo refer to the
            // same object. The identity checks in get() rely on this distinction.
            this(Collections.emptySet(), Collections.emptyMap());
        }
        
        public CompRestrictions(Set<IMerlinObj> comps, Map<Type, CompRestrictionsInfo> infos) {
            // unmodifiableSet wraps the given set without copying it, so the caller must not
            // change that set afterwards.
            this.comps = Collections.unmodifiableSet(comps);
            for (Type type : Type.values()) {
                // Any type missing from the map falls back to ALL, so a partial map still leaves
                // no info field null.
                type.set.accept(this, infos.getOrDefault(type, ALL));
            }
        }
        
        /**
         * Note the argument order: doorInfo comes before roomInfo, unlike the field order.
         */
        public CompRestrictions(Set<IMerlinObj> comps, CompRestrictionsInfo doorInfo, CompRestrictionsInfo roomInfo, CompRestrictionsInfo stairInfo,
                CompRestrictionsInfo escalatorInfo, CompRestrictionsInfo rampInfo, CompRestrictionsInfo movingWalkwayInfo, CompRestrictionsInfo elevatorInfo) {
            this.comps = Collections.unmodifiableSet(comps);
            this.doorInfo = doorInfo;
            this.roomInfo = roomInfo;
            this.stairInfo = stairInfo;
            this.escalatorInfo = escalatorInfo;
            this.rampInfo = rampInfo;
            this.movingWalkwayInfo = movingWalkwayInfo;
            this.elevatorInfo = elevatorInfo;
        }

        /**
         * When a stream lacks the escalator or moving-walkway info, those fields deserialize as
         * null. They are then given the same rejected flag and mode as the stair and ramp info, so
         * escalators and walkways keep the restriction they shared before.
         */
        private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
            in.defaultReadObject();
            if (escalatorInfo == null)
                escalatorInfo = new CompRestrictionsInfo(stairInfo.rejected, stairInfo.mode);
            if (movingWalkwayInfo == null)
                movingWalkwayInfo = new CompRestrictionsInfo(rampInfo.rejected, rampInfo.mode);
        }

        /**
         * Replaces the list in a clone. Any type left with no listed objects has its mode reset: a
         * deny-list becomes ALL and an allow-list becomes NONE, because an empty list means all or
         * nothing for that type. For example, removing the last listed door from an allow-list in
         * FROM_LIST mode yields mode NONE.
         */
        public CompRestrictions modifyObjs(Set<IMerlinObj> objs) {
            CompRestrictions clone = clone();
            clone.comps = Collections.unmodifiableSet(objs);
            for (Type type : Type.values()) {
                if (clone.getObjects(type).isEmpty()) {
                    CompRestrictionsInfo info = clone.getTypeInfo(type);
                    Mode newMode = info.rejected ? Mode.ALL : Mode.NONE;
                    CompRestrictionsInfo newInfo = info.applyMode(newMode);
                    type.set.accept(clone, newInfo);
                }
            }
            return clone;
        }

        public Set<IMerlinObj> getObjs() {
            return comps;
        }

        /**
         * Looks up the type's info, then decides by list membership. Objects of an unknown type
         * make getTypeInfo return null, and isTypeAccepted would then dereference that null.
         */
        public boolean isAccepted(IMerlinObj obj) {
            CompRestrictionsInfo info = getTypeInfo(obj);
            boolean typeAccepted = isTypeAccepted(info);

            // For an escalator whose mode is UP_ONLY or DOWN_ONLY, the acceptance flag is XORed
            // with whether its orientation matches the mode. The flag is inverted once more when
            // the escalator is oriented neither up nor down. The list test below then uses the
            // adjusted flag.
            if ((obj instanceof EgressStair stair)) {
                if (stair.isEscalator() && ((escalatorInfo.mode == Mode.UP_ONLY) || (escalatorInfo.mode == Mode.DOWN_ONLY))) {
                    if (escalatorInfo.mode == Mode.UP_ONLY)
                        typeAccepted ^= stair.isOrientedUp();
                    if (escalatorInfo.mode == Mode.DOWN_ONLY)
                        typeAccepted ^= stair.isOrientedDown();
                    if (!stair.isOrientedDown() && !stair.isOrientedUp())
                        typeAccepted = !typeAccepted;
                }
            }

            // Accepted exactly when the flag and list membership agree. For example, with a door
            // deny-list (rejected true, so the flag is false), a listed door returns false and an
            // unlisted door returns true.
            return (typeAccepted && comps.contains(obj)) || (!typeAccepted && !comps.contains(obj));
        }
        
        public CompRestrictions accept(Collection<? extends IMerlinObj> objs) {
            return add(objs, true /*accept*/);
        }

        public CompRestrictions reject(Collection<? extends IMerlinObj> objs) {
            return add(objs, false /*accept*/);
        }

        /**
         * Wraps the already unmodifiable set again; callers can read it but not change it.
         */
        public Set<IMerlinObj> getComps() {
            return Collections.unmodifiableSet(comps);
        }
        
        /**
         * Returns this unchanged when every object already has the requested decision, so callers
         * can compare by identity to detect a no-op.
         */
        private CompRestrictions add(Collection<? extends IMerlinObj> objs, boolean accept) {
            // modify as little as possible if reject/accept decisions aren't changing
            if (objs.stream().allMatch(o -> isAccepted(o) == accept)) {
                return this;
            }
            
            CompRestrictions modified = clone();
            HashSet<IMerlinObj> comps = new HashSet<>(modified.comps);
            for (IMerlinObj obj : objs) {
                // Objects of unknown type are skipped; getType also trips an assertion for them.
                Type type = getType(obj);
                if (type == null) {
                    continue;
                }
                CompRestrictionsInfo info = type.get.apply(modified);
                boolean typeAccepted = isTypeAccepted(info);
                // If the requested decision matches the list's meaning, the object is added and
                // the type switches to FROM_LIST. Otherwise it is removed. For example, rejecting
                // a door under a deny-list adds it, while accepting it under that deny-list
                // removes it.
                if (accept == typeAccepted) {
                    comps.add(obj);
                    type.set.accept(modified, info.applyMode(Mode.FROM_LIST));
                } else {
                    comps.remove(obj);
                }
            }

            // Finishes through modifyObjs, so a type whose list became empty has its mode reset to
            // ALL or NONE.
            return modified.modifyObjs(comps);
        }

        public static boolean isTypeAccepted(CompRestrictionsInfo info) {
            return !info.rejected;
        }

        public static Mode getTypeMode(CompRestrictionsInfo info) {
            return info.mode;
        }

        /**
         * Returns the type corresponding to this object or null if unknown.
         */
        private static Type getType(IMerlinObj obj) {
            // Returns the first Type, in declaration order, whose class and filter both match.
            // Reordering the constants can therefore change how an object is classified.
            Type result = Stream.of(Type.values()).filter(t -> t.clazz.isInstance(obj) && t.filter.test(obj)).findFirst().orElse(null);
            if (result == null) {
                // this should never happen
                assert false;
                return null;
            }
            return result;
        }

        public CompRestrictionsInfo getTypeInfo(IMerlinObj obj) {
            Type type = getType(obj);
            if (type == null) {
                return null;
            }
            return type.get.apply(this);
        }

        public CompRestrictionsInfo getTypeInfo(Type type) {
            return type.get.apply(this);
        }

        /**
         * Returns null for an object of unknown type rather than a modified copy.
         */
        public CompRestrictions modifyTypeInfo(IMerlinObj obj, CompRestrictionsInfo info) {
            Type type = getType(obj);
            if (type == null) {
                return null;
            }
            return modifyTypeInfo(type, info);
        }

        public CompRestrictions modifyTypeInfo(Type type, CompRestrictionsInfo info) {
            // Returns this when the info is already equal, matching the copy-on-change rule of the
            // other modifiers.
            if (type.get.apply(this).equals(info)) {
                return this;
            }
            
            CompRestrictions result = clone();
            type.set.accept(result, info);
            return result;
        }

        @SuppressWarnings({ "unchecked" })
        @Override
        protected final CompRestrictions clone() {
            try {
                return (CompRestrictions)super.clone();
            } catch (CloneNotSupportedException e) {
                assert false;
                return null;
            }
        }

        /**
         * Returns a new mutable set of listed objects of the class. The unchecked cast is guarded
         * by isInstance.
         */
        public <T extends IMerlinObj> Set<T> getObjs(Class<T> clazz) {
            Set<T> objs = new HashSet<>();
            for (IMerlinObj obj : comps) {
                if (clazz.isInstance(obj)) {
                    objs.add((T)obj);
                }
            }
            return objs;
        }

        @Override
        public boolean equals(Object other) {
            if (other == this)
                return true;
            if ((other == null) || (other.getClass() != getClass()))
                return false;
            
            CompRestrictions otherRest = (CompRestrictions)other;
            // Compares the list with set equality and every type's info; mode and rejected flag
            // both count.
            return comps.equals(otherRest.comps) &&
                    compareRestrictions(otherRest);
        }

        @Override
        public int hashCode() {
            // Sums the list hash and every info hash, so equal instances, which have equal lists
            // and infos, hash equally.
            return comps.hashCode() + Stream.of(Type.values()).mapToInt(t -> t.get.apply(this).hashCode()).sum();
        }
        
        @Override
        public boolean surrogateEquals(Object other) {
            if (other == this)
                return true;
            if ((other == null) || (other.getClass() != getClass()))
                return false;
            
            CompRestrictions otherRest = (CompRestrictions)other;
            // Same as equals, except that the lists are compared through
            // theUtil.surrogateSetsEqual.
            return theUtil.surrogateSetsEqual(comps, otherRest.comps) &&
                    compareRestrictions(otherRest);
        }

        private boolean compareRestrictions(CompRestrictions otherRest) {
            return Stream.of(Type.values()).allMatch(t -> t.get.apply(otherRest).equals(t.get.apply(this)));
        }

        public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
            return getRejected(clazz, root, cr, Predicates.alwaysTrue(), false /*alwaysAddToList*/);
        }

        public <T extends IMerlinObj> Set<T> getRejected(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr, Predicate<IMerlinObj> filter,
                boolean alwaysAddToList) {
            return get(clazz, root, filter, false /*accept*/, cr, alwaysAddToList);
        }
        
        public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr) {
            return getAccepted(clazz, root, cr, Predicates.alwaysTrue(), false /*alwaysAddToList*/);
        }

        public <T extends IMerlinObj> Set<T> getAccepted(Class<T> clazz, Composite<? extends IMerlinObj> root, CompRestrictionsInfo cr, Predicate<IMerlinObj> filter,
                boolean alwaysAddToList) {
            return get(clazz, root, filter, true /*accept*/, cr, alwaysAddToList);
        }

        /**
         * When the type's decision already equals the one requested, and alwaysAddToList is false,
         * the listed objects themselves are the answer. Otherwise the answer is the complement:
         * every object of the class under root minus the listed ones. The caller's filter is
         * applied in both cases.
         */
        private <T extends IMerlinObj> Set<T> get(Class<T> clazz, Composite<? extends IMerlinObj> root, Predicate<IMerlinObj> filter, boolean accept,
                CompRestrictionsInfo cr, boolean alwaysAddToList) {
            Set<T> objs = getObjs(clazz);
            if ((isTypeAccepted(cr) == accept)&&(!alwaysAddToList)) {
                return theUtil.filter(objs, filter); // if already in list
            }
            
            // Flattens the whole tree under root, so the complement covers every component of the
            // class in the model.
            Set<T> allObjs = new HashSet<>(root.flatten(clazz));
            // Compares infos by identity. When stairInfo and escalatorInfo are one shared object,
            // as after the default constructor, neither pruning branch runs and the caller's
            // filter alone separates stairs from escalators.
            if ((clazz == EgressStair.class) && (cr == stairInfo) && (cr != escalatorInfo) && (allObjs.size() > 0)) {
                // leave escalators out when only stairs are considered
                ArrayList<T> list = new ArrayList<>();
                for (T obj : allObjs) {
                    if (isEscalator.test((EgressStair)obj)) {
                        list.add(obj);
                    }
                }
                allObjs.removeAll(list);
            }
            if ((clazz == EgressStair.class) && (cr == escalatorInfo) && (cr != stairInfo) && (allObjs.size() > 0)) {
                // leave stairs out when only escalators are considered
                ArrayList<T> list = new ArrayList<>();
                for (T obj : allObjs) {
                    if (!isEscalator.test((EgressStair)obj)) {
                        list.add(obj);
                    }
                }
                allObjs.removeAll(list);
            }
            
            // Same identity rule as for stairs, applied to ramps versus moving walkways.
            if ((clazz == EgressCorridor.class) && (cr == rampInfo) && (cr != movingWalkwayInfo) && (allObjs.size() > 0)) {
                // leave moving walkways out when only walkways are considered
                ArrayList<T> list = new ArrayList<>();
                for (T obj : allObjs) {
                    if (isMovingWalkway.test((EgressCorridor)obj)) {
                        list.add(obj);
                    }
                }
                allObjs.removeAll(list);
            }
            if ((clazz == EgressCorridor.class) && (cr == movingWalkwayInfo) && (cr != rampInfo) && (allObjs.size() > 0)) {
                // leave walkways out when only moving walkways are considered
                ArrayList<T> list = new ArrayList<>();
                for (T obj : allObjs) {
                    if (!isMovingWalkway.test((EgressCorridor)obj)) {
                        list.add(obj);
                    }
                }
                allObjs.removeAll(list);
            }
            // Removing the listed objects turns the flattened set into the complement of the list.
            allObjs.removeAll(objs);

            return theUtil.filter(allObjs, filter);
        }

        /**
         * @return The set of all rejected components.
         */
        public Set<IMerlinObj> getAllRejected(MerlinData md) {
            // Gathers rejected components type by type, each with its own info and with a filter
            // so that stairs, escalators, ramps and moving walkways do not leak into each other's
            // results.
            Set<IMerlinObj> allRejected = new HashSet<>();
            OccProfile.CompRestrictions cr = this;
            // In UP_ONLY or DOWN_ONLY mode, escalators are always taken from the full flattened
            // set; the loop below then decides which of them stay.
            boolean alwaysAddEscalatorsToList = (escalatorInfo.mode == Mode.UP_ONLY) || (escalatorInfo.mode == Mode.DOWN_ONLY);
            allRejected.addAll(cr.getRejected(EgressRoom.class, md.floors, cr.roomInfo));
            allRejected.addAll(cr.getRejected(EgressDoor.class, md.floors, cr.doorInfo));
            allRejected.addAll(cr.getRejected(EgressStair.class, md.floors, cr.stairInfo, stair -> !((EgressStair)stair).isEscalator(), 
                    false /*alwaysAddToList*/));
            allRejected.addAll(cr.getRejected(EgressStair.class, md.floors, cr.escalatorInfo, stair -> ((EgressStair)stair).isEscalator(), 
                    alwaysAddEscalatorsToList));
            // The corridor filters drop EgressStair objects, which flattening EgressCorridor may
            // also return.
            allRejected.addAll(cr.getRejected(EgressCorridor.class, md.floors, cr.rampInfo, 
                    comp -> !(comp instanceof EgressStair) && !((EgressCorridor)comp).isMovingWalkway(), false /*alwaysAddToList*/));
            allRejected.addAll(cr.getRejected(EgressCorridor.class, md.floors, cr.movingWalkwayInfo, 
                    comp -> !(comp instanceof EgressStair) && ((EgressCorridor)comp).isMovingWalkway(), false /*alwaysAddToList*/));
            // Elevators are flattened from md.elevators rather than md.floors.
            allRejected.addAll(cr.getRejected(Elevator.class, md.elevators, cr.elevatorInfo));
            // Without a direction mode, the collected set is final.
            if ((escalatorInfo.mode != Mode.UP_ONLY) && (escalatorInfo.mode != Mode.DOWN_ONLY))
                return allRejected;
            Set<IMerlinObj> finalRejected = new HashSet<>();
            // for escalator, if the rejected type is up or down only, prune off the unbounded escalators and the escalator not matching up or down only type restriction
            for (IMerlinObj comp : allRejected) {
                // Keeps an escalator only if it has no orientation or runs against the mode; all
                // non-escalators are kept unchanged.
                if ((comp instanceof EgressStair) && ((EgressStair)comp).isEscalator()) {
                    if (!((EgressStair)comp).isOrientedUp() && !((EgressStair)comp).isOrientedDown()) {
                        finalRejected.add(comp);
                    }
                    if ((escalatorInfo.mode == Mode.UP_ONLY) && ((EgressStair)comp).isOrientedDown()) {
                        finalRejected.add(comp);
                    }
                    if ((escalatorInfo.mode == Mode.DOWN_ONLY) && ((EgressStair)comp).isOrientedUp()) {
                        finalRejected.add(comp);
                    }
                } else {
                    finalRejected.add(comp);
                }
            }
            return finalRejected;
        }        
        
        /**
         * @return The set of all accepted components.
         */
        public Set<IMerlinObj> getAllAccepted(MerlinData md) {
            // Same collection as getAllRejected but for accepted components. In a direction mode,
            // only escalators oriented with the mode stay; escalators with no orientation are
            // dropped.
            Set<IMerlinObj> allAccepted = new HashSet<>();
            OccProfile.CompRestrictions cr = this;
            boolean alwaysAddToList = (escalatorInfo.mode == Mode.UP_ONLY) || (escalatorInfo.mode == Mode.DOWN_ONLY);
            allAccepted.addAll(cr.getAccepted(EgressRoom.class, md.floors, cr.roomInfo));
            allAccepted.addAll(cr.getAccepted(EgressDoor.class, md.floors, cr.doorInfo));
            allAccepted.addAll(cr.getAccepted(EgressStair.class, md.floors, cr.stairInfo, stair -> !((EgressStair)stair).isEscalator(), false /*alwaysAddToList*/));
            allAccepted.addAll(cr.getAccepted(EgressStair.class, md.floors, cr.escalatorInfo, stair -> ((EgressStair)stair).isEscalator(), alwaysAddToList));
            allAccepted.addAll(cr.getAccepted(EgressCorridor.class, md.floors, cr.rampInfo, 
                    comp -> !(comp instanceof EgressStair) && !((EgressCorridor)comp).isMovingWalkway(), false /*alwaysAddToList*/));
            allAccepted.addAll(cr.getAccepted(EgressCorridor.class, md.floors, cr.movingWalkwayInfo, 
                    comp -> !(comp instanceof EgressStair) && ((EgressCorridor)comp).isMovingWalkway(), false /*alwaysAddToList*/));
            allAccepted.addAll(cr.getAccepted(Elevator.class, md.elevators, cr.elevatorInfo));
            if ((escalatorInfo.mode != Mode.DOWN_ONLY) && (escalatorInfo.mode != Mode.UP_ONLY))
                return allAccepted;
            Set<IMerlinObj> finalAccepted = new HashSet<>();
            // for escalator, if the accepted type is up or down only, keep only the escalators matching the up or down only type restriction
            for (IMerlinObj comp : allAccepted) {
                if ((comp instanceof EgressStair) && ((EgressStair)comp).isEscalator()) {
                    if ((escalatorInfo.mode == Mode.UP_ONLY) && ((EgressStair)comp).isOrientedUp()) {
                        finalAccepted.add(comp);
                    }
                    if ((escalatorInfo.mode == Mode.DOWN_ONLY) && ((EgressStair)comp).isOrientedDown()) {
                        finalAccepted.add(comp);
                    }
                } else {
                    finalAccepted.add(comp);
                }
            }
            return finalAccepted;
        }

        public String format() {
            return "";
        }
        
        /**
         * Uses exact class equality through List.contains, so a subclass of an allowed class is
         * not accepted.
         */
        public static boolean isAcceptableType(Class<? extends ICompElement> clazz) {
            List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
            return allowedClasses.contains(clazz);
        }

        public static Class<?>[] getAllowedClasses() {
            return new Class[] {EgressDoor.class, EgressRoom.class, EgressStair.class, EgressCorridor.class, Elevator.class};
        }
        
        /**
         * Checks each flattened object's exact runtime class, so one subclass instance anywhere in
         * the selection makes this return false.
         */
        public static boolean allAcceptableTypes(MerlinSelectionModel sel) {
            List<Class<?>> allowedClasses = Arrays.asList(getAllowedClasses());
            for (IMerlinObj obj : sel.flatten(IMerlinObj.class)) {
                if (!allowedClasses.contains(obj.getClass())) {
                    return false;
                }
            }
            
            return true;
        }

        /**
         * Filters the shared list by the type's class and filter, so STAIR and ESCALATOR each see
         * only their own EgressStair objects.
         */
        public Collection<IMerlinObj> getObjects(Type type) {
            return theUtil.filter(comps, type.clazz, type.filter);
        }

        /**
         * Creates the dependency callback that removes or replaces restricted components of the given type.
         */
        public static <T extends IMerlinObj> DepCallback<MerlinData, ICompElement, CompRestrictions, T> newCallback(
                ProfileProps.UnaryProp<CompRestrictions> prop, Type type) {
            // Makes a weak dependency from the property on each listed object of the type. When
            // one is replaced, the copy swaps it in; when the replacement is null, it is dropped.
            // The result then passes through modifyObjs, so a list that becomes empty resets that
            // type's mode.
            return Dependencies.newDependency(prop, DLink.WEAK, (Class<T>)type.clazz,
                    (md, src, restr) -> (Stream) restr.getObjects(type).stream(), 
                    type.filter,
                    (md, src, oldRestr, old, repl) -> {
                        if (oldRestr == null) {
                            assert false : String.format("Unexpected null CompRestrictions from %s.", src.getName());
                            return null;
                        }
                        HashSet<IMerlinObj> newObjs = new HashSet<>(oldRestr.comps);
                        newObjs.remove(old);
                        if (repl != null) {
                            newObjs.add(repl);
                        }
                        return oldRestr.modifyObjs(newObjs);
                    });
        }

        /**
         * Defines which scenario components can be restricted and automatically removed or replaced by the GUI.
         */
        public enum Type {
            /**
             * Each constant binds a class, an optional filter, GUI labels, accessors for its info
             * field and the modes the editor offers. Because getType takes the first match, the
             * order of constants decides classification.
             */
            DOOR(EgressDoor.class, Intl.intl("Use Doors:"), Intl.intl("Restricted Doors"), 
                    r -> r.doorInfo, (r, c) -> r.doorInfo = c, new Mode[] {Mode.ALL, Mode.NONE, Mode.FROM_LIST}),
            ROOM(EgressRoom.class, Intl.intl("Use Rooms:"), Intl.intl("Restricted Rooms"), 
                    r -> r.roomInfo, (r, c) -> r.roomInfo = c, new Mode[] {Mode.ALL, Mode.NONE, Mode.FROM_LIST}),
            /**
             * STAIR and ESCALATOR share EgressStair and differ only by the isStair and isEscalator
             * filters, which are exact complements.
             */
            STAIR(EgressStair.class, isStair, Intl.intl("Use Stairs:"), Intl.intl("Restricted Stairs"), 
                    r -> r.stairInfo, (r, c) -> r.stairInfo = c, new Mode[] {Mode.ALL, Mode.NONE, Mode.FROM_LIST}),
            ESCALATOR(EgressStair.class, isEscalator, Intl.intl("Use Escalators:"), Intl.intl("Restricted Escalators"), 
                    r -> r.escalatorInfo, (r, c) -> r.escalatorInfo = c, new Mode[] {Mode.ALL, Mode.NONE, Mode.UP_ONLY, Mode.DOWN_ONLY, Mode.FROM_LIST}),
            RAMP(EgressCorridor.class, isWalkway, Intl.intl("Use Ramps:"), Intl.intl("Restricted Ramps"), 
                    r -> r.rampInfo, (r, c) -> r.rampInfo = c, new Mode[] {Mode.ALL, Mode.NONE, Mode.FROM_LIST}),
            MOVING_WALKWAY(EgressCorridor.class, isMovingWalkway, Intl.intl("Use Moving Walkways:"), Intl.intl("Restricted Moving Walkways"), 
                    r -> r.movingWalkwayInfo, (r, c) -> r.movingWalkwayInfo = c, new Mode[] {Mode.ALL, Mode.NONE, Mode.FROM_LIST}),
            /**
             * Only ELEVATOR offers FROM_BEHAVIOR, and only ESCALATOR offers UP_ONLY and DOWN_ONLY.
             */
            ELEVATOR(Elevator.class, Intl.intl("Use Elevators:"), Intl.intl("Restricted Elevators"), 
                    r -> r.elevatorInfo, (r, c) -> r.elevatorInfo = c, new Mode[] {Mode.ALL, Mode.NONE, Mode.FROM_LIST, Mode.FROM_BEHAVIOR});
            
            public final Class<? extends IMerlinObj> clazz;
            /**
             * A raw Predicate, because one field must hold filters over different element classes;
             * callers pass it objects already checked against clazz.
             */
            public final Predicate filter;
            public final String lbl;
            public final String chooserLbl;
            public final Set<Mode> modes;
            /**
             * Private, but usable by the enclosing CompRestrictions class, which reads and writes
             * its per-type info through these instead of a switch.
             */
            private final Function<CompRestrictions, CompRestrictionsInfo> get;
            private final BiConsumer<CompRestrictions, CompRestrictionsInfo> set;
            
            private <T extends IMerlinObj> Type(Class<T> type, Predicate<? super T> test, String lbl, String chooserLbl, Function<CompRestrictions, CompRestrictionsInfo> get,
                    BiConsumer<CompRestrictions, CompRestrictionsInfo> set, Mode... modes) {
                this.clazz = type;
                this.filter = test;
                this.get = get;
                this.set = set;
                this.lbl = lbl;
                this.chooserLbl = chooserLbl;
                this.modes = Sets.fromArrayLHS(modes);
            }
            
            private <T extends IMerlinObj> Type(Class<T> type, String lbl, String chooserLbl, Function<CompRestrictions, CompRestrictionsInfo> get,
                    BiConsumer<CompRestrictions, CompRestrictionsInfo> set, Mode... modes) {
                // Types with no sub-filter accept every instance of their class.
                this(type, Predicates.alwaysTrue(), lbl, chooserLbl, get, set, modes);
            }
        }
        
        /**
         * The allowed modifications for components in a restrictions instance.  Each restricted object of a specific class has one of
         * these modes.
         */
        public enum Mode {
            ALL(Intl.intl("All"), Intl.intl("Allow all components to be used.")), 
            NONE(Intl.intl("None"), Intl.intl("Allow no components to be used.")), 
            FROM_LIST(Intl.intl("From List..."), Intl.intl("Choose allowed components from a list.")), 
            UP_ONLY(Intl.intl("Up Only"), Intl.intl("Only allow components that move occupants up.")), 
            DOWN_ONLY(Intl.intl("Down Only"), Intl.intl("Only allow components that move occupants down.")), 
            FROM_BEHAVIOR(Intl.intl("Based on Behavior"), Intl.intl("Only use elevators if part of a \"Goto Elevator\" behavior action."));

            public final String name;
            public final String desc;

            Mode(String name, String desc) {
                this.name = name;
                this.desc = desc;
            }
        }

        /**
         * Simple class to hold data pertaining to a type of component in a restriction instance.
         */
        public static class CompRestrictionsInfo implements Serializable {
            /**
             * Immutable pair of rejected flag and mode; applyRejected and applyMode return new
             * instances instead of mutating.
             */
            static final long serialVersionUID = 1L;

            public final boolean rejected;
            public final Mode mode;

            public CompRestrictionsInfo(boolean rejected, Mode mode) {
                this.rejected = rejected;
                this.mode = mode;
            }
            
            /**
             * Returns this when nothing changes, which keeps identity comparisons against
             * stairInfo and escalatorInfo stable.
             */
            public CompRestrictionsInfo applyRejected(boolean rejected) {
                if (rejected == this.rejected) {
                    return this;
                }
                return new CompRestrictionsInfo(rejected, this.mode);
            }

            public CompRestrictionsInfo applyMode(Mode mode) {
                if (mode == this.mode) {
                    return this;
                }
                return new CompRestrictionsInfo(this.rejected, mode);
            }
            
            public CompRestrictionsInfo() {
                // Rejected with mode ALL, the same state as CompRestrictions.ALL, though as a
                // different object.
                this(true /*rejected*/, Mode.ALL);
            }

            @Override
            public boolean equals(Object other) {
                // An instanceof test, so null and foreign types return false, and subclasses of
                // this class compare by their two fields.
                if (!(other instanceof CompRestrictionsInfo))
                    return false;
                return rejected == ((CompRestrictionsInfo)other).rejected && mode == ((CompRestrictionsInfo)other).mode;
            }
            
            @Override
            public int hashCode() {
                // Combines the mode hash with the flag, consistent with equals over those two
                // fields.
                return mode.hashCode() + (rejected? 1 : 0);
            }
        }
    }
    
    /**
     * Serialized form of a property reference. readResolve looks up the key in ALL_PROPS, so after
     * deserialization the object is the registered descriptor and identity comparisons with the
     * PROP_ constants still hold.
     */
    public static class SerializedProp implements Serializable {

        private static final long serialVersionUID = 1L;
        private final Object key;

        public SerializedProp(Object key) {
            this.key = key;
        }
        
        private Object readResolve() throws ClassNotFoundException {
            Object gprop = ALL_PROPS.getProp(key);
            if (gprop == null) {
                // An unknown key trips an assertion; otherwise this wrapper itself is returned,
                // not a descriptor.
                assert false;
                return this;
            }
            return gprop;
        }
    }

    /**
     * The parent chain must not loop: getProperty walks parents until it reaches null, so a cycle
     * would never end.
     */
    private OccProfile d_parent;
    
    /**
     * Local values only, keyed by each property's key. A key present with a null value still
     * counts as defined and shadows the parent.
     */
    private Map<Object, Object> d_data;
    
    /**
     * Resolves the stored distribution through the parent chain, then lets the property sample it
     * with the given seeds.
     */
    public <SampledT, DistT> SampledT toOccValue(IProfileProp<SampledT, DistT> oprop, long profileSeed, long orientSeed) {
        DistT distVal = getProperty(oprop.asProp());
        return oprop.toOccValue(this, distVal, profileSeed, orientSeed);
    }

    private UnitDouble getSpacingVal(long profSeed, long orientSeed) {
        // The sampled Spacing already holds a constant, so its average is the one value.
        return toOccValue(PROP_SPACING, profSeed, orientSeed).val.getAvg();
    }

    /**
     * How to determine an occupant's preferred spacing from the sampled {@link #PROP_SPACING} value.
     */
    public static enum SpacingType {
        /**
         * Uses the sampled spacing value directly as the comfort distance.
         */
        COMFORT_DIST(Intl.intl("Personal Distance"), (agent, rnd) -> agent.getProfile().getSpacingVal(agent.getProfileSeed(), agent.getOrientSeed())),
        /**
         * Reads the sampled value as a queue density per square metre and uses half of the
         * occupant's sampled shoulder width as its radius. For example, a density of 4 per m² with
         * radius 0.2 m gives 2/(2 × 1.8612) − 0.4 ≈ 0.137 m.
         */
        DENSITY(Intl.intl("From Queue Density"), (agent, rnd) -> {
            UnitDouble radius = agent.toOccValue(PROP_DIAMETER).scale(0.5);
            UnitDouble density = agent.getProfile().getSpacingVal(agent.getProfileSeed(), agent.getOrientSeed());
            double cd = getComfortDistanceFromDensity(density.getValue(Unit.ONE.divide(SI.METER.pow(2))), radius.getValue(SI.METER));
            return new UnitDouble(cd, SI.METER);
        }),
        /**
         * Reads the sampled value as area per occupant and inverts it into a density. For example,
         * 0.5 m² gives density 2, and with the default 0.4558 m width (radius 0.2279 m) the
         * distance is 2/(1.4142 × 1.8612) − 0.4558 ≈ 0.304 m.
         */
        AREA(Intl.intl("From Queue Area"), (agent, rnd) -> {
            UnitDouble radius = agent.toOccValue(PROP_DIAMETER).scale(0.5);
            UnitDouble area = agent.getProfile().getSpacingVal(agent.getProfileSeed(), agent.getOrientSeed());
            double cd = getComfortDistanceFromDensity(1/area.getValue(SI.METER.pow(2)), radius.getValue(SI.METER));
            return new UnitDouble(cd, SI.METER);
        });
        
        public final String desc;
        /**
         * The Random argument is unused by all three constants, whose values come from the agent's
         * seeds.
         */
        public final BiFunction<EgressAgent, Random, UnitDouble> getComfortDist;

        private SpacingType(String desc, BiFunction<EgressAgent, Random, UnitDouble> gcd) {
            this.desc = desc;
            this.getComfortDist = gcd;
        }

    }

    /**
     * @param d - Queue density.
     * @param r - Radius of occupant.
     * @return Computed comfort distance from queue density and occupant radius, never negative.
     */
    public static double getComfortDistanceFromDensity(double d, double r) {
        // Computes 2/(√d · 12^¼) − 2r, clamped at zero. For example, d = 1 and r = 0.2 give
        // 2/1.8612 − 0.4 ≈ 0.675 m. A density of 0 gives positive infinity, because the division
        // by zero is in floating point.
        return Math.max((2.0 / (Math.sqrt(d) * Math.pow(12, 0.25)) - 2 * r), 0);  
    }
    
    /**
     * A class encapsulating the parameters for deciding the comfort distance to other occupants.
     */
    public static class Spacing implements Serializable {

        static final long serialVersionUID = 1L;
        
        public final SpacingType type;
        public final ICurve val;

        public Spacing(SpacingType type, ICurve val) {
            this.type = type;
            this.val = val;
        }

        @Override
        public boolean equals(Object o) {
            // val must be non-null, because equals dereferences it.
            return (o == this) || ((o instanceof Spacing) && ((Spacing)o).type == this.type && ((Spacing)o).val.equals(this.val));
        }

        @Override
        public int hashCode() {
            return 0xA234FF3E ^ Objects.hash(type, val);
        }

        public String format() {
            if (type == SpacingType.COMFORT_DIST)
                return String.format("%s", guiCurveUtil.format((IDistributedVal<UnitDouble>)val));
            return String.format("%s=%s", type.desc, guiCurveUtil.format((IDistributedVal<UnitDouble>)val));
        }

        @Override
        public String toString() {
            return format();
        }

        /**
         * Returns true if the value is a constant.
         */
        public boolean isConstant() {
            return val.isConstant();
        }

        /**
         * @return A converted copy of this spacing where the distributed value has been converted to a constant
         * value using the given seeds.
         */
        public Spacing getValue(OccProfile profile, long spacingSeed, long profileSeed) {
            // A constant spacing is returned as is. Otherwise one value is drawn with a Random
            // seeded by spacingSeed XOR profileSeed and wrapped in a ConstantCurve. The profile
            // argument is not used.
            if (val.isConstant())
                return this;
            long newSeed = spacingSeed ^ profileSeed;
            Random rand = new Random(newSeed);
            return new Spacing(type, new ConstantCurve((UnitDouble)val.getValue(rand)));
        }
    }

    /**
     * @param ymin The speed fraction at the end of the function.
     * @return The SFPE speed-density function: full speed up to a density of 0.55, then decreasing linearly to ymin.
     */
    public static IFunction1d getSFPEFundamentalCurve(double ymin) {
        double densityFactor = 0.266;
        double m = -0.31158486587794304;
        // The intercept b is chosen so that the line with slope m passes through (0.55, 1.0).
        double b = 1.0 - m * 0.55;
        // Solves the line for the density where the fraction reaches ymin. For ymin = 0.15, xmin =
        // (0.15 − 1.17137)/m ≈ 3.278, so the curve runs from (0.55, 1.0) to about (3.278, 0.15).
        double xmin = (ymin - b) / m;
        double[] x = {0.55, xmin};
        double[] y = {1.0, ymin};
        // The density values use SIUS unit code 3, matching the density variable in
        // newFundamentalProp, and the fractions are dimensionless.
        PiecewiseFunction1d.Entry[] entries = {
                new PiecewiseFunction1d.Entry(SIUS.newud(x[0], 3), new UnitDouble(y[0], Unit.ONE)),
                new PiecewiseFunction1d.Entry(SIUS.newud(x[1], 3), new UnitDouble(y[1], Unit.ONE))};
        return new PiecewiseFunction1d(entries);
    }

    /**
     * Shorthand for a dimensionless constant curve, used by the factor and fraction properties
     * above.
     */
    private static final ConstantCurve cc(double val) {
        return cc(val, Unit.ONE);
    }

    private static final ConstantCurve cc(double val, Unit unit) {
        return new ConstantCurve(new UnitDouble(val, unit));
    }
    
    public OccProfile() {
        this(null);
    }

    public OccProfile(OccProfile parent) {
        d_parent = parent;
        // A new profile starts with an empty ListMap.
        d_data = new ListMap<>();
    }

    @Override
    public OccProfile clone() {
        // Copies the local map and keeps its kind (HashMap or ListMap), so later changes to either
        // profile's values do not affect the other. The parent is shared, not copied.
        OccProfile clone = (OccProfile)super.clone();
        clone.d_data = d_data instanceof HashMap? new HashMap<>(d_data) : new ListMap<>(d_data);
        return clone;
    }
    
    @Override
    public Object getRestoreObj() {
        // The snapshot is a clone, so later edits to this profile do not alter it.
        return clone();
    }

    @Override
    public void restoreFrom(Object obj) {
        // Objects that are not profiles are ignored without any change event.
        if (!(obj instanceof OccProfile))
            return;
        
        OccProfile prof = (OccProfile)obj;
        
        // Adopts the snapshot's map rather than copying it, so that snapshot must not be restored
        // into a second profile.
        d_data = prof.d_data;
        d_parent = prof.d_parent;
        
        changedEvt();
    }

    public void setProfParent(OccProfile parent) {
        // A change event is fired only when the parent actually changes, compared by identity.
        if (d_parent != parent) {
            d_parent = parent;
            changedEvt();
        }
    }

    public OccProfile getProfParent() {
        return d_parent;
    }

    /**
     * Removes this profile's locally defined properties that are the same as the
     * default value.
     */
    private void clearDefaults() {
        // Removes each locally held value equal to its property's default. Afterwards the value is
        // inherited, which for a root profile is that same default. Each removal calls changedEvt
        // once.
        streamProfileProps()
                .filter(prop -> d_data.containsKey(prop.getKey())
                    && Objects.equals(d_data.get(prop.getKey()), prop.asProp().defVal))
                .forEach(prop -> remove(prop.asProp()));
    }

    /**
     * Filters ALL_PROPS down to profile properties, which excludes helper entries that are not
     * IProfileProp.
     */
    public static Stream<IProfileProp<?, ?>> streamProfileProps() {
        return ALL_PROPS.stream()
                .filter(p -> p instanceof IProfileProp)
                .map(p -> (IProfileProp<?, ?>) p);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        
        // Streams prior to VER_0028 that hold a local door preference are converted. Only
        // ConstantCurve values are converted; other curves are left unchanged.
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0028) && isDefinedLocally(PROP_CURR_DOOR_PREF)) {
            // older files store the curr door pref with the opposite directionality;
            // in order to maintain the same behavior, we need to flip it
            ICurve curve = getProperty(PROP_CURR_DOOR_PREF);
            if (curve instanceof ConstantCurve cc) {
                double val = cc.getMax().getValue(Unit.ONE);
                // Converts the old fraction into the opposite percentage, for example a stored
                // 0.65 becomes (1 − 0.65) × 100 = 35 %.
                cc = new ConstantCurve(new UnitDouble((1-val)*100, NonSI.PERCENT));
                // A root profile stores the result locally. A child uses setIfNotDefault, which
                // drops the local value when it equals the default so the parent's value is used
                // instead.
                if (d_parent == null) {
                    setProperty(OccProfile.PROP_CURR_DOOR_PREF, cc);
                } else {
                    setIfNotDefault(OccProfile.PROP_CURR_DOOR_PREF, cc);
                }
            }
        }

        // Applies only to root profiles from streams prior to VER_0107; children keep their
        // explicit values.
        if (d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0107)) {
            // remove locally stored default values
            clearDefaults();
        }
        
        // Runs for every stream version: a plain Boolean under either key becomes an InfiniteUrn,
        // so the urn-typed properties read a urn.
        Object[] checkProps = { PROP_CAN_USE_STAIRS.key, PROP_ASSIST.key };
        for (Object checkProp : checkProps) {
            Object val = d_data.get(checkProp);
            if (val instanceof Boolean) {
                // a plain Boolean has to be turned into an urn
                val = new InfiniteUrn<>((Boolean)val);
                d_data.put(checkProp, val);
            }
        }
        
        // Moves a local value of the deprecated comfort distance into PROP_SPACING as a
        // COMFORT_DIST spacing. Here a child always keeps it locally, and a root drops it when it
        // equals the default.
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0104) && isDefinedLocally(PROP_COMFORT_DIST)) {
            // move the old PROP_COMFORT_DIST value into the SPACING prop
            ICurve cdist = remove(PROP_COMFORT_DIST);
            Spacing sval = new Spacing(SpacingType.COMFORT_DIST, cdist);
            if (d_parent != null) {
                setProperty(PROP_SPACING, sval);
            } else {
                setIfNotDefault(PROP_SPACING, sval);
            }
        }
        
        // Streams prior to VER_0116 stored avatar names. They are converted to avatars before the
        // VER_0109 step below reads or sets this property.
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0116)) {
            // convert avatar names to avatars
            IUrn<String> names = (IUrn<String>)d_data.get(PROP_OCCMODEL.key);
            IUrn<IAvatar> avatars = legacyConvertAvatars(names);
            if (avatars != null)
                d_data.put(PROP_OCCMODEL.key, avatars);
        }
        
        // A root profile from a stream prior to VER_0109 that has no local model gets a fixed list
        // of twelve avatars, stored locally. This list differs from getDefaultAvatars.
        if (d_parent == null && MerlinOIS.isPrior(in, MerlinIO.Version.VER_0109) && !isDefinedLocally(PROP_OCCMODEL)) {
            Collection<IAvatar> models = Arrays.asList(bea("BMan0001"), bea("BMan0002"), bea("BMan0003"), bea("BWom0001"), bea("BWom0002"),
                    bea("CMan0001"), bea("CMan0002"), bea("CMan0003"), bea("CMan0012"), 
                    bea("CWom0001"), bea("CWom0018"), bea("CWom0019"));
            setProperty(PROP_OCCMODEL, new Urn<>(models));
        }

        // Converts the older stair flag into component restrictions. It starts from the inherited
        // or default restrictions and writes a local value only when a change was made.
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0124)) {
            // convert legacy stair and escalator settings into component restrictions
            CompRestrictions restrictedComps = getProperty(PROP_RESTRICTED_COMPONENTS);
            boolean setProp = false;
            if (isDefinedLocally(PROP_CAN_USE_STAIRS)) {
                setProp = true;
                boolean useStairs = UrnUtil.getDominant(getProperty(PROP_CAN_USE_STAIRS));
                if (!useStairs) {
                    // Stairs disallowed: an empty allow-list in mode NONE accepts no stairs.
                    restrictedComps = restrictedComps.modifyTypeInfo(CompRestrictions.Type.STAIR, new CompRestrictions.CompRestrictionsInfo(false, CompRestrictions.Mode.NONE));
                } else if (restrictedComps.stairInfo.mode == CompRestrictions.Mode.NONE) {
                    // Stairs allowed while the restriction said NONE: switch to a deny-list in
                    // mode ALL and remove every listed EgressStair, so that no stair stays denied.
                    restrictedComps = restrictedComps.modifyTypeInfo(CompRestrictions.Type.STAIR, new CompRestrictions.CompRestrictionsInfo(true, CompRestrictions.Mode.ALL));
                    Set<IMerlinObj> comps = new HashSet<>(restrictedComps.comps);
                    comps.removeIf(o -> (o instanceof EgressStair));
                    restrictedComps = restrictedComps.modifyObjs(comps);
                }
            }
            // Root profiles from these streams restrict elevators to an allow-list in
            // FROM_BEHAVIOR mode.
            if (getProfParent() == null){
                setProp = true;
                restrictedComps = restrictedComps.modifyTypeInfo(CompRestrictions.Type.ELEVATOR, new CompRestrictions.CompRestrictionsInfo(false, CompRestrictions.Mode.FROM_BEHAVIOR));
            }
            if (setProp) {
                setProperty(PROP_RESTRICTED_COMPONENTS, restrictedComps);
            }
        }

        // Files before VER_0140 store the walk-on-escalator flag, which becomes an escalator preference.
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0140)) {
            // Reads the walk flag through inheritance and defaults, so every profile from such a
            // stream, root or child, gets a local escalator preference: WALK if the dominant value
            // is true, otherwise STAND_ANYWHERE.
            boolean walkOnEscalator = UrnUtil.getDominant(getProperty(PROP_WALK_ON_ESCALATORS));
            setProperty(PROP_ESCALATOR_PREF, walkOnEscalator? (new Urn<>(EscalatorPreference.WALK)) : (new Urn<>(EscalatorPreference.STAND_ANYWHERE)));
        }
        
        if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0165) && d_parent == null) {
            ICurve socialDist = getProperty(PROP_SOCIAL_DIST);
            // Uses identity with the default object, so a separate curve equal to the default
            // takes the else branch. A disabled or default distance gets a NONE-mode tag filter
            // and the default distance; any other value gets an ALL-mode filter.
            if ((socialDist instanceof DisabledCurve) || (socialDist == PROP_SOCIAL_DIST.defVal)) {
                setProperty(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.NONE, false, Collections.<Tag>emptySet()));
                setProperty(PROP_SOCIAL_DIST, (ICurve)PROP_SOCIAL_DIST.defVal);
            } else {
                setProperty(PROP_SOCIAL_DIST_FILTER, new ObjsFilter<>(ObjsFilter.Mode.ALL, false, Collections.<Tag>emptySet()));
            }
        }
    }
    
    /**
     * A plain Urn is rebuilt from its unique names, one avatar for each name. Any other urn keeps
     * its weights, with each name mapped to an avatar. Null input returns null, which leaves the
     * stored value untouched.
     */
    public static IUrn<IAvatar> legacyConvertAvatars(IUrn<String> names) {
        if (names instanceof Urn) {
            List<String> nameList = new ArrayList<>();
            names.getUnique(nameList);
            List<IAvatar> avatarList = new ArrayList<>(nameList.size());
            for (String name : nameList) {
                avatarList.add(bea(name));
            }
            return new Urn<>(avatarList);
        } else if (names != null) {
            Map<String, Double> nameWeights = names.getWeights();
            Map<IAvatar, Double> avatarWeights = new HashMap<>(nameWeights.size());
            for (Map.Entry<String, Double> entry : nameWeights.entrySet()) {
                avatarWeights.put(bea(entry.getKey()), entry.getValue());
            }
            return UrnUtil.newUrn(avatarWeights);
        } else {
            return null;
        }
    }

    @Override
    public PropertyDefs<OccProfile> getAllLocalProperties() {
        return ALL_PROPS;
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        // The options argument is ignored; the full property set is always returned.
        return ALL_PROPS.props();
    }

    @Override
    public Object getProperty(Object prop) {
        // The parent pseudo-property is answered before the Prop check, because it is a Prop too
        // but is not stored in d_data.
        if (prop == PROP_PROF_PARENT) {
            return getProfParent();
        }

        if (prop instanceof IPropertySet.Prop) {
            return getProperty((IPropertySet.Prop)prop);
        }

        // Keys that are not properties yield the NOT_SUPPORTED marker rather than null.
        return NOT_SUPPORTED;
    }
    
    public <T> T getProperty(IPropertySet.Prop<T> prop) {
        // The composite shape is assembled on every read from the five component properties, each
        // resolved through the parent chain separately.
        if (prop == PROP_SHAPE) {
            return (T)new OccShape(getProperty(PROP_VEHICLE_SHAPE), getProperty(PROP_DIAMETER), getProperty(PROP_GEOM_DIAMETER),
                    getProperty(PROP_HEIGHT), getProperty(PROP_MIN_SQUEEZE_FACTOR_CONST));
        }

        // The first profile up the chain that contains the key wins, even if its stored value is
        // null. For example, a child with no local height returns its parent's height, or the
        // default if no ancestor has one.
        for (OccProfile prof = this; prof != null; prof = prof.d_parent) {
            if (prof.d_data.containsKey(prop.key)) {
                return (T)prof.d_data.get(prop.key);
            }
        }
        
        return (T)prop.defVal;
    }

    /**
     * Returns true if the specified property is defined locally (i.e. in this profile rather than the parent).
     */
    public boolean isDefinedLocally(IPropertySet.Prop<?> prop) {
        // The shape counts as local if any single component is local.
        if (prop == PROP_SHAPE) {
            return isDefinedLocally(PROP_VEHICLE_SHAPE) || isDefinedLocally(PROP_DIAMETER) || isDefinedLocally(PROP_GEOM_DIAMETER) 
                    || isDefinedLocally(PROP_HEIGHT) || isDefinedLocally(PROP_MIN_SQUEEZE_FACTOR_CONST);
        }

        return d_data.containsKey(prop.key);
    }

    /**
     * Removes a locally defined property, using the parent instead.
     */
    public <T> T remove(IPropertySet.Prop<T> prop) {
        // Removes all five components between pauseUpdates and resumeUpdates, returning the shape
        // as it was assembled before removal.
        if (prop == PROP_SHAPE) {
            T old = getProperty(prop);

            pauseUpdates();
            remove(PROP_VEHICLE_SHAPE);
            remove(PROP_DIAMETER);
            remove(PROP_GEOM_DIAMETER);
            remove(PROP_HEIGHT);
            remove(PROP_MIN_SQUEEZE_FACTOR_CONST);
            resumeUpdates();

            return old;
        }

       // Returns null both when the key was absent and when the stored value was null; in the
       // absent case no event fires.
       if (d_data.containsKey(prop.key)) {
            T result = (T)d_data.remove(prop.key);
            // A HashMap that drops below five entries is replaced by a ListMap holding the same
            // entries.
            if (d_data.size() < 5 && d_data instanceof HashMap) {
                d_data = new ListMap<>(d_data);
            }
            changedEvt();
            return result;
        }
        return null;
    }

    public void removeAll() {
        // An empty map gives no event. A HashMap is replaced with a new ListMap instead of being
        // cleared.
        if (!d_data.isEmpty()) {
            if (d_data instanceof HashMap) {
                d_data = new ListMap<>();
            } else {
                d_data.clear();
            }
            changedEvt();
        }
    }

    @Override
    public <T> void setProperty(Object property, T value) {
        // The parent pseudo-property is routed to setProfParent; keys that are neither it nor a
        // Prop are silently ignored.
        if (property == PROP_PROF_PARENT) {
            setProfParent((OccProfile)value);
        } else if (property instanceof IPropertySet.Prop) {
            setProperty((IPropertySet.Prop)property, value);
        }
    }

    @Override
    public <T> void setIfNotDefault(IPropertySet.Prop<T> prop, T value) {
        // A value equal to the default is removed rather than stored, so the profile then inherits
        // from its parent. This may differ from the default when the parent overrides it.
        if (Objects.equals(prop.defVal, value)) {
            remove(prop);
        } else {
            setProperty(prop, value);
        }
    }

    public <T> boolean setProperty(IPropertySet.Prop<T> prop, T value) {
        // Matches the shape by key rather than identity, so a descriptor rebuilt with the same key
        // is also split into components.
        if (prop.key.equals(PROP_SHAPE.key)) {
            OccShape shape = (OccShape)value;
            boolean modified = false;
            
            if (shape.type.equals(VehicleShape.ShapeType.CYLINDER)) {
                modified |= setProperty(PROP_DIAMETER, shape.shoulderWidth);
                modified |= setProperty(PROP_GEOM_DIAMETER, shape.geomShoulderWidth);
                modified |= setProperty(PROP_HEIGHT, shape.height);
                // A cylinder stores a local null vehicle shape, which shadows any parent polygon,
                // because presence in the map, not the value, decides.
                modified |= setProperty(PROP_VEHICLE_SHAPE, null);
            } else {
                modified |= setProperty(PROP_VEHICLE_SHAPE, shape.vehicleShape);
                // A polygon drops the local cylinder fields, so they fall back to parent or
                // default values. These removals are not counted in modified.
                remove(PROP_DIAMETER);
                remove(PROP_GEOM_DIAMETER);
                remove(PROP_HEIGHT);
            }
            // The squeeze factor is stored for both shape types.
            modified |= setProperty(PROP_MIN_SQUEEZE_FACTOR_CONST, shape.minSqueezeFactor);
            
            // Components fire their own events, and one more event for the shape fires only if a
            // stored component changed.
            if (modified)
                changedEvt(prop);
            return modified;
        }
        
        // Always stores the new value. When the previous value was equal, no event fires and false
        // is returned; this includes storing null under a key that was absent.
        Object prev = d_data.put(prop.key, value);
        if (!Objects.equals(prev, value)) {
            changedEvt(prop);
            return true;
        }
        return false;
    }

    /**
     * @return The profile name.
     */
    public String getName() {
        // Inherited like any property, so an unnamed child reports its parent's name.
        return getProperty(PROP_NAME);
    }

    @Override
    public void setName(String name) {
        setProperty(PROP_NAME, name);
    }

    @Override
    public String toString() {
        return "OccProfile[name=" + getName() + "]";
    }

    public int getNumLocal() {
        // Counts local entries only, including keys stored with a null value.
        return d_data.size();
    }

    private static IAvatar bea(String name) {
        // Builds the resource path by repeating the name as both folder and file, for example a
        // name N gives "md5/N/N.bea". A new ResourceAvatar is created on each call.
        return new ResourceAvatar(String.format("md5/%1$s/%1$s.bea", name));
    }
    
    public static Collection<IAvatar> getDefaultAvatars() {
        // Returns a new fixed-size list on each call, so callers cannot share or grow one list.
        return Arrays.asList(
                bea("BMan0001"), bea("BMan0002"), bea("BMan0003"), bea("BMan0012"),
                bea("BWom0001"), bea("BWom0002"), bea("BWom0011"), 
                bea("CMan0001"), bea("CMan0002"), bea("CMan0003"),
                bea("CMan0012"), bea("CWom0001"), bea("CWom0018"), bea("CWom0019"));
    }

    public static <T> Function<IUrn<T>, String> urnFormatter(Function<T ,String> valFormat) {
        // Hands the per-outcome formatter to the urn's format2.
        return urn -> urn.format2(valFormat);
    }

    public void takeDepSnapshot(DepList<MerlinData> deps) {
        // Delegates to ALL_PROPS, which knows every registered dependency of these properties.
        ALL_PROPS.takeDepSnapshot(this, deps);
    }
    
    /**
     * Calculates a hash code from the values of all profile properties.
     */
    private int surrogateHashCode() {
        // Folds effective values, inherited ones included, in ALL_PROPS order with the usual 31
        // multiplier starting from 7. Unlike cyclicEquals, it does not look only at local entries.
        int hash = streamProfileProps()
                .mapToInt(prop -> theUtil.hashCode(getProperty(prop)))
                .reduce(7, (h, i) -> 31 * h + i);
        return hash;
    }

    @Override
    public boolean cyclicEquals(Object comparable, HashSet<UnorderedPair<Object, Object>> comparedSet) {
        if (comparable == this) {
            return true;
        }
        if (!(comparable instanceof OccProfile comparableProfile)) {
            return false;
        }

        // Different local counts rule out equality early. Together with the key check below, equal
        // counts mean both profiles hold the same key set.
        if (getNumLocal() != comparableProfile.getNumLocal()) {
            return false;
        }

        // Compares parents through theUtil.equal with comparedSet, so parent chains are compared
        // recursively while the pairs already being compared are tracked.
        if (!theUtil.equal(d_parent, comparableProfile.getProfParent(), comparedSet)) {
            return false;
        }

        // no need to check count because we've already verified they have the same keys, and each key will only be represented once
        return d_data.entrySet().stream()
                .allMatch(entry -> comparableProfile.d_data.containsKey(entry.getKey())
                        && theUtil.equal(entry.getValue(), comparableProfile.d_data.get(entry.getKey()), comparedSet));
    }

    /**
     * Builds the sloped-surface speed-density editor with "From Level Terrain" first, followed by
     * one entry per general function type wrapped in ProfileFunctionEditor. levelFund supplies the
     * current level curve when switching from FromLevelFundamental to an explicit function.
     */
    public static IValEditor<IProfileFunction> newSlopedFundEditor(ProfileProps.ProfileFunctionProp prop, Supplier<IFunction1d> levelFund) {
        List<MultiValEditor.Entry<IFunction1d, ? extends IFunction1d>> fentries = Function1dEditorFactory.getEntries(
                prop.fprop, false /*unspecified*/, levelFund, Function1dEditorFactory.GENERAL_TYPES);
        List<MultiValEditor.Entry<IProfileFunction, ? extends IProfileFunction>> entries = new ArrayList<>(fentries.size() + 1 /*from fundamental */);
        // Restoring this entry always yields the shared FromLevelFundamental instance.
        entries.add(new MultiValEditor.Entry<>(Intl.intl("From Level Terrain"), Intl.intl("Use the same speed-density function as for level terrain."),
                new FixedValEditor<>(FromLevelFundamental.class, FromLevelFundamental.INSTANCE) /*editor*/,
                f -> (f != null), () -> true, f -> FromLevelFundamental.INSTANCE /*restoreDef*/));
        for (MultiValEditor.Entry<IFunction1d, ? extends IFunction1d> fentry : fentries) {
            // A function entry matches a ConstProfileFunction whose inner function has the
            // editor's type and passes that entry's filter.
            entries.add(new MultiValEditor.Entry<>(fentry.key, fentry.tooltip, new ProfileFunctionEditor(fentry.editor),
                    f -> (f != null) && fentry.editor.getType().isInstance(((ConstProfileFunction) f).function) && fentry.filter.test(((ConstProfileFunction) f).function), 
                    () -> fentry.init.getAsBoolean(), f -> {
                        // When converting into this entry, null starts from the converter's own
                        // default. FromLevelFundamental starts from the current level curve. A
                        // ConstProfileFunction keeps its wrapper when the converter returns the
                        // same function.
                        if (f == null)
                            return new ConstProfileFunction(fentry.converter.apply(null));
                        if (f instanceof FromLevelFundamental)
                            return new ConstProfileFunction(fentry.converter.apply(levelFund.get()));
                        if (f instanceof ConstProfileFunction pf) {
                            IFunction1d cfunc = fentry.converter.apply(pf.function);
                            return cfunc == pf.function? pf : new ConstProfileFunction(cfunc);
                        }
                        assert false;
                        return null;
                    }));
        }
        return new MultiValEditor<>(IProfileFunction.class, entries, false /*buttonRight*/);
    }

    /**
     * Returns a wrapper intended for placing OccProfiles in hash sets without storing references to mutable scenario data.  Also useful
     * for comparing two seperate profile without the overhead of performing a deep copy of the entire data structure.
     */
    public PropHasher getHasher() {
        // Compares all properties; the overload below limits hashing and equality to a filtered
        // subset.
        return getHasher(Predicates.alwaysTrue());
    }

    public PropHasher getHasher(Predicate<IPropertySet.Prop> propFilter) {
        return new PropHasher(this, propFilter);
    }
    
    /**
     * Equality key over a profile's effective property values. Both hashCode and equals read the
     * profile's values at call time, so a hasher in a hash set must not see its profile change.
     */
    public static class PropHasher {
        public final OccProfile profile;
        public final Predicate<IPropertySet.Prop> propFilter;
        
        public PropHasher(OccProfile profile, Predicate<IPropertySet.Prop> propFilter) {
            this.profile = profile;
            this.propFilter = propFilter;
        }

        @Override
        public int hashCode() {
            // Collects effective values, inherited ones included, of the accepted properties in
            // ALL_PROPS order; the list hash depends on that order.
            List<Object> values = streamProfileProps()
                    .filter(prop -> propFilter.test(prop.asProp()))
                    .map(prop -> profile.getProperty(prop))
                    .toList();
            return 0x437FA3 ^ values.hashCode();
        }
        
        @Override
        public boolean equals(Object obj) {
            if (obj == this)
                return true;
            if (!(obj instanceof PropHasher hasher))
                return false;

            // The same profile instance is equal without comparing values, whatever the filters.
            if (hasher.profile == profile)
                return true; // an optimization for the common case

            return streamProfileProps()
                    .filter(prop -> propFilter.test(prop.asProp()))
                    .allMatch(prop -> {
                        Object v1 = profile.getProperty(prop);
                        Object v2 = hasher.profile.getProperty(prop);

                        // deepEquals also compares array-valued properties by content.
                        return Objects.deepEquals(v1, v2);
                    });
        }
    }
}

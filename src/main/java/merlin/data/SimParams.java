/*
 * Holds every simulation setting as a typed property in one PropertySet, with each setting
 * declared as a public static prop constant carrying a key, default, label and description.
 * PROP_TYPES gathers those constants, and the static block groups dependent settings with a
 * leading one for scenario support. Callers read and write values through get and set, and set
 * raises a change event only when the stored value really differs. restoreFrom, clone and
 * getRestoreObj swap or duplicate the whole PropertySet. The two mesh methods turn the chosen
 * NAVMESH_REFINEMENT mode and its numeric limits into the options the mesh builder takes.
 */
package merlin.data;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.MerlinPrefs;
import merlin.actions.InfernoGeomBuilder;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.geometry.nmt.Face;
import thunderheadeng.gui.Application;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * All parameters needed to run the simulation.
 *
 */
public class SimParams extends AMerlinObj implements ICompElement, IRestorable {

    /**
     * Fixed serialization id: Java checks it when reading serialized SimParams, so changing it
     * makes objects serialized with the current value unreadable.
     */
    static final long serialVersionUID = 8116442157363966490L;

    /**
     * Boolean labelled as enabling the time limit; its formatter shows Enabled or Disabled instead
     * of true or false, the same pattern used by the other on/off flags below.
     */
    public static final DisplayProp<Boolean> RUNTIME_MAX_FLAG = DisplayProps
            .build("SimParams.RUNTIME_MAX_FLAG", true, Intl.intl("Enable Time Limit"), "")
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
            .attrToProp();

    /**
     * Default limit is 3600 s, which is one hour of simulation time.
     */
    public static final DisplayProp<UnitDouble> RUNTIME_MAX = DisplayProps
            .build("SimParams.RUNTIME_MAX", new UnitDouble(3600, SI.SECOND), Intl.intl("Time Limit"), "", 1)
            .attrMarkScenarioSupported()
            .attrToProp();

    public static final DisplayProp<Boolean> SHOW_RUNTIME_VIS = DisplayProps
            .build("SimParams.SHOW_RUNTIME_VIS", false, Intl.intl("Show Runtime Visualization"), "")
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Each constant carries a localized short name and a longer description; the public field name
     * is separate from Enum.name(), which still returns the identifier such as EDGE_LENGTH.
     */
    public enum NavMeshRefinement {
        NONE(Intl.intl("None"), Intl.intl("None")),
        EDGE_LENGTH(Intl.intl("Edge Length"), Intl.intl("Constrain edge length")),
        TRIANGLE_AREA(Intl.intl("Triangle Area"), Intl.intl("Constrain triangle area"));

        public final String name;
        public final String desc;

        NavMeshRefinement(String name, String desc) {
            this.name = name;
            this.desc = desc;
        }
    }

    /**
     * Selects the refinement mode read by getFaceRefinementOptions and getMeshBuilderParams; the
     * UI shows the constant's desc text, and the static block groups MAX_TRIANGLE_AREA,
     * MAX_EDGE_LENGTH and MIN_ANGLE with it.
     */
    public static final DisplayProp<NavMeshRefinement> NAVMESH_REFINEMENT = DisplayProps
            .build("SimParams.NAVMESH_REFINEMENT", NavMeshRefinement.class, NavMeshRefinement.NONE,
                    Intl.intl("Navigation Mesh Refinement"), "")
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v.desc)
            .attrToProp();

    /**
     * Read only in EDGE_LENGTH mode by getMeshBuilderParams, where it is passed through unchanged
     * as the maximum edge length.
     */
    public static final DisplayProp<UnitDouble> MAX_EDGE_LENGTH = DisplayProps
            .build("SimParams.MAX_EDGE_LENGTH", new UnitDouble(2.5, SI.METER), Intl.intl("Max Edge Length"), "", 0)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * In EDGE_LENGTH mode its raw number is handed to Face.RefinementOptions as is, with no unit
     * conversion, so the value goes in the unit it is stored in; the default is 0 degrees.
     */
    public static final DisplayProp<UnitDouble> MIN_ANGLE = DisplayProps
            .build("SimParams.MIN_ANGLE", new UnitDouble(0, NonSI.DEGREE_ANGLE), Intl.intl("Min Angle"), "", 7)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Read only in TRIANGLE_AREA mode, where it is converted to Geometry.AREA_UNIT both for the
     * face refinement options and to derive a maximum edge length.
     */
    public static final DisplayProp<UnitDouble> MAX_TRIANGLE_AREA = DisplayProps
            .build("SimParams.MAX_TRIANGLE_AREA", new UnitDouble(2.0, SI.METER.pow(2)),
                    Intl.intl("Maximum Triangle Area"), "", 4)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Time step size for integration.
     */
    public static final DisplayProp<UnitDouble> DT_SIM =
            DisplayProps.build("SimParams.DT_SIM", new UnitDouble(0.025, SI.SECOND), Intl.intl("Time Step Size"), "", 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Time interval between visual updates. There are N simulation updates
     * between display updates.
     */
    public static final DisplayProp<UnitDouble> DT_VIS =
            DisplayProps.build("SimParams.DT_VIS", new UnitDouble(0.25, SI.SECOND), Intl.intl("3D Output Freq."), "", 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Time interval between updating status on the status message.
     */
    public static final DisplayProp<UnitDouble> DT_STATUS =
            DisplayProps.build("SimParams.DT_STATUS", new UnitDouble(0.5, SI.SECOND), Intl.intl("Runtime Output Freq."), "", 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Time interval between writing results to CSV files.
     */
    public static final DisplayProp<UnitDouble> DT_CSV = DisplayProps.build("SimParams.DT_CSV", new UnitDouble(1.0, SI.SECOND),
                    Intl.intl("Data Output Freq."),
                    Intl.intl("Controls how frequently (in sim time) output files are updated during the simulation."), 1)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Time interval between saving simulation snapshots.
     */
    public static final DisplayProp<UnitDouble> DT_SNAPSHOT =
            DisplayProps.build("SimParams.DT_SNAPSHOT", new UnitDouble(120, SI.SECOND), Intl.intl("Snapshot Interval"), "", 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * How often to update steering behaviors on individual occupants
     */
    public static final DisplayProp<UnitDouble> DT_STEER_UPDATE =
            DisplayProps.build("SimParams.DT_STEER_UPDATE", new UnitDouble(0.1, SI.SECOND), Intl.intl("Steering update interval"), "", 1)
                    .attrMarkScenarioSupported()
                    .attrToProp();

    /**
     * Belongs to the group registered under REACTIVE_STEERING in the static block, together with
     * the other steering and door-flow settings.
     */
    public static final DisplayProp<Boolean> HANDLE_COLLISIONS = DisplayProps
            .build("SimParams.HANDLE_COLLISIONS", true, Intl.intl("Collision Handling"), "")
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
            .attrToProp();

    /**
     * If occupants should "always" maintain their personal distance (if false,
     * only push back if a collision occurs)
     */
    public static final DisplayProp<Boolean> FORCE_SEPARATION = DisplayProps
            .build("SimParams.FORCE_SEPARATION", false, Intl.intl("Enable Forced Separation"),
                    Intl.intl("Agents will always attempt to maintain personal distance (from profile) spacing."))
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
            .attrToProp();

    /**
     * Determines which velocity-calculation engine to use (steering or SFPE)
     */
    public static final DisplayProp<Boolean> REACTIVE_STEERING = DisplayProps
            .build("SimParams.REACTIVE_STEERING", true, Intl.intl("Behavior Mode"), "")
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Steering") : Intl.intl("SFPE"))
            .attrToProp();


    /**
     * Use a mean profile fundamental for the engine rather than a possibly
     * polymorphic distribution of values. This takes the average of the
     * occupants' "maxSpeedFraction" and provides a proportionally increased
     * Ks-value
     */
    public static final DisplayProp<Boolean> USE_PROFILE_FUNDAMENTAL = DisplayProps
            .build("SimParams.USE_PROFILE_FUNDAMENTAL", false, Intl.intl("Speed-Density Profile"),
                    Intl.intl("Controls density/speed relationship"))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Use profile speeds for creating behaviors other than going to goals
     */
    public static final TypedProp<Boolean> USE_ADVANCED_PROFILE_SPEEDS =
            TypedProps.newProp("SimParams.USE_ADVANCED_PROFILE_SPEEDS", Boolean.class, false);

    /**
    * Limits the minimum speed for SFPE-engine occupants
    */
    public static final DisplayProp<Double> MIN_SFPE_VELOCITY_FRACTION = DisplayProps
            .build("SimParams.MIN_SFPE_VELOCITY_FRACTION", 0.15, Intl.intl("Minimum Speed Fraction"),
                    "<html>" + Intl.intl("Sets the minimum speed of occupants as a fraction of their maximum<br>speed for a given egress component."))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Whether to force occupants to contribute to inertia calculations
     */
    @Deprecated
    public static final TypedProp<Boolean> INERTIA = TypedProps.newProp("SimParams.INERTIA", Boolean.class, true);

    /**
     * Whether to force occupants to approach doors in single-file line
     * (otherwise, they can cluster closer to the door)
     */
    public static final DisplayProp<Boolean> USE_DOOR_QUEUES = DisplayProps
            .build("SimParams.USE_DOOR_QUEUES", false, Intl.intl("Limit Door Flow Rate"), "")
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Default 1.32 persons per second per metre; the person unit is built by aliasing the
     * dimensionless unit ONE as "pers" and dividing by second and metre.
     */
    public static final DisplayProp<UnitDouble> SPECIFIC_FLOW_STEERING = DisplayProps
            .build("SimParams.SPECIFIC_FLOW_STEERING",
                    new UnitDouble(1.32, Unit.ONE.alternate("pers").divide(SI.SECOND).divide(SI.METER)),
                    Intl.intl("Specific Flow"), "", 12)
            .attrMarkScenarioSupported()
            .attrToProp();

    /** Maximum room density */
    public static final DisplayProp<UnitDouble> DENSITY_MAX = DisplayProps
            .build("SimParams.DENSITY_MAX", new UnitDouble(1.88, SIUS.unit(3)),
                    Intl.intl("Max Room Density"),
                    Intl.intl("Controls the maximum number of occupants that may occupy a room at a time, ignoring initial loads."), 3)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * A distance within a door but some distance inside a room where the
     * occupant determines how the door's queue effects pathing and speed
     */
    public static final DisplayProp<UnitDouble> DOOR_BOUNDARY_LAYER = DisplayProps
            .build("SimParams.DOOR_BOUNDARY_LAYER", new UnitDouble(150, SI.MILLI(SI.METER)),
                    Intl.intl("Boundary Layer"), "", 0)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Minimum flowrate that occupants will observe/react to.
     */
    public static final DisplayProp<Double> MIN_FLOWRATE_FACTOR = DisplayProps
            .build("SimParams.MIN_FLOWRATE_FACTOR", 0.1, Intl.intl("Minimum flowrate factor"),
                    "<html>" + Intl.intl("Controls the minimum flowrate occupants will observe at doors.<br>Lower values will allow occupants to recognize low-flow doors<br>but may cause excessive queue-switching."))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Whether the specific flow calculation should use the equilibrium value or
     * the max allowable value
     */
    public static final DisplayProp<Boolean> DOOR_FLOW_DENSITY_FLAG = DisplayProps
            .build("SimParams.DOOR_FLOW_DENSITY_FLAG", true, Intl.intl("Flow Rates at High Density"), "")
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Use a Calculated Specific Flow") : Intl.intl("Always Use Max Specific Flow"))
            .attrToProp();

    /**
     * The room-size factor required for a room to be considered an "elevator" room
     */
    @Deprecated
    public static final TypedProp<Double> ELEVATOR_SIZE_FACTOR = TypedProps.newProp("SimParams.ELEVATOR_SIZE_FACTOR", Double.class, 0.6);

    /**
     * Default is 1 inch, stored in that non-SI unit, so readers must convert the UnitDouble to
     * whatever length unit they compute in.
     */
    public static final DisplayProp<UnitDouble> MAX_TRIM_ERROR = DisplayProps
            .build("SimParams.MAX_TRIM_ERROR", new UnitDouble(1, NonSI.INCH),
                    Intl.intl("Max Agent Radius Trim Error"), "", 0)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Works with LOW_SPEED_AVERAGING_TIME: with the defaults, an occupant whose average speed over
     * the trailing 10 s falls below 0.25 m/s counts as congested.
     */
    public static final DisplayProp<UnitDouble> LOW_SPEED_THRESHOLD = DisplayProps
            .build("SimParams.LOW_SPEED_THRESHOLD", new UnitDouble(0.25, SI.METER.divide(SI.SECOND)),
                    Intl.intl("Congestion Velocity"),
                    "<html>" + Intl.intl("A velocity threshold for determining whether an occupant is experiencing congestion.<br>If their average velocity is less than this value, they are experiencing congestion."), 5)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Length of the trailing window over which the congestion test above averages velocity.
     */
    public static final DisplayProp<UnitDouble> LOW_SPEED_AVERAGING_TIME = DisplayProps
            .build("SimParams.LOW_SPEED_AVERAGING_TIME", new UnitDouble(10, SI.SECOND),
                    Intl.intl("Congestion Averaging Time"),
                    "<html>" + Intl.intl("The trailing time period over which to average an occupant's velocity to determine<br>congestion."), 1)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * True (the default) merges per-occupant detail into one file, and false writes one file per
     * occupant, as the formatter labels show.
     */
    public static final DisplayProp<Boolean> OCC_CSV_FILE_MERGE = DisplayProps
            .build("SimParams.OCC_CSV_FILE_MERGE", true, Intl.intl("Detailed Occupant Data"),
                    "<html>" + Intl.intl("If \"Output Detailed Data\" is turned on per-occupant, this<br>determines how to generate the resulting output files."))
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Merge into one file") : Intl.intl("Create one file per occupant"))
            .attrToProp();

    /**
     * Off by default; when on, a JSON format is written in addition to the normal outputs.
     */
    public static final DisplayProp<Boolean> WRITE_JSON_FILES = DisplayProps
            .build("SimParams.WRITE_JSON_FILES", false, Intl.intl("Write JSON Output Files"),
                    Intl.intl("Writes output files to an additional JSON format. Useful for accessing simulation data programmatically"))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * On by default; controls the extra file of resolved profile parameters per occupant.
     */
    public static final DisplayProp<Boolean> WRITE_OCCUPANT_PARAMS_FILE = DisplayProps
            .build("SimParams.WRITE_OCCUPANT_PARAMS_FILE", true, Intl.intl("Write Occupant Parameter File"),
                    Intl.intl("Writes an output file containing resolved occupant profile parameters for each occupant."))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Off by default; the static block groups SOCIAL_DISTANCE with this flag.
     */
    public static final DisplayProp<Boolean> WRITE_SOCIAL_DISTANCE = DisplayProps
            .build("SimParams.WRITE_SOCIAL_DISTANCE", false, Intl.intl("Enable Interpersonal Distance Reporting"), "")
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
            .attrToProp();

    /**
     * Default reference distance of 2 m, grouped with WRITE_SOCIAL_DISTANCE.
     */
    public static final DisplayProp<UnitDouble> SOCIAL_DISTANCE = DisplayProps
            .build("SimParams.SOCIAL_DISTANCE", new UnitDouble(2, SI.METER), Intl.intl("Reference Distance"),
                    Intl.intl("Used to measure accumulated contact over time."), 0)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * On by default; adds a speed-relative-to-seek-direction column to measurement region outputs.
     */
    public static final DisplayProp<Boolean> MEASUREMENT_REGION_SEEK_SPEED = DisplayProps
            .build("SimParams.MEASUREMENT_REGION_SEEK_SPEED", true, Intl.intl("Include Seek Speed in Measurement Region Files"),
                    Intl.intl("In measurement region output files, includes a column that indicates the occupant speed relative to seek direction."))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Plain Double with no unit attached, unlike the UnitDouble props; default 0.1.
     */
    public static final DisplayProp<Double> EDGE_ERROR = DisplayProps
            .build("SimParams.EDGE_ERROR", 0.1, Intl.intl("Curve error"),
                    Intl.intl("Sets the amount of error when converting curved CAD lines to straight lines when generating model elements."))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Plain Double with no unit attached; default 0.1, the same as EDGE_ERROR but applied to
     * curved faces.
     */
    public static final DisplayProp<Double> FACE_ERROR = DisplayProps
            .build("SimParams.FACE_ERROR", 0.1, Intl.intl("Face error"),
                    Intl.intl("Sets the amount of error when converting curved CAD faces to polygons when generating model elements."))
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Off by default; the static block groups SMV_DATA_FILE_NAME and HYPOXIA_LIMIT with this flag.
     */
    public static final DisplayProp<Boolean> SMV_DATA_ENABLE = DisplayProps
            .build("SimParams.SMV_DATA_ENABLE", false, Intl.intl("Enable FDS Integration"), "")
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
            .attrToProp();

    @Deprecated
    public static final TypedProp<Boolean> SMV_SMOKE_SLOW_ENABLE = TypedProps.newProp("SimParams.SMV_SMOKE_SLOW_ENABLE", Boolean.class, false);

    /**
     * Its declared default is null, so code using the file name must allow for it never having
     * been set.
     */
    public static final DisplayProp<String> SMV_DATA_FILE_NAME = DisplayProps
            .build("SimParams.SMV_DATA_FILE_NAME", String.class, null, Intl.intl("Smokeview File"), "")
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Default oxygen threshold is 19.5 percent.
     */
    public static final DisplayProp<UnitDouble> HYPOXIA_LIMIT = DisplayProps
            .build("SimParams.HYPOXIA_LIMIT", new UnitDouble(19.5, NonSI.PERCENT),
                    Intl.intl("Hypoxia FED Threshold"),
                    Intl.intl("The oxygen concentration at hypoxia contributes to FED."), 10)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Affects only visualization; the description notes that the simulation is unchanged and that
     * each vehicle shape must also allow sideways movement.
     */
    public static final DisplayProp<Boolean> ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS = DisplayProps
            .build("SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS",
                    false, Intl.intl("Enable visualized sideways movement of vehicles"),
                    "<html>" + Intl.intl("Enables the visualization of vehicles moving sideways without changing the simulation.<br>NOTE: Sideways movement must still be enabled per vehicle shape."))
            .attrMarkScenarioSupported()
            .attrFormatValue(v -> v ? Intl.intl("Enabled") : Intl.intl("Disabled"))
            .attrToProp();

    /**
     * Default is 15 minutes, that is 900 s.
     */
    public static final DisplayProp<UnitDouble> ATTRACTOR_DEFAULT_IDLE_TIME = DisplayProps
            .build("SimParams.ATTRACTOR_DEFAULT_IDLE_TIME", new UnitDouble(15, NonSI.MINUTE),
                    Intl.intl("Default Trigger Idle Time"),
                    "<html>" + Intl.intl("Used to determine when an occupant should use a trigger if they<br>do not know how long they will be waiting."), 1)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Default of 5 s caps the time spent trying to reserve a contested occupant target.
     */
    public static final DisplayProp<UnitDouble> OCC_TARGET_CONFLICT_RESOLVE_TIME = DisplayProps
            .build("SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME", new UnitDouble(5, SI.SECOND),
                    Intl.intl("Occupant Target Resolve Time"),
                    "<html>" + Intl.intl("The maximum amount of time an occupant can spend trying to reserve<br>an <b>Occupant Target</b> when there are conflicting requests for the<br>targets. This is used with the <b>Goto Occupant Target</b> behavior<br>action.<p>Lower values may increase the time to complete a simulation<br>but will allow occupants to reserve their targets in shorter simulation<br>time."), 1)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * Default of 0.25 s between repeated searches when no destination occupant is found.
     */
    public static final DisplayProp<UnitDouble> DYNAMIC_TARGET_SEARCH_DT = DisplayProps
            .build("SimParams.DYNAMIC_TARGET_SEARCH_DT",
                    new UnitDouble(0.25, SI.SECOND), Intl.intl("Goto Occupant Search Interval"),
                    "<html>" + Intl.intl("For a <b>Goto Occupant</b> behavior action, if a destination occupant is not<br>found, this parameter defines the amount of simulation time until another<br>search is performed.<p>Lower values may increase the time to complete a simulation if there are<br>many potential destination occupants, but will allow occupants to respond<br>more quickly to changes in the model."), 1)
            .attrMarkScenarioSupported()
            .attrToProp();

    /**
     * The prop list comes from getAllDeclaredPublicStaticProps on this class, plus an empty list;
     * Java runs static initializers in textual order, so every prop constant above is already set
     * when this line runs.
     */
    public static final PropertyDefs<SimParams> PROP_TYPES = new PropertyDefs<>(
            SimParams.class, List.of(), IPropertySet.getAllDeclaredPublicStaticProps(SimParams.class));

    static {
        // Registers the steering and door-flow settings as a composite scenario property led by
        // REACTIVE_STEERING; it must follow the PROP_TYPES declaration, or PROP_TYPES would still
        // be null here.
        PROP_TYPES.registerCompositeScenarioProperty(REACTIVE_STEERING,
                DOOR_FLOW_DENSITY_FLAG,
                DT_STEER_UPDATE,
                HANDLE_COLLISIONS,
                FORCE_SEPARATION,
                USE_DOOR_QUEUES,
                DOOR_BOUNDARY_LAYER,
                SPECIFIC_FLOW_STEERING,
                MIN_FLOWRATE_FACTOR,
                DENSITY_MAX,
                USE_PROFILE_FUNDAMENTAL,
                MIN_SFPE_VELOCITY_FRACTION
        );
        // Groups the reference distance with its reporting flag.
        PROP_TYPES.registerCompositeScenarioProperty(WRITE_SOCIAL_DISTANCE,
                SOCIAL_DISTANCE);
        // Groups the three refinement limits with the mode that decides which of them the mesh
        // methods read.
        PROP_TYPES.registerCompositeScenarioProperty(NAVMESH_REFINEMENT,
                MAX_TRIANGLE_AREA, MAX_EDGE_LENGTH, MIN_ANGLE
        );
        // Groups the Smokeview file name and hypoxia threshold with the FDS integration flag.
        PROP_TYPES.registerCompositeScenarioProperty(SMV_DATA_ENABLE,
                SMV_DATA_FILE_NAME,
                HYPOXIA_LIMIT
        );
    }

    /**
     * All setting values live here; restoreFrom replaces this reference outright and clone gives
     * the copy its own cloned set.
     */
    private PropertySet d_props = new PropertySet();

    /**
     * Construction starts from the declared defaults and may then change only the snapshot
     * interval.
     */
    public SimParams() {
        // The || short-circuits, so the preference is consulted only when an application exists;
        // with no application, or with the preference true, the 120 s default stays.
        if (Application.getApp() == null || MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT)) {
            // Nothing to do. Leave the snapshot interval at its default if no application exists yet or if snapshots are enabled.
            return;
        }
        // Otherwise, disable writing snapshots.
        set(DT_SNAPSHOT, new UnitDouble(0, SI.SECOND));
    }

    /**
     * The fresh instance goes through the same constructor logic, so after reset the snapshot
     * interval is 0 s or 120 s depending on the application and preference.
     */
    public void reset() {
        // restoreFrom adopts the new object's PropertySet, and that object is not kept anywhere
        // else.
        restoreFrom(new SimParams());
    }

    /**
     * Replaces this object's whole PropertySet with the given one's and raises a single change
     * event.
     */
    @Override
    public void restoreFrom(Object obj) {
        // Any other type, including null (for which instanceof is false), is ignored silently,
        // with no event fired.
        if (!(obj instanceof SimParams)) {
            return;
        }

        // Pausing first means the event from changedEvt goes out under pauseUpdates and is
        // followed by resumeUpdates.
        pauseUpdates();
        SimParams oldSp = (SimParams) obj;
        // Takes the other object's PropertySet reference rather than a copy, so the two objects
        // share one set until either is given a new one; getRestoreObj hands out clones, which
        // keeps saved states apart.
        d_props = oldSp.d_props;

        // Fired without a specific prop, since any number of values may have changed at once.
        changedEvt();
        resumeUpdates();
    }

    /**
     * super.clone copies the fields shallowly, so the PropertySet is cloned separately below.
     */
    @Override
    public Object clone() {
        SimParams clone = (SimParams) super.clone();
        // Without this the clone and the original would share d_props, and a set on one would show
        // up in the other.
        clone.d_props = (PropertySet) d_props.clone();
        return clone;
    }

    /**
     * The saved state is a clone, so later set calls on this object change the live PropertySet
     * and not the one held by the saved clone.
     */
    @Override
    public Object getRestoreObj() {
        return clone();
    }

    /**
     * Reads straight from d_props; what is returned for a prop that was never set depends on
     * PropertySet.
     */
    public <T> T get(IPropertySet.Prop<T> prop) {
        return d_props.get(prop);
    }

    /**
     * Sets the value of the given property. Note that before values are changed,
     * a call should be made to pauseUpdates() and after the property is changed,
     * a call should be made to resumeUpdates();
     *
     * @param prop  property in question
     * @param value new value
     * @param <T> parameterized type
     */
    public <T> void set(IPropertySet.Prop<T> prop, T value) {
        // Objects.equals accepts null on either side, so setting the same value again, including
        // null to null, stores nothing and fires no event.
        if (!Objects.equals(d_props.get(prop), value)) {
            d_props.setIfNotDefault(prop, value);
            // The per-prop event fires only after the value is stored, so listeners reading it see
            // the new value.
            changedEvt(prop);
        }
    }

    /**
     * Returns the refinement options specified in the current SimParams.
     *
     * @return refinement options specified in the current SimParams
     */
    public Face.RefinementOptions getFaceRefinementOptions() {
        // A switch expression over all three constants; a null mode would throw
        // NullPointerException here, and getMeshBuilderParams calls this first.
        return switch (get(NAVMESH_REFINEMENT)) {
            case NONE -> Face.NO_REFINEMENT;
            // Edge-length mode passes only the minimum angle; the edge length itself is applied
            // through getMeshBuilderParams.
            case EDGE_LENGTH -> new Face.RefinementOptions(get(MIN_ANGLE).getRawValue());
            // The area is converted to Geometry.AREA_UNIT, so the number passed does not depend on
            // the unit the user entered it in.
            case TRIANGLE_AREA ->
                // Convert the units for maxArea and then set the constraint to triangle area.
                    new Face.RefinementOptions(get(MAX_TRIANGLE_AREA).get(Geometry.AREA_UNIT), 0);
        };
    }

    /**
     * Computes and returns the parameters for the inferno mesh builder from the
     * current SimParams.
     *
     * @return parameters for the inferno mesh builder from the current SimParams.
     */
    public InfernoGeomBuilder.Param getMeshBuilderParams() {
        // Computed first, so both halves of the returned Param come from the same reading of
        // NAVMESH_REFINEMENT.
        Face.RefinementOptions refOptions = getFaceRefinementOptions();
        UnitDouble maxEdgeLen;
        switch (get(NAVMESH_REFINEMENT)) {
            case EDGE_LENGTH:
                maxEdgeLen = get(MAX_EDGE_LENGTH);
                break;
            // Area mode also needs an edge limit, taken as the side of an equilateral triangle
            // with the given area: side = 2·sqrt(A)/3^(1/4), which equals the expression below; an
            // area of 2.0 gives about 2.149.
            case TRIANGLE_AREA:
                // Turn the max triangle area into a max edge length.
                double area = get(MAX_TRIANGLE_AREA).get(Geometry.AREA_UNIT);

                // Calculate the edge length of a regular triangle.
                double len = Math.sqrt(area) * 2 / 3 * Math.pow(3, (3.0 / 4.0));

                // Convert the units for maxEdgeLength to geometry units.
                maxEdgeLen = new UnitDouble(len, Geometry.LENGTH_UNIT);
                // The derived length is labelled with Geometry.LENGTH_UNIT, matching the AREA_UNIT
                // the area was read in.
                break;
            case NONE:
            default:
                // Double.MAX_VALUE metres sets no practical edge limit; the default branch gives
                // the same result for any mode not named above.
                maxEdgeLen = new UnitDouble(Double.MAX_VALUE, SI.METER);
                break;
        }
        // Combines the edge limit chosen above with the face refinement options from
        // getFaceRefinementOptions.
        return new InfernoGeomBuilder.Param(maxEdgeLen, refOptions);
    }

    @Override
    public PropertyDefs<SimParams> getAllLocalProperties() {
        // Returns the shared static definitions, the same object for every instance.
        return SimParams.PROP_TYPES;
    }

    @Override
    public Set<Object> getPropTypes(int options) {
        // The options argument is ignored; every instance reports the same set of props.
        return PROP_TYPES.props();
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> void setProperty(Object property, T value) {
        // Keys that are not props are ignored without an error; the cast is unchecked, so the
        // value's type is not checked here.
        if (property instanceof IPropertySet.Prop) {
            set((IPropertySet.Prop<T>) property, value);
        }
    }

    @Override
    public Object getProperty(Object property) {
        // Non-prop keys get the NOT_SUPPORTED sentinel rather than null, so callers can tell an
        // unsupported key from a prop whose value is null.
        if (property instanceof IPropertySet.Prop) {
            return get((IPropertySet.Prop<?>) property);
        }
        return NOT_SUPPORTED;
    }

    @Override
    public String getName() {
        // A fixed localized name, since renaming is not supported.
        return Intl.intl("Simulation Parameters");
    }

    /**
     * Does nothing; isSetNameSupported reports false so callers know a rename has no effect.
     */
    @Override
    public void setName(String name) {

    }

    @Override
    public boolean isSetNameSupported() {
        return false;
    }
}

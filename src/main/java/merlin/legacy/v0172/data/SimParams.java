package merlin.legacy.v0172.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;

/**
 * Legacy simulation parameters. Only kept for reading old files; converted to
 * {@link merlin.data.SimParams} on read.
 */
public class SimParams implements Serializable {
    static final long serialVersionUID = 8116442157363966490L;

    /**
     * time limit on simulation. After this time, simulation cancelled
     */
    private boolean runTimeMaxFlag = true;
    private UnitDouble runTimeMax = new UnitDouble(3600d, SI.SECOND);

    /**
     * show vis or not during run
     */
    private boolean showVis = false;

    /**
     * @deprecated kept to pick the navmesh refinement of old files
     */
    @Deprecated
    private boolean maxEdgeLengthFlag = false; // save for check
    
    /**
     * Controls what method and what parameters are used to refine the "triangulation" of the
     * navmesh. Default is none, no extra refinement.
     * <p>
     * Missing in old files; derived in {@link SimParams#readObject}
     */
    private merlin.data.SimParams.NavMeshRefinement navmeshRefinement = merlin.data.SimParams.NavMeshRefinement.NONE;

    private UnitDouble maxEdgeLength = new UnitDouble(2.5d, SI.METER);

	private double minAngle = 0.0;

	private UnitDouble maxTriangleArea = new UnitDouble(2d, SI.METER.pow(2));

	/**
	 * perception update time
	 */
	private UnitDouble dtSim = new UnitDouble(0.025, SI.SECOND);

	/**
	 * visualization interval
	 */
	private UnitDouble dtVis = new UnitDouble(0.25, SI.SECOND);

	/**
	 * status update interval
	 */
	private UnitDouble dtStatus = new UnitDouble(0.5, SI.SECOND);

	/**
	 * output csv file update interval
	 */
	private UnitDouble dtCSV = new UnitDouble(1.0, SI.SECOND);

	/**
	 * output snapshot files update interval
	 */
	private UnitDouble dtSnapshot = new UnitDouble(120, SI.SECOND);

	/**
	 * separate steering update time
	 */
	private UnitDouble dtSteerUpdate = new UnitDouble(0.1, SI.SECOND);

	/**
	 * handle collisions
	 */
	private boolean handleCollisions = true;

	/**
	 * force separation velocity vectors
	 */
	private boolean forceSeparation = false;

	/**
	 * collisions take agent target position rather than current velocity into account
	 * 
	 */
	private boolean reactiveSteering = true;

	/**
	 * Use the pre-entry simulation to determine the fundamental diagram to be used.
	 */
	private boolean useProfileFundamental = false;

	/**
	 * Use advanced profile speed calcs when updating agent speeds when using a fundamental diagram
	 */
	private boolean useAdvancedProfileSpeeds = false;

	/**
	 * minimum allowed max velocity for SFPE profile based density adjusted max velocity
	 */
	private double minSFPEVelFrac = 0.15;

	/**
	 * movement is limited by acceleration & deceleration limits
	 * 
	 * @deprecated
	 */
	@Deprecated
	private boolean inertia = true;

	/**
	 * door queues are implemented
	 * 
	 */
	private boolean useDoorQueues = false;

	/**
	 * This is the specific flowrate (flow per unit width) to which door flow is limited
	 * 
	 * @deprecated not carried over on conversion
	 */
	@Deprecated
	private UnitDouble specificFlowrateMax = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));

	/**
	 * specific flow values used for steering
	 */
	private UnitDouble specificFlowSteering = new UnitDouble(1.32, Unit.ONE.divide(SI.SECOND).divide(SI.METER));

	/**
	 * enable sliding along walls if encountered
	 */
	private boolean wallSlide = true;

	/**
	 * Prints performance data to status output
	 */
	private boolean printPerformance = false;

	/**
	 * maximum density
	 */
	private UnitDouble densityMax = new UnitDouble(1.88, SIUS.unit(3));

	/**
	 * boundary layer thickness for doors, allows agent overlapp
	 */
	private UnitDouble doorBoundaryLayer = new UnitDouble(150, SI.MILLI(SI.METER));

	/**
	 * minimum flowrate factor as portion of distance between agent centers to keep door crossings
	 * constant. Just a cap to handle rare cases of overlapping points.
	 */
	private double minFlowrateFactor = 0.1;

	/**
	 * Use the density - speed curve for calculating door flow rate or density based scaling factor
	 * for door flow.
	 */
	private boolean doorFlowDensityFlag = true;

	@Deprecated
	private UnitDouble doorFlowDensityMin = new UnitDouble(1.9, SIUS.unit(3));

	@Deprecated
	private UnitDouble doorFlowDensityMax = new UnitDouble(3.0, SIUS.unit(3));

	/**
	 * SFPE reference: 0.6
	 * 
	 * @deprecated
	 */
	@Deprecated
	private double elevatorSizeFactor = 0.6;

	/**
	 * SFPE reference: 5.5
	 */
	@Deprecated
	private UnitDouble elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));

	/**
	 * max error to allow for visibility convex hull - trim operation
	 */
	private UnitDouble maxTrimError = new UnitDouble(1, NonSI.INCH);

	/**
	 * threshold to trigger speed average during NavMesh seeking
	 */
	private UnitDouble lowSpeedThreshold = new UnitDouble(0.25, SI.METER.divide(SI.SECOND));

	/**
	 * time window for calculating average speed for egress metric NavMesh seeking
	 */
	private UnitDouble lowSpeedAveragingTime = new UnitDouble(10, SI.SECOND);

	/**
	 * merge occupancy CSV files into single file in output folder
	 */
	private boolean occCSVFileAsOne = true;

	/**
	 * writes json files to folder
	 */
	private boolean writeJsonFiles = false;

    /**
     * writes json StateWriter parameters file to folder
     */
    private boolean writeOccParamsFile = true;

	/**
	 * social distance write enable hack fix
	 */
	private boolean socialDistanceEnable = false;

	/**
	 * social distance value hack value, passed in via system property
	 */
	private UnitDouble socialDistance = new UnitDouble(2.0, SI.METER);

	/**
	 * move occupants to measurement region locations with some assigned speed. False does instant
	 * move.
	 */
	private boolean measurementRegionSeekSpeed = true;

	/**
	 * error/graininess of egress map edges
	 */
	private double edgeError = 0.1;

	/**
	 * error/graininess of egress map faces
	 */
	private double faceError = 0.1;

	/**
	 * enables SMV data
	 */
	private boolean smvDataEnable = false;

	/**
	 * adjusts occupant speed for smoke slowing
	 */
	@Deprecated
	private boolean smvSmokeSlowEnable = false;

	/**
	 * SMV data file value
	 */
	private String smvDataFileName = null;

	/**
	 * hypoxic percent limit
	 */
    private UnitDouble hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);

	/**
	 * enables lateral movement visualizations for vehicles
	 */
	private boolean enableVehicleLateralMovementVis = false;

	/**
	 * Attractor zone default amount of time an agent should remain in the zone if no linked
	 * trigger.
	 *
	 */
	private UnitDouble attractorDefaultIdleTime = new UnitDouble(15,NonSI.MINUTE);

	/**
	 * occupant conflict resolution time for 'occThread' object conflict based deadlock resolution
	 *
	 */
	private UnitDouble occTargetConflictResolveTime = new UnitDouble(5,SI.SECOND);

	/**
	 * occupant conflict resolution time for 'occThread' object conflict based search alone
	 *
	 */
	private UnitDouble dynamicTargetSearchDt = new UnitDouble(0.25,SI.SECOND);
	
    /**
     * Repairs fields that older files lack or that older versions stored with other meanings.
     * Version checks apply only to files written before each given version.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        ois.defaultReadObject();

    	// The refinement choice comes from the old flags: the edge-length flag wins; otherwise a
    	// non-null triangle area means area refinement. This must run before the null triangle
    	// area is replaced below, or the area check would always pass.
    	if (navmeshRefinement == null) {
    		// old file, figure out which, if any, navmesh quality method is enabled
    		navmeshRefinement = maxEdgeLengthFlag? merlin.data.SimParams.NavMeshRefinement.EDGE_LENGTH
				: (maxTriangleArea != null)? merlin.data.SimParams.NavMeshRefinement.TRIANGLE_AREA
				: merlin.data.SimParams.NavMeshRefinement.NONE;
    	}
    	
    	// A null area in an old file meant the area was disabled; it is refilled with the current
    	// default so the converted params always hold a value.
    	if (maxTriangleArea == null) {
    		// value was disabled, re-enable with default value
    		maxTriangleArea = new merlin.data.SimParams().get(merlin.data.SimParams.MAX_TRIANGLE_AREA);
    	}

        // For files before VER_0004, a steering update step of 0 is forced regardless of the
        // stored value.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0004)) {
            dtSteerUpdate = new UnitDouble(0, SI.SECOND);
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0007)) {
            maxTrimError = new UnitDouble(1, NonSI.INCH);
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0021)) {
            elevatorSizeFactor = 0.6;
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0022)) {
            elevatorFillDensity = new UnitDouble(5.5, SIUS.unit(3));
        }

		if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0105)) {
			minSFPEVelFrac = 0.15;
			useProfileFundamental = false;
		}

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0120)) {
            minFlowrateFactor = 0.1;
        }

        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0135)) {
            writeOccParamsFile = true;
        }

        // For files before VER_0136, social distancing is reset, then switched on whenever the
        // social_distance property exists. The distance is only taken if it parses and lies
        // strictly between 0 and 50 metres; for example "1.5" gives 1.5 m, while "60" or text
        // keeps 2 m but leaves it enabled.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0136)) {
            socialDistanceEnable = false;
            socialDistance = new UnitDouble(2.0, SI.METER);
            // social distancing can be enabled via system property
            if(System.getProperty("social_distance")!=null) {
                socialDistanceEnable = true;
                try {
                    double sd = Double.parseDouble(System.getProperty("social_distance"));
                    if(0<sd && sd<50)
                        socialDistance = new UnitDouble(sd, SI.METER);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        // For older files, forced separation depends only on whether the property is present, not
        // on its value.
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0137)) {
            forceSeparation = System.getProperty("ASeek.FORCE_SEPARATION")!=null;
        }
        
        if (MerlinOIS.isPrior(ois, MerlinIO.Version.VER_0138)) {
        		smvSmokeSlowEnable = false;
        }
        
        if (hypoxiaLimit == null) {
            hypoxiaLimit = new UnitDouble(19.5, NonSI.PERCENT);        	
        }
        
        // A zero error value means the field was absent from the file, so it is set to the default
        // of 0.1; an explicitly saved 0 is replaced too.
        if (faceError == 0) {
            faceError = 0.1;
        }
        
        if (edgeError == 0) {
            edgeError = 0.1;
        }
        
        // The following defaults are taken from a fresh current SimParams, so they follow current
        // defaults rather than values fixed here.
        if(attractorDefaultIdleTime == null) {
        	this.attractorDefaultIdleTime = new merlin.data.SimParams().get(merlin.data.SimParams.ATTRACTOR_DEFAULT_IDLE_TIME);
        }
        
        if(occTargetConflictResolveTime == null) {
        	this.occTargetConflictResolveTime = new merlin.data.SimParams().get(merlin.data.SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME);
        }

        if(dynamicTargetSearchDt == null) {
        	this.dynamicTargetSearchDt = new merlin.data.SimParams().get(merlin.data.SimParams.DYNAMIC_TARGET_SEARCH_DT);
        }

        if(lowSpeedAveragingTime == null) {
        	this.lowSpeedAveragingTime = new merlin.data.SimParams().get(merlin.data.SimParams.LOW_SPEED_AVERAGING_TIME);
        }
    }
    
    /**
     * Skips null values so the target keeps its own default. Primitives are boxed and so are never
     * null; only object fields can be skipped.
     */
    private <T> void setIfNotNull(
    		merlin.data.SimParams target,
    		IPropertySet.Prop<T> prop,
    		T prevVal) {
    	if (prevVal == null) {
    		return;
    	}
    	
    	target.set(prop, prevVal);
    }
    
    /**
     * Builds the current params from these legacy fields. Fields not listed here, such as the door
     * flow density bounds, specific flowrate max, elevator fill density and
     * useAdvancedProfileSpeeds, are dropped.
     */
    public Object readResolve() {
		merlin.data.SimParams newSP = new merlin.data.SimParams();
		
		setIfNotNull(newSP, merlin.data.SimParams.RUNTIME_MAX_FLAG, runTimeMaxFlag);
		setIfNotNull(newSP, merlin.data.SimParams.RUNTIME_MAX, runTimeMax);
		
		setIfNotNull(newSP, merlin.data.SimParams.SHOW_RUNTIME_VIS, showVis);
		
		setIfNotNull(newSP, merlin.data.SimParams.NAVMESH_REFINEMENT, navmeshRefinement);
		setIfNotNull(newSP, merlin.data.SimParams.MAX_EDGE_LENGTH, maxEdgeLength);
		
		// The minimum angle is stored as a bare double and is taken as degrees here.
		setIfNotNull(newSP, merlin.data.SimParams.MIN_ANGLE, new UnitDouble(minAngle, NonSI.DEGREE_ANGLE));
		
		setIfNotNull(newSP, merlin.data.SimParams.MAX_TRIANGLE_AREA, maxTriangleArea);
		
		setIfNotNull(newSP, merlin.data.SimParams.DT_SIM, dtSim);
		setIfNotNull(newSP, merlin.data.SimParams.DT_VIS, dtVis);
		setIfNotNull(newSP, merlin.data.SimParams.DT_STATUS, dtStatus);
		setIfNotNull(newSP, merlin.data.SimParams.DT_CSV, dtCSV);
		setIfNotNull(newSP, merlin.data.SimParams.DT_SNAPSHOT, dtSnapshot);
		setIfNotNull(newSP, merlin.data.SimParams.DT_STEER_UPDATE, dtSteerUpdate);
		
		setIfNotNull(newSP, merlin.data.SimParams.HANDLE_COLLISIONS, handleCollisions);
		setIfNotNull(newSP, merlin.data.SimParams.FORCE_SEPARATION, forceSeparation);
		setIfNotNull(newSP, merlin.data.SimParams.REACTIVE_STEERING, reactiveSteering);
		
		setIfNotNull(newSP, merlin.data.SimParams.USE_PROFILE_FUNDAMENTAL, useProfileFundamental);
		setIfNotNull(newSP, merlin.data.SimParams.MIN_SFPE_VELOCITY_FRACTION, minSFPEVelFrac);
		
		setIfNotNull(newSP, merlin.data.SimParams.INERTIA, inertia);
		setIfNotNull(newSP, merlin.data.SimParams.USE_DOOR_QUEUES, useDoorQueues);
		setIfNotNull(newSP, merlin.data.SimParams.SPECIFIC_FLOW_STEERING, specificFlowSteering);
		setIfNotNull(newSP, merlin.data.SimParams.DENSITY_MAX, densityMax);
		setIfNotNull(newSP, merlin.data.SimParams.DOOR_BOUNDARY_LAYER, doorBoundaryLayer);
		setIfNotNull(newSP, merlin.data.SimParams.MIN_FLOWRATE_FACTOR, minFlowrateFactor);
		setIfNotNull(newSP, merlin.data.SimParams.DOOR_FLOW_DENSITY_FLAG, doorFlowDensityFlag);
		setIfNotNull(newSP, merlin.data.SimParams.ELEVATOR_SIZE_FACTOR, elevatorSizeFactor);
		
		setIfNotNull(newSP, merlin.data.SimParams.MAX_TRIM_ERROR, maxTrimError);
		setIfNotNull(newSP, merlin.data.SimParams.LOW_SPEED_THRESHOLD, lowSpeedThreshold);
		setIfNotNull(newSP, merlin.data.SimParams.LOW_SPEED_AVERAGING_TIME, lowSpeedAveragingTime);
		
		setIfNotNull(newSP, merlin.data.SimParams.OCC_CSV_FILE_MERGE, occCSVFileAsOne);
		setIfNotNull(newSP, merlin.data.SimParams.WRITE_JSON_FILES, writeJsonFiles);
		setIfNotNull(newSP, merlin.data.SimParams.WRITE_OCCUPANT_PARAMS_FILE, writeOccParamsFile);
		
		setIfNotNull(newSP, merlin.data.SimParams.WRITE_SOCIAL_DISTANCE, socialDistanceEnable);
		setIfNotNull(newSP, merlin.data.SimParams.SOCIAL_DISTANCE, socialDistance);
		setIfNotNull(newSP, merlin.data.SimParams.MEASUREMENT_REGION_SEEK_SPEED, measurementRegionSeekSpeed);
		
		setIfNotNull(newSP, merlin.data.SimParams.EDGE_ERROR, edgeError);
		setIfNotNull(newSP, merlin.data.SimParams.FACE_ERROR, faceError);
		
		setIfNotNull(newSP, merlin.data.SimParams.SMV_DATA_ENABLE, smvDataEnable);
		setIfNotNull(newSP, merlin.data.SimParams.SMV_SMOKE_SLOW_ENABLE, smvSmokeSlowEnable);
		setIfNotNull(newSP, merlin.data.SimParams.SMV_DATA_FILE_NAME, smvDataFileName);
		setIfNotNull(newSP, merlin.data.SimParams.HYPOXIA_LIMIT, hypoxiaLimit);
		
		setIfNotNull(newSP, merlin.data.SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS, enableVehicleLateralMovementVis);
		setIfNotNull(newSP, merlin.data.SimParams.ATTRACTOR_DEFAULT_IDLE_TIME, attractorDefaultIdleTime);
		setIfNotNull(newSP, merlin.data.SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME, occTargetConflictResolveTime);
		
		setIfNotNull(newSP, merlin.data.SimParams.DYNAMIC_TARGET_SEARCH_DT, dynamicTargetSearchDt);
		
    	return newSP;
    }
    
 
}

/*
 * Declares the settings for generating a model from imported BIM geometry as typed Prop constants,
 * each with a name key and a default value, many carrying units such as degrees or metres. The
 * class stores them as a RestorableProperties subclass. The PROPS table is gathered from this
 * class's public static Prop fields, and getAllLocalProperties returns that one shared table.
 */
package merlin.actions.floorextract;

import java.util.List;

import merlin.data.ICompElement;
import merlin.data.RestorableProperties;
import merlin.data.property.PropertyDefs;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.IPropertySet.Prop;

public class GenerateModelFromBIMProps extends RestorableProperties {
    @SuppressWarnings("hiding")
    private static final long serialVersionUID = 1L;

    public static final String KEY = "GenerateModelFromBIMProps";

    // slope params
    public static final Prop<UnitDouble> MAX_SLOPE = new Prop<>("MAX_SLOPE", new UnitDouble(45, NonSI.DEGREE_ANGLE));
    public static final Prop<Boolean> SLOPE_INCLUSIVE = new Prop<>("SLOPE_INCLUSIVE", false);

    // search options
    public static final Prop<Integer> SEARCH_OPTIONS = new Prop<>("SEARCH_OPTIONS", 3);

    // flood region options
    public static final Prop<UnitDouble> HEAD_HEIGHT = new Prop<>("HEAD_HEIGHT", new UnitDouble(1.8, SI.METER));
    public static final Prop<UnitDouble> MIN_COMP_WIDTH = new Prop<>("MIN_COMP_WIDTH", new UnitDouble(.5, SI.METER));

    // autoclose options
    public static final Prop<Boolean> CLOSE_GAPS = new Prop<>("CLOSE_GAPS", true);
    public static final Prop<UnitDouble> CLOSE_GAP_TOLERANCE = new Prop<>("CLOSE_GAP_TOLERANCE",
            new UnitDouble(.15, SI.METER));

    // name newly created rooms from imported geometry?
    public static final Prop<Boolean> NAME_FROM_IMPORTED_GEOM = new Prop<>("NAME_FROM_IMPORTED_GEOM", true);

    // stair filtering options
    public static final Prop<Boolean> EXTRACT_STAIRS = new Prop<>("EXTRACT_STAIRS", true);
    public static final Prop<UnitDouble> MAX_STAIR_RISER = new Prop<>("MAX_STAIR_RISER", new UnitDouble(.4, SI.METER));
    public static final Prop<UnitDouble> MAX_STAIR_TREAD_GAP = new Prop<>("MAX_STAIR_TREAD_GAP",
            new UnitDouble(.1, SI.METER));

    // door gen options
    public static final Prop<Boolean> EXTRACT_DOORS = new Prop<>("EXTRACT_DOORS", true);

    // clean up rooms that are too small or inside solids
    public static final Prop<Boolean> DEL_SMALL_ROOMS = new Prop<>("DEL_SMALL_ROOMS", true);
    public static final Prop<Boolean> DEL_ROOMS_IN_SOLIDS = new Prop<>("DEL_ROOMS_IN_SOLIDS", true);
    /**
     * The default is derived from the gap tolerance default: 0.15 m times 0.15 m gives 0.0225
     * square metres. It reads defVal, so it follows a change to CLOSE_GAP_TOLERANCE's declared
     * default but not a tolerance set at runtime. CLOSE_GAP_TOLERANCE must stay declared above
     * this line, because static fields initialize in textual order and it would still be null here
     * otherwise.
     */
    public static final Prop<UnitDouble> MIN_ROOM_AREA = new Prop<>("MIN_ROOM_AREA",
            CLOSE_GAP_TOLERANCE.defVal.multiply(CLOSE_GAP_TOLERANCE.defVal));

    // extract only the tops of solids
    public static final Prop<Boolean> EXTRACT_ONLY_TOPS_OF_SOLIDS = new Prop<>("EXTRACT_ONLY_TOPS_OF_SOLIDS", true);

    // occupant and profile generation
    public static final Prop<Boolean> GENERATE_OCCUPANTS = new Prop<>("GENERATE_OCCUPANTS", true);
    public static final Prop<Boolean> GENERATE_PROFILES = new Prop<>("GENERATE_PROFILES", true);

    /**
     * Kept after every Prop declaration, so that under textual static initialization order each
     * Prop field already holds its value when this table is built.
     */
    private static final PropertyDefs<GenerateModelFromBIMProps> PROPS = new PropertyDefs<>(GenerateModelFromBIMProps.class, //
            List.of(), //
            IPropertySet.getAllDeclaredPublicStaticProps(GenerateModelFromBIMProps.class));

    @Override
    public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
        // Returns the same static table for every instance, rather than building one per call.
        return PROPS;
    }

}

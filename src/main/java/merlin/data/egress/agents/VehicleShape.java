/*
 * Holds every setting of a vehicle shape (footprint polygon, attached-occupant positions, height,
 * pivot, animation tags, 3d model offset and tags) in one PropertySet that all getters and setters
 * read and write. The static setup builds default wheelchair and bed footprints and occupant
 * positions, centred on the origin, and these serve as property defaults. The point methods copy
 * the stored footprint or occupant positions, rotate them about the origin and optionally
 * translate them to a location. getOuterPoints combines both sets into one outline. Undo support
 * pairs getRestoreObj (a clone) with restoreFrom, and deserialization migrates the old
 * animation-type property to tags.
 */
package merlin.data.egress.agents;

import inferno.geom.Inter;
import inferno.sim.VehicleBody;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.ILabeledEnum;

import org.jscience.physics.units.SI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IPolygon;
import thunderheadeng.geometry.objs.NGon;
import thunderheadeng.geometry.objs.PolyUtil;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * A VehicleShape class, encapsulating vehicle footprint/outer shape/polygon, the attached
 * agents positions, vehicle height, occupants' animation and occupants' offset width respect to the
 * model on 3D view.
 */
public class VehicleShape extends AMerlinObj implements Serializable, ICompElement, IRestorable, ISurrogate, IDirectDependent<MerlinData>{

  private static final long serialVersionUID = -425533861258326633L;
  private static Point3d[] pointsWheelchair;
  private static IPolygon polygonWheelchair;
  private static Point3d[] attachedAgentsPositionsWheelchair;
  private static Point3d[] pointsBed;
  private static IPolygon polygonBed;
  private static Point3d[] attachedAgentsPositionsBed;
  static {
    // At least for now, points will be counterclockwise.
    double widthWC = 0.76;
    double lengthWC = 1.32;
    double fullLengthWC = 1.72;

    pointsWheelchair    = generateRectangle(lengthWC, widthWC);
    polygonWheelchair = new NGon(pointsWheelchair);

    Point3d p1 = new Point3d(-(fullLengthWC/2-0.15),0,0);
    attachedAgentsPositionsWheelchair = new Point3d[]{p1};
    double widthB = 1.0;
    double lengthB = 2.15;
    // For the bed the full length is 2.15 + 0.60 = 2.75, so the two occupant positions land at
    // -1.225 and +1.225, one at each end.
    double fullLengthB = lengthB+0.60;

    pointsBed = generateRectangle(lengthB, widthB);
    polygonBed = new NGon(pointsBed);
    Point3d p2 = new Point3d(-(fullLengthB/2-0.15),0,0);
    Point3d p3 = new Point3d(fullLengthB/2-0.15,0,0);
    attachedAgentsPositionsBed = new Point3d[]{p2,p3};
  }

  public static final VehicleShape NONE = null;

  public static final DisplayProp<String> PROP_NAME = DisplayProps.build("VehicleShape.NAME", "", Intl.intl("Name"), "").attrToProp();
  public static final DisplayProp<String> PROP_DESC = DisplayProps.build("VehicleShape.DESC", "", Intl.intl("Description"), "").attrMarkScenarioSupported().attrToProp();
  public static final DisplayProp<UnitDouble> PROP_HEIGHT = DisplayProps.build("VehicleShape.HEIGHT", new UnitDouble(1, SI.METER), Intl.intl("Height"), "", 0).attrMarkScenarioSupported().attrToProp();

  /**
   * A list of supported animations for vehicle shapes.
   */
  public enum AnimType implements ILabeledEnum {
    //       ________Display Name_________,____________Display Description_______________
    NORMAL   (Intl.intl("Default"),         Intl.intl("The occupant uses the animation defined in the their profile.")),
    WHEELCHAIR(Intl.intl("Wheelchair"),     Intl.intl("The occupant uses an animation where they operate a wheelchair.")       , "default", "wheelchair"),
    BED      (Intl.intl("Bed"),             Intl.intl("The occupant uses an animation where they lie on their back.")              , "default", "lay");

    public final String displayName, displayDesc;
    public final Set<String> tags;

    private AnimType(String name, String desc, String... tags) {
      this.displayName = name;
      this.displayDesc = desc;
      this.tags = Sets.fromArrayLHS(tags);
    }

    @Override
    public String getName() {
      return displayName;
    }

    @Override
    public String getDescription() {
      return displayDesc;
    }
  }
  @Deprecated // Replace by tags
  public static final IPropertySet.Prop<AnimType> PROP_ANIM_TYPE = new IPropertySet.Prop<>("VehicleShape.ANIM_TYPE", AnimType.NORMAL);
  /**
   * Defaults to the NORMAL tag set, which is empty because NORMAL passes no tags.
   */
  public static final DisplayProp<Set<String>> PROP_ANIM_TAGS = DisplayProps.<Set<String>>buildGeneric("VehicleShape.ANIM_TAGS", Set.class, AnimType.NORMAL.tags, Intl.intl("Occupant Animation"), Intl.intl("The animation applied to occupants using the shape.")).attrMarkScenarioSupported().attrToProp();
  public static final DisplayProp<UnitPoint3D> PROP_OCCAVATAR_OFFSET = DisplayProps.build("VehicleShape.OCCAVATAR_OFFSET", UnitPoint3D.class, new UnitPoint3D(0,0,0, SI.METER), Intl.intl("Occupant Offset"), Intl.intl("The offset for the occupant's 3d model so it lines up with the shape's 3d model.")).attrMarkScenarioSupported().attrToProp();
  public static final DisplayProp<IAvatar> PROP_MODEL = DisplayProps.build("VehicleShape.MODEL", IAvatar.class, null, Intl.intl("3d Model"), "<html>"
      + Intl.intl("The 3d model that represents the shape. This is shown in addition to<br>"
          + "the 3d model of the occupant using the shape.")).attrMarkScenarioSupported().attrToProp();

  public static final IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<>("VehicleShape.POINTS_DEFAULT_WHEELCHAIR", polygonWheelchair);
  public static final IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR = new IPropertySet.Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR", attachedAgentsPositionsWheelchair);
  public static final IPropertySet.Prop<IPolygon> PROP_POINTS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<>("VehicleShape.POINTS_DEFAULT_BED_TWO_NURSES", polygonBed);
  public static final IPropertySet.Prop<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS_DEFAULT_BED_TWO_NURSES = new IPropertySet.Prop<>("VehicleShape.ATTACHED_AGENTS_POSITIONS_DEFAULT_WHEELCHAIR", attachedAgentsPositionsBed);

  /**
   * Formats only the first loop, as 2D (x, y) pairs. It returns "[]" when that loop has no points.
   */
  private static String formatIPolygon(IPolygon p) {
    if (p.getNumLoops()<0 || p.getNumPoints(0)<1)
      return "[]";
    String s = "[";
    for (int i=0; i<p.getNumPoints(0); i++) {
      if (i>0)
        s += ", ";
      Point3d point = p.getPoint(0, i);
      s += new Point2d(point.x, point.y).toString();
    }
    s += "]";
    return s;
  }
  public static final DisplayProp<IPolygon> PROP_POINTS = DisplayProps.build("VehicleShape.POINTS", IPolygon.class, polygonWheelchair, Intl.intl("Points"), "").attrMarkScenarioSupported().attrFormatValue(v -> formatIPolygon(v)).attrToProp();
  /**
   * Each point is written as its 2D (x, y) string, and the strings are joined with no separator.
   */
  public static final DisplayProp<Point3d[]> PROP_ATTACHED_AGENTS_POSITIONS = DisplayProps.buildGeneric("VehicleShape.ATTACHED_AGENTS_POSITIONS", Point3d[].class, attachedAgentsPositionsWheelchair, Intl.intl("Positions of attached occupants"), "").attrMarkScenarioSupported().attrFormatValue(v -> Arrays.stream(v).map(p -> new Point2d(p.x, p.y).toString()).collect(Collectors.joining())).attrToProp();
  public static final DisplayProp<Point3d> PROP_PIVOT = DisplayProps.build("VehicleShape.PIVOT", Point3d.class, new Point3d(0,0,0), Intl.intl("Pivot"), "").attrMarkScenarioSupported().attrToProp();
  public static final DisplayProp<Boolean> PROP_ALLOW_LATERAL = DisplayProps.build("VehicleShape.ALLOW_LATERAL", Boolean.class, false, Intl.intl("Allow sideways movement"), "<html>" + Intl.intl("Whether occupants using this shape can move in a direction they<br>are not facing in order to avoid other occupants.")).attrMarkScenarioSupported().attrToProp();

  /**
   * Lists the properties the shape exposes. getAllLocalProperties, getPropTypes and
   * takeDepSnapshot all read from this one definition set.
   */
  public static final PropertyDefs<VehicleShape> PROP_TYPES = new PropertyDefs<>(VehicleShape.class, List.of(),
      PROP_NAME, PROP_DESC, PROP_HEIGHT, PROP_MODEL, PROP_ANIM_TAGS, PROP_OCCAVATAR_OFFSET, PROP_POINTS, PROP_ATTACHED_AGENTS_POSITIONS, PROP_PIVOT, PROP_ALLOW_LATERAL, MerlinData.TAGS);
  static {
    TagsUtil.registerTagsDependency(PROP_TYPES);
  }

  /**
   * Stores every property value. clone replaces this reference in the copy, while restoreFrom
   * adopts the other shape's instance directly.
   */
  private PropertySet d_props = new PropertySet();

  /**
   * Older serialized shapes stored an AnimType. Its tag set is copied into PROP_ANIM_TAGS and the
   * old key is removed, so only the tags survive after loading. No change event is fired during
   * this.
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    in.defaultReadObject();

    // Upgrade animation type to tags
    if (d_props.isDefined(PROP_ANIM_TYPE)) {
      AnimType type = (AnimType) d_props.get(PROP_ANIM_TYPE);
      d_props.set(PROP_ANIM_TAGS, type.tags);
      d_props.remove(PROP_ANIM_TYPE);
    }
  }

  @Override
  public String getName() {
    return getProperty(PROP_NAME);
  }

  @Override
  public void setName(String name) {
    setProperty(PROP_NAME, name);
  }

  @Override
  public PropertyDefs<VehicleShape>      getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int options) {
    return PROP_TYPES.props();
  }

  /**
   * A property that is not an IPropertySet.Prop is ignored without error.
   */
  @Override
  public <T> void setProperty(Object property, T value) {
    if (property instanceof IPropertySet.Prop) {
      setProperty((IPropertySet.Prop<T>)property, value);
    }
  }

  /**
   * Storing a value equal to the current one, including null to null, does nothing and fires no
   * change event.
   */
  public <T> void setProperty(IPropertySet.Prop<T> prop, T value) {
    if (!Objects.equals(d_props.get(prop), value)) {
      d_props.set(prop, value);
      changedEvt(prop);
    }
  }

  @Override
  public Object getProperty(Object property) {
    if (property instanceof IPropertySet.Prop) {
      return getProperty((IPropertySet.Prop<?>) property);
    }
    // Any key that is not an IPropertySet.Prop yields NOT_SUPPORTED instead of null.
    return NOT_SUPPORTED;
  }

  public <T> T getProperty(IPropertySet.Prop<T> prop) {
    return (T) d_props.get(prop);
  }

  @Override
  public VehicleShape clone() {
    // Swaps in d_props.clone() so that the clone does not hold the same PropertySet reference as
    // the original.
    VehicleShape clone = (VehicleShape)super.clone();
    clone.d_props = d_props.clone();
    return clone;
  }

  @Override
  public void restoreFrom(Object obj) {
    if (!(obj instanceof VehicleShape vs))
      return;
    d_props = vs.d_props;
    changedEvt();
  }

  @Override
  public Object getRestoreObj() {
    return clone();
  }

  public enum ShapeType {
    POLYGON, CYLINDER;
  }
  /**
   * Returns new points: the first loop of PROP_POINTS, rotated about the origin and then moved to
   * loc.
   */
  public Point3d[] getBodyPoints(Point3d loc, double angle) {

    Point3d[] bodyShapePoints =  PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
    return getPoints(loc, angle, bodyShapePoints);

  }

  public Point3d[] getBodyPoints(double angle) {

    Point3d[] bodyShapePoints = getBodyPoints();
    return getPoints(angle, bodyShapePoints);
  }

  public Point3d[] getBodyPoints() {
    return PolyUtil.getLoop(getProperty(PROP_POINTS), 0, false);
  }

  public Point3d[] getAttachedPositions(Point3d loc, double angle) {
    Point3d[] attachedPositions =  getProperty(PROP_ATTACHED_AGENTS_POSITIONS);
    return getPoints(loc, angle, attachedPositions);
  }

  public Point3d[] getAttachedPositions(double angle) {
    Point3d[] attachedPositions =  getProperty(PROP_ATTACHED_AGENTS_POSITIONS);
    return getPoints(angle, attachedPositions);
  }

  /**
   * The translation is applied after the rotation, so the shape turns about its own origin before
   * it is placed. For example, with a zero angle, the corner (0.66, -0.38, 0) at loc (10, 5, 0)
   * becomes (10.66, 4.62, 0).
   */
  private static Point3d[] getPoints(Point3d loc, double angle, Point3d[] points) {
    Point3d[] pointsOnFace = getPoints(angle, points);

    // Position
    for( int i=0 ; i<pointsOnFace.length ; i++ ) {
      // Changes the points in place. This is only correct because getPoints(angle, ...) has just
      // built fresh copies.
      pointsOnFace[i].add(loc);
    }
    return pointsOnFace;
  }

  /**
   * Each point is copied before it is rotated, so the stored property arrays are never modified by
   * a query. An empty input array gives an empty result.
   */
  private static Point3d[] getPoints(double angleRad, Point3d[] points) {

    Point3d origin = new Point3d(0,0,0);

    // Rotate
    Point3d[] pointsOnFace = new Point3d[points.length];
    for( int i=0 ; i<points.length ; i++ ) {
      pointsOnFace[i] = new Point3d(points[i]);
      Inter.rotateTuple2D(pointsOnFace[i],angleRad,origin);
    }
    return pointsOnFace;
  }
  /** Returns the outer points of the vehicle including its attached occupants. **/
  public Point3d[] getOuterPoints(Point3d loc, double angle) {


    // The body and the attached occupants use the same loc and angle, so the occupants stay fixed
    // relative to the body before both sets are passed on to form the outline.
    Point3d[] pointsOnFace = getBodyPoints(loc, angle);
    Point3d[] attachedAgentsPositions = getAttachedPositions(loc, angle);

    return VehicleBody.calcOuterPoints(pointsOnFace, Arrays.asList(attachedAgentsPositions));
  }

  /**
   *  @return the given points followed by the same points raised by height
   */
  public static Point3d[] get3dPoints(Point3d[] points, double height) {
    // For n points the result holds 2n entries. For example, the four rectangle corners give
    // eight: indices 0-3 are the same Point3d objects passed in, and indices 4-7 are new points
    // raised by height in z.
    Point3d[] ret = new Point3d[points.length *2];
    for (int i=0; i<points.length; i++) {
      ret[i] = points[i];
      ret[i+points.length] = new Point3d(points[i].x, points[i].y, points[i].z + height);
    }
    return ret;
  }
  /**
   * The corners are produced in counterclockwise order starting at the minimum-x, minimum-y
   * corner. A length of 1.32 and width of 0.76 give corners at ±0.66 and ±0.38.
   */
  private static Point3d[] generateRectangle(double length, double width) {
    int i = 0;
    Point3d[] points = new Point3d[4];
    points[i++] = new Point3d(-length/2, -width/2, 0); //bottom left - bottom right
    points[i++] = new Point3d( length/2, -width/2, 0); // bottom right - top right
    points[i++] = new Point3d( length/2,  width/2, 0); // top right - top left
    points[i++] = new Point3d(-length/2,  width/2, 0);

    return points;
  }

  // =======================================================================
  // ISurrogate implementation
  // =======================================================================
  private int surrogateHashCode() {
    // Uses only the footprint points and the name, the same fields that surrogateEquals compares,
    // so equal surrogates hash alike.
    int hash = 7;

    for (Point3d p: getBodyPoints()) {
      hash = 31 * hash + theUtil.hashCode(p);
    }

    hash = 31 * hash + theUtil.hashCode(getProperty(PROP_NAME));

    return hash;
  }

  /**
   * Two shapes count as equal when their names match and their first-loop footprint points are
   * equal in order. Height, occupant positions and the other properties are ignored.
   */
  public boolean surrogateEquals(Object comparable) {
    if (comparable == this)
      return true;

    if ( !(comparable instanceof VehicleShape) )
      return false;

    VehicleShape comparableVehicleShape = (VehicleShape)comparable;

    Point3d[] comparablePoints =  comparableVehicleShape.getBodyPoints();
    return comparableVehicleShape.getProperty(PROP_NAME).equals( getProperty(PROP_NAME) ) &&
        Arrays.equals(comparablePoints,  getBodyPoints());
  }

  /**
   * Tags are held in d_props under MerlinData.TAGS, like every other property.
   */
  public Set<Tag> getTags() {
    return getProperty(MerlinData.TAGS);
  }

  public void setTags(Set<Tag> newTags) {
    setProperty(MerlinData.TAGS, newTags);
  }

  /**
   * Delegates to the definition set, which records dependencies for each property listed in
   * PROP_TYPES.
   */
  public void takeDepSnapshot(DepList<MerlinData> deps) {
    PROP_TYPES.takeDepSnapshot(this, deps);
  }

  @Override
  public String toString() {
    // Returns the name property, so it can be null if the name was set to null.
    return getName();
  }
}

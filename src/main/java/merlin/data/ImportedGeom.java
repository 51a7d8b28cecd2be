package merlin.data;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.actions.Undo;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.value.ConstVariant;
import merlin.data.value.IVariant;
import merlin.data.value.VariantUtil;
import merlin.geom.GeomUtil;
import merlin.geom.IMerlinGeomSrc;
import merlin.io.MerlinIO;
import merlin.io.MerlinOIS;

import thunderheadeng.cad.bim.BIMCoveringType;
import thunderheadeng.cad.bim.BIMTransportType;
import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.elem.Elements;
import thunderheadeng.geometry.objs.elem.IElemSource;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.scene3d.geom.IPropsSrc;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.PropertySet;

/**
 * Geometry read in from an external source.
 */
public class ImportedGeom extends NamedMerlinObj implements IMerlinGeomSrc, ICompElement, IRestorable,
    IDirectDependent<MerlinData> {
  static final long serialVersionUID = 1L;

  /** {@link #getOptions(int)}/{@link #setOptions(boolean, int)} mask, meaning excluded from room
   * extraction. */
  @Deprecated
  private static final int OPT_EXCLUDE_FROM_ROOM_EXTRACTION = 0x0001;

  /** {@link #getProperty(Object)}/{@link #setProperty(Object, Object)} key, for {@link Integer}
   * {@link #getOptions(int)}. */
  public static final Object PROP_OPTIONS = "OPTIONS";
  /** {@link #getProperty(Object)}/{@link #setProperty(Object, Object)} key, for
   * {@link IPropsSrc} material. */
  public static final Object PROP_MATERIAL = MerlinData.MATERIAL;
  /** {@link #getProperty(Object)}/{@link #setProperty(Object, Object)} key, for
   * {@link IPropsSrc}. */
  public static final Object PROP_DISPLAY_PROPS = "DISPLAY_PROPS";
  /** {@link #getProperty(Object)}/{@link #setProperty(Object, Object)} key, for
   * {@link IGeomNode}. */
  public static final Object PROP_GEOM = "GEOM";
  /** The BIM type for this imported geometry. */
  public static final IPropertySet.Prop<BIMType> PROP_BIM_TYPE =
      new IPropertySet.Prop<>("BIM_TYPE", BIMType.UNKNOWN);
  /** The object type of the element as specified in the imported file. */
  public static final DisplayProp<String> PROP_OBJECT_TYPE = //
      DisplayProps
          .build("OBJECT_TYPE", "", Intl.intl("Object Type"),
              Intl.intl("The object type as specified in the imported file."))
          .attrToProp();

  /** Import type used when generating model elements. */
  public static final DisplayProp<ImportType> PROP_IMPORTED_TYPE = //
      DisplayProps
          .build("IMPORTED_TYPE", ImportType.class, ImportType.OBSTRUCTION,
              Intl.intl("Import Type"), //
              "<html>" + Intl.intl("The object type used when generating model elements.<br>"
                  + "This is determined automatically if imported from an IFC file."))
          .attrMarkScenarioSupported() //
          .attrFormatValue(type -> type.name).attrToProp();

  /** Width of a door. */
  public static final IPropertySet.Prop<UnitDouble> PROP_DOOR_WIDTH =
      new IPropertySet.Prop<>("DOOR_WIDTH", null);
  /** Height of a door. */
  public static final IPropertySet.Prop<UnitDouble> PROP_DOOR_HEIGHT =
      new IPropertySet.Prop<>("DOOR_HEIGHT", null);
  /** Void of a door. */
  public static final IPropertySet.Prop<IGeomNode> PROP_DOOR_VOID =
      new IPropertySet.Prop<>("DOOR_VOID", null);
  /** Direction of movement/flow. */
  public static final IPropertySet.Prop<Vector3d> PROP_DOOR_DIR =
      new IPropertySet.Prop<>("DOOR_DIR", null);
  /** Specifies if door is accessible */
  public static final IPropertySet.Prop<Boolean> PROP_DOOR_IS_ACCESSIBLE =
      new IPropertySet.Prop<>("DOOR_IS_ACCESSIBLE", null);
  /** Flow rate of a door. */
  public static final IPropertySet.Prop<UnitDouble> PROP_DOOR_FLOWRATE =
      new IPropertySet.Prop<>("DOOR_FLOWRATE", null);
  /** IfcCoveringType. */
  public static final IPropertySet.Prop<BIMCoveringType> PROP_COVERING_TYPE =
      new IPropertySet.Prop<>("PROP_COVERING_TYPE", BIMCoveringType.UNKNOWN);
  /** IfcTransportElementType. */
  public static final IPropertySet.Prop<BIMTransportType> PROP_TRANSPORT_TYPE =
      new IPropertySet.Prop<>("PROP_TRANSPORT_TYPE", BIMTransportType.UNKNOWN);
  /**
   * Occupancy number for object.
   */
  public static final IPropertySet.Prop<Integer> PROP_SPACE_OCCUPANCY_NUMBER =
      new IPropertySet.Prop<>("SPACE_OCCUPANCY_NUMBER", null);
  /**
   * Area per occupant for object.
   */
  public static final IPropertySet.Prop<UnitDouble> PROP_SPACE_AREA_PER_OCCUPANT =
      new IPropertySet.Prop<>("SPACE_AREA_PER_OCCUPANT", null);
  /**
   * Peak occupancy number for object.
   */
  public static final IPropertySet.Prop<Integer> PROP_SPACE_OCCUPANCY_NUMBER_PEAK =
      new IPropertySet.Prop<>("SPACE_OCCUPANCY_NUMBER_PEAK", null);
  /** Pre evacuation time for building. */
  public static final IPropertySet.Prop<String> PROP_BUILDING_PRE_EVACUATION_TIME =
      new IPropertySet.Prop<>("BUILDING_PRE_EVACUATION_TIME", null);
  /** Occupancy profile list for building */
  public static final IPropertySet.Prop<String> PROP_BUILDING_OCC_PROFILES_LIST =
      new IPropertySet.Prop<>("BUILDING_OCC_PROFILES_LIST", null);

  /** Visibility of the geometry at different times (Results mode only). */
  public static final DisplayProp<IVariant<Boolean>> PROP_RESULTS_VISIBILITY = //
      DisplayProps
          .<IVariant<Boolean>>buildGeneric("RESULTS_VISIBILITY", IVariant.class,
              new ConstVariant<Boolean>(true), Intl.intl("Results Visibility"),
              Intl.intl("Controls the visibility of the geometry over time when viewed in Results."))
          .attrMarkScenarioSupported() //
          .attrFormatValue(vis -> VariantUtil.describeVariant((IVariant<Boolean>) vis,
              visible -> visible ? Intl.intl("Visible") : Intl.intl("Hidden")))
          .attrToProp();

  /** List of properties applying to this class. */
  public static final PropertyDefs<ImportedGeom> PROP_TYPES =
      new PropertyDefs<>(ImportedGeom.class, List.of(),
          MerlinData.VISIBILITY, //
          NamedMerlinObj.NAME, //
          MerlinData.ENABLED, //
          PROP_OPTIONS, //
          PROP_MATERIAL, //
          PROP_GEOM, //
          PROP_BIM_TYPE, //
          PROP_OBJECT_TYPE, //
          PROP_IMPORTED_TYPE, //
          PROP_DOOR_WIDTH, //
          PROP_DOOR_HEIGHT, //
          PROP_DOOR_VOID, //
          PROP_DOOR_IS_ACCESSIBLE, PROP_DOOR_FLOWRATE, //
          PROP_COVERING_TYPE, //
          PROP_TRANSPORT_TYPE, //
          PROP_SPACE_OCCUPANCY_NUMBER, //
          PROP_SPACE_AREA_PER_OCCUPANT, //
          PROP_SPACE_OCCUPANCY_NUMBER_PEAK, //
          PROP_BUILDING_PRE_EVACUATION_TIME, //
          PROP_BUILDING_OCC_PROFILES_LIST, //
          PROP_RESULTS_VISIBILITY, //
          MerlinData.COLOR, MerlinData.OPACITY);
  static {
    PROP_TYPES.markWrapperProps(PROP_GEOM, MerlinData.MATERIAL, MerlinData.COLOR, MerlinData.OPACITY,
        MerlinData.ENABLED);
  }

  /** Underlying geometry object. */
  private Object d_geom;
  /** Display properties. */
  private IPropsSrc d_propsSrc;
  /** UV elements (null if none). This was used in older versions then built into {@link #d_geom}. */
  @Deprecated
  private Object d_uv;
  /** Options (see OPT_ fields). */
  private int d_options;
  /** If the imported element is visible. */
  private boolean d_visible;
  /** BIMType */
  private BIMType d_bimType;
  /** The properties associated with this. */
  private PropertySet d_props;
  /**
   * If the element is enabled. True by default.
   */
  private boolean d_enabled = true;

  /** Imported (IFC) geometry material dependency. */
  private static final DepCallback<MerlinData, ImportedGeom, DisplayGeom, IMaterial> CAD_GEOM_DEP_CALLBACK = GeomUtil
      .newMatDependencyInDisplayGeom((md, ig, ref) -> Undo.insertUndoEntry_restore(md, ig),
          ImportedGeom::getDisplayGeom, ImportedGeom::setDisplayGeom);

  /**
   * @param name the name
   */
  public ImportedGeom(String name) {
    this(name, DisplayGeom.EMPTY);
  }

  /**
   * @param name the name
   * @param dg the display geometry
   */
  public ImportedGeom(String name, DisplayGeom dg) {
    this(name, dg.node, dg.props);
  }

  /**
   * @param name the name
   * @param geom the geometry
   * @param propsSrc the display properties
   */
  public ImportedGeom(String name, IGeomNode geom, IPropsSrc propsSrc) {
    super(name);
    d_geom = geom;
    d_propsSrc = propsSrc;
    d_visible = true;
    d_options = 0;
    d_bimType = BIMType.UNKNOWN;
    d_props = new PropertySet();
  }

  /**
   * See {@link java.io.Serializable}.
   *
   * @param in object input stream
   * @throws IOException if error reading
   * @throws ClassNotFoundException if class not found
   */
  private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
    // Set before defaultReadObject because deserialization skips field initializers, so streams
    // without this field would otherwise leave it false.
    d_enabled = true; // initialize
    in.defaultReadObject();
    // Streams older than 1.10 kept UV elements in a separate field; a missing one there means "no
    // UVs" and is mapped to Elements.NO_UV so the merge below always has a source.
    boolean prior110 = MerlinOIS.isPrior(in, MerlinIO.Version.VER_0110);
    if (d_uv == null && prior110) d_uv = Elements.NO_UV;

    // Old streams may hold a bare IGeom, which is wrapped in a node first so that the UV merge and
    // prune can treat every value as an IGeomNode.
    if (prior110) { // merge #d_uv into #d_geom
      @SuppressWarnings("unchecked")
      IElemSource<Point2d> uvSrc = (IElemSource<Point2d>) d_uv;
      // Cleared so the deprecated field is never written again once its contents live in the
      // geometry node.
      d_uv = null;
      if (d_geom instanceof IGeom)
        d_geom = GeomNodeUtil.newNode((IGeom) d_geom, Elements.NONE);
      else
        assert d_geom instanceof IGeomNode;
      if (uvSrc != Elements.NO_UV) {
        IElemSource<Point2d> uv = uvSrc; // effectively final for lambda
        d_geom = ((IGeomNode) d_geom)
            .applyUVElements("uvset", (pix, oldUV) -> uv.getPrimSource(pix));
      }
      // Runs after any UV merge so that whatever the wrap or merge left behind is pruned from the
      // node.
      d_geom = ((IGeomNode) d_geom).prune();
    }

    // Fields absent from older streams come back null; defaults match the constructor so later
    // code can assume non-null.
    if (d_bimType == null) d_bimType = BIMType.UNKNOWN;
    if (d_props == null) d_props = new PropertySet();

    // convert OPT_EXCLUDE_FROM_ROOM_EXTRACTION flag into the imported type
    if (MerlinOIS.isPrior(in, MerlinIO.Version.VER_0133)) {
      if ((d_options & OPT_EXCLUDE_FROM_ROOM_EXTRACTION) == OPT_EXCLUDE_FROM_ROOM_EXTRACTION) {
        setImportedType(ImportType.IGNORED);
        d_options &= ~OPT_EXCLUDE_FROM_ROOM_EXTRACTION;
      } else {
        setImportedType(getImportedTypeFromBIMType());
      }
    }
  }

  /**
   * Get the type to set based on current {@link #getBIMType()}.
   *
   * @return the type
   */
  public ImportType getImportedTypeFromBIMType() {
    // An unknown BIM type falls to the default branch. isA(UNKNOWN) makes it an OBSTRUCTION rather
    // than IGNORED.
    switch (d_bimType) {
    case Ramp:
    case RampFlight:
      return ImportType.RAMP;
    case Slab:
      return ImportType.FLOOR;
    case Covering:
      return get(PROP_COVERING_TYPE) == BIMCoveringType.FLOORING
          ? ImportType.FLOOR
          : ImportType.OBSTRUCTION;
    case Stair:
    case StairFlight:
      return ImportType.STAIR;
    case Door:
      return ImportType.DOOR;
    case TransportElement:
      switch (get(PROP_TRANSPORT_TYPE)) {
      case ESCALATOR:
        return ImportType.ESCALATOR;
      case MOVINGWALKWAY:
        return ImportType.MOVING_WALKWAY;
      default:
        return ImportType.OBSTRUCTION;
      }
    case Space:
      // A space with no geometry (the shared EMPTY node, compared by identity) cannot become a
      // room, so it is ignored.
      return getDisplayGeom().node == DisplayGeom.EMPTY.node
          ? ImportType.IGNORED
          : ImportType.ROOM;
    case Building:
      return ImportType.BUILDING;
    default:
      // Any other Element subtype, or an unknown type, blocks movement as an obstruction;
      // non-element types such as storeys are ignored.
      if (isA(BIMType.Element) || isA(BIMType.UNKNOWN)) return ImportType.OBSTRUCTION;
      return ImportType.IGNORED;
    }
  }

  /**
   * Set the BIM type.
   *
   * @param type the new type
   */
  public void setBIMType(BIMType type) {
    if (d_bimType == type) return;
    d_bimType = type;
    changedEvt(PROP_BIM_TYPE);
  }

  /**
   * Get the BIM type.
   *
   * @return type
   */
  public BIMType getBIMType() {
    return d_bimType;
  }

  /**
   * Get the imported type.
   *
   * @return the type
   */
  public ImportType getImportedType() {
    return get(PROP_IMPORTED_TYPE);
  }

  /**
   * Set the imported type.
   *
   * @param type the new type
   */
  public void setImportedType(ImportType type) {
    set(PROP_IMPORTED_TYPE, type);
  }

  /**
   * Set the BIM props.
   *
   * @param <T> value type
   * @param prop the property to set
   * @param val the new value
   */
  public <T> void set(IPropertySet.Prop<T> prop, T val) {
    // The BIM type lives in its own field rather than in d_props, so it is routed there to keep
    // get() and set() consistent.
    if (prop == PROP_BIM_TYPE) {
      setBIMType((BIMType) val);
      return;
    }
    // Fires a change event only when the value really differs; a null value compares equal to an
    // unset property.
    if (!Objects.equals(val, d_props.get(prop))) {
      d_props.set(prop, val);
      changedEvt(prop);
    }
  }

  /**
   * Get the BIM props.
   *
   * @param <T> value type
   * @param prop the property to get
   * @return the value
   */
  @SuppressWarnings("unchecked")
  public <T> T get(IPropertySet.Prop<T> prop) {
    if (prop == PROP_BIM_TYPE) return (T) getBIMType();
    return (T) d_props.get(prop);
  }

  /**
   * Get if the BIM type is an instance of the given type (and its subtypes).
   *
   * @param type the type
   * @return if is an instance
   */
  public boolean isA(BIMType type) {
    return type.isAncestorOf(getBIMType());
  }

  /**
   * Get if the imported type is an instance of the given type.
   *
   * @param type the type
   * @return if is an instance
   */
  public boolean isA(ImportType type) {
    return getImportedType() == type;
  }

  /**
   * The geometry should be ignored in model generation.
   *
   * @return if is ignored
   */
  public boolean isIgnoredInModelGeneration() {
    return getImportedType() == ImportType.IGNORED;
  }

  /**
   * Set options.
   *
   * @param state the state (true=applies to {@code options}).
   * @param options see OPT_ fields.
   */
  public void setOptions(boolean state, int options) {
    // Example: d_options 0b01, setOptions(true, 0b10) gives 0b11; setOptions(false, 0b01) gives
    // 0b00.
    int newOpts = state ? d_options | options : d_options & ~options;
    if (newOpts == d_options) return;
    d_options = newOpts;
    changedEvt();
  }

  /**
   * Get options.
   *
   * @param options a combination of options to test.
   * @return true if all specified options are set, false if any are not.
   */
  public boolean getOptions(int options) {
    // A mask of 0 always returns true.
    return (d_options & options) == options;
  }

  @Override
  public ImportedGeom clone() {
    // The property set is cloned so that later set() calls on the clone do not change this
    // object's values.
    ImportedGeom clone = (ImportedGeom) super.clone();
    clone.d_props = d_props.clone();
    return clone;
  }

  @Override
  public void restoreFrom(Object obj) {
    if (!(obj instanceof ImportedGeom)) return;
    final ImportedGeom ig = (ImportedGeom) obj;
    // Updates are paused so the field copies below reach listeners as one change. d_options is not
    // copied here.
    pauseUpdates();
    setName(ig.getName());
    d_geom = ig.d_geom;
    d_propsSrc = ig.d_propsSrc;
    d_visible = ig.d_visible;
    d_bimType = ig.d_bimType;
    // The snapshot's property set is shared rather than copied; the snapshot made by getRestoreObj
    // is already a clone.
    d_props = ig.d_props;
    d_enabled = ig.d_enabled;
    resumeUpdates();
  }

  @Override
  public Object getRestoreObj() {
    return clone();
  }

  public boolean isEnabled() {
    return d_enabled;
  }

  public void setEnabled(boolean enabled) {
    if (enabled == d_enabled) return;
    d_enabled = enabled;
    // Enabling affects visibility too (see isVisible), so both channels are notified.
    changedEvt(MerlinData.VISIBILITY, MerlinData.ENABLED, EventChannel.EVT_GENERAL);
  }

  @Override
  public DisplayGeom getDisplayGeom(IDisplayProps props) {
    return new DisplayGeom((IGeomNode) d_geom, d_propsSrc);
  }

  public DisplayGeom getDisplayGeom() {
    return getDisplayGeom(null);
  }

  public void setDisplayGeom(DisplayGeom dg) {
    pauseUpdates();
    setGeom(dg.node);
    setDisplayProps(dg.props);
    resumeUpdates();
  }

  @Override
  public DisplayGeom getPickGeom(IDisplayProps dispProps, Runnable validateProgress) {
    // Called on the raw geometry field; a wireframe display may yield different pickable geometry.
    IGeomNode pickable = getGeom().getPickable(validateProgress, dispProps.isWireframe(this));
    return new DisplayGeom(pickable, d_propsSrc);
  }

  @Override
  public IGeomNode getGeom() {
    return (IGeomNode) d_geom;
  }

  @Override
  public void setGeom(IGeomNode geom) {
    if (d_geom == geom) return;
    d_geom = geom;
    changedEvt();
  }

  public void setDisplayProps(IPropsSrc props) {
    if (d_propsSrc == props) return;
    d_propsSrc = props;
    changedEvt();
  }

  public IPropsSrc getDisplayProps() {
    return d_propsSrc;
  }

  @Override
  public boolean isVisible() {
    // A disabled element is hidden even when its visible flag is set.
    return d_visible && d_enabled;
  }

  @Override
  public void setVisible(boolean visible) {
    if (visible == d_visible) return;
    d_visible = visible;
    changedEvt(MerlinData.VISIBILITY);
  }

  @Override
  public PropertyDefs<? extends ICompElement> getAllLocalProperties() {
    return PROP_TYPES;
  }

  @Override
  public Set<Object> getPropTypes(int options) {
    return PROP_TYPES.props();
  }

  @Override
  public Object getProperty(Object property) {
    // The special keys are checked before the generic Prop branch because some of them are also
    // Prop instances that would otherwise be read from d_props.
    if (property == MerlinData.VISIBILITY) return isVisible();
    if (property == NamedMerlinObj.NAME) return getName();
    if (property == MerlinData.ENABLED) return isEnabled();
    if (property == PROP_OPTIONS) return d_options;
    if (property == PROP_DISPLAY_PROPS) return getDisplayProps();
    if (property == PROP_GEOM) return getGeom();
    // geometry
    if (GeomUtil.CAD_GEOM_PROPS.contains(property)) {
      Optional<Nullable<Object>> result =
          GeomUtil.getCadGeomProp(getGeom(), d_propsSrc, (IPropertySet.Prop) property);
      return result.isPresent() ? result.get().val : NOT_SUPPORTED;
    }
    // general props
    if (property instanceof IPropertySet.Prop<?>) return get((IPropertySet.Prop<?>) property);

    return NOT_SUPPORTED;
  }

  @Override
  public <T> void setProperty(Object property, T value) {
    if (property == MerlinData.VISIBILITY) setVisible((Boolean) value);
    else if (property == NamedMerlinObj.NAME) setName((String) value);
    else if (property == PROP_OPTIONS) {
      // Raw assignment replaces the whole bit set, unlike setOptions, which adds or clears only
      // the given bits.
      int options = (Integer) value;
      if (options != d_options) {
        d_options = options;
        changedEvt();
      }
    } else if (property == PROP_DISPLAY_PROPS) setDisplayProps((IPropsSrc) value);
    else if (property == PROP_GEOM) setGeom((IGeomNode) value);
    else if (GeomUtil.CAD_GEOM_PROPS.contains(property)) {
      // The geometry helper returns a new display geometry that is applied as one paused update.
      DisplayGeom dg = GeomUtil.setCadGeomProp(getGeom(), d_propsSrc, property, value);
      assert dg != null;
      setDisplayGeom(dg);
    } else if (property == MerlinData.ENABLED) setEnabled((Boolean) value);
    else if (property instanceof IPropertySet.Prop<?>)
      set((IPropertySet.Prop) property, value);
  }

  public void takeDepSnapshot(DepList<MerlinData> deps) {
    // Records the current material of the display geometry; when it changes, the callback saves an
    // undo entry and writes the updated geometry back.
    deps.add(this, getDisplayGeom(), CAD_GEOM_DEP_CALLBACK);
  }
}

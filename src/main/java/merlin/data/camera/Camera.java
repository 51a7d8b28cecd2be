package merlin.data.camera;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.vecmath.Point2d;
import javax.vecmath.Point3d;
import javax.vecmath.Vector3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.DisplayProp;
import merlin.data.property.DisplayProps;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.NonSI;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.GeomConstants;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.scene3d.nativebuffered.PerspectiveCamera;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.Sets;
import thunderheadeng.util.theUtil;

/**
 * Camera object, representing the state of a camera in the model, including
 * orientation, zoom, pan/tilt/zoom limits, and visibility (in terms of geometry).
 */
public class Camera extends NamedMerlinObj implements
		IPropertySet,
		ICameraObj,
		IRestorable,
		IMerlinGeomSrc,
		IViewObj,
		IDirectDependent<MerlinData>
{
	/**
	 * Serialized form version; readObject migrates older stored property layouts, so older files
	 * load without bumping this value.
	 */
	static final long serialVersionUID = 1L;

	/** Marker type, used with {@link #PROP_CAMDATA} to convert to current format. */
	@Deprecated
	static public final Prop<Type> PROP_TYPE = new Prop<>(0x1, Type.PERSPECTIVE);
	/** Marker type, used with {@link #PROP_CAMDATA} to convert to current format. */
	@Deprecated
	static public final Prop<Point3d> PROP_LOC = new Prop<>(0x2, new Point3d(0,0,1));
	/** Marker type, used with {@link #PROP_CAMDATA} to convert to current format. */
	@Deprecated
	static public final Prop<Point3d> PROP_REF = new Prop<>(0x3, new Point3d(0,0,0));
	/** Marker type, used with {@link #PROP_CAMDATA} to convert to current format. */
	@Deprecated
	static public final Prop<Vector3d> PROP_UP = new Prop<>(0x4, new Vector3d(0,1,0));
	/** Marker type, used with {@link #PROP_CAMDATA} to convert to current format. */
	@Deprecated
	static public final Prop<double[]> PROP_CLIP = new Prop<>(0x5, new double[] {0.1,Double.POSITIVE_INFINITY});
	/** Marker type, used with {@link #PROP_CAMDATA} to convert to current format. */
	@Deprecated
	static public final Prop<Double> PROP_ZOOM = new Prop<>(0x6, 1d);
	/** Marker type, used with {@link #PROP_CAMDATA} to convert to current format. */
	@Deprecated
	static public final Prop<Point2d> PROP_ZOOM_LOC = new Prop<>(0x7, new Point2d(0,0));
	/** Marker type, used with {@link #PROP_CAMDATA} to convert to current format. */
	@Deprecated
	static public final Prop<Double> PROP_FOV = new Prop<>(0x8, UnitDouble.convert(65d, NonSI.DEGREE_ANGLE, Geometry.ANGLE_UNIT));

	/** Property indicating if this is a security camera that can be controlled during the simulation. */
	static public final DisplayProp<Boolean> PROP_SECURITY = DisplayProps.build(
			0x9,
			false,
			Intl.intl("Security Camera"),
			Intl.intl("Treats the camera as a security camera that can be controlled during the simulation.")
	).attrMarkScenarioSupported(MerlinApp.isFP()).attrToProp();

	/** Pan control parameters. */
	static final public Prop<PTZSpec> PROP_PAN_INFO = new Prop<>(0xa, new PTZSpec(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY, Math.PI/4));
	/** Tilt control parameters. */
	static final public Prop<PTZSpec> PROP_TILT_INFO = new Prop<>(0xb, new PTZSpec(-Math.PI/2, 0, Math.PI/4));
	/** Zoom control parameters. */
	static final public Prop<PTZSpec> PROP_ZOOM_INFO = new Prop<>(0xc, new PTZSpec(1, Double.POSITIVE_INFINITY, 2));
	/** "Orientation" property, supported in scenarios. */
	static final public DisplayProp<Vector3d> PROP_PTZ_ORIENT = DisplayProps.build(
			0xd,
			Vector3d.class,
			GeomConstants.VEC3D_ZPOS,
			Intl.intl("Orientation"),
			""
	).attrMarkScenarioSupported(MerlinApp.isFP()).attrToProp();

	/** Camera state. */
	static final public Prop<CameraRecord> PROP_CAMDATA = new Prop<>(0xe, new CameraRecord(new Point3d(0,0,1), new Point3d(0,0,0), new Vector3d(0,1,0), 1, new Point2d(0,0), 0.1, Double.POSITIVE_INFINITY, new PerspectiveCamera.FrustumRecord(Math.toRadians(65))));

	/** Set of all properties which are not geometry-derived. */
	static public final Set<Prop<?>> LOCAL_PROPS = Sets.fromArrayLHS(
			PROP_CAMDATA,
			PROP_SECURITY,
			PROP_PAN_INFO,
			PROP_TILT_INFO,
			PROP_ZOOM_INFO,
			PROP_PTZ_ORIENT,
			MerlinData.TAGS
	);

	/** Set of all properties that are present on this object, including geometry-derived properties. */
	static public final PropertyDefs<Camera> ALL_PROPS = new PropertyDefs<>(
			Camera.class,
			List.of(), LOCAL_PROPS,
			NAME, MerlinData.VISIBILITY
	);

	static {
		// Registers the tag dependency on ALL_PROPS once at class load, after ALL_PROPS has been
		// built; moving this above the PropertyDefs construction would pass null.
		TagsUtil.registerTagsDependency(ALL_PROPS);
	}

	/**
	 * Camera type.
	 */
	public static enum Type {
		/** Orthogonal projection */
		ORTHO,
		/** Perspective projection */
		PERSPECTIVE;
	}

	/** Controls a dimension of the camera's PTZ mechanism. */
	static public class PTZSpec implements Serializable {
		/**
		 * PTZSpec instances are stored inside serialized property maps, so field changes affect
		 * saved files.
		 */
		static final long serialVersionUID = 1L;
		/** Minimum range in radians or zoom-factor. */
		final public double rangeMin;
		/** Maximum range in radians or zoom-factor. */
		final public double rangeMax;
		/** Maximum rate of change in radians/second or zoom-factor/second. */
		final public double maxSpeed;

		/**
		 * No ordering check: rangeMin may exceed rangeMax, and infinities are used as "unbounded",
		 * e.g. pan defaults to (-inf, +inf).
		 */
		public PTZSpec(final double rangeMin, final double rangeMax, final double maxSpeed) {
			this.rangeMin = rangeMin;
			this.rangeMax = rangeMax;
			this.maxSpeed = maxSpeed;
		}

		@Override
		public boolean equals(final Object obj) {
			// Compares doubles with ==, so NaN fields never equal and 0.0 equals -0.0; the first
			// operand short-circuits the instanceof test for identity.
			return obj == this || obj instanceof PTZSpec
					&& ((PTZSpec)obj).rangeMin == rangeMin
					&& ((PTZSpec)obj).rangeMax == rangeMax
					&& ((PTZSpec)obj).maxSpeed == maxSpeed
			;
		}

		@Override
		public int hashCode() {
			// Precedence makes this constant XOR (sum of the three hashes); equal specs by equals
			// hash equally, apart from 0.0 and -0.0.
			return 0xfe2323a9 ^ theUtil.hashCode(rangeMin)+theUtil.hashCode(rangeMax)+theUtil.hashCode(maxSpeed);
		}
	}

	/** the directly modifiable properties */
	private PropertySet d_props;
	/**
	 * Visibility is kept outside d_props, so restoreFrom and property clones do not carry it.
	 */
	private boolean d_visible;

	/**
	 * Creates a new camera
	 */
	public Camera(final String name) {
		// Properties must exist before initDefaults fills in every LOCAL_PROPS default.
		super(name);
		d_props = new PropertySet();
		d_visible = true;
		initDefaults();
	}

	/** Initializes default values. */
	@SuppressWarnings({"rawtypes", "unchecked"})
	private void initDefaults() {
		// Only fills properties not yet defined, so it is safe to run again after deserialization
		// without overwriting loaded values.
		for (Prop prop : LOCAL_PROPS)
			if (!d_props.isDefined(prop))
				d_props.set(prop, prop.defVal);
	}

	/** Upgrades deprecated property formats to current. */
	private void readObject(final ObjectInputStream in) throws IOException, ClassNotFoundException  {
		// Restores d_props as stored; the steps below rewrite legacy entries in place before
		// defaults are filled.
		in.defaultReadObject();

		// migrate PTZSpec old format double[] to PTZSpec records, keeping the default max speed
		final var map = d_props.getMap();
		// Writes directly into the backing map so no change events fire during deserialization.
		for (final Prop<PTZSpec> prop : new Prop[] {PROP_PAN_INFO, PROP_TILT_INFO, PROP_ZOOM_INFO}) {
			Object val = map.get(prop.key);
			// Older files stored each range as a double[] of {min, max} with no speed, so the
			// current default maxSpeed is kept, e.g. tilt gets PI/4.
			if (val instanceof double[] dval) {
				PTZSpec spec = new PTZSpec(dval[0],dval[1], prop.defVal.maxSpeed);
				map.put(prop.key, spec);
			}
		}

		// migrate from individual camera properties to consolidated CAMDATA record in prior format
		if (d_props.isDefined(PROP_LOC)) {
			final Object o;
			// Only an explicit PERSPECTIVE keeps a perspective frustum; any other type falls back
			// to an orthographic frustum built from the same FOV value.
			if (get(PROP_TYPE) == Type.PERSPECTIVE)
				o = new PerspectiveCamera.FrustumRecord(get(PROP_FOV));
			else
				o = new OrthoCamera.FrustumRecord(get(PROP_FOV));

			// Legacy fields missing from the map come back as the deprecated defaults, e.g. clip
			// near 0.1 and far +infinity.
			CameraRecord cr = new CameraRecord(
					get(PROP_LOC),
					get(PROP_REF),
					get(PROP_UP),
					get(PROP_ZOOM),
					get(PROP_ZOOM_LOC),
					get(PROP_CLIP)[0],
					get(PROP_CLIP)[1],
					(CameraRecord.IFrustumRecord) o);
			set(PROP_CAMDATA, cr);

			// Removes the legacy entries so the migration runs only once and later saves hold only
			// PROP_CAMDATA.
			for (Prop<?> legProp : new Prop[] {
					PROP_LOC,
					PROP_REF,
					PROP_UP,
					PROP_CLIP,
					PROP_ZOOM,
					PROP_ZOOM_LOC,
					PROP_TYPE,
					PROP_FOV,
			})
				d_props.remove(legProp);
		}
		// Runs last so any property added since the file was written, and CAMDATA when it was not
		// migrated, gets its default.
		initDefaults();
	}

	/** {@inheritDoc} */
	@Override public Camera clone() {
		// super.clone copies the field reference, so d_props must be cloned as well or both
		// objects would share one map.
		Camera clone = (Camera)super.clone();
		clone.d_props = d_props.clone();
		return clone;
	}

	// IRestorable implementation

	/** {@inheritDoc} */
	@Override public Object getRestoreObj() {
		// The returned snapshot has its own property set, so later edits to this camera do not
		// change it.
		return this.clone();
	}

	/** {@inheritDoc} */
	@Override public void restoreFrom(final Object obj) {
		// Objects of other types are ignored without raising an error.
		if(!(obj instanceof Camera))
			return;
		// Pausing groups the name change and property swap under one changedEvt instead of
		// per-property events.
		pauseUpdates();
		Camera c = (Camera)obj;
		setName(c.getName());
		// Cloning again keeps the restore object reusable for further restores.
		d_props = c.d_props.clone();
		changedEvt();
		resumeUpdates();
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override public <T> T get(final Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	/** {@inheritDoc} */
	@Override public <T> void set(final Prop<T> prop, final T val) {
		// Setting an equal value (per Objects.equals) fires no change event.
		if(!Objects.equals(val, get(prop))) {
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}

	/** {@inheritDoc} */
	@Override public <T> void remove(final Prop<T> prop) {
		if(d_props.isDefined(prop)) {
			d_props.remove(prop);
			changedEvt(prop);
		}
	}

	/** {@inheritDoc} */
	@Override public <T> void setIfNotDefault(final Prop<T> prop, final T val) {
		IPropertySet.super.setIfNotDefault(prop, val);
	}

	/** {@inheritDoc} */
	@Override public <T> boolean isDefined(final Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	/** {@inheritDoc} */
	@Override public void setCameraState(final CameraRecord cs) {
		set(PROP_CAMDATA, cs);
	}

	/** {@inheritDoc} */
	@Override public CameraRecord getCameraState() {
		return get(PROP_CAMDATA);
	}

	/** {@inheritDoc} */
	@Override public PropertyDefs<Camera> getAllLocalProperties() {
		return ALL_PROPS;
	}

	/** {@inheritDoc} */
	@Override public Set<Object> getPropTypes(final int options) {
		return ALL_PROPS.props();
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override public <T> void setProperty(final Object property, final T value) {
		// Only the listed properties are handled; any other property is ignored.
		if(LOCAL_PROPS.contains(property))
			set((Prop)property, (Object)value);
		else if(property == NAME)
			setName((String)value);
		else if(property == MerlinData.VISIBILITY)
			setVisible((Boolean)value);
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override public Object getProperty(final Object property) {
		if(LOCAL_PROPS.contains(property))
			return get((Prop)property);
		else if(property == NAME)
			return getName();
		else if(property == MerlinData.VISIBILITY)
			return isVisible();
		// NOT_SUPPORTED, rather than null, marks properties this camera does not handle, since
		// null can be a stored value.
		return ICompElement.NOT_SUPPORTED;
	}

	// Singular property access

	/** Returns the tags of this camera. */
	@SuppressWarnings("unchecked")
	public Set<Tag> getTags() {
		return (Set<Tag>)getProperty(MerlinData.TAGS);
	}

	/** Sets the tags of this camera. */
	public void setTags(Set<Tag> newTags) {
		setProperty(MerlinData.TAGS, newTags);
	}

	/** {@inheritDoc} */
	public void takeDepSnapshot(final DepList<MerlinData> deps) {
		ALL_PROPS.takeDepSnapshot(this, deps);
	}

	// IMerlinGeomSrc
	@Override public DisplayGeom getDisplayGeom(final IDisplayProps props) {
		// A camera is drawn as its geometry shown as pink vertices of size 10.
		IGeomNode p = getGeom();

		IPrimProps pprops = new IPrimProps.Vertex(
				Color.PINK,
				10d
		);

		return new DisplayGeom(p, pprops);
	}


	// IViewObj

	@Override public boolean isVisible() {
		// Defaults to true for new cameras.
		return d_visible;
	}

	@Override public void setVisible(final boolean visible) {
		// No event when the value does not change.
		if(d_visible == visible)
			return;
		d_visible = visible;
		changedEvt(MerlinData.VISIBILITY);
	}
}

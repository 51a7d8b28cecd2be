/*
 * Holds the settings of a camera tour (start time, loop and repeat flags and the spline type) in a
 * private PropertySet, and keeps only CameraTourKeyFrame elements as children through a shared
 * type filter. Property calls are split by key type: IPropertySet.Prop keys read and write the
 * local set, and all other keys fall through to GeomComposite. Each local write fires changedEvt
 * only when the value actually differs. The tour itself draws nothing and reports an empty
 * geometry node.
 */
package merlin.data.camera;

import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.CatmullRomSpline;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.TypeFilter;

@Deprecated
public class CameraTour extends GeomComposite<CameraTourKeyFrame> implements
		ICameraObj,
		IMerlinGeomSrc,
		IPropertySet,
		IRestorable
{
	static final long serialVersionUID = 1L;

	/** Start time. */
	static public final Prop<UnitDouble> TSTART = new IPropertySet.Prop<>(0x0, new UnitDouble(0, SI.SECOND));
	/** Start/end points of tour are connected. */
	static public final Prop<Boolean> LOOP = new IPropertySet.Prop<>(0x1, false);
	/** Script should loop continuously. */
	static public final Prop<Boolean> REPEAT = new IPropertySet.Prop<>(0x2, false);
	/** Type of CR spline to use to construct. */
	static public final Prop<CatmullRomSpline.Type> CRSTYPE = new IPropertySet.Prop<>(0x3, CatmullRomSpline.Type.CHORDAL);

	/** Set of all properties defined by this object. */
	static public final PropertyDefs<CameraTour> LOCAL_PROPS = new PropertyDefs<>(
			CameraTour.class,
			GeomComposite.PROP_TYPES,
			TSTART,
			LOOP,
			REPEAT,
			CRSTYPE);

	/** Property storage. */
	private PropertySet d_props = new PropertySet();

	// Constructors

	private CameraTour(final String name) {
		// The constructor is private, so no class other than this one can call it.
		super(name);
	}

	// Child Handling

	static private final Predicate<ICompElement> s_filter = new TypeFilter(CameraTourKeyFrame.class);

	/** {@inheritDoc} */
	@Override
	public Predicate<ICompElement> getFilter() {
		// The one filter is shared by every tour and accepts only CameraTourKeyFrame instances.
		return s_filter;
	}

	/** Groups are not supported; always returns null. */
	@Override
	public Composite<?> newGroup(final String name) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public void add(final ICompElement obj) {
		// Elements the filter rejects are dropped silently, with no exception, so a tour's
		// children can only be key frames.
		if(!getFilter().test(obj))
			return;
		super.add(obj);
	}

	// Cloneable implementation

	/** {@inheritDoc} */
	@Override public CameraTour clone() {
		CameraTour clone = (CameraTour)super.clone();
		// super.clone copies the d_props reference, so it is replaced here to keep the clone from
		// sharing the original's property set.
		clone.d_props = d_props.clone();
		return clone;
	}

	// IRestorable implementation

	/** {@inheritDoc} */
	@Override public void restoreFrom(final Object obj) {
		if(!(obj instanceof CameraTour))
			return;
		// Every change below happens between pauseUpdates and resumeUpdates, and changedEvt is
		// issued once after the properties are swapped in.
		pauseUpdates();
		CameraTour c = (CameraTour)obj;
		// The inherited GeomComposite state is restored first, then the name and local properties.
		super.restoreFrom(c);
		setName(c.getName());
		// Assigning the cloned set directly skips set(), so no per-property events fire; the
		// single changedEvt on the next line reports the change.
		d_props = c.d_props.clone();
		changedEvt();
		resumeUpdates();
	}

	/** {@inheritDoc} */
	@Override public PropertyDefs<CameraTour> getAllLocalProperties() {
		return LOCAL_PROPS;
	}

	/** {@inheritDoc} */
	@Override public Set<Object> getPropTypes(final int options) {
		// The options argument is ignored; the same property definitions are returned for every
		// value.
		return LOCAL_PROPS.props();
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override public <T> void setProperty(final Object property, final T value) {
		// Any Prop key is stored locally, even one not listed in LOCAL_PROPS; all other keys go to
		// GeomComposite.
		if(property instanceof IPropertySet.Prop)
			set((Prop)property, (T)value);
		else
			super.setProperty(property, value);
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"rawtypes", "unchecked"})
	@Override public Object getProperty(final Object property) {
		if(property instanceof IPropertySet.Prop)
			return get((Prop)property);
		return super.getProperty(property);
	}

	// IPropertySet implementation

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override public <T> T get(final Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	/** {@inheritDoc} */
	@Override
	public <T> boolean isDefined(final Prop<T> prop) {
		return d_props.isDefined(prop);
	}

	/** {@inheritDoc} */
	@Override public <T> void set(final Prop<T> prop, final T val) {
		// An equal value causes no write and no event; for example, setting LOOP to false while it
		// already reads false does nothing. Objects.equals also handles null on either side.
		if(!Objects.equals(val, get(prop))) {
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}

	/** {@inheritDoc} */
	@Override public <T> void remove(final Prop<T> prop) {
		// Removing a property that was never defined fires no event.
		if(d_props.isDefined(prop)) {
			d_props.remove(prop);
			changedEvt(prop);
		}
	}

	/** {@inheritDoc} */
	@Override public <T> void setIfNotDefault(final Prop<T> prop, final T val) {
		IPropertySet.super.setIfNotDefault(prop, val);
	}

	// IMerlinGeomSrc

	/**
	 * Returns the display geometry for a camera tour, which is always empty.
	 * @param dprops properties for generation of the geom.
	 * @return {@link DisplayGeom#EMPTY} always.
	 */
	@Override public DisplayGeom getDisplayGeom(final IDisplayProps dprops) {
		return DisplayGeom.EMPTY;
	}

	/** {@inheritDoc} */
	@Override public void setGeom(final IGeomNode geom) {
		// derived object
	}

	/** {@inheritDoc} */
	@Override public IGeomNode getGeom() {
		return GeomNodeUtil.EMPTY_NODE;
	}

}

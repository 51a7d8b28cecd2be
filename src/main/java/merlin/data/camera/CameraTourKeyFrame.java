/*
 * A single stop on a camera tour, holding a camera state together with its reach time (default 10
 * s) and its wait time (default 0 s) in a private PropertySet. Its name cannot be set; getName
 * computes it each time from the frame's position inside the nearest enclosing CameraTour, which
 * it finds by walking the MerlinData hierarchy upward. The frame is never visible and has empty
 * geometry. CAMDATA defaults to null and is not listed in ALL_PROPS, but getProperty and
 * setProperty still reach it because they accept any Prop key.
 */
package merlin.data.camera;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.Intl;
import merlin.data.AMerlinObj;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.geom.IMerlinGeomSrc;

import org.jscience.physics.units.SI;

import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.geom.IDisplayProps;
import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

@Deprecated
public class CameraTourKeyFrame extends AMerlinObj implements
		ICameraObj,
		IMerlinGeomSrc,
		IRestorable,
		IViewObj
{
	static final long serialVersionUID = 1L;

	/** Time to reach frame by tour. */
	static final public IPropertySet.Prop<UnitDouble> TREACH = new IPropertySet.Prop<>(0x0, new UnitDouble(10d, SI.SECOND));
	/** Time to wait after reaching frame by tour. */
	static final public IPropertySet.Prop<UnitDouble> TWAIT = new IPropertySet.Prop<>(0x1, new UnitDouble(0d, SI.SECOND));
	/** Camera state. */
	static final public IPropertySet.Prop<CameraRecord> CAMDATA = new IPropertySet.Prop<>(0x2, null);

	/** Properties of this object. */
	static public final PropertyDefs<CameraTourKeyFrame> ALL_PROPS = new PropertyDefs<>(
			CameraTourKeyFrame.class,
			List.of(),
			TREACH,
			TWAIT,
			NamedMerlinObj.NAME);

	/** Property storage. */
	private PropertySet d_props = new PropertySet();

	// Constructors

	public CameraTourKeyFrame() {
	}

	// ICameraObj

	/** {@inheritDoc} */
	@Override public void setCameraState(final CameraRecord cs) {
		set(CAMDATA, cs);
	}

	/** {@inheritDoc} */
	@Override public CameraRecord getCameraState() {
		// Returns null until a camera state has been set, since CAMDATA defaults to null.
		return get(CAMDATA);
	}

	// Property access

	/** {@inheritDoc} */
	@Override public PropertyDefs<CameraTourKeyFrame> getAllLocalProperties() {
		return ALL_PROPS;
	}

	/** {@inheritDoc} */
	@Override public Set<Object> getPropTypes(final int options) {
		return ALL_PROPS.props();
	}

	/** {@inheritDoc} */
	@SuppressWarnings({"unchecked"})
	@Override public <T> void setProperty(final Object property, final T value) {
		// NAME is checked first and goes to setName, which does nothing, so the name cannot be
		// changed through properties either.
		if(property == NamedMerlinObj.NAME)
			setName((String)value);
		else if(property instanceof IPropertySet.Prop)
			set((IPropertySet.Prop<T>)property, value);
	}

	/** {@inheritDoc} */
	@Override public Object getProperty(final Object property) {
		if(property == NamedMerlinObj.NAME)
			return getName();
		else if(property instanceof IPropertySet.Prop)
			return get((IPropertySet.Prop<?>)property);
		// Keys that are neither NAME nor a Prop are reported as unsupported rather than returning
		// null.
		return ICompElement.NOT_SUPPORTED;
	}

	// PropertySet implementation

	/** Returns the value of the given property. */
	@SuppressWarnings("unchecked")
	public <T> T get(final IPropertySet.Prop<T> prop) {
		return (T)d_props.get(prop);
	}

	/** Sets the value of the given property. */
	public <T> void set(final IPropertySet.Prop<T> prop, final T val) {
		// Equal values cause no write and no change event; null on either side is handled by
		// Objects.equals.
		if(!Objects.equals(val, get(prop))) {
			d_props.set(prop, val);
			changedEvt(prop);
		}
	}

	/** Removes the given property. */
	public <T> void remove(final IPropertySet.Prop<T> prop) {
		if(d_props.isDefined(prop)) {
			d_props.remove(prop);
			changedEvt(prop);
		}
	}

	// Cloneable implementation

	/** {@inheritDoc} */
	@Override public Object clone() {
		CameraTourKeyFrame clone = (CameraTourKeyFrame)super.clone();
		// super.clone copies the d_props reference, so the clone is given its own copy of the set.
		clone.d_props = d_props.clone();
		return clone;
	}

	// IRestorable implementation

	/** {@inheritDoc} */
	@Override public Object getRestoreObj() {
		return this.clone();
	}

	/** {@inheritDoc} */
	@Override public void restoreFrom(final Object obj) {
		// Unlike CameraTour.restoreFrom, this swaps the properties without pausing updates and
		// restores no name, since the name is computed.
		if(!(obj instanceof CameraTourKeyFrame))
			return;
		CameraTourKeyFrame kf = (CameraTourKeyFrame)obj;
		d_props = kf.d_props.clone();
		changedEvt();
	}

	// IMerlinObj implementation

	/**
	 * {@inheritDoc}
	 */
	@Override public String getName() {
		// get the tour that it is associated with
		MerlinData md = (MerlinData)getDomain();
		// A frame with no domain has no hierarchy to search, so its name is empty.
		if(md == null)
			return "";

		// find corresponding tour
		Object parent = md.hierarchy.getParent(this);
		while(parent != null && !(parent instanceof CameraTour))
			parent = md.hierarchy.getParent(parent);
		// The name is also empty when no ancestor is a CameraTour.
		if(parent == null)
			return "";
		CameraTour script = (CameraTour)parent;

		// The numbering is 1-based: a frame at index 2 in its tour is named from the "Tour View
		// %d" format with 3, which gives "Tour View 3" before translation. If indexOf returns -1,
		// the frame gets the plain unnumbered label.
		int ix = script.indexOf(this);
		if(ix >= 0)
			return String.format(Intl.intl("Tour View %d"), ix+1);
		else
			return Intl.intl("Tour View");
	}

	// Not supported operations

	// Overshadowed for read-only access.
	/** This operation is not supported. */
	@Override public void setName(final String name) {}

	// IViewObj

	@Override public boolean isVisible() {
		// Always false; setVisible ignores its argument, so this can never change.
		return false;
	}

	@Override public void setVisible(final boolean visible) {
		// derived object
	}

	// IMerlinGeomSrc

	/** {@inheritDoc} */
	@Override public DisplayGeom getDisplayGeom(final IDisplayProps dprops) {
		// Key frames never contribute drawable geometry, whatever display properties are passed.
		return DisplayGeom.EMPTY;
	}

	/** {@inheritDoc} */
	@Override
	public void setGeom(final IGeomNode geom) {
		// derived object
	}

	/** {@inheritDoc} */
	@Override public IGeomNode getGeom() {
		return GeomNodeUtil.EMPTY_NODE;
	}
}

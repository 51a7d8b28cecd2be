package merlin.data.egress.geom;

import java.awt.Color;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Supplier;

import merlin.data.AMerlinObj;
import merlin.data.IOpacity;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.Opacity;
import merlin.data.property.PropertyDefs;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.dependencies.DepList;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.ISurrogate;
import thunderheadeng.util.Pair;
import thunderheadeng.util.theUtil;

/**
 * Basic implementation shared by various kinds of egress components: name, visibility,
 * enabled state, color, opacity and tags.
 */
public abstract class AEgressComp extends NamedMerlinObj
		implements IEgressComp, Serializable, Cloneable, ISurrogate, IDirectDependent<MerlinData> {
	static final long		serialVersionUID	= 1L;
	
	/**
	 * Six keys are defined here; the static block marks `ENABLED` as a wrapper property and
	 * registers the tags dependency.
	 */
	public static final PropertyDefs<AEgressComp>	PROP_TYPES	= new PropertyDefs<>(
			AEgressComp.class,
			List.of(),
			MerlinData.VISIBILITY,
			NamedMerlinObj.NAME,
			MerlinData.COLOR,
			MerlinData.OPACITY,
			MerlinData.ENABLED,
			MerlinData.TAGS);
	/**
	 * This is the raw user flag; `isVisible` also requires `d_enabled`.
	 */
	private boolean			d_visible			= true; // DEFAULT VALUE
	private boolean			d_enabled			= true; // DEFAULT VALUE
	/**
	 * A null value means no color has been set; comparisons use the null-safe `Objects.equals`.
	 */
	private Color			d_color				= null;
	/** Transparency */
	private float			d_transparency		= 0.0f;
	/**
	 * Starts as the shared empty set; `setTags` stores the caller's set reference without copying
	 * it.
	 */
	private Set<Tag>		d_tags				= Collections.emptySet();
	
	static {
		PROP_TYPES.markWrapperProps(MerlinData.ENABLED);
		TagsUtil.registerTagsDependency(PROP_TYPES);
	}
	
	public AEgressComp(String name) {
		super(name);
	}
	
	@Override
	public void restoreFrom(Object obj) {
		// Any object that is not an `AEgressComp` fails this cast with a `ClassCastException`.
		AEgressComp c = (AEgressComp) obj;
		pauseUpdates();
		setName(c.getSetName());
		// Reads the raw `d_visible` field, not `isVisible`. `isVisible` folds in the enabled flag,
		// so using it would restore a visible but disabled component as hidden.
		setVisible(c.d_visible);
		setEnabled(c.isEnabled());
		setColor(c.getColor());
		setOpacity(c.getOpacity());
		setTags(c.getTags());
		resumeUpdates();
	}
	
	private void readObject(ObjectInputStream in)
			throws IOException, ClassNotFoundException {
		// Set before `defaultReadObject` so that a stream without `d_enabled` leaves the component
		// enabled.
		d_enabled = true;
		d_tags = Collections.emptySet(); /* default, the stream may lack this field */
		in.defaultReadObject();
	}
	
	@Override
	public Object getRestoreObj() {
		return this.clone();
	}
	
	/** supports thunderheadeng.util.ISurrogate */
	@SuppressWarnings("unused")
	private int surrogateHashCode() {
		// Must use the same fields as `surrogateEqualsHelper`: color and tags on top of the
		// inherited helper. Visibility, enabled state and opacity are left out of both.
		int hash = super.surrogateHashCodeHelper();
		hash = 31 * hash + theUtil.hashCode(d_color);
		hash = 31 * hash + theUtil.hashCode(d_tags);
		return hash;
	}
	
	/** supports thunderheadeng.util.ISurrogate */
	public boolean surrogateEquals(Object comparable) {
		return surrogateEqualsHelper(comparable);
	}
	
	@Override
	protected boolean surrogateEqualsHelper(Object obj) {
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof AEgressComp)) {
			return false;
		}
		AEgressComp comp = (AEgressComp) obj;
		return super.surrogateEqualsHelper(comp) &&
				theUtil.surrogateSetsEqual(d_tags, comp.d_tags) &&
				Objects.equals(d_color, comp.d_color);
	}
	
	@Override
	public Collection<Pair<IEgressComp, ConflictType>> getConflicts() {
		return Collections.EMPTY_LIST;
	}
	
	@Override
	public Color getColor() {
		return d_color;
	}
	
	@Override
	public void setColor(Color color) {
		if (!Objects.equals(d_color, color)) {
			d_color = color;
			changedEvt();
		}
	}
	
	@Override
	public void setOpacity(float opacity) {
		// Stored as transparency. For example, an opacity of 0.75 stores 0.25, and `getOpacity`
		// returns 1 − 0.25 = 0.75. No event fires when the value is unchanged.
		float trans = 1.0f - opacity;
		if (theUtil.eq(trans, d_transparency, 0.0)) { return; }
		d_transparency = trans;
		changedEvt();
	}
	
	@Override
	public float getOpacity() {
		return 1.0f - d_transparency;
	}
	
	@Override
	public boolean isEnabled() {
		return d_enabled;
	}
	
	public void setEnabled(boolean enabled) {
		if (enabled != d_enabled) {
			d_enabled = enabled;
			// The event names visibility and topology as well as `ENABLED`, because the flag
			// changes what `isVisible` reports.
			changedEvt(MerlinData.VISIBILITY,
					MerlinData.ENABLED,
					EventChannel.EVT_GENERAL,
					MerlinData.TOPOLOGY);
		}
	}
	
	private Set<Tag> getTags() {
		// Callers get a read-only view of the stored set.
		return Collections.unmodifiableSet(d_tags);
	}
	
	private void setTags(Set<Tag> tags) {
		d_tags = tags;
		// Unlike the other setters, this fires an event even when the tags are unchanged.
		changedEvt();
	}
	
	public Collection<AMerlinObj> getConnObjectsForEnable(
			MerlinData md,
			Supplier<MerlinDepSnapshot> deps) {
		// Returns an empty list at this level.
		return Collections.emptyList();
	}
	
	@Override
	public void setVisible(boolean visible) {
		if (d_visible == visible) return;
		d_visible = visible;
		// Only the visibility channel is notified.
		changedEvt(MerlinData.VISIBILITY);
	}
	
	@Override
	public boolean isVisible() {
		// A component counts as visible only when it is both shown and enabled.
		return d_visible && d_enabled;
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public <T> void setProperty(Object property, T value) {
		// Each key expects its own value type: `Boolean`, `String`, `Color`, an `IOpacity`
		// wrapper, or a `Set` of `Tag`. Unknown keys are ignored.
		if (property == MerlinData.VISIBILITY) {
			setVisible((Boolean) value);
		}
		if (property == MerlinData.ENABLED) {
			setEnabled((Boolean) value);
		}
		
		else if (property == NamedMerlinObj.NAME) {
			setName((String) value);
		}
		
		else if (property == MerlinData.COLOR) {
			setColor((Color) value);
		}
		
		else if (property == MerlinData.OPACITY) {
			setOpacity(((IOpacity) value).getValue());
		}
		
		else if (property == MerlinData.TAGS) {
			setTags((Set<Tag>) value);
		}
	}
	
	@Override
	public Object getProperty(Object property) {
		if (property == MerlinData.VISIBILITY) {
			// Returns the combined visibility, not the raw flag, so a disabled component reads as
			// invisible.
			return isVisible();
		} else if (property == MerlinData.ENABLED) {
			return isEnabled();
		}
		
		else if (property == NamedMerlinObj.NAME) {
			return getName();
		}
		
		else if (property == MerlinData.COLOR) {
			return getColor();
		}
		
		else if (property == MerlinData.OPACITY) {
			// A new `Opacity` wrapper is built on every call; any other unknown key yields
			// `NOT_SUPPORTED`.
			return new Opacity(getOpacity());
		}
		
		else if (property == MerlinData.TAGS) {
			return getTags();
		} else {
			return NOT_SUPPORTED;
		}
	}
	
	@Override
	public PropertyDefs<? extends AEgressComp> getAllLocalProperties() {
		return PROP_TYPES;
	}
	
	@Override
	public Set<Object> getPropTypes(int options) {
		// The options argument is ignored here.
		return PROP_TYPES.props();
	}
	
	public void takeDepSnapshot(DepList<MerlinData> deps) {
		PROP_TYPES.takeDepSnapshot(this, deps);
	}
}

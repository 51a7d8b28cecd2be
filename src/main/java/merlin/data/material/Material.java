package merlin.data.material;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.NamedMerlinObj;
import merlin.data.property.PropertyDefs;
import merlin.geom.Geometry;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;

/**
 * A named material that model faces are drawn with: its colours and texture, and the size in the
 * model that one copy of the texture covers.
 */
public class Material extends NamedMerlinObj implements ICompElement, IMaterial, IRestorable
{
	static final long serialVersionUID = 1L;

	public static final PropertyDefs<Material> PROP_TYPES = new PropertyDefs<>(Material.class, List.of(), NAME);

	private IMatAttrs d_attrs;
	/** World width and height of one copy of the texture. */
	private UnitDouble d_width = new UnitDouble(1, Geometry.LENGTH_UNIT);
	/**
	 * Both sizes start at 1 length unit, so one copy of the texture covers one unit square.
	 */
	private UnitDouble d_height = new UnitDouble(1, Geometry.LENGTH_UNIT);

	public Material(String name, IMatAttrs attrs)
	{
		super(name);
		d_attrs = attrs;
	}

	@Override
	public IMatAttrs getAttributes()
	{
		return d_attrs;
	}

	public void setAttributes(IMatAttrs attrs)
	{
		// Objects.equals lets null attributes be set and compared.
		if (Objects.equals(d_attrs, attrs))
			return;
		d_attrs = attrs;
		changedEvt();
	}

	/** @return the model width one copy of the texture covers */
	public UnitDouble getWidth()
	{
		return d_width;
	}

	/** @return the model height one copy of the texture covers */
	public UnitDouble getHeight()
	{
		return d_height;
	}

	public void setSize(UnitDouble width, UnitDouble height)
	{
		// Width and height are set together, so a resize sends one event.
		if (Objects.equals(d_width, width) && Objects.equals(d_height, height))
			return;
		d_width = width;
		d_height = height;
		changedEvt();
	}

	@Override
	public Material clone()
	{
		return (Material) super.clone();
	}

	@Override
	public Object getRestoreObj()
	{
		return clone();
	}

	@Override
	public void restoreFrom(Object obj)
	{
		if (!(obj instanceof Material))
			return;
		Material mat = (Material) obj;
		// Fields are set directly under a pause, so a restore sends one changedEvt.
		pauseUpdates();
		setName(mat.getName());
		d_attrs = mat.d_attrs;
		d_width = mat.d_width;
		d_height = mat.d_height;
		changedEvt();
		resumeUpdates();
	}

	@Override
	public PropertyDefs<Material> getAllLocalProperties()
	{
		return PROP_TYPES;
	}

	@Override
	public Set<Object> getPropTypes(int options)
	{
		return PROP_TYPES.props();
	}

	@Override
	public <T> void setProperty(Object property, T value)
	{
		// The name is the only editable property; any other is ignored.
		if (property == NAME)
			setName((String) value);
	}

	@Override
	public Object getProperty(Object property)
	{
		if (property == NAME)
			return getName();
		return NOT_SUPPORTED;
	}

	@Override
	public String toString()
	{
		// The material shows as its name.
		return getName();
	}
}

package merlin.data;

import java.util.function.Predicate;

import merlin.Intl;

import thunderheadeng.util.TypeFilter;

/**
 * The model's group of measurement regions ({@link MeasurementRegionObj}), areas in which the
 * simulator measures occupant density, speed and flow.
 */
public class MeasurementRegions extends Composite<MeasurementRegionObj>
{
	static final long serialVersionUID = 1L;

	/**
	 * Accepts only MeasurementRegionObj and MeasurementRegions, so regions and their subgroups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(MeasurementRegionObj.class, MeasurementRegions.class);

	public MeasurementRegions(String name)
	{
		super(name);
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// Subgroups are MeasurementRegions groups, which the filter accepts.
		return new MeasurementRegions(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Measurement Region Group");
	}
}

package merlin.data.camera;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * The model's list of saved views (cameras and tours), which may be grouped.
 */
public class CameraList extends Composite<ICameraObj>
{
	static final long serialVersionUID = 1L;

	/**
	 * One filter shared by every list, built from ICameraObj and CameraList so that groups can
	 * nest.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(ICameraObj.class, CameraList.class);

	public CameraList(String name)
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
		// Groups made inside this list are camera lists too, so they use the same filter.
		return new CameraList(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("View Group");
	}
}

package merlin.data.image;

import java.util.function.Predicate;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;

import thunderheadeng.util.TypeFilter;

/**
 * A group of background images, kept among the imported geometry.
 */
public class ImageGroup extends GeomComposite<RasterImage>
{
	/** The class's stream id; files with the id of an earlier form are read as this one. */
	static final long serialVersionUID = 9212342643049677319L;

	private static final Predicate<ICompElement> s_filter = new TypeFilter(RasterImage.class, ImageGroup.class);

	public ImageGroup()
	{
		this(Intl.intl("Background Images"));
	}

	public ImageGroup(String name)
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
		return new ImageGroup(name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Image Group");
	}
}

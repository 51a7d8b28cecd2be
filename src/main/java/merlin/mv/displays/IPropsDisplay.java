package merlin.mv.displays;

import merlin.util.MerlinProps;

/**
 * A display that shows the state of a tool's properties (a builder or a manipulator), e.g. the
 * object a tool is about to create.
 */
public interface IPropsDisplay<T extends MerlinProps>
{
	/** Shows the given properties (null for none) and follows their changes. */
	void setProps(T props);

	/** @return the display to add to the view */
	IMerlinDisplay getDisplay();
}

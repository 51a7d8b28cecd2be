package merlin.mv.displays;

import thunderheadeng.scene3d.nativebuffered.IDisplayable;

/**
 * The display of one object (a model object, a tool's preview, an agent) in the model view.
 */
public interface IMerlinDisplay
{
	/** @return the displayable parts the view shows for this display */
	IDisplayable[] getDisplayObjs();
}

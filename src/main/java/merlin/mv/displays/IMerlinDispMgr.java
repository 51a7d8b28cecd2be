package merlin.mv.displays;

import java.util.function.Consumer;

import thunderheadeng.scene3d.nativebuffered.ModelScene;

/**
 * Keeps the displays of objects of one kind in the scenes of a view: one display per object added,
 * updated when the object changes, gone when it is removed.
 *
 * @param <T> the kind of objects shown
 */
public interface IMerlinDispMgr<T>
{
	/** Stops showing every object. */
	void removeAll();

	/** Gives each scene the displays are in to the function. */
	void getScenes(Consumer<ModelScene> function);
}

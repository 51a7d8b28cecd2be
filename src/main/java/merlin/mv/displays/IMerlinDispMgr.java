package merlin.mv.displays;

import java.util.Collection;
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
	/** Shows the object (nothing if it is shown already). */
	void add(T obj);

	/** Stops showing the object. */
	void remove(T obj);

	/** Shows the object's current state. */
	void update(T obj);

	/** Stops showing every object. */
	void removeAll();

	/** @return whether the object is shown */
	boolean contains(Object obj);

	/** @return the objects shown */
	Collection<T> getObjects();

	/** Marks the object as selected or not in the view. */
	void setSelected(Object obj, boolean selected);

	/** Shows or hides the object's display (while it stays managed). */
	void setVisible(Object obj, boolean visible);

	/** Gives each scene the displays are in to the function. */
	void getScenes(Consumer<ModelScene> function);
}

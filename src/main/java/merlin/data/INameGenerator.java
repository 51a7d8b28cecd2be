package merlin.data;

import java.io.Serializable;

/**
 * Hands out default names for new objects, e.g. "Room00", "Room01". The model saves its
 * generators, so the numbering goes on after a file is reopened.
 */
public interface INameGenerator extends Serializable
{
	/**
	 * @return the name the next object would get, without using it up
	 */
	public String getCurrentName();

	/**
	 * Uses up the current name and moves on to the next one.
	 * 
	 * @return the name that was current before the call
	 */
	public String nextName();

	/** Starts the numbering again. */
	public void reset();
}

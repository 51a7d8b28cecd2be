package merlin.data.animation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.TypeFilter;

/**
 * The occupant animations: those of the model, kept in step with the user's animation database,
 * an "animations" folder in the program's data folder holding one file per animation. Adding an
 * animation saves it in the database and removing one deletes its file, so every model gets the
 * same animations; {@link #scan()} takes the database's animations into the model.
 */
public class AnimationDB extends Composite<Animation>
{
	static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(AnimationDB.class.getName());

	/** Extension of the database's animation files. */
	public static final String FILE_EXT = ".anim";

	/**
	 * Accepts only Animation, and newGroup returns null, so the database holds no subgroups.
	 */
	private static final Predicate<ICompElement> s_filter = new TypeFilter(Animation.class);

	/** The database folder; null when there is no database. */
	private transient File d_dbDir;
	/** True while animations are taken in without being saved (loading a model, scanning). */
	private transient boolean d_noSave;

	public AnimationDB(File appDataDir)
	{
		this(appDataDir, Intl.intl("Animations"));
	}

	/**
	 * @param appDataDir the program's data folder, which holds the database folder; null for none
	 */
	public AnimationDB(File appDataDir, String name)
	{
		super(name);
		// The folder is set only here and the field is transient, so a deserialised instance has
		// no database.
		d_dbDir = appDataDir != null ? new File(appDataDir, "animations") : null;
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	/** Animations are not grouped. */
	@Override
	public Composite<?> newGroup(String name)
	{
		return null;
	}

	/** Adds the animation and saves it in the database. */
	@Override
	public void add(ICompElement obj)
	{
		super.add(obj);
		// Skipped while loading or scanning, so animations taken from the database or a model file
		// are not written back.
		if (!d_noSave && obj instanceof Animation)
			save((Animation) obj);
	}

	/** Removes the animation and deletes its file from the database. */
	@Override
	public boolean remove(ICompElement obj)
	{
		// The file is deleted only when the animation was actually a member.
		boolean removed = super.remove(obj);
		if (removed && !d_noSave && obj instanceof Animation)
		{
			File f = getFile((Animation) obj);
			// A missing file is not an error; a failed delete is only logged, and the animation
			// stays removed.
			if (f != null && f.isFile() && !f.delete())
				LOGGER.log(Level.WARNING, "Could not delete animation file " + f);
		}
		return removed;
	}

	/** Takes the animations of a model being loaded, without touching the database. */
	@Override
	protected void restoreFromLoad(Composite<Animation> obj)
	{
		// The previous flag is restored instead of false, so a nested call leaves the outer call's
		// setting in place.
		boolean noSave = d_noSave;
		d_noSave = true;
		try
		{
			super.restoreFromLoad(obj);
		}
		finally
		{
			d_noSave = noSave;
		}
	}

	/**
	 * Reads the database and adds the animations the model does not have yet (by their ids).
	 */
	public void scan()
	{
		if (d_dbDir == null || !d_dbDir.isDirectory())
			return;
		// The extension is matched case-insensitively; listFiles returns null on an I/O error.
		File[] files = d_dbDir.listFiles((dir, n) -> n.toLowerCase().endsWith(FILE_EXT));
		if (files == null)
			return;
		// Sorted by path, so animations are added in a stable file-name order.
		Arrays.sort(files);
		Set<UUID> ids = new HashSet<>();
		// Seeded with the model's ids, so ids.add below also drops a later file that repeats an
		// earlier file's id.
		for (Animation anim : flatten(Animation.class))
			ids.add(anim.getUuid());
		List<Animation> found = new ArrayList<>();
		for (File f : files)
		{
			try
			{
				// A file that cannot be read, or holds something other than an Animation, is
				// logged and skipped without stopping the scan.
				Animation anim = read(f);
				if (ids.add(anim.getUuid()))
					found.add(anim);
			}
			catch (IOException | ClassNotFoundException | ClassCastException e)
			{
				LOGGER.log(Level.WARNING, "Could not read animation file " + f, e);
			}
		}
		boolean noSave = d_noSave;
		d_noSave = true;
		try
		{
			// Added in one call with saving off, since these files are already in the database.
			addAll(found);
		}
		finally
		{
			d_noSave = noSave;
		}
	}

	/** Empties the model's animations and takes those of the database again. */
	@Override
	public void reset()
	{
		// Updates are paused so that the emptying and the rescan reach observers together.
		pauseUpdates();
		boolean noSave = d_noSave;
		d_noSave = true;
		try
		{
			super.reset();
		}
		finally
		{
			d_noSave = noSave;
		}
		// Runs after the flag is restored; scan turns saving off itself.
		scan();
		resumeUpdates();
	}

	private File getFile(Animation anim)
	{
		// With no database or no id there is no file, so save and remove do nothing on disk.
		if (d_dbDir == null || anim.getUuid() == null)
			return null;
		// Named "<uuid>.anim", so saving an animation with the same id again overwrites its file.
		return new File(d_dbDir, anim.getUuid() + FILE_EXT);
	}

	private void save(Animation anim)
	{
		File f = getFile(anim);
		if (f == null)
			return;
		try
		{
			// The folder is created on the first save.
			if (!d_dbDir.isDirectory() && !d_dbDir.mkdirs())
				throw new IOException("Could not create folder " + d_dbDir);
			try (OutputStream os = new FileOutputStream(f); ObjectOutputStream oos = new DetachingOutputStream(os))
			{
				oos.writeObject(anim);
			}
		}
		catch (IOException e)
		{
			LOGGER.log(Level.WARNING, "Could not save animation file " + f, e);
		}
	}

	private static Animation read(File f) throws IOException, ClassNotFoundException
	{
		try (InputStream is = new FileInputStream(f); ObjectInputStream ois = new ObjectInputStream(is))
		{
			// A file holding another type throws ClassCastException, which scan catches.
			return (Animation) ois.readObject();
		}
	}

	/** Writes an animation on its own: the model it belongs to is left out. */
	private static class DetachingOutputStream extends ObjectOutputStream
	{
		DetachingOutputStream(OutputStream os) throws IOException
		{
			super(os);
			// Without this call, replaceObject is never invoked.
			enableReplaceObject(true);
		}

		@Override
		protected Object replaceObject(Object obj) throws IOException
		{
			// Model references are written as null, so a file does not carry the whole model; a
			// read animation has null there.
			return obj instanceof MerlinData ? null : obj;
		}
	}
}

package merlin.data.material;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.stage.FileChooser;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.ICompElement;

import thunderheadeng.scene3d.geom.IMatAttrs;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.TypeFilter;

/**
 * The materials of a model, together with the global material database: a folder (the
 * "materials" folder of the program's library folder) holding one file per material, from which
 * every model takes its materials. A material with a file in the database is permanent: deleting
 * it deletes the file too. Other materials are local to the model.
 */
public class MaterialDB extends Composite<Material> implements Iterable<Material>
{
	static final long serialVersionUID = 1L;

	private static final Logger LOGGER = Logger.getLogger(MaterialDB.class.getName());

	/** The materials of the model (in their groups too), e.g. for the material dialog to list. */
	@Override
	public java.util.Iterator<Material> iterator()
	{
		// Flattening includes materials inside nested groups.
		return flatten(Material.class).iterator();
	}

	/** Extension of the database's material files. */
	public static final String FILE_EXT = ".mat";

	private static final Predicate<ICompElement> s_filter = new TypeFilter(Material.class, MaterialDB.class);

	/** The database folder; null when there is no database. */
	private transient File d_dbDir;

	public MaterialDB(File libDir)
	{
		this(libDir, Intl.intl("Materials"));
	}

	/**
	 * @param libDir the program's library folder, which holds the database folder; null for none
	 */
	public MaterialDB(File libDir, String name)
	{
		super(name);
		// The folder field is transient, so a MaterialDB read back from a stream has no folder and
		// no database.
		d_dbDir = libDir != null ? new File(libDir, "materials") : null;
	}

	@Override
	public Predicate<ICompElement> getFilter()
	{
		return s_filter;
	}

	@Override
	public Composite<?> newGroup(String name)
	{
		// Groups get no folder: in them no material is permanent, and importToDB throws.
		return new MaterialDB(null, name);
	}

	@Override
	public String getNewGroupName()
	{
		return Intl.intl("Material Group");
	}

	/** @return the image types a texture can be made from */
	public FileChooser.ExtensionFilter[] getFileFilters()
	{
		return new FileChooser.ExtensionFilter[] {FileFilters.EXT_FILTER_BMP, FileFilters.EXT_FILTER_GIF,
			FileFilters.EXT_FILTER_JPEG_ALL, FileFilters.EXT_FILTER_PNG, FileFilters.EXT_FILTER_TIFF,
			FileFilters.EXT_FILTER_TARGA};
	}

	/** @return true if the material has a file in the database */
	public boolean isPermanent(Material mat)
	{
		File f = getFile(mat);
		// Only the file name is checked, not its content; names that map to the same file name,
		// e.g. "a/b" and "a_b", share one file.
		return f != null && f.isFile();
	}

	/** @return true if the material is kept in the model only */
	public boolean isLocal(Material mat)
	{
		return !isPermanent(mat);
	}

	/**
	 * Saves the material in the database, so other models get it too.
	 * 
	 * @throws IOException if there is no database or the file cannot be written
	 */
	public void importToDB(Material mat) throws IOException
	{
		File f = getFile(mat);
		if (f == null)
			throw new IOException(Intl.intl("There is no material database."));
		// The folder is created on the first import.
		if (!d_dbDir.isDirectory() && !d_dbDir.mkdirs())
			throw new IOException(String.format(Intl.intl("Could not create folder %s."), d_dbDir));
		// Any file of the same name is overwritten.
		write(mat, f);
	}

	/** Saves an edited material again, if it is in the database. */
	public void updateFile(Material mat) throws IOException
	{
		if (isPermanent(mat))
			write(mat, getFile(mat));
	}

	/**
	 * Removes the material from the model.
	 * 
	 * @param deleteFile whether to delete its file from the database too
	 * @return true if the material was in the model
	 */
	public boolean remove(Material mat, boolean deleteFile)
	{
		// A file that cannot be deleted is only logged; the material is still removed from the
		// model.
		if (deleteFile && isPermanent(mat) && !getFile(mat).delete())
			LOGGER.log(Level.WARNING, "Could not delete material file " + getFile(mat));
		return remove(mat);
	}

	/**
	 * Reads the database and adds the materials the model does not have yet (by name).
	 */
	public void scan()
	{
		if (d_dbDir == null || !d_dbDir.isDirectory())
			return;
		// The extension is matched case-insensitively, e.g. "Brick.MAT" is read.
		File[] files = d_dbDir.listFiles((dir, n) -> n.toLowerCase().endsWith(FILE_EXT));
		// listFiles gives null when the folder cannot be listed.
		if (files == null)
			return;
		// Files are sorted so that, when two files hold the same material name, the first by path
		// wins.
		java.util.Arrays.sort(files);
		Set<String> names = new HashSet<>();
		for (Material mat : flatten(Material.class))
			names.add(mat.getName());
		List<Material> found = new ArrayList<>();
		for (File f : files)
		{
			try
			{
				Material mat = read(f);
				// add is false for a name already in the model or read earlier, so such a material
				// is skipped.
				if (names.add(mat.getName()))
					found.add(mat);
			}
			catch (IOException | ClassNotFoundException | ClassCastException e)
			{
				LOGGER.log(Level.WARNING, "Could not read material file " + f, e);
			}
		}
		addAll(found);
	}

	/** Empties the model's materials and takes those of the database again. */
	@Override
	public void reset()
	{
		// The model's materials are emptied and refilled under one pause.
		pauseUpdates();
		super.reset();
		scan();
		resumeUpdates();
	}

	private File getFile(Material mat)
	{
		if (d_dbDir == null)
			return null;
		return new File(d_dbDir, toFileName(mat.getName()) + FILE_EXT);
	}

	/** The material name with the characters file systems do not allow replaced. */
	private static String toFileName(String name)
	{
		// A null or empty name gives "untitled"; e.g. "a/b:c" gives "a_b_c".
		String fn = name == null || name.isEmpty() ? "untitled" : name;
		return fn.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "_");
	}

	/** What a material file holds. */
	private static class MaterialRecord implements Serializable
	{
		/**
		 * Changing this id makes existing material files unreadable; scan then logs and skips
		 * them.
		 */
		static final long serialVersionUID = 1L;

		final String name;
		final IMatAttrs attrs;
		final UnitDouble width, height;

		MaterialRecord(Material mat)
		{
			name = mat.getName();
			attrs = mat.getAttributes();
			width = mat.getWidth();
			height = mat.getHeight();
		}
	}

	private static void write(Material mat, File f) throws IOException
	{
		try (OutputStream os = new FileOutputStream(f); ObjectOutputStream oos = new ObjectOutputStream(os))
		{
			oos.writeObject(new MaterialRecord(mat));
		}
	}

	private static Material read(File f) throws IOException, ClassNotFoundException
	{
		try (InputStream is = new FileInputStream(f); ObjectInputStream ois = new ObjectInputStream(is))
		{
			// A file holding another kind of object throws ClassCastException, which scan catches.
			MaterialRecord rec = (MaterialRecord) ois.readObject();
			Material mat = new Material(rec.name, rec.attrs);
			// The stored size replaces the default of 1 by 1.
			mat.setSize(rec.width, rec.height);
			return mat;
		}
	}
}

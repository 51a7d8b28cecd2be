/*
 * Writes a results file as UTF-8 key=value lines whose values are paths to companion files. Each
 * path is passed through FilenameManager.getRelativeFilename against the results file. Entries are
 * gathered in a LinkedHashMap, so they are written in insertion order with the version first. set
 * drops null values and getPath doubles backslashes, and the write loop then escapes a leading
 * whitespace character.
 */
package common.io.pfr;

import common.io.FileUtil;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.LinkedHashMap;
import java.util.Map;

import thunderheadeng.io.FilenameManager;
import thunderheadeng.io.IOUtil;
import thunderheadeng.util.TypedProp;

public class PFRWriter
{

	public static void createResultsFiles(
					String dirname, String dtmeshFn, String simulationsFn,
					String saveFn, String animFn, String geomAnimFn, String importedGeomFn,
					String viewsFn)
	throws IOException
	{
		// Only the mesh file is resolved through FileUtil.getInputFn from the directory and the
		// mesh name. The other names are used as given.
		File inpTemplettFile   = FileUtil.getInputFn(new File(dirname), dtmeshFn);
		File pfrFile           = new File(saveFn);
		File animFile          = new File(animFn);
		File geomAnimFile      = new File(geomAnimFn);
		File meshGeomFile      = inpTemplettFile;
		File importedGeomFile  = new File(importedGeomFn);
		File viewsFile         = new File(viewsFn);
		File simulationsFile   = new File(simulationsFn);
		
		Map<String, String> props = new LinkedHashMap<String, String>();
		set(props, PFRFile.VERSION, PFRFile.Version.curr().ordinal());
		set(props, PFRFile.OCC_ANIM_PROP,    getPath(pfrFile, animFile));
		set(props, PFRFile.GEOM_ANIM_PROP,   getPath(pfrFile, geomAnimFile));
		set(props, PFRFile.MESH_PROP,        getPath(pfrFile, meshGeomFile));
		// Imported geometry, views and simulations are written only when that file exists on disk.
		// The animation and mesh entries are written either way.
		if (importedGeomFile.exists()) {
			set(props, PFRFile.IMPORT_GEOM_PROP, getPath(pfrFile, importedGeomFile));
		}
		if (viewsFile.exists()) {
			set(props, PFRFile.VIEWS_PROP, getPath(pfrFile, viewsFile));
		}
		if (simulationsFile.exists()) {
			set(props, PFRFile.SIMULATIONS_PROP, getPath(pfrFile, simulationsFile));
		}
		
		//
		// write results file
		//
		try (PrintWriter writer = IOUtil.newPrintWriterUTF8(pfrFile)) {
			for (Map.Entry<String, String> entry : props.entrySet()) {
				if (entry.getValue() == null) {
					continue;
				}
				String val = entry.getValue();
				// beware special characters ... specifically a leading one
				if (!val.isEmpty() && isws(val.charAt(0))) {
					val = "\\" + val;
				}
				writer.printf("%s=%s\n", entry.getKey(), val);
			}
		}
	}
	
	private static boolean isws(char c)
	{
		switch(c) {
			case '\t': case '\f': case ' ': return true;
			default: return false;
		}
	}

	/**
	 * The value is stored via toString. A null value leaves the key out of the map entirely rather
	 * than storing an empty entry.
	 */
	private static <T> void set(Map<String, String> props, TypedProp<T> prop, T value)
	{
		if (value != null) {
			props.put(prop.key.toString(), value.toString());
		}
	}
	
	private static String getPath(File pfrFile, File file)
	{
		if (file == null) return null;
		String path = FilenameManager.getRelativeFilename(pfrFile, file, true);
		// backslash characters have to be escaped
		return path.replace("\\", "\\\\");
	}
}

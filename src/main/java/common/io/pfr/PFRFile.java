/*
 * Declares the typed property keys, each with a default value, that a results file stores, plus a
 * version enum whose last constant counts as the current version.
 */
package common.io.pfr;

import thunderheadeng.util.TypedProp;
import thunderheadeng.util.TypedProps;

/**
 * Pathfinder Results file.
 */

public class PFRFile
{
// ATTRIBUTES

	public final static TypedProp<Integer> VERSION = TypedProps.newProp("Version", Version.V00.ordinal());
	public final static TypedProp<String>  OCC_ANIM_PROP = TypedProps.newProp("AnimFile", "");

	public final static TypedProp<String>  GEOM_ANIM_PROP = TypedProps.newProp("GeomAnimFile", "");
	public final static TypedProp<String>  MESH_PROP = TypedProps.newProp("MeshFile", "");
	public final static TypedProp<String>  IMPORT_GEOM_PROP = TypedProps.newProp("ImportedGeomFile", "");
	
	public final static TypedProp<String>  VIEWS_PROP = TypedProps.newProp("ViewsFile", "");
	public final static TypedProp<String>  SIMULATIONS_PROP = TypedProps.newProp("SimulationsFile", "");
	


	public enum Version
	{
		V00,
		V01,
		;

		/**
		 * Returns the last declared constant, so with V00 and V01 this yields V01 (ordinal 1), and
		 * a constant appended later becomes current.
		 */
		public static Version curr()
		{
			return values()[values().length-1];
		}
	}

}

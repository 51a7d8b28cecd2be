package merlin.legacy.v0100.data.material;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import merlin.data.Composite;
import merlin.data.material.Material;

import thunderheadeng.legacy.v10.scene3d.geom.DefMaterial;

/**
 * Reads the materials of files from 1.27 to 1.100, which wrote them after the model instead of in
 * it.
 */
public final class MaterialDB {

	private MaterialDB() {
	}

	/**
	 * Reads the materials that follow the model and returns them as a material database without
	 * a library folder. Old materials that were bare renderer materials become materials of their
	 * name keeping the very same object as attributes, so the display properties that refer to
	 * them can be matched to them afterwards.
	 */
	public static merlin.data.material.MaterialDB readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		Object stored = in.readObject();
		// A current database needs no conversion and is returned as read.
		if (stored instanceof merlin.data.material.MaterialDB)
			return (merlin.data.material.MaterialDB) stored;

		Collection<?> mats;
		// The old materials came as a group, a map or a plain collection; any other object gives
		// an empty database instead of failing.
		if (stored instanceof Composite)
			mats = ((Composite<?>) stored).getMembers();
		else if (stored instanceof Map)
			mats = ((Map<?, ?>) stored).values();
		else if (stored instanceof Collection)
			mats = (Collection<?>) stored;
		else
			mats = Collections.emptyList();

		merlin.data.material.MaterialDB db = new merlin.data.material.MaterialDB(null);
		// Members that are neither materials nor renderer materials are skipped.
		for (Object mat : mats) {
			if (mat instanceof Material)
				db.add((Material) mat);
			else if (mat instanceof DefMaterial)
				db.add(new Material(((DefMaterial) mat).getName(), (DefMaterial) mat));
		}
		return db;
	}
}

package merlin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.TeciProps;

/** Preferences as the programs keep them: installed, changed, stamped by save() and read back. */
class MerlinPrefsTest
{
	@TempDir
	File dir;

	/**
	 * Removing the alternate preferences after each test keeps one test's values out of the next.
	 */
	@AfterEach
	void uninstall()
	{
		MerlinPrefs.installAlternate(null);
	}

	@Test
	void savedPrefsLoadBackWithTheirValuesAndVersion() throws Exception
	{
		MerlinPrefs.installAlternate(new TeciProps());
		// nothing stored yet: the declared defaults, and the oldest version
		assertEquals(MerlinPrefs.Version.VER_0000, MerlinPrefs.getVersion());
		assertEquals(50, MerlinPrefs.getInt(MerlinPrefs.UNDO_STACK_SIZE));
		assertTrue(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));

		MerlinPrefs.set(MerlinPrefs.UNDO_STACK_SIZE, 20);
		MerlinPrefs.set(MerlinPrefs.BACKUP_AUTOSAVE, false);
		// 90 s is stored in minutes, as 1.5.
		MerlinPrefs.set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, new UnitDouble(90, SI.SECOND), NonSI.MINUTE);
		// save() stamps the current version into the preferences.
		MerlinPrefs.save();
		File file = new File(dir, "Pathfinder.props");
		MerlinPrefs.instance().save(file, "Pathfinder preferences");

		// read back as prilenor.Run reads the preferences file
		TeciProps loaded = new TeciProps();
		try (FileInputStream in = new FileInputStream(file))
		{
			loaded.load(in);
		}
		MerlinPrefs.installAlternate(loaded);
		// The newest version is the last enum constant.
		assertEquals(MerlinPrefs.Version.values()[MerlinPrefs.Version.values().length - 1], MerlinPrefs.getVersion());
		assertEquals(20, MerlinPrefs.getInt(MerlinPrefs.UNDO_STACK_SIZE));
		assertFalse(MerlinPrefs.getBoolean(MerlinPrefs.BACKUP_AUTOSAVE));
		// getDouble returns the stored number in the stored unit, minutes.
		assertEquals(1.5, MerlinPrefs.getDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL), 1e-12);
		assertEquals(90.0, MerlinPrefs.getUnitDouble(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, NonSI.MINUTE).getValue(SI.SECOND), 1e-9);
	}

	@Test
	void unknownVersionReadsAsOldest()
	{
		MerlinPrefs.installAlternate(new TeciProps());
		// values().length is one past the highest ordinal and -1 is below the lowest; both must
		// fall back to VER_0000.
		MerlinPrefs.set(MerlinPrefs.VERSION, MerlinPrefs.Version.values().length);
		assertEquals(MerlinPrefs.Version.VER_0000, MerlinPrefs.getVersion());
		MerlinPrefs.set(MerlinPrefs.VERSION, -1);
		assertEquals(MerlinPrefs.Version.VER_0000, MerlinPrefs.getVersion());
	}
}

package merlin;

import java.io.File;
import java.io.IOException;

import merlin.data.MerlinData;
import merlin.io.MerlinIO;

import thunderheadeng.gui.ModelBackup;

/**
 * Writes the model open in the editor when {@link ModelBackup} makes an automatic backup
 * (autosave). The model itself keeps its file name and modified state.
 */
public class BackupHandler implements ModelBackup.IBackupHandler {
	/**
	 * Writes the open model to the backup file; does nothing when no model is open.
	 */
	@Override
	public void save(File file) throws IOException {
		MerlinData md = MerlinApp.getAppData();
		// Returning here does not write the backup file at all.
		if (md == null)
			return;
		MerlinIO.writeModel(file, md);
	}
}

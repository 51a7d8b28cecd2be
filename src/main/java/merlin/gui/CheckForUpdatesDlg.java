/*
 * Adapts the shared update-check dialog with the main frame as owner, a splash icon, a version
 * supplier from PathfinderLM and a fixed version string.
 */
package merlin.gui;

import common.PathfinderLM;

import java.util.concurrent.CompletableFuture;

import merlin.MerlinApp;
import merlin.MerlinPrefs;

import thunderheadeng.util.VersionUtil;

public class CheckForUpdatesDlg extends VersionUtil.CheckForUpdatesDlg
{
	private static final long serialVersionUID = -8682209765937249744L;

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public CheckForUpdatesDlg(MerlinApp app, boolean isCheckOnStart, CompletableFuture<? extends VersionUtil.IVersionSource> versionSource)
	{
		super(app.getMainFrame(), (CompletableFuture) versionSource,
				isCheckOnStart,
				guiUtil.loadMerlinIcon("pathfinderSplash2.png"),
				VersionUtil.getVersionSupplier(PathfinderLM.getInstance()),
				"2025.1.0728",
				(skipVersion) ->
		{
			// Skipping stores both the skip flag and the skipped version in preferences.
			MerlinApp.setPref(MerlinPrefs.SKIP_UPDATE, true);
			MerlinApp.setPref(MerlinPrefs.SKIP_UPDATE_VERSION, skipVersion);
		}
		);
	}

}

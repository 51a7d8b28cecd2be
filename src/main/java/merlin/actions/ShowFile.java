/*
 * Opens a simulation output file for a chosen scenario variation in the desktop's default
 * application. The two hooks differ only in the IFilename strategy that names the file from an
 * output directory and a base name. run calls promptFile, which has the user pick a variation,
 * resolves its output directory, and asks ResultsUtil for the file. run opens it only if it
 * exists.
 */
package merlin.actions;

import common.io.FileUtil;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;

import thunderheadeng.util.Nullable;

public class ShowFile extends AMerlinOp {
    public static final UIHook SHOW_SUMMARY_HOOK = new UIHook(new ShowFile(new IFilename() {
        @Override
        public File get(File parentFile, String rootFn) {
            return FileUtil.getSummaryFn(parentFile, rootFn);
        }
    }), Intl.intl("Show Summary File"));

    public static final UIHook SHOW_PERFORMANCE_HOOK = new UIHook(new ShowFile(new IFilename() {
        @Override
        public File get(File parentFile, String rootFn) {
            return FileUtil.getPerformanceFn(parentFile, rootFn);
        }
    }), Intl.intl("Show Performance File"));

    /**
     * Strategy that turns an output directory and a base filename into the target file.
     */
    private final IFilename d_filename;

    public ShowFile(IFilename filename) {
        d_filename = filename;
    }

    /**
     * @return file to display, or null if none was chosen or found; doesnt necessarily exist.
     */
    private File promptFile(MerlinApp app, MerlinData md) {
        try {
            // When the model has no filename, the scenario prompt is skipped and the "unable to
            // locate" message is shown.
            if (md.filename != null) {
                List<ScenarioUtil.ScenarioVariationKey> keys = ScenarioUtil.streamVariations(md).toList();
                // The preselected choice is a key built from the active scenario.
                ScenarioUtil.ScenarioVariationKey choice = ResultsUtil.pickScenario(md, app.getMainFrame(), keys,
                        ScenarioUtil.ScenarioVariationKey::toString,
                        new ScenarioUtil.ScenarioVariationKey(md.scenarios.getActive(), 0, 1), Intl.intl("Show file for scenario:"));
                if (choice == null) {
                    return null;// user canceled
                }

                SimOutputDir outDir = ScenarioUtil.getOutputDir(md, choice.scenario(), choice.variationIndex());
                Optional<Nullable<File>> result = ResultsUtil.promptLegacyFile(app.getMainFrame(), outDir,
                        dir -> d_filename.get(dir.outputDir().toFile(), dir.outputFileBasename().toString()));
                // An empty Optional returns null with no message. A present Nullable holding null
                // falls through to the "unable to locate" message.
                if (result.isEmpty()) {
                    return null;
                }
                else if (result.get().val != null) {
                    return (File) result.get().val;
                }
            }

            String msg = Intl.intl("Unable to locate file. Have you run the simulation?");
            JOptionPane.showMessageDialog(app.getMainFrame(), msg);
        }
        catch (IOException e) {
            // Output-directory failures are reported in an error dialog, and null is returned.
            guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Failed to resolve output directory."), e);
        }
        return null;
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        File file = promptFile(app, md);
        // A missing file, a cancel or a failed lookup leaves run doing nothing. Desktop.open
        // failures are only printed to standard error.
        if (file != null && file.exists()) {
            try {
                Desktop.getDesktop().open(file);
            }
            catch (Throwable e) {
                e.printStackTrace();
            }
        }
    }

    private interface IFilename {
        File get(File parentFile, String rootFn);
    }
}

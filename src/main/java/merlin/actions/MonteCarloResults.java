/*
 * Opens a Monte Carlo results HTML file for one scenario or for all scenarios. run collects the
 * scenarios sorted as in the UI, asks the user to choose through promptScenarioOrAll, resolves the
 * file with getFile, and hands it to the desktop's default opener. A present Optional holding a
 * null scenario means all scenarios, while an empty Optional means there are no scenarios or the
 * user cancelled. Each UI hook owns one instance bound to its own file suffix.
 */
package merlin.actions;

import java.awt.Component;
import java.awt.Desktop;
import java.awt.Font;
import java.io.File;
import java.io.IOException;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.SimOutputDir;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Nullable;

public class MonteCarloResults extends AMerlinOp
{
  public static final UIHook UI_HOOK_COMPLETION_TIMES = new UIHook(new MonteCarloResults("_montecarlo_completion_times.html"),
                                                                   Intl.intl("Show Monte Carlo Completion &Times...,-,Show Monte Carlo Completion Times..."),
                                                                   null);
  public static final UIHook UI_HOOK_TRAVEL_DISTANCES = new UIHook(new MonteCarloResults("_montecarlo_travel_distances.html"),
                                                                   Intl.intl("Show Monte Carlo Travel &Distances...,-,Show Monte Carlo Travel Distances..."),
                                                                   null);

  /**
   * Relative name resolved inside the chosen scenario's current output directory, not a full path.
   */
  private final String d_expectedFileSuffix;

  public MonteCarloResults(String expectedFilename)
  {
    d_expectedFileSuffix = expectedFilename;
  }

  @Override
  public void run(MerlinApp app, MerlinData md)
  {
    List<Scenario> scenarios = new ArrayList<>(md.scenarios.flatten(Scenario.class));
    scenarios.sort(ScenarioUtil.SCENARIO_SORTER); // sorts scenarios in the order shown in the UI
    // An empty result ends the action; a Nullable holding null selects the all-scenarios output.
    Optional<Nullable<Scenario>> chosen = promptScenarioOrAll(app.getMainFrame(), scenarios, md.scenarios.getActive());

    if(chosen.isEmpty()) {
      return;
    }

    File file = getFile(app, md, chosen.get().val);
    if(file != null) {
      // Any failure while opening, including a desktop without open support, is shown in an error
      // dialog instead of propagating.
      try {
        Desktop.getDesktop().open(file);
      }
      catch(Throwable e) {
        guiUtil.showError(app, Intl.intl("Monte Carlo Results Error"), Intl.intl("Could not show Monte Carlo results."), e);
      }
    }
  }

  private File getFile(MerlinApp app, MerlinData md, Scenario scenario)
  {
    try {
      // An unsaved model has no filename to derive an output directory from, so the action
      // silently does nothing.
      if(md.filename == null) {
        return null;
      }

      int numScenarios = md.scenarios.flatten(Scenario.class).size();

      // The all-scenarios case passes an empty name and a count of 1 rather than the real scenario
      // count.
      SimOutputDir outDir = (scenario == null) ? ScenarioUtil.getOutputDir(md.filename, "", 1, 0, 1)
                                               : ScenarioUtil.getOutputDir(md.filename, scenario.getName(), numScenarios, 0, 1);

      // Path.of can throw InvalidPathException for a bad suffix, which the catch below reports
      // like an IOException.
      File file = outDir.current.getFilePath(Path.of(d_expectedFileSuffix)).toFile();

      // A missing file gets a hint to run the simulation first, and null makes run skip opening.
      if(file.exists()) {
        return file;
      }
      else {
        String msg = Intl.intl("Unable to locate file. Have you run the simulation?");
        JOptionPane.showMessageDialog(app.getMainFrame(), msg);
        return null;
      }
    }
    catch(IOException | InvalidPathException e) {
      guiUtil.showError(app, Intl.intl("File Error"), Intl.intl("Failed to resolve output directory."), e);
      return null;
    }
  }

  // scenario null means "all scenarios"
  private Optional<Nullable<Scenario>> promptScenarioOrAll(Component parent, Collection<Scenario> scenarios, Scenario defScenario)
  {
    if(scenarios.isEmpty()) {
      return Optional.empty();
    }

    // If the active scenario is absent from the list, such as when it is null, the first sorted
    // scenario becomes the default.
    if(!scenarios.contains(defScenario)) {
      defScenario = scenarios.iterator().next();
    }

    // With a single scenario there is no dialog and no all-scenarios option; that scenario is
    // returned directly.
    if(scenarios.size() == 1) {
      return Optional.of(Nullable.of(defScenario));
    }

    // create chooser, add option for all scenarios, default to defScenario
    List<Scenario> options = new ArrayList<>(scenarios.size() + 1);
    // The null entry stays first in the list and is rendered as the all-scenarios choice.
    options.add(null); // so can track when the all scenarios option is chosen
    options.addAll(scenarios);

    // construct UI panel with a combo-box

    guiComboBox<Scenario> scenarioChooser = new guiComboBox<>(options);
    scenarioChooser.setRenderer(new DefaultListCellRenderer()
    {
      private static final long serialVersionUID = 1L;

      @Override
      public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
      {
        super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
        // Only real scenarios get the shared combo decoration and their own name; the null entry
        // falls to the else branch.
        if(value instanceof Scenario) {
          Scenario s = (Scenario) value;
          guiUtil.decorateComboRenderer(MerlinApp.getAppData(), scenarioChooser, list, value, this, isSelected, cellHasFocus, true);
          setText(s.getName());
          scenarioChooser.setFont(getFont());
        }
        else {
          setText(Intl.intl("<All Scenarios>"));
          // The all-scenarios label uses a plain font so it does not inherit the decorated style.
          scenarioChooser.setFont(getFont().deriveFont(Font.PLAIN));
        }
        return this;
      }
    });
    // The default scenario is preselected, so the all-scenarios entry must be picked explicitly.
    scenarioChooser.setSelectedItem(defScenario);

    // produce panel and show
    guiPanel msgPanel = new guiPanel();

    GridBagHelper gb = new GridBagHelper(msgPanel);
    gb.addRow(new Object[] { Intl.intl("Show results for scenario:") });
    gb.addFilledRow(scenarioChooser);
    gb.finalizeRows();

    // show a JOptionPane dialog using showConfirmDialog
    int choice = JOptionPane.showConfirmDialog(parent,
                                               msgPanel,
                                               Intl.intl("Select Scenario"),
                                               JOptionPane.OK_CANCEL_OPTION,
                                               JOptionPane.QUESTION_MESSAGE);
    if(choice != JOptionPane.OK_OPTION) {
      return Optional.empty();
    }
    // A null selected item maps to all scenarios in the caller.
    return Optional.of(Nullable.of((Scenario) scenarioChooser.getSelectedItem()));
  }
}

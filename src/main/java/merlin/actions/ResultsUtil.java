/*
 * Dialog helpers for showing simulation results. pickScenario returns a scenario without asking
 * when there is at most one, and otherwise asks the user in a combo-box dialog. promptLegacyFile
 * looks for a results file in the current output directory, then in the legacy directories, and
 * asks the user before using a legacy file. Its Optional return tells three cases apart: a file to
 * use, a known absence, and the user declining.
 */
package merlin.actions;

import java.awt.Component;
import java.io.File;
import java.util.Collection;
import java.util.Optional;
import java.util.function.Function;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.scenario.ScenarioUtil.ScenarioVariationKey;
import merlin.data.scenario.SimOutputDir;
import merlin.data.scenario.SimOutputDir.ResolvedOutputDir;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Nullable;

public class ResultsUtil
{
	/**
	 * Returns null when there are no scenarios or the user cancels. A default that is not in the
	 * collection is replaced by the first scenario in iteration order.
	 */
	public static ScenarioVariationKey pickScenario(MerlinData md, Component parent, Collection<ScenarioVariationKey> scenarios, Function<ScenarioVariationKey,String> formatScenario, ScenarioVariationKey defScenario, String msg)
	{
		// if no scenarios or only one, nothing more to do
		if(scenarios.isEmpty())
			return null;
		
		// if nothing selected, then pick one
		if(!scenarios.contains(defScenario))
			defScenario = scenarios.iterator().next();
		// With exactly one scenario it is returned without a dialog, whatever default was passed.
		if(scenarios.size() == 1)
			return defScenario;
		
		
		// have the user select a scenario
		final guiComboBox<ScenarioVariationKey> scenarioChooser = new guiComboBox<>(scenarios);
		scenarioChooser.setRenderer(new DefaultListCellRenderer()
		{
			private static final long serialVersionUID = 1L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
			{
				// Scenario values are decorated and shown through formatScenario; the combo box's
				// font follows the cell's font.
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				if(value instanceof ScenarioVariationKey)
				{
					ScenarioVariationKey s = (ScenarioVariationKey)value;
					guiUtil.decorateComboRenderer(MerlinApp.getAppData(), scenarioChooser, list, value, this, isSelected, cellHasFocus, true);
					setText(formatScenario.apply(s));
					scenarioChooser.setFont(getFont());
				}
				else
				{
					// For values that are not scenarios, the combo font is set to the plain style,
					// since style 0 is Font.PLAIN.
					scenarioChooser.setFont(getFont().deriveFont(0));
				}
				return this;
			}
		});
		scenarioChooser.setSelectedItem(defScenario);
		
		// prompt the user
		guiPanel msgPanel = new guiPanel();
		GridBagHelper gb = new GridBagHelper(msgPanel);
		gb.addRow(msg);
		gb.addFilledRow(scenarioChooser);
		gb.finalizeRows();
		int choice = JOptionPane.showConfirmDialog(parent, msgPanel, Intl.intl("Select Scenario"), JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);
		// Closing the dialog or pressing Cancel both give null, the same as an empty collection.
		if(choice != JOptionPane.OK_OPTION)
			return null;
		else
			return (ScenarioVariationKey)scenarioChooser.getSelectedItem();
	}
	
	/**
	 * Returns the current file when it exists. It returns a null file inside the Optional when
	 * neither a current nor a legacy file exists. It returns an empty Optional only when a legacy
	 * file exists and the user declines it.
	 */
	public static Optional<Nullable<File>> promptLegacyFile(Component parent, SimOutputDir outDir, Function<ResolvedOutputDir,File> getExpectedFile)
	{
		// primary output dir
		File currentFile = getExpectedFile.apply(outDir.current);
		if(currentFile.exists())
			return Optional.of(Nullable.of(currentFile));
		
		// legacy fall-back directory
		File existingLegacy = null;
		// The legacy directories are tried in iteration order, and the first existing file is
		// used.
		for(ResolvedOutputDir legacyDir : outDir.legacies)
		{
			File legacyFile = getExpectedFile.apply(legacyDir);
			if(legacyFile.exists())
			{
				existingLegacy = legacyFile;
				break;
			}
		}
		
		if(existingLegacy == null)
		{
			// no legacy either
			return Optional.of(Nullable.getNull());
		}
		else
		{
			// have legacy but not the current files; ask if user wants to show these results
			int legacyChoice = JOptionPane.showConfirmDialog(parent,
					Intl.intl("Results files were not found in the expected location. However, some existing results were found in a location used by a previous version of Pathfinder. Do you want to show these results?"),
					Intl.intl("Current Results Not Found"),
					JOptionPane.YES_NO_OPTION);
			// Yes gives the legacy file; No or closing the dialog gives an empty Optional, not the
			// null-file result.
			return (legacyChoice == JOptionPane.YES_OPTION) ? Optional.of(Nullable.of(existingLegacy)) : Optional.empty();
		}
	}

}

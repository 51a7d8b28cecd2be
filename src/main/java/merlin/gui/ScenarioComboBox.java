/*
 * A combo box of scenarios whose own font follows the selected scenario. Its list model is
 * registered as an observer of the data's events, so the list and the selection keep up with
 * scenarios being added, removed or made active. A custom renderer draws the shared separator as a
 * line, text entries in a plain font and scenario rows through the common combo decoration.
 */
package merlin.gui;

import java.awt.Component;
import java.awt.Font;
import java.util.Objects;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JSeparator;

import merlin.EntryPointFactory;
import merlin.data.MerlinData;
import merlin.data.scenario.Scenario;

import thunderheadeng.gui.guiComboBox;

public class ScenarioComboBox extends guiComboBox<Scenario> {
	private static final long serialVersionUID = 4247925537193044011L;
	
	private MerlinData d_data;
	private final boolean d_showIcon;
	
	public ScenarioComboBox(MerlinData md, boolean showIcon) {
		d_data = md;
		d_showIcon = showIcon;
		setModel(new ScenarioComboModel(md));
		// Without this registration the model would never rebuild its list or follow the active
		// scenario.
		md.getEvents().addObserver((ScenarioComboModel)getModel());
		setRenderer(new ScenarioCellRenderer());
		addItemListener(e -> {
			updateFont();
		});
		updateFont();
	}
	
	private void updateFont() {
		Scenario scenario = (Scenario)getSelectedItem();
		if(scenario != null) {
			// The font comes from the entry point found for the scenario, and setFont is called
			// only when that font differs from the current one.
			Font font = EntryPointFactory.get(scenario).tvEntryPoint.getFont(d_data, scenario);
			if(!Objects.equals(getFont(), font)) {
				setFont(font);
			}
		}
	}
	
	
	private class ScenarioCellRenderer extends DefaultListCellRenderer {

		private static final long serialVersionUID = 4928376446272495812L;

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			// The shared separator component is returned as it is, so it is drawn as a line rather
			// than as text.
			if (value == ScenarioComboModel.SEPARATOR) {
	  			return (JSeparator) value;
	  		}
			Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			if(!(value instanceof String)) {
				guiUtil.decorateComboRenderer(d_data, ScenarioComboBox.this, list, value, this, isSelected, cellHasFocus, d_showIcon);
			} else {
				// Text entries that are not scenarios are shown in a plain version of the
				// renderer's font.
				setFont(getFont().deriveFont(Font.PLAIN));
			}
			return c;
		}
	}
	
	
	
}

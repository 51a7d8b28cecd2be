package merlin.gui;

import java.awt.Component;
import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableModel;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.montecarlo.VariationOccFilter;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.table.DefaultTableClipboard;
import thunderheadeng.gui.table.ToolTipTableHeader;
import thunderheadeng.gui.table.guiDefaultTableModel;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;

/**
 * Monte Carlo panel for user input of VariationOccFilter. Maintains a table 
 * displaying filter elements for the sample, along with associated user inputs.
 * 
 */
@SuppressWarnings("serial")
public class MonteCarloOccFilterPnl extends guiPanel {

	private final guiTable d_table;

	ArrayList<EgressAgentComp> d_occGroups;

	/**
	 * Constructor that sets up initial GUI.
	 * @param md the {@link MerlinData} instance being used
	 */
	public MonteCarloOccFilterPnl(final MerlinData md) {
		String[] headers = new String[]{
				Intl.intl("Occupant Group"),
				Intl.intl("Randomize Positions"),
				Intl.intl("Randomize Profile Properties"),
				Intl.intl("Randomize Profiles")};
		String[] headerTooltips = new String[]{
				Intl.intl("An occupant group node from within the Occupants tree."),
				Intl.intl("Whether to randomize occupant positions within this group."),
				Intl.intl("Whether to randomize occupant properties within this group."),
				Intl.intl("Whether to randomize occupant profiles within this group.")};
		
		/* Set classes for datatypes in table columns. */
		Class<?>[] colClasses = new Class<?>[]{
				EgressAgentComp.class,
				Boolean.class, Boolean.class, Boolean.class};
		
		// The group list is captured once at construction; groups added to the model later are not
		// offered in the editor.
		d_occGroups = populateOccGroups(md);
		
		guiTableEditor ed = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, colClasses, new guiTable(new guiDefaultTableModel(), 24) {
			protected Object[] allocateRow() {
				// New rows start with no group and all three randomize options enabled.
				return new Object[] { null, true, true, true };
			}
		}), 30);
		d_table = ed.getTable();
		d_table.setNullValuesAllowed(false);
		d_table.setTableHeader(new ToolTipTableHeader(d_table.getColumnModel(), headerTooltips));

		/* Prepare combo boxes with the pre-determined sets of options */
		guiComboBox<EgressAgentComp> groupBox = new guiComboBox<>(d_occGroups);
		groupBox.setRenderer(new DefaultListCellRenderer() {
			@Override
			public Component getListCellRendererComponent(final JList <?> list, final Object value,
					final int index, final boolean isSelected, final boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list,
						value, index, isSelected, cellHasFocus);
				EgressAgentComp group = (EgressAgentComp) value;
				if (group == null) {
					setText(" ");
				} else {
					// The agents root name is stripped from the front of the group path, so the
					// path is shown relative to the Occupants tree.
					setText(group.getGroupPath().substring(
							md.agents.getName().length()));
				}
				return c;
			}
		});
		d_table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(groupBox));
		
		d_table.getColumnModel().getColumn(0).setCellRenderer(new DefaultTableCellRenderer() {
			@Override
			public Component getTableCellRendererComponent(final JTable table, final Object value,
					final boolean isSelected, final boolean hasFocus, final int row, final int column) {
				Component c = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
				// A single space is used for null instead of empty text so the row keeps its
				// normal height.
				setText(value == null ? " " : 
					((EgressAgentComp)value).getGroupPath().substring(md.agents.getName().length()));
				return c;
			}
		});

		// Pasted groups are mapped to the matching group in this model before they are placed in
		// the table.
		d_table.setClipboard(EgressAgentComp.class, new EgressAgentCompClipboard(md));
		d_table.autoSizeColumns(700);
		d_table.getColumnModel().getColumn(0).setPreferredWidth(200);
		d_table.setPreferredScrollableViewportSize(new Dimension(d_table.getPreferredSize().width,
						Math.min(700, d_table.getPreferredSize().height)));
		setLayout(new MigLayout("insets 0, fill"));
		add(ed, "grow");
	}
	
	/**
	 * Load the set of provided VariationOccFilter into the GUI.
	 * @param occFilters List of VariationOccFilter
	 */
	public void load(List<VariationOccFilter> occFilters) {
		if (occFilters != null) {
			TableModel model = d_table.getModel();
			// The table is cleared and then given one row per filter, so row i is written for filter i.
			((DefaultTableModel) model).setRowCount(0);
			((DefaultTableModel) model).setRowCount(occFilters.size());
			for (int i = 0; i < occFilters.size(); i++) {
				VariationOccFilter f = occFilters.get(i);
				// Filters with a null group are skipped, which leaves that row empty.
				if (f.group() != null) {
					model.setValueAt(f.group(), i, 0);
					model.setValueAt(f.randomizePositions(), i, 1);
					model.setValueAt(f.randomizeProperties(), i, 2);
					model.setValueAt(f.randomizeProfiles(), i, 3);
				
				}
			}
		}
		// Loading is not a user edit, so the modified flag is cleared afterward.
		setModified(false);
	}
	
	/**
	 * Save the current state of the GUI as a list of VariationOccFilters, 
	 * each represents filter particulars by which a given Occupant Group has its
	 * attributes/positions/profiles adjusted.
	 * @return list of non-null VariationOccFilters
	 */
	public List<VariationOccFilter> save() {
		TableModel model = d_table.getModel();
		int rows = model.getRowCount();
		if (rows == 0) return Collections.emptyList();
		ArrayList<VariationOccFilter> filtersList = new ArrayList<>();
	
		/*
		 * In each row, the first column represents an EgressAgentComp group.
		 * More than one group cannot be selected on a given row in the table.
		 * The next three columns represent user inputs (booleans) in checkboxes. */
		for (int i = 0; i < rows; i++) {
			EgressAgentComp group = (EgressAgentComp) model.getValueAt(i, 0);
			// Rows without a group are skipped; the checkboxes of other rows are assumed non-null
			// since null values are disallowed.
			if (group != null) {
				boolean randPos = (Boolean)model.getValueAt(i, 1);
				boolean randProp = (Boolean)model.getValueAt(i, 2);
				boolean randProf = (Boolean)model.getValueAt(i, 3);
				VariationOccFilter filter = new VariationOccFilter(group, randPos, randProp, randProf);
				filtersList.add(filter);
			}
		}

		return filtersList;
	}

	/**
	 * @param md the {@link MerlinData} instance being used
	 * @return ArrayList containing all EgressAgentComp objects within the Occupants tree
	 */
	private ArrayList<EgressAgentComp> populateOccGroups(MerlinData md) {
		return new ArrayList<>(md.agents.flatten(EgressAgentComp.class));
	}
	
	/**
	 * A clipboard that pastes an occupant group only as the matching group
	 * found in the model.
	 * 
	 */
	private static class EgressAgentCompClipboard extends DefaultTableClipboard {
		private final MerlinData d_md;

		/**
		 * Constructor that intializes the clipboard
		 * @param md the MerlinData object being used
		 */
		public EgressAgentCompClipboard(MerlinData md) {
			d_md = md;
		}

		@Override
		public boolean pasteObject(guiTable table, Object data, int pasteRow, int pasteCol) {
			if (data instanceof EgressAgentComp) {
				EgressAgentComp comp = (EgressAgentComp) data;
				// getConflict resolves the pasted group against this model; a null result means no
				// match and the paste is refused.
				comp = (EgressAgentComp) EntryPointFactory.get(comp).getConflict(d_md, comp);
				if (comp != null) {
					return super.pasteObject(table, comp, pasteRow, pasteCol);
				}
			}
			return false;
		}
	}
}

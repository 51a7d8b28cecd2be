/*
 * Renders and edits a three-state check box in a JTable cell. Boolean.TRUE and Boolean.FALSE map
 * to two of the box's states, and any other value maps to the third; on commit the state maps back
 * to a Boolean or null. Editing and rendering both go through the private getComponent. It sets
 * the box's state, copies the colours that a plain text renderer or editor gives the same cell,
 * and picks either the look-and-feel focus border or an empty border.
 */
package merlin.gui;

import java.awt.Color;
import java.awt.Component;

import javax.swing.DefaultCellEditor;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

import thunderheadeng.gui.guiMultiStateCheckBox;

@SuppressWarnings("serial")
public class MultiStateBooleanTableCell extends DefaultCellEditor implements TableCellRenderer {

	private static final Border NO_FOCUS_BORDER = new EmptyBorder(1, 1, 1, 1);
	/**
	 * Editing and rendering use separate boxes. The renderer is reconfigured for every painted
	 * cell and would otherwise overwrite the state of the cell being edited. d_editor is assigned
	 * in the constructor.
	 */
	private final guiMultiStateCheckBox d_editor, d_renderer = new guiMultiStateCheckBox();
	private final DefaultTableCellRenderer d_defaultRend = new DefaultTableCellRenderer();
	private final DefaultCellEditor d_defaultEditor = new DefaultCellEditor(new JTextField());

	public MultiStateBooleanTableCell() {
		super(new guiMultiStateCheckBox());
		// The box handed to super is the one the DefaultCellEditor machinery listens to, so
		// d_editor must be that same instance for getCellEditorValue to read the edited state.
		d_editor = (guiMultiStateCheckBox) getComponent();
		d_editor.setHorizontalAlignment(SwingConstants.CENTER);
		d_editor.setBorderPainted(true);
		d_renderer.setHorizontalAlignment(SwingConstants.CENTER);
		d_renderer.setBorderPainted(true);
	}

	@Override
	public Object getCellEditorValue() {
		Boolean b;
		// State 2 and any unexpected state both yield null, so a cell that began with a
		// non-Boolean value commits null.
		switch (d_editor.getState()) {
		case 0 : b = Boolean.FALSE;
		break;
	case 1 : b = Boolean.TRUE;
		break;
	case 2 : b = null;
		break;
	default : b = null;
		break;
		}
		return b;
	}

	@Override
	public Component getTableCellEditorComponent(
			final JTable table, final Object value, final boolean isSelected, final int row, final int column) {
		final Component sampleComp = d_defaultEditor.getTableCellEditorComponent(
				table, value, isSelected, row, column);
		// Passes true for both selection and focus, so the editor always draws the focus highlight
		// border.
		return getComponent(d_editor, sampleComp, table, value, row, column, true, true);
	}

	@Override
	public Component getTableCellRendererComponent(
			final JTable table, final Object value, final boolean isSelected, final boolean hasFocus, 
			final int row, final int col) {
		final Component sampleComp = d_defaultRend.getTableCellRendererComponent(
				table, value, isSelected, hasFocus, row, col);
		return getComponent(d_renderer, sampleComp, table, value, row, col, isSelected, hasFocus);
	}

	private Component getComponent(
			final guiMultiStateCheckBox component, final Component defaultComp, final JTable table, final Object value, 
			final int row, final int column, final boolean isSelected, final boolean hasFocus) {
		// set rendering state based on value (0 = false, 1 = true, 2 = neither)
		if (value instanceof Boolean) {
			final Boolean bool = (Boolean) value;
			component.setState(bool.booleanValue() ? 1 : 0);
		} else {
			component.setState(2);
		}
		component.setModified(false);

		// set rendering colours based on selection
		final Color bgColor, fgColor;
		bgColor = defaultComp.getBackground();
		fgColor = defaultComp.getForeground();

		// set the rendering border to indicate edit capability
		final Border border;
		if (hasFocus) {
			border = UIManager.getBorder("Table.focusCellHighlightBorder");
		} else {
			border = NO_FOCUS_BORDER;
		}

		// update the rendering component
		component.setContentAreaFilled(false);
		component.setBorder(border);
		component.setBackground(bgColor);
		component.setForeground(fgColor);
		component.setText("");
		return component;
	}

}

/*
 * Shows one scenario for editing: its name read-only, an editable description and color, and a
 * read-only table of the object properties the scenario customizes. An option limits the table to
 * values that differ from the default scenario. init fills the fields and the table and records
 * the scenario so the checkbox can rebuild the table later. commit writes the description and
 * color back inside a write lock as one undoable step. Changes to the description and color notify
 * the inherited d_comm.
 */
package merlin.gui;

import java.awt.GridBagLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Objects;
import java.util.Set;
import java.util.logging.Logger;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.gui.table.guiTableEditor;
import thunderheadeng.gui.table.guiTableUtil;
import thunderheadeng.io.TeciLogging;
import thunderheadeng.util.MutableInt;

/**
 * Editor panel for Scenario
 */

public class ScenarioEditorPanel extends guiPanel implements IEditor<Scenario> {
	private static final long serialVersionUID = -3921857112384823448L;
	private static final Logger LOGGER = Logger.getLogger(ScenarioEditorPanel.class.getSimpleName());

	/**
	 * Read-only, and commit never writes the name back.
	 */
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final ColorButton d_colorBtn;

	/**
	 * Column indices shared by the table setup, the column sizing and the row writer in loadTable;
	 * the row arrays built in loadTable use the same order.
	 */
	private static final int COLUMN_TYPE = 0;
	private static final int COLUMN_OBJECT = 1;
	private static final int COLUMN_PROPERTY = 2;
	private static final int COLUMN_DEFAULT_VALUE = 3;
	private static final int COLUMN_VALUE = 4;

	private final guiTableEditor d_tableEditor;
	private final guiTable d_table;

	private final JCheckBox d_showOnlyNonDefaultsCb;

	/**
	 * The last non-null scenario passed to init; the checkbox listener reloads the table from it.
	 */
	private Scenario d_loadedObject;

	public ScenarioEditorPanel() {
	    setLayout(new GridBagLayout());
	    d_name = new guiTextField();
	    d_name.setEditable(false);
	    d_desc = new guiTextField();
		d_desc.getDocument().addDocumentListener(d_comm);
		
		d_colorBtn = new ColorButton(1);
	    d_colorBtn.addObserver(d_comm);
	    
	    String[] headers = {Intl.intl("Object Type"), Intl.intl("Object"), Intl.intl("Property"), Intl.intl("Default Value"), Intl.intl("Scenario Value")};
        Class<?>[] colClasses = {String.class, String.class, String.class, String.class, String.class};
		d_tableEditor = new guiTableEditor(guiTableUtil.fixedColumnTable(headers, colClasses, 23), 0);
		d_table = d_tableEditor.getTable();
		
        // Every column is read-only, so the table only displays the scenario's values.
        d_table.setColumnEditable(COLUMN_TYPE, false);
        d_table.setColumnEditable(COLUMN_OBJECT, false);
        d_table.setColumnEditable(COLUMN_PROPERTY, false);
        d_table.setColumnEditable(COLUMN_DEFAULT_VALUE, false);
        d_table.setColumnEditable(COLUMN_VALUE, false);

        d_table.getColumnModel().getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        d_table.getSelectionModel().setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // Plain text editors and default renderers for every column, so each cell shows its
        // formatted string.
        d_table.getColumnModel().getColumn(COLUMN_TYPE).setCellEditor( new DefaultCellEditor( new JTextField() ) );
        d_table.getColumnModel().getColumn(COLUMN_OBJECT).setCellEditor( new DefaultCellEditor( new JTextField() ) );
        d_table.getColumnModel().getColumn(COLUMN_PROPERTY).setCellEditor( new DefaultCellEditor( new JTextField() ) );
        d_table.getColumnModel().getColumn(COLUMN_DEFAULT_VALUE).setCellEditor( new DefaultCellEditor( new JTextField() ) );
        d_table.getColumnModel().getColumn(COLUMN_VALUE).setCellEditor( new DefaultCellEditor( new JTextField() ) );
        d_table.getColumnModel().getColumn(COLUMN_TYPE).setCellRenderer(new DefaultTableCellRenderer());
        d_table.getColumnModel().getColumn(COLUMN_OBJECT).setCellRenderer(new DefaultTableCellRenderer());
        d_table.getColumnModel().getColumn(COLUMN_PROPERTY).setCellRenderer(new DefaultTableCellRenderer());
        d_table.getColumnModel().getColumn(COLUMN_DEFAULT_VALUE).setCellRenderer(new DefaultTableCellRenderer());
        d_table.getColumnModel().getColumn(COLUMN_VALUE).setCellRenderer(new DefaultTableCellRenderer());
        // Auto size the table columns
        d_table.autoSizeColumns(300);
        
        d_table.addMouseListener(new MouseListener() {
			@Override
			public void mouseClicked(MouseEvent e) {
				
			}

			@Override
			public void mousePressed(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {	
			}

			@Override
			public void mouseEntered(MouseEvent e) {
			}

			@Override
			public void mouseExited(MouseEvent e) {
			}
        	
        });
        
        d_showOnlyNonDefaultsCb = new JCheckBox(Intl.intl("Show non-default values only"));
        
        // The modified flag is read before the reload and cleared again afterwards if it was
        // clear, so toggling the filter alone never leaves the panel marked as edited, while a
        // pending edit stays flagged.
        d_showOnlyNonDefaultsCb.addItemListener(e -> {
        	boolean modified = isModified();
        	loadTable(MerlinApp.getAppData(), d_loadedObject);
        	if(!modified)
        		setModified(false);
        });
        
        // Changing the state fires the listener once during construction; with no scenario loaded
        // yet, loadTable only clears the rows.
        d_showOnlyNonDefaultsCb.setSelected(true);
	    
		setLayout(new MigLayout("insets 0, gap 6, wrap 2", "[][grow]"));
		add(new guiLabel(Intl.intl("Name:")));
		add(d_name, "span, pushx, grow");
		add(new guiLabel(Intl.intl("Description:")));
		add(d_desc, "span, pushx, grow");
		add(new guiLabel(Scenario.PROP_COLOR.getDisplayName() + ":"));
		add(d_colorBtn, "grow 0");
		add(new TitleSeparator(Intl.intl("Customized Properties")), "span, grow");
		add(d_tableEditor, "span, grow, push, width 500:500:");
		add(d_showOnlyNonDefaultsCb, "span, grow");
	}

	@Override
	public void init(Scenario dataObj) {
		// A null scenario only disables the panel; the fields, the table and d_loadedObject keep
		// their previous contents.
		if (dataObj == null) {
			setEnabled(false);
		} else {
			setEnabled(true);
			MerlinData md = MerlinApp.getApp().getData();
			d_name.setText(dataObj.getProperty(NamedMerlinObj.NAME).toString());
			d_desc.setText(dataObj.getProperty(Scenario.DESCRIPTION).toString());
			d_colorBtn.setColor(dataObj.getSupportedValue(Scenario.PROP_COLOR));
			// The default scenario's color is shown here but its button is disabled.
			if(dataObj.isDefault())
				d_colorBtn.setEnabled(false);

			loadTable(md, dataObj);
			// setModified(false) comes last so that filling in the fields and the table does not
			// count as an edit.
			d_loadedObject = dataObj;
			setModified(false);
		}
	}

	/**
	 * Sizes the first three columns to their content: their max widths are lifted so
	 * autoSizeColumns can compute new preferred widths, then capped at those widths, which leaves
	 * any extra width to the default-value and value columns.
	 */
	private void updateColumnSizes() {
		int[] nonValCols = { COLUMN_TYPE, COLUMN_OBJECT, COLUMN_PROPERTY };
		// open up the max widths of the columns
		for (int i = 0; i < nonValCols.length; i++) {
			d_table.getColumnModel().getColumn(nonValCols[i]).setMaxWidth(Integer.MAX_VALUE);
		}
		// autosize the table
		d_table.autoSizeColumns(300);
		
		// lock in the max widths at the new pref widths
		for (int i = 0; i < nonValCols.length; i++) {
			TableColumn column = d_table.getColumnModel().getColumn(nonValCols[i]);
			column.setMaxWidth(column.getPreferredWidth());
		}
	}

	private void loadTable(MerlinData md, Scenario dataObj) {
		d_table.clearRows();

		// No rows are listed for a null scenario or for the default scenario.
		if (dataObj == null)
			return;

		if (dataObj.isDefault())
			return;

		Set<ICompElement> customObjs = dataObj.getCustomizedObjects();
		// The counter is mutable so the forEachOrdered lambda can advance it; rows are written
		// from 0 upward in sorted order.
		MutableInt mrow = new MutableInt(0);
		customObjs.stream()
	    	.flatMap( obj -> {
	    		// The type and name are computed once per object and shared by all of that
	    		// object's rows.
	    		String objType = EntryPointFactory.get(obj).getCategoryName(md, obj);
				String objName = MerlinUtil.getName(obj);
	    		return dataObj.streamCustomVals(obj)
	    			.filter(kvPair -> {									
						// With the filter off, every customized value is listed.
						if (!d_showOnlyNonDefaultsCb.isSelected())
							return true;
						
						IDisplayProp<?> prop = kvPair.v1;
						Object scenarioValue = kvPair.v2;
						Object defaultValue = md.scenarios.getDefaultScenarioValue(obj, prop).orElse(null);
	
						// deepEquals compares arrays by content, and a null default matches a null
						// scenario value; for example, a default of 5 with a scenario value of 5
						// hides the row, while a scenario value of 7 keeps it.
						return !Objects.deepEquals(defaultValue, scenarioValue);
					})
					.map(entry -> {
						// The default is looked up again here because the filter does not keep its
						// result; when there is no default, null is passed to formatValue.
						Object defVal = md.scenarios.getDefaultScenarioValue(obj, entry.v1).orElse(null);
						String defStr;
						try {
							defStr = ((IDisplayProp<Object>) entry.v1).formatValue(obj, defVal);
						} catch (Throwable t) {
							// A formatting failure trips the assertion when assertions are
							// enabled; otherwise it is logged and the cell shows the localized
							// "<undefined>" text.
							assert false;
							TeciLogging.log(LOGGER, t);
							defStr = Intl.intl("<undefined>");
						}
						// The row layout matches the column indices: type, object, property,
						// default value, scenario value.
						return new String[] { objType, objName,
							entry.v1.getDisplayName(),
							defStr,
							((IDisplayProp<Object>) entry.v1).formatValue(obj, entry.v2)};
					});
	    	}).sorted((v1, v2) -> {
				// Rows are ordered by object type, then object name, then property name, each by
				// String.compareTo, so the ordering is case-sensitive.
				int typeCompare = v1[0].compareTo(v2[0]);
				if(typeCompare != 0)
					return typeCompare;
				int objectCompare = v1[1].compareTo(v2[1]);
				if(objectCompare != 0)
					return objectCompare;
				int propertyCompare = v1[2].compareTo(v2[2]);
				return propertyCompare;
			})
			.forEachOrdered( v -> {
				int row = mrow.val;
				d_table.getModel().setValueAt(v[0], row, COLUMN_TYPE);
				d_table.getModel().setValueAt(v[1], row, COLUMN_OBJECT);
				d_table.getModel().setValueAt(v[2], row, COLUMN_PROPERTY);
				d_table.getModel().setValueAt(v[3], row, COLUMN_DEFAULT_VALUE);
				d_table.getModel().setValueAt(v[4], row, COLUMN_VALUE);
				mrow.val++;
			});
		// Widths are recomputed after every reload so the first three columns fit the new
		// contents.
		updateColumnSizes();
    }

	@Override
	public Scenario commit(Scenario dataObj) {
		// Nothing is written for a null scenario, but the panel is still marked unmodified.
		if (dataObj != null) {
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					// try-with-resources releases the write lock when the block exits, whether or
					// not a setter throws.
					try (MerlinData.WriteLock lock = md.lockWrite();) {
						Undo.begin(Intl.intl("Edit Scenario"));
						// Each undo entry is recorded before its property is set, so undo restores
						// the value the scenario had before this commit.
						Undo.insertUndoEntry_propRestore(md, Collections.singleton(dataObj), Scenario.DESCRIPTION);
						dataObj.setProperty(Scenario.DESCRIPTION, d_desc.getText());
						Undo.insertUndoEntry_propRestore(md, Collections.singleton(dataObj), Scenario.PROP_COLOR);
						dataObj.setProperty(Scenario.PROP_COLOR, d_colorBtn.getColor());
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			// The edit is passed to UIHook as an operation rather than applied to the data
			// directly.
			UIHook.run(this, "ScenarioEditorPanel.commit", op, 0);
		}
		// Returns the same scenario that was passed in.
		setModified(false);
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
}

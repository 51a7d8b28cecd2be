/*
 * Shows a checklist dialog in which the user ticks objects of type T, each row holding a
 * three-state checkbox (selected, semi-selected or not) and the object's text from the subclass's
 * format(). setAvailObjs stores the full list, and updateTable narrows it by the search field and
 * the "display only selected" box. It then passes that subset, with the selection sets, to
 * ObjTableModel, after which handleTableChanged refreshes the count label, the "Displaying x/y"
 * link, the Clear button and the header checkbox. The selection lives in the model and outlives
 * filtering, so hidden rows can stay selected, which validateData warns about.
 */
package merlin.gui;

import static java.awt.Font.BOLD;
import static java.awt.event.ItemEvent.SELECTED;
import static java.util.Collections.emptyList;
import static java.util.Collections.emptySet;
import static merlin.Intl.intl;
import static thunderheadeng.util.Filters.accept;
import static thunderheadeng.util.Predicates.alwaysTrue;
import static thunderheadeng.util.Predicates.and;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.HTMLLabel;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.SearchField;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.table.guiTable;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.theUtil;

public abstract class ABooleanListDlg<T> extends guiDialog
{
	/**
	 * Option bits are OR-ed into the options argument; for example OPT_ALLOW_ANY |
	 * OPT_REQUIRE_NONEMPTY is 0x0C. This one adds the "Show group labels" box to the layout.
	 */
	public static final int OPT_SHOW_GROUPS = 0x01;
	/**
	 * Makes the group-labels box start checked, which also gives the scroll pane its larger
	 * preferred size.
	 */
	public static final int OPT_SHOW_GROUPS_BY_DEFAULT = 0x02;
	/**
	 * Shows the Any/Choose radio buttons; with Any picked, the getters return an empty set.
	 */
	public static final int OPT_ALLOW_ANY = 0x04;
	/**
	 * Makes validateData reject an empty selection.
	 */
	public static final int OPT_REQUIRE_NONEMPTY = 0x08;

	private static final long serialVersionUID = 1L;

	private final SearchField<T> d_filter;
	private final guiRadioButton d_anyBtn;
	private final guiRadioButton d_chooseBtn;
	private final guiTable d_table;
	private final CheckboxTableCellRenderer d_enabledHeaderRenderer;
	private final MultiStateBooleanTableCell d_enabledCell;
	private final JButton d_clearSelBtn;
	private final guiLabel d_countLbl;
	/**
	 * One-permit semaphore used only through tryAcquire, as a non-blocking guard: while the header
	 * action holds it, handleTableChanged skips syncing the header checkbox.
	 */
	private final Semaphore d_lock;
	private final guiCheckBox d_showOnlySelected;
	private final guiCheckBox d_showPathBox;
	private final HTMLBtn d_showingCountLbl;
	private int d_options;
	/**
	 * Full unfiltered list; the model holds only the shown subset, and comparing the two sizes
	 * tells whether rows are hidden.
	 */
	private List<T> d_availObjs = emptyList();

	protected ABooleanListDlg(Window parent, String title, String tableHeader, String label, int options, boolean showSelDef)
	{
		this(parent, title, tableHeader, label, options,  showSelDef, null);
	}

	protected ABooleanListDlg(Window parent, String title, String tableHeader, String label, int options, boolean showSelDef, TableCellRenderer baseCellRenderer)
	{
		super(parent, title, 9);
		d_options = options;
		// The search field matches against the whole list through the same format() text that the
		// rows display.
		d_filter = new SearchField<T>(() -> d_availObjs.stream(), obj -> format(obj));
		d_anyBtn = new guiRadioButton(intl("Any"));
		d_chooseBtn = new guiRadioButton(intl("Choose"));
		d_showOnlySelected = new guiCheckBox(intl("Display only selected rows"));
		d_showOnlySelected.setToolTipText(intl("If checked, only selected rows are displayed in the list. Uncheck to display all available rows."));
		d_showingCountLbl = new HTMLBtn("");
		// Clicking the "Displaying x/y" link clears the search and the show-only-selected box, so
		// every row is listed again.
		d_showingCountLbl.addActionListener(e -> {
			d_filter.clear();
			d_showOnlySelected.setSelected(false);
			updateTable();
		});
		d_clearSelBtn = new JButton(intl("Clear"));
		d_clearSelBtn.setToolTipText(intl("Clears the entire selection, including hidden rows."));
		// Replaces the selection across all rows, hidden ones included; semi-selected entries
		// stay, since setSelObjs only drops from that set the objects that become selected.
		d_clearSelBtn.addActionListener(e -> getModel().setSelObjs(emptySet()));
		if(showSelDef)
			d_showOnlySelected.setSelected(true);
		// Turning the box on while a search is active clears the search; only the other branch
		// calls updateTable directly.
		d_showOnlySelected.addActionListener(e -> {
			if(d_showOnlySelected.isSelected() && !d_filter.isEmpty())
				d_filter.clear();
			else updateTable();
		});
		d_filter.addObserver((fld, evt) -> {
			// A "show all matches" request unticks show-only-selected so it cannot hide any of the
			// matches.
			if(evt == SearchField.SHOW_ALL_MATCHES)
				d_showOnlySelected.setSelected(false);
			updateTable();
		}, false);
		d_showPathBox = new guiCheckBox(intl("Show group labels"), (d_options & OPT_SHOW_GROUPS_BY_DEFAULT) != 0);
		d_showPathBox.setToolTipText(intl("If checked, group labels are shown with the names of the objects."));
		d_lock = new Semaphore(1);
		d_countLbl = new guiLabel("test");
		d_countLbl.setFont(d_countLbl.getFont().deriveFont(BOLD));
		guiButtonGroup btnGroup = new guiButtonGroup(new AbstractButton[] {d_anyBtn, d_chooseBtn});
		// Without OPT_ALLOW_ANY the radio buttons are hidden and Choose is forced on, because the
		// getters return null when neither is selected.
		if((d_options & OPT_ALLOW_ANY) == 0)
		{
			d_anyBtn.setVisible(false);
			d_chooseBtn.setVisible(false);
			d_chooseBtn.setSelected(true);
		}
		else
		{
			d_anyBtn.setVisible(true);
			d_chooseBtn.setVisible(true);
			d_chooseBtn.setSelected(false);
		}

		// create object table
		ObjTableModel<T> tm = new ObjTableModel<T>();
		d_table = new guiTable(tm, 0);
		d_table.setRowSelectionAllowed(true);
		d_table.setColumnSelectionAllowed(false);
		d_table.setShowVerticalLines(false);

		d_enabledHeaderRenderer = new CheckboxTableCellRenderer();
		d_enabledCell = new MultiStateBooleanTableCell();

		// set up enable column
		TableColumn enabledCol = d_table.getColumnModel().getColumn(0);
		// The header value is a Boolean, so the checkbox header renderer can draw a select-all
		// box.
		enabledCol.setHeaderValue(false);
		enabledCol.setHeaderRenderer(d_enabledHeaderRenderer);
		enabledCol.setCellRenderer(d_enabledCell);
		enabledCol.setCellEditor(d_enabledCell);

		// set up object column
		TableColumn objCol = d_table.getColumnModel().getColumn(1);
		objCol.setHeaderValue(tableHeader);

		// clicking an object's name toggles its selection
		MouseAdapter selColList = new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				if(SwingUtilities.isLeftMouseButton(e))
				{
					int col = d_table.columnAtPoint(e.getPoint());
					if(col == 1)
					{
						int row = d_table.rowAtPoint(e.getPoint());
						Boolean val = (Boolean)d_table.getValueAt(row, 0);
						// Toggles the row: TRUE becomes false, FALSE becomes true, and a
						// semi-selected row (null) becomes true.
						val = val != null ? val.booleanValue() == false : true;
						d_table.setValueAt(val, row, 0);
					}
				}
			}
		};
		d_table.addMouseListener(selColList);

		// display objects via format() unless a renderer was given
		TableCellRenderer objCellRend = baseCellRenderer != null ?
			baseCellRenderer :
			new DefaultTableCellRenderer()
			{
				private static final long serialVersionUID = 1L;
				@SuppressWarnings("unchecked")
				@Override
				public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
					boolean hasFocus, int row, int column)
				{
					Component comp = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row,
						column);
					// Casts the cell value to T and replaces the default text with format(), so
					// the text shown matches the text the search uses.
					setText(format((T)value));
					return comp;
				}
			};
		objCol.setCellRenderer(objCellRend);

		// set up enable header renderer listener
		d_enabledHeaderRenderer.addActionListener(e -> {
			// ignore re-entrant calls while the selection is being changed
			if(!d_lock.tryAcquire())
				return;
			// remove all model listeners (to avoid lots of updates)
			IListenerStripper listeners = stripModelListeners(d_table);
			// select or deselect all displayed rows
			java.util.Set<T> allSel = new LinkedIdentityHashSet<T>(getModel().getSelObjs());
			List<T> shownObjs = getModel().getAvailObjs();
			// Only shown rows are affected. For example, with A and B shown and hidden C selected,
			// checking gives {C, A, B} and unchecking leaves {C}.
			if(d_enabledHeaderRenderer.isSelected())
				allSel.addAll(shownObjs);
			else allSel.removeAll(shownObjs);
			getModel().setSelObjs(allSel);
			// release the lock and restore the listeners
			d_lock.release();
			listeners.restore();
			// what to do if table changed
			handleTableChanged();
		});

		// refresh counts and header state when the model is updated
		d_table.getModel().addTableModelListener(e -> handleTableChanged());

		d_showPathBox.addItemListener(e -> {
			// With no search active a repaint redraws the labels; otherwise the table is
			// refiltered, since the matching text comes from format(), which subclasses may vary
			// through isShowPath().
			if(d_filter.isEmpty())
				d_table.repaint();
			else updateTable();
		});

		// enable & disable table according to if "choose" is selected
		LinkStatus.link(d_chooseBtn, new Component[] {d_table, d_countLbl, d_showPathBox, d_showOnlySelected, d_filter, d_showingCountLbl});

		// Changing the radio choice refreshes the Clear button, whose enabled state depends on
		// Choose being selected.
		ItemListener btnListener = e -> {
			if(e.getStateChange() == SELECTED)
				handleTableChanged();
		};
		btnGroup.stream().forEach(btn -> btn.addItemListener(btnListener));

		// create scrollpane for object list
		JScrollPane sp = new JScrollPane(d_table);
		if(d_showPathBox.isSelected())
			sp.setPreferredSize(new Dimension(300, 150));
		else sp.setPreferredSize(new Dimension(200, 120));

		// add GUI elements
		GridBagHelper gb = new GridBagHelper(getDialogPane());
		if(label != null)
		{
			HTMLLabel lbl = new HTMLLabel(label, 200);
			lbl.setMinimumSize(new Dimension(1, lbl.getPreferredSize().height));
			lbl.setPreferredWidth(1);
			lbl.setWrapEnabled(true);
			lbl.setOpenLinksAsWebpages(false);
			gb.addFilledRow(lbl);
		}
		if((d_options & OPT_ALLOW_ANY) == OPT_ALLOW_ANY)
		{
			gb.addRow(d_anyBtn);
			gb.addRow(d_chooseBtn);
			// Indents the rows that follow so the filter and table sit under the Choose button.
			gb.indent();
		}
		gb.addFilledRow(d_filter);
		gb.addRow(sp, new double[] {1.0, 1.0});
		guiPanel gbpnl = new guiPanel();
		GridBagHelper gbcount = new GridBagHelper(gbpnl);
		gbcount.addRow(d_countLbl, d_clearSelBtn);
		gb.addRow(gbpnl, GridBagHelper.Anchor.CENTER, 0);
		gb.addFilledRow(d_showingCountLbl);
		gb.addRow(d_showOnlySelected);
		if((d_options & OPT_SHOW_GROUPS) != 0)
			gb.addRow(d_showPathBox);
		enabledCol.sizeWidthToFit();
		setResizable(true);
	}

	/**
	 * Called after every model change. It counts all selected objects, hidden ones included, and
	 * shows the "Displaying" link only when rows are filtered out, e.g. "Displaying 3/10 rows".
	 */
	private void handleTableChanged()
	{
		int count = getModel().getEnabledCount();
		String text = count == 1 ? intl("1 row selected") : String.format(intl("%d rows selected"), count);
		d_countLbl.setText(text);
		if(getModel().getAvailObjs().size() < d_availObjs.size())
		{
			d_showingCountLbl.setText(String.format(intl("Displaying %1$d/%2$d rows"), getModel().getAvailObjs().size(),
				d_availObjs.size()));
			d_showingCountLbl.setVisible(true);
			d_showingCountLbl.setToolTipText(intl("Click to display all rows"));
		}
		else d_showingCountLbl.setVisible(false);
		d_clearSelBtn.setEnabled(d_chooseBtn.isSelected() && !getModel().getSelObjs().isEmpty());
		// Skipped while the header action holds the lock, so that action is not overwritten
		// mid-change by its own header state.
		if(!d_lock.tryAcquire())
			return;
		// False for an empty list, so the header box is unchecked when no rows are shown.
		boolean allEnabled = getModel().areAllEnabled();
		d_enabledHeaderRenderer.setSelected(allEnabled);
		d_table.getTableHeader().repaint();
		d_table.repaint();
		d_lock.release();
	}

	// the dialog itself should implement displays for all objects
	public abstract String format(T obj);

	/**
	 * Lets subclasses decide in format() whether to include group labels.
	 */
	protected boolean isShowPath()
	{
		return d_showPathBox.isSelected();
	}

	/*
	 * temporarily removes all table model listeners; restore() on the result adds them back
	 */
	private IListenerStripper stripModelListeners(JTable table)
	{
		ObjTableModel<T> model = getModel();
		return guiUtil.stripListeners(model::addTableModelListener, model::getTableModelListeners, model::removeTableModelListener);
	}

	/**
	 * Swaps the full list while keeping the model's current selection, then refilters.
	 */
	public void setAvailObjs(List<T> availObjs)
	{
		d_availObjs = availObjs;
		updateTable();
	}
	
	public void setObjectSelectionState(Set<T> selObjs)
	{
		setObjectSelectionState(selObjs, emptySet());
	}

	/**
	 * A null selObjs clears both radio buttons, so the getters then return null; an empty set
	 * picks Any when it is allowed; anything else picks Choose.
	 */
	public void setObjectSelectionState(Set<T> selObjs, Set<T> semiSelObjs)
	{
		updateTable(selObjs, semiSelObjs);
		boolean anyAllowed = (d_options & OPT_ALLOW_ANY) != 0;
		if(selObjs == null)
		{
			d_anyBtn.setSelected(false);
			d_chooseBtn.setSelected(false);
		}
		else if(selObjs.isEmpty() && anyAllowed)
			d_anyBtn.setSelected(true);
		else d_chooseBtn.setSelected(true);
	}
	
	private void updateTable()
	{
		Set<T> selObjs = getModel().getSelObjs();
		Set<T> semiSelObjs = getModel().getSemiSelObjs();
		updateTable(selObjs, semiSelObjs);
	}
	
	private void updateTable(Set<T> selObjs, Set<T> semiSelObjs)
	{
		// Show-only-selected applies only when a selection set exists. For example, with selected
		// {A}, semi-selected {B} and search "x", only A and B rows whose text matches "x" are
		// listed.
		Predicate<T> filter = d_showOnlySelected.isSelected() && selObjs != null ? 
			accept(selObjs).or(accept(semiSelObjs)) : 
			alwaysTrue();
		filter = and(filter, d_filter.getFilter());
		Collection<T> availObjs = theUtil.filter(d_availObjs, filter);
		ObjTableModel<T> model = getModel();
		// Null sets become empty sets before reaching the model.
		model.setAvailObjs(new ArrayList<T>(availObjs),
			selObjs != null ? selObjs : emptySet(), semiSelObjs != null ? semiSelObjs : emptySet());
		handleTableChanged();
	}
	
	@SuppressWarnings("unchecked")
	public <T2> Set<T2> getSelectedObjs(Class<T2> clazz)
	{
		if(d_anyBtn.isSelected())
			return Collections.EMPTY_SET;
		else if(d_chooseBtn.isSelected())
			return new LinkedIdentityHashSet<T2>(theUtil.filter(getModel().getSelObjs(), clazz));
		else return null;
	}
	
	@SuppressWarnings("unchecked")
	public <T2> Set<T2> getSemiSelectedObjs(Class<T2> clazz)
	{
		if(d_anyBtn.isSelected())
			return Collections.EMPTY_SET;
		else if(d_chooseBtn.isSelected())
			return new LinkedIdentityHashSet<T2>(theUtil.filter(getModel().getSemiSelObjs(), clazz));
		else return null;
	}
	
	@Override
	public boolean validateData(boolean showWarn, boolean allowModify)
	{
		if(!super.validateData(showWarn, allowModify))
			return false;
		if((d_options & OPT_REQUIRE_NONEMPTY) != 0 && getModel().getSelObjs().isEmpty())
		{
			if(showWarn)
				JOptionPane.showMessageDialog(this, intl("At least one object must be selected."), intl("Invalid Selection"), JOptionPane.ERROR_MESSAGE);
			return false;
		}
		if(showWarn && d_chooseBtn.isSelected() && getModel().getAvailObjs().size() != d_availObjs.size())
		 {
			Set<T> listedObjs = new IdentityHashSet<T>(getModel().getAvailObjs());
			if(getModel().getSelObjs().stream().anyMatch(o -> !listedObjs.contains(o)))
			{
				int option =JOptionPane.showConfirmDialog(this, intl("Some selected rows are not displayed in the list. Do you want to continue anyway?\nClick No to cancel and see the entire selection for review."), intl("Hidden Selected Rows"), JOptionPane.YES_NO_CANCEL_OPTION); 
				 // No returns false and, if allowed, clears the search and shows only selected
				 // rows so the whole selection can be reviewed; Yes continues; Cancel or closing
				 // the prompt returns false.
				 if(option == JOptionPane.NO_OPTION)
				 {
					if(allowModify)
					{
						d_filter.clear();
						d_showOnlySelected.setSelected(true);
						updateTable();
					}
					return false;
				 }
				 else if(option != JOptionPane.YES_OPTION)
					 return false;
				// else click "yes" so continue
			}
		}
		return true;
	}
	
	@SuppressWarnings("unchecked")
	private ObjTableModel<T> getModel()
	{
		return (ObjTableModel<T>)d_table.getModel();
	}
	
	/**
	 * Maps each displayed row index to an object and keeps the selected and semi-selected sets,
	 * which may also hold objects that are not displayed.
	 */
	private static class ObjTableModel<T> extends AbstractTableModel {
		private static final long serialVersionUID = 1L;
		private List<T> d_availObjs;
		private Set<T> d_selObjs;
		private Set<T> d_semiSelObjs;

		public ObjTableModel()
		{
			this(emptyList(), emptySet(), emptySet());
		}

		public ObjTableModel(List<T> availObjs, Collection<T> initSelObjs, Collection<T> semiSelObjs)
		{
			d_availObjs = availObjs;
			d_selObjs = new LinkedIdentityHashSet<T>(initSelObjs);
			d_semiSelObjs = new LinkedIdentityHashSet<T>(semiSelObjs);
		}

		@Override
		public Class<?> getColumnClass(int columnIndex)
		{
			switch(columnIndex)
			{
				case 0:
					return Boolean.class;
				case 1:
					return Object.class;
				default:
					return super.getColumnClass(columnIndex);
			}
		}

		public void setAvailObjs(List<T> objs, Collection<T> selObjs, Collection<T> semiSelObjs)
		{
			d_availObjs = objs;
			// Copies each set into a new one unless the very same set object is passed in.
			if(selObjs != d_selObjs)
				d_selObjs = new LinkedIdentityHashSet<T>(selObjs);
			if(semiSelObjs != d_semiSelObjs)
				d_semiSelObjs = new LinkedIdentityHashSet<T>(semiSelObjs);
			fireTableDataChanged();
		}

		public List<T> getAvailObjs()
		{
			return Collections.unmodifiableList(d_availObjs);
		}

		public Set<T> getSelObjs()
		{
			return Collections.unmodifiableSet(d_selObjs);
		}

		public Set<T> getSemiSelObjs()
		{
			return Collections.unmodifiableSet(d_semiSelObjs);
		}

		public void setSelObjs(Collection<T> selObjs)
		{
			d_selObjs = new LinkedIdentityHashSet<T>(selObjs);
			d_semiSelObjs = new LinkedIdentityHashSet<T>(d_semiSelObjs);
			d_semiSelObjs.removeAll(d_selObjs);
			if(!d_availObjs.isEmpty())
				fireTableRowsUpdated(0, d_availObjs.size() - 1);
		}

		public void setSemiSelObjs(Collection<T> semiSelObjs)
		{
			d_semiSelObjs = new LinkedIdentityHashSet<T>(semiSelObjs);
			d_selObjs = new LinkedIdentityHashSet<T>(d_selObjs);
			d_selObjs.removeAll(d_semiSelObjs);
			if(!d_availObjs.isEmpty())
				fireTableRowsUpdated(0, d_availObjs.size() - 1);
		}

		@Override
		public boolean isCellEditable(int row, int column)
		{
			return column == 0;
		}

		@Override
		public int getRowCount()
		{
			return d_availObjs.size();
		}

		@Override
		public int getColumnCount()
		{
			return 2;
		}

		@Override
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			Object o;
			switch(columnIndex)
			{
				case 0:
					// TRUE if selected, null if semi-selected, FALSE otherwise; selected wins if
					// an object is in both sets.
					o = d_selObjs.contains(d_availObjs.get(rowIndex)) ?
						Boolean.TRUE :
						d_semiSelObjs.contains(d_availObjs.get(rowIndex)) ? null : Boolean.FALSE;
					break;
				case 1:
					o =d_availObjs.get(rowIndex);
					break;
				default:
					o = null;
			}
			return o;
		}

		@Override
		public void setValueAt(Object aValue, int rowIndex, int columnIndex)
		{
			switch(columnIndex)
			{
				case 0:
					Boolean bval = (Boolean)aValue;
					// True selects the object and clears any semi state; false or null removes it
					// from both sets, so editing can never set a row back to semi-selected.
					if(bval != null && bval)
					{
						d_selObjs.add(d_availObjs.get(rowIndex));
						d_semiSelObjs.remove(d_availObjs.get(rowIndex));
					}
					else
					{
						d_selObjs.remove(d_availObjs.get(rowIndex));
						d_semiSelObjs.remove(d_availObjs.get(rowIndex));
					}
					this.fireTableCellUpdated(rowIndex, columnIndex);
					break;
				default:
					assert false;
					break;
			}
		}

		public boolean areAllEnabled()
		{
			// Checks only the displayed rows; selected objects hidden by filtering do not affect
			// the result.
			return !d_availObjs.isEmpty() && d_availObjs.stream().allMatch(o -> d_selObjs.contains(o));
		}

		public int getEnabledCount()
		{
			// Counts every selected object, not just the displayed ones.
			return d_selObjs.size();
		}
	}
}

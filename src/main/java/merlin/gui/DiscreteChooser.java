package merlin.gui;

import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.theUtil;

/**
 * A {@link guiPanel} which consists of a clickable editor that opens a dialog with options to select
 * any of the existing {@link IMerlinObj} and assign them to itself.
 * @param <T> the object type
 */
public class DiscreteChooser<T extends IMerlinObj> extends guiPanel implements Modifiable, IEventObserver
{
	private static final long serialVersionUID = -6497902746136640855L;
	private boolean d_modified = false;
	private final List<Runnable> d_commitActions;

	private final MerlinData d_data;
	private final String d_desc;
	private final JEditorPane d_editor;
	private List<T> d_availObjs;
	private PropValue<T> d_obj;
	private Class<T> d_clazz;
	private Predicate<? super T> d_filter;


	/**
	 * @wbp.parser.constructor
	 * @param md the data tree
	 * @param clazz the type of objects to choose from
	 * @param availFilter what can be chosen (null for all)
	 */
	public DiscreteChooser(MerlinData md, String desc, Class<T> clazz, Predicate<? super T> availFilter)
	{
		d_data = md;
		d_commitActions = new ArrayList<Runnable>();
		d_desc = desc;
		d_clazz = clazz;
		d_obj = PropValue.of(null);
		// A null filter means every object of the class is accepted.
		d_filter = availFilter == null ? Filters.acceptAll(clazz) : availFilter;

		//clicking the link opens the picker dialog
		d_editor = guiUtil.getHtmlLabel("", (e) ->
		{
			edit();
		});

		GridBagHelper gb = new GridBagHelper(this);
		gb.addRow(d_editor, 1.0);
		gb.finalizeRows();

		//observe data changes so the available objects stay current
		d_data.getEvents().addObserver(this);
		// Runs last so the available list and label reflect the data as it stands when the panel
		// is built.
		updateAvailable();
	}

	protected void edit()
	{
		Window parent = guiUtil.getWindow(this);
		DiscreteObjDlg<T> dlg = new DiscreteObjDlg<>(parent, d_desc, d_data);
		// A mixed value opens the dialog with nothing preselected.
		dlg.setObjs(d_availObjs, d_obj.isUniform() ? d_obj.get() : null);
		// Any result other than 1 leaves the value and modified flag unchanged.
		if (dlg.doModal() != 1) return;
		// setObj clears d_modified, so the flag is set true after it, then the commit actions run
		// and the change is reported.
		setObj(PropValue.of(dlg.getObj()));
		//Trigger any listeners
		d_modified = true;
		d_commitActions.forEach((a) -> a.run());
		getComm().touch(this);
	}

	/**
	 * When this is modified, notify parent that its value needs committing
	 */
	@Override
	public void setModified(boolean modified)
	{
		d_modified = modified;
		super.setModified(modified);
	}

	@Override
	public boolean isModified()
	{
		return d_modified;
	}

	protected List<T> getAllAvailableObjs()
	{
		List<T> items = new ArrayList<>();
		// Only Composite children of the data tree are searched; each is flattened to objects of
		// d_clazz and filtered.
		for (IMerlinObj member : d_data.getChildren())
			if (member instanceof Composite)
				items.addAll(theUtil.filter(((Composite) member).flatten(d_clazz), d_filter));
		// Sorted by name ignoring case, so the dialog lists "lobby" and "Lobby" side by side.
		Collections.sort(items, (o1,o2) -> MerlinUtil.getName(o1).compareToIgnoreCase(MerlinUtil.getName(o2)));
		return items;
	}

	public void setObj(PropValue<T> obj)
	{
		d_obj = obj;
		updateDesc();
		// Setting a value from outside counts as loaded, not edited.
		d_modified = false;
	}

	public T getObj()
	{
		return d_obj.get();
	}

	private static class DiscreteObjDlg<T extends IMerlinObj> extends guiDialog
	{
		private static final long serialVersionUID = -1877884478905442942L;
		private final DefaultListModel<T> model = new DefaultListModel<>();
		private JList<T> list = new JList<>(model);

		public DiscreteObjDlg(Window parent, String desc, MerlinData md)
		{
			super(parent, desc, 9);

			// TODO: add a search bar first?
			list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
			list.setLayoutOrientation(JList.VERTICAL);
			//TODO: this is needed for objects such as rooms when they're partly hand drawn
			list.setCellRenderer(new DefaultListCellRenderer() 
			{
				private static final long serialVersionUID = 2263241758189661454L;
				@Override 
				public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
				{
					super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
					if (value != null)
						guiUtil.decorateCellRenderer(md, list::repaint, value, this, isSelected, cellHasFocus, true, true);
					return this;
				}
			});
			JScrollPane listScroller = new JScrollPane(list);

			//make just the list the part expands, rather than filling & scaling everything
			GridBagHelper gb = new GridBagHelper(getDialogPane());
			gb.addRow(listScroller, new double[]{1.0, 1.0});
			setResizable(true);
		}

		public T getObj() {
			// Returns null if the user confirms with nothing selected, which clears the chooser's
			// value.
			T selection = list.getSelectedValue();
			return selection;
		}

		/**
		 * The model only grows here, so each dialog instance should be filled once; the last
		 * matching object ends up selected.
		 */
		public void setObjs(List<T> availObjs, T selectedObject)
		{
			for (int i = 0; i < availObjs.size(); i++)
			{
				T obj = availObjs.get(i);
				boolean selected = obj.equals(selectedObject);
				model.addElement(obj);
				if (selected) {
					list.setSelectedIndex(i);
				} 
			}
		}
	}

	public void addCommitAction(Runnable action)
	{	
		d_commitActions.add(action);
	}

	/**
	 * Lists all the available items that can be selected, and removes the current object if it's no longer valid
	 */
	protected void updateAvailable()
	{
		d_availObjs = getAllAvailableObjs();
		// Object is no longer in the candidate list - clear it
		// TODO: add <hidden> to the list of choices?
		if (d_obj != null && d_obj.isUniform() && d_obj.get() != null &&
				d_availObjs != null && !d_availObjs.contains(d_obj.get()))
			d_obj = PropValue.of(null);
		updateDesc();
	}

	@Override
	public void update(Events events)
	{
		// Only events touching the chosen class rebuild the list, avoiding a full rescan on
		// unrelated changes.
		if (events.isAffected(d_clazz))
			updateAvailable();
	}

	protected void updateDesc()
	{
		//TODO: make sure this works with natural sorting where possible
		String desc = null;
		if (!d_obj.isUniform())
			desc = Intl.intl("[mixed]");
		else if (d_obj.get() == null)
			desc = Intl.intl("[none]");
		else
			desc = MerlinUtil.getName(d_obj.get());
		FontMetrics fm = d_editor.getFontMetrics(d_editor.getFont());
		// The label is shortened to fit 100 pixels of the editor's font; when text is cut, the
		// full name is kept as the tooltip.
		String displayDesc =  thunderheadeng.gui.guiUtil.shorten(desc, 100, fm);
		boolean isShortened = !displayDesc.equals(desc);
		//TODO: if there are no things to select, cannot edit.
		//should want a different label
		if (!d_availObjs.isEmpty())
			displayDesc = "<html><a href=\"blank\">" + displayDesc + "</a></html>";
		d_editor.setText(displayDesc);

		if (isShortened)
			d_editor.setToolTipText(desc);
		else d_editor.setToolTipText(null);
	}
}

/*
 * Edits one assisted evacuation team: a read-only name, an editable description, a choice between
 * distance-based and listed client priority, and tabs that list the team's assistants and clients.
 * init derives the clients from agents whose behavior holds a WaitForAssistance step whose team
 * filter accepts the team. It derives the assistants from agents whose behavior holds an
 * AssistOccupants step whose TEAM is that same team object. commit writes only the description and
 * the client order back, inside a write lock and an undo entry. Each list is a guiListEditor over
 * a FilteredListModel, which keeps every loaded element but shows only those passing its filter.
 * The inner commands and the add dialog share the outer d_isModified flag and the outer list
 * editors.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.WaitForAssistance;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;

import thunderheadeng.gui.AbstractCommand;
import thunderheadeng.gui.CmdButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

public class AssistedEvacTeamsPanel extends guiPanel implements IEditor<AssistedEvacTeam> {
	private static final long serialVersionUID = 2301484831104927628L;
	/**
	 * Owner window for AddOccDlg, which the Add command opens.
	 */
	private final JFrame d_owner;
	private final guiTextField d_name;
	private final guiTextField d_desc;
	private final MerlinData d_md;
	private final guiComboBox<Priority> d_cbOccsOrder;
	private final guiListEditor d_agentOrderList;
	private final guiListEditor d_allAgentsList;
	private final guiListEditor d_assistants;
	private final guiListEditor d_clients;
	/**
	 * Set only by init with a non-null team, and read by the Add command when it builds its
	 * dialog.
	 */
	private AssistedEvacTeam d_dataObj;
	
	/**
	 * Each constant's localized name is both its combo text and its CardLayout card key, so the
	 * two names must differ.
	 */
	private static enum Priority {
		LIST(Intl.intl("Specified in the list below"), "<html>"+Intl.intl("Listed clients are assisted in the listed order.<br>Unlisted clients are assisted afterward based on distance.")),
		DISTANCE(Intl.intl("Distance to assistants"), Intl.intl("Clients closest to assistants are assisted first."));
		public final String name;
		public final String tt;
		Priority(String name, String tt) {
			this.name = name;
			this.tt = tt;
		}
	}

	/**
	 * Tracks combo and list edits, while description typing goes to the inherited listener;
	 * isModified reports either one.
	 */
	private boolean d_isModified = false;
	
	public AssistedEvacTeamsPanel(JFrame owner, ILabelGenerator labels) {
		this.setLayout(new GridBagLayout());
		this.d_md = MerlinApp.getApp().getData();
		this.d_owner = owner;
		this.d_name = new guiTextField();
		// The name is shown only: commit never writes PROP_NAME back.
		this.d_name.setEditable(false);
		this.d_desc = new guiTextField();
		this.d_desc.getDocument().addDocumentListener(this.d_comm);
		
		WrappedComp<guiLabel> nameLbl = labels.lbl(AssistedEvacTeam.PROP_NAME);
		WrappedComp<guiLabel> descLbl = labels.lbl(AssistedEvacTeam.PROP_DESC);
		WrappedComp<guiLabel> nonListPriorityLbl = labels.lbl(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
		WrappedComp<guiLabel> priorityLbl = labels.lbl(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, Intl.intl("Client Priority"), "");
		WrappedComp<guiLabel> allAgentsLbl = labels.lbl(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, Intl.intl("Select occupants to be added"), "");
		WrappedComp<guiLabel> clientsLbl = labels.lbl(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, Intl.intl("Occupants requesting assistance from this team"), "");
		WrappedComp<guiLabel> assistentsLbl = labels.lbl(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, Intl.intl("Occupants assisting this team"), "");
		
		// The flags are (upDown, addRemove, filterCheckBox). The order list gets move and
		// add/remove buttons. The all-agents list gets only the filter checkbox and is shown
		// inside AddOccDlg. The clients and assistants lists are plain displays.
		this.d_agentOrderList = new guiListEditor(priorityLbl, true, true, false);
		this.d_allAgentsList = new guiListEditor(allAgentsLbl, false, false, true);
		this.d_clients = new guiListEditor(clientsLbl, false, false, false);
		this.d_assistants = new guiListEditor(assistentsLbl, false, false, false);
		this.d_cbOccsOrder = new guiComboBox<Priority>(Priority.values());
		this.d_cbOccsOrder.setRenderer(new DefaultListCellRenderer() {
			private static final long serialVersionUID = 8827736446601217852L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// The combo holds only Priority values, so the cast holds; the localized name
				// replaces the enum's toString text.
				Priority p = (Priority)value;
				setText(p.name);
				setToolTipText(p.tt);
				return this;
			}
		});
		d_cbOccsOrder.addItemListener(e -> {
			// ItemEvent also fires DESELECTED for the item being left, so only the newly selected
			// item updates the tooltip.
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			this.d_cbOccsOrder.setToolTipText(((Priority)this.d_cbOccsOrder.getSelectedItem()).tt);
		});
		
		// The DISTANCE card is an empty panel; the LIST card holds the order editor, and the combo
		// listener below chooses which card shows.
		guiPanel priorityDistPnl = new guiPanel(new GridBagLayout());
		guiPanel priorityListPnl = new guiPanel(new BorderLayout());
		priorityListPnl.add(this.d_agentOrderList, BorderLayout.CENTER);
		final CardLayout cardLayout = new CardLayout();
		guiPanel cardPanel = new guiPanel(cardLayout);
		cardPanel.add(priorityDistPnl, Priority.DISTANCE.name);
		cardPanel.add(priorityListPnl, Priority.LIST.name);
		JTabbedPane tb = new JTabbedPane();
		guiPanel priorityPnl = new guiPanel(new GridBagLayout());
		GridBagHelper gb = new GridBagHelper(priorityPnl);
		gb.addRow(new Object[] {nonListPriorityLbl, this.d_cbOccsOrder, 0});
		gb.addFilledRow(new guiSeparator());
		gb.addRow(new Object[] {cardPanel, new double[] {1, 1}, new int[] {0, 0}});
		priorityPnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		
		Function<guiListEditor,guiPanel> newListPanel = (list) -> {
			guiPanel pnl = new guiPanel(new GridBagLayout());
			GridBagHelper gb2 = new GridBagHelper(pnl);
			gb2.addRow(new Object[] {list, new double[] {1, 1}, 0});
			pnl.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
			return pnl;
		};
		
		tb.addTab(Intl.intl("Priority"), priorityPnl);
		tb.addTab(Intl.intl("Assistants"), newListPanel.apply(this.d_assistants));
		tb.addTab(Intl.intl("Clients"), newListPanel.apply(this.d_clients));
		
		gb = new GridBagHelper(this);
		gb.addRow(new Object[] {nameLbl, this.d_name, 1.0, GridBagHelper.REMAINING});
		gb.addRow(new Object[] {descLbl, this.d_desc, 1.0, GridBagHelper.REMAINING});
		gb.addRow(new Object[] {tb, new int[] {0, 0}, new double[] {1,1}}); 
		
		// Added after cardPanel exists, because the lambda shows cards on it; any selection,
		// including one made by init, sets d_isModified.
		d_cbOccsOrder.addItemListener(e -> {
			if (e.getStateChange() != ItemEvent.SELECTED) {
				return;
			}
			Priority selItem = (Priority)d_cbOccsOrder.getSelectedItem();
			cardLayout.show(cardPanel, selItem.name);
			this.d_isModified = true;
		});
		// If this changes the selection, it fires both listeners and sets d_isModified; init later
		// clears that through setModified(false).
		d_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
	}

	@Override
	public void init(AssistedEvacTeam dataObj) {
		// With null the fields keep their old text, the panel is disabled, and d_dataObj keeps the
		// previous team.
		if (dataObj != null) {
			MerlinData md = MerlinApp.getApp().getData();
			this.d_name.setText(dataObj.getProperty(AssistedEvacTeam.PROP_NAME));
			this.d_desc.setText(dataObj.getProperty(AssistedEvacTeam.PROP_DESC));
			List<EgressAgent> order = dataObj.getProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER);
			// An empty stored order means distance priority, the same form commit writes for
			// DISTANCE, so the setting survives a save and reload.
			if (order.isEmpty()) {
				d_cbOccsOrder.setSelectedItem(Priority.DISTANCE);
			} else {
				d_cbOccsOrder.setSelectedItem(Priority.LIST);
			}
			// Every EgressAgent in the model is flattened once here and shared by the three list
			// loads and the assistant scan.
			Collection<EgressAgent> allAgents = md.agents.flatten(EgressAgent.class);
			// order feeds d_agentOrderList; allAgents feeds the clients, assistants and d_allAgentsList
			loadClients(allAgents, order, dataObj);
			loadAssistants(allAgents, dataObj);
			this.d_dataObj = dataObj;
		}
		// setModified(false) runs after the combo selection, so the flag that selection set is
		// cleared and a freshly loaded team reads as unmodified.
		this.setEnabled( (dataObj == null) ? false : true);
		this.setModified(false);
		this.repaint();
	}

	@Override
	public AssistedEvacTeam commit(AssistedEvacTeam dataObj) {
		if (dataObj != null) {
			// The edit runs as an AMerlinOp through UIHook; all writes happen under the data write
			// lock, between Undo.begin and Undo.end.
			AMerlinOp op = new AMerlinOp() {
				@Override
				public void run(MerlinApp app, MerlinData md) {
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Edit Assisted Evacuation Team"));
						// The restore entry must be recorded before either setProperty so undo
						// brings back the team's prior description and order.
						Undo.insertUndoEntry_restore(md, dataObj);
						dataObj.setProperty(AssistedEvacTeam.PROP_DESC, d_desc.getText());
						if (d_cbOccsOrder.getSelectedItem() == Priority.DISTANCE) {
							// DISTANCE stores an empty list rather than the list contents, so
							// entries left in the hidden order editor are discarded.
							dataObj.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, new ArrayList<EgressAgent>());
						} else {
							// save reads the visible rows in display order. This list has no
							// filter checkbox, and only AddOccDlg sets its extra filter, to
							// always-true, so every entry is saved.
							dataObj.setProperty(AssistedEvacTeam.PROP_OCC_ASSIST_ORDER, d_agentOrderList.save());
						}
						Undo.end(MerlinApp.getApp().getData());
					}
				}
			};
			UIHook.run(this, "AssistedEvacTeamsPanel.commit", op, 0);
		}
		this.setModified(false);
		return dataObj;
	}

	@Override
	public guiPanel getEditorPanel() {
		return this;
	}
	
	@Override
	public boolean isModified() {
		// Either flag marks the editor dirty, so combo and list edits count as well as whatever
		// the superclass tracks.
		return d_isModified || super.isModified();
	}
	
	@Override
	public void setModified(boolean isModified) {
		// Clears or sets both flags together, so a later isModified sees the same state from both.
		this.d_isModified = isModified;
		super.setModified(isModified);
	}
	
	/**
	 * Besides the clients tab, this also loads the order list from agentOrder and the all-agents
	 * list from allAgents.
	 */
	public void loadClients(Collection<EgressAgent> allAgents, List<EgressAgent> agentOrder, AssistedEvacTeam team) {
		ArrayList<EgressAgent> clients = new ArrayList<EgressAgent>();
		// The cache is keyed by Behavior identity, so agents sharing one behavior object cause one
		// scan. For example, 100 agents on 2 behaviors cost 2 flatten calls.
		Map<Behavior, Boolean> behaviors = new IdentityHashMap<>();
		Function<Behavior,Boolean> isTeamClient = (behavior) -> {
			for (WaitForAssistance ao : behavior.flatten(WaitForAssistance.class)) {
				if (ao.getTeamFilter().test(team)) {
					return true;
				}
			}
			return false;
		};
		allAgents.forEach((agent) -> {
			// A false result is stored too, so a non-client behavior is not rescanned for the next
			// agent that shares it.
			boolean client = behaviors.computeIfAbsent(agent.getBehavior(), isTeamClient);
			if (client) {
				clients.add(agent);
			}
		});
		d_clients.load(clients, team);
		d_agentOrderList.load(agentOrder, team);
		d_allAgentsList.load(allAgents, team);
	}	
	
	private void loadAssistants(Collection<EgressAgent> allAgents, AssistedEvacTeam team) {
		ArrayList<EgressAgent> assistants = new ArrayList<EgressAgent>();
		Map<Behavior, Boolean> behaviors = new IdentityHashMap<>();
		Function<Behavior,Boolean> joinsTeam = (behavior) -> {
			for (AssistOccupants ao : behavior.flatten(AssistOccupants.class)) {
				// The match is by reference, so only this exact team object counts, not an equal
				// copy.
				if (ao.get(AssistOccupants.TEAM)==team) {
					return true;
				}
			}
			return false;
		};
		allAgents.forEach((agent) -> {
			boolean teamPlayer = behaviors.computeIfAbsent(agent.getBehavior(), joinsTeam);
			if (teamPlayer) {
				assistants.add(agent);
			}
		});	
		d_assistants.load(assistants, team);
	}
	

	
	/**
	 * Two lists are kept. d_allElements holds every element ever added, and the inherited storage
	 * holds only those passing d_filter, which is what JList and toArray see.
	 */
	public static class FilteredListModel<T> extends DefaultListModel {
		/*
		 * Inheritance models
		 * 		
		 * DefaultListModel<E> -> AbstractListModel<E> -> ListModel<E> 
		 * 						-> Dynamic methods 	-> Listener methods
		 * 						-> Model methods
		 * 
		 * We want to re-use dynamic methods and related
		 * 
		 * We will want to do 
		 * 1) Filtering capability with exposure to full set of elements
		 * 2) Disable add/remove functionality
		 * 3) Allow changes of filtering capabilities
		 * This is non-standard method of using the DefaultListModel
		 * See superclass for details
		 * 
		 */
		private static final long serialVersionUID = 7527165985890393986L;
		private final List<T> d_allElements = new ArrayList<>();
		/**
		 * Never re-applied on its own: a predicate whose answers change has no effect until
		 * setFilter receives a different object.
		 */
		private Predicate<T> d_filter;
		
		public FilteredListModel(Class<T> clazz, Predicate<T> filter) {
			super();
			d_filter=filter;
		} 
		
		public List<T> getAllItems() {
			return d_allElements;
		}	
		public void setFilter(Predicate<T> filter) {
			// The comparison is by reference, so passing the current predicate again skips the
			// rebuild, while a new but equivalent predicate still rebuilds.
			if (filter==d_filter) {
				return;
			}
			d_filter = filter;
			syncFilter();
		}
		// Rebuilds the visible elements from the full set without touching it
		private void syncFilter() {
			// super is called explicitly because the overridden removeAllElements would also empty
			// d_allElements.
			super.removeAllElements();
			
			for(T element : theUtil.filter(d_allElements, d_filter)) {
				// super.addElement is used so rebuilding does not append the element to
				// d_allElements a second time.
				super.addElement(element);
			}
		}
		public void showAll() {
			setFilter(Predicates.alwaysTrue());
		}
		
		/**
		 * Index-based edits throw because an index into the visible subset has no matching
		 * position in d_allElements. The inherited set, used by the move commands, still works,
		 * but it reorders only the visible copy.
		 */
		@Override
		public void add(int index, Object element) {
			assert(false);
			throw new UnsupportedOperationException();
		}
		
		@Override
		public Object remove(int index) {
			assert(false);
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void removeElementAt(int index) {
			assert(false);
			throw new UnsupportedOperationException();
		}
		
		@Override
		public void removeRange(int fromIndex, int toIndex) {
			assert(false);
			throw new UnsupportedOperationException();
		}
		
		@Override
		public boolean removeElement(Object obj) {
			// The element is removed from the full list by equals; it is removed from the visible
			// list only if the current filter would show it.
			boolean removed = d_allElements.remove(obj);
			if (d_filter.test((T)obj)) {
				super.removeElement(obj);
			}
			return removed;
		}
		
		@Override
		public void addElement(Object element) {
			// New elements always go to the end of the full list and show only if the current
			// filter accepts them.
			d_allElements.add((T)element);
			if (d_filter.test((T)element)) {
				super.addElement((T)element);
			}
		}
		
		@Override
		public void clear() {
			// Routes through the override so clear empties both the visible and the full lists.
			removeAllElements();
		}
		@Override
		public void removeAllElements() {
			super.removeAllElements();
			d_allElements.clear();
		}
	}
	
	/**
	 * An inner class, so its commands write the panel's d_isModified and can reach d_owner,
	 * d_dataObj and the other editors.
	 */
	public class guiListEditor extends guiPanel {
		private static final long serialVersionUID = 2300576624701571051L;
		private final FilteredListModel<EgressAgent> d_listModel;
		private JList<EgressAgent> d_list;
		private CmdButton d_rowUp;
		private CmdButton d_rowDown;
		private CmdButton d_removeBtn;
		private JButton d_addBtn;
		/**
		 * Created even when disabled, since syncFilter reads it; an unselected box leaves the
		 * request filter out.
		 */
		private guiCheckBox d_ckFilterToRequests;
		private boolean d_filterEnabled;
		/**
		 * Rebuilt by each load for the loaded team; it passes only agents whose behavior waits for
		 * that team's assistance.
		 */
		private Predicate<EgressAgent> d_agentFilter = Predicates.alwaysTrue();
		/**
		 * Set by callers such as AddOccDlg, and always combined with the checkbox-gated filter.
		 */
		private Predicate<EgressAgent> d_additionalFilter = Predicates.alwaysTrue();
		
		public guiListEditor (String title, boolean upDownButton, boolean addRemoveButton, boolean filterCheckBox) {
			this(new guiLabel(title), upDownButton, addRemoveButton, filterCheckBox);
		}
		
		public guiListEditor (Component descLbl, boolean upDownButton, boolean addRemoveButton, boolean filterCheckBox) {
			d_filterEnabled = filterCheckBox;
			d_listModel = new FilteredListModel<EgressAgent>(EgressAgent.class, Predicates.alwaysTrue());
			d_list = new JList<EgressAgent>(d_listModel);
			d_list.setCellRenderer(new JLabelWithColor()); 
			d_ckFilterToRequests = new guiCheckBox("<html>"+Intl.intl("Only show occupants who request assistance<br>from this team"));
			if (d_filterEnabled) {
				d_ckFilterToRequests.addItemListener((e)->{this.syncFilter();});
			}

			//GUI components
			JScrollPane listScroller = new JScrollPane(d_list);
		    listScroller.setPreferredSize(new Dimension(150, 150));
			this.setLayout(new GridBagLayout());
			int nextRow=0;
			GridBagUtil.add(this, descLbl, 0, nextRow++, 1, 1, 0,0,0,0,0,0,0, 11);
			GridBagUtil.add(this, listScroller, 0, nextRow++, 1, 4, 0,0,0,0,1,1,1, 11);
			nextRow +=4;
			if (d_filterEnabled) {
				GridBagUtil.add(this, d_ckFilterToRequests, 0, nextRow++, 1, 1, 0, 0, 0, 0, 0, 0, 0, 11);
			}
			createActions(upDownButton, addRemoveButton);
		}

		public Predicate<EgressAgent> getFilter() {
			return d_additionalFilter;
		}
		
		public void setFilter(Predicate<EgressAgent> filter) {
			if (d_additionalFilter == filter) {
				return;
			}
			d_additionalFilter=filter;
			syncFilter();
		}
		
		public void load(Collection<EgressAgent> input, AssistedEvacTeam dataObj) {
			// A null input leaves the list and both filters as they were.
			if (input==null) {
				return;
			}
			// This will store any results already found.
			Predicate<Behavior> behaviorFilter = Filters.cache((behavior) -> {
				for (WaitForAssistance wfa : behavior.flatten(WaitForAssistance.class)) {
					if (wfa.getTeamFilter().test(dataObj)) {
						return true;
					}
				}
				return false;
			});
			// Wraps the cached behavior test so each agent is judged by its behavior, memoized per
			// behavior.
			d_agentFilter = (agent) -> {
				return behaviorFilter.test(agent.getBehavior());
			};
			d_listModel.clear();
			if (d_filterEnabled) {
				// Turning the box on fires its listener, which syncs too; the sync below covers
				// the case where it was already on.
				d_ckFilterToRequests.setSelected(true);
			}
			input.forEach((a) -> d_listModel.addElement(a));
			syncFilter();
		}
		
		private void syncFilter() {
			Predicate<EgressAgent> filter;
			// For example, with the box on and an extra filter rejecting agents already ordered,
			// only requesters not yet in the order show.
			filter = d_ckFilterToRequests.isSelected() ? d_agentFilter : Predicates.alwaysTrue();
			filter = Predicates.and(filter, d_additionalFilter);
			d_listModel.setFilter(filter);
		}
		
		public List<EgressAgent> save() {
			// DefaultListModel.toArray returns only the visible rows, in their current display
			// order, so moves are kept and filtered-out rows are not.
			Object[] wrapedAgents = d_listModel.toArray();
			return Stream.of(wrapedAgents).map((o)->((EgressAgent)o)).collect(Collectors.toList());
		}
		public List<EgressAgent> getSelectedItems() {
			return d_list.getSelectedValuesList();
		}
		public List<EgressAgent> getAllItems() {
			// This is the model's live full list, not a copy, so changes to it show up here.
			return d_listModel.getAllItems();
		}
		public Object[] getAllItemsArray() {
			return d_listModel.toArray();
		}
		public void addItem(EgressAgent item) {
			d_listModel.addElement(item);
		}
		
		private void createActions(boolean upDownButton, boolean removeButton) {
			// Buttons stack in column 1 from row 1 beside the list: Add and Remove first, then Up
			// and Down when both are requested.
			int nextRow = 1;
			if (removeButton) {
				d_addBtn = new CmdButton(new Add());
				d_removeBtn = new CmdButton(new Remove());

				GridBagUtil.add(this, d_addBtn, 1, nextRow++, 1, 1, 5, 11, 0, 0, 2, 0, 0, 11);
				GridBagUtil.add(this, d_removeBtn, 1, nextRow++, 1, 1, 5, 11, 0, 0, 2, 0, 0, 11);
			}
			if (upDownButton) {
				d_rowUp = new CmdButton(new MoveRowUp(d_list, d_listModel));
				d_rowDown = new CmdButton(new MoveRowDown(d_list, d_listModel));
				GridBagUtil.add(this, d_rowUp, 1, nextRow++, 1, 1, 5, 11, 0, 0, 2, 0, 0, 11);
				GridBagUtil.add(this, d_rowDown, 1, nextRow++, 1, 1, 5, 11, 0, 0, 2, 0, 0, 11);
				
			}
		}
		
		public class MoveRowUp extends AbstractCommand {
			private DefaultListModel<Object> d_model;
			private JList<?> d_list;
			public MoveRowUp(JList<?> list, DefaultListModel<Object> model) {
				super(Intl.intl("Move Up"), "graphics/Up16.gif");
				d_list=list;
				d_model=model;
			}
			@Override
			public void execute() {
				super.execute();
				int moveIdx = d_list.getSelectedIndex();
				// With no selection nothing happens; the top row cannot move up, so index 0 is
				// also a no-op.
				if (moveIdx == -1) return;
				if (moveIdx > 0) { 
					// do swap
					int from = moveIdx, to = moveIdx-1;
					Object aObject = d_model.getElementAt(from);
					Object bObject = d_model.getElementAt(to);
					d_model.set(from, bObject);
					d_model.set(to, aObject);
					d_list.setSelectedIndex(moveIdx-1);
					d_list.ensureIndexIsVisible(moveIdx-1);
					d_isModified=true;
				}
			}
		}
		
		public class MoveRowDown extends AbstractCommand {
			private DefaultListModel<Object> d_model;
			private JList<?> d_list;
			public MoveRowDown(JList<?> list, DefaultListModel<Object> model) {
				super(Intl.intl("Move Down"), "graphics/Down16.gif");
				d_list=list;
				d_model=model;
			}
			@Override
			public void execute() {
				super.execute();
				int moveIdx = d_list.getSelectedIndex();
				if (moveIdx == -1) return;
				// The bound uses the enclosing editor's model, which createActions passes in as
				// d_model, so both refer to the same size.
				if (moveIdx < d_listModel.getSize()-1) { 
					// do swap
					int from = moveIdx, to = moveIdx+1;
					Object aObject = d_model.getElementAt(from);
					Object bObject = d_model.getElementAt(to);
					d_model.set(from, bObject);
					d_model.set(to, aObject);
					d_list.setSelectedIndex(moveIdx+1);
					d_list.ensureIndexIsVisible(moveIdx+1);
					d_isModified=true;
				}
			}
		}
		
		public class Remove extends AbstractCommand {
			public Remove() {
				super(Intl.intl("Remove"),"");
			}
			@Override
			public void execute() {
				super.execute();
				List<EgressAgent> selItems = getSelectedItems();
				// Each selected agent leaves both the visible and full lists; d_isModified is set
				// even when nothing was selected.
				selItems.forEach((eaw) -> {d_listModel.removeElement(eaw);});
				d_isModified=true;
			}
		}
		
		public class Add extends AbstractCommand {
			public Add() {
				super(Intl.intl("Add..."),"");
			}
			@Override
			public void execute() {
				super.execute();
				AddOccDlg dlg = new AddOccDlg(d_owner, Intl.intl("Add occupants to be assisted"),d_dataObj);
				// Result 1 means AddOccDlg.doModal has already appended the chosen agents to the
				// order list.
				if (dlg.doModal()==1) {
					d_isModified=true;
				}
			}
		}
						
		public class JLabelWithColor extends DefaultListCellRenderer {

			private static final long serialVersionUID = 538053496624961872L;
			@Override
			public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
					boolean cellHasFocus) {
				Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
				// Styling is passed to guiUtil with the model and a repaint callback for this
				// list.
				guiUtil.decorateCellRenderer(d_md, list::repaint, value, this, isSelected, cellHasFocus, true, true);
				return c;
			}
		}		
	}
	
	/**
	 * Reuses the panel's shared all-agents editor as its body instead of building a new list, so
	 * its filter state carries over between openings.
	 */
	public class AddOccDlg extends guiDialog {
		private static final long serialVersionUID = 274142287731916959L;
		public AddOccDlg(Window owner, String title, AssistedEvacTeam dataObj) {
			super(owner, title, 9);
			// Starts with the request filter on, so by default only occupants waiting for this
			// team appear.
			d_allAgentsList.d_ckFilterToRequests.setSelected(true);
			setDialogComponent(d_allAgentsList);
			setResizable(true);
			// Agents already in the order list are hidden by identity. For example, if A and B are
			// ordered, the dialog offers every other requester.
			Set<EgressAgent> currSel = new IdentityHashSet<EgressAgent>(d_agentOrderList.getAllItems());
			d_allAgentsList.setFilter(Filters.reject(currSel));
		}
		
		@Override
		public int doModal() {
			int result = super.doModal();
			if (result == 1) {
				List<EgressAgent> selectedAgents = d_allAgentsList.getSelectedItems();
				// Chosen agents are appended in the dialog list's selection order, after any
				// existing entries.
				selectedAgents.forEach((eaw) -> {d_agentOrderList.addItem(eaw);d_isModified=true;});
			}
			// Runs whatever the result, resetting the order list's extra filter to always-true.
			d_agentOrderList.setFilter(Predicates.alwaysTrue());
			return result;
		}
	}
				
}

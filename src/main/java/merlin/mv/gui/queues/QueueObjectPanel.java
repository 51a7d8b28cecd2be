/*
 * Holds five editor sections for the current queue selection, each built once and handed out by a
 * getter. The shared base section derives its working sets from the selection by walking hierarchy
 * parents: path nodes lead to their element, and elements lead to their queue. It binds its base
 * connections to the queues and then calls a hook that subclasses override. One section shows
 * queue and element names and arrow buttons that move the selection between a queue's members
 * under undo. Another lists add actions that depend on the selected type. The rest connect value
 * editors to service time, path spacing, follow-path and allowed occupant profile properties.
 */
package merlin.mv.gui.queues;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.SwingConstants;
import javax.swing.plaf.basic.BasicArrowButton;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.queues.IQueueElement;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.data.egress.scripting.queues.QueueService;
import merlin.gui.SetChooser;
import merlin.gui.filter.ObjsFilterEditor;
import merlin.gui.filter.ObjsFilterEditorComponents;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.SelectionEditorPanel;

import thunderheadeng.gui.DropDownButton;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.stat.IDistributedVal;
import thunderheadeng.util.theUtil;

/** 
 * Creates the edit Panels for queue objects.
 */
public class QueueObjectPanel {
	
	/**
	 * Built inline because it needs no data or actions, unlike the sections created in the
	 * constructor.
	 */
	private final SelectionEditorPanel.EditorPanel d_queuePnl = new QueueObjectSect();
	private final SelectionEditorPanel.EditorPanel d_queueProps;
	private final SelectionEditorPanel.EditorPanel d_addQElemPnl;
	private final SelectionEditorPanel.EditorPanel d_queueServicePnl;
	private final SelectionEditorPanel.EditorPanel d_queuePathPnl;
	
	/**
	 * Add actions array should hold, in this order, the add service action,
	 * the add path action and the add path node action.
	 * @param md
	 * @param qElemActions
	 */
	public QueueObjectPanel(MerlinData md, guiAction[] qElemActions) {
		d_queueProps = new QueuePropertySect(md);
		// The actions array is indexed by s_addServIx, s_addPathIx and s_addNodeIx, so it needs at
		// least three entries.
		d_addQElemPnl = new AddQueueElementSect(qElemActions);
		d_queueServicePnl = new QueueServiceEditSect();
		d_queuePathPnl = new QueuePathEditSect(md);
		
	}
	
	public SelectionEditorPanel.EditorPanel getQueueInfoPnl() {
		return d_queuePnl;
	}
	
	public SelectionEditorPanel.EditorPanel getQueuePropPnl() {
		return d_queueProps;
	}
	
	public SelectionEditorPanel.EditorPanel getAddQueueElemPnl() {
		return d_addQElemPnl;
	}
	
	public SelectionEditorPanel.EditorPanel getQueueServiceEditPnl() {
		return d_queueServicePnl;
	}

	public SelectionEditorPanel.EditorPanel getQueuePathEditPnl() {
		return d_queuePathPnl;
	}

	
	
	private static abstract class AQueueSect extends SelectionEditorPanel.EditorPanel {

		private static final long serialVersionUID = 2455527731919202073L;

		/**
		 * These three sets are filled by bind and read through the getters below, so they are null
		 * until bind runs.
		 */
		protected Collection<QueueObject> d_queues;
		protected Collection<IQueueElement> d_qElems;
		protected Collection<QueuePathNode> d_pathNodes;
		
		@Override
		public void bind(Collection<ICompElement> objs) {
			MerlinData md = MerlinApp.getApp().getData();

			d_pathNodes = theUtil.filter(objs, QueuePathNode.class);
			// A LinkedHashSet keeps selection order and removes duplicates. Paths come first, then
			// services, then the parents of selected nodes, so a path and one of its nodes
			// selected together yield a single element.
			Set<IQueueElement> elems = new LinkedHashSet(theUtil.filter(objs, QueuePath.class));
			elems.addAll(theUtil.filter(objs, QueueService.class));
			for (QueuePathNode node : d_pathNodes)
				elems.add((IQueueElement)md.hierarchy.getParent(node));
			d_qElems = elems;
			
			// Queues are deduplicated by identity and kept in insertion order, so a queue selected
			// directly and also reached through its element appears once.
			Set<QueueObject> queues = new LinkedIdentityHashSet(theUtil.filter(objs, QueueObject.class));
			for (IQueueElement qElem : d_qElems)
				queues.add((QueueObject)MerlinApp.getApp().getData().hierarchy.getParent(qElem));
			
			d_queues = queues;
			
			// The base connections bind to the queues rather than the raw selection. The subclass
			// hook runs afterwards, so it can rely on all three sets being filled.
			super.bind((Collection) d_queues);
			
			updateBinding(objs);
		}
		
		
		/**
		 * Returns the first queue in iteration order, or null when none is bound.
		 */
		protected QueueObject getQueue() {
			return d_queues.isEmpty() ? null : d_queues.iterator().next();
		}

		protected IQueueElement getQueueElem() {
			return d_qElems.isEmpty() ? null : d_qElems.iterator().next();
		}
		
		protected QueuePathNode getQueuePathNode() {
			return d_pathNodes.isEmpty() ? null : d_pathNodes.iterator().next();
		}
		
		/**
		 * No-op by default. Subclasses call super and then update their own components.
		 */
		protected void updateBinding(Collection<ICompElement> objs) {};
	}
	
	public static class QueueObjectSect extends AQueueSect {
	
		private static final long serialVersionUID = -8650270417389716294L;
		
		private final guiLabel d_queueLbl = new guiLabel(Intl.intl("Queue:"));
		private final guiLabel d_queueElemLbl;
		private final guiTextField d_queueFld = new guiTextField();
		private final guiTextField d_queueElemFld;
		private final JButton d_leftBtn;
		private final JButton d_rightBtn;
		
		private final SelectionEditorPanel.NamePropConnection d_queueConn;
		private final SelectionEditorPanel.NamePropConnection d_queueElemConn;
		
		public QueueObjectSect() {
			// Both name fields share a width of 150 and the queue field's natural height, so they
			// line up.
			Dimension dim = new Dimension(150, d_queueFld.getPreferredSize().height);
			d_queueFld.setPreferredSize(dim);
			d_queueConn = new SelectionEditorPanel.NamePropConnection(d_queueFld);
			addConnection(d_queueConn);
			
			d_queueElemLbl = new guiLabel(Intl.intl("Element:"));
			d_queueElemFld = new guiTextField();
			d_queueElemFld.setPreferredSize(dim);
			// The field starts read-only. updateBinding makes it editable whenever an element is
			// bound.
			d_queueElemFld.setEditable(false);
			d_queueElemConn = new SelectionEditorPanel.NamePropConnection(d_queueElemFld);
			addConnection(d_queueElemConn);

			d_leftBtn = new BasicArrowButton(SwingConstants.WEST);
			d_rightBtn = new BasicArrowButton(SwingConstants.EAST);
			
			guiPanel btnPnl = new guiPanel(new FlowLayout(FlowLayout.LEFT,1,0)); //create new pnl for this so don't have to mess with spacing
			btnPnl.add(d_leftBtn);
			btnPnl.add(d_rightBtn);
			
			// Each button steps one position through the queue's members, -1 for left and +1 for
			// right.
			d_leftBtn.addActionListener(new ChangeAction(-1));
			d_rightBtn.addActionListener(new ChangeAction(1));
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			gbh.addRow(d_queueLbl, d_queueFld, 2);
			gbh.addRow(d_queueElemLbl, d_queueElemFld, btnPnl);
		}
		
		private class ChangeAction implements ActionListener {

			private final int direction;
			
			public ChangeAction(int direction) {
				this.direction = direction;
			}
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				int currix = getElemIx();
				int nextix = currix + direction;
					
				// For example, with 3 members and the current element at index 0, the left step
				// gives -1 and nothing happens.
				if ((nextix < 0) || (nextix >= getQueue().getMembers().size()))
					return; //should NEVER reach here, as button will not be enabled...
				
				IQueueElement nextAction = getQueueElement(nextix);
				
				if (nextAction != null) {
					MerlinData md = MerlinApp.getApp().getData();
					Undo.begin(Intl.intl("Select Next Queue Object"));
					// The current selection is recorded before it changes, so undo restores the
					// previously selected element.
					Undo.insertUndoEntry_restoreSelection(md);
					
					md.selection.set(nextAction);
					
					Undo.end(md);
				}
			}
			
		}
		
		@Override
		protected void updateBinding(Collection<ICompElement> objs) {
			super.updateBinding(objs);
			
			// Each field is bound separately, the queue field to the queues and the element field
			// to the elements.
			d_queueConn.bind((Collection) d_queues);
			d_queueElemConn.bind((Collection) d_qElems);
			
			// The queue name is editable only when no element is bound, and the element name only
			// when one is.
			d_queueFld.setEditable(d_qElems.isEmpty()); //don't want to be editing queue name if we're editing an element
			d_queueElemFld.setEditable(!d_qElems.isEmpty());
			d_queueElemLbl.setVisible(!d_qElems.isEmpty());
			
			// The arrows appear only for exactly one queue with more than one member and exactly
			// one element. Because the size check comes first, getQueue is non-null when
			// getMembers is called.
			boolean scrollEnabled = d_queues.size() == 1
										&& (getQueue().getMembers().size() > 1)
										&& d_qElems.size() == 1;
			
			d_leftBtn.setVisible(scrollEnabled);
			d_rightBtn.setVisible(scrollEnabled);
			
			if (scrollEnabled) {
				int elemix = getElemIx();
				// An index of -1 means the element was not found among the members, and the
				// enabled states are left as they were. For example, with 3 members and the
				// element at index 2, left is enabled and right is disabled.
				if (elemix >= 0) {
					d_leftBtn.setEnabled(elemix > 0);
					d_rightBtn.setEnabled(elemix < (getQueue().getMembers().size() - 1));
				}
			}
				
		}
		
		private int getElemIx() {
			int ix = 0;
			// Elements are compared by identity. The result is the element's position among the
			// IQueueElement members.
			for (IQueueElement elem : getQueue().getMembers(IQueueElement.class)) {
				if (elem == getQueueElem())
					return ix;
				
				ix++;
				
			}
			return -1;
		}

		
		/**
		 * Returns null when ix is past the last member.
		 */
		private IQueueElement getQueueElement(int ix) {
			int m = 0;
			for (IQueueElement elem : getQueue().getMembers(IQueueElement.class)) {
				if (m == ix)
					return elem;
				
				m++;
				
			}
			return null;
		}

	}
	

	private static class QueuePathEditSect extends SelectionEditorPanel.EditorPanel {

		private static final long serialVersionUID = -322309099661378044L;

		public QueuePathEditSect(MerlinData md) {
			
			IValEditor<IDistributedVal<UnitDouble>> spaceAmt = new CompactDistributedValPnl(QueuePath.CUSTOM_SPACING.getNameWithColon(), 0);
			addConnection(new SelectionEditorPanel.CurveConn(QueuePath.CUSTOM_SPACING, spaceAmt));
							
			WrappedComp<guiMultiStateCheckBox> ckFollowPath = SelectionEditorPanel.checkBoxOverride(this,QueuePath.FOLLOW_PATH, false);
			addConnection(new SelectionEditorPanel.BoolPropConnection(new CompElementActions.DefProp(QueuePath.FOLLOW_PATH), ckFollowPath.comp));
			
			// The chooser is created once and captured by the supplier, so every editor the
			// supplier builds shares it.
			SetChooser<OccProfile> profileChooser = new SetChooser(md, QueueObject.RESTRICTED_PROFILES.getDisplayName(), Intl.intl("none"), 0, md.profiles,
					OccProfile.class, Predicates.alwaysTrue());
						
			Supplier<IValEditor<ObjsFilter<OccProfile>>> getEditor = () -> new ObjsFilterEditor<OccProfile>(new ObjsFilterEditorComponents<OccProfile>(null, OccProfile.class, profileChooser));
			
			IValEditor<ObjsFilter<OccProfile>> allowedOccProfilesEd = new PopupValEditor<ObjsFilter<OccProfile>>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Allow Occupants with Profiles"), getEditor,
					v -> v.format(30));
			
			// This path section edits the restricted-profiles property defined on QueueObject,
			// through the same kind of popup editor used by QueuePropertySect.
			addConnection(new SelectionEditorPanel.ValEditorConn(new CompElementActions.DefProp(QueueObject.RESTRICTED_PROFILES), allowedOccProfilesEd));
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			gbh.addRow(SelectionEditorPanel.lblOverride(this, QueuePath.CUSTOM_SPACING), spaceAmt);
			gbh.addRow(ckFollowPath);
			gbh.addRow(SelectionEditorPanel.lblOverride(this, QueueObject.RESTRICTED_PROFILES), allowedOccProfilesEd);
			
		}

		
		
		
	}
	
	
	private static class QueueServiceEditSect extends SelectionEditorPanel.EditorPanel {

		private static final long serialVersionUID = -8909820651890573265L;

		public QueueServiceEditSect() {
			
			IValEditor<IDistributedVal<UnitDouble>> servTimePnl = new CompactDistributedValPnl(QueueService.PROP_TIME.getNameWithColon(), 1);
			addConnection(new SelectionEditorPanel.CurveConn(QueueService.PROP_TIME, servTimePnl));
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			// The override label for the service-time property sits beside its editor.
			gbh.addRow(SelectionEditorPanel.lblOverride(this, QueueService.PROP_TIME), servTimePnl);
		}
		
	}
	
	private static class QueuePropertySect extends SelectionEditorPanel.EditorPanel {

		private static final long serialVersionUID = 1L;

		public QueuePropertySect(MerlinData md) {
			
			SetChooser<OccProfile> profileChooser = new SetChooser(md, QueueObject.RESTRICTED_PROFILES.getDisplayName(), Intl.intl("none"), 0, md.profiles,
					OccProfile.class, Predicates.alwaysTrue());
						
			Supplier<IValEditor<ObjsFilter<OccProfile>>> getEditor = () -> new ObjsFilterEditor<OccProfile>(new ObjsFilterEditorComponents<OccProfile>(null, OccProfile.class, profileChooser));
			
			IValEditor<ObjsFilter<OccProfile>> allowedOccProfilesEd = new PopupValEditor<ObjsFilter<OccProfile>>(PopupValEditor.Mode.HTML, ObjsFilter.class, Intl.intl("Allow Occupants with Profiles"), getEditor,
					v -> v.format(30));
			
			// The popup shows the current filter as HTML text produced by format, and opens a
			// fresh filter editor from the supplier when it is edited.
			addConnection(new SelectionEditorPanel.ValEditorConn(new CompElementActions.DefProp(QueueObject.RESTRICTED_PROFILES), allowedOccProfilesEd));
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			gbh.addRow(SelectionEditorPanel.lblOverride(this, QueueObject.RESTRICTED_PROFILES), allowedOccProfilesEd);
			
	
		}
		
	}
	
	/**
	 * These are the positions of the add-service, add-path and add-node actions in the array given
	 * to the constructors.
	 */
	public static final int s_addServIx = 0;
	public static final int s_addPathIx = 1;
	public static final int s_addNodeIx = 2;
	
	
	private static class AddQueueElementSect extends AQueueSect {

		private static final long serialVersionUID = -1016560368548757555L;

		private final guiAction[] d_actions;
		private final DropDownButton d_button;
		private final guiLabel d_addLbl;
		
		private final Map<guiAction, String> d_actionToShortDesc;
		
		private final guiAction d_addServAction;
		private final guiAction d_addPathAction;
		private final guiAction d_addNodeAction;
		
		/**
		 * Add actions array should hold, in this order, the add service action,
		 * the add path action and the add path node action.
		 * @param actions 
		 */
		public AddQueueElementSect(guiAction[] actions) {

			d_actions = actions;
			// Each action is picked by its fixed index. An array shorter than three throws
			// ArrayIndexOutOfBoundsException here.
			d_addServAction = actions[s_addServIx];
			d_addPathAction = actions[s_addPathIx];
			d_addNodeAction = actions[s_addNodeIx];
					
			d_button = new DropDownButton(actions); 
			
			// Each action's short description is stored at construction, so updateBinding can put
			// it back after every rebind.
			d_actionToShortDesc = new HashMap<>(actions.length);
			Arrays.stream(actions).forEach(action -> {
				d_actionToShortDesc.put(action, (String)action.getValue(guiAction.SHORT_DESCRIPTION));
			});
			
			GridBagHelper gbh = new GridBagHelper(this);
			gbh.rowSpace = 1;
			
			d_addLbl = new guiLabel(Intl.intl("Add Element:"));
			
			gbh.addRow(d_addLbl, d_button);			
		}
		
		@Override
		protected void updateBinding(Collection<ICompElement> objs) {
			super.updateBinding(objs);
	
			// The section is enabled only for a single selected object, and that object is the
			// only one iterator().next() can return below.
			setEnabled(shouldEnable(objs));
			if (!isEnabled())
				return;
			
			ICompElement selection = objs.iterator().next();
			
			List<guiAction> actionsToShow = new ArrayList<>();
			// Queues and services offer add-service and add-path, paths offer all three actions,
			// and nodes offer only add-node. Any other type gets an empty list.
			if (selection instanceof QueueObject || selection instanceof QueueService) {
				actionsToShow.add(d_addServAction);
				actionsToShow.add(d_addPathAction);
				
				
			} else if (selection instanceof QueuePath) {
				actionsToShow.add(d_addServAction);
				actionsToShow.add(d_addPathAction);
				actionsToShow.add(d_addNodeAction);
				
			} else if (selection instanceof QueuePathNode) {
				actionsToShow.add(d_addNodeAction);
			}
				
			
			d_button.updateAvailableActions(actionsToShow);
			// Every action, including those not shown, is enabled again and gets its stored short
			// description back each time the binding updates.
			Stream.of(d_actions).forEach(a -> {
				a.setEnabled(true);				
				a.putValue(guiAction.SHORT_DESCRIPTION, d_actionToShortDesc.get(a));
			});
		}
				
		private boolean shouldEnable(Collection<ICompElement> objs) {
			return objs.size() == 1; //only enable if single object....
		}
		
	}
}

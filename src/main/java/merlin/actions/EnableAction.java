/*
 * Enables or disables the selected model objects as one undoable edit, together with connected
 * objects that must change with them. Each instance observes data events and recomputes its
 * availability from the selection's shared enabled property. A run deep-collects the selection and
 * gathers connected objects, keeping only those whose state would actually change. Disabling is
 * refused while a behavior action references an affected component or selected elevator; the user
 * is offered to select those actions instead. When extra objects are affected the user must
 * confirm, and then the enabled property is set on the combined set under the write lock.
 */
package merlin.actions;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Optional;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AMerlinObj;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.AEgressComp;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoor;
import merlin.data.egress.geom.EgressRoom;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.util.CachedSupplier;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.IFilteredCollection;
import thunderheadeng.util.theUtil;

public class EnableAction extends AMerlinOp implements IEventObserver {
	public static final UIHook UI_ENABLE_HOOK = new UIHook(new EnableAction(true), Intl.intl("Enable"));
	public static final UIHook UI_DISABLE_HOOK = new UIHook(new EnableAction(false),Intl.intl( "Disable"));
	private final boolean d_enable;

	public EnableAction(boolean enable) {
		d_enable = enable;
		// Registers with the data's events so availability follows later changes, then computes
		// the initial state at once.
		MerlinApp.getApp().getData().getEvents().addObserver(this);
		updateEnabled();
	}

	@Override
	public void update(Events events) {
		IEventRecord<? extends ICompElement> evts = events.getEvents(ICompElement.class);
		// Only selection changes, enabled-flag changes, additions and removals can alter
		// availability, so other events skip the recomputation.
		if (evts.hasChangedObjs(MerlinData.SELECTION_CHANGED, MerlinData.ENABLED) || evts.hasRemovedObjs() || evts.hasAddedObjs())
			updateEnabled();
	}

	private void updateEnabled() {
		MerlinData md = MerlinApp.getApp().getData();
		Set<ICompElement> sel = md.selection.getSelected(ICompElement.class);

		// Availability requires ENABLED to be among the property keys the selected objects share.
		Set<Object> sharedProps = Composite.getPropTypes(0, sel);

		if (!sharedProps.contains(MerlinData.ENABLED)) {
			setEnabled(false); // cannot be enabled/disabled (no selection or unsupported type)
		} else {
			// val is a Boolean when the selection agrees; any other value, such as a mixed state,
			// leaves both actions available. Example: all selected objects enabled gives true, so
			// Enable is unavailable and Disable is available.
			Object val = Composite.getProperty(MerlinData.ENABLED, sel);
			if (d_enable)
				setEnabled(!(val instanceof Boolean) || !(Boolean) val);
			else setEnabled(!(val instanceof Boolean) || (Boolean) val);
		}
	}

	@Override
	public void run(MerlinApp app, MerlinData md) {
		String undoName = d_enable ? Intl.intl("Enable") : Intl.intl("Disable");
		// Uses the deep selection here, whereas availability above is judged on the plain
		// selection.
		Set<ICompElement> sel = md.selection.getDeepSelected(ICompElement.class);

		// Empty when the user declines or disabling is blocked; nothing is changed in that case.
		Optional<Set<ICompElement>> allObjs = collectAndValidate(sel, app, md);
		if (allObjs.isPresent())
			try (MerlinData.WriteLock lock = md.lockWrite()) {
				Undo.begin(undoName);
				CompElementActions.setProperty(MerlinData.ENABLED, allObjs.get(), d_enable);
				Undo.end(md);
			}
	}

	private Optional<Set<ICompElement>> collectAndValidate(Set<ICompElement> sel, MerlinApp app, MerlinData md) {

		Collection<AEgressComp> selectedComponents = theUtil.filter(sel, AEgressComp.class);
		Collection<OccSourceObj> selectedOccSources = theUtil.filter(sel, OccSourceObj.class);
		Collection<EgressAgent> selectedAgents = theUtil.filter(sel, EgressAgent.class);

		// Wrapped in a CachedSupplier so one dependency snapshot serves both the connection
		// gathering and the behavior-reference check.
		CachedSupplier<MerlinDepSnapshot> deps = new CachedSupplier<>(md::takeFullDependencySnapshot);

		IFilteredCollection<AMerlinObj> connObjs;
		try (MerlinData.ReadLock lock = md.lockRead()) {
			// LinkedHashSet drops duplicates reached from several components while keeping
			// discovery order.
			Collection<AMerlinObj> connectedObjs = new LinkedHashSet<>();

			for (AEgressComp comp : selectedComponents) {
				connectedObjs.addAll(comp.getConnObjectsForEnable(md, deps));
			}

			// enabling sources or occupants also enables their disabled component
			if (d_enable) {
				for (OccSourceObj occSource : selectedOccSources) {
					IEgressComp comp = (IEgressComp) occSource.getProperty(OccSourceObj.PROP_COMPONENT);
					// Only a disabled containing component is added. The source is removed from
					// the extras because it is already in the selection.
					if (comp != null && comp instanceof AEgressComp && !((AEgressComp) comp).isEnabled()) {
						connectedObjs.add((AEgressComp) comp);
						connectedObjs.remove(occSource);
					}
				}
				for (EgressAgent agent : selectedAgents) {
					IEgressOccupiable comp = agent.getRoom();
					if (comp != null && comp instanceof AEgressComp && !((AEgressComp) comp).isEnabled()) {
						connectedObjs.add((AEgressComp) comp);
						connectedObjs.remove(agent);
					}
				}
			}

			// Keeps only objects that would actually change: an ICompElement with a uniform
			// Boolean ENABLED value that differs from the target, and not already selected. The
			// confirmation therefore counts only extra objects.
			connObjs = theUtil.filter(connectedObjs,
					o -> {
						if (!(o instanceof ICompElement el))
							return false;
						if (ICompElement.NOT_SUPPORTED.equals(el.getProperty(MerlinData.ENABLED)) ||
							ICompElement.NON_UNIFORM.equals(el.getProperty(MerlinData.ENABLED)))
							return false;
						if (((Boolean) el.getProperty(MerlinData.ENABLED)) == d_enable)
							return false;
						return !sel.contains(el);
					});
		}

		// don't allow disabling while objects are referenced by a behaviour action
		if (!sel.isEmpty() && !d_enable) {
			Set<IBehaviorAction> referencing = new LinkedHashSet<>();
			try (MerlinData.ReadLock lock = md.lockRead()) {
				// Collects behavior actions that reference a selected or connected component, then
				// those referencing a selected elevator. Any hit blocks the disable.
				deps.get().getObjReferences(IBehaviorAction.class, IEgressComp.class,
						o -> selectedComponents.contains(o) || (o instanceof AMerlinObj ? connObjs.contains((AMerlinObj) o) : false),
						(source, link, target) -> {
							referencing.add(source);
						});
				deps.get().getObjReferences(IBehaviorAction.class, Elevator.class,
						o -> sel.contains(o),
						(source, link, target) -> {
							referencing.add(source);
						});
			}

			if (!referencing.isEmpty()) {
				guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Objects cannot be disabled"), 17);
				GridBagHelper gb = new GridBagHelper(dlg.getDialogPane());
				gb.addRow(new Object[] {String.format(Intl.intl("Objects cannot be disabled, because they are referenced by %d behavior actions."), referencing.size())});
				gb.addRow(new Object[] {Intl.intl("Select referencing behavior actions?")});

				// 1 = dialog confirmed
				if (dlg.doModal() == 1)
					try (MerlinData.WriteLock lock = md.lockWrite()) {
						Undo.begin(Intl.intl("Select Referencing Behaviors"));
						Undo.insertUndoEntry_restoreSelection(md);
						md.selection.clear();
						md.selection.selectAll(referencing);
						Undo.end(md);
					}
				// Returned whether or not the user chose to select the referencing actions, so the
				// disable never goes ahead in this case.
				return Optional.empty();
			}
		}

		// display confirmation if additional objects need to be altered
		if (!connObjs.isEmpty()) {
			Collection<EgressAgent> agents = theUtil.filter(connObjs, EgressAgent.class);
			Collection<EgressRoom> rooms = theUtil.filter(connObjs, EgressRoom.class);
			Collection<EgressCorridor> corridors = theUtil.filter(connObjs, EgressCorridor.class);
			Collection<EgressDoor> doors = theUtil.filter(connObjs, EgressDoor.class);
			Collection<OccSourceObj> occSources = theUtil.filter(connObjs, OccSourceObj.class);

			// Builds a comma-separated summary. Example: 2 doors and 1 occupant source give "2
			// doors, 1 occupant source"; addSep puts ", " before each part after the first.
			String connObjMsg = "";
			boolean addSep = false;
			if (!agents.isEmpty()) {
				connObjMsg += String.format(agents.size() == 1 ? Intl.intl("%d occupant") : Intl.intl("%d occupants"), agents.size());
				addSep = true;
			}
			if (!rooms.isEmpty()) {
				if (addSep)
					connObjMsg += ", ";
				connObjMsg += String.format(rooms.size() == 1 ? Intl.intl("%d room") : Intl.intl("%d rooms"), rooms.size());
				addSep = true;
			}
			if (!corridors.isEmpty()) {
				if (addSep)
					connObjMsg += ", ";
				connObjMsg += String.format(corridors.size() == 1 ? Intl.intl("%d stair/ramp") : Intl.intl("%d stairs/ramps"), corridors.size());
				addSep = true;
			}
			if (!doors.isEmpty()) {
				if (addSep)
					connObjMsg += ", ";
				connObjMsg += String.format(doors.size() == 1 ? Intl.intl("%d door") : Intl.intl("%d doors"), doors.size());
				addSep = true;
			}
			if (!occSources.isEmpty()) {
				if (addSep)
					connObjMsg += ", ";
				connObjMsg += String.format(occSources.size() == 1 ? Intl.intl("%d occupant source") : Intl.intl("%d occupant sources"), occSources.size());
				addSep = true;
			}

			String msg = String.format(d_enable
					? Intl.intl("Other connected objects (%s) will be enabled.\n Do you still want to enable selected objects?")
					: Intl.intl("Other connected objects (%s) will be disabled.\n Do you still want to disable selected objects?"), connObjMsg);
			String title = d_enable ? Intl.intl("Enable?") : Intl.intl("Disable?");

			int choice = md.ui(() -> JOptionPane.showConfirmDialog(app.getActiveFrame(), msg, title, JOptionPane.YES_NO_OPTION));

			// Any answer other than Yes cancels, including closing the dialog, which returns
			// CLOSED_OPTION.
			if (choice != JOptionPane.YES_OPTION)
				return Optional.empty();
		}

		// The result is the selection followed by the extras. The cast holds because the filter
		// kept only ICompElement instances.
		Set<ICompElement> collectedObjs = new LinkedHashSet<>(sel);
		connObjs.forEach(o->collectedObjs.add((ICompElement)o));
		return Optional.of(collectedObjs);
	}
}

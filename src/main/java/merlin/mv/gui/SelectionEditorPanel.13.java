package merlin.mv.gui;
import common.data.ElevatorType;
import common.data.IElevatorTimingModel;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CreateElevator;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.Floor;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.data.egress.geom.SpeedModifier;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.NewElevatorDlg;
import merlin.gui.PriorityChooser;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import thunderheadeng.gui.IListenerStripper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashSet;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{
   public abstract static class ASinglePropConnection<T extends JComponent> extends APropConnection<T>
   {
      private Object d_prop;

      public ASinglePropConnection(Object prop, T control)
      {
         this(prop, control, true);
      }

      public ASinglePropConnection(Object prop, T control, boolean commitOnEnter)
      {
         super(control, commitOnEnter);
         d_prop = prop;
      }

      @Override
      protected void forceCommit()
      {
         MerlinData md = MerlinApp.getApp().getData();
         md.pauseUpdates();
         setProp(d_prop, d_data, d_control);
         // Updates are resumed before the modified flag is cleared, so any refresh fired by the
         // resume sees the control as still dirty. If setProp throws, resumeUpdates is never
         // reached and updates stay paused.
         md.resumeUpdates();
         setModified(d_control, false);
      }

      @Override
      protected void initFromProp()
      {
         // Runs under the update lock so that changes made to the control while loading from the
         // property are not taken as user edits and committed back.
         runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
      }

      public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);

      protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);
   }

   /**
    * Connects the profile chooser to the component restrictions of the occupant profiles: selected profiles accept
    * the selected objects, unselected profiles reject them.
    */
   private static class ProfileFilterConn extends ASinglePropConnection<SetChooser<OccProfile>>
   {
      private final MerlinData md;
      private final Observer  d_observer;

      public ProfileFilterConn(Object prop, SetChooser<OccProfile> control, MerlinData md)
      {
         super(prop, control);
         this.md = md;
         // Any change in the chooser commits at once, not on Enter. The observer is attached only
         // while bound, so loading before bind does not commit.
         d_observer = (o, arg) -> runCommitOp("update");
      }

      @Override
      public void bind(Collection<ICompElement> objs)
      {
         getControl().addObserver(d_observer);
         super.bind(objs);
      }

      @Override
      public void release()
      {
         super.release();
         getControl().removeObserver(d_observer);
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp)
      {
         Set<OccProfile> selectedProfiles = comp.getObjs();
         Set<OccProfile> unSelectedProfiles = comp.getUnselectedObjs();

         Undo.begin(Intl.intl("Edit Restricted Profiles"));
         // Restore points for every profile are recorded before anything changes, so one undo
         // brings back the restrictions of both the selected and the unselected profiles.
         Undo.insertUndoEntry_propRestore(md, md.profiles.flatten(OccProfile.class), OccProfile.PROP_RESTRICTED_COMPONENTS);

         // Selected profiles accept the applicable objects
         for (OccProfile prof : selectedProfiles)
         {
            // Restrictions are replaced, not changed in place: accept returns a new value that is
            // stored back on the profile.
            OccProfile.CompRestrictions restrictedComps = (OccProfile.CompRestrictions) prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
            // Selected objects whose type cannot be restricted are skipped, so they are neither
            // accepted nor rejected.
            List<? extends ICompElement> acceptObjs = objs.stream().filter(obj -> OccProfile.CompRestrictions.isAcceptableType(obj.getClass())).toList();

            restrictedComps = restrictedComps.accept(acceptObjs);
            prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
         }

         // Unselected profiles reject the applicable objects
         for (OccProfile prof : unSelectedProfiles)
         {
            OccProfile.CompRestrictions restrictedComps = (OccProfile.CompRestrictions) prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);
            List<? extends ICompElement> rejectObjs = objs.stream().filter(obj -> OccProfile.CompRestrictions.isAcceptableType(obj.getClass())).toList();

            restrictedComps = restrictedComps.reject(rejectObjs);
            prof.setProperty(OccProfile.PROP_RESTRICTED_COMPONENTS, restrictedComps);
         }

         Undo.end(md);
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, SetChooser<OccProfile> comp)
      {
         Set<OccProfile> selectedProfs = new LinkedHashSet<>();

         boolean firstObj = true;

         for (ICompElement obj : objs)
         {
            for (OccProfile prof : MerlinApp.getApp().getData().profiles.flatten(OccProfile.class))
            {
               OccProfile.CompRestrictions restrictedComps = (OccProfile.CompRestrictions) prof.getProperty(OccProfile.PROP_RESTRICTED_COMPONENTS);

               // if this is the first object being inspected, populate with all profiles that include it
               if (firstObj)
                  if (restrictedComps.isAccepted(obj))
                     selectedProfs.add(prof);

               if (!firstObj)
                  // check if all objects have the same profiles: if so, set them, otherwise clear the control (show
                  // that the property value is not uniform)
                  if ((restrictedComps.isAccepted(obj) && !selectedProfs.contains(prof)) || (!restrictedComps.isAccepted(obj) && selectedProfs.contains(prof)))
                  {
                     // Passing null shows the mixed state, meaning the profiles differ between the
                     // selected objects.
                     comp.setObjs(null);
                     return;
                  }
            }

            firstObj = false;
         }

         comp.setObjs(selectedProfs);
      }
   }

   private static Set<Elevator> getElevators(Collection<? extends ICompElement> objs)
   {
      // Identity-based and insertion ordered, so an elevator reached both directly and through a
      // composite is counted once.
      Set<Elevator> elevators = new LinkedIdentityHashSet<>();

      for (ICompElement obj : objs)
         if (obj instanceof Elevator)
            elevators.add((Elevator) obj);
         else if (obj instanceof Composite)
            elevators.addAll(((Composite) obj).getDeepMembers(Elevator.class));

      return elevators;
   }

   /**
    * Connects a combo box for selecting a floor either for pickup or discharge. If it is for discharge, it also
    * offers to update legacy elevator timing models.
    */
   private static class ElevatorFloorConn extends ComboPropConn<Floor>
   {
      private final boolean                 isDischargeConn;
      private       Component[]             sameWidthComps;

      public ElevatorFloorConn(CompElementActions.IObjectProp<ICompElement, Floor> prop, guiComboBox<Floor> control, boolean isDischargeConn, Component ... sameWidthComps)
      {
         super(prop, control);
         this.isDischargeConn = isDischargeConn;
         this.sameWidthComps = sameWidthComps;
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
      {
         // Stays null when the selection holds no elevators; the filter below then calls contains
         // on null as soon as it runs.
         Set<Floor> allServableFloors = null;

         for (Elevator elevator : getElevators(objs))
         {
            Collection<Floor> serveFloors = elevator.getServableFloors();
            if (allServableFloors == null)
               allServableFloors = new IdentityHashSet<>(serveFloors);
            else
               // Keep all floors that all selected elevators have in common
               allServableFloors.retainAll(serveFloors);
         }

         final Set<Floor> availFloors = allServableFloors;

         // Listeners are stripped while the filter changes the items, so the item changes are not
         // taken as a user selection and committed.
         IListenerStripper ls = guiUtil.stripListeners(comp);
         ((MerlinComboBox<Floor>) comp).setFilter(new Predicate<Floor>()
         {
            @Override
            public boolean test(Floor o)
            {
               return availFloors.contains(o);
            }
         });
         ls.restore();

         // calculate new width and change other component widths, if desired
         int cbWdith = comp.getPreferredSize().width;
         // The listed components are made as wide as the combo box. Only their preferred width
         // changes; their height is kept.
         for (Component c : sameWidthComps)
         {
            Dimension d = c.getPreferredSize();
            c.setPreferredSize(new Dimension(cbWdith, d.height));
         }

         // The base class loads the selection only after the filter has set which floors are
         // offered.
         super.initFromProp(prop, objs, comp);
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Floor> comp)
      {
         // A negative index means nothing is selected, for example after a non-uniform load, and
         // there is nothing to commit.
         if (comp.getSelectedIndex() < 0)
            return;
         else if (!isDischargeConn)
         {
            super.setProp(prop, objs, comp);
            return;
         }

         MerlinData md = MerlinApp.getApp().getData();

         // Only elevators that define the timing model locally and use the distance model are
         // offered the update. Inherited models are left unchanged.
         List<ICompElement> newTimingModelObjs = CompElementActions.flattenToLocallyDefined(Elevator.PROP_TIMING_MODEL, objs).stream()
               .filter(c -> c.getProperty(Elevator.PROP_TIMING_MODEL) instanceof IElevatorTimingModel.DistModel)
               .collect(Collectors.toList());

         IElevatorTimingModel newTimingModel = null;
         // If some elevators need a new timing model, prompt for it before applying changes
         if (!newTimingModelObjs.isEmpty())
            try
            {
               int option = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),
                     "<html>" + String.format(Intl.intl("%d selected elevators use a legacy timing model that might report incorrect<br>floor pickup/discharge times if the discharge floor is changed. Would you like<br>to update the timing models to work with any discharge floor?"),
                           newTimingModelObjs.size()),
                     Intl.intl("Update Floor Timing Model?"), JOptionPane.YES_NO_CANCEL_OPTION);

               if (option == JOptionPane.YES_OPTION)
               {
                  guiDialog timingDlg = new guiDialog(MerlinApp.getApp().getActiveFrame(), Intl.intl("Elevator Timing"), 9);
                  NewElevatorDlg.TimingPnl timingPnl = new NewElevatorDlg.TimingPnl(objs, getSelectionOverrideCallback());
                  timingDlg.getDialogPane().add(timingPnl);
                  timingPnl.load(CreateElevator.getLastTimingModel());

                  // Closing the timing dialog with anything other than OK cancels the floor change
                  // as well, the same way Cancel on the prompt does.
                  if (timingDlg.doModal() == 1)
                     newTimingModel = timingPnl.save();
                  else
                     throw new CancellationException();
               }
               else if (option != JOptionPane.NO_OPTION)
                  throw new CancellationException(); // The prompt was cancelled or closed
            }
            catch (CancellationException e)
            {
               // Restore the combo box to its original value
               initFromProp(prop, objs, comp);
               return;
            }

         // The floor change and the timing model change are grouped into one undo step, so a
         // single undo reverts both.
         Undo.begin(Intl.intl("Set Discharge Floor"));
         ((CompElementActions.IObjectProp) prop).set(md, objs, comp.getSelectedItem());
         if (newTimingModel != null)
            new CompElementActions.DefProp<IElevatorTimingModel>(Elevator.PROP_TIMING_MODEL).set(md, newTimingModelObjs, newTimingModel);
         initFromProp(prop, objs, comp);
         Undo.end(md);
      }
   }

   private static class ElevatorPriorityTypeConn extends ASinglePropConnection<PriorityChooser<Floor>>
   {
      public ElevatorPriorityTypeConn(Object prop, PriorityChooser<Floor> control)
      {
         super(prop, control);
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
      {
         // Commit does not write any property. It only recomputes whether the priority chooser
         // applies, which is the case only for uniformly EVAC elevators. A non-uniform type
         // compares unequal to EVAC, so the chooser is then disabled.
         Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
         comp.setApplicable(type.equals(ElevatorType.EVAC));
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
      {
         Object type = Composite.getProperty(Elevator.PROP_TYPE, getObjs());
         comp.setApplicable(type.equals(ElevatorType.EVAC));
      }
   }

   private static class ElevatorPriorityConn extends ASinglePropConnection<PriorityChooser<Floor>>
   {
      public ElevatorPriorityConn(Object prop, PriorityChooser<Floor> chooser)
      {
         super(prop, chooser);
         getControl().getComm().addObserver(new Observer()
         {
            @Override
            public void update(Observable o, Object arg)
            {
               onControlChanged();
            }
         });
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
      {
         Object availFloorsObj = Composite.getProperty(Elevator.PROP_SERVABLE_FLOORS, getObjs());
         // A non-uniform or missing servable-floor value falls back to the empty set, so the
         // filter then hides every floor.
         final Set<Floor> availFloors = availFloorsObj instanceof Set ? (Set<Floor>) availFloorsObj : Collections.<Floor> emptySet();
         comp.setFilter(new Predicate<Floor>()
         {
            @Override
            public boolean test(Floor o)
            {
               return availFloors.contains(o);
            }
         });

         Object priority = Composite.getProperty(prop, objs);
         Object type = Composite.getProperty(Elevator.PROP_TYPE, objs);

         // When the selected elevators have different types, the priority is shown as unset rather
         // than taken from any one of them.
         if (type.equals(ICompElement.NON_UNIFORM))
            comp.setPriority(null);
         else
         {
            comp.setPriority(priority instanceof List ? (List<Floor>) priority : null);
         }

         comp.setModified(false);
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, PriorityChooser<Floor> comp)
      {
         List<Floor> floorPriority = comp.getPriority();
         if (floorPriority == null)
            return;

         // create a list of just the default evac floor and below
         int defaultIndex = 0;
         // Finds the last place where the working Z goes up from one entry to the next. For
         // example, with Z values 10, 5, 20, 15 the rises are at 1->2, so defaultIndex is 2 and
         // floors 0 and 1 are kept.
         for (int m = 0; m < floorPriority.size() - 1; m++)
         {
            Floor f1 = floorPriority.get(m);
            Floor f2 = floorPriority.get(m + 1);
            if (f1.getWorkingZ().compareTo(f2.getWorkingZ()) < 0)
               defaultIndex = m + 1;
         }
         if (defaultIndex == 0)
            floorPriority = Collections.<Floor> emptyList();
         else if (defaultIndex < floorPriority.size() - 1)
         {
            // Trim the list to the floors before the default index
            floorPriority = floorPriority.subList(0, defaultIndex);
         }

         // Writes through the overload that takes a value, then reloads the chooser so it shows
         // the trimmed list that was actually stored.
         setProp(prop, objs, floorPriority);
         initFromProp(prop, objs, comp);
      }

      public void setProp(Object prop, Collection<? extends ICompElement> objs, Object val)
      {
         List<Floor> floorPriority = (List<Floor>) val;

         MerlinData md = MerlinApp.getApp().getData();

         Undo.begin(Intl.intl("Edit Floor Priority"));
         Undo.insertUndoEntry_propRestore(md, objs, prop);
         Composite.setProperty(prop, floorPriority, objs);
         Undo.end(md);
      }
   }

   private static class OnewayComboBox extends guiComboBox<EgressDoorDir>
   {
      private static final long serialVersionUID = 7458733946367811681L;

      public OnewayComboBox()
      {
         // ALL is listed first and stands for travel in both directions, that is, one-way travel
         // turned off.
         super(new EgressDoorDir[] { EgressDoorDir.ALL, EgressDoorDir.EAST, EgressDoorDir.WEST, EgressDoorDir.NORTH, EgressDoorDir.SOUTH });
         setRenderer(new DefaultListCellRenderer()
         {
            private static final long serialVersionUID = -3213510783145668673L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
               Component c = super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
               // A null value renders as an empty label. ALL falls to the default branch and is
               // shown as disabled.
               String name = "";
               if (value != null)
                  switch ((EgressDoorDir) value)
                  {
                     case EAST:
                        name = Intl.intl("+X");
                        break;
                     case WEST:
                        name = Intl.intl("-X");
                        break;
                     case NORTH:
                        name = Intl.intl("+Y");
                        break;
                     case SOUTH:
                        name = Intl.intl("-Y");
                        break;
                     default:
                        name = Intl.intl("<disabled>");
                        break;
                  }
               setText(name);
               return c;
            }
         });
      }
   }

   /**
    * Travel direction property for connectors. When one-way travel is disabled, corridors that are moving
    * walkways get the default speed modifier.
    */
   private static class OnewayProp extends CompElementActions.DefProp<EgressDoorDir>
   {
      public OnewayProp()
      {
         super(IEgressConnector.TRAVEL_DIR);
      }

      @Override
      public void set(MerlinData md, Collection<? extends ICompElement> objs, EgressDoorDir dir)
      {
         super.set(md, objs, dir);

         // Only turning one-way travel off resets moving walkways to the default speed modifier.
         // Choosing a direction leaves the speed modifiers as they are.
         if (dir == EgressDoorDir.ALL)
         {  // one-way travel disabled - moving walkways are removed
            Collection<EgressCorridor> corridors = MerlinUtil.flatten(objs, EgressCorridor.class);

            // Make a list of corridor objects that are moving walkways
            List<EgressCorridor> escalators = new ArrayList<EgressCorridor>();
            for (EgressCorridor corridor : corridors)
            {
               SpeedModifier mod = corridor.getSpeedModifier();
               if (mod.isMovingWalkway())
                  escalators.add(corridor);
            }

            // Remove moving walkway condition from selected object
            // properties, if any of them.
            if (!escalators.isEmpty())
            {
               SpeedModifier newMod = SpeedModifier.DEFAULT;
               // The speed restore point is recorded only when some corridor changes, so no undo
               // entry is added when nothing changes.
               Undo.insertUndoEntry_propRestore(md, escalators, IEgressOccupiable.SPEED_MODIFIER);
               Composite.setProperty(IEgressOccupiable.SPEED_MODIFIER, newMod, escalators);
            }
         }
      }
   }

   /**
    * Simple connection from a combo box to a property.
    */
   public static class ComboPropConn<T> extends ASinglePropConnection<guiComboBox<T>>
   {
      private final String d_actionName;

      public ComboPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control)
      {
         this(Intl.intl("Set Property"), prop, control);
      }

      public ComboPropConn(String actionName, CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control)
      {
         super(prop, control);
         d_actionName = actionName;
         control.addItemListener(this);
         if (control instanceof MerlinComboBox)
            setUpdateLock(((MerlinComboBox<T>) control).getUpdateLock());
      }

      @Override
      public void itemStateChanged(ItemEvent e)
      {
         if (e.getStateChange() == ItemEvent.SELECTED)
         {
            if (isLocked())
               return;

            // The commit is deferred until the event finishes, so the combo box has settled on its
            // new selection before the property is written.
            SwingUtilities.invokeLater(new Runnable()
            {
               @Override
               public void run()
               {
                  onControlChanged();
               }
            });
         }
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp)
      {
         IListenerStripper ls = guiUtil.stripListeners(comp);

         Object val = ((CompElementActions.IObjectProp) prop).get(MerlinApp.getApp().getData(), objs);
         // Mixed or unsupported values show as no selection, and setProp then skips them because
         // the index is negative.
         if (val == ICompElement.NON_UNIFORM || val == ICompElement.NOT_SUPPORTED)
            comp.setSelectedItem(null);
         else
            comp.setSelectedItem(val);

         comp.setModified(false);
         ls.restore();
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp)
      {
         // An editable box may commit typed text that matches no item, so an empty index only
         // blocks non-editable boxes.
         if (!comp.isEditable() && comp.getSelectedIndex() < 0)
            return;

         setPropRecursive(d_actionName, (CompElementActions.IObjectProp) prop, objs, comp.getSelectedItem());
         initFromProp(prop, objs, comp);
      }
   }

   public static class FollowGroupLeaderPropConn extends BoolPropConnection
   {
      private CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp;
      private MerlinData md;

      public FollowGroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, Boolean> prop, CompElementActions.IObjectProp<ICompElement, EgressAgent> leaderProp,
            guiMultiStateCheckBox control, MerlinData md)
      {
         super(prop, control);
         this.leaderProp = leaderProp;
         this.md = md;
      }

      @Override
      public void setProp(Object prop, Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp)
      {
         // state 2 is the mixed state
         if (comp.getState() != 2)
         {
            Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;

            if (!newval)
            {  // Clearing property - also clear the group leader
               // Clearing the leader and the follow flag share one undo step. Turning the flag on
               // leaves the leader unchanged.
               Undo.begin(Intl.intl("Set Follow Movement Group Leader"));
               setPropRecursive(Intl.intl("Set Movement Group Leader"), leaderProp, objs, null);
               super.setProp(prop, objs, comp);
               Undo.end(md);
            }
            else
               super.setProp(prop, objs, comp);
         }
      }
   }

   public static class GroupLeaderPropConn<T extends ICompElement> extends ComboPropConn<T>
   {
      public GroupLeaderPropConn(CompElementActions.IObjectProp<ICompElement, T> prop, guiComboBox<T> control)
      {
         super(Intl.intl("Set Movement Group Leader"), prop, control);
      }

      @Override
      public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp)
      {
         // The list is emptied first, so anything but a single OccGroupObj leaves no choices and
         // no selection loaded.
         comp.setItems(new ICompElement[0]);

         if (objs.size() == 1)
         {
            Object obj = objs.iterator().next();
            if (obj instanceof OccGroupObj)
            {
               Collection<Proxy> proxies = ((OccGroupObj) obj).flatten(Proxy.class);
               // The choices are the objects that the group's proxies point to, not the proxies
               // themselves.
               for (Proxy p : proxies)
                  comp.add(p.getObj());

               super.initFromProp(prop, objs, comp);
            }
         }
      }
   }
}

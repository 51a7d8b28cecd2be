package merlin.mv.gui;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Semaphore;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.Proxy;
import merlin.data.egress.FloorSort;
import merlin.data.egress.agents.EgressAgent;
import merlin.geom.GeomUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.scene3d.geom.IMaterial;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.SemaphoreLock;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver
{

    /** Fills the combo box with the members of a single selected movement group. */
    public static class GroupLeaderPropConn<T extends ICompElement> extends ComboPropConn<T>
    {
        public GroupLeaderPropConn(IObjectProp<ICompElement, T> prop, guiComboBox<T> control)
        {
            super(Intl.intl("Set Movement Group Leader"), prop, control);
        }


        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<T> comp)
        {
            // The list is cleared first so that a selection of zero or several objects, or a
            // single non-group object, leaves the combo box empty instead of showing stale
            // members.
            comp.setItems(new ICompElement[0]);
            if (objs.size() == 1)
            {
                Object obj = objs.iterator().next();
                if (obj instanceof OccGroupObj)
                {
                    // Every proxy nested in the group is flattened out, so members of subgroups
                    // are offered as possible leaders too.
                    Collection<Proxy> proxies = ((OccGroupObj)obj).flatten(Proxy.class);
                    for (Proxy p : proxies)
                    {
                        comp.add(p.getObj());
                    }
                    // The current leader is loaded only after the members are added, so the
                    // selected value can match an item already in the list.
                    super.initFromProp(prop, objs, comp);
                }
            }
        }
    }

    
    /** Edits all of the floor sort properties */
    private static class FloorSortPnl extends EditorPanel
    {

        private static final long serialVersionUID = -1767295841240590359L;
        
        private final guiMultiStateCheckBox d_autoCreateFloorsCB;
        private final guiUnitDoubleField d_autoFloorDistFld;
        private final guiMultiStateCheckBox d_autoSortCompsCB;
        
        public FloorSortPnl(MerlinData md)
        {
            super();
            IPropConnection conn;
            GridBagHelper gb;
            guiLabel lbl;
            guiLabel title;
            
            d_autoCreateFloorsCB = new guiMultiStateCheckBox(Intl.intl("Automatically create floors"));
            d_autoSortCompsCB = new guiMultiStateCheckBox(Intl.intl("Auto sort egress components"));
            // The floor height must be strictly above zero; the false flag is passed to the range
            // as given.
            d_autoFloorDistFld = new MerlinUDF(0, DoubleVR.above(0.0, false));
            
            // tooltips
            guiUtil.setLongTooltip(d_autoCreateFloorsCB, Intl.intl("Automatically create new floors when adding/modifying egress\n" +
                                                             "components if they are outside the <b>Floor height</b> of "+
                                                             "the previous floor."));
            lbl = new guiLabel(Intl.intl("Floor height:"));
            lbl.setToolTipText(Intl.intl("The minimum distance between floors to automatically create a new floor."));
            guiUtil.setLongTooltip(d_autoSortCompsCB, Intl.intl("Automatically sort new and modified egress components (rooms, doors, etc.)\n" +
                                                          "into appropriate floors."));
            
            // match the field height to the checkbox
            d_autoFloorDistFld.setPreferredSize(new Dimension(d_autoFloorDistFld.getPreferredSize().width,
                                                              d_autoCreateFloorsCB.getPreferredSize().height-2));


            // enable/disable floor dist controls based on checkbox state
            // tie auto-floor distance to auto-floors option
            LinkStatus.link2(d_autoCreateFloorsCB, lbl, d_autoFloorDistFld);
            // Auto sorting gates auto floor creation, which in turn gates the floor height label
            // and field, so the distance can only be edited when both options apply.
            LinkStatus.link2(d_autoSortCompsCB, d_autoCreateFloorsCB, lbl, d_autoFloorDistFld);

            // add listeners
            // auto sort selected floors
            conn = new BoolConn(FloorSort.AUTO_SELECT_FLOOR, d_autoSortCompsCB);
            addConnection(conn);

            // minimum auto floor dist
            conn = new UDConn(FloorSort.MIN_AUTO_FLOOR_DIST, d_autoFloorDistFld);
            addConnection(conn);

            // auto create floors
            conn = new BoolConn(FloorSort.AUTO_CREATE_FLOOR, d_autoCreateFloorsCB);
            addConnection(conn);


            // create panel
            
            // title
            title = new guiLabel(Intl.intl("Floor Creation/Sorting"));
            title.setFont(title.getFont().deriveFont(Font.BOLD));
            
            // panel
            gb = new GridBagHelper(this);
            gb.rowSpace = 1;

            gb.addRow(new Object[] { title, 2 });
            gb.indent();
            gb.addRow(d_autoSortCompsCB, GridBagHelper.REMAINING);
            gb.addRow(d_autoCreateFloorsCB, GridBagHelper.REMAINING);
            gb.indent();
            gb.addRow(lbl, d_autoFloorDistFld);
            gb.finalizeRows();
        }

        
        @Override
        public void update(Events events)
        {
            // Floor options live on the data model rather than on the selection, so only events
            // touching FloorSort need to reload these controls.
            if (!events.isAffected(FloorSort.class))
                return;

            super.update(events);
        }
        
        
        private class BoolConn extends BoolPropConnection
        {
            public BoolConn(FloorSort.Prop<Boolean> prop, guiMultiStateCheckBox cb)
            {
                super(new FloorProp<>(prop), cb);
            }
            
            @Override
            protected boolean isDataEmpty()
            {
                // the floor options do not depend on the selected objects
                return false;
            }
        }

        
        private class UDConn extends UDPropConnection
        {
            public UDConn(FloorSort.Prop<UnitDouble> prop, guiUnitDoubleField cb)
            {
                super(new FloorProp<>(prop), cb);
            }
            
            
            @Override
            protected boolean isDataEmpty()
            {
                // the floor options do not depend on the selected objects
                return false;
            }
        }

        
        /**
         * Adapts a FloorSort option to the object property interface so the standard connections
         * can edit it; the selected objects are ignored for both reading and writing.
         */
        private static class FloorProp<ValT> implements IObjectProp<ICompElement, ValT>
        {

            private final FloorSort.Prop<ValT> d_floorProp;

            
            public FloorProp(FloorSort.Prop<ValT> floorProp)
            {
                d_floorProp = floorProp;
            }
            
            
            @Override
            public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs)
            {
                return objs;
            }

            
            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs)
            {
                return md.floorSortOptions.get(d_floorProp);
            }


            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, ValT newVal)
            {
                // The restore entry is recorded before the change so that undo brings back every
                // floor sort option at once.
                Undo.begin(Intl.intl("Set Property"));
                Undo.insertUndoEntry_restore(md, md.floorSortOptions);
                
                md.floorSortOptions.set(d_floorProp, newVal);

                Undo.end(md);
            }
            
        }
    }
    

    
    /**
     * Edits movement-group data (max distance, slowdown time, leader, etc).
     *
     */
    private static class OccGroupPnl extends EditorPanel
    {

        private static final long serialVersionUID = 1328596925645869644L;
        private EditorPanel panel1 = new EditorPanel();
        private EditorPanel panel2 = new EditorPanel();
        
        public OccGroupPnl(MerlinData md)
        {
            // The first panel holds the distance, slowdown and leader rows and the second holds
            // social distance and color; the group panel exposes both through getPanels.
            WrappedComp<guiMultiStateCheckBox> cbFollowLeader = checkBoxOverride(this.panel1, OccGroupObj.PROP_REQUIRES_GROUP_LEADER, true);
            WrappedComp<guiMultiStateCheckBox> cbRespectSocialDist = checkBoxOverride(this.panel2, OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, false);
            MerlinComboBox<EgressAgent> leaderCb = new MerlinComboBox<>(md, EgressAgent.class, new EgressAgent[0]);
            // The leader combo box is enabled only while the follow-leader checkbox is set.
            LinkStatus.link2(cbFollowLeader.comp, leaderCb);
            MerlinUDF maxDistanceFld = new MerlinUDF(0, DoubleVR.above(0.0, true));
            MerlinUDF slowdownTimeFld = new MerlinUDF(SI.SECOND, UnitDoubleVR.above(0.0, SI.SECOND, true));
            WrappedComp<guiLabel> lMaxDist = SelectionEditorPanel.lblOverride(this.panel1, OccGroupObj.PROP_MAX_DISTANCE);
            ColorButton colorBtn = newColorButton();
            int height = (int)colorBtn.getPreferredSize().getHeight();
            // Only the width is fixed at 70; the button keeps its own preferred height.
            colorBtn.setPreferredSize(new Dimension(70, height));
            
            // Panel1
            GridBagHelper gb = new GridBagHelper(this.panel1);
            gb.rowSpace = 2;
            gb.addRow(lMaxDist, maxDistanceFld, 1.0, GridBagHelper.REMAINING);
            WrappedComp<guiLabel> lSlowDown = SelectionEditorPanel.lblOverride(this.panel1, OccGroupObj.PROP_SLOWDOWN_TIME);
            gb.addRow(lSlowDown, slowdownTimeFld, 1.0, GridBagHelper.REMAINING);
            gb.addRow(cbFollowLeader, leaderCb, 1.0, GridBagHelper.REMAINING);
            
            // Panel2
            gb = new GridBagHelper(this.panel2);
            gb.rowSpace = 2;
            gb.addRow(cbRespectSocialDist, 1.0, GridBagHelper.REMAINING);
            gb.addRow(SelectionEditorPanel.lblOverride(this.panel2, OccGroupObj.PROP_COLOR), colorBtn);
            gb.finalizeRows();

            // bind props to controls
            DefProp<EgressAgent> leaderProp = new DefProp<>(OccGroupObj.PROP_GROUP_LEADER);
            // The follow-leader connection also takes the leader property, so both are handled
            // together when the checkbox changes.
            this.panel1.addConnection(new FollowGroupLeaderPropConn(new DefProp<>(OccGroupObj.PROP_REQUIRES_GROUP_LEADER), leaderProp, cbFollowLeader.comp, md));
            this.panel1.addConnection(new GroupLeaderPropConn<>(leaderProp, leaderCb));
            this.panel1.addConnection(new UDPropConnection(new DefProp<>(OccGroupObj.PROP_MAX_DISTANCE), maxDistanceFld));
            this.panel1.addConnection(new UDPropConnection(new DefProp<>(OccGroupObj.PROP_SLOWDOWN_TIME), slowdownTimeFld));
            this.panel2.addConnection(new BoolPropConnection(new DefProp<>(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP), cbRespectSocialDist.comp));
            this.panel2.addConnection(new ColorConn(colorBtn, OccGroupObj.PROP_COLOR));
        }

        public List<EditorPanel> getPanels() {
        	return Arrays.asList(this.panel1, this.panel2);
        }
    }


    /**
     * A connection between GUI controls and a property of the selected objects.
     */
    public static interface IPropConnection extends IEventObserver
    {

        /** Binds the data objects to this property connection. */
        void bind(Collection<ICompElement> objs);
        /** Releases the data objects bound to this property connection. */
        void release();
        
        /** Forces the bound controls to be written to the underlying data. */
        void commit();
        
    }
    

    /** Forwards the control's events to {@link #onControlChanged()}. */
    public static abstract class APropEditorListener implements ItemListener, FocusListener, KeyListener, ActionListener, IEventObserver
    {

        public abstract void onControlChanged();
        
        
        @Override
        public void itemStateChanged(ItemEvent e)
        {
            onControlChanged();
        }

        @Override
        public void focusGained(FocusEvent e)
        { }

        @Override
        public void focusLost(FocusEvent e)
        {
            // Temporary focus loss, such as switching windows or opening a popup, does not commit,
            // so a half-typed value is not written too early.
            if(!e.isTemporary())
                onControlChanged();
        }

        @Override
        public void keyPressed(KeyEvent e)
        { }

        @Override
        public void keyReleased(KeyEvent e)
        { }

        @Override
        public void keyTyped(KeyEvent e)
        { }

        @Override
        public void actionPerformed(ActionEvent evt)
        {
            onControlChanged();
        }
    }

    
    /**
     * Commits data from the GUI back to the objects.
     * @param <T>  The type of GUI data to edit.
     */
    public static abstract class APropConnection<T extends JComponent> extends APropEditorListener implements IPropConnection
    {

        protected T d_control;
        protected Collection<ICompElement> d_data;
        private Action d_listenerAction;
        /** The lock is held while the data is loaded to and from the GUI. */
        protected Semaphore d_lock;
        /** If not live, updates don't trigger an automatic write to the property. */
        protected boolean d_live;

        
        protected APropConnection(T control) { this(control, true); }
        
        protected APropConnection(T control, boolean commitOnEnter)
        {
            d_control = control;
            d_live = true;
            // A single permit makes the semaphore act as a mutex; setUpdateLock can replace it so
            // several connections share one lock.
            d_lock = new Semaphore(1);
            d_listenerAction = new AbstractAction()
            {
                    private static final long serialVersionUID = 3563125676559170424L;

                    @Override
                    public void actionPerformed(ActionEvent evt)
                    {
                        onControlChanged();
                    }
            };
            
            // When enabled, pressing ENTER in the control commits through the same path as other
            // edits.
            if (commitOnEnter)
            {
                // add key listeners for ENTER key
                KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
                // The binding uses the control's default input map, which applies only while the
                // control itself has focus.
                d_control.getInputMap().put(enter, "enter");
                d_control.getActionMap().put("enter", d_listenerAction);
            }
        }

        
        public T getControl()
        {
            return d_control;
        }
        
        
        /** Sets the lock that will be enabled while this control is being updated. */
        public void setUpdateLock(Semaphore lock)
        {
            d_lock = lock;
        }
        
        
        public Semaphore getUpdateLock()
        {
            return d_lock;
        }
        
        
        /** @return  true if the semaphore has no more permits. */
        protected boolean isLocked()
        {
            // Zero permits means a load or commit is in progress, so events caused by writing to
            // the control can be told apart from user edits.
            return d_lock.availablePermits() == 0;
        }

        
        public Collection<ICompElement> getObjs()
        {
        	return this.d_data;
        }
        
        
        protected boolean isDataEmpty()
        {
            return d_data == null || d_data.isEmpty();
        }
        
        
        protected boolean isModified(T comp)
        {
            if (d_control instanceof Modifiable)
            {
                return ((Modifiable)d_control).isModified();
            }
            // Controls that cannot report modification are always treated as changed, so they are
            // committed on every trigger.
            return true; // no known way to handle this -- have to assume it was changed
        }

        protected void setModified(T comp, boolean modified)
        {
            if (comp instanceof Modifiable)
            {
                ((Modifiable)comp).setModified(modified);
            }
        }
        
        
        @Override
        public void update(Events events)
        {
            // Nothing is reloaded once the connection has no bound objects, including after
            // release.
            if (isDataEmpty())
                return;
            
            initFromProp();
        }

        
        @Override
        public void keyPressed(KeyEvent evt)
        {
        }
        

        public void setLive(boolean live)
        {
            d_live = live;
        }


        public boolean isLive()
        {
            return d_live;
        }
        
        
        @Override
        public void onControlChanged()
        {
            // When not live, control changes are ignored and data is written only by an explicit
            // commit.
            if(d_live)
                runCommitOp("onControlChanged");
        }
        
        
        protected void runCommitOp(String methodName)
        {
            // The commit runs under this connection's lock, so a reload of the control cannot
            // overlap a write from it.
            SelectionEditorPanel.runCommitOp(getClass(), methodName, isModified(), d_lock, (app, md) -> forceCommit());
        }
        
        
        @Override
        public final void commit()
        {
            // An unchanged control, or a connection with no bound objects, writes nothing.
            if (!isModified())
                return;
            
            // If the lock is already held, for example while the control is being loaded, the
            // commit is skipped rather than waiting.
            runWhileLocked(() -> forceCommit());
        }
        
        
        protected boolean isModified()
        {
            return !isDataEmpty()
                && isModified(d_control);
        }
        
        
        protected abstract void forceCommit();
        
        
        /** Clears references. This puts the connection in an invalid state. */
        @Override
        public void release()
        {
            // remove object reference
            d_data = Collections.emptyList();
        }


        /** Loads the data into the UI controls. */
        @Override
        public void bind(Collection<ICompElement> objs)
        {
            // The objects are stored at once but loaded later on the event thread, so a bind
            // followed quickly by release or another bind only loads the latest data.
            d_data = objs;
            
            // load later in the EDT
            Runnable r = () ->
                        {
                            // skip if the data was released while this was queued
                            if (isDataEmpty())
                                return;
                            
                            initFromProp();
                        };
            SwingUtilities.invokeLater(r);
        }
        

        protected SemaphoreLock tryLock()
        {
            return new SemaphoreLock(d_lock);
        }


        protected void runWhileLocked(Runnable whileLocked)
        {
            // The lock is taken without blocking; when it cannot be acquired the work is skipped,
            // and the lock is released on exit either way.
            try (SemaphoreLock lock = tryLock())
            {
                if(lock.isValid())
                {
                    whileLocked.run();
                }
            }
        }

        
        /**
         * Updates each of the UI elements with the current data. The data lock will be acquired before looping and released upon exiting.
         * No locks will be acquired on the UI components.
         * If the lock cannot be acquired, nothing will happen and the method returns immediately.
         */
        protected abstract void initFromProp();

    }
    
    
    /**
     * A specialization of {@link APropConnection} for connections between controls and a single property.
     *
     * @param <T>  The type of the control to bind to.
     */
    public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T>
    {

        private Object d_prop;


        public ASinglePropConnection(Object prop, T control)
        { this(prop, control, true); }
        
        public ASinglePropConnection(Object prop, T control, boolean commitOnEnter)
        {
            super(control, commitOnEnter);
            d_prop = prop;
        }
        
        
        @Override
        protected void forceCommit()
        {
            MerlinData md = MerlinApp.getApp().getData();
            // Updates are paused while the property is written so observers see one change, then
            // resumed before the control is marked unmodified.
            md.pauseUpdates();
            
            setProp(d_prop, d_data, d_control);
            
            md.resumeUpdates();
            
            // the changes are committed, so the control is no longer modified
            setModified(d_control, false);
        }
        

        @Override
        protected void initFromProp()
        {
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }


        /**
         * Sets the property of this object based on the given GUI control.
         * @param prop  The property to change.
         * @param objs  The objects to modify.
         * @param comp  The control to receive data from.
         */
        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);
        

        /**
         * Loads the value of the property into the given control.
         * @param prop  The property to store in the control.
         * @param objs  The objects to read from.
         * @param comp  The control to modify.
         */
        protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

    }
    
    
    /**
     * An extension of {@link APropConnection} to support updating multiple properties.
     *
     * @param <T>  The type of control to bind to.
     */
    public static abstract class AMultiPropConnection<T extends JComponent> extends APropConnection<T>
    {

        private Collection<Object> d_props;

        
        public AMultiPropConnection(Collection<Object> props, T control)
        { this(props, control, true); }
        
        
        public AMultiPropConnection(Collection<Object> props, T control, boolean commitOnEnter)
        {
            super(control, commitOnEnter);
            d_props = props;
        }

        
        @Override
        protected void forceCommit()
        {
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            
            setProps(d_props, d_data, d_control);
            
            md.resumeUpdates();
            
            // the changes are committed, so the control is no longer modified
            setModified(d_control, false);
        }
        

        @Override
        protected void initFromProp()
        {
            runWhileLocked(() ->
            {
                // Every property is loaded into the same control in order, so a later property can
                // overwrite what an earlier one set.
                for (Object prop : d_props)
                {
                    initFromProp(prop, d_data, d_control);
                }
            });
        }


        /**
         * Sets the properties from the given GUI control.
         * @param props  The properties to modify.
         * @param objs  The objects to modify.
         * @param comp  The control to receive data from.
         */
        public abstract void setProps(Collection<Object> props, Collection<? extends ICompElement> objs, T comp);


        /** 
         * Sets the GUI control's value to the property. 
         * @param prop  The property to bind to.
         * @param objs  The objects to bind to.
         * @param comp  The control to bind to.
         */
        public abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);

    }
    
    
    private static class MaterialProp extends DefProp<IMaterial>
    {
        public MaterialProp()
        {
            // The cast selects the constructor taking a plain property key.
            super((Object)MerlinData.MATERIAL);
        }


        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs)
        {
            // recursively flatten out BAGs
            return super.get(md, CompElementActions.flattenToLocallyDefined(getProp(), objs));
        }
            
        
        /**
         * Gets the materials of the object, merged into one if they are all the same.
         */
        private IMaterial[] getMats(MerlinData md, Object prop, ICompElement obj)
        {
            IMaterial[] mats = (IMaterial[])obj.getProperty(prop);
            // merge identical materials
            if (mats.length > 1 && MerlinUtil.isUniform(mats))
                mats = new IMaterial[] { mats[0] };
            return mats;
        }
        
        
        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj)
        {
            // return the single material if one; null if none; NON_UNIFORM otherwise
            IMaterial[] mats = getMats(md, prop, obj);
            // No materials reads as null, one as that material, and two or more different ones as
            // NON_UNIFORM; for example two identical entries merge to one and return it.
            if (mats.length == 0)
                return null;
            if (mats.length == 1)
                return mats[0];
            return ICompElement.NON_UNIFORM;
        }
        

        @Override
        public void set(MerlinData md, Collection<? extends ICompElement> objs, IMaterial newVal)
        {
            // recursively set properties of the children of composites
            super.set(md, CompElementActions.flattenToLocallyDefined(getProp(), objs), newVal);
        }

        
        @Override
        protected void set(MerlinData md, Object prop, ICompElement obj, IMaterial newVal)
        {
            // confirm that this is an actual change
            IMaterial[] oldMats = getMats(md, prop, obj);
            // Setting the same single material again is skipped, so texture coordinates are not
            // rebuilt and no change is made.
            if (oldMats.length == 1 && oldMats[0] == newVal)
                return;
            
            // update the texture coordinates on the object (they might not have any)
            if (obj.getPropTypes(1).contains(ImportedGeom.PROP_GEOM))
            {
                IGeomNode newGeom = (IGeomNode)obj.getProperty(ImportedGeom.PROP_GEOM);
                newGeom = GeomUtil.finalizeTexCoords(newGeom, needsTexCoords(newVal));
                obj.setProperty(ImportedGeom.PROP_GEOM, newGeom);
            }
			
			obj.setProperty(prop, new IMaterial[] { newVal });
        }
    
    
        private static boolean needsTexCoords(IMaterial mat)
        {
            // A null material clears the material and needs no texture coordinates.
            if (mat == null)
                return false;
            
            // mat can be of any kind; we have to check whether it's using a texture or not
            return mat.getAttributes().hasTexture();
        }
        
        
        @Override
        protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs,
                IMaterial newVal)
        {
            // special case: also store the geometry, whose texCoords may change
            Undo.insertUndoEntry_propRestore(md, objs, MerlinData.MATERIAL);
            // The geometry is saved for undo only when some object has it, because a material
            // change may have rebuilt its texture coordinates.
            if (Composite.getPropTypes(0, objs).contains(ImportedGeom.PROP_GEOM))
                Undo.insertUndoEntry_propRestore(md, objs, ImportedGeom.PROP_GEOM);
        }
        
    }
    
    
    /** Commits data from a {@link guiUnitDoubleField} to the objects. */
    public static class UDPropConnection extends NumberPropConn<UnitDouble>
    {

        public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control)
        {
            super(prop, (guiValueField)control, UnitDouble.class);
        }

    }
    

    /** Commits data from a {@link guiDoubleField} to the objects. */
    public static class DoublePropConn extends NumberPropConn<Double>
    {
        public DoublePropConn(IObjectProp<ICompElement, Double> prop, guiDoubleField control)
        {
            super(prop, (guiValueField)control, Double.class);
        }
    }

    

    /** Commits data from a {@link guiIntField} to the objects. */
    public static class IntPropConn extends NumberPropConn<Integer>
    {
        public IntPropConn(IObjectProp<ICompElement, Integer> prop, guiIntField control)
        {
            super(prop, (guiValueField)control, Integer.class);
        }
    }

    

    /** Commits data from a {@link guiValueField} to the objects. */
    public static class NumberPropConn<NT> extends ASinglePropConnection<guiValueField<NT>>
    {

        private final Class<NT> d_type;

        public NumberPropConn(IObjectProp<ICompElement, NT> prop, guiValueField<NT> control, Class<NT> type)
        {
            super(prop, control);
            d_type = type;
            // Empty is allowed so a selection with mixed or missing values shows a blank field
            // instead of a wrong number.
            control.setEmptyAllowed(true); // shown empty when the selection has no uniform value
            
            // commit on focus loss and key events
            control.addFocusListener(this);
            control.addKeyListener(this);
        }
        

        @SuppressWarnings("unchecked")
        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp)
        {
            IObjectProp<ICompElement, NT> nProp = (IObjectProp<ICompElement, NT>)prop;
            Object val = nProp.get(MerlinApp.getApp().getData(), objs);

            initFromVal(val, comp);
        }
        

        public void initFromVal(Object val, guiValueField<NT> comp)
        {
            // A value of another type, such as NON_UNIFORM or null, clears the field.
            if(d_type.isInstance(val))
            {
                comp.setValue(d_type.cast(val));
            }
            else
            {
                comp.setValue(null);
            }
            
            // Clearing the modified flag after loading keeps the value just loaded from being
            // written back as if the user had typed it.
            comp.setModified(false); // the value hasn't been changed yet -- must do this now that the data was
                                     // applied directly to the control
        }
        
        
        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiValueField<NT> comp)
        {
            // A blank but valid field writes nothing, so mixed values stay untouched until a
            // number is entered.
            if(comp.validateData(false, true))
            {
                if (comp.getValue() != null)
                {
                    IObjectProp<ICompElement, NT> nprop = (IObjectProp<ICompElement, NT>)prop;
                    apply(nprop, objs, (NT)comp.getValue());
                    // The field is reloaded from the objects after writing, so it shows any value
                    // the property adjusted or rejected.
                    initFromProp(prop, objs, comp); // reload as necessary from the object's new value
                }
            }
            else
            {
                // reset if this value was invalid
                ((guiValueField)comp).setValue(comp.getValue());
            }
            // The text is selected after each commit so the next entry replaces it.
            comp.selectAll();
        }
        

        /**
         * Changes the given property to the given value. Subclasses wishing to restrict the value of the
         * property should override this.
         */
        protected void apply(IObjectProp<ICompElement, NT> prop, Collection<? extends ICompElement> objs, NT value)
        {
            // The value is set recursively under one undo step named Set Property.
            setPropRecursive(Intl.intl("Set Property"), prop, objs, value);
        }
        
    }

}

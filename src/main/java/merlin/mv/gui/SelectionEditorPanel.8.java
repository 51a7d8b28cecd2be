package merlin.mv.gui;
import java.awt.EventQueue;
import java.beans.PropertyChangeListener;
import java.util.Collection;
import java.util.Collections;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import javax.swing.JComponent;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.ChangeBehavior;
import merlin.data.egress.scripting.ChangeProfile;
import merlin.data.egress.scripting.ChangeProfileProp;
import merlin.data.egress.scripting.RevertProfileProp;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.Attractor.Awareness;
import merlin.data.egress.scripting.attractors.Attractor.InfluenceFrom;
import merlin.data.property.IDisplayProp;
import merlin.gui.APropEditPanel;
import merlin.gui.AttractorBehaviorChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.UDVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.gui.behaviors.NewChangeProfilePropPnl;
import merlin.mv.gui.behaviors.NewRevertProfilePropPnl;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    public abstract static class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
        private Object d_prop;

        public ASinglePropConnection(Object prop, T control) {
            this(prop, control, true);
        }

        public ASinglePropConnection(Object prop, T control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_prop = prop;
        }

        @Override
        protected void forceCommit() {
            MerlinData md = MerlinApp.getApp().getData();
            // apply the property change without intermediate update notifications
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }

        @Override
        protected void initFromProp() {
            // Runs under the lock so that the control changes made during initialisation are not
            // taken as user edits to commit.
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }

        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);

        protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);
    }

    public static class UDPropConnection extends NumberPropConn<UnitDouble> {
        public UDPropConnection(IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
            super(prop, control, UnitDouble.class);
        }
    }

    public static class IntPropConn extends NumberPropConn<Integer> {
        public IntPropConn(IObjectProp<ICompElement, Integer> prop, guiIntField control) {
            super(prop, control, Integer.class);
        }
    }
    
    private static class AttractorAwarenessSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public AttractorAwarenessSect(MerlinData md) {
            guiComboBox<Awareness> awarenessCB = guiUtil.newCombo(
                awareness -> awareness == null
                        ? new Pair<>(Intl.intl("<mixed>"), null)
                        : new Pair<>(guiUtil.encodeToHtmlLabel(awareness.name),
                                guiUtil.encodeToHtmlLabel(awareness.desc)), Awareness.values());
            addConnection(new ComboPropConn<>(new DefProp(Attractor.AWARENESS), awarenessCB));

            WrappedComp<guiLabel> radiusLbl = lblOverride(this, Attractor.INFLUENCE_RADIUS);
            // The radius must be strictly above zero metres.
            MerlinUDF radiusFld = new MerlinUDF(0, UnitDoubleVR.above(0.0, SI.METER, false));
            addConnection(new UDPropConnection(new DefProp<>(Attractor.INFLUENCE_RADIUS), radiusFld));

            WrappedComp<guiLabel> roomsLbl = lblOverride(this, Attractor.ROOMS);
            RoomChooser roomsChooser = new RoomChooser(md);
            addConnection(new SetPropConnection<>(Attractor.ROOMS, roomsChooser));

            // shows only the fields that apply to the chosen awareness
            addConnection(new ASinglePropConnection<guiComboBox<Awareness>>(new DefProp(Attractor.AWARENESS), awarenessCB) {
                @Override
                public void setProp(Object prop, Collection<? extends ICompElement> objs,
                        guiComboBox<Awareness> comp) { }
                
                @Override
                protected void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                        guiComboBox<Awareness> comp) {
                    Object val = ((IObjectProp<ICompElement, Object>)prop).get(MerlinApp.getApp().getData(), objs);
                    // A mixed or missing awareness matches neither case, so the radius and room
                    // rows are both hidden.
                    boolean radVisible = val instanceof Awareness && val == Awareness.LINE_OF_SIGHT;
                    radiusLbl.setVisible(radVisible);
                    radiusFld.setVisible(radVisible);
                    boolean roomVisible = val instanceof Awareness && val == Awareness.ROOMS;
                    roomsLbl.setVisible(roomVisible);
                    roomsChooser.setVisible(roomVisible);
                }
            });

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.AWARENESS), awarenessCB, 1.0);
            gb.addRow(radiusLbl, radiusFld, 1.0);
            gb.addRow(roomsLbl, roomsChooser, 1.0);

            addValueEditor(this, md, gb, Attractor.AWARENESS_CRITERIA, true);
        }

        /**
         * True only when the selection has all three awareness properties, meaning this section
         * applies to it.
         */
        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.INFLUENCE_RADIUS) && props.contains(Attractor.AWARENESS)
                && props.contains(Attractor.ROOMS);
        }
    }

    private static <T> void addValueEditor(EditorPanel panel, MerlinData md, GridBagHelper gb, IDisplayProp<T> prop, boolean inline) {
        Optional<IValEditor<T>> editor = prop.newValueEditor(md, inline);
        // Every property passed in here is expected to offer a value editor. Without the assert, a
        // missing editor just leaves the row out.
        assert editor.isPresent();
        if (!editor.isPresent())
            return;
        
        panel.addConnection(new ValEditorConn<>(new DefProp(prop), editor.get()));
        gb.add(lblOverride(panel, prop));
        // The label goes in the current row first, then the editor adds its own cells, and nextRow
        // closes the row.
        editor.get().add(gb);
        gb.nextRow();
    }

    private static class AttractorInfluenceSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public AttractorInfluenceSect(MerlinData md) {
            guiComboBox<InfluenceFrom> influenceFromCB = guiUtil.newCombo(
                influenceFrom -> influenceFrom == null 
                        ? new Pair<>(Intl.intl("<mixed>"), null)
                        : new Pair<>(guiUtil.encodeToHtmlLabel(influenceFrom.name),
                                guiUtil.encodeToHtmlLabel(influenceFrom.desc)), InfluenceFrom.values());
            addConnection(new ComboPropConn<>(new DefProp(Attractor.ATTR_INFLUENCE_FROM), influenceFromCB));

            VariantButton<UnitDouble> influence = new VariantButton<>(Intl.intl("Influence"),
                    new UDVarEditor(ValueFields.udFld(100.0, DoubleVR.above(0.0, true), NonSI.PERCENT, UnitSystem.getType(10, true))));
            addConnection(new VariantProp<>(new DefProp<>(Attractor.ATTR_INFLUENCE), influence));

            WrappedComp<guiMultiStateCheckBox> ignoreSusc = checkBoxOverride(this, Attractor.IGNORE_OCC_SUSC, false);
            addConnection(new BoolPropConnection(new DefProp(Attractor.IGNORE_OCC_SUSC), ignoreSusc.comp));
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.ATTR_INFLUENCE), influence, 1.0);
            gb.addRow(lblOverride(this, Attractor.ATTR_INFLUENCE_FROM), influenceFromCB);
            gb.addRow(ignoreSusc, 0);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.ATTR_INFLUENCE) && props.contains(Attractor.ATTR_INFLUENCE_FROM) && props.contains(Attractor.IGNORE_OCC_SUSC);
        }
    }

    private static class AttractorBehaviorSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public AttractorBehaviorSect(MerlinData md) {
            MerlinComboBox<Behavior> behaviorChooser = new AttractorBehaviorChooser(md);
            addConnection(new ComboPropConn<>(new DefProp(Attractor.BEHAVIOR), behaviorChooser));
            
            guiIntField rankFld = new guiIntField();
            addConnection(new IntPropConn(new DefProp<>(Attractor.RANK), rankFld));

            WrappedComp<guiMultiStateCheckBox> requiresCompletion = checkBoxOverride(this, Attractor.REQUIRES_COMPLETION, false);
            addConnection(new BoolPropConnection(new DefProp(Attractor.REQUIRES_COMPLETION), requiresCompletion.comp));
            
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, Attractor.RANK), rankFld, 1.0);
            gb.addRow(lblOverride(this, Attractor.BEHAVIOR), behaviorChooser, 1.0);
            gb.addRow(requiresCompletion, 0);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.BEHAVIOR) && props.contains(Attractor.REQUIRES_COMPLETION) && props.contains(Attractor.RANK);
        }
    }

    private static class AttractorWaitAtAttractorSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        private final MerlinData d_md;

        public AttractorWaitAtAttractorSect(MerlinData md) {
            d_md = md;

            CompactDistributedValPnl waitTimePnl = new CompactDistributedValPnl(Attractor.WAIT_TIME.getNameWithColon(), 1);
            addConnection(new CurveConn<>(Attractor.WAIT_TIME, waitTimePnl));

            WrappedComp<guiLabel> waitTimeLbl = lblOverride(this, Attractor.WAIT_TIME);

            // The wait radius must be strictly above zero.
            MerlinUDF radiusFld = new MerlinUDF(0, DoubleVR.above(0.0, false));
            addConnection(new UDPropConnection(new DefProp<>(Attractor.WAIT_RADIUS), radiusFld));
            WrappedComp<guiLabel> radiusLbl = lblOverride(this, Attractor.WAIT_RADIUS);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(radiusLbl, radiusFld, 1.0);
            gb.addRow(waitTimeLbl, waitTimePnl, 1.0);
        }

        public static boolean testProps(Set<Object> props) {
            return props.contains(Attractor.WAIT_TIME) && props.contains(Attractor.WAIT_RADIUS);
        }

        private void updateState(Collection<ICompElement> objs) {
            Object val = new DefProp<>(Attractor.BEHAVIOR).get(d_md, objs);
            // This section is shown only when the common behavior of the selection is the
            // wait-at-attractor behavior. Mixed behaviors hide it.
            setVisible(val == Attractor.WAIT_AT_ATTRACTOR_BEHAVIOR);
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            // The objects are bound first so that updateState reads the current selection.
            super.bind(objs);
            updateState(objs);
        }

        @Override
        public void update(Events events) {
            super.update(events);
            // Visibility is checked again on every data event, because the behavior can change
            // while this panel stays bound.
            updateState(getObjects());
        }
    }

    private static class ChangeBehaviorSect extends EditorPanel {
        private static final long serialVersionUID = 6525339523451997905L;

        public ChangeBehaviorSect(MerlinData md) {
            DistributionEditor<Behavior> behaviorDistEd = new DistributionEditor<>(md, Intl.intl("Behaviors"), md.behaviors, Behavior.class, null);
            // Adds the NO_CHANGE entry to the choices next to the behaviors defined in the data.
            behaviorDistEd.setExtraObjs(data -> Collections.singleton(data.behaviors.NO_CHANGE));
            addConnection(new DistributionConn<>(new DefProp<>(ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd, Intl.intl("Set Behavior Distribution")));
            GridBagHelper gb = new GridBagHelper(this);
            
            gb.addRow(lblOverride(this, ChangeBehavior.PROP_BEHAVIOR_DIST), behaviorDistEd);
        }
    }

    private static class ChangeProfileSect extends EditorPanel {
        private static final long serialVersionUID = 2981898247839210467L;

        public ChangeProfileSect(MerlinData md) {
            DistributionEditor<OccProfile> profileDistEd = new DistributionEditor<>(md, Intl.intl("Profiles"), md.profiles, OccProfile.class, null);
            // Adds the NO_CHANGE entry to the choices next to the profiles defined in the data.
            profileDistEd.setExtraObjs(data -> Collections.singleton(data.profiles.NO_CHANGE));
            addConnection(new DistributionConn<>(new DefProp<>(ChangeProfile.PROP_PROFILE_DIST), profileDistEd, Intl.intl("Set Profile Distribution")));
            GridBagHelper gb = new GridBagHelper(this);
            
            gb.addRow(lblOverride(this, ChangeProfile.PROP_PROFILE_DIST), profileDistEd);
        }
    }

    private static class ChangeProfilePropSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public ChangeProfilePropSect(MerlinData md) {
            guiComboBox<Object> combo = NewChangeProfilePropPnl.createPropCombo(true);
            // The property choice is shown but is not editable here, because propProp.set ignores
            // new values.
            combo.setEnabled(false);

            // A single-element array so the lambdas and the anonymous connection below can replace
            // the editor that they share.
            final IValEditor<?>[] valEditor = new IValEditor<?>[]{ null };
            // Rebuilds the whole section layout from scratch, because the value editor changes
            // type whenever the chosen profile property changes. validate() lays the new
            // components out again.
            Runnable updateComps = () -> {
                removeAll();
                GridBagHelper gb = new GridBagHelper(this);
                gb.rowSpace = 1;
                gb.addRow(lblOverride(this, ChangeProfileProp.PROFILE_PROP), combo, 0, 1.0);
                gb.add(lblOverride(this, ChangeProfileProp.VALUE));
                if (valEditor[0] == null)
                    gb.add(Intl.intl("<mixed property types>"), 0, 1.0);
                else
                    valEditor[0].add(gb);
                gb.nextRow();
                validate();
            };
            // read-only view of the profile property; setting it is a no-op
            IObjectProp<ICompElement, Object> propProp = new IObjectProp<ICompElement, Object>() {
                @Override
                public Object get(MerlinData dataRoot, Collection<? extends ICompElement> objs) {
                    return Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
                }
                @Override
                public void set(MerlinData dataRoot, Collection<? extends ICompElement> objs, Object newVal) {}
                @Override
                public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
                    return objs;
                }
            };

            addConnection(new ComboPropConn<Object>(propProp, combo));
            ASinglePropConnection<guiPanel> valueConn = new ASinglePropConnection<guiPanel>(new DefProp(ChangeProfileProp.VALUE), this) {
                // Commits as soon as the editor reports a value change. The commit only runs when
                // data is bound and goes through the panel's update lock.
                PropertyChangeListener commitListener = e -> runCommitOp(getClass(), "propertyChange", !isDataEmpty(), getUpdateLock(), (app, lambdaLocalData) -> forceCommit());

                @Override
                public void bind(Collection<ICompElement> objs) {
                    super.bind(objs);
                    if (valEditor[0] != null) {
                        valEditor[0].addValueListener(commitListener);
                    }
                }

                @Override
                public void release() {
                    if (valEditor[0] != null) {
                        valEditor[0].removeValueListener(commitListener);
                    }
                    
                    super.release();
                }

                @Override
                public void update(Events events) {
                    // Defers the refresh to the event queue. initFromProp replaces and relays out
                    // components, so it runs after the current event has finished.
                    EventQueue.invokeLater(() -> super.update(events));
                }

                @SuppressWarnings("unchecked")
                @Override
                public void setProp(Object prop, Collection<? extends ICompElement> objs, guiPanel comp) {
                    // The assert flags a commit with no editor during development. At run time the
                    // guard makes that case a no-op.
                    assert valEditor[0] != null;
                    if (valEditor[0] == null)
                        return;
                    
                    // A null commit result becomes Optional.empty(). A real value is wrapped in
                    // Nullable so it is applied to each object.
                    Function<MerlinData, Optional<Nullable<Object>>> computeValue = md -> {
                        Object val = ((IValEditor<Object>)valEditor[0]).commit(md);
                        if (val == null)
                            return Optional.empty();
                        else
                            return Optional.of(Nullable.of(val));
                    };

                    setComputedPropRecursive(Intl.intl("Set Value"), new DefProp<>(ChangeProfileProp.VALUE), objs, computeValue);
                    ChangeProfilePropSect.this.setModified(false);
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiPanel comp) {
                    // Detaches the listener from the old editor before it is replaced. Otherwise
                    // edits in a discarded editor would still commit.
                    if (valEditor[0] != null) {
                        valEditor[0].removeValueListener(commitListener);
                    }
                    
                    Object profileProp = Composite.getProperty(ChangeProfileProp.PROFILE_PROP, objs);
                    // If the profile property is not a display property, the editor is cleared and
                    // the "<mixed property types>" placeholder is shown instead of a value field.
                    if (!(profileProp instanceof IDisplayProp<?>)) {
                        valEditor[0] = null;
                        updateComps.run();
                        return;
                    }
                    
                    IDisplayProp<Object> nprop = (IDisplayProp<Object>)profileProp;
                    valEditor[0] = nprop.newValueEditor(md, false).get();
                    Object propVal = Composite.getProperty(ChangeProfileProp.VALUE, objs);
                    // Mixed or unsupported values across the selection show as an empty editor
                    // (null) rather than as a marker value.
                    if (propVal == Composite.NOT_SUPPORTED || propVal == Composite.NON_UNIFORM)
                        propVal = null;

                    // The layout must contain the new editor before its value is set, and the
                    // listener is added only afterwards. Setting the value therefore does not fire
                    // a commit.
                    updateComps.run();
                    ((IValEditor<Object>)valEditor[0]).setValue(propVal);
                    ChangeProfilePropSect.this.setModified(false);

                    // Adding the listener last means that only user edits from here on trigger
                    // forceCommit.
                    valEditor[0].addValueListener(commitListener);
                }
            };
            addConnection(valueConn);
        }
    }

    private static class RevertProfilePropSect extends EditorPanel {
        private static final long serialVersionUID = 1L;

        public RevertProfilePropSect() {
            guiComboBox<Object> combo = NewRevertProfilePropPnl.createPropCombo(true);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, RevertProfileProp.PROFILE_PROP), combo, 1.0);
            
            // The combo is placed in the layout before its connection is added; the order has no
            // effect on binding.
            addConnection(new ComboPropConn<>(new DefProp(RevertProfileProp.PROFILE_PROP), combo));
        }
    }
}

/*
 * Builds three editor panels (flow rate, distributions, miscellaneous) for the occupant sources in
 * the current selection, and binds each control to a property through a connection object. Each
 * connection hooks a control listener to onControlChanged, writes the control's value to every
 * selected element with setPropRecursive in setProp, and reloads the control from the combined
 * value in initFromProp. When the elements disagree or lack the property, that combined value
 * comes back as NON_UNIFORM or NOT_SUPPORTED. Profile-backed properties such as initial
 * orientation go through addProfilePropConnections, which splits one agent value into an override
 * checkbox and a value editor. Callers take the finished panels from getPanels.
 */
package merlin.mv.gui;

import static merlin.data.ICompElement.NON_UNIFORM;
import static merlin.data.ICompElement.NOT_SUPPORTED;
import static merlin.mv.gui.SelectionEditorPanel.setPropRecursive;

import java.awt.Dimension;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Random;
import java.util.function.BiFunction;
import java.util.function.DoubleUnaryOperator;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.vecmath.Point3d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.CompElementActions.MappedProp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.EgressAgent.AgentProfProp;
import merlin.data.egress.agents.EgressAgent.AgentValue;
import merlin.data.egress.agents.IProfileProp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.stat.DisabledCurve;
import merlin.data.value.IFunction1d;
import merlin.geom.Geometry;
import merlin.gui.DiscreteChooser;
import merlin.gui.DistributionEditor;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.CompactDistributedValPnl;
import merlin.gui.value.MultiValEditor;
import merlin.gui.value.Point3dListEditor;
import merlin.gui.value.PopupValEditor;
import merlin.mv.gui.SelectionEditorPanel.ASinglePropConnection;
import merlin.mv.gui.SelectionEditorPanel.BoolPropConnection;
import merlin.mv.gui.SelectionEditorPanel.CurveConn;
import merlin.mv.gui.SelectionEditorPanel.DistributionConn;
import merlin.mv.gui.SelectionEditorPanel.EditorPanel;
import merlin.mv.gui.SelectionEditorPanel.IPropConnection;
import merlin.mv.gui.SelectionEditorPanel.ValEditorConn;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.PropValue;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;

/**
 * Contains the editor panels for occupant source-specific properties.
 * @see OccSourceObj
 */
public class OccSourcePanel {

    /**
     * Created at field initialization so the constructor can already pass these panels to
     * lblOverride and GridBagHelper, before any connections are registered on them.
     */
    private EditorPanel d_flowratePnl = new EditorPanel();
    private EditorPanel d_distPnl = new EditorPanel();
    private EditorPanel d_miscPnl = new EditorPanel();
    private CompPanel d_componentPanel;

    /**
     * Make a new occupant source panel
     * @param md - the data
     */
    public OccSourcePanel(MerlinData md) {
        // The component of this editor is later cast to MultiValEditor for OccSourceFlowrateConn,
        // so the editor returned here has to wrap one.
        IValEditor<IFunction1d> flowRate = OccSourceObj.PROP_FLOW_RATE.newValueEditor(md, false).get();
        DistributionEditor<OccProfile> profilesDistEd = new DistributionEditor<>(md, Intl.intl("Profile"),
                md.profiles, OccProfile.class, null);
        DistributionEditor<Behavior> behaviorsDistEd = new DistributionEditor<>(md, Intl.intl("Behavior"),
                md.behaviors, Behavior.class, null);
        // A supplier rather than a single combo, so each Yes/No property gets its own instance;
        // true is shown as Yes and false as No.
        Supplier<guiComboBox<Boolean>> newYesNoBox = () -> guiUtil.newCombo(true, Intl.intl("Yes"), false, Intl.intl("No"));
        guiComboBox<Boolean> cbEnforceFlowRate = newYesNoBox.get();
        Dimension d = cbEnforceFlowRate.getPreferredSize();
        // Widens the combo by 5 pixels beyond its natural size, e.g. a preferred width of 60
        // becomes 65 while the height stays the same.
        cbEnforceFlowRate.setPreferredSize(new Dimension(d.width + 5, d.height));

        WrappedComp<guiLabel> enforceFlowrateLbl = SelectionEditorPanel.lblOverride(d_flowratePnl,
                OccSourceObj.PROP_ENFORCE_FLOWRATE);
        //if there are fewer positions in the list than there are occupants, use random values for the remaining occupants
        PopupValEditor<List<Point3d>> spawnLocs = new PopupValEditor<>(PopupValEditor.Mode.HTML, List.class,
                Intl.intl("Occupant Locations"), () -> new Point3dListEditor(md.getUnitSystem().getLength(), Intl.intl(
                        "NOTE: If a row is empty, the occupant location will be generated randomly within the occupant "
                                + "source region. Similarly, if there are more occupants generated than rows in the table, the "
                                + "additional occupants will be given random locations. The Flow Rate determines the number of "
                                + "occupants.")), list -> {
                    // The summary shown in the popup button is derived here: null stands for a
                    // mixed selection, an empty list means every location is random, and otherwise
                    // the first point is shown.
                    if (list == null) {
                        return Intl.intl("&lt;mixed&gt;");
                    }
                    if (list.isEmpty()) {
                        return Intl.intl("&lt;random&gt;");
                    } else {
                        Point3d first = list.get(0);
                        String result = "";
                        // A null first row means the first occupant is placed randomly, so the
                        // summary says random even when later rows hold points.
                        if (first == null) {
                            result = Intl.intl("&lt;random&gt;");
                        } else {
                            // The unit is looked up each time the summary is built, so a
                            // unit-system change (the event the last argument watches for)
                            // reformats the text. Example: a first point of (1.23, 4.56, 0) in the
                            // display unit formats as "(1.2, 4.6, 0.0)" plus the unit, and a
                            // two-row list gets "..." appended.
                            Unit lunit = md.getUnitSystem().getLength();
                            DoubleUnaryOperator convert = v -> UnitDouble.convert(v, Geometry.LENGTH_UNIT, lunit);
                            result = String.format("(%.1f, %.1f, %.1f) %s", convert.applyAsDouble(first.x),
                                    convert.applyAsDouble(first.y), convert.applyAsDouble(first.z), lunit);

                        }
                        if (list.size() > 1) {
                            result += "...";
                        }
                        return result;
                    }
                }, events -> events.getEvents(MerlinData.class).containsChange(MerlinData.UNITSYSTEM_CHANGED));

        WrappedComp<guiMultiStateCheckBox> overrideInitOrient = SelectionEditorPanel.checkBoxOverride(Intl.intl("Initial Orient:"),
                "<html>" + Intl.intl("The initial orientation of generated occupants (orientation is defined by the angle<br>"
                        + "going counter-clockwise from the +X axis).<br>"
                        + "If this box is unchecked, the initial orientation is determined by the occupants'<br>"
                        + "properties or their profile."), OccSourceObj.PROP_INIT_ORIENT);
        // The type filter accepts only ICurve implementations and leaves out DisabledCurve, so the
        // orientation editor never offers a disabled curve.
        CompactDistributedValPnl initOrient = new CompactDistributedValPnl(Intl.intl("Initial Orientation"), 7,
                UnitDoubleVR.UNBOUNDED, t -> ICurve.class.isAssignableFrom(t) && !t.equals(DisabledCurve.class));
        guiUtil.link(overrideInitOrient.comp, initOrient);
        d_componentPanel = new CompPanel(md);
        DistributionEditor<OccGroupTypeObj> groupTemplateDistEd = new DistributionEditor<>(md, Intl.intl("Movement Group Template"),
                md.occGroupTypes, OccGroupTypeObj.class, null);
        guiComboBox<Boolean> emitMaxVel = newYesNoBox.get();

        // Rows appear top to bottom in the order they are added to each helper.
        GridBagHelper gb = new GridBagHelper(d_flowratePnl);
        gb.rowSpace = 1;
        gb.addRow(SelectionEditorPanel.lblOverride(d_flowratePnl, OccSourceObj.PROP_FLOW_RATE), flowRate);
        gb.addRow(enforceFlowrateLbl, cbEnforceFlowRate);
        gb.add(SelectionEditorPanel.lblOverride(d_flowratePnl, OccSourceObj.PROP_SPAWN_LOCS));
        // The spawn-location editor adds its own components to the helper, so the row is closed
        // with an explicit nextRow instead of addRow.
        spawnLocs.add(gb);
        gb.nextRow();

        gb = new GridBagHelper(d_distPnl);
        gb.rowSpace = 1;
        gb.addRow(SelectionEditorPanel.lblOverride(d_distPnl, OccSourceObj.PROP_PROFILE_DIST), profilesDistEd);
        gb.addRow(SelectionEditorPanel.lblOverride(d_distPnl, OccSourceObj.PROP_BEHAVIOR_DIST), behaviorsDistEd);

        gb.addRow(SelectionEditorPanel.lblOverride(d_distPnl, OccSourceObj.PROP_COMPONENT), d_componentPanel);
        gb = new GridBagHelper(d_miscPnl);
        gb.rowSpace = 1;

        gb.addRow(SelectionEditorPanel.lblOverride(d_miscPnl, OccSourceObj.PROP_GROUP_TEMPLATE_DIST), groupTemplateDistEd);

        gb.addRow(SelectionEditorPanel.lblOverride(d_miscPnl, OccSourceObj.PROP_EMIT_AT_MAX_VEL), emitMaxVel);

        gb.addRow(overrideInitOrient, initOrient);

        // Relies on the flow-rate editor's component being a MultiValEditor.
        d_flowratePnl.addConnection(new OccSourceFlowrateConn((MultiValEditor<IFunction1d>) flowRate.getComponent()));
        d_flowratePnl.addConnection(new BoolUrnConn(new DefProp<>(OccSourceObj.PROP_ENFORCE_FLOWRATE), cbEnforceFlowRate,
                Intl.intl("Set Enforce Flow Rate")));
        d_flowratePnl.addConnection(new ValEditorConn<>(new DefProp(OccSourceObj.PROP_SPAWN_LOCS), spawnLocs));

        d_distPnl.addConnection(
                new DistributionConn<>(new DefProp<>(OccSourceObj.PROP_PROFILE_DIST), profilesDistEd,
                        Intl.intl("Set Occupant Source Profile Distribution")));
        d_distPnl.addConnection(
                new DistributionConn<>(new DefProp<>(OccSourceObj.PROP_BEHAVIOR_DIST), behaviorsDistEd,
                        Intl.intl("Set Occupant Source Behavior Distribution")));

        d_distPnl.addConnection(new OccSourceCompConn(new DefProp<>(OccSourceObj.PROP_COMPONENT),
                d_componentPanel));

        // Besides the templates in md.occGroupTypes, the group-template chooser also offers the
        // NO_GROUP_TYPE entry, so a source can be set to emit ungrouped occupants.
        groupTemplateDistEd.setExtraObjs(data -> Collections.singleton(data.occGroupTypes.NO_GROUP_TYPE));

        d_miscPnl.addConnection(new DistributionConn<>(new DefProp<>(OccSourceObj.PROP_GROUP_TEMPLATE_DIST),
                groupTemplateDistEd, Intl.intl("Set Occupant Source Movement Group Template Distribution")));
        d_miscPnl.addConnection(new BoolUrnConn(new DefProp<>(OccSourceObj.PROP_EMIT_AT_MAX_VEL), emitMaxVel,
                Intl.intl("Set Emit at Max. Velocity")));

        // Initial orientation lives on the occupant profile, so it is wired as an agent-level
        // property with an override checkbox plus a curve editor.
        addProfilePropConnections(d_miscPnl, OccProfile.PROP_INIT_ORIENT, overrideInitOrient.comp,
                curveProp -> new CurveConn<>(ICurve.class, curveProp, initOrient));
    }


    /**
     * Registers two connections on the same agent-level property. The checkbox shows
     * AgentValue.isLocal, and toggling it rewrites only the local flag while each element keeps
     * its existing value. The value editor shows AgentValue.value, and any edit stores the new
     * value with local forced to true, so editing the value also switches the override on.
     */
    private static <EdT, OccT, ProfT> void addProfilePropConnections(EditorPanel editor,
            IProfileProp<OccT, ProfT> prop, guiMultiStateCheckBox cb, Function<IObjectProp<ICompElement, ProfT>, IPropConnection> newValConn) {

        AgentProfProp<OccT, ProfT, IProfileProp<OccT, ProfT>> agentProp = EgressAgent.asAgentProfProp(prop);

        editor.addConnection(new BoolPropConnection(
                new MappedProp<>(new DefProp<>(agentProp, true),
                        (obj, aval) -> aval.isLocal(),
                        (obj, local) -> {
                            //the base value cannot be set from a selection panel, get though the existing value
                            AgentValue<ProfT> existingVal = obj.getSupportedValue(agentProp);
                            // The existing value is read from each element separately, so toggling
                            // the flag across a selection preserves each element's own value.
                            return new AgentValue<>(local, existingVal.value());
                        }),
                cb));

        BiFunction<ICompElement, AgentValue<ProfT>, ProfT> getVal = (obj, aval) -> aval.value();
        editor.addConnection(newValConn.apply(new MappedProp<>(new DefProp<>(agentProp, true),
                getVal, (obj, baseVal) -> new AgentValue<>(true, baseVal))));
    }


    /**
     * Returns a new fixed-size list on each call, always in the order flow rate, distributions,
     * miscellaneous.
     */
    public List<EditorPanel> getPanels() {
        return Arrays.asList(d_flowratePnl, d_distPnl, d_miscPnl);
    }


    /**
     * Wraps a chooser of egress components, limited by OccSourceObj.occsAllowedFilter to
     * components where occupants may be placed.
     */
    private static class CompPanel extends guiPanel {
        private static final long serialVersionUID = -5264040439448268249L;
        private final DiscreteChooser<IEgressComp> componentChooser;

        public CompPanel(MerlinData md) {
            Predicate<IEgressComp> filter = OccSourceObj.occsAllowedFilter();
            componentChooser = new DiscreteChooser<>(md, Intl.intl("Select Component"), IEgressComp.class,
                    filter);
            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(componentChooser);
        }

        public IEgressComp getValue() {
            return componentChooser.getObj();
        }

        public void setValue(PropValue<IEgressComp> e) {
            componentChooser.setObj(e);
        }

    }

    private static class OccSourceCompConn extends ASinglePropConnection<CompPanel> {

        public OccSourceCompConn(Object prop, CompPanel control) {
            super(prop, control);
            Runnable action = () -> onControlChanged();
            // The property is written only when the chooser commits a selection.
            control.componentChooser.addCommitAction(action);
        }


        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, CompPanel comp) {
            IEgressComp val = comp.getValue();
            setPropRecursive(Intl.intl("Set Occupant Source Component"),
                    (IObjectProp<ICompElement, IEgressComp>) prop, objs, val);
        }


        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, CompPanel comp) {

            Object val = ((IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
            PropValue<IEgressComp> pv;
            // A mixed selection or a missing property leaves the chooser in its non-uniform state
            // instead of showing a component.
            if (Objects.equals(val, ICompElement.NON_UNIFORM) || Objects.equals(val, NOT_SUPPORTED)) {
                pv = PropValue.nonUniform();
            } else {
                IEgressComp comp1 = (IEgressComp) val;
                pv = PropValue.of(comp1);
            }
            //can only change component if it is not a region occupant source
            boolean enable = true;
            // A single region-type source anywhere in the selection disables the chooser for the
            // whole selection, even if the other sources are not regions.
            for (ICompElement obj : objs) {
                if (obj instanceof OccSourceObj) {
                    if (((OccSourceObj) obj).getType().equals(OccSourceObj.OccSourceType.REGION)) {
                        enable = false;
                        break;
                    }
                }
            }

            comp.setValue(pv);
            comp.setEnabled(enable);
            // Clears the modified flag after loading, so the value just read from the selection is
            // not treated as a user edit.
            comp.setModified(false);
        }

    }

    private static class OccSourceFlowrateConn extends ASinglePropConnection<MultiValEditor<IFunction1d>> {

        public OccSourceFlowrateConn(MultiValEditor<IFunction1d> comp) {
            super(new DefProp(OccSourceObj.PROP_FLOW_RATE), comp);
            comp.addValueListener(e -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> comp) {
            IFunction1d sourceFlowrate = comp.getValue();
            // A null value (the editor's mixed state) writes nothing, so differing flow rates
            // across the selection are left as they are.
            if (sourceFlowrate == null) return;
            setPropRecursive(Intl.intl("Set Occ Source Flowrate"),
                    (IObjectProp<ICompElement, IFunction1d>) prop, objs, sourceFlowrate);

        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MultiValEditor<IFunction1d> comp) {
            Object val = ((IObjectProp<ICompElement, ?>) prop).get(
                    MerlinApp.getApp().getData(), objs);
            // Markers are matched by identity; any other value that is not an IFunction1d leaves
            // the editor's current contents unchanged.
            if (val instanceof IFunction1d) {
                comp.setValue((IFunction1d) val);
            } else if (val == NON_UNIFORM || val == NOT_SUPPORTED) {
                comp.setValue(null);
            }
            comp.setModified(false);
        }

    }

    /**
     * Shows a Boolean urn property as a single Yes/No choice; writing always stores an urn built
     * from the one selected value.
     */
    private static class BoolUrnConn extends ASinglePropConnection<guiComboBox<Boolean>> {
        private final String undoStr;

        public BoolUrnConn(Object prop, guiComboBox<Boolean> control, String undoStr) {
            super(prop, control);
            this.undoStr = undoStr;
            control.addActionListener(e -> onControlChanged());
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Boolean> comp) {
            Boolean val = comp.getSelectedItem();
            IUrn<Boolean> urn = new Urn<>(val);
            setPropRecursive(undoStr, (IObjectProp<ICompElement, IUrn<Boolean>>) prop, objs, urn);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, guiComboBox<Boolean> comp) {
            Object val = ((IObjectProp<ICompElement, ?>) prop).get(MerlinApp.getApp().getData(), objs);
            if (val == NON_UNIFORM || val == NOT_SUPPORTED) {
                comp.setSelectedItem(null);
            } else if (val instanceof IUrn) {
                @SuppressWarnings("unchecked")
                //sample from the urn if necessary
                Boolean value = ((IUrn<Boolean>) val).getValue(new Random());
                comp.setSelectedItem(value);

            }
            comp.setModified(false);
        }

    }

}

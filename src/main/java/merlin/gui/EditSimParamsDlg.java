/*
 * Provides a dialog that edits the simulation parameters across six tabbed editor panels and
 * writes them back only when asked. Each panel implements load and store against a SimParams, and
 * the dialog passes both calls to every panel in its tab map, in insertion order. Beside the
 * values, the dialog keeps a per-scenario override state. Load recomputes that state from the
 * active scenario, and the override button and the label generators change it through
 * applyNewOverrideState. Store pushes it into a non-default scenario after recording an undo
 * entry. The FDS tab parses a Smokeview file on a worker thread and posts what it found to status
 * labels on the event thread.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.stage.FileChooser;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTabbedPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.ScenarioSetupAction;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.SimParams;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.unitsystem.SIUS;
import merlin.util.MerlinUtil;

import net.miginfocom.swing.MigLayout;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiJFXFileChooser;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiSeparator;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.FileFilters;
import thunderheadeng.util.Property;
import thunderheadeng.util.SmvParseUtil;

/** GUI for editing {@link merlin.data.SimParams} instances.
 *
 * In contrast to other editors, this allows modifying some props on an
 * instance level but customizing others with scenario.
 * Thus, all data is maintained in a copy of the simparams object
 * and only applied when requested. */
public class EditSimParamsDlg
        extends guiDialog
{

    private static final long serialVersionUID = 1L;
    /**
     * Project data the dialog reads defaults and scenarios from; it is set once in the
     * constructor.
     */
    private MerlinData d_md;
    // Undefined/default indicates overrideable, not override status
    private ScenarioUtil.MixedOverrideState d_overrides;
    /**
     * Scenario setup button; load enables it only while the active scenario is not the default
     * one.
     */
    private JButton d_overrideBtn;



    /**
     * Tab title to editor panel; the LinkedHashMap keeps the order the tabs are added in, so the
     * pane's tab order and the order of load and store calls follow the put calls below.
     */
    private Map<String, EditorPanel> d_tabs;

    public EditSimParamsDlg(JFrame owner, MerlinData md) {
        super(owner, Intl.intl("Simulation Parameters"), 9);
        d_overrides = ScenarioUtil.MixedOverrideState.EMPTY;
        d_md = md;

        // Every panel built here receives this dialog, so its label generator can read and change
        // d_overrides while the dialog is open.
        d_tabs = new LinkedHashMap<>();
        d_tabs.put(Intl.intl("Time"), new TimeEditor(this));
        d_tabs.put(Intl.intl("Output"), new OutputEditor(this));
        d_tabs.put(Intl.intl("Paths"), new PathingEditor(this));
        d_tabs.put(Intl.intl("Behavior"), new BehaviorEditor(this));
        d_tabs.put(Intl.intl("FDS Data"), new FdsOutputLinkageEditor(this));
        d_tabs.put(Intl.intl("Misc"), new MiscEditor(this));

        JTabbedPane jtp = new JTabbedPane();
        for (var entry : d_tabs.entrySet()) {
            jtp.addTab(entry.getKey(), entry.getValue());
        }

        guiPanel dlgPanel = getDialogPane();
        dlgPanel.setLayout(new BorderLayout());
        dlgPanel.add(jtp, BorderLayout.CENTER);

        // The setup action opens a ScenarioSetupDlg listing the display props that the current
        // SimParams supports, pre-checked from d_overrides. A result of 1 is treated as acceptance
        // and its selection becomes the new override state; any other result leaves the state
        // alone. The dialog repaints either way so the override markers on the labels follow the
        // state.
        d_overrideBtn = new JButton(new ScenarioSetupAction(e -> {
            SimParams obj = d_md.simParams;
            var dlg = new ScenarioSetupDlg(this, 0,
                false);
            var supportedProps = ScenarioUtil.getSortedAvailableDisplayProps(obj);
            dlg.setAvailObjs(supportedProps);

            // The stored state is turned into the setup dialog's display form against the same
            // prop list, and converted back with toStorage before it is applied.
            dlg.setObjectSelectionState(d_overrides.toDisplay(supportedProps));
            if (dlg.doModal() == 1) {
                applyNewOverrideState(dlg.getObjectSelectionState().toStorage());
            }
            repaint();
        }));


        // Override button on the left, dialog buttons on the right
        guiPanel southPnl = new guiPanel(new GridBagLayout());
        GridBagUtil.add(southPnl, d_overrideBtn, 0, 0, 1, 1, 6, 12, 0, 12, 0, 0.0, 0.0);
        GridBagUtil.add(southPnl, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, 2, 1.0, 0.0);
        GridBagUtil.add(southPnl, getButtonPanel(), 2, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0);

        // The south strip goes straight into the root content pane, so it sits below the tabbed
        // dialog pane rather than inside it.
        getRootPane().getContentPane().add(southPnl, BorderLayout.SOUTH);
    }

    /** Rebuilds all the editor tabs to pull from dlg + scenario */
    public void applyNewOverrideState(ScenarioUtil.MixedOverrideState newOverrides) {
        // Creating a temp copy of the data so that we can send in as dedicated overrideable overrides obj to load.
        // This allows us to maintain dialog interactivity.
        SimParams tempParams = new SimParams();
        // Capturing the current widget values first keeps the user's unsaved edits; a temp store
        // writes no undo entry and does not touch the scenario.
        store(d_md, tempParams, true);
        // Only props that were overridden before and are not in the new set get reset below, so
        // props that stay overridden keep the user's edited value. For example, going from {A, B}
        // to {B} resets A to its default-scenario value and leaves B untouched.
        Set<IDisplayProp<?>> newSelectedState = newOverrides.overrides();
        for (var prop : d_overrides.overrides()) {
            if (newSelectedState.contains(prop)) {
                // Skip props we're still overriding
                continue;
            }
            // The default scenario's value for the prop is the value a prop falls back to once it
            // is no longer customized.
            Property<?> getProp = d_md.scenarios.getDefault().getObjValue(d_md.simParams, prop);
            // Props the default scenario cannot report keep whatever the widgets held.
            if (getProp.isSupported()) {
                tempParams.setProperty(prop.asProp(), getProp.get());
            }
        }
        // Loading with loadFromTemp true keeps load from recomputing d_overrides from the scenario
        // and marks the dialog modified. The new state is assigned only afterwards, so it is in
        // place for the repaint that callers run next.
        load(tempParams, d_md.scenarios.getActive(), true);
        d_overrides = newOverrides;
        setModified(true);
    }

    /** Loads data from the sim params into the dialog
     *  @param sp the sim params object to read data from
     *  @param activeScenario the active scenario to use in merging default state
     *  @param loadFromTemp whether sp is a temporary copy. Keeps the current
     *                    override state and marks the dialog as modified.
     */
    public void load(SimParams sp, Scenario activeScenario, boolean loadFromTemp) {
        // Only a load from real data derives the override state, by asking the active scenario
        // which props it overrides on this one SimParams.
        if (!loadFromTemp) {
            d_overrides = ScenarioUtil.getScenarioOverrideState(activeScenario, Collections.singleton(sp));
        }
        // Overrides are meaningless in the default scenario, so the button is disabled there.
        d_overrideBtn.setEnabled(!activeScenario.isDefault());

        for (var entry : d_tabs.entrySet())
            entry.getValue().load(sp);
        // A fresh load leaves the dialog unmodified; a reload from a temp copy counts as a user
        // change.
        setModified(loadFromTemp);
    }

    /** Stores the data from the dialog into the given sim params
     *  @param md the data object to store undo data in, if not doing a quiet store
     *  @param sp the sim params object to store data into
     *  @param isTemp whether sp is a temporary copy; skips updating scenario and inserting undo entry
     */
    public void store(MerlinData md, SimParams sp, boolean isTemp) {
        // The assert ties the flag to the object: a temporary copy must have no domain and a real
        // one must have one, so a mismatched call fails when assertions are enabled.
        assert isTemp == (sp.getDomain() == null);
        if (!isTemp) {
            // The undo entry is inserted before the scenario or any panel writes, so a restore
            // brings back the values as they were before this store.
            Undo.insertUndoEntry_restore(md, sp);

            Scenario activeScenario = md.scenarios.getActive();
            // Override state is pushed only to a non-default scenario, mirroring load, which
            // disables the override button in the default scenario.
            if (!activeScenario.isDefault()) {
                ScenarioUtil.applyScenarioOverrideState(md, activeScenario,
                    Collections.singleton(sp), getOverrideStateCopy());
            }
        }

        // Panels write last, each setting only the properties its own tab covers.
        for (var entry : d_tabs.entrySet())
            entry.getValue().store(sp);
    }

    /**
     * Returns the override state in storage form; label generators use it both to test and to
     * build a changed state.
     */
    public ScenarioUtil.MixedOverrideState getOverrideStateCopy() {
        return d_overrides.toStorage();
    }

    /**
     * Builds the label generator each panel uses to create its labels and checkboxes. The
     * generator reports the application's SimParams as its only selection and reads and changes
     * overrides through the given dialog.
     */
    private static ILabelGenerator getLabels(EditSimParamsDlg dlg) {
        return new IScenarioLabelGenerator() {
            // Taken from the application's data when the generator is created, not from the
            // dialog's own d_md.
            MerlinData d_md = MerlinApp.getAppData();
            @Override
            public Collection<? extends ICompElement> getSelection() {
                return Set.of(d_md.simParams);
            }

            @Override
            public Boolean getState(Collection<Object> props) {
                // True only when every given prop is in the override set; for an empty collection
                // containsAll gives true.
                return dlg.getOverrideStateCopy().overrides().containsAll(props);
            }

            @Override
            public void applyOverride(Collection<? extends IDisplayProp<?>> props,
                    boolean setCustomized) {
                // Customizing adds the props to the set and un-customizing removes them. The
                // changed set then goes through applyNewOverrideState, so props that are removed
                // snap back to their default-scenario values.
                ScenarioUtil.MixedOverrideState tempState = dlg.getOverrideStateCopy();
                if (setCustomized) {
                    tempState.overrides().addAll(props);
                } else {
                    tempState.overrides().removeAll(props);
                }
                dlg.applyNewOverrideState(tempState.toStorage());

                dlg.repaint();
            }
        };
    }

    /**
     * Contract for every tab: load copies values from a SimParams into widgets, and store copies
     * widget values back into a SimParams.
     */
    private abstract static class EditorPanel
            extends guiPanel
    {
        private static final long serialVersionUID = 1L;
        public EditorPanel() {
        }
        public abstract void load(SimParams sp);
        public abstract void store(SimParams sp);
    }

    private static class TimeEditor
            extends EditorPanel
    {
        private static final long serialVersionUID = 1L;

        private WrappedComp<guiMultiStateCheckBox> d_ckMaxTime;
        private ValueField<UnitDouble> d_fldMaxTime;
        private WrappedComp<guiLabel> d_labDT;
        private ValueField<UnitDouble> d_fldDT;

        @SuppressWarnings("unchecked")
        public TimeEditor(EditSimParamsDlg dlg) {
            ILabelGenerator labels = EditSimParamsDlg.getLabels(dlg);

            // The max-runtime flag checkbox drives the label and field linked to it below.
            d_ckMaxTime = labels.checkbox(SimParams.RUNTIME_MAX_FLAG, false);
            WrappedComp<guiLabel> labMaxTime = labels.lbl(SimParams.RUNTIME_MAX);
            d_fldMaxTime = ValueFields.udFld(DoubleVR.above(0,false), SI.SECOND);
            LinkStatus.link(d_ckMaxTime.comp, labMaxTime, d_fldMaxTime);

            d_labDT = labels.lbl(SimParams.DT_SIM);
            d_fldDT = ValueFields.udFld(DoubleVR.above(0,false), SI.SECOND);

            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(d_ckMaxTime, 0);
            gb.addIdentRow(labMaxTime, d_fldMaxTime, 0);
            gb.addRow(d_labDT, d_fldDT);
            gb.finalizeRows();
        }

        @Override
        public void load(SimParams sp) {
            // The field is filled even when the flag is off, so the value is kept and comes back
            // when the box is ticked again.
            d_fldMaxTime.setValue(sp.get(SimParams.RUNTIME_MAX));
            d_ckMaxTime.comp.setSelected(sp.get(SimParams.RUNTIME_MAX_FLAG));
            d_fldDT.setValue(sp.get(SimParams.DT_SIM));
        }

        @Override
        public void store(SimParams sp) {
            // Both the value and the flag are stored whatever the flag's state; the flag alone
            // decides whether the limit applies.
            sp.set(SimParams.RUNTIME_MAX, (UnitDouble) d_fldMaxTime.getValue());
            sp.set(SimParams.RUNTIME_MAX_FLAG, d_ckMaxTime.comp.isSelected());
            sp.set(SimParams.DT_SIM, (UnitDouble) d_fldDT.getValue());
        }
    }

    private static class OutputEditor
            extends EditorPanel
    {
        private static final long serialVersionUID = 1L;

        private WrappedComp<guiLabel> d_labVisDT, d_labCSVDT, d_labStatusDT;
        private ValueField<UnitDouble> d_fldVisDT, d_fldCSVDT, d_fldStatusDT;
        private ValueField<UnitDouble> d_fldSlowSpeed, d_fldSlowSpeedAveragingTime;
        private final guiComboBox<Boolean> d_occCSVOptions;
        private final WrappedComp<guiMultiStateCheckBox> d_densityRegionSeekSpeed;
        private final WrappedComp<guiMultiStateCheckBox> d_outputOccParamsFile, d_socialDistanceEnable;
        private final ValueField<UnitDouble> d_socialDistanceFld;
        private final WrappedComp<guiMultiStateCheckBox> d_writeJsonFiles;

        @SuppressWarnings("unchecked")
        public OutputEditor(EditSimParamsDlg dlg) {
            ILabelGenerator labels = EditSimParamsDlg.getLabels(dlg);

            d_labVisDT = labels.lbl(SimParams.DT_VIS);
            // The three output interval fields share the same range and a default of 1 s.
            d_fldVisDT = ValueFields.udFld(1.0, DoubleVR.above(0,false), SI.SECOND);

            d_labCSVDT = labels.lbl(SimParams.DT_CSV);
            d_labCSVDT.setToolTipText(Intl.intl("Controls how frequently (in sim time) output files are updated during the simulation."));
            d_fldCSVDT = ValueFields.udFld(1.0, DoubleVR.above(0,false), SI.SECOND);

            d_labStatusDT = labels.lbl(SimParams.DT_STATUS);
            d_fldStatusDT = ValueFields.udFld(1.0, DoubleVR.above(0,false), SI.SECOND);

            WrappedComp<guiLabel> occCSVLbl = labels.lbl(SimParams.OCC_CSV_FILE_MERGE);
            // The combo's items are Booleans, each paired with a label in this call; load selects
            // by the stored Boolean and store casts the selection back to Boolean.
            d_occCSVOptions = guiUtil.newCombo(true, Intl.intl("Merge into one file"),
                    false, Intl.intl("Create one file per occupant"));


            d_densityRegionSeekSpeed = labels.checkbox(SimParams.MEASUREMENT_REGION_SEEK_SPEED, false);

            guiLabel slowTitle = new guiLabel(Intl.intl("Congestion Reporting:"));
            WrappedComp<guiLabel> labSlowSpeed = labels.lbl(SimParams.LOW_SPEED_THRESHOLD);
            // The low-speed threshold field uses the project unit system's unit 5, and the
            // averaging time field below uses seconds.
            d_fldSlowSpeed = MerlinValueFields.udFld(1.0, DoubleVR.above(0.0, false), SIUS.unit(5), 5);

            WrappedComp<guiLabel> labSlowSpeedAveragingTime = labels.lbl(SimParams.LOW_SPEED_AVERAGING_TIME);
            d_fldSlowSpeedAveragingTime = ValueFields.udFld(1.0, DoubleVR.above(0.0, false), SI.SECOND);

            d_outputOccParamsFile = labels.checkbox(SimParams.WRITE_OCCUPANT_PARAMS_FILE, false);
            d_writeJsonFiles = labels.checkbox(SimParams.WRITE_JSON_FILES, false);

            d_socialDistanceEnable = labels.checkbox(SimParams.WRITE_SOCIAL_DISTANCE, false);
            WrappedComp<guiLabel> labSocialDistance = labels.lbl(SimParams.SOCIAL_DISTANCE);
            // Social distance is bounded between 0 and 100 in the project unit system's unit 0,
            // with a default of 2.0.
            d_socialDistanceFld = MerlinValueFields.udFld(2.0, DoubleVR.between(0.0, 100.0, false, true), SIUS.unit(0), 0);
            // The social distance label and field are tied to the enable checkbox; both values are
            // still loaded and stored when the box is off.
            LinkStatus.link(d_socialDistanceEnable.comp, labSocialDistance, d_socialDistanceFld);

            // Write the row layout
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(d_labVisDT, d_fldVisDT);
            gb.addRow(d_labCSVDT, d_fldCSVDT);
            gb.addRow(d_labStatusDT, d_fldStatusDT);
            gb.addRow(slowTitle, 0, 1.0);
            gb.addIdentRow(labSlowSpeed, d_fldSlowSpeed);
            gb.addIdentRow(labSlowSpeedAveragingTime, d_fldSlowSpeedAveragingTime);
            gb.addRow(occCSVLbl, d_occCSVOptions);
            gb.addRow(d_densityRegionSeekSpeed, 0);
            gb.addRow(d_outputOccParamsFile, 0);
            gb.addRow(d_writeJsonFiles, 0);
            gb.addRow(d_socialDistanceEnable, 0);
            gb.addIdentRow(labSocialDistance, d_socialDistanceFld);
            gb.finalizeRows();
    }

    @Override
    public void load(SimParams sp) {
        d_fldVisDT.setValue(sp.get(SimParams.DT_VIS));
        d_fldCSVDT.setValue(sp.get(SimParams.DT_CSV));
        d_fldStatusDT.setValue(sp.get(SimParams.DT_STATUS));
        d_fldSlowSpeed.setValue(sp.get(SimParams.LOW_SPEED_THRESHOLD));
        d_fldSlowSpeedAveragingTime.setValue(sp.get(SimParams.LOW_SPEED_AVERAGING_TIME));
        d_occCSVOptions.setSelectedItem(sp.get(SimParams.OCC_CSV_FILE_MERGE));
        d_densityRegionSeekSpeed.comp.setSelected(sp.get(SimParams.MEASUREMENT_REGION_SEEK_SPEED));
        d_outputOccParamsFile.comp.setSelected(sp.get(SimParams.WRITE_OCCUPANT_PARAMS_FILE));
        d_writeJsonFiles.comp.setSelected(sp.get(SimParams.WRITE_JSON_FILES));
        d_socialDistanceEnable.comp.setSelected(sp.get(SimParams.WRITE_SOCIAL_DISTANCE));
        d_socialDistanceFld.setValue(sp.get(SimParams.SOCIAL_DISTANCE));
    }

    @Override
    public void store(SimParams sp) {
        // Each field value is written back unconditionally; the casts rely on the fields holding
        // UnitDouble values.
        sp.set(SimParams.DT_VIS, (UnitDouble) d_fldVisDT.getValue());
        sp.set(SimParams.DT_CSV, (UnitDouble) d_fldCSVDT.getValue());
        sp.set(SimParams.DT_STATUS, (UnitDouble) d_fldStatusDT.getValue());
        sp.set(SimParams.LOW_SPEED_THRESHOLD, (UnitDouble) d_fldSlowSpeed.getValue());
        sp.set(SimParams.LOW_SPEED_AVERAGING_TIME, (UnitDouble) d_fldSlowSpeedAveragingTime.getValue());
        sp.set(SimParams.OCC_CSV_FILE_MERGE, (Boolean) d_occCSVOptions.getSelectedItem());
        sp.set(SimParams.MEASUREMENT_REGION_SEEK_SPEED, d_densityRegionSeekSpeed.comp.isSelected());
        sp.set(SimParams.WRITE_OCCUPANT_PARAMS_FILE, d_outputOccParamsFile.comp.isSelected());
        sp.set(SimParams.WRITE_JSON_FILES, d_writeJsonFiles.comp.isSelected());
        sp.set(SimParams.WRITE_SOCIAL_DISTANCE, d_socialDistanceEnable.comp.isSelected());
        sp.set(SimParams.SOCIAL_DISTANCE, (UnitDouble) d_socialDistanceFld.getValue());
    }
}

private static class BehaviorEditor
        extends EditorPanel
{

    private static final long serialVersionUID = 1L;

    private final WrappedComp<guiMultiStateCheckBox> d_ckCollideSteering;
    private final WrappedComp<guiMultiStateCheckBox> d_ckForcedSeparation;
    private final WrappedComp<guiMultiStateCheckBox> d_ckLimitFlowrateSteering;
    private final ValueField<UnitDouble> d_fldSteerUpdate;
    private final ValueField<UnitDouble> d_fldDoorBndLayerSteering;
    private final ValueField<UnitDouble> d_fldSpFlowSteering;
    private final ValueField<Double> d_fldMinFlowrateFactorSteering;

    private final ValueField<UnitDouble> d_fldDMax;
    private final ValueField<UnitDouble> d_fldDoorBndLayerSFPE;
    private final ValueField<Double> d_fldMinVelSFPE;
    private final guiRadioButton d_rbUseProfileFundamental;
    private final guiRadioButton d_rbUseSFPEFundamental;

    private final guiRadioButton d_rbUseMaxFlow;
    private final guiRadioButton d_rbFlowFromDensity;

    /**
     * These strings serve both as the combo's items and as the names of the cards in the
     * CardLayout, so the selected item can be passed straight to show.
     */
    private final String[] OPTS = {
        Intl.intl("Steering"),
        Intl.intl("SFPE"),
    };
    /**
     * Indexes into OPTS; they must follow the order of the array above.
     */
    private final int REACTIVE_OPT = 0;
    private final int SFPE_OPT = 1;

    private guiComboBox<?> d_behaviorBox;

    @SuppressWarnings({"unchecked"})
    public BehaviorEditor(EditSimParamsDlg dlg) {
        ILabelGenerator labels = EditSimParamsDlg.getLabels(dlg);

        WrappedComp<guiLabel> labBehaviorBox
            = labels.lbl(SimParams.REACTIVE_STEERING);
        // The combo is built from OPTS itself, so its items are the same String objects that store
        // compares against.
        d_behaviorBox = new guiComboBox((Object[]) OPTS);

        // Project unit system units: unit 3 for maximum density and unit 6 for the short door
        // boundary lengths.
        Unit<?> siInvOccDensityu = SIUS.unit(3);
        Unit<?> siShortLen = SIUS.unit(6);

        // reactive option
        guiPanel reactivePanel = new guiPanel(new MigLayout("insets 0, gap 6"));
        d_ckCollideSteering = labels.checkbox(
            SimParams.HANDLE_COLLISIONS, false);
        d_ckForcedSeparation = labels.checkbox(SimParams.FORCE_SEPARATION, false);
        WrappedComp<guiLabel> labSteerUpdate = labels.lbl(
            SimParams.DT_STEER_UPDATE);
        d_fldSteerUpdate = ValueFields.udFld(0.1, DoubleVR.above(0, true), SI.SECOND);

        d_ckLimitFlowrateSteering = labels.checkbox(SimParams.USE_DOOR_QUEUES, false);
        WrappedComp<guiLabel> steering_doorBndLayerSteeringLbl =
            labels.lbl(SimParams.DOOR_BOUNDARY_LAYER);
        d_fldDoorBndLayerSteering
            = MerlinValueFields.udFld(0.0, DoubleVR.above(0, true), siShortLen, 6);
        WrappedComp<guiLabel> defMaxFlowrateLbl
            = labels.lbl(SimParams.SPECIFIC_FLOW_STEERING);
        d_fldSpFlowSteering = MerlinValueFields.udFld(0.0,
            DoubleVR.above(0, false),
            SIUS.unit(12), 12);

        // Door queue limiting governs the steering door boundary layer and the specific flow
        // fields.
        LinkStatus.link(d_ckLimitFlowrateSteering.comp,
            steering_doorBndLayerSteeringLbl, d_fldDoorBndLayerSteering,
            defMaxFlowrateLbl, d_fldSpFlowSteering);

        d_fldMinFlowrateFactorSteering = ValueFields.doubleFld(0.1, DoubleVR.between(0.0, 1.0, true, true));
        WrappedComp<guiLabel> minFlowLbl = labels.lbl(
            SimParams.MIN_FLOWRATE_FACTOR);

            reactivePanel.add(labSteerUpdate, "grow");
            reactivePanel.add(d_fldSteerUpdate, "wrap");
            reactivePanel.add(minFlowLbl, "grow");
            reactivePanel.add(d_fldMinFlowrateFactorSteering, "wrap");
            reactivePanel.add(d_ckCollideSteering, "grow, span, wrap");
            reactivePanel.add(d_ckForcedSeparation, "grow, span, wrap");
            reactivePanel.add(d_ckLimitFlowrateSteering, "grow, span, wrap");
            reactivePanel.add(steering_doorBndLayerSteeringLbl, "grow, gapleft 18");
            reactivePanel.add(d_fldDoorBndLayerSteering, "wrap");
            reactivePanel.add(defMaxFlowrateLbl, "grow, gapleft 18");
            reactivePanel.add(d_fldSpFlowSteering, "wrap");

        // SFPE options
        guiPanel sfpePanel = new guiPanel(new GridBagLayout());
        // The SFPE panel has its own door boundary layer field; both it and the steering field
        // load from the same DOOR_BOUNDARY_LAYER property.
        WrappedComp<guiLabel> dmaxLbl = labels.lbl(SimParams.DENSITY_MAX);
        d_fldDMax = MerlinValueFields.udFld(1.0, DoubleVR.above(0, false),
            siInvOccDensityu, 3);

        WrappedComp<guiLabel> sfpe_doorBndLayerSteeringLbl =
            labels.lbl(SimParams.DOOR_BOUNDARY_LAYER);
        d_fldDoorBndLayerSFPE = MerlinValueFields.udFld(0.0, DoubleVR.above(0, true), siShortLen, 6);

        WrappedComp<guiLabel> labHighDensityFlow =
            labels.lbl(SimParams.DOOR_FLOW_DENSITY_FLAG);
        d_rbUseMaxFlow = new guiRadioButton(Intl.intl("Always Use Max Specific Flow"));
        d_rbUseMaxFlow.setToolTipText(Intl.intl(
            "Uses Fs=(1-aD)kD with D always set to 1.88 pers/m^2."));

        d_rbFlowFromDensity = new guiRadioButton(Intl.intl("Use a Calculated Specific Flow"));
        d_rbFlowFromDensity.setToolTipText(Intl.intl(
            "Uses Fs=(1-aD)kD when D is greater than 1.88 pers/m^2."));

        // The two door flow radios form one exclusive group, so store can save only whether the
        // calculated option is selected.
        new guiButtonGroup(d_rbFlowFromDensity, d_rbUseMaxFlow);

        WrappedComp<guiLabel> minVelSFPELbl =
            labels.lbl(SimParams.MIN_SFPE_VELOCITY_FRACTION);
        d_fldMinVelSFPE = ValueFields.doubleFld(0.15, DoubleVR.between(0.0, 1.0, true, true));
        d_rbUseSFPEFundamental = new guiRadioButton(Intl.intl("Use SFPE"));
        d_rbUseSFPEFundamental.setToolTipText("<html>"
            + Intl.intl("Uses the SFPE speed-density relationship."));
        d_rbUseProfileFundamental
            = new guiRadioButton(Intl.intl("Use Value Specified in Occupant Profile"));
        d_rbUseProfileFundamental.setToolTipText("<html>"
            + Intl.intl("Uses the speed-density relationship set in the occupants' profiles."));

        // The minimum velocity fraction is tied to the SFPE speed-density radio, not to the
        // profile option.
        LinkStatus.link(d_rbUseSFPEFundamental, minVelSFPELbl, d_fldMinVelSFPE);

        guiUtil.group(d_rbUseSFPEFundamental, d_rbUseProfileFundamental);

        TitleSeparator fundamentalLbl = new TitleSeparator(Intl.intl("Speed-Density Profile"));
        fundamentalLbl
            .setToolTipText(Intl.intl("Controls density/speed relationship"));

        GridBagHelper gb = new GridBagHelper(sfpePanel);

        gb.addRow(dmaxLbl, d_fldDMax, 0);
        gb.addRow(minVelSFPELbl, d_fldMinVelSFPE, 0);

        gb.addFilledRow(new TitleSeparator(Intl.intl("Door Flow Rate")));
        gb.indent();
        gb.addRow(sfpe_doorBndLayerSteeringLbl, d_fldDoorBndLayerSFPE, 0);
        gb.addRow(labHighDensityFlow, 0);
            gb.indent();
            gb.addRow(d_rbFlowFromDensity, 0);
            gb.addRow(d_rbUseMaxFlow, 0);
            gb.unindent();
        gb.unindent();
        gb.finalizeRows();

        // Each mode panel is added as a card under its OPTS name; CardLayout shows the first card
        // added, the steering panel, until the listener switches it.
        final CardLayout cardLayout = new CardLayout();
        guiPanel cardPanel = new guiPanel(cardLayout);

        cardPanel.add(reactivePanel, OPTS[REACTIVE_OPT]);
        cardPanel.add(sfpePanel, OPTS[SFPE_OPT]);

        setLayout(new GridBagLayout());
        gb = new GridBagHelper(this);
        gb.addBorder();
        gb.addRow(labBehaviorBox, d_behaviorBox, 0);
        gb.addFilledRow(new guiSeparator());
        gb.addFilledRow(cardPanel);
        gb.finalizeRows();

        //Register a listener for the comboBox selection
        d_behaviorBox.addItemListener(new ItemListener() {
            @Override
            public void itemStateChanged(ItemEvent e) {
                //Get the selected option.
                String selItem = (String)d_behaviorBox.getSelectedItem();

                //Show the panel for the selected option
                cardLayout.show(cardPanel, selItem);

            }
        });
        // The listener is registered before this call, so the combo and the visible card both
        // begin in steering mode before any load.
        d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
    }

    @Override
    public void load(SimParams sp) {
        // The flag picks the mode. The controls of the mode that is not in use get fixed values
        // rather than stored ones, so switching modes in the dialog starts that mode from a known
        // state.
        if (sp.get(SimParams.REACTIVE_STEERING)) {
            // We're reactive!
            d_behaviorBox.setSelectedItem(OPTS[REACTIVE_OPT]);
            d_ckCollideSteering.comp.setSelected(sp.get(SimParams.HANDLE_COLLISIONS));
            d_ckForcedSeparation.comp.setSelected(sp.get(SimParams.FORCE_SEPARATION));
            d_ckLimitFlowrateSteering.comp.setSelected(sp.get(SimParams.USE_DOOR_QUEUES));
            // In steering mode the SFPE-only radios and the velocity fraction are reset to fixed
            // choices, with 0.15 for the fraction.
            d_rbFlowFromDensity.setSelected(true);
            d_rbUseSFPEFundamental.setSelected(true);
            d_fldMinVelSFPE.setValue(0.15);
            }
        else {
            // We use SFPE!
            d_behaviorBox.setSelectedItem(OPTS[SFPE_OPT]);
            // In SFPE mode the steering checkboxes are preset: collisions on, forced separation
            // off, door queues off.
            d_ckCollideSteering.comp.setSelected(true);
            d_ckForcedSeparation.comp.setSelected(false);
            d_ckLimitFlowrateSteering.comp.setSelected(false);
            d_rbFlowFromDensity.setSelected(sp.get(SimParams.DOOR_FLOW_DENSITY_FLAG));
            d_rbUseMaxFlow.setSelected(!sp.get(SimParams.DOOR_FLOW_DENSITY_FLAG));
            d_rbUseSFPEFundamental.setSelected(!sp.get(SimParams.USE_PROFILE_FUNDAMENTAL));
            d_rbUseProfileFundamental.setSelected(sp.get(SimParams.USE_PROFILE_FUNDAMENTAL));
            d_fldMinVelSFPE.setValue(sp.get(SimParams.MIN_SFPE_VELOCITY_FRACTION));
        }

        // Values shared by both modes, or used only by one, are loaded whatever the mode, so both
        // cards show saved numbers.
        d_fldSpFlowSteering.setValue(sp.get(SimParams.SPECIFIC_FLOW_STEERING));
        d_fldMinFlowrateFactorSteering.setValue(sp.get(SimParams.MIN_FLOWRATE_FACTOR));
        d_fldDoorBndLayerSteering.setValue(sp.get(SimParams.DOOR_BOUNDARY_LAYER));
        d_fldDoorBndLayerSFPE.setValue(sp.get(SimParams.DOOR_BOUNDARY_LAYER));
        d_fldSteerUpdate.setValue(sp.get(SimParams.DT_STEER_UPDATE));
        d_fldDMax.setValue(sp.get(SimParams.DENSITY_MAX));
    }

    @Override
    public void store(SimParams sp) {

        // The selected item is compared by identity with the OPTS entries, which works because the
        // combo holds those same objects; if neither branch matches, nothing is stored.
        if ((d_behaviorBox.getSelectedItem() == OPTS[REACTIVE_OPT])) {
            sp.set(SimParams.REACTIVE_STEERING, true);
            // Steering mode forces the density-based door flow flag off and stores only the
            // steering-panel values.
            sp.set(SimParams.DOOR_FLOW_DENSITY_FLAG, false);
            sp.set(SimParams.DT_STEER_UPDATE, (UnitDouble) d_fldSteerUpdate.getValue());
            sp.set(SimParams.HANDLE_COLLISIONS, d_ckCollideSteering.comp.isSelected());
            sp.set(SimParams.FORCE_SEPARATION, d_ckForcedSeparation.comp.isSelected());
            sp.set(SimParams.USE_DOOR_QUEUES, d_ckLimitFlowrateSteering.comp.isSelected());
            sp.set(SimParams.DOOR_BOUNDARY_LAYER,
                (UnitDouble) d_fldDoorBndLayerSteering.getValue());
            sp.set(SimParams.SPECIFIC_FLOW_STEERING,
                (UnitDouble) d_fldSpFlowSteering.getValue());
            sp.set(SimParams.MIN_FLOWRATE_FACTOR, (Double) d_fldMinFlowrateFactorSteering.getValue());
        }
        else if (
             (d_behaviorBox.getSelectedItem() == OPTS[SFPE_OPT])) {
            sp.set(SimParams.REACTIVE_STEERING, false);
            // SFPE mode forces door queues on and collision handling off, and stores only the
            // SFPE-panel values; the steering step and flowrate factor keep their previous values
            // in sp.
            sp.set(SimParams.USE_DOOR_QUEUES, true);
            sp.set(SimParams.HANDLE_COLLISIONS, false);
            sp.set(SimParams.DENSITY_MAX, (UnitDouble) d_fldDMax.getValue());
            sp.set(SimParams.DOOR_BOUNDARY_LAYER, (UnitDouble) d_fldDoorBndLayerSFPE.getValue());
            sp.set(SimParams.DOOR_FLOW_DENSITY_FLAG, d_rbFlowFromDensity.isSelected());
            sp.set(SimParams.USE_PROFILE_FUNDAMENTAL, d_rbUseProfileFundamental.isSelected());
            sp.set(SimParams.MIN_SFPE_VELOCITY_FRACTION, (Double) d_fldMinVelSFPE.getValue());
        }

    }
}

private static class PathingEditor
        extends EditorPanel
{
    private static final long serialVersionUID = 1L;
    private final ValueField<UnitDouble> d_dfMaxTrimError;
    private final guiRadioButton d_noRefinementRB, d_edgeRefinementRB, d_areaRefinementRB;
    private final ValueField<UnitDouble> d_dfMaxEdge;
    private final WrappedComp<guiLabel> d_labLMax;
    private final WrappedComp<guiLabel> d_labMinAngle;
    private final ValueField<UnitDouble> d_fldMinAngle;
    private final ValueField<UnitDouble> d_maxAreaFld;

    @SuppressWarnings("unchecked")
    public PathingEditor(EditSimParamsDlg dlg) {

        // Navmesh refinement
        ILabelGenerator labels = EditSimParamsDlg.getLabels(dlg);

        // A TitleSeparator wraps the label generated for the refinement property, so the heading
        // itself shows the label generator's override markers.
        TitleSeparator labNavMeshRefinement
            = new TitleSeparator(labels.lbl(SimParams.NAVMESH_REFINEMENT));
        d_noRefinementRB = new guiRadioButton(Intl.intl("None"));
        d_noRefinementRB.setToolTipText(Intl.intl("Disables navigation mesh refinement"));
        d_edgeRefinementRB = new guiRadioButton(Intl.intl("Constrain edge length"));
        d_edgeRefinementRB.setToolTipText(Intl.intl(
            "Refines triangles by limiting edge length and angle between edges."));
        d_areaRefinementRB = new guiRadioButton(Intl.intl("Constrain triangle area"));
        d_areaRefinementRB.setToolTipText(Intl.intl(
            "Refines triangles by setting an upper limit on triangle area."));
        guiUtil.group(d_noRefinementRB, d_edgeRefinementRB, d_areaRefinementRB);

        d_dfMaxEdge = MerlinValueFields.udFld(2.5, DoubleVR.above(0.0, false), SI.METER, 0);
        // Starts disabled; the link2 call below ties it to the edge-length radio.
        d_dfMaxEdge.setEnabled(false);
        d_labLMax = labels.lbl(SimParams.MAX_EDGE_LENGTH);

        d_labMinAngle = labels.lbl(SimParams.MIN_ANGLE);
        // Minimum angle is limited to the range 0 to 45 degrees.
        d_fldMinAngle = MerlinValueFields.udFld(0.0,
            DoubleVR.between(0.0, 45.0, true, true), NonSI.DEGREE_ANGLE, 7);

            WrappedComp<guiLabel> maxAreaLbl = labels.lbl(SimParams.MAX_TRIANGLE_AREA);
            d_maxAreaFld = MerlinValueFields.udFld(2.0, DoubleVR.above(0.0, false), SI.METER.pow(2), 4);

        WrappedComp<guiLabel> trimErrorLbl = labels.lbl(SimParams.MAX_TRIM_ERROR);
        // Trim error is entered in inches; the unit travels with the UnitDouble.
        d_dfMaxTrimError = MerlinValueFields.udFld(1.0, DoubleVR.above(0.0, true), NonSI.INCH, 6);



        // Edge length and minimum angle belong to the edge radio, and the area field to the area
        // radio; each mode's fields follow its radio's state.
        LinkStatus.link2(d_edgeRefinementRB, d_dfMaxEdge, d_labLMax, d_labMinAngle, d_fldMinAngle);
            LinkStatus.link2(d_areaRefinementRB, maxAreaLbl, d_maxAreaFld);

        GridBagHelper gb = new GridBagHelper(this, true);
        gb.addRow(trimErrorLbl, d_dfMaxTrimError);
        gb.addFilledRow(labNavMeshRefinement);
        gb.indent();
            gb.addRow(d_noRefinementRB);
            gb.addRow(d_areaRefinementRB);
            gb.addIdentRow(maxAreaLbl, d_maxAreaFld);
            gb.addRow(d_edgeRefinementRB);
            gb.indent();
                gb.addRow(d_labLMax, d_dfMaxEdge);
                gb.addRow(d_labMinAngle, d_fldMinAngle);
            gb.unindent();
        gb.unindent();
        gb.finalizeRows();

    }

    @Override
    public void load(SimParams sp) {
        // NONE and any other enum value fall to the default branch, which selects the
        // no-refinement radio.
        switch ((SimParams.NavMeshRefinement) sp.get(SimParams.NAVMESH_REFINEMENT)) {
            case EDGE_LENGTH:
                d_edgeRefinementRB.setSelected(true);
                break;
            case TRIANGLE_AREA:
                d_areaRefinementRB.setSelected(true);
                break;
            default:
                d_noRefinementRB.setSelected(true);
                break;
        }

        // All three limits are loaded whatever the mode, so a mode switched to in the dialog shows
        // the saved values.
        d_dfMaxEdge.setValue(sp.get(SimParams.MAX_EDGE_LENGTH));
        d_fldMinAngle.setValue(sp.get(SimParams.MIN_ANGLE));
        d_maxAreaFld.setValue(sp.get(SimParams.MAX_TRIANGLE_AREA));

        d_dfMaxTrimError.setValue(sp.get(SimParams.MAX_TRIM_ERROR));

    }

    @Override
    public void store(SimParams sp) {
        SimParams.NavMeshRefinement refinement;
        // Edge length is checked before area, and NONE is the fallback when neither radio is
        // selected.
        if (d_edgeRefinementRB.isSelected()) {
            refinement = SimParams.NavMeshRefinement.EDGE_LENGTH;
        }
        else if (d_areaRefinementRB.isSelected()) {
            refinement = SimParams.NavMeshRefinement.TRIANGLE_AREA;
        }
        else {
            refinement = SimParams.NavMeshRefinement.NONE;
        }
        sp.set(SimParams.NAVMESH_REFINEMENT, refinement);
        // Limits for modes that are not in use are stored too, so they survive a round trip
        // through another mode.
        sp.set(SimParams.MAX_EDGE_LENGTH, (UnitDouble) d_dfMaxEdge.getValue());
        sp.set(SimParams.MIN_ANGLE, (UnitDouble) d_fldMinAngle.getValue());
        sp.set(SimParams.MAX_TRIANGLE_AREA, (UnitDouble) d_maxAreaFld.getValue());

        sp.set(SimParams.MAX_TRIM_ERROR, (UnitDouble) d_dfMaxTrimError.getValue());
    }
}

private static class MiscEditor
        extends EditorPanel
{

    private static final long serialVersionUID = 1L;


    private final WrappedComp<guiMultiStateCheckBox> d_ckShowVis;
    private final WrappedComp<guiMultiStateCheckBox> d_autoSnapshots;
    private final ValueField<UnitDouble> d_ssInterval;
    private final ValueField<Double> d_extractEdgeError, d_extractFaceError;
    private final WrappedComp<guiMultiStateCheckBox> d_enableVehicleLateralMovement;

    private final ValueField<UnitDouble> d_attrDefIdleTime;
    private final ValueField<UnitDouble> d_occTargetResolveTime;
    private final ValueField<UnitDouble> d_gotoOccSearchDt;


    @SuppressWarnings("unchecked")
    public MiscEditor(EditSimParamsDlg dlg) {
        ILabelGenerator labels = EditSimParamsDlg.getLabels(dlg);

        // This checkbox is built and loaded in every build but placed in the layout only for
        // development builds below.
        d_ckShowVis = labels.checkbox(SimParams.SHOW_RUNTIME_VIS, false);

            // The checkbox is made from the snapshot interval property itself, with its own
            // caption and an empty second string.
            d_autoSnapshots = EditSimParamsDlg.getLabels(dlg).checkbox(
                SimParams.DT_SNAPSHOT,
                Intl.intl("Save Restart Files"), "");
            d_ssInterval = ValueFields.udFld(DoubleVR.above(0,false), SI.SECOND);
            WrappedComp<guiLabel> ssIntervalLbl = labels.lbl(SimParams.DT_SNAPSHOT);
        LinkStatus.link(d_autoSnapshots.comp, ssIntervalLbl, d_ssInterval);

        WrappedComp<guiLabel> curveLbl = labels.lbl(SimParams.EDGE_ERROR);
        d_extractEdgeError = ValueFields.doubleFld(DoubleVR.above(0,false));
        WrappedComp<guiLabel> faceLbl = labels.lbl(SimParams.FACE_ERROR);
        d_extractFaceError = ValueFields.doubleFld(DoubleVR.above(0,false));

        WrappedComp<guiLabel> labAttrDefIdleTime = labels.lbl(
            SimParams.ATTRACTOR_DEFAULT_IDLE_TIME);
        d_attrDefIdleTime = ValueFields.udFld(DoubleVR.above(0,true), SI.SECOND);

        WrappedComp<guiLabel> labGotoOccSearchDt = labels.lbl(
            SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME);
        d_occTargetResolveTime = ValueFields.udFld(DoubleVR.above(0, true), SI.SECOND);

        WrappedComp<guiLabel> labGotoOccSearchDT = labels.lbl(
            SimParams.DYNAMIC_TARGET_SEARCH_DT);
        d_gotoOccSearchDt = ValueFields.udFld(DoubleVR.above(0, true), SI.SECOND);

        d_enableVehicleLateralMovement = labels.checkbox(
            SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS, false);

        GridBagHelper gb = new GridBagHelper(this, true);
        // In non-development builds the checkbox stays off screen, yet load and store still carry
        // its value through.
        if (MerlinApp.isDev()) {
            gb.addRow(d_ckShowVis, 0);
        }

        gb.addRow(d_autoSnapshots, 0);
        gb.addIdentRow(ssIntervalLbl, d_ssInterval, 0);

        gb.addTitle(Intl.intl("Generating Model Elements"));
        gb.indent();
            gb.addRow(curveLbl, d_extractEdgeError, 0);
            gb.addRow(faceLbl, d_extractFaceError, 0);
        gb.unindent();

        gb.addTitle(Intl.intl("Behavior"));
        gb.addIdentRow(labAttrDefIdleTime, d_attrDefIdleTime, 0);
        gb.addIdentRow(labGotoOccSearchDt, d_occTargetResolveTime, 0);
        gb.addIdentRow(labGotoOccSearchDT, d_gotoOccSearchDt, 0);

        gb.addTitle(Intl.intl("Experimental"));
        gb.indent();
            gb.addRow(d_enableVehicleLateralMovement, 0);
        gb.unindent();

        gb.finalizeRows();

        // The glue after the rows keeps the grid at the top of the panel when the tab is taller
        // than its content.
        GridBagUtil.addGlue(this);

    }

    @Override
    public void load(SimParams sp) {

        d_ckShowVis.comp.setSelected(sp.get(SimParams.SHOW_RUNTIME_VIS));

        // A non-positive interval means restart files are disabled
        UnitDouble ssint = sp.get(SimParams.DT_SNAPSHOT);

        // Only a strictly positive interval ticks the checkbox; zero or a negative value unticks
        // it.
        if (ssint.getValueNoUnit() > 0.0) {
            d_autoSnapshots.comp.setSelected(true);
            d_ssInterval.setValue(ssint);
        }
        else {
            d_autoSnapshots.comp.setSelected(false);
            // The hidden field gets a 60 s placeholder, so ticking the box offers a usable
            // interval. For example, a stored 0 s loads as unticked with 60 s, and ticking it and
            // storing saves 60 s.
            d_ssInterval.setValue(new UnitDouble(60.0, SI.SECOND));
        }
        d_extractEdgeError.setValue(sp.get(SimParams.EDGE_ERROR));
        d_extractFaceError.setValue(sp.get(SimParams.FACE_ERROR));

        d_enableVehicleLateralMovement.comp.setSelected(sp.get(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS));

        d_attrDefIdleTime.setValue(sp.get(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME));
        d_occTargetResolveTime.setValue(sp.get(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME));
        d_gotoOccSearchDt.setValue(sp.get(SimParams.DYNAMIC_TARGET_SEARCH_DT));
    }

    @Override
    public void store(SimParams sp) {
        sp.set(SimParams.SHOW_RUNTIME_VIS, d_ckShowVis.comp.isSelected());

        // An unticked box stores 0 s, the value load reads back as disabled, whatever the field
        // holds.
        sp.set(SimParams.DT_SNAPSHOT,
            d_autoSnapshots.comp.isSelected()
            ? (UnitDouble) d_ssInterval.getValue()
            : new UnitDouble(0.0, SI.SECOND));
        sp.set(SimParams.EDGE_ERROR, (Double) d_extractEdgeError.getValue());
        sp.set(SimParams.FACE_ERROR, (Double) d_extractFaceError.getValue());
        sp.set(SimParams.ENABLE_VEHICLE_LATERAL_MOVEMENT_VIS,
            d_enableVehicleLateralMovement.comp.isSelected());

        sp.set(SimParams.ATTRACTOR_DEFAULT_IDLE_TIME, (UnitDouble) d_attrDefIdleTime.getValue());
        sp.set(SimParams.OCC_TARGET_CONFLICT_RESOLVE_TIME,
            (UnitDouble) d_occTargetResolveTime.getValue());
        sp.set(SimParams.DYNAMIC_TARGET_SEARCH_DT,
            (UnitDouble) d_gotoOccSearchDt.getValue());
    }
}

private static class FdsOutputLinkageEditor
        extends EditorPanel
{
    private static final long serialVersionUID = 1L;

    private WrappedComp<guiMultiStateCheckBox> d_enableSmvData;
    private JButton d_smvFileEdit;
    private guiTextField d_smvFileField;
    private guiLabel d_dataSourceMsg;
    private guiLabel d_dataFreqMsg;
    private guiLabel d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg, d_dataSootVisMsg;
    private guiLabel d_dataFedMsg;
    private final ValueField<UnitDouble> d_o2HypoxiaThreshold;


    /**
     * Status codes for updateStatusMsg; any other code trips its assert.
     */
    private static final int STATUS_HAPPY = 0;
    private static final int STATUS_SAD = 1;
    /**
     * Found items use dark green and missing ones gray; the gray labels are also disabled.
     */
    private static final Color PATHFINDERGREEN = new Color(0, 96, 0); // dark green
    private static final Color DISABLEDGRAY = new Color(0x6d, 0x6d, 0x6d);

    @SuppressWarnings("unchecked")
    public FdsOutputLinkageEditor(EditSimParamsDlg dlg) {
        ILabelGenerator labels = EditSimParamsDlg.getLabels(dlg);

        setLayout(new MigLayout("insets 12, gap 6"));

        d_o2HypoxiaThreshold = MerlinValueFields.udFld(DoubleVR.between(0.0, 100.0,
            true, true), NonSI.PERCENT, 10);
        WrappedComp<guiLabel> hypoxiaLbl = labels.lbl(SimParams.HYPOXIA_LIMIT);

        d_enableSmvData = labels.checkbox(SimParams.SMV_DATA_ENABLE, false);

        add(d_enableSmvData, "span, wrap");

        WrappedComp<guiLabel> smvFileLabel = labels.lbl(SimParams.SMV_DATA_FILE_NAME);

        d_smvFileField = new guiTextField();
        d_smvFileField.setPreferredSize(new Dimension(200, d_smvFileField.getPreferredSize().height));
        // The path can only be set through the Edit button or a load, never typed in.
        d_smvFileField.setEditable(false);
        d_smvFileEdit = new JButton(Intl.intl("Edit..."));
        Dimension d = d_smvFileEdit.getPreferredSize();
        // The button height is the text field's preferred height plus 2 so the two line up in the
        // row.
        d_smvFileEdit.setPreferredSize(new Dimension(d.width, d_smvFileField.getPreferredSize().height + 2));

        MultiLineLabel warningLbl = new MultiLineLabel(Intl.intl("NOTE: FED calculation will pause for occupants outside of FDS meshes or whose sample points are in an obstructed cell."));
        warningLbl.setFont(warningLbl.getFont().deriveFont(Font.BOLD));

        add(smvFileLabel, "grow");
        add(d_smvFileField, "grow");
        add(d_smvFileEdit, "wrap");

        add(new guiSeparator(), "span, grow, wrap");

        guiLabel dataSource = new guiLabel(Intl.intl("Data Source:"));
        d_dataSourceMsg = new guiLabel();
        add(dataSource, "grow");
        add(d_dataSourceMsg, "grow, wrap");

        guiLabel dataFreq = new guiLabel(Intl.intl("Data Interval:"));
        d_dataFreqMsg = new guiLabel();
        add(dataFreq, "grow");
        add(d_dataFreqMsg, "grow, wrap");

        guiLabel dataT = new guiLabel(Intl.intl("Temperature:"));
        d_dataTempMsg = new guiLabel();
        add(dataT, "grow");
        add(d_dataTempMsg, "grow, wrap");

        guiLabel dataCO = new guiLabel(Intl.intl("CO Volume Fraction:"));
        d_dataCoMsg = new guiLabel();
        add(dataCO, "grow");
        add(d_dataCoMsg, "grow, wrap");

        guiLabel dataCO2 = new guiLabel(Intl.intl("CO2 Volume Fraction:"));
        d_dataCo2Msg = new guiLabel();
        add(dataCO2, "grow");
        add(d_dataCo2Msg, "grow, wrap");


        guiLabel dataO2 = new guiLabel(Intl.intl("O2 Volume Fraction:"));
        d_dataO2Msg = new guiLabel();
        add(dataO2, "grow");
        add(d_dataO2Msg, "grow, wrap");

        guiLabel dataSootVis = new guiLabel(Intl.intl("SOOT Visibility:"));
        d_dataSootVisMsg = new guiLabel();
        add(dataSootVis, "grow");
        add(d_dataSootVisMsg, "grow, wrap");

        guiLabel dataFed = new guiLabel(Intl.intl("FED Output:"));
        d_dataFedMsg = new guiLabel();
        add(dataFed, "grow");
        add(d_dataFedMsg, "grow, wrap");

        add(warningLbl, "span, grow, wrap");

        add(new guiSeparator(), "span, grow, wrap");
        add(hypoxiaLbl, "grow");
        add(d_o2HypoxiaThreshold, "wrap");


        // Every FDS control, including the hypoxia threshold and the warning, is tied to the
        // enable checkbox.
        LinkStatus.link(d_enableSmvData.comp,
            smvFileLabel, d_smvFileField, d_smvFileEdit,
            hypoxiaLbl, d_o2HypoxiaThreshold,
            dataSource, d_dataSourceMsg,
            dataFreq, d_dataFreqMsg,
            dataT, d_dataTempMsg,
            dataCO, d_dataCoMsg,
            dataCO2, d_dataCo2Msg,
            dataO2, d_dataO2Msg,
            dataSootVis, d_dataSootVisMsg,
            dataFed, d_dataFedMsg,
            warningLbl);
        // Until a file has been parsed, each status label reads "Not Found".
        updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"),
            d_dataSourceMsg, d_dataFreqMsg,
            d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg,
            d_dataSootVisMsg, d_dataFedMsg);

        d_smvFileEdit.addActionListener(evt -> {
            doClickEditButton();
        });

        // Ticking the box with a file name already present starts a background parse that prompts
        // on failure; unticking, or an empty name, starts nothing.
        d_enableSmvData.comp.addItemListener(e -> {
                String fn = d_smvFileField.getValue();
            // When enabled and a file name is set, load it up
            if (e.getStateChange() == ItemEvent.SELECTED && fn != null && fn.length() > 0) {
                    // Connect off thread and update when ready
                    new Thread(new UpdateLoader(true, fn)).start();
            }
        });

    }
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        // The superclass checks run first and a failure there ends validation.
        if (!super.validateData(showWarn, allowModify)) {
            return false;
        }

        if (!d_enableSmvData.comp.isSelected()) {
            // Skip other tests, since we aren't doing FDS
            return true;
        }
        // The defaults stand only until the try block replaces them, since every failing path
        // returns before they are read.
        Collection<SmvParseUtil.ISmvSectionData> data = Collections.emptyList();
        boolean validXYZ = false;
        boolean validPl3D = false;
        boolean containsXYZ = false;
        try {
            // Sections are read from the path in the text field, and their result files are
            // checked against the field's parent folder.
            data = SmvParseUtil.parseSmv(d_smvFileField.getValue(),
                    SmvParseUtil.SmvSectionType.PL3D, SmvParseUtil.SmvSectionType.XYZ);
            containsXYZ = SmvParseUtil.checkHasXYZ(data);
            File smvParentFolder = new File(d_smvFileField.getValue()).getParentFile();
            validXYZ = SmvParseUtil.testValidityForResultType(
                smvParentFolder, data, SmvParseUtil.XYZSectionData.class);
            validPl3D = SmvParseUtil.testValidityForResultType(
                smvParentFolder, data, SmvParseUtil.Pl3dSectionData.class);
        }
        catch (IOException e) {
            // Only IOException ends here, which rejects the dialog with an optional warning; other
            // exceptions from the parse pass through to the caller.
            e.printStackTrace();
            if (showWarn) {
                // Show a warning message, since as it stands enabling SMV output integration
                // will forcibly fail the dialog.
                String msg = Intl.intl("FDS integration is enabled, but FDS output data not found:\n"
                    + d_smvFileField.getValue()
                    + "\n\nDisable FDS integration to continue.");
                guiDialog.showInvalidEntryMessage(this, msg);
            }

            return false;
        }
        // The checks run in order: readable file, XYZ present, then all Q and XYZ result files
        // accessible. Each failure returns false, and a warning is shown only when showWarn is
        // set.
        if (!containsXYZ) {
            if (showWarn) {
                // Show a warning message, since as it stands enabling SMV output integration
                // will forcibly fail the dialog.
                String msg = Intl.intl("FDS integration is enabled, but FDS output does not contain XYZ data.\n"
                    + "Please verify FDS parameter WRITE_XYZ=.TRUE.\n\n"
                    + "Disable FDS integration to continue.");
                guiDialog.showInvalidEntryMessage(this, msg);
            }
            return false;
        }
        if (!validPl3D || !validXYZ) {
            if (showWarn) {
                // Show a warning message, since as it stands enabling SMV output integration
                // will forcibly fail the dialog.
                String msg = Intl.intl("FDS integration in enabled, but some FDS results files cannot be accessed.\n"
                    + "Please confirm that all Q and XYZ files are available in the results directory.");
                guiDialog.showInvalidEntryMessage(this, msg);
            }
            return false;
        }
        return true;
    }

    /**
     * Applies the same text, bold font, enabled flag and color to each given label; with no labels
     * nothing happens.
     */
    private void updateStatusMsg(int status, String msg, guiLabel... comps) {
        for (guiLabel comp : comps) {
            comp.setText(msg);
            comp.setFont(comp.getFont().deriveFont(Font.BOLD));
            // Labels are enabled only for the happy status, so sad messages render through the
            // disabled look as well as in gray.
            comp.setEnabled(status == STATUS_HAPPY);
                if (status == STATUS_HAPPY) {
                    comp.setForeground(PATHFINDERGREEN);
                } else if (status == STATUS_SAD) {
                    comp.setForeground(DISABLEDGRAY);
                } else {
                    assert false : "Unknown status!";
            }
        }

    }

    private void doClickEditButton() {
        // Open a file chooser for smokeview files
        String prevValue = d_smvFileField.getValue();
        System.out.println(prevValue);
        // The chooser starts at the previous file when one is set; otherwise it starts at the
        // stored open-directory preference, and it filters to Smokeview files.
        guiJFXFileChooser chooser = new guiJFXFileChooser(
            null, prevValue == null
            || prevValue.isBlank()
            || prevValue.isEmpty() ? MerlinPrefs.get(MerlinPrefs.OPEN_DIR_PREF) : prevValue,
            null,
            Boolean.FALSE, Boolean.FALSE, Boolean.FALSE,
            new FileChooser.ExtensionFilter[] { FileFilters.EXT_FILTER_SMOKEVIEW });
        File f = chooser.showOpenDialog();
        // A cancelled chooser returns null and leaves the field, status and preferences unchanged.
        if (f == null) {
            return;
        }
        // The chosen file's folder becomes the next default start directory.
        MerlinPrefs.set(MerlinPrefs.OPEN_DIR_PREF, f.getParent());

        // The status shows "Detecting..." until the worker posts its result.
        updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg,
            d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg,
            d_dataSootVisMsg, d_dataFedMsg);

        // Convert the selected file to a relative path
        Path selectedFile = MerlinUtil.relativizeFile(f.toPath());
        // Connect off thread and update when ready
        new Thread(new UpdateLoader(true, selectedFile.toString())).start();

    }


    @Override
    public void load(SimParams sp) {

        // The checkbox is set before the field, so its listener fires while the field still holds
        // the previous name.
        d_enableSmvData.comp.setSelected(sp.get(SimParams.SMV_DATA_ENABLE));
        // A null file name leaves the field's text and tooltip as they were.
        if (sp.get(SimParams.SMV_DATA_FILE_NAME) != null) {
            d_smvFileField.setValue(sp.get(SimParams.SMV_DATA_FILE_NAME));
            d_smvFileField.setToolTipText(sp.get(SimParams.SMV_DATA_FILE_NAME));
        }
        // Only an enabled link with a file name triggers a parse, and that parse does not prompt,
        // so opening the dialog never pops an error box.
        if (sp.get(SimParams.SMV_DATA_ENABLE) && sp.get(SimParams.SMV_DATA_FILE_NAME) != null) {

            // Set state as detecting
            updateStatusMsg(STATUS_SAD, Intl.intl("Detecting..."), d_dataSourceMsg, d_dataFreqMsg,
                d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg,
                d_dataSootVisMsg, d_dataFedMsg);

            // Dispatch a worker to load it up.
            new Thread(new UpdateLoader(false, sp.get(SimParams.SMV_DATA_FILE_NAME))).start();
        }

        d_o2HypoxiaThreshold.setValue(sp.get(SimParams.HYPOXIA_LIMIT));
    }

    @Override
    public void store(SimParams sp) {
        sp.set(SimParams.SMV_DATA_ENABLE, d_enableSmvData.comp.isSelected());
        // The field holds the resolved path the worker wrote, so it is relativized again before it
        // is stored.
        sp.set(SimParams.SMV_DATA_FILE_NAME,
            MerlinUtil.relativizeFile(d_smvFileField.getValue()).toString());
        sp.set(SimParams.HYPOXIA_LIMIT, (UnitDouble) d_o2HypoxiaThreshold.getValue());
    }

            /**
             * Runs off the event thread: resolves the file, shows its full path, parses the XYZ
             * and PL3D sections, and posts either UpdateSmvLoaded or UpdateResultError to the
             * event queue.
             */
            private class UpdateLoader
                    implements Runnable
            {
                /**
                 * When true, a failed parse shows a message box; loads from stored data pass
                 * false.
                 */
                public boolean d_promptOnFail;
                private String d_smvFile;
                public UpdateLoader(boolean promptOnFail, String smvFile) {
                    d_promptOnFail = promptOnFail;
                    d_smvFile = smvFile;
                }

                @Override
                public void run() {

                    File smvFile = new File(d_smvFile);
                    // Resolve relative paths to a full path
                    if (!smvFile.isAbsolute()) {
                        // Relative paths are resolved through MerlinUtil before they are displayed
                        // or parsed.
                        smvFile = MerlinUtil.resolveFile(smvFile.toPath()).toFile();
                    }
                    d_smvFileField.setText(smvFile.getPath());
                    d_smvFileField.setToolTipText(smvFile.getPath());
                    try {
                        final Collection<SmvParseUtil.ISmvSectionData> data
                            = SmvParseUtil.parseSmv(smvFile.getAbsolutePath(),
                                SmvParseUtil.SmvSectionType.XYZ,
                                SmvParseUtil.SmvSectionType.PL3D);
                        // The widget status updates go through invokeLater, so they run on the
                        // event dispatch thread.
                        EventQueue.invokeLater(new UpdateSmvLoaded(smvFile.getParentFile(), data));
                    }
                    catch (Exception e) {
                        e.printStackTrace();
                        // Any exception from the parse, not just IOException, leads to the error
                        // state.
                        EventQueue.invokeLater(new UpdateResultError(d_promptOnFail));
                    }
                    finally {
                        // Mark the panel as modified
                        setModified(true);
                    }
                }
            }

            /**
             * Runs on the event thread with a parsed section list and the Smokeview file's folder,
             * and turns both into the status labels.
             */
            private class UpdateSmvLoaded
                    implements Runnable
            {
                private final Collection<SmvParseUtil.ISmvSectionData> d_sections;
                private final File d_smvDir;

                public UpdateSmvLoaded(File smvParent,
                        Collection<SmvParseUtil.ISmvSectionData> sections)
                {
                    d_smvDir = smvParent;
                    d_sections = sections;
                }

                @Override
                public void run() {
                    // Both result types are checked against the files in the Smokeview file's
                    // folder. The source label is green only when both are present; otherwise it
                    // names the first missing type, checking XYZ first.
                    boolean validXYZ = SmvParseUtil.testValidityForResultType(
                        d_smvDir, d_sections, SmvParseUtil.XYZSectionData.class);
                    boolean validPl3D = SmvParseUtil.testValidityForResultType(
                        d_smvDir, d_sections, SmvParseUtil.Pl3dSectionData.class);
                    // Happy state
                    if (validXYZ && validPl3D) {
                        updateStatusMsg(STATUS_HAPPY, "PLOT3D", d_dataSourceMsg);
                    }
                    else if (!validXYZ) {
                        updateStatusMsg(STATUS_SAD, Intl.intl("PLOT3D: XYZ Data Missing"),
                            d_dataSourceMsg);
                    }
                    else if (!validPl3D) {
                        updateStatusMsg(STATUS_SAD, Intl.intl("PLOT3D: PL3D Data Missing"),
                            d_dataSourceMsg);
                    }

                    // An interval needs at least two plot times; one or none shows "Insufficient
                    // Data". For example, times 0, 10 and 20 give an average of 10.00 and show
                    // "10.00 s".
                    Set<Float> times = SmvParseUtil.getPl3dTimes(d_sections);
                    if (times.size() > 1) {
                        String sdt = String.format("%.2f", getAverageInterval(times));
                        updateStatusMsg(STATUS_HAPPY, String.format(Intl.intl("%s s"), sdt),
                            d_dataFreqMsg);
                    }
                    else {
                        updateStatusMsg(STATUS_SAD, Intl.intl("Insufficient Data"), d_dataFreqMsg);
                    }
                        // Each entry's first element holds the quantity's short name, and that
                        // element is the only one matched.
                        List<String[]> quantities = SmvParseUtil.getQuantities(d_sections);
                        // For quantities, only look at their "short names" in square brackets (index 0)
                        updateFoundMsg(containsQuantities(quantities, "TEMPERATURE"), d_dataTempMsg);
                        updateFoundMsg(
                            containsQuantities(quantities, "CARBON DIOXIDE VOLUME FRACTION"), d_dataCo2Msg);
                        updateFoundMsg(
                            containsQuantities(quantities, "CARBON MONOXIDE VOLUME FRACTION"), d_dataCoMsg);
                        updateFoundMsg(containsQuantities(quantities, "OXYGEN VOLUME FRACTION"), d_dataO2Msg);
                        updateFoundMsg(containsQuantities(quantities, "SOOT VISIBILITY"), d_dataSootVisMsg);
                        // FED output needs all three gases; a missing one disables it even when
                        // the others are found.
                        String[] fedQuants
                            = {"CARBON DIOXIDE VOLUME FRACTION", "OXYGEN VOLUME FRACTION",
                            "CARBON MONOXIDE VOLUME FRACTION"};
                        if (containsQuantities(quantities, fedQuants)) {
                        updateStatusMsg(STATUS_HAPPY, Intl.intl("Enabled"), d_dataFedMsg);
                    }
                    else {
                        updateStatusMsg(STATUS_SAD,
                            Intl.intl("Disabled. Requires CO, CO2, and O2."), d_dataFedMsg);
                    }
                    }

                    /**
                     * Shows "Enabled" in green when found and "Not Found" in gray otherwise.
                     */
                    private void updateFoundMsg(boolean found, guiLabel comp) {
                        if (found) {
                            updateStatusMsg(STATUS_HAPPY, Intl.intl("Enabled"), comp);
                        }
                        else {
                        updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"), comp);
                    }
                }

            }
        /**
         * Runs on the event thread after a failed parse and resets every status label to its error
         * or missing state.
         */
        private class UpdateResultError
                implements Runnable
        {
            public boolean d_promptOnFail;

            public UpdateResultError(boolean promptOnFail) {
                d_promptOnFail = promptOnFail;
            }

            @Override
            public void run() {
                // NOTE: if loading fails, the user can still select OKAY and
                // the given filename is stored.
                if (d_promptOnFail) {
                    // The message box is modal, so the labels below update only after it is
                    // dismissed.
                    JOptionPane.showMessageDialog(
                        FdsOutputLinkageEditor.this, Intl.intl("Error loading SMV file."));
                }

                // The data source reads "Error" and all the other labels read "Not Found".
                updateStatusMsg(STATUS_SAD, Intl.intl("Error"), d_dataSourceMsg);
                updateStatusMsg(STATUS_SAD, Intl.intl("Not Found"),
                    d_dataFreqMsg,
                    d_dataTempMsg, d_dataCoMsg, d_dataCo2Msg, d_dataO2Msg,
                    d_dataSootVisMsg,
                    d_dataFedMsg);
            }
        }

    }

    /**
     * Returns true when every requested name appears among the quantities' first labels. A mutable
     * copy of the names loses one match per quantity. For example, names {A, B} against quantities
     * [A, C] leave [B], so the result is false. A name requested twice needs two matching
     * quantities, and an empty request gives true.
     */
    private static boolean containsQuantities(List<String[]> qs, String... fdsNames) {
        List<String> fdsNameList = new ArrayList<>(Arrays.asList(fdsNames));
        for (String[] quantDescLbls : qs) {
            fdsNameList.remove(quantDescLbls[0]);
        }
        return fdsNameList.isEmpty();
    }

    /**
     * The sum of consecutive differences telescopes to (last minus first) divided by (length minus
     * 1), in array order. For example, [0, 2, 4, 10] gives 10 / 3, about 3.33. A length of 1
     * divides 0.0 by 0 and yields NaN, which is why callers check for more than one time first.
     */
    private static double getAverageInterval(Float[] fs) {
        double allIntervals = 0.0;
        for (int i = 1; i < fs.length; i++) {
            allIntervals += (fs[i] - fs[i - 1]);
        }
        return allIntervals / (fs.length - 1);
    }

    private static double getAverageInterval(Set<Float> fs) {
        // The set is turned into an array in its own iteration order, and that order fixes which
        // values count as first and last.
        return getAverageInterval(fs.toArray(new Float[fs.size()]));
    }
}

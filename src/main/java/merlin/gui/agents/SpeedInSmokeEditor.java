/*
 * Provides a button editor that shows a one-line summary of a speed-in-smoke configuration and
 * opens a modal dialog to edit it when clicked. The button holds the current value, which may be
 * null and is then shown as mixed. A fresh panel is loaded from that value for each dialog. On
 * acceptance the panel's saved result replaces the value only if it differs, which marks the
 * editor modified and notifies the Comm. Inside the panel, one radio group picks the mode and a
 * second picks whether the custom visibility function is used as given or as a factor, switching a
 * card layout between two function editors that keep separate values.
 */
package merlin.gui.agents;

import common.data.SpeedInSmoke;
import common.data.SpeedInSmoke.FuncType;
import common.data.SpeedInSmoke.Mode;

import java.awt.CardLayout;
import java.awt.event.ItemEvent;
import java.util.Objects;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.egress.agents.OccProfile.SpeedInSmokeConfig;
import merlin.data.property.Function1dProp;
import merlin.data.value.ConstFunction1d;
import merlin.data.value.IFunction1d;
import merlin.data.value.PiecewiseFunction1d;
import merlin.gui.MerlinUDF;
import merlin.gui.guiUtil;
import merlin.gui.value.Function1dEditorFactory;
import merlin.unitsystem.SIUS;

import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;

/**
 * Speed in smoke editor
 *
 */
public class SpeedInSmokeEditor extends HTMLBtn implements Modifiable, IValEditor<SpeedInSmokeConfig> {
	private static final long serialVersionUID = 1L;

    /**
     * Receives a touch with the click event whenever an accepted dialog changes the value.
     */
    private final Comm d_comm;
    private boolean d_modified;
    /**
     * A null value is displayed as mixed, and the dialog opens on the default configuration.
     */
    private SpeedInSmokeConfig d_data; // may be null

    public SpeedInSmokeEditor(Comm comm) {
        super("");
        d_comm = comm;
        d_modified = false;
        // Each click builds a new panel, so edits made in a dialog that is not accepted leave
        // d_data untouched; only a doModal result of 1 leads to saving.
        addActionListener(e -> {
            guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Speed in Smoke"),
                    9);
            SpeedInSmokePnl pnl = new SpeedInSmokePnl();
            pnl.load(d_data);
            dlg.getDialogPane().add(pnl);
            if (dlg.doModal() == 1) {
                SpeedInSmokeConfig newData = pnl.save();
                // Pressing OK without changing anything neither marks the editor modified nor
                // touches the Comm.
                if (!Objects.equals(newData, d_data)) {
                    // setValue clears the modified flag itself, so setModified(true) must come
                    // after it; swapping the two lines would leave a real change reported as
                    // unmodified.
                    setValue(newData);
                    setModified(true);
                    d_comm.touch(e);
                }
            }
        });
        update();
    }

    @Override
    public boolean isLive() {
        return true;
    }
    
    @Override
    public String formatNonLiveValue() {
        return "";
    }

    @Override
    public <DomainT extends Mediator> SpeedInSmokeConfig commit(DomainT domain) {
        setModified(false);
        return getValue();
    }

    public void update() {
        if (d_data != null) {
            setText(format(d_data));
        } else {
            // The angle brackets are written as HTML entities so the button shows them literally
            // instead of parsing them as a tag.
            setText(Intl.intl("&lt;mixed&gt;"));
        }
    }

    /**
     * Builds the summary from the mode, then appends the threshold and the function type only when
     * they differ from SpeedInSmoke.Data.DEFAULT. For example, FRIDOLF with a non-default
     * threshold gives the mode name followed by ", threshold=" and the formatted threshold. A
     * non-default type is appended even when the mode is not the custom one.
     */
    private static String format(SpeedInSmokeConfig data) {
        assert (data != null);
        StringBuilder sb = new StringBuilder();
        if (data.mode == Mode.DISABLED) {
            // DISABLED returns here, so no threshold or type suffix is ever added to it.
            return data.mode.name;
        } else if (data.mode == Mode.CUSTOM_VISIBILITY && data.customFuncVis instanceof ConstFunction1d) {
            // speed unit when used as given, proportion unit when used as a factor
            int unit = (data.customFuncVisType == FuncType.AS_GIVEN ? 5 : 11);
            // A constant custom function is shown by its value instead of the mode name; any other
            // function shape falls through to the mode name.
            sb.append(guiUtil.format(((ConstFunction1d) data.customFuncVis).val, unit));
        } else {
            sb.append(data.mode.name);
        }
        if (!Objects.equals(SpeedInSmoke.Data.DEFAULT.customFuncVisThreshold, data.customFuncVisThreshold)) {
            sb.append(String.format(Intl.intl(", threshold=%s"),
                    guiUtil.format(data.customFuncVisThreshold, 0)));
        }
        if (!Objects.equals(SpeedInSmoke.Data.DEFAULT.customFuncVisType, data.customFuncVisType)) {
            sb.append(String.format(Intl.intl(", %s"), data.customFuncVisType));
        }
        return sb.toString();
    }

    @Override
    public Class<SpeedInSmokeConfig> getType() {
        return SpeedInSmokeConfig.class;
    }

    @Override
    public SpeedInSmokeConfig getValue() {
        return d_data;
    }

    @Override
    public void setValue(SpeedInSmokeConfig value) {
        if (!Objects.equals(d_data, value)) {
            SpeedInSmokeConfig oldVal = d_data;
            d_data = value;
            update();
            setModified(false);
            firePropertyChange("value", oldVal, d_data);
        }
    }

    @Override
    public JComponent getComponent() {
        return this;
    }

    @Override
    public void add(GridBagHelper gb) {
        gb.add(this, 1.0);
    }

    @Override
    public boolean isModified() {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified) {
        d_modified = modified;
    }

    /**
     * The panel shown in the modal dialog for modifying speed in smoke behaviour
     */
    private static class SpeedInSmokePnl extends guiPanel {
		private static final long serialVersionUID = 1L;
        
        /**
         * Shared default curves, used both as the property defaults and to reset whichever editor
         * load does not fill from the data.
         */
        private static final IFunction1d DEFAULT_CUSTOM_ASGIVEN =
                PiecewiseFunction1d.newFunction(SpeedInSmoke.CURVE_FRIDOLF);
        private static final IFunction1d DEFAULT_CUSTOM_ASFACTOR =
                PiecewiseFunction1d.newFunction(SpeedInSmoke.CURVE_FRIDOLF_ASFACTOR);
        
        private final guiRadioButton d_rbDisabled;
        private final guiRadioButton d_rbFridolf;
        private final guiRadioButton d_rbUserFuncVis;
        private final MerlinUDF d_thresholdVis;
        /**
         * Holds both function editors as cards, so switching the function type hides one without
         * discarding the function entered in it.
         */
        private final guiPanel d_userFuncCardPanel;
        private final IValEditor<IFunction1d> d_userFuncVis;
        private final IValEditor<IFunction1d> d_userFuncAsFactor;
        private final guiRadioButton d_userFuncTypeAsIs;
        private final guiRadioButton d_userFuncTypeFactor;

        public SpeedInSmokePnl() {
            d_rbDisabled = new guiRadioButton(SpeedInSmoke.Mode.DISABLED.alternateName);
            d_rbDisabled.setToolTipText(Intl.intl("Occupant speed not influenced by smoke."));
            d_rbFridolf = new guiRadioButton(SpeedInSmoke.Mode.FRIDOLF.alternateName);
            d_rbFridolf.setToolTipText(Intl.intl("Function based on both visibility and smoke-free max speed."));
            d_rbUserFuncVis = new guiRadioButton(SpeedInSmoke.Mode.CUSTOM_VISIBILITY.alternateName);
            d_rbUserFuncVis.setToolTipText(Intl.intl("Calculate maximum speed using a user defined function of visibility."));
            guiUtil.group(d_rbDisabled, d_rbFridolf, d_rbUserFuncVis);

            guiLabel lblThresholdVis = guiUtil.lblHtml(Intl.intl("Threshold Visibility:"),
                    Intl.intl("Maximum value for visibility to influence occupant speed."));
            d_thresholdVis = new MerlinUDF(0);

            guiLabel lblUserFuncVis = guiUtil.lblHtml(Intl.intl("Function:"),
                    Intl.intl("Custom maximum speed function."));
            d_userFuncVis = funcEditorVisibility();
            // save reads these editors with getValue and never commits them, so they must be live
            // for edits to be seen.
            assert (d_userFuncVis.isLive()) : "Delayed visibility editor not yet supported";
            d_userFuncAsFactor = funcEditorAsFactor();
            assert (d_userFuncAsFactor.isLive()) : "Delayed factor editor not yet supported";
            // These labels serve both as the type button texts and as the card names that the item
            // listener passes to show.
            String funcOptionVis = Intl.intl("Use as Given");
            String funcOptionFactor = Intl.intl("Use as Factor");
            d_userFuncCardPanel = new guiPanel(new CardLayout());
            d_userFuncCardPanel.add(d_userFuncVis.getComponent(), funcOptionVis);
            d_userFuncCardPanel.add(d_userFuncAsFactor.getComponent(), funcOptionFactor);
            
            guiLabel lblUserFuncVisType = guiUtil.lblHtml(Intl.intl("Function Type:"), "");
            d_userFuncTypeAsIs = new guiRadioButton(funcOptionVis);
            d_userFuncTypeAsIs.setToolTipText(Intl.intl("Maximum speed value will be used as given."));
            d_userFuncTypeFactor = new guiRadioButton(funcOptionFactor);
            d_userFuncTypeFactor.setToolTipText(Intl.intl("Value will be used as a factor to scale smoke-free max speed."));
            ButtonGroup bgFuncType = guiUtil.group(d_userFuncTypeAsIs, d_userFuncTypeFactor);
            guiUtil.addItemListener(bgFuncType, evt -> {
                // Only SELECTED events switch the card; the matching DESELECTED event from the
                // other button is ignored.
                if (evt.getStateChange() == ItemEvent.SELECTED && evt.getSource() == d_userFuncTypeAsIs) {
                    CardLayout cards = (CardLayout) d_userFuncCardPanel.getLayout();
                    cards.show(d_userFuncCardPanel, funcOptionVis);
                } else if (evt.getStateChange() == ItemEvent.SELECTED && evt.getSource() == d_userFuncTypeFactor) {
                    CardLayout cards = (CardLayout) d_userFuncCardPanel.getLayout();
                    cards.show(d_userFuncCardPanel, funcOptionFactor);
                }
            });
            
            guiUtil.link(d_rbUserFuncVis, lblThresholdVis, d_thresholdVis, lblUserFuncVis, d_userFuncCardPanel,
                    lblUserFuncVisType, d_userFuncTypeAsIs, d_userFuncTypeFactor);

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(d_rbDisabled, 1.0, 0);
            gb.addRow(d_rbFridolf, 1.0, 0);
            gb.addRow(d_rbUserFuncVis, 1.0, 0);
            gb.addIdentRow(lblThresholdVis, 1, d_thresholdVis, 1.0, 0);
            gb.addIdentRow(lblUserFuncVisType, d_userFuncTypeAsIs, d_userFuncTypeFactor, 1.0, 0);
            gb.addIdentRow(lblUserFuncVis, d_userFuncCardPanel, 1.0, 0);
            gb.finalizeRows();
        }
        
        /**
         * Builds an editor for a curve of visibility to maximum speed, with both variables bounded
         * by UnitDoubleVR.above at zero. The result of newValueEditor(...).get() is cast unchecked
         * to a function editor.
         */
        private static IValEditor<IFunction1d> funcEditorVisibility() {
            Function1dProp prop = new Function1dProp("speedInSmoke", "", DEFAULT_CUSTOM_ASGIVEN,
                    Intl.intl("Max Speed Function"), Intl.intl("Occupant speed limit as a function of visibility."),
                    Intl.intl("Speed in Smoke:"),
                    null,
                    new Function1dProp.Var(Intl.intl("Visibility"), 0, UnitDoubleVR.above(SIUS.newud(0, 0), true)),
                    new Function1dProp.Var(Intl.intl("Max Speed"), 5, UnitDoubleVR.above(SIUS.newud(0, 5), true)),
                    new UnitDouble[]{SIUS.newud(0, 0), null, SIUS.newud(0, 5), null},
                    Function1dEditorFactory.GENERAL_TYPES, Set.of());
            
            return (IValEditor<IFunction1d>) prop.newValueEditor(MerlinApp.getAppData(), false).get();
        }

        /**
         * Same construction as funcEditorVisibility, but the output is a dimensionless fraction in
         * Unit.ONE rather than a speed, and the default curve is the factor form.
         */
        private static IValEditor<IFunction1d> funcEditorAsFactor() {
            Function1dProp prop = new Function1dProp("speedInSmoke", "", DEFAULT_CUSTOM_ASFACTOR,
                    Intl.intl("Max Speed Function"), Intl.intl("Occupant speed limit as a factor."),
                    Intl.intl("Speed in Smoke:"),
                    null,
                    new Function1dProp.Var(Intl.intl("Visibility"), 0, UnitDoubleVR.above(SIUS.newud(0, 0), true)),
                    new Function1dProp.Var(Intl.intl("Fraction of Max Speed"), 11, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), true)),
                    new UnitDouble[]{SIUS.newud(0, 0), null, new UnitDouble(0, Unit.ONE), null},
                    Function1dEditorFactory.GENERAL_TYPES, Set.of());
            
            return (IValEditor<IFunction1d>) prop.newValueEditor(MerlinApp.getAppData(), false).get();
        }

        /**
         * Only the editor matching the stored type receives the stored function; the other is
         * reset to its default. For example, AS_FACTOR with function f puts f in the factor
         * editor, the default curve in the as-given editor, and selects the factor button.
         */
        public void load(SpeedInSmokeConfig data) {
            if (data == null) {
                // use default
                data = new SpeedInSmokeConfig(SpeedInSmoke.Data.DEFAULT);
            }
            // Exactly one mode button ends up selected for the three handled modes; with none
            // selected, save throws.
            d_rbDisabled.setSelected(data.mode == Mode.DISABLED);
            d_rbFridolf.setSelected(data.mode == Mode.FRIDOLF);
            d_rbUserFuncVis.setSelected(data.mode == Mode.CUSTOM_VISIBILITY);
            // The threshold is loaded regardless of mode.
            d_thresholdVis.setValue(data.customFuncVisThreshold);
            if (data.customFuncVisType == FuncType.AS_GIVEN && data.customFuncVis != null) {
                d_userFuncVis.setValue(data.customFuncVis);
            } else {
                d_userFuncVis.setValue(DEFAULT_CUSTOM_ASGIVEN);
            }
            if (data.customFuncVisType == FuncType.AS_FACTOR && data.customFuncVis != null) {
                d_userFuncAsFactor.setValue(data.customFuncVis);
            } else {
                d_userFuncAsFactor.setValue(DEFAULT_CUSTOM_ASFACTOR);
            }
            d_userFuncTypeAsIs.setSelected(data.customFuncVisType == FuncType.AS_GIVEN);
            d_userFuncTypeFactor.setSelected(data.customFuncVisType == FuncType.AS_FACTOR);
        }

        /**
         * Reads the mode from the first group and the function from the editor of the selected
         * type, dropping whatever is in the hidden editor. The threshold is saved even when the
         * mode is not the custom one. An IllegalStateException results if either group has no
         * selection, for example when load received a type that is neither AS_GIVEN nor AS_FACTOR.
         */
        public SpeedInSmokeConfig save() {
            Mode mode;
            if (d_rbDisabled.isSelected()) {
                mode = Mode.DISABLED;
            } else if (d_rbFridolf.isSelected()) {
                mode = Mode.FRIDOLF;
            } else if (d_rbUserFuncVis.isSelected()) {
                mode = Mode.CUSTOM_VISIBILITY;
            } else {
                throw new IllegalStateException("unknown mode");
            }
            FuncType customFuncType;
            IFunction1d customFunc;
            if (d_userFuncTypeAsIs.isSelected()) {
                customFuncType = FuncType.AS_GIVEN;
                customFunc = d_userFuncVis.getValue();
            } else if (d_userFuncTypeFactor.isSelected()) {
                customFuncType = FuncType.AS_FACTOR;
                customFunc = d_userFuncAsFactor.getValue();
            } else {
                throw new IllegalStateException("unknown custom function type");
            }

            // The editor button compares this new object with its current value using
            // Objects.equals to decide whether anything changed.
            return new SpeedInSmokeConfig(mode, d_thresholdVis.getValue(), customFuncType, customFunc);
        }
    }
}

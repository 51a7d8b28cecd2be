/*
 * Collects the settings for a goto-current-attractor action in a modal dialog and, once the user
 * confirms, writes them into the builder and creates the action. The constructor only stacks a
 * BehaviorPnl and an ActionCreatePnl around a separator. activate() does the editing: it builds a
 * tracking combo, an arrival-radius field and an unreachable-target combo, primes each from
 * props() and lays them out as labelled rows. It then either cancels or copies the three choices
 * back before calling create().
 */
package merlin.mv.gui.behaviors;

import java.util.function.Function;

import merlin.Intl;
import merlin.builders.GotoCurrentAttractorActionBuilder;
import merlin.data.egress.scripting.GotoCurrentAttractor;
import merlin.data.property.IDisplayProp;
import merlin.gui.MerlinValueFields;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;

public class NewGotoCurrentAttractorPnl
        extends ANewBehaviorActionPnl<GotoCurrentAttractorActionBuilder> {
    /** serialization version **/
    private static final long serialVersionUID = 1L;

    /**
     * Create an instance
     */
    public NewGotoCurrentAttractorPnl() {
        super();

        addSection(new BehaviorPnl<>());

        addSeparator();

        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate() {
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this),
                                              Intl.intl("Goto Current Trigger"),
                                              9);

        // Button 1 is relabelled CREATE, and the doModal() check below treats a return of 1 as
        // acceptance, so this button is the one that creates the action.
        dlg.getButton(1).setText(CREATE);

        // Builds each row label from a property. The display name fills the translated "%s:"
        // pattern and the description becomes lblHtml's second argument. The xgettext marker keeps
        // the gettext extractor from treating the percent sign as a C format.
        final Function<IDisplayProp<?>, guiLabel> lbl //
                = (prop) -> guiUtil.lblHtml(String.format(Intl.intl(/*
                                                                     * xgettext:
                                                                     * no-c-format
                                                                     */"%s:"),
                                                                  prop.getDisplayName()),
                                            prop.getDisplayDesc());

        guiComboBox<GotoCurrentAttractor.Tracking> trackingCombo //
                = guiUtil.newEnumCombo(GotoCurrentAttractor.Tracking.class);

        // Arrival radius in metres, starting at 0.0 with DoubleVR.above(0.0, true) as its valid
        // range.
        ValueField<UnitDouble> arrivalRadiusFld //
                = MerlinValueFields.udFld(0.0,
                                          DoubleVR.above(0.0, true),
                                          SI.METER,
                                          0);

        guiComboBox<GotoCurrentAttractor.TargetUnreachable> unreachableCombo //
                = guiUtil.newEnumCombo(GotoCurrentAttractor.TargetUnreachable.class);

        // Priming from props() before the dialog opens makes it show the builder's current values
        // rather than the widgets' defaults.
        trackingCombo.setSelectedItem(props().get(GotoCurrentAttractor.PROP_TRACKING));
        arrivalRadiusFld.setTypedValue(props().get(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS));
        unreachableCombo.setSelectedItem(props().get(GotoCurrentAttractor.PROP_UNREACHABLE));

        // layout
        guiPanel mainPnl = dlg.getDialogPane();
        GridBagHelper gb = new GridBagHelper(mainPnl);
        gb.addRow(new Object[]{ lbl.apply(GotoCurrentAttractor.PROP_TRACKING),
                                trackingCombo,
                                1.0 });
        gb.addRow(new Object[]{ lbl.apply(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS),
                                arrivalRadiusFld,
                                1.0 });
        gb.addRow(new Object[]{ lbl.apply(GotoCurrentAttractor.PROP_UNREACHABLE),
                                unreachableCombo,
                                1.0 });
        gb.finalizeRows();

        // Any result other than 1 cancels and leaves props() untouched, because nothing is written
        // before this check.
        if (dlg.doModal() != 1) {
            cancel();
            return;
        }

        // All three writes sit between pause() and resume(), and any added property set belongs
        // inside this pair. The casts are needed because getSelectedItem() and getValue() return
        // untyped values.
        props().pause();
        props().set(GotoCurrentAttractor.PROP_TRACKING,
                    (GotoCurrentAttractor.Tracking) trackingCombo.getSelectedItem());
        props().set(GotoCurrentAttractor.PROP_ARRIVAL_RADIUS, (UnitDouble) arrivalRadiusFld.getValue());
        props().set(GotoCurrentAttractor.PROP_UNREACHABLE,
                    (GotoCurrentAttractor.TargetUnreachable) unreachableCombo.getSelectedItem());
        props().resume();

        // create() runs only after the builder holds the confirmed values.
        create();
    }
}

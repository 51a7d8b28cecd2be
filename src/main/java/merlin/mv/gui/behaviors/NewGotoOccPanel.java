/*
 * Edits a goto-occupant action through a modal dialog and, when the user confirms, stores the
 * choices in the builder and creates the action. The constructor only places a BehaviorPnl and an
 * ActionCreatePnl around a separator. activate() builds seven widgets, primes them from props()
 * and arranges them in rows. Unless the dialog is dismissed, it copies each value back between
 * pause() and resume() before calling create(). The tag-logic combo and the tag field share one
 * row, nested in their own panel.
 */
package merlin.mv.gui.behaviors;

import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.builders.GotoOccActionBuilder;
import merlin.data.egress.scripting.GotoOcc;
import merlin.data.property.IDisplayProp;
import merlin.gui.MerlinValueFields;
import merlin.gui.StrTagsField;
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

public class NewGotoOccPanel
        extends ANewBehaviorActionPnl<GotoOccActionBuilder> {
    /** serialization version **/
    private static final long serialVersionUID = 1L;

    /**
     * Create an instance
     */
    public NewGotoOccPanel() {
        super();

        addSection(new BehaviorPnl<>());

        addSeparator();

        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate() {
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this),
                                              Intl.intl("Goto Occupant"),
                                              9);

        // Button 1 becomes CREATE, and the doModal() test below accepts only a return of 1.
        dlg.getButton(1).setText(CREATE);

        // Row label factory: the display name fills the translated "%s:" pattern and the display
        // description goes to lblHtml as its second argument.
        final Function<IDisplayProp<?>, guiLabel> lbl //
                = (prop) -> guiUtil.lblHtml(String.format(Intl.intl(/*
                                                                     * xgettext:
                                                                     * no-c-format
                                                                     */"%s:"),
                                                                  prop.getDisplayName()),
                                            prop.getDisplayDesc());

        // create the widgets
        guiComboBox<GotoOcc.TagLogic> tagLogicCombo //
                = guiUtil.newCombo((v) -> guiUtil.encodeToHtmlLabel(v.name, v.desc),
                                   GotoOcc.TagLogic.values());

        // The preceding tag-logic combo is built with newCombo and a label function rather than
        // newEnumCombo, so each entry shows its name and desc fields as an HTML label.
        StrTagsField tagsFld = new StrTagsField();
        tagsFld.setNullAllowed(false);
        tagsFld.setColumns(10);

        guiComboBox<GotoOcc.DistancePref> distPrefCombo //
                = guiUtil.newEnumCombo(GotoOcc.DistancePref.class);

        guiComboBox<GotoOcc.Tracking> trackingCombo //
                = guiUtil.newEnumCombo(GotoOcc.Tracking.class);

        ValueField<UnitDouble> arrivalRadiusFld //
                = MerlinValueFields.udFld(0.0,
                                          DoubleVR.above(0.0, true),
                                          SI.METER,
                                          0);

        guiComboBox<GotoOcc.TargetNotFound> noOccs //
                = guiUtil.newEnumCombo(GotoOcc.TargetNotFound.class);

        guiComboBox<GotoOcc.TargetUnreachable> unreachable //
                = guiUtil.newEnumCombo(GotoOcc.TargetUnreachable.class);

        // prime the fields
        tagLogicCombo.setSelectedItem(props().get(GotoOcc.PROP_TAG_LOGIC));
        // The tag set is keyed by GotoOccActionBuilder.STR_TAGS rather than a GotoOcc property,
        // and it is written back under that same key after the dialog.
        tagsFld.setTypedValue(props().get(GotoOccActionBuilder.STR_TAGS));
        distPrefCombo.setSelectedItem(props().get(GotoOcc.PROP_DIST_PREF));
        trackingCombo.setSelectedItem(props().get(GotoOcc.PROP_TRACKING));
        arrivalRadiusFld.setTypedValue(props().get(GotoOcc.PROP_ARRIVAL_RADIUS));
        noOccs.setSelectedItem(props().get(GotoOcc.PROP_NO_OCCUPANTS));
        unreachable.setSelectedItem(props().get(GotoOcc.PROP_UNREACHABLE));

        // combine logic and tags
        guiPanel tagsComponents = new guiPanel();
        // This first helper lays the logic combo and tag field side by side inside tagsComponents,
        // and that panel then fills a single cell of the main grid.
        GridBagHelper gb = new GridBagHelper(tagsComponents);
        gb.addRow(new Object[]{ tagLogicCombo, tagsFld, 1.0 });

        // layout
        guiPanel mainPnl = dlg.getDialogPane();
        // The variable is reused for the dialog pane. The tags row is labelled with
        // PROP_GOTO_TAGS, although its values are stored under PROP_TAG_LOGIC and STR_TAGS.
        gb = new GridBagHelper(mainPnl);
        gb.addRow(new Object[]{ lbl.apply(GotoOcc.PROP_GOTO_TAGS),
                                tagsComponents,
                                1.0 });
        gb.addRow(new Object[]{ lbl.apply(GotoOcc.PROP_DIST_PREF),
                                distPrefCombo,
                                1.0 });
        gb.addRow(new Object[]{ lbl.apply(GotoOcc.PROP_TRACKING),
                                trackingCombo,
                                1.0 });
        gb.addRow(new Object[]{ lbl.apply(GotoOcc.PROP_ARRIVAL_RADIUS),
                                arrivalRadiusFld,
                                1.0 });
        gb.addRow(new Object[]{ lbl.apply(GotoOcc.PROP_NO_OCCUPANTS),
                                noOccs,
                                1.0 });
        gb.addRow(new Object[]{ lbl.apply(GotoOcc.PROP_UNREACHABLE),
                                unreachable,
                                1.0 });
        gb.finalizeRows();

        // Any return other than 1 cancels without touching props(), because all writes come after
        // this check.
        if (dlg.doModal() != 1) {
            cancel();
            return;
        }

        // Seven writes, one per widget, are grouped between pause() and resume(). Each cast is
        // needed because the widgets hand back untyped values, and the Set<String> cast matches
        // the key used when priming.
        props().pause();
        props().set(GotoOcc.PROP_TAG_LOGIC, (GotoOcc.TagLogic) tagLogicCombo.getSelectedItem());
        props().set(GotoOccActionBuilder.STR_TAGS, (Set<String>) tagsFld.getValue());
        props().set(GotoOcc.PROP_DIST_PREF, (GotoOcc.DistancePref) distPrefCombo.getSelectedItem());
        props().set(GotoOcc.PROP_TRACKING, (GotoOcc.Tracking) trackingCombo.getSelectedItem());
        props().set(GotoOcc.PROP_ARRIVAL_RADIUS, (UnitDouble) arrivalRadiusFld.getValue());
        props().set(GotoOcc.PROP_NO_OCCUPANTS, (GotoOcc.TargetNotFound) noOccs.getSelectedItem());
        props().set(GotoOcc.PROP_UNREACHABLE, (GotoOcc.TargetUnreachable) unreachable.getSelectedItem());
        props().resume();

        // create() is reached only once the builder holds every confirmed value.
        create();
    }
}

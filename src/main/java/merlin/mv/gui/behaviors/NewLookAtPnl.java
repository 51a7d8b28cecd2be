/*
 * Edits a look-at action. A modal dialog, primed from props(), asks for tag logic, a set of tags
 * and a distance preference. On acceptance it writes them back between pause() and resume() and
 * calls create(). The constructor only sets up the BehaviorPnl and ActionCreatePnl sections, so
 * all editing happens in activate().
 */
package merlin.mv.gui.behaviors;

import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.builders.LookAtActionBuilder;
import merlin.data.egress.scripting.LookAt;
import merlin.data.property.IDisplayProp;
import merlin.gui.StrTagsField;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;

public class NewLookAtPnl
        extends ANewBehaviorActionPnl<LookAtActionBuilder> {
    /** serialization version **/
    private static final long serialVersionUID = 1L;

    /**
     * Create an instance
     */
    public NewLookAtPnl() {
        super();

        addSection(new BehaviorPnl<>());

        addSeparator();

        addSection(new ActionCreatePnl<>());
    }

    @Override
    public void activate() {
        guiDialog dlg = new guiDialog(guiUtil.getWindow(this),
                                              Intl.intl("Look At"),
                                              9);

        // Relabelled as CREATE, and doModal() returning 1 below is the only path to create().
        dlg.getButton(1).setText(CREATE);

        // Turns a property into its row label: the translated "%s:" around the display name, with
        // the display description as lblHtml's second argument.
        final Function<IDisplayProp<?>, guiLabel> formatPropLbl //
                = (prop) -> guiUtil.lblHtml(String.format(Intl.intl(/*
                                                                     * xgettext:
                                                                     * no-c-format
                                                                     */"%s:"),
                                                                  prop.getDisplayName()),
                                            prop.getDisplayDesc());

        // create the widgets
        guiComboBox<LookAt.TagLogic> tagLogicCombo //
                = guiUtil.newCombo((v) -> guiUtil.encodeToHtmlLabel(v.name, v.desc),
                                   LookAt.TagLogic.values());

        // The preceding tag-logic combo uses newCombo with an HTML label built from each value's
        // name and desc, unlike the plain enum combo used for distance.
        StrTagsField tagsFld = new StrTagsField();
        tagsFld.setNullAllowed(false);
        tagsFld.setColumns(10);

        guiComboBox<LookAt.DistancePref> distPrefCombo //
                = guiUtil.newEnumCombo(LookAt.DistancePref.class);

        // prime the fields
        tagLogicCombo.setSelectedItem(props().get(LookAt.PROP_TAG_LOGIC));
        // The tags live under LookAtActionBuilder.STR_TAGS and are read back under the same key.
        // This field is primed with setValue rather than setTypedValue.
        tagsFld.setValue(props().get(LookAtActionBuilder.STR_TAGS));
        distPrefCombo.setSelectedItem(props().get(LookAt.PROP_DIST_PREF));

        // combine logic and tags
        guiPanel tagsComponents = new guiPanel();
        // The logic combo and tag field share one nested panel, which the main grid then treats as
        // a single cell labelled by PROP_TAGS.
        GridBagHelper gb = new GridBagHelper(tagsComponents);
        gb.addRow(new Object[]{ tagLogicCombo, tagsFld, 1.0 });

        // layout
        guiPanel mainPnl = dlg.getDialogPane();
        gb = new GridBagHelper(mainPnl);
        gb.addRow(new Object[]{ formatPropLbl.apply(LookAt.PROP_TAGS),
                                tagsComponents,
                                1.0 });
        gb.addRow(new Object[]{ formatPropLbl.apply(LookAt.PROP_DIST_PREF),
                                distPrefCombo,
                                1.0 });
        gb.finalizeRows();

        // Anything but 1 cancels before props() is touched.
        if (dlg.doModal() != 1) {
            cancel();
            return;
        }

        // The three writes are bracketed by pause() and resume(), and the casts are needed because
        // the widgets return untyped values.
        props().pause();
        props().set(LookAt.PROP_TAG_LOGIC, (LookAt.TagLogic) tagLogicCombo.getSelectedItem());
        props().set(LookAtActionBuilder.STR_TAGS, (Set<String>) tagsFld.getValue());
        props().set(LookAt.PROP_DIST_PREF, (LookAt.DistancePref) distPrefCombo.getSelectedItem());
        props().resume();

        create();
    }
}

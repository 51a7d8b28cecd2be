/*
 * Builds the panel for an action that puts occupants into an occupant group or makes one occupant
 * lead it. Its middle section, OccGroupsPanel, offers the groups held in the application's
 * MerlinData. Choosing a group pushes the change through getUpdateToCommand(), and the two update
 * methods copy the group between the combo and the builder. The Type argument only changes the
 * label's tooltip.
 */
package merlin.mv.gui.behaviors;

import java.awt.Dimension;
import java.awt.event.ItemEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.OccGroupBuilder;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.PropValue;

public class NewJoinGroupPnl extends ANewBehaviorActionPnl<OccGroupBuilder> {
    /** serialization ID **/
    private static final long serialVersionUID = 1L;

    /** types of commands that can be created by this class **/
    public enum Type {
        JOIN_OCC_GROUP,
        OCC_GROUP_LEADER;
    }

    /**
     * Create an instance
     * @param type the type of new group command to create
     */
    public NewJoinGroupPnl(Type type) {
        super();

        // The group list comes from the running application instance, so MerlinApp must already
        // hold its data when this panel is built.
        MerlinData md = MerlinApp.getApp().getData();
        addSection(new BehaviorPnl<>());
        addSeparator();
        addSection(new OccGroupsPanel(md, type));
        addSeparator();
        addSection(new ActionCreatePnl<>());
    }

    /**
     * A property editor panel for occupant group selection
     */
    private static class OccGroupsPanel
            extends APropEditPanel<OccGroupBuilder> {
        /** serialization version **/
        private static final long serialVersionUID = 1L;

        private final MerlinComboBox<OccGroupObj> d_chooser;

        /**
         * Create a panel
         * @param md data instance
         * @param type type of new group command to create
         */
        public OccGroupsPanel(MerlinData md, //
                              Type type) {
            super(OccGroupBuilder.GROUP_CHANGED);

            d_chooser = new MerlinComboBox<>(md, OccGroupObj.class);
            // Only SELECTED state changes push the update. DESELECTED events for the replaced item
            // are ignored, so one choice produces one update.
            d_chooser.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    getUpdateToCommand().updateProp(d_chooser, true);
                }
            });
            // Width is fixed at 120 pixels, while the combo keeps its own preferred height.
            d_chooser.setPreferredSize(new Dimension(120,
                    (int) d_chooser.getPreferredSize().getHeight()));

            GridBagHelper gb = new GridBagHelper(this);

            guiLabel lbl = new guiLabel(Intl.intl("Group:"));

            // Type only picks the tooltip text, and the default branch leaves the label without
            // one.
            switch (type) {
                case JOIN_OCC_GROUP:
                    lbl.setToolTipText(Intl.intl("The group that the occupants will join."));
                    break;
                case OCC_GROUP_LEADER:
                    lbl.setToolTipText(Intl.intl("The group that the occupant will lead."));
                    break;
                default:
                    break;
            }

            gb.addRow(lbl, d_chooser);
        }

        @Override
        protected void updateFromProps(OccGroupBuilder props) {
            // The builder's group is wrapped with PropValue.of before it is selected, while
            // updateToProps casts the selected item straight back to OccGroupObj.
            d_chooser.setSelectedItem(PropValue.of(props.getGroup()));
        }

        @Override
        protected void updateToProps(OccGroupBuilder props) {
            props.setGroup((OccGroupObj) d_chooser.getSelectedItem());
        }
    }
}

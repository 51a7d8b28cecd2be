/*
 * Builds the editor for an assisted-evacuation action: behavior settings, a properties section,
 * then the action-creation section. The properties section edits four builder values: the
 * assisting team, how clients become aware, the rooms used for room awareness and the
 * line-of-sight radius. updateFromProps copies builder values into the controls and updateToProps
 * copies them back. The team, awareness and room controls also push each change through the update
 * command as it happens. Only the room or radius row that fits the chosen awareness mode is shown.
 */
package merlin.mv.gui.behaviors;

import common.data.ClientAwareness;

import java.awt.event.ItemEvent;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.builders.AssistedEvacActionBuilder;
import merlin.data.AssistedEvacTeam;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AssistOccupants;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.RoomChooser;
import merlin.gui.guiUtil;

import org.jscience.physics.units.SI;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.Pair;

public class NewAssistOccupantsPnl extends ANewBehaviorActionPnl<AssistedEvacActionBuilder>
{
   private static final long serialVersionUID = 1L;

   public NewAssistOccupantsPnl()
   {
      // initialize control data
      MerlinData md = MerlinApp.getApp().getData();

      addSection(new BehaviorPnl<>());
      addSeparator();
      addSection(new PropsPanel(md));
      addSeparator();
      addSection(new ActionCreatePnl<>());
   }

   private static class PropsPanel extends APropEditPanel<AssistedEvacActionBuilder>
   {
      private static final long serialVersionUID = 1L;

      private final guiComboBox<AssistedEvacTeam>  d_teamChooser;
      private final guiComboBox<ClientAwareness>   d_awarenessChooser;
      private final RoomChooser                    d_roomChooser;
      private final guiLabel                       d_roomLbl;
      private final MerlinUDF                      d_radiusFld;
      private final guiLabel                       d_radiusLbl;

      public PropsPanel(MerlinData md)
      {
         super(AssistedEvacActionBuilder.TYPE, AssistedEvacActionBuilder.TEAM, AssistedEvacActionBuilder.CLIENT_AWARENESS,
            AssistedEvacActionBuilder.ROOMS, AssistedEvacActionBuilder.AWARENESS_RADIUS);

         d_teamChooser = new MerlinComboBox<>(md, AssistedEvacTeam.class, new AssistedEvacTeam[0]);
         // Only SELECTED events push the change, so a switch that fires both a deselect and a
         // select event updates the builder once.
         d_teamChooser.addItemListener(_e -> {
            if (_e.getStateChange() == ItemEvent.SELECTED)
               getUpdateToCommand().updateProp(d_teamChooser, true);
         });

         // A null awareness is shown as the localized "<mixed>" label with no hover text; every
         // other value shows its name, with its description as HTML hover text.
         d_awarenessChooser = guiUtil.newCombo(s -> s == null
                                                     ? new Pair<>(Intl.intl("<mixed>"), null)
                                                     : new Pair<>(guiUtil.encodeToHtmlLabel(s.name), guiUtil.encodeToHtmlLabel(s.desc)),
            ClientAwareness.values());
         d_awarenessChooser.addItemListener(_e -> {
            if (_e.getStateChange() == ItemEvent.SELECTED)
               getUpdateToCommand().updateProp(d_awarenessChooser, true);
         });

         d_roomLbl = guiUtil.lblProp(AssistOccupants.ROOMS.getDisplayName(), AssistOccupants.ROOMS.getDisplayDesc());
         d_roomChooser = new RoomChooser(md);
         // Any change to the room set is pushed into the builder at once.
         d_roomChooser.addValueListener(_r -> getUpdateToCommand().updateProp(d_roomChooser, true));

         d_radiusLbl = guiUtil.lblProp(AssistOccupants.AWARENESS_RADIUS.getDisplayName(), AssistOccupants.AWARENESS_RADIUS.getDisplayDesc());
         // The radius field is bounded by DoubleVR.above(0.0, false). The special disabled string
         // maps to an infinite radius in metres, so picking that entry stores positive infinity.
         d_radiusFld = initValueField(new MerlinUDF(0, DoubleVR.above(0.0, false)));
         d_radiusFld.addSpecialValue(AssistOccupants.AWARENESS_RADIUS_DISABLED_STR, new UnitDouble(Double.POSITIVE_INFINITY, SI.METER));

         GridBagHelper gb = new GridBagHelper(this);
         gb.rowSpace = 1;
         gb.addRow(guiUtil.lblProp(AssistOccupants.TEAM.getDisplayName(), AssistOccupants.TEAM.getDisplayDesc()), d_teamChooser);
         gb.addRow(guiUtil.lblProp(AssistOccupants.CLIENT_AWARENESS.getDisplayName(), AssistOccupants.CLIENT_AWARENESS.getDisplayDesc()), d_awarenessChooser);
         gb.addRow(d_roomLbl, d_roomChooser);
         gb.addRow(d_radiusLbl, d_radiusFld);

         // Run once here so the hidden rows already match the combo's initial selection before any
         // builder values are loaded.
         updateParamsVisible();
      }

      /**
       * Shows the rooms row only for ROOMS awareness and the radius row only for LINE_OF_SIGHT;
       * any other value, including null for mixed, hides both. Each label is toggled together with
       * its control so that no label is left without its field.
       */
      private void updateParamsVisible()
      {
         boolean roomsVisible = d_awarenessChooser.getSelectedItem() == ClientAwareness.ROOMS;
         d_roomChooser.setVisible(roomsVisible);
         d_roomLbl.setVisible(roomsVisible);

         boolean radiusVisible = d_awarenessChooser.getSelectedItem() == ClientAwareness.LINE_OF_SIGHT;
         d_radiusFld.setVisible(radiusVisible);
         d_radiusLbl.setVisible(radiusVisible);
      }

      @Override
      protected void updateFromProps(AssistedEvacActionBuilder props)
      {
         d_teamChooser.setSelectedItem(props.get(AssistedEvacActionBuilder.TEAM));
         d_awarenessChooser.setSelectedItem(props.get(AssistedEvacActionBuilder.CLIENT_AWARENESS));
         d_roomChooser.setRooms(props.get(AssistedEvacActionBuilder.ROOMS));
         d_radiusFld.setValue((UnitDouble)props.get(AssistedEvacActionBuilder.AWARENESS_RADIUS));

         // Recomputed here so the visible rows follow the awareness value just loaded from the
         // builder.
         updateParamsVisible();
      }

      @Override
      protected void updateToProps(AssistedEvacActionBuilder props)
      {
         props.set(AssistedEvacActionBuilder.TEAM, (AssistedEvacTeam)d_teamChooser.getSelectedItem());
         props.set(AssistedEvacActionBuilder.CLIENT_AWARENESS, (ClientAwareness)d_awarenessChooser.getSelectedItem());
         props.set(AssistedEvacActionBuilder.ROOMS, d_roomChooser.getRooms());
         // The radius is written back even when its row is hidden, so the builder keeps whatever
         // value the field holds.
         props.set(AssistedEvacActionBuilder.AWARENESS_RADIUS, (UnitDouble)d_radiusFld.getValue());
      }
   }
}

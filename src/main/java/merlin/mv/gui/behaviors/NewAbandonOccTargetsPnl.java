/*
 * Builds the property editor for an action that makes occupants abandon their targets. It stacks a
 * behavior section, a section with a single chooser for which targets to abandon, and the
 * action-creation section, with separators between them. The middle section copies the builder's
 * WHICH value into its combo box and writes the combo's selection back.
 */
package merlin.mv.gui.behaviors;

import merlin.MerlinApp;
import merlin.builders.AbandonOccTargetActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.AbandonOccTargets;
import merlin.data.egress.scripting.AbandonOccTargets.Which;
import merlin.gui.APropEditPanel;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;

public class NewAbandonOccTargetsPnl extends APropEditPanel<AbandonOccTargetActionBuilder>
{
   private static final long serialVersionUID = 1L;

   public NewAbandonOccTargetsPnl()
   {
      // initialize control data
      MerlinData md = MerlinApp.getApp().getData();

      addSection(new BehaviorPnl<>());
      addSeparator();
      addSection(new AbandonPanel(md));
      addSeparator();
      addSection(new ActionCreatePnl<>());
   }

   private static class AbandonPanel extends APropEditPanel<AbandonOccTargetActionBuilder>
   {
      private static final long serialVersionUID = 1L;

      /**
       * Each Which constant shows its short description as the visible label and its long
       * description as HTML hover text, and initComboBox passes the combo to the base panel.
       */
      private final guiComboBox<Which> d_chooser = initComboBox(guiUtil.newCombo(s -> guiUtil.encodeToHtmlLabels(s.shortDesc,
         s.longDesc), Which.values()));

      public AbandonPanel(MerlinData md)
      {
         super(AbandonOccTargets.WHICH);

         GridBagHelper gb = new GridBagHelper(this);
         // The row label takes its hover text from the ALL constant's long description, not from
         // whichever choice is selected.
         gb.addRow(guiUtil.lbl(AbandonOccTargets.WHICH.name, Which.ALL.longDesc), d_chooser);
      }

      @Override
      protected void updateFromProps(AbandonOccTargetActionBuilder props)
      {
         d_chooser.setSelectedItem(props.get(AbandonOccTargets.WHICH));
      }

      @Override
      protected void updateToProps(AbandonOccTargetActionBuilder props)
      {
         // The cast matches the combo's element type, since getSelectedItem returns Object.
         props.set(AbandonOccTargets.WHICH, (Which)d_chooser.getSelectedItem());
      }
   }
}

/*
 * Builds the editor for an action that creates attractors: a behavior section, a section choosing
 * attractor templates and where they are placed, and the action-creation section. The middle
 * section copies the builder's attractors and location mode into its chooser and combo in
 * updateFromProps, and copies them back in updateToProps.
 */
package merlin.mv.gui.behaviors;

import merlin.Intl;
import merlin.builders.CreateAttractorActionBuilder;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.CreateAttractor;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.gui.APropEditPanel;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.Pair;

public class NewCreateAttractorPnl extends ANewBehaviorActionPnl<CreateAttractorActionBuilder>
{
   private static final long serialVersionUID = 1L;

   public NewCreateAttractorPnl(MerlinData md)
   {
      // Passes both the attractor and location property keys to the base panel.
      super(CreateAttractor.PROP_ATTRACTORS, CreateAttractor.PROP_LOCATION);

      addSection(new BehaviorPnl<>());
      addSeparator();
      addSection(new AttractorLocationPanel(md));
      addSeparator();
      addSection(new ActionCreatePnl<>());
   }

   private static class AttractorLocationPanel extends APropEditPanel<CreateAttractorActionBuilder>
   {
      private static final long serialVersionUID = 1L;

      private final SetChooser<Attractor>         d_chooser;
      private final guiComboBox<CreateAttractor.LocationMode> d_locationCombo;

      public AttractorLocationPanel(MerlinData md)
      {
         super(CreateAttractor.PROP_ATTRACTORS);

         guiLabel attractorsLbl = guiUtil.lbl(CreateAttractor.PROP_ATTRACTORS.getNameWithColon(),
            CreateAttractor.PROP_ATTRACTORS.getDisplayDesc());

         // The set chooser lists the model's attractor templates, restricted by
         // Attractor::isTemplate, under the localized title "Triggers".
         d_chooser = new SetChooser<>(md, Intl.intl("Triggers"), "", 0, 
        		 md.attractorTemplates, Attractor.class, Attractor::isTemplate);
         // Each chooser change is pushed to the builder at once through the update command.
         d_chooser.addValueListener(_e -> getUpdateToCommand().updateProp(d_chooser, true));

         guiLabel locationLbl = guiUtil.lbl(Intl.intl("Location:"), Intl.intl("The location where triggers will be placed."));
         // Each LocationMode shows its name, with its description as hover text.
         d_locationCombo = initComboBox(guiUtil.newCombo(s -> new Pair<>(s.name, s.desc), CreateAttractor.LocationMode.values()));

         GridBagHelper gb = new GridBagHelper(this);
         gb.addRow(attractorsLbl, d_chooser);
         gb.addRow(locationLbl, d_locationCombo);
      }

      @Override
      protected void updateFromProps(CreateAttractorActionBuilder props)
      {
         // Uses the builder's own attractor and location-mode accessors rather than generic
         // property keys.
         d_chooser.setObjs(props.getAttractors());
         d_locationCombo.setSelectedItem(props.getLocationMode());
      }

      @Override
      protected void updateToProps(CreateAttractorActionBuilder props)
      {
         props.setAttractors(d_chooser.getObjs());
         props.setLocationMode((CreateAttractor.LocationMode)d_locationCombo.getSelectedItem());
      }
   }
}

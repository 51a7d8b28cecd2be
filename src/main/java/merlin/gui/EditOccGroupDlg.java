/*
 * Edits the profile and behavior distributions of a set of selected occupants. loadAgents counts
 * each agent's parent profile and behavior, turns the counts into fractions and shows them in two
 * distribution editors. For a changed profile distribution, validateData computes the new profile
 * assignment and asks whether room-restriction violations are acceptable. save applies that
 * assignment with an undo entry and redistributes behaviors. validateData has to succeed before
 * save for a changed profile distribution, because save reads d_savedProfiles.
 */
package merlin.gui;

import java.awt.Window;
import java.util.Collection;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.OccGenerator;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.scripting.Behavior;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.UrnUtil;

public class EditOccGroupDlg extends guiDialog {
   private static final long serialVersionUID = 8245349302944812625L;

   private final MerlinData d_data;
   private final DistributionEditor<Behavior> d_behaviorDist;
   private final DistributionEditor<OccProfile> d_profileDist;
   /**
    * Made visible by loadAgents only when more than one profile exists and some agent has local
    * profile parameters.
    */
   private final guiLabel d_customWarningLbl;

   /**
    * Set by loadAgents and used by validateData and save.
    */
   private Collection<EgressAgent> d_agents;

   public EditOccGroupDlg(final Window owner, MerlinData md) {
      super(owner,Intl.intl("Edit Selected Occupants"),9);
      d_data = md;
      d_behaviorDist = new DistributionEditor<>(md,Intl.intl("Behavior"),md.behaviors,Behavior.class,null);
      d_profileDist = new DistributionEditor<>(md,Intl.intl("Profile"),md.profiles,OccProfile.class,null);
      d_customWarningLbl = new guiLabel(
              "<html>"+Intl.intl("NOTE: Custom occupant parameters will not be affected<br>by changing the profile distribution.")+"</html>"
            );

      setResizable(true);

      GridBagHelper gb = new GridBagHelper(getDialogPane());

      gb.addRow(new Object[] { Intl.intl("Profile:"), d_profileDist, 0, 1.0 });
      gb.addRow(new Object[] { Intl.intl("Behavior:"), d_behaviorDist, 0, 1.0 });
      gb.addFilledRow(d_customWarningLbl);
      gb.finalizeRows();
   }

   /**
    * A missing entry means the first occurrence, so the count starts at 1.
    */
   private static <T> void incCount(Map<T,Integer /*!,null*/>map, T key) {
      Integer existingCount = map.get(key);
      if( existingCount == null )
         map.put(key,1);
      else
         map.put(key,existingCount+1);
   }

   /**
    * Converts counts into fractions of total; for example {A:3, B:1} with total 4 gives A 0.75 and
    * B 0.25. With no agents the map is empty, so no division by zero happens. Keys are compared by
    * identity.
    */
   private static <T> Map<T,Double /*!,null*/> convertToDist(Map<T,Integer> countMap, int total) {
      Map<T,Double> dist = new IdentityHashMap<>();
      for( Map.Entry<T,Integer> entry : countMap.entrySet() ) {
         double frac = ((double) entry.getValue()) / total;
         dist.put(entry.getKey(),frac);
      }
      return dist;
   }

   /**
    * Load existing occupant objects
    * @param agents  Occupant objects being edited
    */
   public void loadAgents(Collection<? extends EgressAgent> agents) {
      @SuppressWarnings("unchecked") final Collection<EgressAgent> ag = (Collection<EgressAgent>) agents;
      d_agents = ag;

      Map<OccProfile,Integer> profilesCount = new IdentityHashMap<>();
      Map<Behavior,Integer> behaviorsCount = new IdentityHashMap<>();
      int total = agents.size();
      for( EgressAgent agent : agents ) {
         OccProfile prof = agent.getProfile().getProfParent();
         Behavior behavior = agent.getBehavior();
         incCount(profilesCount,prof);
         incCount(behaviorsCount,behavior);
      }

      Map<OccProfile,Double> profDist = convertToDist(profilesCount,total);
      Map<Behavior,Double> behaviorDist = convertToDist(behaviorsCount,total);

      d_profileDist.setValue(UrnUtil.newUrn(profDist));
      d_behaviorDist.setValue(UrnUtil.newUrn(behaviorDist));
      // Clears the modified flags after loading so the loaded values do not count as edits;
      // validateData and save redistribute only for editors the user changed.
      d_profileDist.setModified(false);
      d_behaviorDist.setModified(false);

      // tag the dialog if multiple profiles are available and
      // any of the occupants have custom profile parameters set
      boolean customParamsSet = false;
      if( d_data.profiles.getDeepMembers().size() > 1 ) {
         for(EgressAgent agent : agents) {
            if( agent.getProfile().getNumLocal() > 0 ) {
               customParamsSet = true;
               break;
            }
         }
      }

      d_customWarningLbl.setVisible(customParamsSet);
   }

   /**
    * Profile assignment computed by validateData and applied by save; it stays null until a
    * validation runs with a changed profile distribution.
    */
   private Map<EgressAgent,OccProfile> d_savedProfiles = null;

   @Override public boolean validateData(final boolean showWarn, final boolean allowModify) {
      if( !super.validateData(showWarn, allowModify) )
         return false;

      if( d_profileDist.isModified() ) {
         // With false, the calculation returns null when the profile restrictions cannot be met;
         // the second call with true is made only after the user accepts.
         d_savedProfiles = OccGenerator.calcProfileDistribution(d_data,d_agents,(IUrn)d_profileDist.getValue(),false);
         if( d_savedProfiles == null ) {
            // if profile restrictions were not met, ask user if invalid distribution should be allowed
            if( !showWarn )
               return false;
            final String msg = Intl.intl("The specified distribution of profiles will cause some occupants\n"+
                                         "to be placed in invalid rooms. Would you like to continue?");
            int choice = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),msg,
                                                       Intl.intl("Invalid Profile Distribution"),JOptionPane.YES_NO_OPTION);
            if( choice!=JOptionPane.YES_OPTION )
               return false;

            d_savedProfiles = OccGenerator.calcProfileDistribution(d_data,d_agents,(IUrn)d_profileDist.getValue(),true);
         }
      }

      return true;
   }

   /**
    * Update the loaded occupant objects with the data input in this dialog.
    */
   public void save() {
      if( d_profileDist.isModified() ) {
         assert( d_savedProfiles != null );
         // Records the parent profiles for undo before any agent is changed.
         Undo.insertUndoEntry_propRestore(d_data, d_agents, EgressAgent.PARENT_PROFILE);
         for( Map.Entry<EgressAgent, OccProfile> entry : d_savedProfiles.entrySet() )
            entry.getKey().setProfileParent(entry.getValue());
      }

      // The behavior distribution is applied directly here; it is not computed ahead in
      // validateData.
      if( d_behaviorDist.isModified() )
         OccGenerator.distributeBehavior(d_data, d_agents, (IUrn)d_behaviorDist.getValue(), true);
   }
}

/*
 * Edits the application's Monte Carlo variation settings. load copies a MonteCarlo object's values
 * into the controls, store writes them back, and updatePanel enables or hides the option controls
 * based on the checkboxes and the occupant filters. The set of properties overridden in the active
 * scenario is kept in d_overrides. Changes to it from the override button or from the field labels
 * both go through applyNewOverrideState, which reloads the controls through a temporary
 * MonteCarlo. validateData asks for confirmation when several variations would all come out
 * identical.
 */
package merlin.gui;

import static merlin.data.montecarlo.MonteCarlo.OCC_FILTERS;
import static merlin.data.montecarlo.MonteCarlo.POSITION_DISTRIBUTION;
import static merlin.data.montecarlo.MonteCarlo.PROFILE_DIST;
import static merlin.data.montecarlo.MonteCarlo.PROFILE_RULE;
import static merlin.data.montecarlo.MonteCarlo.RANDOMIZATION_SEED;
import static merlin.data.montecarlo.MonteCarlo.RANDOMIZE_POSITIONS;
import static merlin.data.montecarlo.MonteCarlo.RANDOMIZE_PROFILES;
import static merlin.data.montecarlo.MonteCarlo.RANDOMIZE_PROPERTIES;
import static merlin.data.montecarlo.MonteCarlo.ROOM_RULE;
import static merlin.data.montecarlo.MonteCarlo.VARIATION_COUNT;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.ScenarioSetupAction;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.agents.EgressAgentComp;
import merlin.data.egress.agents.OccProfile;
import merlin.data.montecarlo.MonteCarlo;
import merlin.data.montecarlo.VariationOccFilter;
import merlin.data.montecarlo.VariationPositionDistribution;
import merlin.data.montecarlo.VariationProfileRule;
import merlin.data.montecarlo.VariationRoomRule;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.WrappedComp;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.ValueFields;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.Property;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.InfiniteUrn;
import thunderheadeng.util.theUtil;

public class EditMonteCarloDlg extends guiDialog {

   /** Pointer to program data model */
   private final MerlinData d_md;

   /**
    * Properties overridden in the active scenario. It starts EMPTY and is replaced only by a
    * non-temporary load or by applyNewOverrideState; store and the label generator read it through
    * getOverrideStateCopy.
    */
   private ScenarioUtil.MixedOverrideState d_overrides = ScenarioUtil.MixedOverrideState.EMPTY;
   /**
    * Enabled by load only when the active scenario is not the default one, matching store, which
    * applies override state only for non-default scenarios.
    */
   private JButton d_overrideBtn;

   /** Input field for variation count */
   private final ValueField<Integer> d_variationCountFld;
   /** Checkbox to randomize initial occupants positions */
   private final WrappedComp<guiMultiStateCheckBox> d_ckRandomizePositions;
   /** Checkbox to randomize occupant properties */
   private final WrappedComp<guiMultiStateCheckBox> d_ckRandomizeProperties;
   /** Checkbox to randomize occupant profiles */
   private final WrappedComp<guiMultiStateCheckBox> d_ckRandomizeProfiles;

   /**
    * The rule decides what store writes for PROFILE_DIST and whether d_edProfileDist is visible; a
    * null selection is handled like SHUFFLE_EXISTING by both store and validateData.
    */
   private final guiComboBox<VariationProfileRule /*!,null*/> d_cbProfileRule;
   /**
    * Its value is used only when the profile rule is NEW_DISTRIBUTION; otherwise store writes a
    * NO_CHANGE-only urn.
    */
   private final DistributionEditor<OccProfile /*!,null*/> d_edProfileDist;

   /** Button used to edit occupant filters */
   private final HTMLBtn d_occFilterBtn;
   /** List of occupant filters */
   private List<VariationOccFilter> d_occFilterData;

   /** Input box to control how profile specific room parameters are randomized */
   private final guiComboBox<VariationRoomRule /*!,null*/> d_cbRoomRule;
   /** Input box to control how new positions are assigned to randomized occupants */
   private final guiComboBox<VariationPositionDistribution /*!,null*/> d_cbPositionDistribution;
   /** Input field for randomization number generator seed */
   private final ValueField<Long /*!,null*/> d_randomizationSeedFld;

   /**
    * Initialize the Monte Carlo parameters editor dialog
    */
   public EditMonteCarloDlg(final Window owner, MerlinData md) {
      super(owner,Intl.intl("Monte Carlo Parameters"),9);
      d_md = md;

      // The labels are bound to this dialog, so a label toggling an override goes through
      // applyNewOverrideState.
      ILabelGenerator labels = getLabels(this);

      WrappedComp<guiLabel> labVariationCount = labels.lbl(VARIATION_COUNT);
      d_variationCountFld = ValueFields.intFld(IntVR.above(1,true));

      d_ckRandomizePositions = labels.checkbox(RANDOMIZE_POSITIONS);
      // Each checkbox refreshes the panel because the profile, room and position controls are
      // enabled from these checkboxes combined with the filters.
      d_ckRandomizePositions.comp.addActionListener(e -> updatePanel());
      d_ckRandomizeProperties = labels.checkbox(RANDOMIZE_PROPERTIES);
      d_ckRandomizeProperties.comp.addActionListener(e -> updatePanel());
      d_ckRandomizeProfiles = labels.checkbox(RANDOMIZE_PROFILES);
      d_ckRandomizeProfiles.comp.addActionListener(e -> updatePanel());

      // create profile randomization controls
      d_cbProfileRule = guiUtil.newEnumCombo(VariationProfileRule.class);
      // Changing the rule shows or hides the distribution editor in updatePanel.
      d_cbProfileRule.addActionListener(e -> updatePanel());
      d_edProfileDist = new DistributionEditor<>(md,PROFILE_DIST.name,md.profiles,OccProfile.class,null);
      // NO_CHANGE is offered next to the real profiles so a distribution can leave profiles as
      // they are; profileDistrubtionNoChange checks its weight.
      d_edProfileDist.setExtraObjs(data -> Collections.singleton(md.profiles.NO_CHANGE));

      WrappedComp<guiLabel> labTargetProfiles = labels.lbl(PROFILE_DIST);
      guiPanel profilePanel = new guiPanel(new MigLayout("insets 0"));
      profilePanel.add(d_cbProfileRule);
      profilePanel.add(d_edProfileDist);

      // create occupant filter controls
      d_occFilterData = Collections.emptyList();
      WrappedComp<guiLabel> labOccFilters = labels.lbl(OCC_FILTERS);
      d_occFilterBtn = new HTMLBtn(guiUtil.escapeHTML(Intl.intl("<none>")));
      d_occFilterBtn.setPreferredSize(new Dimension(160,d_occFilterBtn.getPreferredSize().height));
      // Opens a nested modal editor loaded with the current filter list. The list is replaced only
      // when the editor is accepted (return 1) and was changed, so cancelling leaves it untouched.
      // The new list reaches the model only through a later store.
      d_occFilterBtn.addActionListener(e -> {
         final MonteCarloOccFilterPnl editorPnl = new MonteCarloOccFilterPnl(md);
         editorPnl.load(d_occFilterData);
         final Window parent = SwingUtilities.getWindowAncestor(this);
         final String title = String.format(Intl.intl("Edit Occupant Filters"));
         final guiDialog dlg = new guiDialog(parent,title,9);
         dlg.setResizable(true);
         guiPanel c = dlg.getDialogPane();
         c.setLayout(new BorderLayout());
         c.add(editorPnl,BorderLayout.CENTER);

         if( dlg.doModal()==1 && dlg.isModified() ) {
            d_occFilterData = editorPnl.save();
            // Refreshes the button text and the enabled controls, since filters can turn on
            // randomization even with the checkboxes cleared.
            updatePanel();
            setModified(true);
         }
      });

      WrappedComp<guiLabel> labRoomRuleBox = labels.lbl(ROOM_RULE);
      d_cbRoomRule = guiUtil.newEnumCombo(VariationRoomRule.class);

      WrappedComp<guiLabel> labPositionDistribution = labels.lbl(POSITION_DISTRIBUTION);
      d_cbPositionDistribution = guiUtil.newEnumCombo(VariationPositionDistribution.class);

      WrappedComp<guiLabel> labRandomizationSeed = labels.lbl(RANDOMIZATION_SEED);
      d_randomizationSeedFld = ValueFields.fld(Long.class);

      // Lists the display properties supported by the model's MonteCarlo, preselected from
      // d_overrides. An accepted selection is converted back with toStorage and goes through
      // applyNewOverrideState.
      d_overrideBtn = new JButton(new ScenarioSetupAction(e -> {
         MonteCarlo obj = d_md.monteCarlo;
         ScenarioSetupDlg dlg = new ScenarioSetupDlg(this,0,false);
         List<IDisplayProp<?>> supportedProps = ScenarioUtil.getSortedAvailableDisplayProps(obj);
         dlg.setAvailObjs(supportedProps);
         dlg.setObjectSelectionState(d_overrides.toDisplay(supportedProps));
         if( dlg.doModal() == 1 )
            applyNewOverrideState(dlg.getObjectSelectionState().toStorage());
         // Repaints whatever the outcome, so override markers on the labels are redrawn.
         repaint();
      }));

      // ensure focus is within the dialog whenever it is activated
      addWindowListener(new WindowAdapter() {
         @Override public void windowActivated(WindowEvent e) {
            // The focus request is deferred until the activation event has been handled.
            SwingUtilities.invokeLater(new Runnable() {
                  @Override public void run() {
                     EditMonteCarloDlg.this.requestFocusInWindow();
                  }
               });
         }
      });

      // build dialog GUI
      GridBagHelper gbh = new GridBagHelper(getDialogPane());
      gbh.addRow(new Object[] { labVariationCount, d_variationCountFld });
      gbh.addRow(new Object[] { labRandomizationSeed, d_randomizationSeedFld });
      gbh.addTitle(Intl.intl("Occupant Selection"));
      gbh.indent();
      gbh.addFilledRow(d_ckRandomizePositions);
      gbh.addFilledRow(d_ckRandomizeProperties);
      gbh.addFilledRow(d_ckRandomizeProfiles);
      gbh.addRow(new Object[] { labOccFilters, d_occFilterBtn });
      gbh.unindent();
      gbh.addTitle(Intl.intl("Options"));
      gbh.indent();
      gbh.addRow(new Object[] { labTargetProfiles, profilePanel });
      gbh.addRow(new Object[] { labRoomRuleBox, d_cbRoomRule });
      gbh.addRow(new Object[] { labPositionDistribution, d_cbPositionDistribution });
      gbh.unindent();
      gbh.finalizeRows();

      // Places the override button on the left and the dialog's standard buttons on the right,
      // with glue between them taking up the extra width.
      guiPanel southPnl = new guiPanel(new GridBagLayout());
      GridBagUtil.add(southPnl, d_overrideBtn, 0, 0, 1, 1, 6, 12, 0, 12, 0, 0.0, 0.0);
      GridBagUtil.add(southPnl, Box.createGlue(), 1, 0, 1, 1, 0, 0, 0, 0, GridBagConstraints.HORIZONTAL, 1, 0);
      GridBagUtil.add(southPnl, getButtonPanel(), 2, 0, 1, 1, 0, 12, 0, 0, 0, 0.0, 0.0);
      getRootPane().getContentPane().add(southPnl, BorderLayout.SOUTH);
   }

   /**
    * Snapshots the current control values into a temporary MonteCarlo. Every property that was
    * overridden before but is missing from the new set gets the default scenario's value, so its
    * control reverts; newly added overrides keep the values in the controls. The temporary object
    * is then reloaded and the new state installed. Example: if a seed overridden as 42 is
    * un-overridden, the seed field reverts to the default scenario's seed.
    */
   public void applyNewOverrideState(ScenarioUtil.MixedOverrideState newOverrides) {
      MonteCarlo tempObj = new MonteCarlo(d_md.profiles.NO_CHANGE);
      // A fresh MonteCarlo has no domain, which the assert in store requires when isTemp is true.
      // The temporary store skips the undo entry and the scenario write.
      this.store(d_md, tempObj, true);

      Set<IDisplayProp<?>> newSelectedState = newOverrides.overrides();
      for( IDisplayProp<?> prop : d_overrides.overrides() ) {
         if( !newSelectedState.contains(prop) ) {
            Property<?> getProp = d_md.scenarios.getDefault().getObjValue(d_md.monteCarlo, prop);
            // Unsupported properties keep the value taken from the controls.
            if( getProp.isSupported() )
               tempObj.setProperty(prop.asProp(), getProp.get());
         }
      }
      // loadFromTemp true keeps d_overrides as it is and marks the dialog modified, so the new
      // state is installed only after the reload.
      this.load(tempObj, d_md.scenarios.getActive(), true);
      d_overrides = newOverrides;
      setModified(true);
   }

   /**
    * Load Monte Carlo parameters into dialog
    * @param mc  Monte Carlo parameter object to load
    * @param activeScenario  Current active scenario
    * @param loadFromTemp  If true, <code>mc</code> is a temporary object and the current override state is kept;
    *                      if false, the override state is read from the active scenario
    */
   public void load(final MonteCarlo mc, Scenario activeScenario, boolean loadFromTemp) {
      // The override state is re-read from the active scenario only for a load of a real model
      // object.
      if( !loadFromTemp )
         d_overrides = ScenarioUtil.getScenarioOverrideState(activeScenario, Collections.singleton(mc));
      d_overrideBtn.setEnabled(!activeScenario.isDefault());
      d_variationCountFld.setTypedValue(mc.get(VARIATION_COUNT));
      d_ckRandomizePositions.comp.setSelected(mc.get(RANDOMIZE_POSITIONS));
      d_ckRandomizeProperties.comp.setSelected(mc.get(RANDOMIZE_PROPERTIES));
      d_ckRandomizeProfiles.comp.setSelected(mc.get(RANDOMIZE_PROFILES));
      d_cbProfileRule.setSelectedItem(mc.get(PROFILE_RULE));
      d_edProfileDist.setValue(mc.get(PROFILE_DIST));
      d_occFilterData = mc.get(OCC_FILTERS);
      d_cbRoomRule.setSelectedItem(mc.get(ROOM_RULE));
      d_cbPositionDistribution.setSelectedItem(mc.get(POSITION_DISTRIBUTION));
      d_randomizationSeedFld.setValue(mc.get(RANDOMIZATION_SEED));

      // A temporary reload counts as an edit, while a fresh load starts unmodified. updatePanel
      // runs last so the enabled controls reflect the loaded values.
      setModified(loadFromTemp);
      updatePanel();
   }

   /**
    * Retrieve values from the dialog and store in a given Monte Carlo parameter object
    * @param mc  Monte Carlo parameter object to store
    */
   public void store(final MerlinData md, final MonteCarlo mc, boolean isTemp) {
      // Temporary objects are identified by having no domain; real model objects have one.
      assert(isTemp == (mc.getDomain() == null));

      if( !isTemp ) {
         // The undo entry is recorded before any value is set, so it captures the pre-edit values.
         // The scenario override state is then written before the new values.
         Undo.insertUndoEntry_restore(md, mc);
         Scenario activeScenario = md.scenarios.getActive();
         if( !activeScenario.isDefault() )
            ScenarioUtil.applyScenarioOverrideState(md, activeScenario, Collections.singleton(mc), this.getOverrideStateCopy());
      }

      mc.set(VARIATION_COUNT,(Integer)d_variationCountFld.getValue());
      mc.set(RANDOMIZE_POSITIONS,d_ckRandomizePositions.comp.isSelected());
      mc.set(RANDOMIZE_PROPERTIES,d_ckRandomizeProperties.comp.isSelected());
      mc.set(RANDOMIZE_PROFILES,d_ckRandomizeProfiles.comp.isSelected());
      mc.set(PROFILE_RULE, (VariationProfileRule)d_cbProfileRule.getSelectedItem());
      // Both null and SHUFFLE_EXISTING store an infinite urn holding only NO_CHANGE. The editor's
      // distribution is kept only for NEW_DISTRIBUTION. The case null branch is needed because a
      // switch on null without it throws NullPointerException.
      switch((VariationProfileRule)d_cbProfileRule.getSelectedItem()) {
      case null -> mc.set(PROFILE_DIST, new InfiniteUrn<>(md.profiles.NO_CHANGE));
      case NEW_DISTRIBUTION -> mc.set(PROFILE_DIST, (IUrn)d_edProfileDist.getValue());
      case SHUFFLE_EXISTING -> mc.set(PROFILE_DIST, new InfiniteUrn<>(md.profiles.NO_CHANGE));
      };
      mc.set(OCC_FILTERS, d_occFilterData);
      mc.set(ROOM_RULE, (VariationRoomRule)d_cbRoomRule.getSelectedItem());
      mc.set(POSITION_DISTRIBUTION, (VariationPositionDistribution)d_cbPositionDistribution.getSelectedItem());
      mc.set(RANDOMIZATION_SEED, (Long)d_randomizationSeedFld.getValue());
   }

   /** Update panel elements to reflect the current state of the data */
   private void updatePanel() {
      int numFilters = d_occFilterData.size();
      // Counts the occupant groups; the filter button is disabled when there are none.
      int numGroups = d_md.agents.flatten(EgressAgentComp.class).size();

      // ensure occupant filter button displays the correct information
      if( numFilters < 1 ) {
         d_occFilterBtn.setText(guiUtil.escapeHTML(Intl.intl("<none>")));
      } else {
         // For example, 3 filters give "<3 filter(s)>". The text is HTML-escaped because the
         // button renders HTML.
         d_occFilterBtn.setText(guiUtil.escapeHTML(String.format(Intl.intl("<%d filter(s)>"),numFilters)));
      }
      d_occFilterBtn.setEnabled(numGroups>0);

      // A kind of randomization counts as on if its checkbox is selected or any filter enables it.
      final boolean positionsRandomized = anyPositionsRandomized();
      final boolean profilesRandomized = anyProfilesRandomized();

      // enable/disable options based on occupant filter outputs
      d_cbProfileRule.setEnabled(profilesRandomized);
      d_edProfileDist.setEnabled(profilesRandomized);
      d_cbRoomRule.setEnabled(positionsRandomized);
      d_cbPositionDistribution.setEnabled(positionsRandomized);

      // Randomizing properties has no dependent controls, so only the profile and position options
      // change here.
      d_edProfileDist.setVisible( d_cbProfileRule.getSelectedItem()==VariationProfileRule.NEW_DISTRIBUTION );
   }

   @Override public boolean validateData(final boolean showWarn,final boolean allowModify) {
      // Base validation runs first; the identical-variations check below can only add a rejection.
      if( !super.validateData(showWarn,allowModify) )
         return false;

      // no point in warning about non-differing results if there's only one.
      if( (Integer)d_variationCountFld.getValue() <= 1 )
         return true;

      final boolean positionsRandomized = anyPositionsRandomized();
      final boolean propertiesRandomized = anyPropertiesRandomized();
      final boolean profilesRandomized = anyProfilesRandomized();
      // Profiles count as unchanged only under NEW_DISTRIBUTION, when NO_CHANGE carries
      // essentially all of the weight.
      final boolean profilesIdentical = switch( (VariationProfileRule)d_cbProfileRule.getSelectedItem() ) {
         case NEW_DISTRIBUTION -> profileDistrubtionNoChange();
         case SHUFFLE_EXISTING -> false;
         case null -> false;
         };
      // Example: with only profile randomization on, under NEW_DISTRIBUTION with NO_CHANGE
      // weighted 1.0, anyRandomized is false and the user is asked.
      final boolean anyRandomized = positionsRandomized || propertiesRandomized || (profilesRandomized && !profilesIdentical);

      // ask the user whether identical variations are acceptable
      if( !anyRandomized ) {
         String msg = Intl.intl("The specified conditions will result in all variations being identical.\nWould you like to continue?");
         int choice = JOptionPane.showConfirmDialog(MerlinApp.getApp().getActiveFrame(),msg,
                                                    Intl.intl("Identical Variations"),JOptionPane.YES_NO_OPTION);
         // Any answer other than Yes, including closing the prompt, fails validation.
         if( choice != JOptionPane.YES_OPTION )
            return false;
      }

      return true;
   }

   private boolean anyPositionsRandomized() {
      return d_ckRandomizePositions.comp.isSelected() || d_occFilterData.stream().anyMatch(VariationOccFilter::randomizePositions);
   }

   private boolean anyPropertiesRandomized() {
      return d_ckRandomizeProperties.comp.isSelected() || d_occFilterData.stream().anyMatch(VariationOccFilter::randomizeProperties);
   }

   private boolean anyProfilesRandomized() {
      return d_ckRandomizeProfiles.comp.isSelected()|| d_occFilterData.stream().anyMatch(VariationOccFilter::randomizeProfiles);
   }

   /**
    * Returns true only when the editor's urn has a weights map containing NO_CHANGE with a weight
    * within 0.001 of 1.0 (for example 0.9995). A missing editor value, missing weights or a
    * missing NO_CHANGE entry gives false.
    */
   private boolean profileDistrubtionNoChange() {
      if( d_edProfileDist != null && d_edProfileDist.getValue() != null
       && (((IUrn)d_edProfileDist.getValue()).getWeights() != null)
       && (((IUrn)d_edProfileDist.getValue()).getWeights()).containsKey(d_md.profiles.NO_CHANGE) )
         return theUtil.eq((Double)((IUrn)d_edProfileDist.getValue()).getWeights().get(d_md.profiles.NO_CHANGE), 1.0, 0.001);

      return false;
   }

   /**
    * applyOverride in the label generator changes the overrides of the returned state before
    * passing it to applyNewOverrideState.
    */
   public ScenarioUtil.MixedOverrideState getOverrideStateCopy() {
      return d_overrides.toStorage();
   }

   /**
    * Builds the label generator. The selection is the application's MonteCarlo. A label shows as
    * overridden when all of its properties are in the dialog's override state. Toggling a label
    * adds or removes those properties through applyNewOverrideState, the same path the override
    * button uses.
    */
   private static ILabelGenerator getLabels(EditMonteCarloDlg dlg) {
      return new IScenarioLabelGenerator() {

         // Reads the application-wide data, not the model passed to the dialog.
         MerlinData d_md = MerlinApp.getAppData();

         @Override public Collection<? extends ICompElement> getSelection() {
            return List.of(d_md.monteCarlo);
         }

         @Override public Boolean getState(Collection<Object> props) {
            return dlg.getOverrideStateCopy().overrides().containsAll(props);
         }

         @Override public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {
            ScenarioUtil.MixedOverrideState tempState = dlg.getOverrideStateCopy();
            if( setCustomized)
               tempState.overrides().addAll(props);
            else
               tempState.overrides().removeAll(props);
            dlg.applyNewOverrideState(tempState.toStorage());
            dlg.repaint();
         }
      };
   }
}

/*
 * Builds an editor form for movement group templates (OccGroupObj) and, when constructed for group
 * types, for how members are counted: either one overall member count or a count per occupant
 * profile. init copies an object's properties into the widgets, the user edits them, validateData
 * checks the member counts, and commit writes every widget back inside one write-locked undo step
 * run through UIHook. The constructor's isGroupType flag decides whether the creation widgets
 * exist at all, and every group-type branch reads that same flag before touching them.
 * GroupCreationEditor is a button that shows a summary of the count settings and opens a
 * GroupCreationPanel dialog to edit them.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.gui.stat.guiCurveUtil;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.TitleSeparator;
import thunderheadeng.gui.ValueField;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ConstantCurve;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

public class OccGroupsPanel
    extends guiPanel
    implements IEditor<OccGroupObj>
{
    private static final long serialVersionUID = 1L;
    private final guiTextField d_name;
    private final guiTextField d_desc;
    private final StrTagsField d_tags;

    private final MerlinData d_md;
    /**
     * Panel-level modified flag; isModified ORs it with the superclass flag, and setModified
     * clears or sets both together.
     */
    private boolean d_isModified = false;

    private ValueField<UnitDouble> d_maxDistanceFld;
    private guiUnitDoubleField d_slowdownTimeFld;
    private WrappedComp<guiMultiStateCheckBox> d_socialDistInGroup;
    private WrappedComp<guiMultiStateCheckBox> d_cbFollowLeader;

    /**
     * Fixed by the constructor; the creation-related fields below are only assigned when this is
     * true, so each use of them is guarded by this flag.
     */
    private boolean d_isGroupType;

    private ProfileConstraintsPanel d_profileConstraintsPanel;

    private guiRadioButton d_specifyOverallCount;
    private guiRadioButton d_specifyProfiles;
    private GroupCreationEditor d_groupCreationEditor;

    private MerlinComboBox.MerlinComboBoxWithEmptyOption<OccProfile> d_cbLeaderProfile;
    private WrappedComp<guiLabel> d_lLeaderProfile;
    private ColorButton d_colorBtn;
    /**
     * Set by init but not read here; commit writes to the object passed to it.
     */
    private OccGroupObj d_dataObj;

    /**
     * Shared by the overall-count check and the per-profile total check in validateData.
     */
    public static final String MIN_WARNING = Intl.intl("Total number of members must be at least 1.");

    public OccGroupsPanel(JFrame owner, boolean isGroupType, ILabelGenerator labels) {
        d_isGroupType = isGroupType;
        setLayout(new GridBagLayout());

        d_md = MerlinApp.getApp().getData();
        WrappedComp<guiLabel> nameLbl = labels.lbl(OccGroupObj.PROP_NAME);
        d_name = new guiTextField();
        // The name is shown but never written back by commit.
        d_name.setEditable(false);
        WrappedComp<guiLabel> descLbl = labels.lbl(OccGroupObj.PROP_DESC);
        d_desc = new guiTextField();
        d_desc.setColumns(25);
        // Typing in the description notifies the panel's Comm, so text edits count as
        // modifications.
        d_desc.getDocument().addDocumentListener(this.d_comm); // This one needs listener

        WrappedComp<guiLabel> tagsLbl = labels.lbl(MerlinData.TAGS);
        d_tags = new StrTagsField();

        // Shared by the follow-leader check box and both creation radio buttons, so any of them
        // re-runs updateEnabled.
        ActionListener enableLeadersProfileListener = e -> updateEnabled();

        d_cbFollowLeader = labels.checkbox(OccGroupObj.PROP_REQUIRES_GROUP_LEADER);
        d_cbFollowLeader.comp.addActionListener(enableLeadersProfileListener);

        d_socialDistInGroup = labels.checkbox(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP);

        d_maxDistanceFld = MerlinValueFields.udFld(0);
        d_slowdownTimeFld = new guiUnitDoubleField(SI.SECOND, UnitDoubleVR.above(0.0, SI.SECOND, true));
        WrappedComp<guiLabel> colorLbl = labels.lbl(OccGroupObj.PROP_COLOR, Intl.intl("Color:"), "");
        d_colorBtn = new ColorButton(1);
        d_colorBtn.setMinimumSize(d_colorBtn.getPreferredSize());

        GridBagHelper gb = new GridBagHelper(this);

        gb.addRow(new Object[] { nameLbl, d_name, 1.0, GridBagHelper.REMAINING });
        gb.addRow(new Object[] { descLbl, d_desc, 1.0, GridBagHelper.REMAINING });
        gb.addRow(new Object[] { tagsLbl, d_tags, 1.0, GridBagHelper.REMAINING });

        gb.addRow(new Object[] { colorLbl, d_colorBtn });

        gb.addFilledRow(new TitleSeparator(Intl.intl("Movement")));
        WrappedComp<guiLabel> lMaxDist = labels.lbl(OccGroupObj.PROP_MAX_DISTANCE);
        gb.addIdentRow(new Object[] { lMaxDist, d_maxDistanceFld, 1.0, GridBagHelper.REMAINING });
        WrappedComp<guiLabel> lSlowDown = labels.lbl(OccGroupObj.PROP_SLOWDOWN_TIME);
        gb.addIdentRow(new Object[] { lSlowDown, d_slowdownTimeFld, 1.0, GridBagHelper.REMAINING });

        gb.addIdentRow(new Object[] { d_cbFollowLeader, 1.0, GridBagHelper.REMAINING });
        gb.addIdentRow(new Object[] { d_socialDistInGroup, 1.0, GridBagHelper.REMAINING });

        // Everything from here to the end of the block exists only for group types; without it the
        // form stops after the movement section.
        if (d_isGroupType) {
            d_groupCreationEditor = new GroupCreationEditor(getComm(), false);
            WrappedComp<guiLabel> creationLbl = labels.lbl(OccGroupTypeObj.PROP_CREATION);
            gb.addFilledRow(new TitleSeparator(creationLbl));
            gb.indent();

            d_specifyOverallCount = new guiRadioButton(Intl.intl("Specify Number of Members"));
            d_specifyOverallCount.setToolTipText(Intl.intl("Specify total number of members regardless of their profiles."));
            String specNumMembersProfLbl = Intl.intl("Specify Number of Members per Profile");
            d_specifyProfiles = new guiRadioButton(specNumMembersProfLbl);
            d_specifyProfiles.setToolTipText(Intl.intl("Specify number of members with each profile."));
            // The two radio buttons are grouped so that exactly one counting mode is chosen.
            guiUtil.group(new AbstractButton[] { d_specifyProfiles, d_specifyOverallCount });
            LinkStatus.link2(d_specifyOverallCount, new Component[] { d_groupCreationEditor });

            d_specifyOverallCount.addActionListener(enableLeadersProfileListener);
            d_specifyProfiles.addActionListener(enableLeadersProfileListener);

            d_profileConstraintsPanel = new ProfileConstraintsPanel();

            d_cbLeaderProfile = new MerlinComboBox.MerlinComboBoxWithEmptyOption<>(this.d_md, OccProfile.class, Intl.intl("[Any]"));
            // Starts disabled because neither of the two conditions that enable it has been met
            // yet; updateEnabled decides it afterwards.
            d_cbLeaderProfile.setEnabled(false);
            d_lLeaderProfile = labels.lbl(OccGroupTypeObj.PROP_LEADER_PROFILE);

            LinkStatus.link2(d_specifyProfiles, new Component[] { d_profileConstraintsPanel, d_cbLeaderProfile, d_lLeaderProfile });
            // The leader profile combo needs both the per-profile mode and the follow-leader check
            // box, so it is linked to each; updateEnabled applies the combined rule.
            LinkStatus.link2(d_cbFollowLeader.comp, new Component[] { d_cbLeaderProfile, d_lLeaderProfile });

            gb.addRow(new Object[] { d_specifyOverallCount, GridBagHelper.REMAINING });
            gb.indent();
            gb.addFilledRow(d_groupCreationEditor);
            gb.unindent();

            gb.addRow(new Object[] { d_specifyProfiles, GridBagHelper.REMAINING });
            gb.addIdentRow(new Object[] { d_profileConstraintsPanel, new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING });
            gb.addIdentRow(new Object[] { d_lLeaderProfile, d_cbLeaderProfile, new double[] { 1.0, 0.0 }, GridBagHelper.REMAINING });
            gb.unindent();
        }
        // Building the widgets must not count as a user edit.
        setModified(false);
    }

    /**
     * Scrollable list of one GroupCreationEditor per occupant profile, built once from the
     * profiles present when the panel is made. The LinkedHashMap keeps the name-sorted order, so
     * commit and the validation loop walk the profiles in the same order as the rows.
     */
    private static class ProfileConstraintsPanel
        extends guiPanel
    {
        private static final long serialVersionUID = 1L;
        private Map<OccProfile, GroupCreationEditor> profMap;

        public ProfileConstraintsPanel() {
            MerlinData md = MerlinApp.getApp().getData();
            // Profiles are sorted by name so that the rows appear alphabetically.
            ArrayList<OccProfile> allProfiles = new ArrayList<>(md.profiles.flatten(OccProfile.class));
            allProfiles.sort((p1, p2)->p1.getName().compareTo(p2.getName()));

            int rowHeight = 30;
            JPanel panel = new JPanel();
            JScrollPane sp = new JScrollPane(panel);
            sp.setBorder(BorderFactory.createEmptyBorder());
            sp.getVerticalScrollBar().setUnitIncrement(6);
            this.setLayout(new BorderLayout());
            this.add(sp, BorderLayout.CENTER);
            GridBagHelper gb = new GridBagHelper(panel, false, 12, 3);

            gb.fill = GridBagHelper.Fill.HORIZONTAL;

            this.profMap = new LinkedHashMap<>();
            int maxNameLength = 25;
            for (OccProfile prof : allProfiles) {
                // Per-profile editors pass allowZero as true, because a profile may contribute no
                // members; the default value set next is a zero constant, which the editor has to
                // accept.
                GroupCreationEditor groupCreationEditor = new GroupCreationEditor(this.getComm(), true);
                groupCreationEditor.setWrapEnabled(false);
                // Default for each row: preferred count constant 0, smaller groups not allowed,
                // minimum constant 0.
                groupCreationEditor.setValue(new OccGroupTypeObj.GroupCreationDataObj(new ConstantCurve(new UnitDouble(0, Unit.ONE)), false, new ConstantCurve(new UnitDouble(0, Unit.ONE))));
                this.profMap.put(prof, groupCreationEditor);
                String name = prof.getName();
                guiLabel lbl;
                // Long profile names are truncated; the full name is shown as a tooltip
                if (name.length() > maxNameLength) {
                    name = name.substring(0, maxNameLength);
                    name += "...";
                    lbl = new guiLabel(name);
                    lbl.setToolTipText(prof.getName());
                } else {
                    lbl = new guiLabel(name);
                }
                gb.addRow(new Object[] { lbl, groupCreationEditor, new double[] { 1.0, 0.0 }, GridBagHelper.REMAINING, GridBagHelper.Anchor.LEFT });

            }
            gb.finalizeRows();
            // The visible height grows 30 pixels per row plus 10 and is capped at 100: two
            // profiles give 70, five would give 160 and so get 100, and the rest scrolls.
            sp.setPreferredSize(new Dimension(100, Math.min(allProfiles.size() * rowHeight + 10, 100)));

        }

        /**
         * Rows whose profile is missing from the map get a fresh GroupCreationDataObj built from
         * that profile; map entries for profiles without a row are ignored.
         */
        public void init(Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map) {
            for (OccProfile prof : this.profMap.keySet()) {
                this.profMap.get(prof).setValue(map.getOrDefault(prof, new OccGroupTypeObj.GroupCreationDataObj(prof)));
            }
        }

        /**
         * Returns a new map on every call, holding each editor's current value in row order.
         */
        public Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> commit() {
            Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> profileConstraints = new LinkedHashMap<>();
            for (OccProfile prof : this.profMap.keySet()) {
                GroupCreationEditor editor = this.profMap.get(prof);
                profileConstraints.put(prof, editor.getValue());
            }
            return profileConstraints;
        }

        /**
         * Returns the curve that limits how few members of this profile a group may have: the
         * minimum curve when smaller groups are allowed, otherwise the preferred curve. It commits
         * the whole panel to look up a single profile, and returns null for a profile that has no
         * row.
         */
        public ICurve getMinConstraints(OccProfile profile) {
            Map<OccProfile, OccGroupTypeObj.GroupCreationDataObj> map = this.commit();
            if (!map.containsKey(profile))
                return null;
            OccGroupTypeObj.GroupCreationDataObj data = map.get(profile);
            return data.allowSmallerGroups ? data.minNumberOfMembers : data.prefNumberOfMembers;
        }

    }

    @Override
    public void init(OccGroupObj dataObj) {
        // A null object changes no widget; only the modified flag is cleared below, so the
        // previous values stay visible.
        if (dataObj != null) {
            this.d_dataObj = dataObj;
            this.d_name.setText(dataObj.getProperty(OccGroupObj.PROP_NAME));
            this.d_desc.setText(dataObj.getProperty(OccGroupObj.PROP_DESC));
            this.d_tags.setTypedValue(TagsUtil.tagsAsStrings(dataObj.getProperty(MerlinData.TAGS)));
            this.d_maxDistanceFld.setValue(dataObj.getProperty(OccGroupObj.PROP_MAX_DISTANCE));
            this.d_slowdownTimeFld.setValue(dataObj.getProperty(OccGroupObj.PROP_SLOWDOWN_TIME));
            this.d_cbFollowLeader.comp.setSelected(dataObj.getProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER));
            this.d_socialDistInGroup.comp.setSelected(dataObj.getProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP));
            if (d_isGroupType) {
                // The cast relies on group-type panels only ever being given OccGroupTypeObj
                // instances.
                this.d_groupCreationEditor.setValue(new OccGroupTypeObj.GroupCreationDataObj((OccGroupTypeObj) dataObj));

                this.d_specifyProfiles.setSelected(dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));
                // Both radio buttons are set explicitly from the one property, so exactly one of
                // them ends up selected.
                this.d_specifyOverallCount.setSelected(!dataObj.getProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES));

                d_profileConstraintsPanel.init(dataObj.getProperty(OccGroupTypeObj.PROP_PROFILE_DATA));
                // The combo's enabled state is computed here directly from the selections just
                // loaded instead of relying on the action listeners.
                d_cbLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
                d_cbLeaderProfile.setSelectedItem(dataObj.getProperty(OccGroupTypeObj.PROP_LEADER_PROFILE));

                d_colorBtn.setColor(dataObj.getProperty(OccGroupObj.PROP_COLOR));

            }
        }
        // Loading values is not a user edit, so the flag is cleared after every field has been
        // filled.
        setModified(false);
    }

    @Override
    public OccGroupObj commit(OccGroupObj dataObj) {
        if (dataObj != null) {
            // All writes happen inside this operation, under the data write lock, which the
            // try-with-resources releases even if a setter throws.
            AMerlinOp op = new AMerlinOp() {
                @Override
                public void run(MerlinApp app, MerlinData md) {
                    try (MerlinData.WriteLock lock = md.lockWrite()) {
                        // The restore entry for dataObj is inserted before any property is
                        // changed, and Undo.end closes the step, so the whole edit forms one
                        // undoable step.
                        Undo.begin(Intl.intl("Edit Movement Group Templates"));
                        Undo.insertUndoEntry_restore(md, dataObj);
                        dataObj.setProperty(OccGroupObj.PROP_DESC, d_desc.getText());
                        Set<String> tagStrings = d_tags.getValue();
                        // Typed tag strings are resolved against the data, reusing existing tags
                        // or creating new ones.
                        Set<Tag> tags = TagsUtil.getOrCreateTags(tagStrings, md);
                        dataObj.setProperty(MerlinData.TAGS, tags);
                        dataObj.setProperty(OccGroupObj.PROP_REQUIRES_GROUP_LEADER, d_cbFollowLeader.comp.isSelected());
                        dataObj.setProperty(OccGroupObj.PROP_SOCIAL_DIST_IN_GROUP, d_socialDistInGroup.comp.isSelected());
                        dataObj.setProperty(OccGroupObj.PROP_MAX_DISTANCE, d_maxDistanceFld.getValue());
                        dataObj.setProperty(OccGroupObj.PROP_SLOWDOWN_TIME, (UnitDouble) d_slowdownTimeFld.getValue());

                        if (d_isGroupType) {
                            // The overall-count editor's values are stored even when the
                            // per-profile mode is selected; the mode flag saved below tells which
                            // one applies.
                            OccGroupTypeObj.GroupCreationDataObj data = d_groupCreationEditor.getValue();
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS, data.minNumberOfMembers);
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS, data.prefNumberOfMembers);
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS, data.allowSmallerGroups);

                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_SPECIFY_PROFILES, d_specifyProfiles.isSelected());

                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_PROFILE_DATA, d_profileConstraintsPanel.commit());
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupTypeObj.PROP_LEADER_PROFILE, (OccProfile) d_cbLeaderProfile.getSelectedItem());
                            ((OccGroupTypeObj) dataObj).setProperty(OccGroupObj.PROP_COLOR, d_colorBtn.getColor());

                        }
                        Undo.end(MerlinApp.getApp().getData());
                    }
                }
            };
            // The edit is handed to UIHook.run with this panel and a label rather than being run
            // directly.
            UIHook.run(this, "OccGroupsPanel.commit", op, 0);

        }
        // The modified flag is cleared and the same object is returned even when dataObj is null
        // and nothing was written.
        setModified(false);
        return dataObj;
    }

    /**
     * The leader profile combo and its label are enabled only when the group follows a leader and
     * counts are given per profile, for example disabled as soon as the overall-count radio is
     * picked.
     */
    private void updateEnabled() {
        if (d_isGroupType) {
            d_cbLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
            d_lLeaderProfile.setEnabled(d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected());
        }
    }

    @Override
    public guiPanel getEditorPanel() {
        return this;
    }

    @Override
    public boolean isModified() {
        return d_isModified || super.isModified();
    }

    @Override
    public void setModified(boolean isModified) {
        d_isModified = isModified;
        super.setModified(isModified);
    }

    /**
     * Disabling clears the form first; enabling calls updateEnabled after the superclass so the
     * leader profile controls get the state their two selections require, whatever the superclass
     * set.
     */
    @Override
    public void setEnabled(boolean enable) {
        if (!enable)
            clear();
        super.setEnabled(enable);
        if (enable)
            updateEnabled();
    }

    /**
     * Only the name field is cleared; the other widgets keep their values.
     */
    public void clear() {
        d_name.setText("");
    }

    /**
     * Dialog content for one set of group-creation numbers: a preferred member count curve, an
     * allow-smaller check box, and a minimum count curve that is linked to that check box. load
     * fills it and save reads it back.
     */
    public static class GroupCreationPanel
        extends guiPanel
    {
        private static final long serialVersionUID = 1L;
        private VerboseCurveEditor minNumberOfMembers;
        private VerboseCurveEditor prefNumberOfMembers;
        private guiCheckBox cbAllowSmaller;
        private guiLabel lMinNumberOfMembers;

        /**
         * allowZero is passed to both curve editors' lower-bound rule at zero.
         */
        public GroupCreationPanel(boolean allowZero)
        {
            minNumberOfMembers = new VerboseCurveEditor(11, false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), allowZero));
            prefNumberOfMembers = new VerboseCurveEditor(11, false, UnitDoubleVR.above(new UnitDouble(0, Unit.ONE), allowZero));
            cbAllowSmaller = new guiCheckBox(OccGroupTypeObj.PROP_ALLOW_SMALLER_GROUPS.getNameWithColon());
            lMinNumberOfMembers = new guiLabel(OccGroupTypeObj.PROP_MIN_NUMBER_OF_MEMBERS.getNameWithColon());

            LinkStatus.link2(cbAllowSmaller, new Component[] { minNumberOfMembers, lMinNumberOfMembers });

            GridBagHelper gb = new GridBagHelper(this);
            gb.addRow(new Object[] { OccGroupTypeObj.PROP_PREF_NUMBER_OF_MEMBERS.getNameWithColon(), prefNumberOfMembers, 1.0, GridBagHelper.REMAINING });
            gb.addRow(new Object[] { cbAllowSmaller, 1.0, GridBagHelper.REMAINING });
            gb.addIdentRow(new Object[] { lMinNumberOfMembers, minNumberOfMembers, 1.0, GridBagHelper.REMAINING });

        }

        public void load(OccGroupTypeObj.GroupCreationDataObj groupCreationData) {
            boolean allowSmaller = groupCreationData.allowSmallerGroups;
            this.cbAllowSmaller.setSelected(allowSmaller);
            // A missing minimum is shown as a zero constant so the editor always has a curve.
            ICurve min = groupCreationData.minNumberOfMembers != null ? groupCreationData.minNumberOfMembers : new ConstantCurve(new UnitDouble(0, Unit.ONE));
            this.minNumberOfMembers.setValue(min);
            this.prefNumberOfMembers.setValue(groupCreationData.prefNumberOfMembers);
        }

        /**
         * The minimum is saved as null whenever smaller groups are not allowed, so loading data
         * with a null minimum and saving it unchanged keeps it null.
         */
        public OccGroupTypeObj.GroupCreationDataObj save() {
            OccGroupTypeObj.GroupCreationDataObj data = new OccGroupTypeObj.GroupCreationDataObj(
                (ICurve) prefNumberOfMembers.getValue(),
                cbAllowSmaller.isSelected(),
                cbAllowSmaller.isSelected() ? (ICurve) minNumberOfMembers.getValue() : null);
            return data;
        }

    }

    /**
     * Only group types get the extra checks; each check shows an error dialog regardless of
     * showWarn and stops at the first failure, and otherwise the superclass validation decides.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        if (d_isGroupType) {
            // A leader's profile must yield at least one member. Example: leader profile with
            // preferred count constant 2 and smaller groups not allowed gives getMinConstraints
            // the preferred curve, whose minimum 2 is not 0, so the check passes.
            if (d_cbFollowLeader.comp.isSelected() && d_specifyProfiles.isSelected()) {
                OccProfile leaderProf = (OccProfile) d_cbLeaderProfile.getSelectedItem();

                // The [Any] choice gives a null selection, and then no profile check is made.
                if (leaderProf != null) {

                    ICurve minConstraints = this.d_profileConstraintsPanel.getMinConstraints(leaderProf);
                    // getMinConstraints returns null when the leader profile has no row in the
                    // constraints panel; such a profile gets no members, so it fails too. Rows are
                    // built once, from the profiles that existed when the panel was constructed.
                    if (minConstraints == null || minConstraints.getMin().getValue(Unit.ONE) == 0) {
                        String msg = Intl.intl("Leader's Profile must have minimum number of members set to at least 1.");
                        JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                        return false;
                    }
                }
            }

            // In overall mode the preferred count curve's minimum must be at least 1; a constant 0
            // curve fails.
            if (this.d_specifyOverallCount.isSelected()) {
                double minPrefNumberOfMembers = this.d_groupCreationEditor.getValue().prefNumberOfMembers.getMin().get(Unit.ONE);

                if (minPrefNumberOfMembers < 1) {
                    String msg = MIN_WARNING;

                    JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }

            // Sums the minimum preferred counts over all profiles and stops once the sum reaches
            // 1. Example: minimums 0, 0.5 and 1 sum to 0.5 after two profiles and 1.5 after the
            // third, so the loop breaks there and the check passes; if every profile is 0 the sum
            // stays 0 and the check fails.
            if (this.d_specifyProfiles.isSelected()) {
                double totalMin = 0.0;
                for (OccProfile prof : this.d_profileConstraintsPanel.profMap.keySet()) {
                    totalMin += this.d_profileConstraintsPanel.profMap.get(prof).getValue().prefNumberOfMembers.getMin().get(Unit.ONE);
                    if (totalMin >= 1)
                        break;
                }

                if (totalMin < 1) {
                    String msg = MIN_WARNING;

                    JOptionPane.showMessageDialog(this, msg, Intl.intl("Invalid data"), JOptionPane.ERROR_MESSAGE);
                    return false;
                }
            }
        }

        return super.validateData(showWarn, allowModify);
    }

    /**
     * A button whose text summarises the current group-creation data; clicking it opens a modal
     * dialog built around a new GroupCreationPanel. It keeps its own modified flag and notifies
     * the shared Comm only when the dialog returns a changed value.
     */
    public static class GroupCreationEditor
        extends HTMLBtn
        implements Modifiable, IValEditor<OccGroupTypeObj.GroupCreationDataObj>, UnitUpdatableComponent
    {

        private static final long serialVersionUID = 1L;
        private final Comm d_comm;
        /**
         * Null means no single value; update then shows the mixed text instead of a summary.
         */
        private OccGroupTypeObj.GroupCreationDataObj d_groupCreationData;
        private boolean d_modified;
        private GroupCreationPanel d_pnl;

        public GroupCreationEditor(Comm comm, boolean allowZero) {
            super("");
            this.d_comm = comm;
            d_modified = false;

            // The dialog panel is rebuilt on every click, so it always starts from the current
            // value.
            addActionListener((e)->{
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Group Creation"), 9);

                d_pnl = new GroupCreationPanel(allowZero);

                d_pnl.load(d_groupCreationData);

                dlg.getDialogPane().add(d_pnl);
                // A result is taken only when doModal returns 1; any other result discards the
                // dialog's edits.
                if (dlg.doModal() == 1) {
                    OccGroupTypeObj.GroupCreationDataObj newData = d_pnl.save();
                    if (!Objects.equals(newData, this.d_groupCreationData)) {
                        // setValue clears the modified flag, so setModified(true) must come after
                        // it or the change would not be reported.
                        this.setValue(newData);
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

        /**
         * Committing returns the held value and clears the modified flag; the domain argument is
         * not used.
         */
        @Override
        public <DomainT extends Mediator> OccGroupTypeObj.GroupCreationDataObj commit(DomainT domain) {
            this.setModified(false);
            return getValue();
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.add(new Object[] { this, 1.0 });
        }

        @Override
        public JComponent getComponent() {
            return this;
        }

        @Override
        public Class<OccGroupTypeObj.GroupCreationDataObj> getType() {
            return OccGroupTypeObj.GroupCreationDataObj.class;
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
         * Equal values are ignored, so nothing is refreshed and the modified flag is left as it
         * was; a new value refreshes the text and clears the flag.
         */
        @Override
        public void setValue(OccGroupTypeObj.GroupCreationDataObj newType) {
            if (Objects.equals(newType, d_groupCreationData)) {
                return;
            }

            d_groupCreationData = newType;
            update();

            setModified(false);

        }

        @Override
        public OccGroupTypeObj.GroupCreationDataObj getValue() {
            return d_groupCreationData;
        }

        public void update() {
            // The mixed text is written with HTML entities for the angle brackets.
            setText(d_groupCreationData != null ? format(d_groupCreationData) : Intl.intl("&lt;mixed&gt;"));
        }

        /**
         * Preferred count only, unless smaller groups are allowed, in which case the minimum is
         * appended; both curves are cast to IDistributedVal for formatting.
         */
        public static String format(OccGroupTypeObj.GroupCreationDataObj groupType) {
            if (!groupType.allowSmallerGroups)
                return String.format(Intl.intl("Number of Members: %s"), guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers));
            return String.format(Intl.intl("Number of Members: %s, Min: %s"), guiCurveUtil.format((IDistributedVal) groupType.prefNumberOfMembers), guiCurveUtil.format((IDistributedVal) groupType.minNumberOfMembers));
        }

        /**
         * The summary shows plain counts, so a unit change just redraws it, and the display unit
         * is always Unit.ONE.
         */
        @Override
        public void update(Unit newUnit) {
            update();
        }

        @Override
        public Unit getDisplayUnit() {
            return Unit.ONE;
        }

    }

}

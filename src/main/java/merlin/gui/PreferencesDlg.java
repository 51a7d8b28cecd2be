package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Window;
import java.io.File;
import java.util.function.Supplier;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.data.MerlinData;
import merlin.unitsystem.EnglishUS;
import merlin.unitsystem.SIUS;
import merlin.unitsystem.UnitSystem;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.IntVR;
import thunderheadeng.util.TeciProps;

/**
 * The program's preferences, on tabs: general (units, undo, prompts), backups (autosave) and
 * rendering (with the graphics driver's description and sets of rendering preferences to start
 * from). {@link #init} shows the current preferences; {@link #commit} keeps the edited ones.
 */
public class PreferencesDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    /** The tabs of the dialog. */
    public enum Tabs
    {
        GENERAL(Intl.intl("General")),
        BACKUP(Intl.intl("Backups")),
        RENDERING(Intl.intl("Rendering"));

        public final String name;

        Tabs(String name)
        {
            this.name = name;
        }
    }

    /**
     * The largest vertex buffer is stored in bytes but shown in MiB.
     */
    private static final long MIB = 1024L * 1024L;

    /**
     * The suppliers are called when the dialog shows them, not when it is built, so the values
     * shown are current.
     */
    private final Supplier<String> d_openGLInfo;
    private final Supplier<? extends TeciProps> d_defaultPrefs;
    private final Supplier<? extends TeciProps> d_preferredPrefs;
    private final Supplier<? extends TeciProps> d_compatibilityPrefs;
    private final JTabbedPane d_tabs = new JTabbedPane();

    // general
    private final guiComboBox<UnitSystem> d_unitSystemCB;
    private final guiIntField d_undoSizeFld;
    private final guiCheckBox d_checkVersionBox;
    private final guiCheckBox d_promptToSaveBox;
    private final guiCheckBox d_annotateFloorsBox;
    private final guiCheckBox d_resultsSocketBox;
    // backups
    private final guiCheckBox d_autosaveBox;
    private final guiDoubleField d_autosaveIntervalFld;
    private final guiCheckBox d_backupOnOpenBox;
    private final guiCheckBox d_customDirBox;
    private final JTextField d_customDirFld;
    private final guiCheckBox d_snapshotsBox;
    // rendering
    private final JTextArea d_openGLInfoArea;
    private final guiCheckBox d_skinningVP10Box;
    private final guiCheckBox d_skinningGLSL140Box;
    private final guiIntField d_maxVBSizeFld;
    private final guiDoubleField d_edgeErrorFld;
    private final guiDoubleField d_faceErrorFld;

    /**
     * @param owner the main window
     * @param openGLInfo the description of the graphics driver
     * @param defaultPrefs the rendering preferences' default values
     * @param preferredPrefs the rendering preferences best for this computer
     * @param compatibilityPrefs the rendering preferences that work on most computers
     */
    public PreferencesDlg(Window owner, Supplier<String> openGLInfo, Supplier<? extends TeciProps> defaultPrefs,
                          Supplier<? extends TeciProps> preferredPrefs, Supplier<? extends TeciProps> compatibilityPrefs)
    {
        super(owner, Intl.intl("Preferences"), OK | CANCEL);
        d_openGLInfo = openGLInfo;
        d_defaultPrefs = defaultPrefs;
        d_preferredPrefs = preferredPrefs;
        d_compatibilityPrefs = compatibilityPrefs;

        // general
        d_unitSystemCB = guiUtil.newCombo(SIUS.getInstance(), Intl.intl("Metric (SI)"), EnglishUS.getInstance(), Intl.intl("English"));
        // This is the start value until init; at least 1 step is kept.
        d_undoSizeFld = new guiIntField(50, IntVR.above(1, true));
        d_checkVersionBox = new guiCheckBox(Intl.intl("Check for updates on startup"));
        d_promptToSaveBox = new guiCheckBox(Intl.intl("Ask to apply changes when leaving an entry of a list editor"));
        d_annotateFloorsBox = new guiCheckBox(Intl.intl("Show floor names in the 3D view"));
        d_resultsSocketBox = new guiCheckBox(Intl.intl("Open results in a running results viewer"));
        guiPanel general = new guiPanel();
        GridBagHelper gb = new GridBagHelper(general, true);
        gb.addRow(Intl.intl("Units:"), d_unitSystemCB);
        gb.addRow(Intl.intl("Undo steps kept:"), d_undoSizeFld);
        gb.addRow(d_checkVersionBox, GridBagHelper.REMAINING);
        gb.addRow(d_promptToSaveBox, GridBagHelper.REMAINING);
        gb.addRow(d_annotateFloorsBox, GridBagHelper.REMAINING);
        gb.addRow(d_resultsSocketBox, GridBagHelper.REMAINING);
        gb.finalizeRows();

        // backups
        d_autosaveBox = new guiCheckBox(Intl.intl("Save a backup of the model every"));
        // The interval is in minutes and must be above 0; 0 itself is refused.
        d_autosaveIntervalFld = new guiDoubleField(5.0, DoubleVR.above(0.0, false));
        d_backupOnOpenBox = new guiCheckBox(Intl.intl("Back up a model when it is opened"));
        d_customDirBox = new guiCheckBox(Intl.intl("Keep backups in this folder:"));
        d_customDirFld = new JTextField(25);
        JButton browseBtn = new JButton(Intl.intl("Browse..."));
        browseBtn.addActionListener(e -> browseBackupDir());
        d_snapshotsBox = new guiCheckBox(Intl.intl("Write snapshots of results by default"));
        // The linked fields are enabled only while their box is checked.
        LinkStatus.link(d_autosaveBox, d_autosaveIntervalFld);
        LinkStatus.link(d_customDirBox, d_customDirFld, browseBtn);
        guiPanel backup = new guiPanel();
        gb = new GridBagHelper(backup, true);
        gb.addRow(d_autosaveBox, d_autosaveIntervalFld, Intl.intl("minutes"), GridBagHelper.REMAINING);
        gb.addRow(d_backupOnOpenBox, GridBagHelper.REMAINING);
        gb.addRow(d_customDirBox, GridBagHelper.REMAINING);
        gb.addIdentRow(d_customDirFld, 2, 1.0, browseBtn);
        gb.addRow(d_snapshotsBox, GridBagHelper.REMAINING);
        gb.finalizeRows();

        // rendering
        d_openGLInfoArea = new JTextArea(6, 40);
        d_openGLInfoArea.setEditable(false);
        d_openGLInfoArea.setLineWrap(true);
        d_skinningVP10Box = new guiCheckBox(Intl.intl("Animate occupants on the graphics card (vertex programs)"));
        d_skinningGLSL140Box = new guiCheckBox(Intl.intl("Animate occupants on the graphics card (GLSL 1.40)"));
        d_maxVBSizeFld = new guiIntField(256, IntVR.above(1, true));
        d_edgeErrorFld = new guiDoubleField(0.01, DoubleVR.above(0.0, false));
        d_faceErrorFld = new guiDoubleField(0.1, DoubleVR.above(0.0, false));
        JButton defaultsBtn = new JButton(Intl.intl("Defaults"));
        // false shows only the preferences the set defines; the other fields keep what they show.
        defaultsBtn.addActionListener(e -> loadRendering(d_defaultPrefs.get(), false));
        JButton preferredBtn = new JButton(Intl.intl("Preferred"));
        preferredBtn.setToolTipText(Intl.intl("The settings best suited to this computer's graphics card."));
        preferredBtn.addActionListener(e -> loadRendering(d_preferredPrefs.get(), false));
        JButton compatBtn = new JButton(Intl.intl("Compatibility"));
        compatBtn.setToolTipText(Intl.intl("The settings that work with most graphics cards."));
        compatBtn.addActionListener(e -> loadRendering(d_compatibilityPrefs.get(), false));
        guiPanel btnPnl = new guiPanel();
        btnPnl.add(defaultsBtn);
        btnPnl.add(preferredBtn);
        btnPnl.add(compatBtn);
        guiPanel rendering = new guiPanel();
        gb = new GridBagHelper(rendering, true);
        gb.addRow(Intl.intl("Graphics driver:"), GridBagHelper.REMAINING);
        gb.addRow(new JScrollPane(d_openGLInfoArea), new double[] { 1.0, 1.0 }, GridBagHelper.REMAINING);
        gb.addRow(d_skinningVP10Box, GridBagHelper.REMAINING);
        gb.addRow(d_skinningGLSL140Box, GridBagHelper.REMAINING);
        gb.addRow(Intl.intl("Largest vertex buffer (MiB):"), d_maxVBSizeFld);
        gb.addRow(Intl.intl("Curve edge tolerance:"), d_edgeErrorFld);
        gb.addRow(Intl.intl("Curve face tolerance:"), d_faceErrorFld);
        gb.addRow(Intl.intl("Load settings:"), btnPnl, GridBagHelper.REMAINING);
        gb.finalizeRows();

        // Tabs are added in the order of Tabs, because setTab uses the ordinal as the index.
        d_tabs.addTab(Tabs.GENERAL.name, general);
        d_tabs.addTab(Tabs.BACKUP.name, backup);
        d_tabs.addTab(Tabs.RENDERING.name, rendering);
        d_tabs.setPreferredSize(new Dimension(520, 400));
        getDialogPane().add(d_tabs, BorderLayout.CENTER);
        setResizable(true);
    }

    private void browseBackupDir()
    {
        JFileChooser chooser = new JFileChooser(d_customDirFld.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            d_customDirFld.setText(dir.getAbsolutePath());
        }
    }

    /** Shows the tab the next time the dialog opens. */
    public void setTab(Tabs tab)
    {
        // The index equals the ordinal only while the tabs are added in the order of Tabs.
        d_tabs.setSelectedIndex(tab.ordinal());
    }

    /** Shows the program's current preferences. */
    public void init(MerlinApp app)
    {
        TeciProps prefs = app.getPrefs();
        // Any unit system other than EnglishUS is shown as SI.
        d_unitSystemCB.setSelectedItem(app.getUnitSystem() instanceof EnglishUS ? EnglishUS.getInstance() : SIUS.getInstance());
        d_undoSizeFld.setValue(prefs.get(MerlinPrefs.UNDO_STACK_SIZE));
        d_checkVersionBox.setSelected(prefs.get(MerlinPrefs.CHECK_VERSION_STARTUP));
        d_promptToSaveBox.setSelected(prefs.get(MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE));
        d_annotateFloorsBox.setSelected(prefs.get(MerlinPrefs.KEY_ANNOTATE));
        d_resultsSocketBox.setSelected(prefs.get(MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET));

        d_autosaveBox.setSelected(prefs.get(MerlinPrefs.BACKUP_AUTOSAVE));
        d_autosaveIntervalFld.setValue(prefs.get(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL));
        d_backupOnOpenBox.setSelected(prefs.get(MerlinPrefs.BACKUP_BACKUPONOPEN));
        d_customDirBox.setSelected(prefs.get(MerlinPrefs.BACKUP_CUSTOMDIR));
        d_customDirFld.setText(prefs.get(MerlinPrefs.BACKUP_CUSTOMDIR_PATH));
        d_snapshotsBox.setSelected(prefs.get(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT));
        // The boxes were set directly, so the linked fields' enabled state is brought up to date
        // here.
        LinkStatus.update(d_autosaveBox);
        LinkStatus.update(d_customDirBox);

        // Without a supplier or a description, a placeholder is shown.
        String info = d_openGLInfo != null ? d_openGLInfo.get() : null;
        d_openGLInfoArea.setText(info != null ? info : Intl.intl("No information available."));
        // The view starts at the top of a long description.
        d_openGLInfoArea.setCaretPosition(0);
        // true shows every rendering preference, using the defaults where none is set.
        loadRendering(prefs, true);
        // Showing the preferences is not an edit.
        setModified(false);
    }

    /** Shows the rendering preferences the set holds (all of them, defaults included, when all). */
    private void loadRendering(TeciProps props, boolean all)
    {
        // A set that cannot be had changes nothing.
        if (props == null)
            return;
        if (props.isDefined(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10) || all)
            d_skinningVP10Box.setSelected(props.get(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10));
        if (props.isDefined(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140) || all)
            d_skinningGLSL140Box.setSelected(props.get(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140));
        if (props.isDefined(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE) || all)
            d_maxVBSizeFld.setValue((int) Math.max(1, props.get(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE) / MIB));
        if (props.isDefined(MerlinPrefs.DISPLAY_EDGE_ERROR) || all)
            d_edgeErrorFld.setValue(props.get(MerlinPrefs.DISPLAY_EDGE_ERROR));
        if (props.isDefined(MerlinPrefs.DISPLAY_FACE_ERROR) || all)
            d_faceErrorFld.setValue(props.get(MerlinPrefs.DISPLAY_FACE_ERROR));
    }

    /** Keeps the edited preferences and switches the model to the chosen units. */
    public void commit(MerlinApp app)
    {
        TeciProps edited = new TeciProps();
        edited.set(MerlinPrefs.UNDO_STACK_SIZE, d_undoSizeFld.getValue());
        edited.set(MerlinPrefs.CHECK_VERSION_STARTUP, d_checkVersionBox.isSelected());
        edited.set(MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE, d_promptToSaveBox.isSelected());
        edited.set(MerlinPrefs.KEY_ANNOTATE, d_annotateFloorsBox.isSelected());
        edited.set(MerlinPrefs.OPEN_RESULTS_THROUGH_SOCKET, d_resultsSocketBox.isSelected());
        edited.set(MerlinPrefs.BACKUP_AUTOSAVE, d_autosaveBox.isSelected());
        edited.set(MerlinPrefs.BACKUP_AUTOSAVE_INTERVAL, d_autosaveIntervalFld.getValue());
        edited.set(MerlinPrefs.BACKUP_BACKUPONOPEN, d_backupOnOpenBox.isSelected());
        edited.set(MerlinPrefs.BACKUP_CUSTOMDIR, d_customDirBox.isSelected());
        // The path is stored trimmed, as validateData checks it.
        edited.set(MerlinPrefs.BACKUP_CUSTOMDIR_PATH, d_customDirFld.getText().trim());
        edited.set(MerlinPrefs.BACKUP_WRITE_SNAPSHOTS_BY_DEFAULT, d_snapshotsBox.isSelected());
        edited.set(MerlinPrefs.KEY_HARDWARE_SKINNING_VP10, d_skinningVP10Box.isSelected());
        edited.set(MerlinPrefs.KEY_HARDWARE_SKINNING_GLSL140, d_skinningGLSL140Box.isSelected());
        // The value is converted from MiB to bytes, multiplied as a long, so 4096 MiB gives
        // 4294967296 without int overflow.
        edited.set(MerlinPrefs.KEY_RFIXED_MAX_VB_SIZE, d_maxVBSizeFld.getValue() * MIB);
        edited.set(MerlinPrefs.DISPLAY_EDGE_ERROR, d_edgeErrorFld.getValue());
        edited.set(MerlinPrefs.DISPLAY_FACE_ERROR, d_faceErrorFld.getValue());
        UnitSystem us = d_unitSystemCB.getSelectedItem();
        // The unit system is stored by name. With none chosen, the key is not set.
        if (us != null)
            edited.set(MerlinPrefs.KEY_UNITSYSTEM_PROP, us.getSystemName());
        MerlinApp.setPrefs(edited);

        MerlinData md = app.getData();
        // The model is switched only when its unit system differs from the one chosen; the test is
        // by identity.
        if (us != null && md.getUnitSystem() != us)
            md.setUnitSystem(us);
        setModified(false);
    }

    /** Also requires a folder for backups kept in a folder of their own. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        if (!super.validateData(showWarn, allowModify))
            return false;
        // A folder is required only when the box for a custom folder is checked; a blank path is
        // refused.
        if (d_customDirBox.isSelected() && d_customDirFld.getText().trim().isEmpty()) {
            if (showWarn) {
                // The backups tab is shown first so the field in question is in view with the
                // warning.
                setTab(Tabs.BACKUP);
                showInvalidEntryMessage(this, Intl.intl("Give the folder to keep backups in."));
            }
            return false;
        }
        return true;
    }
}

/*
 * A generic Swing dialog that lists the elements supplied by a manager object on the left, shows
 * an editor for the selected element on the right, and stacks action buttons under the list, with
 * an optional manager-level editor across the top. Selection changes flow from the inner
 * RecordList's JList, through RecordList.valueChanged, to the dialog's valueChanged. That method
 * uses d_edix to track which row the editor currently holds and, when the editor has unapplied
 * changes, commits them, reverts them or refuses the move. The new, rename, library, scenario
 * override and delete actions resolve or discard pending edits first and then refill the list with
 * updateModelView. The manager, editor and data stay null until a subclass calls init.
 */
package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.KeyStroke;
import javax.swing.ListCellRenderer;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.MerlinPrefs;
import merlin.actions.AMerlinOp;
import merlin.actions.Delete;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.NewObject;
import merlin.actions.ScenarioSetupAction;
import merlin.actions.UIHook;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.Scenario;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;

import thunderheadeng.gui.DlgListener;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.IEditor;
import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IEventRecord;
import thunderheadeng.util.Predicates;

/**
 * T is the element type being listed and edited, and MgrT is the manager that supplies those
 * elements. Selection events reach this class through RecordList rather than directly from the
 * JList. As an Observer it is notified by the item editor and repaints the list, so the italic
 * marker for unsaved changes follows the editor's state. As an IEventObserver it reacts to objects
 * of type T being added to the application data.
 */
@SuppressWarnings("serial")
public class ManagerDlg<T extends ICompElement, MgrT extends ManagerDlg.IManager<T>> extends guiDialog implements ListSelectionListener, DlgListener, Observer, ActionListener, IEventObserver {

    /**
     * The source of the list rows: getSorted feeds the list through getModelColl, size bounds the
     * d_edix check in valueChanged, and describe supplies both each cell's text and the name shown
     * in the save prompt.
     */
    public static interface IManager<T> {
        int size();
        String describe(T toDescribe);
        Collection<T> getSorted();
        void filter(final Predicate<T> pred);
    }

    private static final long serialVersionUID = -6801201917913411572L;
    /**
     * Parent frame for the LibraryDlg opened by LibraryAction.
     */
    private final JFrame d_owner;
    /**
     * Top area that holds the manager editor's panel; init empties it and refills it.
     */
    private final guiPanel d_mgrEdPanel ;
    /**
     * Column of action buttons under the list; a glue placed at grid row 100 pushes the buttons,
     * which occupy rows 0 upward, to the top.
     */
    private final guiPanel d_actPanel;
    private final guiPanel d_edPanel;
    /**
     * One renderer instance is created in the constructor and reused by every setModel call.
     */
    private final ListCellRenderer<?> d_ren;
    /**
     * Action property name for key bindings; init also reads KEY1, KEY2 and so on, stopping at the
     * first name that has no value.
     */
    public static final String KEY = "KEY";

    private MgrT d_mgr;
    private RecordList d_recs;
    private IEditor<T> d_editor;
    private IEditor<MgrT> d_mgrEditor;
    private MerlinData d_md;
    /**
     * Index of the row whose object is loaded in the editor, or -1 for none. It can differ from
     * the JList selection while a pending edit is being resolved, which lets valueChanged detect a
     * real move and lets handleCancel return to the old row.
     */
    protected int d_edix;
    /**
     * Selects which event records update(Events) reads, and is passed as the object class to the
     * rename prompt.
     */
    private Class<T> d_clazz;
    /**
     * updateActionEnabled indexes into this array, so every index passed to it must exist here.
     */
    protected Action[] d_actions;
    protected ScenarioSetupAction d_overrideAction;
    /**
     * When true, cells are styled by guiUtil.decorateCellRenderer; otherwise the plain font is
     * restored on each cell.
     */
    private final boolean d_decorateList;

    /**
     * Same as the four-argument constructor with list decoration turned off.
     */
    protected ManagerDlg(JFrame owner, String title, Class<T> clazz) {
        this(owner, title, clazz, false);
    }

    /**
     * Registers with the application's event stream at construction. setVisible(false) removes
     * that registration, and setVisible's assertion requires it, so each instance can be shown
     * only once.
     */
    protected ManagerDlg(JFrame owner, String title, Class<T> clazz, final boolean decorateList) {
        super(owner, title, 11);
        d_clazz = clazz;
        d_decorateList = decorateList;
        MerlinApp.getApp().getData().getEvents().addObserver(this);
        d_owner = owner;
        d_mgr = null;
        d_editor = null;
        d_mgrEditor = null;
        d_md = null;
        d_ren = new ManagedListCellRen();
        d_recs = new RecordList(); // set mgr later when created via setModel
        // The dialog receives RecordList's forwarded events, including the synthetic ones that
        // select() sends even when the index does not change.
        d_recs.addListener(this);
        d_edix = -1;
        // Resolves pending edits, then opens ScenarioSetupDlg for the selected object with the
        // display properties it supports and its current override state in the active scenario. If
        // doModal returns 1, the new state is applied by an op that runs through UIHook. The
        // editor and the list are refreshed in every case that gets past preSave.
        d_overrideAction = new ScenarioSetupAction(e -> {
            if (!preSave()) {
                return;
            }

            // Assumes a selected row; shouldEnableOverride requires one for this action to be
            // enabled.
            int selIx = getList().getSelectedIx();
            T obj = getList().getItem(selIx);
            ScenarioSetupDlg dlg = new ScenarioSetupDlg(this, 0, false);
            List<IDisplayProp<?>> supportedDisplayProps = ScenarioUtil.getSortedAvailableDisplayProps(obj);
            dlg.setAvailObjs(supportedDisplayProps);
            ScenarioUtil.MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(getMerlinData().scenarios.getActive(), Collections.singleton(obj));
            dlg.setObjectSelectionState(state.toDisplay(supportedDisplayProps));
            if (dlg.doModal() == 1) {

                MerlinOp op = new MerlinOpImpl((app, data) -> {
                    // The dialog's selection is read when the op runs, not when the op is built.
                    final ScenarioUtil.MixedOverrideState newOverrides = dlg.getObjectSelectionState().toStorage();
                    final Scenario activeScenario = data.scenarios.getActive();
                    ScenarioUtil.applyScenarioOverrideState(data, activeScenario, Collections.singleton(obj), newOverrides);
                });
                UIHook.run(ManagerDlg.this, "ManagerDlg.ScenarioOverridesAction.actionPerformed", op,
                        0);
            }

            // Reloads the object so the editor shows the stored values, whether or not overrides
            // changed.
            d_editor.init(obj);
            // refresh properties in list
            getList().updateModelView(d_mgr);
        });
        // The dialog handles its own button callbacks, such as okPressed and closePressed.
        addDlgListener(this);

        // Override the behavior if the Esc key is pressed.
        CloseListener closeLis = new CloseListener();
        // Escape and the window close box are both routed to CloseListener instead of the
        // inherited cancel listener. Together with DO_NOTHING_ON_CLOSE, this makes closing go
        // through the same status 16 path as actionPerformed.
        KeyStroke ks = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        this.getRootPane().unregisterKeyboardAction(ks);
        this.getRootPane().registerKeyboardAction(closeLis, ks, JComponent.WHEN_IN_FOCUSED_WINDOW);
        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.removeWindowListener(super.d_cancelListener);
        this.addWindowListener(closeLis);

        // build up content pane
        Container content = getDialogPane();
        content.setLayout(new BorderLayout());
        d_mgrEdPanel = new guiPanel(new GridBagLayout());

        guiPanel panel = new guiPanel(new GridBagLayout());
        d_edPanel = new guiPanel(new GridBagLayout());
        d_actPanel = new guiPanel(new GridBagLayout());

        // actPanel contains a glue to ensure that
        // all buttons (which are added starting at (0,0)
        // go to the top of the panel
        GridBagUtil.add(d_actPanel, Box.createGlue(),
           0, 100, 1, 1,
           0, 0, // pad
           0, 0, // padding
           0, 1.0, 1.0);

        //should expand to fill
        GridBagUtil.add(panel, d_recs,
           0, 0, 1, 1,
           0, 0, // pad
           12, 0, // padding
           GridBagConstraints.BOTH, 1.0, 1.0);

        // Weighty 0 keeps the button column at its natural height, so the list above takes any
        // extra vertical space.
        GridBagUtil.add(panel, d_actPanel,
                        0, 1, 1, 1,
                        0, 0, // pad
                        0, 0, // padding
                        GridBagConstraints.BOTH, 1.0, 0.0);

        // The list and buttons go on the left and the item editor on the right; the second
        // argument turns on continuous layout while the divider is dragged.
        InvisibleSplitPane splitPane = new InvisibleSplitPane(JSplitPane.HORIZONTAL_SPLIT, true, panel, d_edPanel);
        splitPane.setDividerSize(12); // have a gap to drag the divider

        // The manager editor panel sits above the split pane; it stays empty when init receives no
        // manager editor.
        content.add(d_mgrEdPanel, BorderLayout.NORTH);
        content.add(splitPane, BorderLayout.CENTER);

        setResizable(true);
    }

    /**
     * Builds a label generator that is bound to the current list selection. getState checks
     * whether the given properties are overridden for the selected object, using the application's
     * data. applyOverride resolves pending edits, adds the given properties to the active
     * scenario's override set or removes them, writes the result back, reloads the editor and
     * repaints.
     */
    protected ILabelGenerator getMgrOverrideCallback() {
        return new IScenarioLabelGenerator() {
            @Override
            public Collection<? extends ICompElement> getSelection() {
                // Set.of rejects null, so an empty selection is mapped to an empty set instead.
                return d_recs.getSelectedItem() != null ? Set.of(d_recs.getSelectedItem())
                                                        : Collections.emptySet();
            }
            @Override
            public Boolean getState(Collection<Object> allProps) {
                Collection<? extends ICompElement> objs = getSelection();
                return ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), objs, allProps);
            }
            @Override
            public void applyOverride(Collection<? extends IDisplayProp<?>> props, boolean setCustomized) {
                // A null collection means there is nothing to apply, and the user is not asked to
                // save.
                if (props == null) return;
                if (!preSave()) { return; }

                T obj = d_recs.getSelectedItem();
                Collection<? extends ICompElement> sel = getSelection();
                // Reads the current overrides of the selection and edits that set in place, so
                // overrides outside props are kept when the state is written back.
                ScenarioUtil.MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(d_md.scenarios.getActive(), sel);
                if (setCustomized)
                    state.overrides().addAll(props);
                else
                    state.overrides().removeAll(props);
                ScenarioUtil.applyScenarioOverrideState(d_md, d_md.scenarios.getActive(), sel, state);
                d_editor.init(obj);
                ManagerDlg.this.repaint();
            }
        };
    }

    @Override
    public void setVisible(boolean visible) {
        // Showing is allowed only while this dialog is still registered as an observer; the
        // assertion is checked only when assertions are enabled.
        assert !visible || MerlinApp.getApp().getData().getEvents().isObserver(this)
            : String.format("Each %s instance must only be opened once", getClass().getSimpleName());
        super.setVisible(visible);
        // Hiding always unregisters, so a hidden dialog stops reacting to data events.
        if (!visible) {
            MerlinApp.getApp().getData().getEvents().removeObserver(this);
        }
    }

    public MerlinData getMerlinData() {
        return d_md;
    }

    /**
     * Gives the same status and button code as CloseListener.close, so any ActionEvent sent here
     * acts as a close request.
     */
    public void actionPerformed(ActionEvent evt) {
        super.d_status = 16;
        fireButtonPressed(16);
    }

    public RecordList getList() {
        return d_recs;
    }

    /**
     * Subclasses can override. Used in Close button handling and when
     * editing may be completed by selecting another object.
     */
    protected boolean validateEditor(IEditor<T> editor, boolean showWarn, boolean allowModify) {
        // The editor panel validates itself; showWarn and allowModify are passed through
        // unchanged.
        return editor.getEditorPanel().validateData(showWarn, allowModify);
    }

    /**
     * Resolves unapplied changes in the editor before another action runs:
     * the user is asked whether to save, and the changes are then either
     * committed or reverted.
     *
     * @return false if validation fails or the user cancels
     */
    protected final boolean preSave() {
        // With no unapplied edits there is nothing to resolve, so the method returns true without
        // prompting. Unlike valueChanged, it always prompts and ignores the
        // LIST_EDITORS_PROMPT_TO_SAVE preference.
        if (d_editor.isModified()) {
            // The prompt names the object at d_edix; choosing Cancel or closing the prompt is
            // neither YES nor NO, so it falls through to the final else.
            int opt = showConfirm();
            if (opt == JOptionPane.NO_OPTION) {
                // revert changes
                d_editor.init(getList().getItem(d_edix));
            } else if (opt == JOptionPane.YES_OPTION) {
                if (!handleYes()) {
                    // failed validation; don't move from current selection
                    return false;
                }
            } else {
                // cancelled save setup
                return false;
            }
        }
        return true;
    }

    /**
     * This method performs one of two functions: A) complete editing on the current
     * object *before* moving to another via validation & commit to object data, or
     * B) gather the new object's data for editing in the editor form. It behaves
     * slightly differently when user has been prompted to take action.
     *
     * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
     */
    synchronized public void valueChanged(ListSelectionEvent e) {
        // Intermediate events from a drag are skipped; only the final selection is processed.
        if (e.getValueIsAdjusting()) {
            return;
        }
        try {
            int ix = getList().getSelectedIx();
            // Example: handleCancel calls select(d_edix), and the JList event plus the synthetic
            // event both arrive with ix equal to d_edix, so they stop here instead of prompting
            // again.
            if (d_edix == ix) {
                // selection unchanged, nothing to do
                return;
            }
            // The size bound rejects an index left over after the manager shrank.
            if (d_edix > -1 && d_edix < d_mgr.size() && d_editor.isModified()) {
                // The preference decides whether to ask the user or to save silently.
                if (MerlinPrefs.getBoolean(MerlinPrefs.LIST_EDITORS_PROMPT_TO_SAVE)) {
                    int opt = showConfirm();
                    if (opt == JOptionPane.YES_OPTION) {
                        // complete editing of current object
                        boolean isValid = handleYes();
                        if (!isValid) {
                            // handleYes has already reselected the old row; handleCancel makes
                            // sure the list ends on d_edix.
                            handleCancel();
                            return;
                        }
                    } else if (opt != JOptionPane.NO_OPTION) {
                        // cancel selected (or exit, which should not be allowed)
                        handleCancel();
                        return;
                    }
                    // reset the editor form for the new object
                    handleNo(ix);
                } else {
                    // save without asking
                    if (!handleYes()) {
                        // validation failed; keep the current selection
                        handleCancel();
                        return;
                    }
                    handleNo(ix); // load the new object into the form
                }
                d_edix = ix;
            } else if (ix > -1) {
                // process new selection, either first time or prompt was resolved
                d_edix = ix;
                handleNo(ix);
            } else {
                // A negative index means nothing is selected, so the editor is cleared.
                d_edix = ix;
                d_editor.init(null);
            }
        } finally {
            // Runs on every path, including early returns, so subclasses can update the enabled
            // state of their actions to match the selection.
            updateActions();
        }
    }

    /**
     * Validates with warnings shown and modification allowed. On failure it reselects the edited
     * row and returns false. On success it commits into the object at d_edix and leaves it to the
     * caller to decide which object the editor loads next.
     */
    protected boolean handleYes() {
        T edObj = getList().getItem(d_edix);
        if (!validateEditor(d_editor, true, true)) {
            // validation failed; reselect the object being edited
            d_recs.select(d_edix);
            return false;
        } else {
            commit(edObj);
        }
        return true;
    }

    /**
     * Loads the object at the given index into the editor, or clears the
     * editor for a negative index.
     */
    protected void handleNo(int ix) {
        // Updates d_edix before loading, so the renderer's italic check and later prompts refer to
        // the newly loaded row.
        d_edix = ix;
        T edItem;
        if (d_edix > -1) {
            edItem = getList().getItem(d_edix);
        } else {
            edItem = null;
        }
        d_editor.init(edItem);
    }

    /**
     * The reselect fires events with an unchanged index, which valueChanged ignores.
     */
    protected void handleCancel() {
        // reselect the value currently in the editor, aborting new selection
        d_recs.select(d_edix);
    }

    /**
     * Returns the JOptionPane result. Closing the prompt returns neither YES_OPTION nor NO_OPTION,
     * so every caller treats it like Cancel.
     */
    public int showConfirm() {
        T edObj = getList().getItem(d_edix);
        String msg = Intl.intl("Save changes to: ") + d_mgr.describe(edObj) + Intl.intl("?");
        return JOptionPane.showConfirmDialog(this, msg);
    }

    /**
     * OK applies changes the same way Apply does; this method does not hide the dialog.
     */
    public void okPressed() {
        applyPressed();
    }

    public void resetPressed() {
        // empty
    }

    public void helpPressed() {
        // empty
    }

    public void cancelPressed() {
        // empty
    }

    /**
     * YES commits and then reloads the same object; NO discards the edits by reloading the object.
     * Either choice hides the dialog, which also unregisters it from data events. Cancel, or a
     * failed validation, keeps the dialog open on the current row.
     */
    public void closePressed() {
        if (d_editor.isModified()) {
            int opt = showConfirm();
            if (opt == JOptionPane.YES_OPTION) {
                if (handleYes()) {
                    handleNo(d_edix);
                    setVisible(false);
                } else {
                    // validation failed; keep the current selection
                    handleCancel();
                }
            } else if (opt == JOptionPane.NO_OPTION) {
                handleNo(d_edix);
                setVisible(false);
            } else {
                // cancelled save setup
                handleCancel();
            }
        } else {
            setVisible(false);
        }
    }

    /**
     * Places the editor commit between pauseUpdates and resumeUpdates on the data.
     */
    private void commit(T edObj) {
        d_md.pauseUpdates();
        d_editor.commit(edObj);
        d_md.resumeUpdates();

    }

    /**
     * Commits item editor changes into the selected row, then manager editor changes into the
     * manager, inside one pause/resume pair. The list is repainted after the item commit so the
     * row shows its new description and drops the italic marker.
     */
    public void applyPressed() {
        d_md.pauseUpdates();

        // store changes made in editors
        if (d_editor.isModified()) {
            int ix = getList().getSelectedIx();
            T edObj = getList().getItem(ix);
            d_editor.commit(edObj);
            getList().repaint();
        }

        if (d_mgrEditor != null && d_mgrEditor.isModified()) {
            d_mgrEditor.commit(d_mgr);
        }
        d_md.resumeUpdates();
    }

    @Override
    public boolean validateData(boolean showWarn, boolean allowModify) {
        return validateEditor(d_editor, showWarn, allowModify) &&
               (d_mgrEditor == null || d_mgrEditor.getEditorPanel().validateData(showWarn, allowModify));
    }

    /**
     * Variant without a manager editor, so the top panel stays empty.
     */
    protected void init(MerlinData md, MgrT mgr, IEditor<T> ed, Action[] actions) {
        init(md, mgr, ed, null, actions);
    }

    /**
     * Must run before the dialog is used, because it sets the data, manager and editors. Example
     * for a manager with three items: setModel fills the list, then d_edix is reset to -1 and
     * select(0) sends a synthetic event with index 0. valueChanged sees 0 differ from -1 and loads
     * item 0 into the editor, even if the JList already had row 0 selected.
     */
    protected void init(MerlinData md, MgrT mgr, IEditor<T> ed, IEditor<MgrT> mgrEditor, Action[] actions) {
        d_md = md;
        // Stops notifications from the old editor so that it no longer repaints this list.
        if (d_editor != null) {
            d_editor.removeObserver(this);
        }
        d_mgr = mgr;
        d_editor = ed;
        d_mgrEditor = mgrEditor;
        d_recs.setModel(mgr, d_ren);

        if (d_mgrEditor != null) {d_mgrEditor.init(d_mgr);}

        d_edix = -1;
        if (d_mgr.size() > 0) {
            d_recs.select(0);
        }

        // Buttons are rebuilt from scratch, so calling init again replaces the earlier actions.
        d_actPanel.removeAll();
        // Buttons are stacked top to bottom in the order of the actions
        for (int i=0; i<actions.length; i++) {
            // Bind every key stroke the action stores under KEY, KEY1, KEY2, ...
            for (int ix=0;;) {
                // Example for DeleteAction: ix 0 reads "KEY" (Delete), ix 1 reads "KEY1"
                // (Backspace), and ix 2 reads "KEY2", which has no value, so the loop stops.
                String key = ix == 0 ? KEY : KEY + ix;
                ++ix;
                KeyStroke k = (KeyStroke)actions[i].getValue(key);
                if (k == null) {
                    break;
                }
                d_recs.d_list.getActionMap().put("released", actions[i]);
                d_recs.d_list.getInputMap().put(k, "released");
            }

            JButton actBtn = new JButton(actions[i]);
            // Puts a 6-pixel gap under each button except the last one.
            int bottom = i == actions.length-1 ? 0 : 6;

            GridBagUtil.add(d_actPanel, actBtn,
                      0, i, 1, 1,
                      0, 0, // pad
                      bottom, 0, // padding
                      GridBagConstraints.HORIZONTAL, 1.0, 0.0);
        }

        // remove Editors if any exist
        d_mgrEdPanel.removeAll();
        if (d_mgrEditor != null) {
            GridBagUtil.add(d_mgrEdPanel, d_mgrEditor.getEditorPanel(),
                            0, 0, 1, 1,
                            0, 0, // pad
                            12, 0, // bottom
                            GridBagConstraints.BOTH, 1.0, 1.0,
                            GridBagConstraints.NORTHWEST);
        }

        d_edPanel.removeAll();
        GridBagUtil.add(d_edPanel, d_editor.getEditorPanel(),
                        0, 0, 1, 1,
                        0, 0, // pad
                        0, 0, // bottom
                        GridBagConstraints.BOTH, 1.0, 1.0,
                        GridBagConstraints.NORTHWEST);
        // From now on, every change notification from the editor repaints the list through
        // update(Observable, Object).
        d_editor.addObserver(this);

        // Resizes the dialog to fit the newly inserted panels and buttons.
        pack();
    }

    /**
     * Repaints so the renderer checks the editor's modified flag again.
     */
    public void update(Observable o, Object arg) {
        d_recs.repaint();
    }

    /**
     * Renders each element using the manager's description instead of toString.
     */
    private class ManagedListCellRen extends DefaultListCellRenderer {
        private static final long serialVersionUID = -414623608016210827L;
        private final Font d_plain;

        ManagedListCellRen() {
            // Keeps the default font, because the component is reused for every cell and an italic
            // font from one cell would otherwise carry over to the next.
            d_plain = getFont();
        }

        @Override
        @SuppressWarnings("unchecked")
        public Component getListCellRendererComponent(JList<?> list, Object value,
            int index, boolean isSelected, boolean cellHasFocus) {
            Component c = super.getListCellRendererComponent(list, d_mgr.describe((T)value), index, isSelected, cellHasFocus);

            if (d_decorateList) {
                guiUtil.decorateCellRenderer(d_md, () -> ManagerDlg.this.repaint(), value,
                                             this,
                                             isSelected, cellHasFocus,
                                             true, false);
            } else {
                // restore the plain font
                c.setFont(d_plain);
            }

            // Marks the row loaded in the editor with italics while it has unapplied changes.
            if (index == d_edix &&
                d_editor.isModified()) {
                c.setFont(c.getFont().deriveFont(Font.ITALIC));
            }
            return c;
        }
    }

    /**
     * Resolves pending edits and opens LibraryDlg; the list is refreshed both by the dialog's
     * callback and again after the modal dialog returns.
     */
    protected class LibraryAction extends guiAction {
        private static final long serialVersionUID = -5364133990644521647L;

        public LibraryAction() {
            super(Intl.intl("Add From Library") + "...");
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // handle unapplied changes in the editor
            if (!preSave()) {
                return;
            }

            LibraryDlg dlg = new LibraryDlg(d_owner, getMerlinData(), () -> {
                getList().updateModelView(d_mgr);
            });
            dlg.doModal();
            getList().updateModelView(d_mgr);
        }
    }

    /**
     * Wraps the caller's listener so pending edits are resolved before it runs.
     */
    public Action newAction(ActionListener listener) {
        return new NewAction(listener);
    }

    public class NewAction extends AbstractAction {
        private static final long serialVersionUID = -3567948025907869533L;
        private final ActionListener d_listener;

        public NewAction(ActionListener listener) {
            super(Intl.intl("New..."));
            d_listener = listener;
        }
        /**
         * If the user cancels or validation fails, the wrapped listener is not called.
         */
        public void actionPerformed(ActionEvent e) {
            // handle unapplied changes in the editor
            if (!preSave()) {
                return;
            }

            d_listener.actionPerformed(e);
        }
    }

    /**
     * Renames the selected object. The current value of d_propName is offered as the suggested
     * name, and a null or unchanged result aborts. The rename runs under the data's write lock,
     * which try-with-resources releases before the editor and the list are refreshed.
     */
    public class RenameAction extends AbstractAction {
        private static final long serialVersionUID = 6934870752462657989L;
        private Object d_propName;
        private String d_newMsg;
        /**
         * Maps the data to the composite that is passed to the name prompt.
         */
        private Function<MerlinData, Composite<? super T>> d_getRoot;

        public RenameAction(Object propName, String newMsg, Function<MerlinData, Composite<? super T>> getRoot) {
            super(Intl.intl("Rename..."));
            d_propName = propName;
            d_newMsg = newMsg;
            d_getRoot = getRoot;
        }
        @SuppressWarnings({ "unchecked", "cast" })
        public void actionPerformed(ActionEvent e) {
            if (!preSave()) {
                return;
            }

            int selIx = getList().getSelectedIx();
            T obj = getList().getItem(selIx);
            MerlinData md = getMerlinData();
            // Assumes the naming property holds a String.
            String suggName = (String)obj.getProperty(d_propName);
            String objName = NewObject.promptForName(MerlinApp.getApp().getActiveFrame(), md,
                    suggName,
                    d_getRoot.apply(md),
                    d_clazz,
                    Predicates.alwaysTrue(),
                    d_newMsg, d_propName);
            if (objName == null || objName.equals(suggName)) {
                // cancelled or no change
                return;
            }
            try (MerlinData.WriteLock lock = md.lockWrite()) {
                merlin.actions.RenameAction.rename(md, ManagerDlg.this, Arrays.asList(new ICompElement[]{obj}), objName);
            }
            d_editor.init(obj);
            getList().updateModelView(d_mgr);
        }
    }

    public class DeleteAction extends guiAction {
        private static final long serialVersionUID = 719780049719631796L;

        public DeleteAction() {
            super(Intl.intl("Delete..."));
            // covers PC & MAC
            putValue(KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0, true));
            putValue(KEY+1, KeyStroke.getKeyStroke(KeyEvent.VK_BACK_SPACE, 0, true));
        }

        /**
         * Does not call preSave; if the object is actually removed, its pending edits are
         * discarded inside the UI callback. The deletion runs as an op through UIHook, and the
         * list follow-up is scheduled with md.ui.
         */
        public void actionPerformed(ActionEvent evt) {
            int ix = getList().getSelectedIx();
            T sm = getList().getItem(ix);
            AMerlinOp op = new AMerlinOp() {
                   @Override
                   public void run(MerlinApp app, MerlinData md) {
                       Delete.uiDelete(MerlinApp.getApp(), getMerlinData(), Arrays.asList(new ICompElement[]{sm}), true);
                       md.ui(() -> {
                           if (d_md.hierarchy.getParent(sm) != null) {
                               // the object still has a parent, so it was not removed
                               return;
                           }
                           // discard unapplied changes of the deleted object, before the refill
                           // selects another row and would offer them to it
                           d_editor.getEditorPanel().setModified(false);
                           getList().updateModelView(d_mgr);
                           int newIx;
                           // Moves the selection to the previous row. Examples: deleting row 3
                           // selects row 2; deleting row 0 with items left selects row 0; deleting
                           // the only item gives -1.
                           if (ix-1 < 0 && d_mgr.size() > 0) {
                               newIx = 0;
                           } else {
                               newIx = ix-1;
                           }
                           getList().select(newIx);
                           // When row 0 was deleted, updateModelView has already selected index 0,
                           // which equals d_edix. valueChanged ignores that event, so the editor
                           // would still show the deleted object; it is reloaded explicitly here.
                           if (newIx == ix && getList().getNumItems() > 0) {
                               d_editor.init(getList().getItem(newIx));
                           }
                       });
                   }
               };
               UIHook.run(ManagerDlg.this, "ManagerDlg.DeleteAction.actionPerformed", op,
                           0);
        }
    }

    /**
     * Scroll-wrapped single-selection JList that forwards selection events to its own listeners.
     * Programmatic selects notify them even when the index is unchanged, and refills suppress
     * notification.
     */
    public class RecordList extends guiPanel implements ListSelectionListener {
        private static final long serialVersionUID = -1017895551275946059L;
        private final JList<Object> d_list = new JList<>();
        private final JScrollPane d_jsp;
        private final List<ListSelectionListener> d_listeners;

        public RecordList() {
            d_list.addListSelectionListener(this);
            d_list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            d_jsp = new JScrollPane(d_list);
            d_jsp.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
            d_jsp.setPreferredSize(new Dimension(120, 180));

            setLayout(new BorderLayout());
            add(d_jsp, BorderLayout.CENTER);
            d_suppressNotify = false;
            d_listeners = new ArrayList<>();
        }

        public int getSelectedIx() {
            return d_list.getSelectedIndex();
        }

        @SuppressWarnings("unchecked")
        public T getItem(int ix) {
            return (T)d_list.getModel().getElementAt(ix);
        }

        /**
         * Returns null when nothing is selected or the index is past the end of the model.
         */
        public T getSelectedItem() {
            int i = getSelectedIx();
            if (i >= 0 && i < d_list.getModel().getSize())
                return getItem(i);
            else
                return null;
        }

        public void select(int ix) {
            d_list.setSelectedIndex(ix);
            valueChanged(); // inform listeners that the list selection may have
                            // changed even though the selected list is the same
        }

        /**
         * The true argument scrolls the list so the selected object is visible.
         */
        public void select(T obj) {
            d_list.setSelectedValue(obj, true);
            valueChanged();
        }

        @SuppressWarnings("unchecked")
        public void setModel(MgrT mgr, ListCellRenderer<?> ren) {
            d_list.setCellRenderer((ListCellRenderer<? super Object>) ren);
            d_list.setModel(new DefaultListModel<>());
            updateModelView(mgr);
        }

        /**
         * Refills the list from the manager, keeping the scroll position. The
         * previous selection is kept if that object is still listed, otherwise
         * the first entry is selected.
         */
        public void updateModelView(MgrT mgr) {
            // Records the selected object and the scroll position before clearing. If the same
            // object is selected again at the same index, the dialog sees an unchanged index and
            // keeps its editor as it is.
            @SuppressWarnings("unchecked")
            DefaultListModel<Object> model = (DefaultListModel<Object>)d_list.getModel();
            Object selected = d_list.getSelectedValue();
            int scrIx = d_jsp.getVerticalScrollBar().getValue();
            // Without this, clear() would report an empty selection and the dialog would clear or
            // prompt in the middle of the refill.
            d_suppressNotify = true; // avoid listener while changing the selection
            model.clear();
            for (T obj : ManagerDlg.this.getModelColl(mgr)) {
                model.addElement(obj);
            }
            d_suppressNotify = false;
            // Limits the old scroll position to the new maximum in case the list got shorter.
            int newScrIx = Math.min(scrIx, d_jsp.getVerticalScrollBar().getMaximum());
            d_jsp.getVerticalScrollBar().setValue(newScrIx);
            // Restoring the selection happens after suppression ends, so listeners do see a
            // changed selection.
            if (model.contains(selected)) {
                d_list.setSelectedValue(selected, false);
            } else {
                d_list.setSelectedIndex(0);
            }
        }

        public void addListener(ListSelectionListener listener) {
            d_listeners.add(listener);
        }

        public void removeListener(Object obj) {
            d_listeners.remove(obj);
        }

        private boolean d_suppressNotify;
        /**
         * Builds a non-adjusting event for the current index, so the dialog processes it at once.
         */
        private void valueChanged() {
            int newIx = d_list.getSelectedIndex();
            ListSelectionEvent evt = new ListSelectionEvent(this, newIx, newIx, false);
            valueChanged(evt);
        }

        /**
         * Receives both the JList's events and the synthetic ones, and passes each to every
         * registered listener unless a refill is in progress.
         */
        public void valueChanged(ListSelectionEvent e) {
            if (d_suppressNotify) return;
            for (Object obj: d_listeners) {
                ((ListSelectionListener)obj).valueChanged(e);
            }
        }

        public int getNumItems() {
            return d_list.getModel().getSize();
        }
    }

    /**
     * Subclasses can override this to change which manager elements are listed; the default is the
     * manager's sorted order.
     */
    protected Collection<? extends T> getModelColl(MgrT manager) {
        return manager.getSorted();
    }

    @Override
    public void update(Events events) {
        // Only events for this dialog's element class are considered.
        IEventRecord<T> pevents = events.getEvents(d_clazz);
        Set<T> addedObjs = pevents.getAddedObjs();
        if (!addedObjs.isEmpty()) {
            // show and select the added object
            getList().updateModelView(d_mgr);
            // When several objects were added, the one selected is the first in the set's
            // iteration order. Selecting it can trigger the usual save handling for the previous
            // row.
            getList().select(addedObjs.iterator().next());
            // Clears the modified flag after the new object has been loaded, so it does not start
            // out marked as unsaved.
            d_editor.getEditorPanel().setModified(false);
        }
    }

    public void updateActions() {
        // subclasses with actions can override
    }

    protected void updateActionEnabled(int actionIx, boolean isAvailable) {
        // The index refers to a position in d_actions.
        d_actions[actionIx].setEnabled(isAvailable);
    }

    protected boolean shouldEnableNew() {
        return d_mgr != null;
    }

    protected boolean shouldEnableDelete() {
        // Delete.testShouldEnable is given the data and whether a row is selected.
        return d_mgr != null &&
               Delete.testShouldEnable(d_md, getList().getSelectedIx() > -1);
    }

    protected boolean shouldEnableRename() {
        return d_mgr != null &&
          getList().getSelectedIx() > -1 &&
          merlin.actions.RenameAction.getIsRenameableFilter(d_md).test(getList().getSelectedItem());
    }

    protected boolean shouldEnableImport() {
        return d_mgr != null;
    }

    /**
     * Overrides apply only to a non-default active scenario; the null check on the data comes
     * before the scenario is read.
     */
    protected boolean shouldEnableOverride() {
        return d_mgr != null &&
               getList().getSelectedIx() > -1 &&
               getMerlinData() != null &&
               !getMerlinData().scenarios.getActive().isDefault();
    }

    /**
     * Used for both the Escape key binding and the window close box, so each reports status 16 in
     * the same way.
     */
    private class CloseListener extends WindowAdapter implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            close();
        }

        public void windowClosing(WindowEvent e) {
            close();
        }

        private void close() {
            ManagerDlg.this.d_status = 16;
            ManagerDlg.this.fireButtonPressed(16);
        }
    }
}

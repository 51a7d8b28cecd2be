package merlin.mv.gui;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Semaphore;
import java.util.function.BiConsumer;
import java.util.function.Function;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.CompElementActions.DefProp;
import merlin.actions.CompElementActions.IObjectProp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.RenameAction;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.property.IDisplayProp;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.scenario.ScenarioUtil.MixedOverrideState;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.StrTagsField;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.IScenarioLabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.util.MerlinProps;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.SemaphoreLock;
import thunderheadeng.util.stat.IUrn;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
    /**
     * Specialization of APropConnection for use with a CompElement property.
     */
    public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
        private Object d_prop;

        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public ASinglePropConnection(Object prop, T control) {
            this(prop, control, true);
        }

        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public ASinglePropConnection(Object prop, T control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_prop = prop;
        }

        /**
         * Apply the current value of this control to the bound property
         * 
         * @param prop the property to apply the current value of the control to
         * @param objs the objects to bind to
         * @param control the control to read the value from
         */
        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T control);

        /**
         * Initialize this control with the current value of the property
         */
        protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T control);

        /**
         * Writes the value with model updates paused so observers see one change rather than one
         * per object. The modified flag is cleared only after the write, so a failed setProp
         * leaves the control marked dirty.
         */
        @Override protected void forceCommit() {
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }

        @Override protected void initFromProp() {
            // Runs the refresh under the connection's lock so the change events fired by the
            // control while it is being filled are not taken as user edits and committed back.
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }
    }

    /**
     * Connection between a property of a CompElement and a formatted value field.
     * 
     */
    public static class ValueFieldPropConn<T> extends ASinglePropConnection<guiFormattedFld<T>> {
        private final Class<T> d_type;

        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public ValueFieldPropConn(IObjectProp<ICompElement, T> prop, guiFormattedFld<T> control,
                Class<T> type) {
            super(prop, control, false);
            d_type = type;
            // A mixed selection has no single value, so the field must accept null to show it as
            // blank.
            control.setNullAllowed(true);
            control.addValueChangeListener((e) -> onControlChanged());
        }

        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                guiFormattedFld<T> comp) {
            // The property getter is given the whole selection; for non-uniform values it returns
            // something that is not of type T, and initFromVal turns that into an empty field.
            Object val = ((IObjectProp<ICompElement, T>) prop).get(MerlinApp.getApp().getData(),
                    objs);
            initFromVal(val, comp);
        }

        public void initFromVal(Object val, guiFormattedFld<T> comp) {
            // isInstance also rejects null, so both a missing value and a mixed value clear the
            // field rather than throwing on the cast.
            if (d_type.isInstance(val))
                comp.setValue(d_type.cast(val));
            else
                comp.setValue(null);
            comp.setModified(false);
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                guiFormattedFld<T> comp) {
            // An empty field passes validation with a null value and is then ignored, so clearing
            // a mixed field never writes null to the objects. Invalid input restores the last
            // accepted value.
            if (comp.validateData(false, true)) {
                if (comp.getValue() != null) {
                    apply((IObjectProp<ICompElement, T>) prop, objs, comp.getValue());
                    // Reads the stored value back so the field shows what the property actually
                    // kept, which may differ from what was typed.
                    initFromProp(prop, objs, comp);
                }
            } else // keep previous value
                comp.setValue(comp.getValue());
            comp.selectAll(); // reselect when done if we didn't lose focus
        }
        
        protected void apply(IObjectProp<ICompElement, T> prop, Collection<? extends ICompElement> objs,
                T val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }
    }

    /**
     * Connection between a named object property of a CompElement and a button that
     * selects that object.
     * 
     */
    public static class SelectNamedPropConnection extends ASinglePropConnection<HTMLBtn> {
        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public SelectNamedPropConnection(Object prop, HTMLBtn control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                HTMLBtn comp) {
            // button can only set the selection
        }

        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                HTMLBtn comp) {
            // Composite.getProperty yields a single INamed only when the selection agrees on one;
            // otherwise the button stays hidden and empty.
            Object val = Composite.getProperty(prop, objs);
            comp.setText("");
            comp.setVisible(false);
            if (val instanceof INamed) {
                INamed named = (INamed) val;
                comp.setText(named.getName());
                comp.setVisible(true);
                // A new listener is added on every refresh and none is removed, so listeners
                // accumulate on the button across selection changes.
                comp.addActionListener(new SelectNamedAction(named));
            }
        }

        private static class SelectNamedAction extends AMerlinOp implements ActionListener {
            /**
             * This field is static, so every SelectNamedAction shares the object passed to the
             * most recently built instance.
             */
            private static INamed d_named;

            public SelectNamedAction(INamed named) {
                d_named = named;
            }

            @Override public void actionPerformed(ActionEvent e) {
                UIHook.run(UIHook.getComponent(e), "SelectNamedAction", this, 0);
            }

            @Override public void run(MerlinApp app, MerlinData md) {
                // Selection change and its undo entry are made under the write lock, with the old
                // selection recorded before it is replaced so undo restores it.
                try (MerlinData.WriteLock lock = md.lockWrite()) {
                    Undo.begin(Intl.intl("Select Object"));
                    Undo.insertUndoEntry_restoreSelection(md);
                    md.selection.set(d_named);
                    Undo.end(md);
                }
            }
        }
    }

    /**
     * Connection between a property of a CompElement and a text input field.
     * 
     */
    public static class TextPropConnection extends ASinglePropConnection<guiTextField> {
        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public TextPropConnection(Object prop, guiTextField control) {
            super(prop, control);
            control.addFocusListener(this);
            control.addKeyListener(this);
        }

        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                guiTextField comp) {
            Object val = Composite.getProperty(prop, objs);
            // Only a uniform String value is shown; a mixed or missing value leaves the field
            // empty.
            if (val instanceof String) {
                String s = (String) val;
                comp.setValue(s);
                comp.setCaretPosition(0);
            } else {
                comp.setText("");
            }
            // setValue and setText mark the field as modified, so the flag is cleared last or the
            // refresh would be committed as an edit.
            comp.setModified(false); // set by setText()
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                guiTextField comp) {
            // An empty field is never committed, so a blank name or text cannot be written; the
            // field must also be modified and valid.
            if (!comp.getText().isEmpty() && comp.isModified() && comp.validateData(false, true)) {
                MerlinData md = MerlinApp.getApp().getData();
                assert md != null;
                setProp(prop, objs, comp.getValue());
                comp.setModified(false);
            }
            comp.selectAll(); // reselect when done if we didn't lose focus
        }

        /**
         * Set the property value to newText
         * 
         * @param newText the new property value
         */
        public void setProp(Object prop, Collection<? extends ICompElement> objs, Object newText) {
            MerlinData md = MerlinApp.getApp().getData();
            Undo.begin(Intl.intl("Set Property"));
            // The old property values are captured before they are overwritten so a single undo
            // step restores every object in the selection.
            Undo.insertUndoEntry_propRestore(md, objs, prop);
            Composite.setProperty(prop, newText, objs);
            Undo.end(md);
        }

    }

    /**
     * Connection between a NameProp of a MerlinObj and a text input field.
     * 
     */
    public static class NamePropConnection extends TextPropConnection {
        /**
         * Create a new connection to the given name property of the CompElements in the
         * current selection.
         * 
         * @param control the control field to edit the property.
         * @param namePropKey the name property to be read/written by this connection.
         */
        public NamePropConnection(guiTextField control, Object namePropKey) {
            super(namePropKey, control);
        }

        /**
         * Create a new connection to the name of the CompElements in the current
         * selection.
         * 
         * @param control the control field to edit the property.
         */
        public NamePropConnection(guiTextField control) {
            super(NamedMerlinObj.NAME, control);
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                Object newText) {
            // Renaming goes through RenameAction rather than a plain property write. When not
            // every object took the new name, the field is reloaded so it shows the names actually
            // kept.
            boolean updatedAll = RenameAction.rename(MerlinApp.getApp().getData(), null, objs,
                    (String) newText);
            if (!updatedAll)
                initFromProp(prop, objs, getControl());
        }
    }

    /**
     * Tag connection class supports updating tag values in the UI
     * 
     */
    private static class TagsPropConnection extends ASinglePropConnection<StrTagsField> {
        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        @SuppressWarnings("synthetic-access")
        public TagsPropConnection(Object prop, StrTagsField control) {
            // The raw key is wrapped in a DefProp because setProp and initFromProp cast it to
            // IObjectProp.
            super(new DefProp<>(prop), control);
            KeyStroke enter = KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0);
            // Enter is taken out of the tag field's input map, and commits come only from the
            // field's own commit event.
            control.getInputMap().remove(enter);
            control.addValueCommitListener((evt) -> super.onControlChanged());
        }

        @SuppressWarnings("unchecked")
        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                StrTagsField comp) {
            Set<String> tagStrings = (Set<String>) comp.getValue();
            Undo.begin(Intl.intl("Set Tags"));
            MerlinData md = MerlinApp.getApp().getData();

            // Tag strings are mapped to Tag objects, creating any that do not exist yet, inside
            // the same undo transaction as the property change.
            Set<Tag> tagsToAssign = TagsUtil.getOrCreateTags(tagStrings, md);
            IObjectProp<ICompElement, Set<Tag>> typedProp = (IObjectProp<ICompElement, Set<Tag>>) prop;
            typedProp.set(md, objs, tagsToAssign);
            Undo.end(md);
        }

        @SuppressWarnings("unchecked")
        @Override public void initFromProp(Object prop, Collection<? extends ICompElement> objs,
                StrTagsField comp) {
            Object val = ((IObjectProp<ICompElement, Set<Tag>>) prop).get(MerlinApp.getApp().getData(),
                    objs);
            // A value that is not a Set, such as a mixed selection, clears the field.
            if (val instanceof Set<?>) {
                Set<Tag> tagSet = (Set<Tag>) val;
                comp.setTypedValue(TagsUtil.tagsAsStrings(tagSet));
            } else
                comp.setValue(null);
            comp.setModified(false);
        }
    }

    /**
     * Connect prop value to a dist editor
     */
    public static class DistributionConn<T> extends ASinglePropConnection<AValEditor<IUrn<T>>> {
        private final String setPropMsg;

        public DistributionConn(Object prop, AValEditor<IUrn<T>> comp, String setPropMsg) {
            super(prop, comp);
            this.setPropMsg = setPropMsg;
            comp.addValueListener((e) -> onControlChanged());
        }

        @SuppressWarnings("unchecked")
        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                AValEditor<IUrn<T>> comp) {
            IUrn<?> dist = comp.getValue();
            setPropRecursive(setPropMsg, (IObjectProp<ICompElement, IUrn<?>>) prop, objs, dist);

        }

        @SuppressWarnings("unchecked")
        @Override public void initFromProp(Object prop,
                Collection<? extends ICompElement> objs, AValEditor<IUrn<T>> comp) {
            Object val = ((IObjectProp<ICompElement, IUrn<T>>) prop).get(MerlinApp.getApp().getData(),
                    objs);
            if (val instanceof IUrn<?>)
                comp.setValue((IUrn<T>) val);
            else
                comp.setValue(null);
            comp.setModified(false);
        }
    }

    /**
     * Boolean single property connection. This connection updates the bound property when
     * the checkbox changes state... it does not use focus or keyboard connections.
     * 
     */
    public static class BoolPropConnection extends ASinglePropConnection<guiMultiStateCheckBox> {
        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public BoolPropConnection(IObjectProp<ICompElement, Boolean> prop,
                guiMultiStateCheckBox control) {
            this(prop, control, false);
        }

        /**
         * Create a new connection to the given property of the CompElements in the
         * current selection.
         * 
         * @param prop the CompElement property to be read/written by this connection.
         * @param control the control field to edit the property.
         */
        public BoolPropConnection(IObjectProp<ICompElement, Boolean> prop,
                guiMultiStateCheckBox control, boolean delayResponse) {
            super(prop, control);
            // With delayResponse the commit runs on a later event-loop pass, after the checkbox
            // has finished its own state change.
            if (delayResponse)
                control.addItemListener((e) -> SwingUtilities.invokeLater(() -> onControlChanged()));
            else
                control.addItemListener(this);
        }

        @Override public void setProp(Object prop, Collection<? extends ICompElement> objs,
                guiMultiStateCheckBox comp) {
            // state 2 is the mixed state set for non-uniform values
            if (comp.getState() != 2) {
                Boolean newval = comp.isSelected() ? Boolean.TRUE : Boolean.FALSE;
                apply((IObjectProp<ICompElement, Boolean>) prop, objs, newval);
            }
        }
        
        /**
         * Apply a possibly transformed value to the property.
         * 
         * @param prop
         * @param objs
         * @param val the value to apply... defaults to result of the check box
         */
        public void apply(IObjectProp<ICompElement, Boolean> prop,
                Collection<? extends ICompElement> objs, Boolean val) {
            setPropRecursive(Intl.intl("Set Property"), prop, objs, val);
        }

        @Override public void initFromProp(Object prop,
                Collection<? extends ICompElement> objs, guiMultiStateCheckBox comp) {
            Object val = ((IObjectProp<ICompElement, Boolean>) prop).get(MerlinApp.getApp().getData(),
                    objs);
            // A uniform Boolean puts the box in two-state mode.
            if (val instanceof Boolean) {
                comp.setMode(0);
                Boolean b = (Boolean) val;
                if (b)
                    comp.setSelected(true);
                else
                    comp.setSelected(false);
            } else {
                // For a mixed or missing value the box switches to multi-state mode and shows the
                // mixed state 2.
                comp.setMode(1);
                comp.setState(2);
                // Listeners are told of the change by hand with a synthetic DESELECTED event whose
                // id is 2000; setModified is cleared afterwards so this does not count as an edit.
                ItemEvent evt = new ItemEvent(comp.getModel(), 2000,
                        comp.getModel(), ItemEvent.DESELECTED);
                for (ItemListener il : comp.getItemListeners())
                    il.itemStateChanged(evt);
            }
            comp.setModified(false);
        }
    }

    /**
     * Connection between the visibility of CompElements and a checkbox. This
     * connection updates the visibility when the checkbox changes state... it does
     * not use focus or keyboard connections.
     * 
     */
    private static class VisPropConnection extends BoolPropConnection {
        /**
         * Create a new connection to the visibility of the CompElements in the current
         * selection.
         * 
         * @param control the control field to edit the visibility.
         */
        public VisPropConnection(guiMultiStateCheckBox control) {
            super(new DefProp<Boolean>(MerlinData.VISIBILITY) {
                @Override public void set(MerlinData md, Collection<? extends ICompElement> objs,
                        Boolean newVal) {
                    // Visibility is applied in one call, with the whole selection in either the
                    // show list or the hide list and the other left empty.
                    Collection<?> toShow = Collections.EMPTY_LIST;
                    Collection<?> toHide = Collections.EMPTY_LIST;
                    if (newVal.booleanValue())
                        toShow = objs;
                    else
                        toHide = objs;

                    Visibility.setVisibility(MerlinApp.getApp().getData(), toShow, toHide, true);
                }
            }, control);
        }
    }

    /**
     * Set property on all objects and children recursively.
     * 
     * @param <PropT> the type of the property being set
     * @param prop the property to update
     * @param objs the root objects to update recursively
     * @param newVal the value to set
     */
    public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName,
            IObjectProp<ObjT, PropT> prop, Collection<? extends ObjT> objs, PropT newVal) {
        // A fixed value is wrapped so that it always yields a result. Nullable lets null itself be
        // set, which an empty Optional could not carry.
        Function<MerlinData, Optional<Nullable<PropT>>> getVal = md -> Optional
                .of(Nullable.of(newVal));
        setComputedPropRecursive(actionName, prop, objs, getVal);
    }

    /**
     * Set property on all objects and children recursively. The value to set is computed
     * inside of the undo transaction.
     * 
     * @param <PropT> the type of the property being set
     * @param prop the property to update
     * @param objs the root objects to update recursively
     * @param getNewVal a function to compute the new value; an empty result cancels the
     *        change.
     */
    public static <ObjT extends ICompElement, PropT> void setComputedPropRecursive(
            String actionName, IObjectProp<ObjT, PropT> prop, Collection<? extends ObjT> objs,
            Function<MerlinData, Optional<Nullable<PropT>>> getNewVal) {
        MerlinData md = MerlinApp.getApp().getData();
        Undo.begin(actionName);
        boolean committed = false;
        try {
            // The value is computed after Undo.begin, so anything it reads or creates belongs to
            // the same undo step.
            Optional<Nullable<PropT>> val = getNewVal.apply(md);
            // An empty result returns with committed false. The finally block still ends the undo
            // transaction, so begin and end always pair, even when prop.set throws.
            if (val.isEmpty())
                return;
            prop.set(md, objs, val.get().val);
            committed = true;
        } finally {
            Undo.end(md, committed);
        }
    }

    @SuppressWarnings("unchecked")
    public static <ObjT extends ICompElement, PropT> void setPropRecursive(String actionName,
            Object prop, Collection<? extends ObjT> objs, PropT newVal) {
        setPropRecursive(actionName, (IObjectProp<ObjT, PropT>) prop, objs, newVal);
    }

    public static void runCommitOp(Class invokingClass, String methodName, boolean isModified,
            Semaphore optLock, BiConsumer<MerlinApp, MerlinData> task) {
        // Nothing is queued when the control is unmodified.
        if (!isModified)
            return;
        // The optional semaphore is held while the op is queued. The op runs through UIHook under
        // the data write lock and is named after the calling class and method.
        SemaphoreLock.whileHeld(optLock, () -> {
            MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                try (MerlinData.WriteLock wlock = md.lockWrite()) {
                    task.accept(app, md);
                }
            });
            UIHook.run(MerlinApp.getApp().getActiveFrame(),
                    String.format("%s.%s", invokingClass.getName(), methodName), op, 20);
        });
    }

    /**
     * An observer that binds to the current selection and issues connections to its user
     * panel.
     */
    public interface IPropConnection extends IEventObserver {
        /**
         * Bind to the given set of objects
         * 
         * @param objs set of objects to bind to
         */
        public void bind(Collection<ICompElement> objs);

        /**
         * Drop all bindings to UI controls and unhook listeners; must be called before
         * control used to display the field is disposed.
         */
        public void release();

        /**
         * Commit the value of this controller to the data (no-op if the value has not
         * changed).
         */
        public void commit();
    }

    public static class ScenarioOverridePropConn extends APropConnection<ScenarioSetupEditor> {
        private final ScenarioRoot d_wrappedComp;

        public ScenarioOverridePropConn(ScenarioRoot scenarios, ScenarioSetupEditor comp) {
            super(comp, true);
            d_wrappedComp = scenarios;
            comp.addValueListener((e) -> onControlChanged());
        }

        @Override protected void forceCommit() {
            // Overrides are never written to the default scenario; the control is disabled for it
            // in update.
            if (!d_wrappedComp.getActive().isDefault())
                ScenarioUtil.applyScenarioOverrideState(MerlinApp.getAppData(),
                        d_wrappedComp.getActive(), getObjs(),
                        (MixedOverrideState) d_control.getValue());
            setModified(d_control, false);
        }

        @Override protected void initFromProp() {
            runWhileLocked(() -> {
                MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(
                        d_wrappedComp.getActive(), getObjs());
                // The available choices are refreshed before the value is set, so the new state
                // can be selected.
                d_control.updateAvailable();
                d_control.setValue(state);
                d_control.setModified(false);
            });
        }

        @Override public void update(Events events) {
            super.update(events);
            // Re-evaluated on every event so the editor follows changes of the active scenario.
            d_control.setEnabled(!d_wrappedComp.getActive().isDefault());
        }
    }

    /**
     * Base class for property editor panel requiring holding of all listeners until the
     * panel is destroyed.
     */
    public static class EditorPanel extends guiPanel implements IPropConnection {

        private static final long serialVersionUID = 475979557780107511L;

        /**
         * The panel keeps every connection until release, and forwards update, commit, bind and
         * release to each in insertion order.
         */
        private List<IPropConnection> d_conns = new LinkedList<>();
        private Collection<ICompElement> d_objs = Collections.EMPTY_LIST;

        @Override public void setVisible(boolean visible) {
            super.setVisible(visible);
            // keep the parent's separator in step with this panel's visibility
            Container parent = getParent();
            if (parent instanceof APropEditPanel)
                ((APropEditPanel) parent).setPriorSeparatorVisible(this, visible);
        }

        @Override public void update(Events events) {
            for (IPropConnection conn : d_conns)
                conn.update(events);
        }

        @Override public void commit() {
            for (IPropConnection conn : d_conns)
                conn.commit();
        }

        protected void addConnection(IPropConnection conn) {
            d_conns.add(conn);
        }

        @Override public void bind(Collection<ICompElement> objs) {
            d_objs = objs;
            for (IPropConnection conn : d_conns)
                conn.bind(objs);
        }

        @Override public void release() {
            for (IPropConnection conn : d_conns)
                conn.release();
            // After release the panel reports an empty selection rather than the objects it last
            // bound.
            d_objs = Collections.EMPTY_LIST;
        }

        public Collection<ICompElement> getObjects() {
            return d_objs;
        }
    }

    /**
     * Scenario override as a label generator.
     */
    public static class LabelGenerator implements IScenarioLabelGenerator {
        private final MerlinData d_md;

        public LabelGenerator(MerlinData md) {
            d_md = md;
        }

        @Override public Collection<? extends ICompElement> getSelection() {
            return d_md.selection.getSelected(ICompElement.class);
        }

        @Override public Boolean getState(Collection<Object> props) {
            // Null props give false, meaning no override, rather than the null used for a mixed
            // state.
            if (props == null)
                return false;
            Set<ICompElement> selected = d_md.selection.getSelected(ICompElement.class);
            MixedOverrideState state = ScenarioUtil.getScenarioOverrideState(
                    d_md.scenarios.getActive(), selected);
            // Null tells the label to show a mixed state when the selection disagrees on these
            // props.
            if (ScenarioUtil.isMixedOverrides(state, props))
                return null;
            return ScenarioUtil.isLabelActiveOverride(d_md, selected, props);
        }

        @Override public void applyOverride(Collection<? extends IDisplayProp<?>> props,
                boolean setCustomized) {
            if (props == null)
                return;
            Collection<? extends ICompElement> sel = getSelection();
            MixedOverrideState state = ScenarioUtil
                    .getScenarioOverrideState(d_md.scenarios.getActive(), sel);

            // remove all involved props from the state
            state.mixed().removeAll(props);
            if (setCustomized)
                state.overrides().addAll(props);
            else
                state.overrides().removeAll(props);
            ScenarioUtil.applyScenarioOverrideState(d_md, d_md.scenarios.getActive(), sel, state);
        }

    }

    public static ILabelGenerator getSelectionOverrideCallback() {
        return new LabelGenerator(MerlinApp.getAppData());
    }

    /**
     * The panel argument is not used; labels always follow the application's current selection.
     */
    public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, IDisplayProp<?> prop) {
        return getSelectionOverrideCallback().lbl(prop);
    }

    public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, String text, String tooltip,
            Object prop) {
        return getSelectionOverrideCallback().lbl(prop, text, tooltip);
    }

    public static WrappedComp<guiLabel> lblOverride(EditorPanel pnl, String text, String tooltip,
            Set<Object> props) {
        return getSelectionOverrideCallback().lbl(text, tooltip, props);
    }

    public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(EditorPanel pnl,
            IDisplayProp<?> prop, boolean asPropLabel) {
        return getSelectionOverrideCallback().checkbox(prop, asPropLabel);
    }

    public static WrappedComp<guiMultiStateCheckBox> checkBoxOverride(String text, String tooltip,
            IDisplayProp<?> prop) {
        return getSelectionOverrideCallback().checkbox(prop, text, tooltip);
    }

    /**
     * The combo's labels come from the given generator rather than the selection callback.
     */
    public static <T> WrappedComp<guiComboBox<T>> comboBoxOverride(EditorPanel pnl,
            Function<T, Pair<String, String>> formatter, Collection<T> items,
            ILabelGenerator labels, Object prop) {
        return labels.combo(formatter, items, Set.of(prop));
    }

    public static boolean isActiveScenarioOverride(EditorPanel pnl, Set<Object> props) {
        return ScenarioUtil.isLabelActiveOverride(MerlinApp.getAppData(), pnl.getObjects(), props);
    }

    public static boolean isActiveScenarioOverride(EditorPanel pnl, Object prop) {
        return isActiveScenarioOverride(pnl, Set.of(prop));
    }

}

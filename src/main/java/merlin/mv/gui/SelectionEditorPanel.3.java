package merlin.mv.gui;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Insets;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.EnableAction;
import merlin.actions.MerlinOp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.actions.Visibility;
import merlin.data.ICompElement;
import merlin.data.IOpacity;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.Opacity;
import merlin.data.material.Material;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.ScenarioRoot;
import merlin.data.scenario.ScenarioUtil;
import merlin.data.tag.Tag;
import merlin.data.tag.TagsUtil;
import merlin.gui.APropEditPanel;
import merlin.gui.MaterialBtn;
import merlin.gui.MerlinUDF;
import merlin.gui.ScenarioSetupEditor;
import merlin.gui.StrTagsField;
import merlin.gui.labels.WrappedComp;
import merlin.util.MerlinProps;

import org.jscience.physics.units.NonSI;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.colorscheme.ColorButton;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.EventChannel;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IObservable;
import thunderheadeng.util.IObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Pair;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {
    private MerlinData d_md;
    private List<EditorPanel> d_activePanels;

    public static interface IPropConnection extends IEventObserver {
        void bind(Collection<ICompElement> objs);
        void release();
        void commit();
    }

    public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
        private Object d_prop;

        public ASinglePropConnection(Object prop, T control){
            this(prop, control, true);
        }

        public ASinglePropConnection(Object prop, T control, boolean commitOnEnter){
            super(control, commitOnEnter);
            d_prop = prop;
        }

        @Override
        protected void forceCommit() {
            MerlinData md = MerlinApp.getApp().getData();
            // Without the pause, data would broadcast updates mid-operation and listeners could
            // re-init controls from half-set values. The modified flag is cleared only after
            // updates resume.
            md.pauseUpdates(); // otherwise data will broadcast updates in the middle of the operation
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }

        @Override
        protected void initFromProp() {
            // Runs under the lock so that writing values into the control is not taken as a user
            // edit that triggers another commit.
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }

        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T control);
        protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T control);
    }

    public static class UDPropConnection extends NumberPropConn<UnitDouble> {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop, guiUnitDoubleField control) {
            super(prop, control, UnitDouble.class);
        }
    }
    private static class VisPropConnection extends BoolPropConnection {
        public VisPropConnection(guiMultiStateCheckBox control) {
            super(new CompElementActions.DefProp<Boolean>(MerlinData.VISIBILITY) {
                @Override
                public void set(MerlinData md, Collection<? extends ICompElement> objs, Boolean newVal) {
                    // Only one of the two lists is filled; the other stays empty, so a single call
                    // either shows or hides all objects.
                    Collection<?> toShow = Collections.EMPTY_LIST;
                    Collection<?> toHide = Collections.EMPTY_LIST;
                    if(newVal)
                        toShow = objs;
                    else
                        toHide = objs;

                    MerlinApp app = MerlinApp.getApp();
                    Visibility.setVisibility(app.getData(), toShow, toHide, true);
                }
            }, control);
        }
    }

    private static record TagControls(StrTagsField field, JButton add, JButton remove) {}

    private static TagControls getTagControls(Consumer<? super IPropConnection> connections, Supplier<? extends Collection<? extends ICompElement>> getObjs) {
        // "addTagsProp" in UIHook keys
        StrTagsField tagEditor = new StrTagsField();
        tagEditor.setRequestFocusOnFailedValidate(false);
        tagEditor.setColumns(10);

        connections.accept(new TagsPropConnection(MerlinData.TAGS, tagEditor));

        // add tag button
        JButton addTagBtn = newModifyTagsBtn(getObjs, "+", Intl.intl("Add Tags"), Intl.intl("Adds tags to the selected objects. Tags are specified in a separate window."),
                (md, strTags) -> TagsUtil.getOrCreateTags(strTags, md),
                (oldTags, modTags) -> {
                    // An empty old set is replaced by the requested set itself, so several
                    // untagged objects end up sharing that one instance.
                    if(oldTags.isEmpty()) return modTags;
                    // Returning the same old instance tells the caller nothing changed, so the
                    // object is skipped and gets no undo entry.
                    if(oldTags.containsAll(modTags)) return oldTags;

                    // Copy-on-write: the object's current set is never mutated in place, which
                    // keeps undo restore and other objects sharing that set intact.
                    LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
                    result.addAll(modTags);
                    return result;
                });

        // remove tag button
        JButton remTagBtn = newModifyTagsBtn(getObjs, "-", Intl.intl("Remove Tags"), Intl.intl("Removes tags from the selected objects. Tags are specified in a separate window."),
                (md, strTags) -> TagsUtil.getExistingTags(strTags, md, s-> {}),
                (oldTags, modTags) -> {
                    // Returning oldTags unchanged (same instance) when nothing would be removed
                    // lets the caller skip the object.
                    if(oldTags.isEmpty() || modTags.stream().noneMatch(oldTags::contains)) return oldTags;

                    LinkedIdentityHashSet<Tag> result = new LinkedIdentityHashSet<>(oldTags);
                    result.removeAll(modTags);
                    // A set emptied by removal is stored as the shared empty set rather than an
                    // empty copy.
                    return result.isEmpty() ? Collections.emptySet() : result;
                });

        // force common size for add/remove tag buttons
        Dimension btnSize = new Dimension(
                Math.max(addTagBtn.getPreferredSize().width, remTagBtn.getPreferredSize().width),
                Math.max(addTagBtn.getPreferredSize().height, remTagBtn.getPreferredSize().height));

        addTagBtn.setPreferredSize(btnSize);
        remTagBtn.setPreferredSize(btnSize);

        return new TagControls(tagEditor, addTagBtn, remTagBtn);
    }

    private static JButton newModifyTagsBtn(Supplier<? extends Collection<? extends ICompElement>> getObjs, String name, String title, String tooltip,
            BiFunction<MerlinData, Set<String>, Set<Tag>> convertModTags, BiFunction<Set<Tag>, Set<Tag>, Set<Tag>> modifyTags) {
        JButton btn = new JButton(name);
        btn.setToolTipText(tooltip);
        btn.setMargin(new Insets(0,0,0,0));

        btn.addActionListener(e -> {
            MerlinApp app = MerlinApp.getApp();
            ModifyTagsDlg dlg = new ModifyTagsDlg(app.getActiveFrame(), title);
            // Only a result of 1 from the dialog goes on; any other result cancels without
            // touching data.
            if(dlg.doModal() != 1) return;
            Set<String> strTags = dlg.tags.getValue();
            MerlinOp op = new MerlinOpImpl((a, _md) -> {
                try(MerlinData.WriteLock lock = _md.lockWrite()) {
                    Map<Set<Tag>, Set<Tag>> tagsCache = new HashMap<>();
                    // Undo.begin and Undo.end bracket the whole edit under the write lock, so all
                    // objects change in one undo step, including when nothing changed.
                    Undo.begin(title);
                    // convert to object tags
                    Set<Tag> modTags = convertModTags.apply(_md, strTags);
                    // An empty result, such as removing names that match no existing tag, leaves
                    // every object untouched.
                    if(!modTags.isEmpty()) {
                        // use flattenToLocallyDefined to include all objects that point at this inherited prop - even if dict objects are selected
                        Collection<? extends ICompElement> objs = getObjs.get();
                        List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(MerlinData.TAGS, objs);
                        List<Pair<ICompElement, Set<Tag>>> modifications = new ArrayList<>(modObjs.size());
                        for(ICompElement obj : modObjs) {
                            // add/remove tags
                            Set<Tag> oldTags = obj.getProp(MerlinData.TAGS).orElse(Collections.emptySet());
                            Set<Tag> newTags = modifyTags.apply(oldTags, modTags);
                            // Identity, not equals: the modifyTags functions signal "no change" by
                            // returning the very same instance.
                            if(oldTags == newTags)
                                continue; // no change

                            // duplicate tags collections, but when same duplicate is added to multiple objects, use the same instance
                            Set<Tag> replTags = tagsCache.computeIfAbsent(newTags, t -> t); // if new tags, will be put into cache for reuse in following objects
                            modifications.add(new Pair<>(obj, replTags));
                        }
                        if(!modifications.isEmpty()) {
                            // The undo entry records the old TAGS of every changed object before
                            // any setProp runs; reversing the order would capture the new values.
                            Undo.insertUndoEntry_propRestore(_md, modifications.stream().map(p -> p.v1).toList(), MerlinData.TAGS);
                            for (var entry : modifications)
                                entry.v1.setProp(MerlinData.TAGS, entry.v2);
                        }
                    }

                    Undo.end(_md);
                }
            });

            // The key combines a fixed prefix with the button text, so "+" and "-" run as separate
            // UI hooks.
            UIHook.run(MerlinApp.getApp().getActiveFrame(), "SelectionEditorPanel.addTagsProp.newAddRemBtn:" + name, op, 0);
        });

        return btn;
    }

    private static class ModifyTagsDlg extends guiDialog {
        private static final long serialVersionUID = 1L;
        private final StrTagsField tags = new StrTagsField();

        public ModifyTagsDlg(Window owner, String title) {
            super(owner, title, 9);

            // setup components
            tags.setEmptyAllowed(false);
            tags.setNullAllowed(false);

            // build dialog
            GridBagHelper gb = new GridBagHelper(getDialogPane());
            gb.addRow(Intl.intl("Tags:"), tags, 1.0, 0);
            gb.finalizeRows();

            setResizable(true);
        }
    }

    private static boolean testVisibilityProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.VISIBILITY);
    }

    private static void addVisibilityProp(Set<Object> propTypes,PropBuilder builder) {
        if(!testVisibilityProp(propTypes)) return;

        // visibility prop
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        WrappedComp<guiMultiStateCheckBox> ckVisible = checkBoxOverride(builder.getPanel(), MerlinData.VISIBILITY, false);
        builder.addConnection(new VisPropConnection(ckVisible.comp));
        propgb.addRow(ckVisible, 0);
    }

    private static boolean testEnabledProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.ENABLED);
    }

    private static void addEnabledProp(Set<Object> propTypes, PropBuilder builder) {
        if(!testEnabledProp(propTypes)) return;

        // enabled prop
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        WrappedComp<guiMultiStateCheckBox> ckEnabled = checkBoxOverride(builder.getPanel(), MerlinData.ENABLED, false);
        builder.addConnection(new EnabledPropConnection(ckEnabled.comp));
        propgb.addRow(ckEnabled, 0);
    }

    private static class EnabledPropConnection implements IPropConnection {
        private final guiMultiStateCheckBox d_control;
        private Collection<ICompElement> d_objs = Collections.emptyList();
        private final CompElementActions.DefProp<Boolean> d_prop = new CompElementActions.DefProp<Boolean>(MerlinData.ENABLED);

        public EnabledPropConnection(guiMultiStateCheckBox control) {
            d_control = control;

            // run action for enabling/disabling & then display true/false based on resulting enabled props
            control.addActionListener(e -> SwingUtilities.invokeLater(() -> {
                if(control.isSelected())
                    EnableAction.UI_ENABLE_HOOK.run(control);
                else
                    EnableAction.UI_DISABLE_HOOK.run(control);
                SwingUtilities.invokeLater(this::initFromProp);
            }));
        }

        @Override
        public void update(Events events) {
            initFromProp();
        }

        @Override
        public void bind(Collection<ICompElement> objs) {
            d_objs = objs;
        }

        @Override
        public void release() {
            d_objs = Collections.emptyList();
        }

        private void initFromProp() {
            // With nothing bound, the control keeps its last state.
            if(d_objs.isEmpty())
                return;

            Object val = d_prop.get(MerlinApp.getAppData(), d_objs);
            // A single Boolean means all objects agree; any other value means mixed, shown as
            // state 2.
            if(val instanceof Boolean b)
                d_control.setSelected(b);
            else
                d_control.setState(2);
        }

        @Override
        public void commit() { }

    }

    /**
     * Tests whether a scenario override prop should be displayed. Scenario prop overrides are shown when all selected objects support scenario overrides.
     */
    private static boolean testScenarioProp(Set<Object> propTypes, MerlinSelectionModel sel, Set<ICompElement> objs) {
        // propTypes and sel are not used here. allMatch on an empty set is true, so this relies on
        // objs being non-empty.
        return objs.stream().allMatch(ScenarioUtil::getScenariosSupported); // objs will not be empty, as long as propTypes is not empty
    }

    private static void addScenarioProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel, Set<ICompElement> objs, ScenarioRoot wrappedComp) {
        if(!testScenarioProp(propTypes, sel, objs)) return;

        // scenario prop
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        Component label = newScenarioSetupLabel();
        ScenarioSetupEditor chooser = new ScenarioSetupEditor(() -> ScenarioUtil.getSupportedScenarioProps(objs, PropertyDefs.ScenarioProps.DISPLAY));
        chooser.setBorder(new EmptyBorder(0, 6, 0, 6));
        builder.addConnection(new ScenarioOverridePropConn(wrappedComp, chooser));
        propgb.addRow(label, chooser, 0, 1.0);
    }

    /**
     * Material is also shown when every object has COLOR and at least one (not all) has MATERIAL.
     */
    private static boolean testMaterialProp(Set<Object> propTypes, Set<Object> propTypesUnion) {
        return propTypes.contains(MerlinData.MATERIAL)
                || (testColorProp(propTypes) && propTypesUnion.contains(MerlinData.MATERIAL));
    }

    private static void addMaterialProp(Set<Object> propTypes, Set<Object> propTypesUnion, PropBuilder builder) {
        if(!testMaterialProp(propTypes, propTypesUnion)) return;

        // material prop
        MaterialBtn btn = new MaterialBtn(true);
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        builder.addConnection(new MaterialConn(btn));
        propgb.addRow(lblOverride(builder.getPanel(), MerlinData.MATERIAL), btn, 1.0, 0);
    }

    private static boolean testColorProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.COLOR);
    }

    private static void addColorProp(Set<Object> propTypes, PropBuilder builder, MerlinSelectionModel sel) {
        if(!testColorProp(propTypes)) return;

        // color prop
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        ColorButton cb = newColorButton();
        builder.addConnection(new ColorConn(cb));

        JComponent lblComp;
        // The default-versus-own color checkbox is offered only when no ImportedGeom is anywhere
        // in the selection; otherwise a plain override label is shown.
        if(sel.isDeepEmpty(ImportedGeom.class)) { // if no imported instance is selected, give option of using default color or instance specified color
            WrappedComp<guiMultiStateCheckBox> colorCB = checkBoxOverride(builder.getPanel(), MerlinData.COLOR, false);
            LinkStatus.link(colorCB.comp, cb);
            builder.addConnection(new BoolPropConnection(new ColorDefProp(), colorCB.comp));
            lblComp = colorCB;
        } else {
            lblComp = lblOverride(builder.getPanel(), MerlinData.COLOR);
        }

        propgb.addRow(lblComp, cb, 1.0, 0);
    }

    private static class ColorComp extends JPanel implements Modifiable {
        private static final long serialVersionUID = 6756524331734409410L;

        public final guiMultiStateCheckBox checkBox;
        public final ColorButton btn;

        public ColorComp(guiMultiStateCheckBox colorCB, ColorButton cb) {
            this.checkBox = colorCB;
            this.btn = cb;
        }

        @Override
        public boolean isModified() {
            // && binds tighter than ||, so this reads (checkBox != null && checkBox.isModified())
            // || btn.isModified(); a null checkBox is allowed.
            return checkBox != null && checkBox.isModified() || btn.isModified();
        }

        @Override
        public void setModified(boolean modified) {
            if(checkBox != null)
                checkBox.setModified(modified);
            btn.setModified(modified);
        }

    }

    private static class ColorConn extends ASinglePropConnection<ColorButton> implements Observer {
        public ColorConn(ColorButton cb) {
            this(cb, MerlinData.COLOR);
        }

        public ColorConn(ColorButton cb, Object prop) {
            super(new CompElementActions.DefProp(prop), cb);
            cb.addObserver(this);
        }

        /**
         * Handles color button changes
         */
        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            Object val = ((CompElementActions.IObjectProp)prop).get(MerlinApp.getApp().getData(), objs);
            // No stored color shows as white; a non-Color, non-null value means mixed and shows a
            // null color with the button's "<multiple>" text.
            if(val == null) {
                comp.setColor(Color.WHITE);
            } else if(val instanceof Color) {
                comp.setColor((Color) val);
            } else {
                comp.setColor(null);
            }

            comp.setModified(false);
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, ColorButton comp) {
            Color color = comp.getColor();
            // A null color, which means mixed, is never written, so committing a mixed button
            // leaves each object's color as it is.
            if(color != null) {
                setPropRecursive(Intl.intl("Set Color"), (CompElementActions.IObjectProp<? super ICompElement, Color>) prop, objs, color);
            }
        }
    }

    private static class ColorDefProp extends CompElementActions.DefProp<Boolean> {
        public ColorDefProp() {
            super((Object) MerlinData.COLOR);
        }

        @Override
        protected Object get(MerlinData md, Object prop, ICompElement obj) {
            Object val = obj.getProperty(prop);
            // Null maps to false, a local Color to true, and anything else, such as a mixed or
            // inherited marker, passes through so the checkbox can show a third state.
            if(val == null)
                return false;
            else if(val instanceof Color)
                return true;
            else
                return val; // assume inherited val
        }

        @Override
        protected void set(MerlinData md, Object prop, ICompElement obj, final Boolean newVal) {
            Color newColor = getNewColor(md, prop, obj, newVal);
            obj.setProperty(prop, newColor);
        }

        private Color getNewColor(MerlinData md, Object prop, ICompElement obj, final Boolean newVal) {
            // Unchecking clears the property to null. Checking always writes white and discards
            // any earlier color.
            if(!newVal) {
                return null; // always store false as null
            } else {
                return Color.WHITE;
            }
        }
    }

    private static class MaterialConn extends ASinglePropConnection<MaterialBtn> implements IObserver {

        public MaterialConn(MaterialBtn btn) {
            super(new MaterialProp(), btn);
            btn.addObserver(this, true);
        }

        @Override
        public void update(IObservable source, Object arg) {
            onControlChanged();
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
            Material mat = (Material) comp.getMaterial();
            setPropRecursive(Intl.intl("Set Material"), ((CompElementActions.IObjectProp<? super ICompElement, Material>)prop), objs, mat);
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, MaterialBtn comp) {
            Object val = ((CompElementActions.IObjectProp) prop).get(MerlinApp.getApp().getData(), objs);
            // Null is passed through as "no material"; any value that is neither null nor a
            // Material means the selection is mixed.
            if(val instanceof Material || val == null)
                comp.setMaterial((Material) val);
            else
                comp.setMultiple();

            comp.setModified(false);
        }
    }

    private static boolean testOpacityProp(Set<Object> propTypes) {
        return propTypes.contains(MerlinData.OPACITY);
    }

    private static void addOpacityProp(Set<Object> propTypes, PropBuilder builder) {
        if(!testOpacityProp(propTypes)) return;

        // opacity prop
        MerlinUDF opacityFld = new MerlinUDF(NonSI.PERCENT);
        GridBagHelper propgb = builder.prepareNewRowGroup(1);
        builder.addConnection(new OpacityConn(opacityFld));
        propgb.addRow(lblOverride(builder.getPanel(), MerlinData.OPACITY), opacityFld, 1.0);
    }

    private static class OpacityConn extends UDPropConnection {

        public OpacityConn(guiUnitDoubleField fld) {
            super(new OpacityUDProp(), fld);

            fld.setEmptyAllowed(true);
            // Both ends are inclusive, matching the 0..1 opacity fraction after the 0.01 scale in
            // set.
            fld.setValueRange(UnitDoubleVR.between(0.0, 100.0, NonSI.PERCENT, true, true));
            fld.setColumns(5);
        }

        private static class OpacityUDProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {
            private final CompElementActions.IObjectProp<ICompElement, IOpacity> d_opacity = new CompElementActions.DefProp<IOpacity>(MerlinData.OPACITY);

            @Override
            public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
                return d_opacity.filterObjs(objs);
            }

            @Override
            public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
                Object val = d_opacity.get(md, objs);
                // Non-IOpacity values, meaning mixed or absent, pass through unchanged for the
                // field to display.
                if(!(val instanceof IOpacity))
                    return val; // multiple

                // The fraction is turned into a whole percent, e.g. 0.456 becomes 45.6 and rounds
                // to 46 %. Small changes below 0.5 % are not shown.
                Double cval = ((IOpacity) val).getValue() * 100.0;
                return new UnitDouble(Math.round(cval), NonSI.PERCENT);
            }

            @Override
            public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal) {
                UnitDouble udval = newVal;
                // Percent back to fraction, e.g. 46 % gives 0.46f. An empty field (allowed above)
                // would make newVal null here.
                IOpacity opacityVal = new Opacity((float) (udval.getValue(NonSI.PERCENT) * 0.01));

                d_opacity.set(md, objs, opacityVal);
            }

        }
    }

    private static ColorButton newColorButton() {
        ColorButton cb = new ColorButton(1);
        cb.setText(Intl.intl("<multiple>")); // startup color for when selection contains non-colored parts
        Insets margin = cb.getMargin();
        cb.setMargin(new Insets(margin.top, 3, margin.bottom, 3)); // add a little extra gap between button text and button bounds
        return cb;
    }
    /**
     * Updates the list of editor panels to match the current selection.
     */
    public void updatePanels() {
        MerlinSelectionModel sel = d_md.selection;
        for(var panel : d_activePanels) {
            // Old panels drop their references to the previous selection before new panels are
            // built, so stale objects are not held.
            panel.release(); // release loose selection refs
        }

        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
        // The panel set depends on the selected objects, so it is rebuilt on every call rather
        // than reused.
        d_activePanels = getActivePanels(objs);

        for(var pp : d_activePanels) {
            pp.bind(objs);
        }
    }

    private void updateLayout() {
        // The component rebuild is deferred to the event thread; it reads d_activePanels at that
        // later time, not at the time of the call.
        EventQueue.invokeLater(() -> {
            removeAll();
            for(var panel : d_activePanels) {
                addSeparator();
                addSection(panel);
            }
            SwingUtilities.updateComponentTreeUI(this);
        });
    }

    @Override
    public void update(Events events) {
        // update layout if required
        for(EventChannel<?> channel : events.getChannels()) {
            // A rebuild happens on selection change, child add or remove, or when supported props
            // change on a selected object. Other events only refresh the existing controls.
            if(((EventChannel) channel).containsChange(MerlinData.SELECTION_CHANGED)
                    || ((EventChannel) channel).containsChange(MerlinData.CHILD_ADDED) || ((EventChannel) channel).containsChange(MerlinData.CHILD_REMOVED)
                    || ((EventChannel) channel).getChangedObjs(MerlinData.SUPPORTED_PROPS_CHANGED).stream().anyMatch(o -> d_md.selection.isSelected(o))) {
                updatePanels();
                updateLayout();
                // One rebuild covers all channels, so scanning stops at the first match.
                break;
            }
        }

        // update controls
        for(EditorPanel panel : d_activePanels)
            panel.update(events);
    }

}

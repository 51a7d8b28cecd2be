package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagLayout;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Observable;
import java.util.Observer;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.actions.Delete;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.ICompElement;
import merlin.data.IRestorable;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.blockages.EgressBlockage;
import merlin.data.egress.geom.EgressDoorDir;
import merlin.data.egress.geom.IEgressConnector;
import merlin.data.value.IVariant;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.OccupancyPanel;
import merlin.gui.UnitUpdator;
import merlin.gui.guiUtil;
import merlin.gui.labels.WrappedComp;
import merlin.gui.value.DiscreteVarEditor;
import merlin.gui.value.VariantButton;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.unitsystem.UnitUpdatableComponent;
import merlin.util.MerlinProps;
import merlin.util.OccAreaListCellRenderer;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.Util3D;
import thunderheadeng.geometry.objs.node.IGeomNode;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.framework.Deletion;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.scene3d.geom.DisplayGeom;
import thunderheadeng.scene3d.navtools.CursorTool;
import thunderheadeng.scene3d.navtools.SnapMode;
import thunderheadeng.scene3d.picking.DefaultFilter;
import thunderheadeng.scene3d.picking.IIsectFilter;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Nullable;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.theUtil;

/**
 * Panel that edits properties of the currently selected objects.
 *
 */
public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    /** Connection that edits a single property of the selected objects */
    public static abstract class ASinglePropConnection<T extends JComponent> extends APropConnection<T> {
        private Object d_prop;
        public ASinglePropConnection(Object prop, T control) {
            this(prop, control, true);
        }

        public ASinglePropConnection(Object prop, T control, boolean commitOnEnter) {
            super(control, commitOnEnter);
            d_prop = prop;
        }

        @Override
        protected void forceCommit() {
            // Updates are paused while the property is written to all objects so observers see one
            // change rather than one per object.
            MerlinData md = MerlinApp.getApp().getData();
            md.pauseUpdates();
            setProp(d_prop, d_data, d_control);
            md.resumeUpdates();
            setModified(d_control, false);
        }

        @Override
        protected void initFromProp() {
            // Loading runs under the lock so that setting the control does not feed back as a user
            // edit.
            runWhileLocked(() -> initFromProp(d_prop, d_data, d_control));
        }

        public abstract void setProp(Object prop, Collection<? extends ICompElement> objs, T comp);
        protected abstract void initFromProp(Object prop, Collection<? extends ICompElement> objs, T comp);
    }

    public static class ValEditorConn<T,CompT extends JComponent> extends ASinglePropConnection<JComponent> implements Observer {
        private final IValEditor<T> d_editor;

        @SuppressWarnings("unchecked")
        public ValEditorConn(CompElementActions.IObjectProp<ICompElement,T> prop, IValEditor<T> editor) { this(prop, editor, true); }

        @SuppressWarnings("unchecked")
        public ValEditorConn(CompElementActions.IObjectProp<ICompElement,T> prop, IValEditor<T> editor, boolean overrideEnter) {
            super((Object)prop, (JComponent)editor.getComponent(), overrideEnter);
            d_editor = editor;
            d_editor.addValueListener(e -> onControlChanged());

            MerlinApp.getApp().getData().getEvents().addObserver(this);
        }

        @Override
        public void update(Observable o, Object arg) {
            onControlChanged();
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
            Object obj = ((CompElementActions.IObjectProp<?, ?>)prop).get(MerlinApp.getApp().getData(), objs);
            Class<T> type = getType();
            // A mixed or mismatched property value is shown in the editor as null.
            setEditorValue(type.isInstance(obj) ? type.cast(obj) : null);
            if ( comp instanceof Modifiable ) { ((Modifiable)comp).setModified(false); }
        }

        protected void setEditorValue(T value) {
            d_editor.setValue(value);
        }

        protected Class<T> getType() { return d_editor.getType(); }

        @SuppressWarnings("unchecked")
        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, JComponent comp) {
            setComputedPropRecursive(Intl.intl("Edit Property"),
                    (CompElementActions.IObjectProp)prop, objs, md -> {
                T val = (T)d_editor.commit(md);
                // A null editor value yields an empty result, which leaves the objects unchanged
                // rather than writing null.
                if ( val == null ) { return Optional.empty(); }
                return Optional.of(Nullable.of(val));
            });
        }
    }

    private static final guiLabel s_dmyLbl = new guiLabel("blah");
    private static void adjustHeight(JComponent comp) {
        // The height is taken from a sample label, two pixels shorter, so buttons line up with
        // label rows.
        comp.setPreferredSize(new Dimension(comp.getPreferredSize().width, s_dmyLbl.getPreferredSize().height-2));
    }

    public static class CapacityEditor extends HTMLBtn implements Modifiable, IValEditor<IOccCount>, UnitUpdatableComponent {
        private static final long serialVersionUID = -8981797637304025722L;
        private IOccCount d_count;
        private boolean d_modified = false;

        private guiPanel d_pnl;

        public CapacityEditor() {
            super("");

            UnitUpdator.addComp(this);

            addActionListener(e -> {
                guiDialog dlg = new guiDialog(SwingUtilities.getWindowAncestor(this), Intl.intl("Capacity"),
                        9);
                MerlinApp app = MerlinApp.getApp();
                MerlinData md = app.getData();
                OccupancyPanel occupancyPnl = new OccupancyPanel(app, md);
                occupancyPnl.set(d_count, md);
                d_pnl = occupancyPnl.getCountPanel();
                dlg.getDialogPane().add(d_pnl);

                // A result of 1 is treated as acceptance; any other result discards the dialog's
                // count.
                if ( dlg.doModal() == 1 ) {
                    IOccCount newCount = occupancyPnl.getCount();
                    // Unchanged counts fire no event, so closing with the same value does not mark
                    // the editor modified.
                    if ( !Objects.equals(newCount, d_count) ) {
                        IOccCount oldVal = d_count;
                        setValue(newCount);

                        // The flag is set after setValue because setValue clears it.
                        setModified(true);
                        firePropertyChange("value", oldVal, newCount);
                    }
                }
            });

            update();
        }

        @Override public boolean isLive() { return true; }
        @Override public String formatNonLiveValue() { return ""; }

        @Override
        public <DomainT extends Mediator> IOccCount commit(DomainT domain) {
            // Committing clears the modified flag and hands back the current count, which may be
            // null for a mixed selection.
            setModified(false);
            return getValue();
        }

        @Override
        public void add(GridBagHelper gb) {
            gb.add(new Object[] { this, 1.0 });
        }

        @Override
        public JComponent getComponent() { return this; }

        @Override
        public Class<IOccCount> getType() { return IOccCount.class; }

        @Override public boolean isModified() { return d_modified; }
        @Override public void setModified(boolean modified) {
            d_modified = modified;
        }

        @Override
        public void setValue(IOccCount count) {
            // Equal values return early, so setting the same count neither refreshes the text nor
            // clears the modified flag.
            if ( Objects.equals(count, d_count) ) {
                return;
            }

            d_count = count;
            update();
            setModified(false);
        }

        @Override
        public IOccCount getValue() {
            return d_count;
        }

        public void update() {
            // A null count means the selection holds differing values and is shown as mixed.
            setText(d_count != null ? format(d_count) : Intl.intl("&lt;mixed&gt;"));
        }

        public static String format(IOccCount count) {
            if ( count instanceof ConstOccCount ) {
                return String.format(Intl.intl("%d pers"), ((ConstOccCount) count).count);
            } else if ( count instanceof IOccArea ) {
                return OccAreaListCellRenderer.getOccAreaString((IOccArea)count, MerlinApp.getApp().getUnitSystem());
            }

            return count.toString();
        }

        @Override
        public void update(Unit newUnit) {
            update();
        }

        @Override public Unit getDisplayUnit() { return SI.METER; }
    }

    private static void addCorridorDoorState(EditorPanel pnl, GridBagHelper gb) {
        VariantButton<EgressDoorDir> stateBtn = new VariantButton<>(Intl.intl("Door State"),
                new DiscreteVarEditor<>(EgressDoorDir.ALL,
                        Intl.intl("Open"), EgressDoorDir.NONE, Intl.intl("Closed")));

        pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));

        gb.addRow(new Object[] { lblOverride(pnl, IEgressConnector.STATE), stateBtn, 1.0, 0 });
    }

    private static void addConnectorState(EditorPanel pnl, GridBagHelper gb) {
        VariantButton<EgressDoorDir> stateBtn =
                new VariantButton<>(Intl.intl("Door State"),
                        new DiscreteVarEditor<>(EgressDoorDir.getMap(Predicates.alwaysTrue())));

        pnl.addConnection(new VariantProp<>(new CompElementActions.DefProp<>(IEgressConnector.STATE), stateBtn));

        gb.addRow(new Object[] { lblOverride(pnl, IEgressConnector.STATE), stateBtn, 1.0, 0 });
    }

    private static class BlockageSect extends EditorPanel {
        private static final long serialVersionUID = -5590512196812592313L;

        public BlockageSect() {
            guiPanel p = new guiPanel(new GridBagLayout());
            GridBagHelper gb = new GridBagHelper(p);
            gb.rowSpace = 1;

            addSpeedModifier(this, gb);

            WrappedComp<guiMultiStateCheckBox> preventOccBox = checkBoxOverride(this,
                    EgressBlockage.PREVENT_OCC_PLACEMENT, false);
            addConnection(new BoolPropConnection(new CompElementActions.DefProp(EgressBlockage.PREVENT_OCC_PLACEMENT), preventOccBox.comp));
            gb.addRow(new Object[] { preventOccBox, 0 });

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }
    }

    private static class BlockageVisSect extends EditorPanel {
        private static final long serialVersionUID = -1690783360723324239L;

        /** Code to run to update the state of controls on this panel to parallel the current property state */
        private final Runnable d_updateControls;

        public BlockageVisSect() {
            guiComboBox<EgressBlockage.DisplayType> displayType = guiUtil.newCombo(type -> type == null
                    ? new Pair<>(Intl.intl("<mixed>"), "") : new Pair<>(type.name, type.desc),
                    EgressBlockage.DisplayType.values());
            CompElementActions.DefProp<EgressBlockage.DisplayType> dtProp = newRestoreProp(EgressBlockage.DISPLAY_TYPE);
            addConnection(new ComboPropConn<EgressBlockage.DisplayType>(dtProp, displayType));

            WrappedComp<guiLabel> importLbl = lblOverride(this, EgressBlockage.CAD_GEOM);
            JButton pickImportBtn = new JButton(Intl.intl("Pick"));
            pickImportBtn.setToolTipText(Intl.intl("Picks the imported geometry from the scene."));
            pickImportBtn.addActionListener(e -> {
                pickImportGeom();
            });

            WrappedComp<guiMultiStateCheckBox> linkSearchGeom = checkBoxOverride(this,
                    EgressBlockage.LINK_CAD_GEOM_TO_SEARCH, false);
            addConnection(new BoolPropConnection(newRestoreProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH), linkSearchGeom.comp));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(new Object[] { lblOverride(this, EgressBlockage.DISPLAY_TYPE), displayType });
            gb.addRow(new Object[] { importLbl, pickImportBtn, 1.0});
            gb.addRow(new Object[] { linkSearchGeom, 0});
            gb.addRow(new Object[] {});

            // The import controls are shown only when every selected obstacle resolves to the CAD
            // geometry display type; a mixed or other value hides them.
            d_updateControls = () -> {
                Object val = dtProp.get(MerlinApp.getApp().getData(), getObjects());
                boolean imported = val instanceof EgressBlockage.DisplayType &&
                        val == EgressBlockage.DisplayType.CAD_GEOM;
                linkSearchGeom.setVisible(imported);
                importLbl.setVisible(imported);
                pickImportBtn.setVisible(imported);
            };
        }

        @Override
        public void update(Events events) {
            // The superclass refresh runs first so the visibility check reads the newly loaded
            // property state.
            super.update(events);
            d_updateControls.run();
        }

        /**
         * Called when the user clicks the 'Pick' button. It initiates the point pick
         * action on the ModelView.
         */
        public void pickImportGeom() {
            ModelView mv = MerlinApp.getApp().getModelView();
            if ( mv == null ) { return; }

            // The selection is copied now because the pick completes later, after the selection
            // may have changed.
            final List<EgressBlockage> blockages = new ArrayList<>(theUtil.filter(getObjects(), EgressBlockage.class));
            mv.startChoosingPoints(new IPointPickListener() {
                @Override
                public Pair<SnapMode, IIsectFilter> getSnapInfo(CursorTool tool) {
                    // Only imported geometry can be hit by the pick, and pointPicked still rejects
                    // any other source.
                    return new Pair<>(SnapMode.FILTERED_ONE_PASS, new DefaultFilter(ImportedGeom.class));
                }

                @Override
                public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                    if ( !(source instanceof ImportedGeom) ) { return; }

                    ImportedGeom ig = (ImportedGeom)source;

                    MerlinOpImpl op = new MerlinOpImpl((app, md) -> {
                        try {
                            List<Pair<EgressBlockage, DisplayGeom>> newBlkgGeoms = new ArrayList<>();

                            // Deletes the source of the imported geometry, if requested
                            Runnable deleteSource = () -> {};

                            // Policy of moving imported geom onto the obstacles
                            boolean moveToObjs = false;
                            // Policy for overwriting the existing object
                            boolean overwriteExisting = false;

                            // An obstacle counts as having imported geometry only if it displays
                            // as CAD geometry and that geometry is not empty.
                            Predicate<EgressBlockage> testHasCadGeom = o ->
                                    o.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
                                            !o.getProp(EgressBlockage.CAD_GEOM).get().node.isGeomEmpty(false);

                            IntPredicate testYesNoResult = option -> option == JOptionPane.YES_OPTION ||
                                    option == JOptionPane.NO_OPTION;

                            // Check if any of the obstacles already has a geometry
                            if ( blockages.stream().anyMatch(testHasCadGeom) ) {
                                int option = md.ui(() ->
                                        JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                Intl.intl("Do you want to overwrite the existing imported geometry in the "
                                                        + "selected obstacles?"),
                                                Intl.intl("Overwrite Existing Imported Geometry?"),
                                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                                // A cancelled or closed dialog returns a value other than YES or
                                // NO, so the whole edit is abandoned before anything is changed.
                                if ( !testYesNoResult.test(option) ) {
                                    return;
                                }

                                // NO keeps going but skips obstacles that already hold imported
                                // geometry; only YES lets the loop below replace them.
                                overwriteExisting = option == JOptionPane.YES_OPTION;

                                if ( !overwriteExisting ) {
                                    // When the user declines to overwrite and every selected
                                    // obstacle already has imported geometry, there is nothing
                                    // left to set, so the operation ends without opening an undo
                                    // entry.
                                    if ( theUtil.filter(blockages, testHasCadGeom).isExclusive() ) {
                                        return;
                                    }
                                }
                            }

                            Function<EgressBlockage, AABox> getUsefulSearchBounds =
                                    blkg -> {
                                        AABox bounds = blkg.getSearchGeom().getBoundingBox(new AABox());
                                        if ( bounds.isValid() ) { return bounds; }

                                        // An empty bounding box from the current search geometry
                                        // falls back to the explicitly set search geometry when
                                        // the two differ, so an obstacle whose effective geometry
                                        // is empty can still act as a move target.
                                        if ( blkg.getSetSearchGeom() != blkg.getSearchGeom() ) {
                                            bounds = blkg.getSetSearchGeom().getBoundingBox(new AABox());
                                        }
                                        return bounds;
                                    };
                            // Check if any of the obstacles has a valid search geometry
                            Predicate<EgressBlockage> testHasValidSearchGeom = o ->
                                    getUsefulSearchBounds.apply(o).isValid();
                            // The move question is asked only if at least one obstacle has usable
                            // search bounds; otherwise moveToObjs stays false and every obstacle
                            // gets the untransformed geometry.
                            if ( blockages.stream().anyMatch(testHasValidSearchGeom) ) {
                                int option = md.ui(() ->
                                        JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                                Intl.intl("Would you like to move the imported geometry to the selected"
                                                        + " obstacle's location?"),
                                                Intl.intl("Move Imported Geometry?"),
                                                JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                                if ( !testYesNoResult.test(option) ) { return; }

                                moveToObjs = option == JOptionPane.YES_OPTION;
                            }

                            int deleteOption = md.ui(() ->
                                    JOptionPane.showConfirmDialog(app.getActiveFrame(),
                                            String.format(Intl.intl("Do you want to delete the source object, \"%s\"?"),
                                                    ig.getName()),
                                            Intl.intl("Delete Imported Object?"),
                                            JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE));
                            if ( !testYesNoResult.test(deleteOption) ) { return; }

                            boolean delSource = deleteOption == JOptionPane.YES_OPTION;

                            // Deletion is started here, before any property is written, so that
                            // cancelling it aborts the edit cleanly; the returned runnable is only
                            // run later inside the undo block so the deletion lands in the same
                            // undo entry.
                            if ( delSource ) {
                                Pair<Deletion.DelStatus, Runnable> delResult =
                                        Delete.startUiDelete(app, md,
                                                Collections.singleton(ig), false);
                                // Abort the edit if the deletion was cancelled
                                if ( delResult.v1 == Deletion.DelStatus.CANCELLED ) {
                                    return;
                                }

                                deleteSource = delResult.v2;
                            }

                            // Translate geometry to a center point on the min z of the source
                            AABox igBounds = moveToObjs ? ig.getBounds() : new AABox();
                            Point3d igCenter = new Point3d(igBounds.getCenter());
                            // The anchor is the center of the source's bottom face, so the
                            // geometry sits on the destination rather than being centered through
                            // it.
                            igCenter.z = igBounds.getMinZ();
                            for ( EgressBlockage blkg : blockages ) {
                                // Obstacles that already hold imported geometry are left untouched
                                // unless the user chose to overwrite.
                                if ( !overwriteExisting && testHasCadGeom.test(blkg) ) {
                                    continue;
                                }

                                // Translate the geometry to the search geom if enabled
                                if ( !moveToObjs || !testHasValidSearchGeom.test(blkg) ) {
                                    newBlkgGeoms.add(new Pair<>(blkg, ig.getDisplayGeom()));
                                    continue;
                                }

                                // Destination: the linked imported geometry if valid, else the search geometry
                                Supplier<Point3d> getMoveDest = () -> {
                                    if ( blkg.getDisplayType() == EgressBlockage.DisplayType.CAD_GEOM &&
                                            blkg.getProp(EgressBlockage.LINK_CAD_GEOM_TO_SEARCH).get() ) {
                                        DisplayGeom dg = blkg.getProp(EgressBlockage.CAD_GEOM).get();
                                        AABox bounds = dg.node.getBoundingBox(new AABox());
                                        if ( bounds.isValid() ) {
                                            Point3d center = bounds.getCenter();
                                            center.z = bounds.getMinZ();
                                            return center;
                                        }
                                    }

                                    return getUsefulSearchBounds.apply(blkg).getCenter();
                                };
                                Point3d moveDest = getMoveDest.get();
                                // For example a source anchor of (2,2,0) and a destination of
                                // (5,6,1) gives a translation of (3,4,1).
                                ITransform xform = TransformUtil.translate(Util3D.vector(igCenter, moveDest));

                                // Get the transformed CAD geometry
                                IGeomNode blkgCad = ig.getGeom().quickTransform(xform.getInfo());

                                newBlkgGeoms.add(new Pair<>(blkg, new DisplayGeom(blkgCad, ig.getDisplayProps())));
                            }

                            // Wrap up the operation
                            try (MerlinData.WriteLock lock = md.lockWrite()) {
                                Undo.begin(Intl.intl("Set obstacle imported geometry"));
                                Undo.insertUndoEntry_restore(md, newBlkgGeoms.stream().map(e -> e.v1)
                                        .collect(Collectors.toList()));
                                for ( Pair<EgressBlockage, DisplayGeom> entry : newBlkgGeoms ) {
                                    entry.v1.setProp(EgressBlockage.CAD_GEOM, entry.v2);
                                }
                                deleteSource.run();
                                Undo.end(md);
                            }
                        } finally {
                            // Point choosing is stopped on every path, including early returns and
                            // exceptions, so the model view never stays in pick mode.
                            mv.stopChoosingPoints();
                            stopPicking();
                        }
                    });

                    UIHook.run(MerlinApp.getApp().getActiveFrame(), "Set obstacle imported geometry", op,
                            4);
                }

                @Override
                public void stopPicking() {

                }
            });
        }
    }

    /**
     * {@link VariantButton} property editing.
     */
    public static class VariantProp<ValType> extends ASinglePropConnection<HTMLBtn> {
        /**
         * Editor for the variant value
         */
        private final VariantButton<ValType> d_varEditor;

        /**
         * Whether the contents of the variant editor have been changed
         */
        private boolean d_modified;

        public VariantProp(CompElementActions.IObjectProp<ICompElement, IVariant<ValType>> prop, VariantButton<ValType> varEditor) {
            super(prop, varEditor);
            d_varEditor = varEditor;
            d_modified = false;
            // Any value change marks the connection modified, pushes the change, then reloads from
            // the objects so the button shows the stored result, which also clears the modified
            // flag.
            varEditor.addPropertyChangeListener("value", e -> {
                d_modified = true;
                onControlChanged();
                initFromProp();
            });
        }

        @Override
        protected boolean isModified(HTMLBtn comp) {
            return d_modified;
        }

        @Override
        protected void setModified(HTMLBtn comp, boolean modified) {
            d_modified = modified;
        }

        @Override
        public void setProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            setPropRecursive(String.format(Intl.intl("Edit %s"), d_varEditor.getPropDescription()),
                    (CompElementActions.IObjectProp) prop, objs,
                    d_varEditor.getValue_2());
        }

        @Override
        public void initFromProp(Object prop, Collection<? extends ICompElement> objs, HTMLBtn comp) {
            Object value = ((CompElementActions.IObjectProp<?, ?>)prop).get(MerlinApp.getApp().getData(), objs);
            // A mixed or non-variant value across the selection is shown as null.
            IVariant<ValType> d_currVal = value instanceof IVariant
                    ? (IVariant<ValType>)value : null;
            d_varEditor.setValue(d_currVal);
            setModified(comp, false);
        }
    }

    private static <PropT> CompElementActions.DefProp<PropT> newRestoreProp(Object prop) {
        return new CompElementActions.DefProp<PropT>(prop) {
            @Override
            protected void saveState(MerlinData md, Object prop, Collection<? extends ICompElement> objs, PropT newVal) {
                // Only objects that define the property locally are saved for undo, and only those
                // that can be restored.
                List<ICompElement> modObjs = CompElementActions.flattenToLocallyDefined(prop, objs);
                Undo.insertUndoEntry_restore(md, theUtil.filter(modObjs, IRestorable.class));
            }
        };
    }

}

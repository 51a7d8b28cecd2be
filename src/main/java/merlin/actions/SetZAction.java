/*
 * Moves the selected geometry vertically through a modeless dialog, and can optionally flatten it
 * to a single height. run measures the combined Z range of the valid objects, seeds the dialog,
 * and starts point picking so that a clicked point fills in an absolute target Z. On OK, setZ runs
 * under a write lock inside one undo group. It builds one transform per object for the chosen mode
 * (relative offset, absolute target, or snap to the nearest multiple) and passes them all to
 * TransformAction.transform. The count of objects that could not be flattened is then shown as a
 * warning.
 */
package merlin.actions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.SetZDialog;
import merlin.mv.ModelView;
import merlin.mv.tools.IPointPickListener;
import merlin.mv.tools.ZPickListener;

import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.IDOF;
import thunderheadeng.geometry.objs.transform.ITransform;
import thunderheadeng.geometry.objs.transform.ScaleXform;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.AbstractDlgListener;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.Pair;
import thunderheadeng.util.PropertySet;
import thunderheadeng.util.theUtil;

public class SetZAction extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SetZAction(), Intl.intl("Set Z..."));

    /**
     * Dialog properties saved on the last OK; the single instance held by UI_HOOK reuses them to
     * seed the dialog on later runs, and cancel or close never overwrites them.
     */
    private IPropertySet d_lastProps = null;

    public SetZAction() {
        SelectionObserver.add(this, IMerlinGeomSrc.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getApp().getData();
        // Enabled only while TransformAction.getValidObjs finds at least one object for the
        // current data.
        setEnabled(!TransformAction.getValidObjs(md).isEmpty());
    }

    @Override
    public void run(final MerlinApp app, MerlinData md) {
        ModelView mv = app.getModelView();
        // Set to true once any object's bounds have a non-zero Z extent; a flat object (minZ ==
        // maxZ) never sets it, and once true it stays true.
        boolean[] anyHasHeight = new boolean[1];

        Collection<IMerlinObj> transformObjs = TransformAction.getValidObjs(md);
        AABox bounds = new AABox();
        for (IMerlinGeomSrc obj : TransformAction.getGeom(md, transformObjs)) {
            AABox geomBounds = obj.getGeom().getBoundingBox(new AABox());
            anyHasHeight[0] = anyHasHeight[0] || geomBounds.getMinZ() != geomBounds.getMaxZ();
            bounds.add(geomBounds);
        }
        // If the box is not valid after the loop, for example when no geometry was added, both
        // limits fall back to 0.
        final double minz = bounds.isValid() ? bounds.getMinZ() : 0;
        final double maxz = bounds.isValid() ? bounds.getMaxZ() : 0;

        UnitDouble minZ = new UnitDouble(minz, Geometry.LENGTH_UNIT);
        UnitDouble maxZ = new UnitDouble(maxz, Geometry.LENGTH_UNIT);
        final SetZDialog dlg = new SetZDialog(app.getMainFrame(), minZ, maxZ, anyHasHeight[0]);
        // A picked point overrides the dialog: the current state is saved, the mode is switched to
        // absolute, the target is set to the point's Z, and the state is reloaded so every other
        // field keeps the user's values.
        final IPointPickListener pickListener = new ZPickListener() {
            @Override
            public void pointPicked(IMerlinGeomSrc source, UnitPoint3D p) {
                IPropertySet props = dlg.save();
                props.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
                props.set(SetZDialog.PROP_MOVE_TO_LOCATION, p.zu());
                dlg.load(props);
            }

            @Override
            public void stopPicking() {
            }
        };

        // set property defaults
        IPropertySet initProps;
        // Without earlier props, the default is an absolute move to the combined minimum Z, so the
        // lowest object's bottom stays where it is.
        if (d_lastProps != null) {
            initProps = d_lastProps;
        }
        else {
            initProps = new PropertySet();
            initProps.set(SetZDialog.PROP_MOVE_OPTION, SetZDialog.MoveOption.MOVE_ABS);
            initProps.set(SetZDialog.PROP_MOVE_TO_LOCATION, new UnitDouble(minz, Geometry.LENGTH_UNIT));
        }
        dlg.load(initProps);

        dlg.addDlgListener(new AbstractDlgListener() {
            @Override
            public void okPressed() {
                AMerlinOp op = new AMerlinOp() {
                    @Override
                    public void run(MerlinApp app, MerlinData md) {
                        int unflattened;
                        // The lock covers the whole undo group, so the selection-restore entry and
                        // every transform made by setZ undo as one "Set Z" step. transformObjs was
                        // captured when the dialog opened, not when OK is pressed.
                        try (MerlinData.WriteLock lock = md.lockWrite()) {
                            Undo.begin(Intl.intl("Set Z"));
                            Undo.insertUndoEntry_restoreSelection(md);
                            d_lastProps = dlg.save();
                            unflattened = setZ(app, md, transformObjs, d_lastProps);
                            Undo.end(md);
                        }

                        // The warning is shown only after the lock is released and the undo group
                        // has ended.
                        if (unflattened != 0) {
                            JOptionPane.showMessageDialog(app.getMainFrame(),
                                    String.format(Intl.intl("%d objects could not be flattened."), unflattened), Intl.intl("Unflattened Objects"),
                                    JOptionPane.WARNING_MESSAGE);
                        }
                    }
                };
                UIHook.run(null, "SetZAction", op, 0);
                // Point picking is stopped on OK, cancel and close alike, so the pick listener
                // does not outlive the dialog.
                mv.stopChoosingPoints();
            }

            @Override
            public void cancelPressed() {
                mv.stopChoosingPoints();
            }

            @Override
            public void closePressed() {
                mv.stopChoosingPoints();
            }
        });

        dlg.doModeless();
        // Picking starts through md.ui after the modeless dialog is shown, so clicks in the model
        // view reach pickListener while the dialog is open.
        md.ui(() -> {
            mv.startChoosingPoints(pickListener);
        });
    }

    /** returns the number of inputs counted as unflattened. */
    private static int setZ(MerlinApp app, MerlinData md, Collection<? extends IMerlinObj> selObjs, IPropertySet dlgProps) {
        // Builds one TransformInfo per object for the chosen mode, applies them, and returns how
        // many objects could not be flattened. The unboxing cast expects PROP_FLATTEN to hold a
        // Boolean.
        boolean flattenObjs = (Boolean) dlgProps.get(SetZDialog.PROP_FLATTEN);
        // Cache keyed by (target z, invertible), so objects sharing a flatten height reuse one
        // TransformInfo.
        Map<Pair<Double, Boolean>, TransformInfo> flattenTransforms = new HashMap<>();
        Function<Pair<Double, Boolean>, TransformInfo> newFlattenTransform = p -> {
            double z = p.v1;
            boolean invertible = p.v2;

            // A Z scale of 0 collapses every point to one height. 1e-9 keeps a tiny non-zero
            // scale, which is the fallback when an object's DOF does not accept the exact flatten.
            double sz = invertible ? 1e-9 : 0;
            ITransform flattenXform = TransformUtil.translate(0, 0, z);
            return flattenXform.concatenate(new ScaleXform(1, 1, sz)).getInfo();
        };

        // One-element array so the lambdas addMoveObj and getObjXform can increment the count.
        int[] unflattened = new int[] {0};

        List<IMerlinGeomSrc> geomObjs = new ArrayList<>(TransformAction.getGeom(md, selObjs));

        final List<Pair<IMerlinGeomSrc, TransformInfo>> xformObjs;
        switch ((SetZDialog.MoveOption) dlgProps.get(SetZDialog.PROP_MOVE_OPTION)) {
            case MOVE_REL:
                // The offset is read in Geometry.LENGTH_UNIT, matching the translation units.
                double value = ((UnitDouble) dlgProps.get(SetZDialog.PROP_OFFSET_LOCATION)).get(Geometry.LENGTH_UNIT);
                TransformInfo xform = TransformUtil.translate(0, 0, value).getInfo();

                // Without flattening, every object shares the one translation.
                if (!flattenObjs) {
                    xformObjs = theUtil.map(geomObjs, o -> new Pair<>(o, xform));
                }
                else {
                    xformObjs = new ArrayList<>(geomObjs.size());
                    for (IMerlinGeomSrc obj : geomObjs) {
                        IDOF dof = obj.getGeom().getDOF();
                        double minz = obj.getBounds().getMinZ();
                        TransformInfo fxform = flattenTransforms.computeIfAbsent(new Pair<>(minz, false), newFlattenTransform);
                        // The exact flatten is tried first, then the invertible one. If neither is
                        // accepted, the identity is used and the object is counted, but it still
                        // gets the offset.
                        if (!fxform.isAccepted(dof)) {
                            fxform = flattenTransforms.computeIfAbsent(new Pair<>(minz, true), newFlattenTransform);
                            if (!fxform.isAccepted(dof)) {
                                fxform = TransformUtil.IDENTITY_INFO;
                                unflattened[0]++;
                            }
                        }

                        TransformInfo oxform = xform.concatenate(fxform.xform);
                        xformObjs.add(new Pair<>(obj, oxform));
                    }
                }
                break;

            case MOVE_ABS:
                double newz = ((UnitDouble) dlgProps.get(SetZDialog.PROP_MOVE_TO_LOCATION)).get(Geometry.LENGTH_UNIT);

                List<IMerlinGeomSrc> geoms = geomObjs;
                xformObjs = new ArrayList<>();

                // Moves an object so its bottom lands on newz; for example, minz 1.5 and newz 4
                // give dz 2.5.
                Consumer<IMerlinGeomSrc> addMoveObj = obj -> {
                    double minz = obj.getBounds().getMinZ();
                    double dz = newz - minz;
                    TransformInfo oxform = TransformUtil.translate(0, 0, dz).getInfo();
                    xformObjs.add(new Pair<>(obj, oxform));
                };

                if (!flattenObjs) {
                    geoms.forEach(addMoveObj);
                }
                else {
                    // With flattening, both variants for newz are built once and objects are split
                    // by which one their DOF accepts. An object whose DOF rejects both is counted
                    // and gets a plain move, so it still lands at newz, unflattened.
                    TransformInfo uixform = flattenTransforms.computeIfAbsent(new Pair<>(newz, false), newFlattenTransform);
                    TransformInfo ixform = flattenTransforms.computeIfAbsent(new Pair<>(newz, true), newFlattenTransform);
                    List<IMerlinGeomSrc> uiobjs = new ArrayList<>();
                    List<IMerlinGeomSrc> iobjs = new ArrayList<>();
                    for (IMerlinGeomSrc obj : geoms) {
                        IDOF dof = obj.getGeom().getDOF();
                        if (uixform.isAccepted(dof)) {
                            uiobjs.add(obj);
                        }
                        else if (ixform.isAccepted(dof)) {
                            iobjs.add(obj);
                        }
                        else {
                            unflattened[0]++;
                            addMoveObj.accept(obj);
                        }
                    }

                    // Resulting order: plain-moved rejects first (added inside the loop), then the
                    // exact-flatten group, then the invertible group.
                    uiobjs.stream().map(o -> new Pair<>(o, uixform)).forEach(xformObjs::add);
                    iobjs.stream().map(o -> new Pair<>(o, ixform)).forEach(xformObjs::add);
                }
                break;

            case MOVE_TO_MULTIPLE:
                double offset = ((UnitDouble) dlgProps.get(SetZDialog.PROP_MULTIPLE_OFFSET)).get(Geometry.LENGTH_UNIT);
                double scale = ((UnitDouble) dlgProps.get(SetZDialog.PROP_MULTIPLE_SCALE)).get(Geometry.LENGTH_UNIT);

                Function<IMerlinGeomSrc, TransformInfo> getObjXform = obj -> {
                    double minz = obj.getBounds().getMinZ();

                    // Snaps the bottom to the nearest grid level offset + i*scale. For example,
                    // offset 0.5, scale 2 and minz 3.2 give (3.2-0.5)/2 = 1.35, which rounds to 1,
                    // so z = 2.5 and the object moves down 0.7.
                    double i = Math.round((minz - offset) / scale);
                    double z = offset + i * scale;

                    if (flattenObjs) {
                        IDOF dof = obj.getGeom().getDOF();

                        // Same order as the other modes: exact flatten at the snapped z, then
                        // invertible. If neither is accepted, the object is counted and falls
                        // through to a plain translation of z - minz.
                        TransformInfo uixform = flattenTransforms.computeIfAbsent(new Pair<>(z, false), newFlattenTransform);
                        if (uixform.isAccepted(dof)) {
                            return uixform;
                        }
                        TransformInfo ixform = flattenTransforms.computeIfAbsent(new Pair<>(z, true), newFlattenTransform);
                        if (ixform.isAccepted(dof)) {
                            return ixform;
                        }
                        unflattened[0]++;
                    }

                    return TransformUtil.translate(0, 0, z - minz).getInfo();
                };

                xformObjs = geomObjs.stream().map(obj -> {
                    TransformInfo ti = getObjXform.apply(obj);
                    // Identity transforms are dropped, so objects already on a grid level are not
                    // passed to TransformAction.transform. toList returns an unmodifiable list.
                    return ti.isIdentity() ? null : new Pair<>(obj, ti);
                }).filter(entry -> entry != null).toList();
                break;

            default:
                // An unrecognised move option returns before any transform is applied.
                return unflattened[0];
        }

        // Every mode ends here; all objects are transformed in one call while the caller holds the
        // write lock.
        TransformAction.transform(app, md, xformObjs);
        return unflattened[0];
    }
}

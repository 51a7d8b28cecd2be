package merlin.mv.gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.BiFunction;
import javax.vecmath.Point3d;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.CompElementActions;
import merlin.data.ICompElement;
import merlin.data.MeasurementRegionObj;
import merlin.data.MerlinData;
import merlin.data.MerlinSelectionModel;
import merlin.data.PredefTags;
import merlin.data.egress.agents.EgressAgent;
import merlin.data.egress.agents.IOccCount;
import merlin.data.egress.geom.EgressCorridor;
import merlin.data.egress.geom.EgressStair;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.geom.IEgressOccupiable;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.gui.labels.WrappedComp;
import merlin.unitsystem.UnitSystem;
import merlin.util.MerlinProps;
import merlin.util.MerlinUtil;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;
import thunderheadeng.geometry.AABox;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiTextField;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.gui.guiValueField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.TriConsumer;

public class SelectionEditorPanel extends APropEditPanel<MerlinProps> implements IEventObserver {

    public interface IPropConnection extends IEventObserver {
        public void bind(Collection<ICompElement> objs);

        public void release();

        public void commit();
    }

    public static class DoublePropConn extends NumberPropConn<Double> {
        public DoublePropConn(CompElementActions.IObjectProp<ICompElement, Double> prop, guiDoubleField control) {
            super(prop, (guiValueField) control, Double.class);
        }
    }

    public static class UDPropConnection extends NumberPropConn<UnitDouble> {
        public UDPropConnection(CompElementActions.IObjectProp<ICompElement, UnitDouble> prop,
                guiUnitDoubleField control) {
            super(prop, (guiValueField) control, UnitDouble.class);
        }
    }

    private static class RampSect extends EditorPanel {
        private static final long serialVersionUID = 8041411753500460637L;

        public RampSect() {
            guiDoubleField fldSlope = new guiDoubleField();
            fldSlope.setEditable(false);
            addConnection(new DoublePropConn(new CompElementActions.DefProp<>(EgressCorridor.SLOPE), fldSlope));

            guiUnitDoubleField fldSlopeAngle = new MerlinUDF(7);
            fldSlopeAngle.setEditable(false);
            addConnection(new SlopeAngleConn(fldSlopeAngle));

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.LENGTH), fldLen));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(Intl.intl("Incline Angle:"), fldSlopeAngle);
            gb.addRow(Intl.intl("Incline (rise/run):"), fldSlope);
            gb.addRow(EgressCorridor.LENGTH.getNameWithColon(), fldLen);
        }

        private static class SlopeAngleConn extends UDPropConnection {
            public SlopeAngleConn(guiUnitDoubleField field) {
                super(new CompElementActions.DefProp<>(EgressCorridor.SLOPE), field);
            }

            @Override
            public void initFromVal(Object val, guiValueField<UnitDouble> comp) {
                // The slope property holds a rise/run ratio, so it is turned into an angle before
                // the field shows it. Other values, such as a mixed-selection marker, pass through
                // unchanged.
                if (val instanceof Double) {
                    val = RampSect.getSlopeAngle((Double) val);
                }
                super.initFromVal(val, comp);
            }
        }

        /**
         * Converts rise/run to an angle in radians with atan. For example, slope 1.0 gives about
         * 0.785 rad (45 degrees). NaN is passed through as a NaN angle instead of going to atan.
         */
        public static UnitDouble getSlopeAngle(double slope) {
            if (Double.isNaN(slope)) {
                return new UnitDouble(slope, SI.RADIAN);
            }

            double slopeAngle = Math.atan(slope);
            return new UnitDouble(slopeAngle, SI.RADIAN);
        }
    }

    private static class StairSect extends EditorPanel {
        private static final long serialVersionUID = -5785590882396541290L;

        public StairSect() {
            MerlinUDF fldRiser = new MerlinUDF(6);
            IPropConnection connRiser = new UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RISE),
                    fldRiser);
            addConnection(connRiser);

            MerlinUDF fldTread = new MerlinUDF(6);
            IPropConnection connTread = new UDPropConnection(new CompElementActions.DefProp<>(EgressStair.TREAD_RUN),
                    fldTread);
            addConnection(connTread);

            guiUnitDoubleField fldLen = new MerlinUDF(0);
            fldLen.setEditable(false);
            addConnection(new UDPropConnection(new CompElementActions.DefProp<>(EgressCorridor.LENGTH), fldLen));

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;
            gb.addRow(lblOverride(this, EgressStair.TREAD_RISE), fldRiser);
            gb.addRow(lblOverride(this, EgressStair.TREAD_RUN), fldTread);
            gb.addRow(EgressCorridor.LENGTH.getNameWithColon(), fldLen);
        }
    }

    private static class BoundsSect extends EditorPanel {
        private static final long serialVersionUID = -6736958249381526284L;

        private guiTextField d_xBoundsFld;
        private guiTextField d_yBoundsFld;
        private guiTextField d_zBoundsFld;
        volatile private Thread d_lastUpdaterThread;

        public BoundsSect() {
            d_lastUpdaterThread = null;

            setPreferredSize(new Dimension(150, 70));

            d_xBoundsFld = new guiTextField();
            d_yBoundsFld = new guiTextField();
            d_zBoundsFld = new guiTextField();
            d_xBoundsFld.setEditable(false);
            d_yBoundsFld.setEditable(false);
            d_zBoundsFld.setEditable(false);

            Dimension preferredSize = d_xBoundsFld.getPreferredSize();
            // Widens the fields by 30% over their default preferred width so that two values with
            // units fit, for example "1.00 m, 2.00 m".
            preferredSize.width *= 1.3;
            d_xBoundsFld.setPreferredSize(preferredSize);
            d_yBoundsFld.setPreferredSize(preferredSize);
            d_zBoundsFld.setPreferredSize(preferredSize);

            // An agent location overrides these bounds, so the labels are marked as overridden
            // when that property is set.
            Set<Object> boundsOverridingProps = Set.of(EgressAgent.LOC);
            WrappedComp<guiLabel> boundsXLbl = lblOverride(this, Intl.intl("X Bounds:"), "", boundsOverridingProps);
            WrappedComp<guiLabel> boundsYLbl = lblOverride(this, Intl.intl("Y Bounds:"), "", boundsOverridingProps);
            WrappedComp<guiLabel> boundsZLbl = lblOverride(this, Intl.intl("Z Bounds:"), "", boundsOverridingProps);

            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 3;
            gb.addRow(boundsXLbl, d_xBoundsFld, 1.0, 0);
            gb.addRow(boundsYLbl, d_yBoundsFld, 1.0, 0);
            gb.addRow(boundsZLbl, d_zBoundsFld, 1.0, 0);

            addConnection(new Updater());
        }

        public void addToLayout(GridBagHelper gb) {
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(Intl.intl("X Bounds:"), d_xBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Y Bounds:"), d_yBoundsFld, 1.0, 0);
            gb.addRow(Intl.intl("Z Bounds:"), d_zBoundsFld, 1.0, 0);
            gb.popSpacing();
        }

        /**
         * Merges the bounds of every selected IMerlinGeomSrc into one box and shows its per-axis
         * range in the current display length unit. A null set behaves like an empty one.
         */
        private void updateMinMax(Set<ICompElement> objs) {
            AABox bb = new AABox();
            if (objs != null) {
                for (ICompElement ice : objs) {
                    if (ice instanceof IMerlinGeomSrc) {
                        AABox box = ((IMerlinGeomSrc) ice).getBounds();
                        bb.add(box);
                    }
                }
            }

            Unit u = Geometry.LENGTH_UNIT;
            Point3d boundsMin = bb.getMin();
            Point3d boundsMax = bb.getMax();

            MerlinApp app = MerlinApp.getApp();
            UnitSystem us = app.getUnitSystem();
            Unit length = us.getLength();
            BiFunction<Double, Double, String> formatBounds = (min, max) -> {
                // An empty AABox is taken to have min greater than max on each axis, so a
                // selection with no geometry sources shows as unknown instead of a reversed range.
                if (min > max) {
                    return Intl.intl("<unknown>");
                }
                // Unbounded extents make the difference overflow to at least Double.MAX_VALUE, and
                // this is reported as infinite instead of printing huge numbers.
                if (max - min >= Double.MAX_VALUE) {
                    return Intl.intl("<infinite>");
                }
                return String.format("%1.2f %s, %1.2f %s", UnitDouble.convert(min, u, length), length,
                        UnitDouble.convert(max, u, length), length);
            };

            TriConsumer<guiTextField, Double, Double> updateFld = (fld, min, max) -> {
                String boundsStr = formatBounds.apply(min, max);
                fld.setText(boundsStr);
                fld.setToolTipText(boundsStr);
                // Moving the caret back to 0 keeps the start of a long bounds string visible in
                // the narrow field. The full text stays available in the tooltip.
                fld.setCaretPosition(0);
            };
            updateFld.accept(d_xBoundsFld, boundsMin.x, boundsMax.x);
            updateFld.accept(d_yBoundsFld, boundsMin.y, boundsMax.y);
            updateFld.accept(d_zBoundsFld, boundsMin.z, boundsMax.z);

            // The whole section is hidden when no selected element has geometry to contribute
            // bounds.
            setVisible(bb.isValid());
        }

        private class Updater implements IPropConnection {
            @Override
            public void bind(Collection<ICompElement> objs) {
                update(null);
            }

            @Override
            public void commit() {
            }

            @Override
            public void release() {
                // Nulling the marker makes any pending PropUpdater see a mismatch and skip its
                // event-thread update.
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                // The thread only acts as a token, and all real work is posted back to the event
                // queue. The currently selected elements are read at that point, so the objects
                // passed to bind are ignored.
                d_lastUpdaterThread = new Thread(new PropUpdater());
                d_lastUpdaterThread.start();
            }
        }

        private class PropUpdater implements Runnable {
            @SuppressWarnings("unused")
            public PropUpdater() {
            }

            @Override
            public void run() {
                // A newer update has superseded this one
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return;
                }

                // Swing components may only be touched on the event dispatch thread, so the
                // selection is read and the fields are updated there, not on this worker thread.
                EventQueue.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        MerlinApp app = MerlinApp.getApp();
                        MerlinData md = app.getData();
                        MerlinSelectionModel sel = md.selection;
                        Set<ICompElement> objs = sel.getSelected(ICompElement.class);
                        updateMinMax(objs);
                    }
                });
            }
        }
    }

    @SuppressWarnings("unused")
    private static class RegionInfoSect extends EditorPanel {
        private static final long serialVersionUID = 1L;
        private MerlinUDF d_regionArea;

        public RegionInfoSect() {
            d_regionArea = new MerlinUDF(4);
            d_regionArea.setEditable(false);
            addConnection(new UDPropConnection(new MsrRegionAreaProp(), d_regionArea));

            guiPanel p = new guiPanel(new GridBagLayout());
            GridBagUtil.add(p, new guiLabel(MeasurementRegionObj.MSR_AREA.getNameWithColon()), 0, 0, 1, 1, 0, 6, 0, 0,
                    0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_regionArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);
        }
    }

    private static class MsrRegionAreaProp implements CompElementActions.IObjectProp<ICompElement, UnitDouble> {
        @Override
        public void set(MerlinData md, Collection<? extends ICompElement> objs, UnitDouble newVal) {
        }

        @Override
        public Collection<? extends ICompElement> filterObjs(Collection<? extends ICompElement> objs) {
            return objs;
        }

        @Override
        public Object get(MerlinData md, Collection<? extends ICompElement> objs) {
            // The area sums only MeasurementRegionObj instances found by flattening the selection.
            // If there are none, the property is reported as not supported so the field can show
            // that.
            Collection<MeasurementRegionObj> regions = MerlinUtil.flatten(objs, MeasurementRegionObj.class);

            if (regions.isEmpty()) {
                return ICompElement.NOT_SUPPORTED;
            }

            // Starting from a zero area in Geometry.AREA_UNIT gives the sum a defined unit even
            // with a single region.
            UnitDouble totArea = new UnitDouble(0, Geometry.AREA_UNIT);
            for (MeasurementRegionObj obj : regions) {
                totArea = totArea.add(obj.getXYArea());
            }

            return totArea;
        }
    }

    private static class RoomPropSect extends EditorPanel {
        private static final long serialVersionUID = -7690179246229293050L;

        public RoomPropSect() {
            GridBagHelper gb = new GridBagHelper(this);
            gb.rowSpace = 1;

            addRefugeCheckbox(this, gb, IEgressComp.REFUGE_AREA, PredefTags.SAFE.name);

            addSpeedModifier(this, gb);

            addCapacityEditor(this, gb);
        }
    }

    private static class RoomInfoSect extends EditorPanel {
        private static final long serialVersionUID = -7471856652914712994L;

        private guiUnitDoubleField d_fldArea;
        private guiIntField d_fldOccs;
        private guiUnitDoubleField d_fldDens;
        volatile private Thread d_lastUpdaterThread;
        private guiLabel d_labArea;
        private guiLabel d_labOccs;
        private guiLabel d_labDens;

        public RoomInfoSect() {
            d_lastUpdaterThread = null;

            d_labArea = new guiLabel(IEgressOccupiable.AREA.getNameWithColon());
            d_fldArea = new MerlinUDF(4);
            d_fldArea.setEditable(false);

            d_labOccs = new guiLabel(IEgressOccupiable.OCC_COUNT.getNameWithColon());
            d_fldOccs = new guiIntField(0);
            d_fldOccs.setEditable(false);

            d_labDens = new guiLabel(Intl.intl("Density:"));
            d_fldDens = new MerlinUDF(3);
            d_fldDens.setEditable(false);

            Dimension preferredSize = d_fldArea.getPreferredSize();
            preferredSize.width *= 1.15;
            d_fldArea.setPreferredSize(preferredSize);
            d_fldOccs.setPreferredSize(preferredSize);
            d_fldDens.setPreferredSize(preferredSize);

            guiPanel p = new guiPanel(new GridBagLayout());
            GridBagUtil.add(p, d_labArea, 0, 0, 1, 1, 0, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_fldArea, 1, 0, 1, 1, 0, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_labOccs, 0, 1, 1, 1, 3, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_fldOccs, 1, 1, 1, 1, 3, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_labDens, 0, 2, 1, 1, 3, 6, 0, 0, 0, 0, 0, GridBagConstraints.WEST);
            GridBagUtil.add(p, d_fldDens, 1, 2, 1, 1, 3, 12, 0, 0, 0, 0, 0, GridBagConstraints.WEST);

            setLayout(new BorderLayout());
            add(p, BorderLayout.CENTER);

            addConnection(new Updater());
        }

        public void addToLayout(GridBagHelper gb) {
            gb.pushSpacing(gb.colSpace, 3);
            gb.addRow(d_labArea, d_fldArea, 1.0, 0);
            gb.addRow(d_labOccs, d_fldOccs, 1.0, 0);
            gb.addRow(d_labDens, d_fldDens, 1.0, 0);
            gb.popSpacing();
        }

        /**
         * Sums one UnitDouble property over all leaf elements and skips elements that lack it. It
         * falls back to zero in defUnit when no leaf contributes. It returns null only when
         * superseded.
         */
        private UnitDouble accumulateUD(Object prop, Collection<ICompElement> objs, Unit defUnit) {
            UnitDouble udSum = null;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);
            for (ICompElement leaf : dColl) {
                // This is checked once per leaf so a long accumulation stops early once a newer
                // update or release() replaces this thread. Callers must recheck, because null
                // here means the work was superseded.
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return null;
                }

                Object property = leaf.getProperty(prop);
                if (property != null && property != ICompElement.NOT_SUPPORTED) {
                    // Any value other than null or NOT_SUPPORTED is assumed to be a UnitDouble,
                    // and any other type would throw ClassCastException here.
                    UnitDouble ud = (UnitDouble) property;

                    if (udSum == null) {
                        // The first value found is kept with its own unit, and later values are
                        // added to it.
                        udSum = ud;
                    } else {
                        udSum = udSum.add(ud);
                    }
                }
            }

            if (udSum == null) {
                udSum = new UnitDouble(0, defUnit);
            }

            return udSum;
        }

        private int accumulateInt(Object prop, Collection<ICompElement> objs) {
            int sum = 0;

            Collection<ICompElement> dColl = MerlinUtil.flattenComposites(objs);
            for (ICompElement leaf : dColl) {
                // Returning 0 on supersession cannot be told apart from a real zero count, which
                // is why run() rechecks the thread after both sums.
                if (d_lastUpdaterThread != Thread.currentThread()) {
                    return 0;
                }

                Object property = leaf.getProperty(prop);
                if (property != null && property != ICompElement.NOT_SUPPORTED) {
                    Integer i = (Integer) property;
                    if (i != null) {
                        sum += i;
                    }
                }
            }

            return sum;
        }

        private class Updater implements IPropConnection {
            private Collection<ICompElement> d_objs;

            @Override
            public void bind(Collection<ICompElement> objs) {
                d_objs = objs;
                update(null);
            }

            @Override
            public void commit() {
            }

            @Override
            public void release() {
                // Clearing the stored objects and the thread marker makes any in-flight
                // PropUpdater stop at its next check, and a later update() sums an empty list.
                d_objs = Collections.EMPTY_LIST;
                d_lastUpdaterThread = null;
            }

            @Override
            public void update(Events events) {
                // Each update captures the current d_objs in a new runnable, so a later bind()
                // does not change the set an earlier thread is summing.
                d_lastUpdaterThread = new Thread(new PropUpdater(d_objs));
                d_lastUpdaterThread.start();
            }
        }

        private class PropUpdater implements Runnable {
            private final Collection<ICompElement> d_elements;

            public PropUpdater(Collection<ICompElement> elements) {
                d_elements = elements;
            }

            @Override
            public void run() {
                MerlinData md = MerlinApp.getAppData();

                // The read lock is held while leaf properties are read on this worker thread. The
                // field updates are queued to the event dispatch thread and run after the lock is
                // released.
                try (MerlinData.ReadLock lock = md.lockRead()) {
                    final UnitSystem us = MerlinApp.getApp().getUnitSystem();
                    final Unit areaUnit = us.getUnit(4);
                    final UnitDouble area = accumulateUD(IEgressOccupiable.AREA, d_elements, areaUnit);
                    final int occs = accumulateInt(IEgressOccupiable.OCC_COUNT, d_elements);

                    // The accumulators return 0 or null once a newer update has replaced this
                    // thread. Stopping here keeps those partial sums from reaching the fields or
                    // being divided.
                    if (d_lastUpdaterThread != Thread.currentThread()) {
                        return;
                    }

                    final double a = area.getValue(areaUnit);
                    // With no area, a is 0.0 and the floating-point division gives NaN or Infinity
                    // rather than throwing. For example, 10 occupants over 0 area gives Infinity,
                    // and 0 occupants over 0 area gives NaN.
                    final UnitDouble dens = new UnitDouble(occs / a, us.getUnit(3));

                    EventQueue.invokeLater(() -> {
                        d_fldArea.setValue(area);
                        d_fldOccs.setValue(occs);
                        d_fldDens.setValue(dens);
                    });
                }
            }
        }
    }

    private static void addCapacityEditor(EditorPanel panel, GridBagHelper gb) {
        CapacityEditor editor = new CapacityEditor();
        CompElementActions.DefProp prop = new CompElementActions.DefProp<>(IEgressOccupiable.PROP_CAPACITY);
        ValEditorConn<IOccCount, ?> connection = new ValEditorConn<>(prop, editor);
        panel.addConnection(connection);

        WrappedComp<guiMultiStateCheckBox> enableCapacityCb = checkBoxOverride(panel, IEgressOccupiable.PROP_CAPACITY, true);
        panel.addConnection(new BoolPropConnection(new CompElementActions.DefProp(IEgressOccupiable.PROP_CAPACITY_ENABLED), enableCapacityCb.comp) {
            @Override
            public void apply(CompElementActions.IObjectProp<ICompElement, Boolean> prop, Collection<? extends ICompElement> objs, Boolean val) {
                super.apply(prop, objs, val);
                // Once the enabled flag is applied, the capacity editor is refreshed from its
                // property so that it reflects the new enabled state.
                connection.initFromProp();
            }
        });
        // Links the checkbox to the editor so that the capacity editor follows the enabled
        // checkbox.
        LinkStatus.link(enableCapacityCb.comp, editor);

        gb.addRow(enableCapacityCb, editor, 0, 1.0);
    }

}

package merlin.actions.importgeom;

import java.awt.Color;
import java.io.File;
import java.io.IOException;

import javafx.stage.FileChooser;

import javax.vecmath.Matrix4d;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.geom.Geometry;
import merlin.gui.MerlinUDF;

import org.jscience.physics.units.NonSI;
import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.cad.in.CadReader;
import thunderheadeng.geometry.objs.node.GeomNodeUtil;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.wizard.AWizardCard;
import thunderheadeng.scene3d.geom.IPrimProps;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitPoint3D;
import thunderheadeng.util.Events;
import thunderheadeng.util.IPropertySet;

/**
 * Imports CAD and BIM files: the CAD library reads the file (see {@link CadReader}); each part it
 * gives becomes imported geometry, scaled from the file's length unit and placed with the file's
 * origin at the chosen point.
 */
public class ImportCAD implements IImporter {

    /**
     * One filter covers every extension the CAD library is given to read.
     */
    private static final FileChooser.ExtensionFilter[] FILTERS = {
            new FileChooser.ExtensionFilter(Intl.intl("CAD and BIM Files (*.dxf, *.dwg, *.ifc, *.fbx, *.obj, *.stl)"),
                    "*.dxf", "*.dwg", "*.ifc", "*.fbx", "*.obj", "*.stl") };

    /** The length unit of the file's coordinates. */
    public static final IPropertySet.Prop<Unit<?>> UNIT = new IPropertySet.Prop<>("ImportCAD.UNIT", SI.METER);
    /** Where the file's origin goes in the model. */
    public static final IPropertySet.Prop<UnitPoint3D> ORIGIN = new IPropertySet.Prop<>("ImportCAD.ORIGIN",
            new UnitPoint3D(0, 0, 0, Geometry.LENGTH_UNIT));

    /**
     * The units offered in the wizard's unit box.
     */
    private static final Unit<?>[] UNITS = { SI.METER, SI.CENTI(SI.METER), SI.MILLI(SI.METER), NonSI.FOOT, NonSI.INCH };
    /**
     * Every imported part is drawn with these same light gray properties.
     */
    private static final IPrimProps PROPS = new IPrimProps.GenericProps(Color.LIGHT_GRAY, null, 1, IPrimProps.DEF_STIPPLE, 1, 0);

    @Override
    public FileChooser.ExtensionFilter[] getFileFilters() {
        return FILTERS;
    }

    /**
     * There are no defaults per extension; UNIT and ORIGIN carry their own default values.
     */
    @Override
    public void initDefaultOptions(MerlinData md, String ext, IPropertySet options) {
    }

    @Override
    public boolean getAllowNewFile(MerlinData md, String ext, IPropertySet options) {
        // Any file of these types may start a new model.
        return true;
    }

    /**
     * No option here names a model object, so nothing needs updating.
     */
    @Override
    public void update(MerlinData md, Events events, IPropertySet options) {
    }

    @Override
    public AWizardCard<IPropertySet> getCard(IPropertySet options) {
        return new PlacementCard();
    }

    @Override
    public void cleanup(IPropertySet options) {
    }

    @Override
    public Result read(MerlinApp app, String fn, IPropertySet options) throws IOException {
        // This is the size of one file unit in model length units. If the model unit is the metre,
        // a file in millimetres gives 0.001.
        double scale = new UnitDouble(1, options.get(UNIT)).getValue(Geometry.LENGTH_UNIT);
        Matrix4d xform = new Matrix4d();
        xform.setIdentity();
        // After setIdentity this is a uniform scale; setTranslation then sets only the
        // translation, so the origin is not scaled. With that millimetre file and an origin of (5,
        // 0, 0) m, the file point (1000, 0, 0) lands at (6, 0, 0).
        xform.setScale(scale);
        xform.setTranslation(options.get(ORIGIN).getVector3dValue(Geometry.LENGTH_UNIT));
        TransformInfo ti = new TransformInfo(xform);
        File f = new File(fn);
        // The group of imported parts takes the file's name.
        GeomComposite<ICompElement> root = new GeomComposite<>(f.getName());
        for (CadReader.Part part : CadReader.read(f)) {
            root.add(new ImportedGeom(part.name, GeomNodeUtil.newNode(part.geom.transform(ti, 0)), PROPS));
        }
        return new Result(root);
    }

    /** The wizard page of the file's length unit and placement. */
    private static class PlacementCard extends AWizardCard<IPropertySet> {
        private static final long serialVersionUID = 1L;

        private final guiComboBox<Unit<?>> d_unit = new guiComboBox<>(UNITS);
        /**
         * The X, Y and Z fields of the origin, in that order.
         */
        private final MerlinUDF[] d_origin = { new MerlinUDF(0), new MerlinUDF(0), new MerlinUDF(0) };

        PlacementCard() {
            super(Intl.intl("Units and Placement"));
            GridBagHelper gb = new GridBagHelper(this, true);
            gb.addRow(Intl.intl("File length unit:"), d_unit);
            gb.addRow(Intl.intl("Place the file's origin at X:"), d_origin[0]);
            gb.addRow(Intl.intl("Y:"), d_origin[1]);
            gb.addRow(Intl.intl("Z:"), d_origin[2]);
            gb.finalizeRows();
        }

        @Override
        public boolean isActionEnabled(IPropertySet data, int action) {
            // This is the only page, so Back and Finish are the only actions.
            return action == ACTION_BACK || action == ACTION_FINISH;
        }

        @Override
        public void initFrom(IPropertySet data) {
            d_unit.setSelectedItem(data.get(UNIT));
            UnitPoint3D p = data.get(ORIGIN);
            d_origin[0].set(p.xu());
            d_origin[1].set(p.yu());
            d_origin[2].set(p.zu());
        }

        @Override
        public void saveTo(IPropertySet data) {
            data.set(UNIT, (Unit<?>) d_unit.getSelectedItem());
            data.set(ORIGIN, new UnitPoint3D(d_origin[0].get(), d_origin[1].get(), d_origin[2].get()));
        }

        @Override
        public AWizardCard<?> getNext() {
            // Returning null makes this the last page.
            return null;
        }
    }
}

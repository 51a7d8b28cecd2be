/*
 * Provides a button that shows an occupant shape's formatted text and, when clicked, opens a modal
 * dialog holding a ShapePnl for editing that shape. The panel is loaded from the stored shape,
 * lets the user choose a cylinder or polygon shape on separate cards, and on confirmation builds a
 * new OccShape. The editor stores that shape only if it differs, then refreshes its text, marks
 * itself modified and fires a "value" property change. ShapePnl ties each reduce-diameter checkbox
 * to its field and label, and its validation rejects a narrow-geometry diameter that is not below
 * the regular diameter.
 */
package merlin.gui.agents;

import static merlin.data.egress.agents.OccProfile.PROP_DIAMETER;
import static merlin.data.egress.agents.OccProfile.PROP_GEOM_DIAMETER;
import static merlin.data.egress.agents.OccProfile.PROP_HEIGHT;
import static merlin.data.egress.agents.OccProfile.PROP_MIN_SQUEEZE_FACTOR_CONST;
import static merlin.data.egress.agents.OccProfile.PROP_SHAPE;
import static merlin.data.egress.agents.OccProfile.PROP_VEHICLE_SHAPE;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.util.Objects;
import java.util.Optional;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JComponent;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.EditProps;
import merlin.actions.MerlinOp;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.egress.agents.OccProfile.OccShape;
import merlin.data.egress.agents.VehicleShape;
import merlin.gui.MerlinComboBox;
import merlin.gui.MerlinUDF;
import merlin.gui.UnitUpdator;
import merlin.gui.labels.ILabelGenerator;
import merlin.gui.labels.WrappedComp;
import merlin.gui.stat.VerboseCurveEditor;
import merlin.unitsystem.UnitUpdatableComponent;

import org.jscience.physics.units.SI;
import org.jscience.physics.units.Unit;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.HTMLBtn;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.Modifiable;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiDoubleField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiMultiStateCheckBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.DoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.theUtil;

public class ShapeEditor extends HTMLBtn implements Modifiable, IValEditor<OccShape>, UnitUpdatableComponent
{
    private final static long serialVersionUID = 1L;
    /**
     * Current value; null is displayed as a mixed-value placeholder by update().
     */
    private OccShape d_shape;
    /**
     * Set by a real change in setValue; cleared by commit or an explicit setModified(false).
     */
    private boolean d_modified = false;
    /**
     * Replaced by a fresh panel on every click, so it only ever refers to the most recently opened
     * dialog.
     */
    private ShapePnl d_pnl;


    /**
     * An options value of 1 registers the button for unit-change callbacks. The same value is
     * passed to ShapePnl as curve options, where 1 locks the curve type combos. The final update()
     * shows the placeholder text because no shape has been set yet.
     */
    public ShapeEditor(MerlinData md, int options, ILabelGenerator overrideCallback)
    {
        super("");
        if (options==1)
            UnitUpdator.addComp(this);
        addActionListener((e)->
        {
            guiDialog dlg = new guiDialog(
                SwingUtilities.getWindowAncestor(this), Intl.intl("Shape"), 9);
            dlg.setResizable(true);
            d_pnl = new ShapePnl(md, overrideCallback, options);
            // A null shape leaves the panel showing its defaults.
            d_pnl.load(d_shape);
            dlg.getDialogPane().add(d_pnl);
            dlg.setResizable(false);
            // The panel is read back only when doModal returns 1; any other result discards the
            // edits.
            if (dlg.doModal()==1)
            {
                OccShape newShape =  d_pnl.save();
                if (!Objects.equals(newShape,d_shape))
                    setValue(newShape);
            }
        });
        update();
    }
    @Override public boolean isLive()
    {
        return true;
    }
    @Override public String formatNonLiveValue()
    {
        return "";
    }
    /**
     * Clears the modified flag before handing back the value, so a committed editor reports itself
     * unmodified until the next real change.
     */
    @Override public <DomainT extends Mediator> OccShape commit(DomainT domain)
    {
        setModified(false);
        return getValue();
    }
    @Override public void add(GridBagHelper gb)
    {
        gb.add(this,1.0);
    }
    @Override public JComponent getComponent()
    {
        return this;
    }
    @Override public Class<OccShape> getType()
    {
        return OccShape.class;
    }
    @Override public boolean isModified()
    {
        return d_modified;
    }
    @Override public void setModified(boolean modified)
    {
        d_modified = modified;
    }
    /**
     * An equal value returns early, so no event fires and the modified flag keeps its state.
     * Otherwise the text is refreshed first, then the flag is set, then listeners receive the old
     * and new shape.
     */
    @Override public void setValue(OccShape shape)
    {
        if (Objects.equals(shape,d_shape))
            return;
        OccShape prevShape = d_shape;
        d_shape = shape;
        update();
        setModified(true);
        firePropertyChange("value", prevShape, d_shape);
    }
    @Override public OccShape getValue()
    {
        return d_shape;
    }
    public void update()
    {
        // The angle brackets are written as HTML entities rather than literal characters.
        setText(d_shape!=null ? d_shape.format() : Intl.intl("&lt;mixed&gt;"));
    }
    /**
     * A unit change only redraws the text; how units appear is left to OccShape.format().
     */
    @Override public void update(Unit newUnit)
    {
        update();
    }
    @Override public Unit getDisplayUnit()
    {
        return SI.CENTI(SI.METER);
    }
    
    /**
     * Each constant's name is both the label shown in the type combo and the key of its card in
     * the CardLayout, so the two must stay in step.
     */
    private enum ShapeTypeEnum
    {
        CYLINDER (Intl.intl("Cylinder"), Intl.intl("A shape of a regular occupant.")),
        POLYGON (Intl.intl("Polygon"), Intl.intl("A shape of a vehicle occupant."));
        public final String name, tt;
        private ShapeTypeEnum(String name,  String tt)
        {
            this.name = name; this.tt = tt;
        }
    }
    
    /**
     * Builds a type selector above a card panel with one card per shape type. load, save and
     * validateData all read or write the same widgets, so any field added to a card needs handling
     * in all three.
     */
    public static class ShapePnl extends guiPanel
    {
        private final static long serialVersionUID = 1L;
        private merlin.gui.MerlinComboBox<VehicleShape> d_cbVehicleShape;
        private VerboseCurveEditor d_shoulderWidth, d_height;
        private final guiPanel d_cardPanel;
        private final guiComboBox<ShapeTypeEnum> d_cbShapeType;
        private final WrappedComp<guiMultiStateCheckBox> d_reduceDiamOccsCyl, d_reduceDiamOccsPol, d_reduceDiamGeom;
        private final guiDoubleField d_redFactorOccsCyl, d_redFactorOccsPol;
        private final MerlinUDF d_minDiamGeom;
        private Component d_parent;
        
        /**
         * Widgets and both cards are built first; add() then lays out the type row and the cards,
         * and loadDefaults() runs last so every widget starts from the property defaults.
         */
        public ShapePnl(MerlinData md, ILabelGenerator labels, int curveOpts)
        {
            WrappedComp<guiLabel> shoulderWidthLbl = labels.lbl(PROP_DIAMETER);
            d_shoulderWidth = new VerboseCurveEditor(6, false, curveOpts);
            WrappedComp<guiLabel> heightLbl = labels.lbl(PROP_HEIGHT);
            d_height = new VerboseCurveEditor(0, false, curveOpts);
            // lock the curve type selection rather than hiding it
            if (curveOpts==1)
            {
                d_shoulderWidth.getComboBox().setEnabled(false);
                d_height.getComboBox().setEnabled(false);
            }
            WrappedComp<guiLabel> vehicleShapeLbl = labels.lbl(PROP_VEHICLE_SHAPE);
            d_cbVehicleShape = new MerlinComboBox<>(MerlinApp.getApp().getData(), VehicleShape.class);
            d_cbVehicleShape.setPreferredSize(new Dimension(150, d_cbVehicleShape.getPreferredSize().height));
            String reduceDiamOccs = Intl.intl("Reduce diameter to resolve congestion"),
                reduceDiamOccsTooltip = Intl.intl("Reduced diameter applies only to steering-mode simulations "+
                "and is not used by SFPE-mode simulations.");
            // Each card gets its own checkbox and label for the same property because a Swing
            // component can sit in only one parent container.
            d_reduceDiamOccsCyl = labels.checkbox(PROP_MIN_SQUEEZE_FACTOR_CONST,reduceDiamOccs,reduceDiamOccsTooltip);
            d_reduceDiamOccsPol = labels.checkbox(PROP_MIN_SQUEEZE_FACTOR_CONST,reduceDiamOccs,reduceDiamOccsTooltip);
            WrappedComp<guiLabel> squeezeLblCyl = labels.lbl(PROP_MIN_SQUEEZE_FACTOR_CONST),
                squeezeLblPol = labels.lbl(PROP_MIN_SQUEEZE_FACTOR_CONST),
                minDiamLbl = labels.lbl(PROP_GEOM_DIAMETER);
            d_reduceDiamGeom = labels.checkbox(PROP_GEOM_DIAMETER,
                Intl.intl("Reduce diameter to move through narrow geometry"),reduceDiamOccsTooltip);
            // The squeeze factor fields accept values from 0 to 1 inclusive.
            d_redFactorOccsCyl = new guiDoubleField(DoubleVR.between(0.,1.,true,true));
            d_redFactorOccsPol = new guiDoubleField(DoubleVR.between(0.,1.,true,true));
            d_minDiamGeom = new MerlinUDF(SI.CENTI(SI.METER));
            // Only the width is fixed; each field keeps its own preferred height.
            int prefWidth = 90;
            d_redFactorOccsCyl.setPreferredSize(new Dimension(prefWidth,
                d_redFactorOccsCyl.getPreferredSize().height));
            d_redFactorOccsPol.setPreferredSize(new Dimension(prefWidth,
                d_redFactorOccsPol.getPreferredSize().height));
            d_minDiamGeom.setPreferredSize(new Dimension(prefWidth,d_minDiamGeom.getPreferredSize().height));
            HTMLBtn editVehicleShape = new HTMLBtn(Intl.intl("Edit..."));
            // Opens the vehicle shape editor through UIHook and preselects the item currently
            // chosen in the combo.
            editVehicleShape.addActionListener((e)->
            {
                MerlinOp op = new AMerlinOp()
                {
                    @Override public void run(MerlinApp app, MerlinData md)
                    {
                        EditProps.editVehicleShapes(
                            MerlinApp.getApp(), MerlinApp.getApp().getData(),
                            Optional.of((VehicleShape)d_cbVehicleShape.getSelectedItem()));
                    }
                };
                UIHook.run(this,"Edit Vehicle Shapes",op,0);
            });
            // Each checkbox is linked to the field and label it governs, so the three act as one
            // option.
            LinkStatus.link(d_reduceDiamOccsCyl.comp,d_redFactorOccsCyl,squeezeLblCyl);
            LinkStatus.link(d_reduceDiamOccsPol.comp,d_redFactorOccsPol,squeezeLblPol);
            LinkStatus.link(d_reduceDiamGeom.comp,d_minDiamGeom,minDiamLbl);
            // The cylinder card holds the diameter and height curves plus both reduce-diameter
            // options, each with an indented value row.
            guiPanel cylinderPnl = new guiPanel();
            GridBagHelper gb = new GridBagHelper(cylinderPnl);
            gb.add(shoulderWidthLbl);
            d_shoulderWidth.addTwoComps(gb,false);
            gb.add(heightLbl);
            d_height.addTwoComps(gb,false);
            gb.addRow(d_reduceDiamOccsCyl,GridBagHelper.REMAINING);
            gb.addIdentRow(squeezeLblCyl,2,d_redFactorOccsCyl);
            gb.addRow(d_reduceDiamGeom,GridBagHelper.REMAINING);
            gb.addIdentRow(minDiamLbl,2,d_minDiamGeom);
            gb.finalizeRows();
            // The polygon card offers only a vehicle shape choice and the congestion squeeze
            // factor.
            guiPanel polygonPnl = new guiPanel();
            gb = new GridBagHelper(polygonPnl);
            gb.addRow(vehicleShapeLbl,d_cbVehicleShape,GridBagHelper.Fill.HORIZONTAL,editVehicleShape);
            gb.addRow(d_reduceDiamOccsPol,GridBagHelper.REMAINING);
            gb.addIdentRow(squeezeLblPol,d_redFactorOccsPol);
            gb.finalizeRows();
            d_cbShapeType = new guiComboBox<>(ShapeTypeEnum.values());
            // Without this renderer the combo would show the enum constant names; it shows the
            // translated label and sets the matching tooltip instead.
            d_cbShapeType.setRenderer(new DefaultListCellRenderer()
            {
                private final static long serialVersionUID = 1L;
                @SuppressWarnings("rawtypes") @Override public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected, boolean cellHasFocus)
                {
                    super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                    ShapeTypeEnum p = (ShapeTypeEnum)value;
                    setText(p.name);
                    setToolTipText(p.tt);
                    return this;
                }
            });
            // A JComboBox also sends DESELECTED for the previous item, so only SELECTED events are
            // handled here.
            d_cbShapeType.addItemListener((e)->
            {
                if (e.getStateChange()!=ItemEvent.SELECTED) return;
                d_cbShapeType.setToolTipText((((ShapeTypeEnum)d_cbShapeType.getSelectedItem())).tt);
            });
            CardLayout cardLayout = new CardLayout();
            d_cardPanel = new guiPanel(cardLayout);
            d_cardPanel.add(cylinderPnl,ShapeTypeEnum.CYLINDER.name);
            d_cardPanel.add(polygonPnl,ShapeTypeEnum.POLYGON.name);
            // Shows the card registered under the selected constant's name, e.g. picking POLYGON
            // brings up polygonPnl.
            d_cbShapeType.addItemListener((e)->
            {
                if (e.getStateChange()!=ItemEvent.SELECTED) return;
                ShapeTypeEnum selItem = (ShapeTypeEnum)d_cbShapeType.getSelectedItem();
                cardLayout.show(d_cardPanel,selItem.name);
            });
            gb = new GridBagHelper(this);
            add(md,labels,gb,this);
            loadDefaults();
        }
        /**
         * Lays out the type row and the card panel through the caller's helper, so the panel can
         * be embedded in another layout. The given parent becomes the owner of the validation
         * warning dialog.
         */
        public void add(MerlinData md, ILabelGenerator labels, GridBagHelper gb, Component parent)
        {
            WrappedComp<guiLabel> labShapeType = labels.lbl(PROP_SHAPE);
            gb.addRow(labShapeType,d_cbShapeType,GridBagHelper.Fill.HORIZONTAL);
            gb.addIdentRow(d_cardPanel,1.0,5);
            d_parent = parent;
            
        }
        /**
         * Optional values are copied into both cards' fields, but checkboxes are set only for the
         * chosen type. For example, a polygon shape with factor 0.3 checks only the polygon
         * checkbox, while the cylinder checkbox keeps its default.
         */
        public void load(OccShape shape)
        {
            // Resetting first means a previously loaded shape cannot leak values into this one.
            loadDefaults(); // fields the shape does not set keep their defaults
            if (shape==null) return;
            if (shape.shoulderWidth!=null) d_shoulderWidth.setValue(shape.shoulderWidth);
            if (shape.geomShoulderWidth!=null) d_minDiamGeom.setValue(shape.geomShoulderWidth);
            if (shape.height!=null) d_height.setValue(shape.height);
            if (shape.minSqueezeFactor!=null)
            {
                d_redFactorOccsCyl.setValue(shape.minSqueezeFactor);
                d_redFactorOccsPol.setValue(shape.minSqueezeFactor);
            }
            // Selecting the type here also switches the visible card through the item listener.
            switch (shape.type)
            {
                case CYLINDER:
                    d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
                    d_reduceDiamGeom.comp.setSelected(shape.geomShoulderWidth!=null);
                    d_reduceDiamOccsCyl.comp.setSelected(shape.minSqueezeFactor!=null);
                    break;
                case POLYGON:
                    d_cbShapeType.setSelectedItem(ShapeTypeEnum.POLYGON);
                    d_cbVehicleShape.setSelectedItem(shape.vehicleShape);
                    d_reduceDiamOccsPol.comp.setSelected(shape.minSqueezeFactor!=null);
                    break;
            }
        }
        /**
         * The geometry diameter falls back to 33 cm when its property has no default. Each
         * checkbox starts checked only when its property has a non-null default.
         */
        private void loadDefaults()
        {
            d_shoulderWidth.setValue((ICurve)PROP_DIAMETER.defVal);
            d_height.setValue((ICurve)PROP_HEIGHT.defVal);
            d_redFactorOccsCyl.setValue((Double)PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
            d_redFactorOccsPol.setValue((Double)PROP_MIN_SQUEEZE_FACTOR_CONST.defVal);
            d_minDiamGeom.setValue(PROP_GEOM_DIAMETER.defVal!=null ?
                (UnitDouble)PROP_GEOM_DIAMETER.defVal : new UnitDouble(33,SI.CENTI(SI.METER)));
            d_reduceDiamOccsCyl.comp.setSelected(PROP_MIN_SQUEEZE_FACTOR_CONST.defVal!=null);
            d_reduceDiamOccsPol.comp.setSelected(PROP_MIN_SQUEEZE_FACTOR_CONST.defVal!=null);
            d_reduceDiamGeom.comp.setSelected(PROP_GEOM_DIAMETER.defVal!=null);
            d_cbVehicleShape.setSelectedIndex(0);
            d_cbShapeType.setSelectedItem(ShapeTypeEnum.CYLINDER);
        }
        /**
         * Only the selected card's widgets are read, and everything else stays null. An unchecked
         * option also yields null. For example, a cylinder with the geometry box off and the
         * factor box on at 0.5 gives OccShape(null, width, null, height, 0.5).
         */
        public OccShape save()
        {
            VehicleShape vehicleShape = null;
            ICurve shoulderWidth = null;
            UnitDouble minDiamGeom = null;
            ICurve height = null;
            Double minSqueezeFactor = null;
            ShapeTypeEnum selection = (ShapeTypeEnum)d_cbShapeType.getSelectedItem();
            boolean isSelectedCylinder = selection.equals(ShapeTypeEnum.CYLINDER),
                isSelectedPolygon = selection.equals(ShapeTypeEnum.POLYGON);
            if (isSelectedCylinder)
            {
                shoulderWidth = (ICurve) d_shoulderWidth.getValue();
                minDiamGeom = d_reduceDiamGeom.comp.isSelected() ? (UnitDouble) d_minDiamGeom.getValue() : null;
                height = (ICurve) d_height.getValue();
                minSqueezeFactor = d_reduceDiamOccsCyl.comp.isSelected() ? (Double) d_redFactorOccsCyl.getValue() : null;
            }
            else if (isSelectedPolygon)
            {
                vehicleShape = (VehicleShape)d_cbVehicleShape.getSelectedItem();
                minSqueezeFactor = d_reduceDiamOccsPol.comp.isSelected() ? (Double) d_redFactorOccsPol.getValue() : null;
            }
            return new OccShape(vehicleShape, shoulderWidth, minDiamGeom, height, minSqueezeFactor);
        }
        /**
         * Base validation runs first, then the shape is rebuilt from the widgets. The geometry
         * diameter is compared in metres against the smallest value of the shoulder width curve,
         * using tolerance 0. For example, 0.45 m against a curve minimum of 0.40 m fails, while
         * 0.33 m passes.
         */
        @Override public boolean validateData(boolean showWarn, boolean allowModify)
        {
            if (!super.validateData(showWarn, allowModify))
                return false;
            OccShape shape = save();
            if (shape.type==VehicleShape.ShapeType.CYLINDER
                && shape.geomShoulderWidth!=null
                && theUtil.ge(shape.geomShoulderWidth.get(SI.METER),shape.shoulderWidth.getMin().get(SI.METER),0))
            {
                // The warning dialog appears only when requested, but the data is rejected either
                // way.
                if (showWarn)
                {
                    String msg = Intl.intl(
                        "Minimum diameter for movement through narrow geometry "+
                        "must be smaller than the regular diameter.");
                    JOptionPane.showMessageDialog(d_parent, msg,
                        Intl.intl("Invalid Minimum Diameter"), JOptionPane.ERROR_MESSAGE);
                }
                return false;
            }
            return true;
        }
    }
}

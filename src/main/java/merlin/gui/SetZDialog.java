package merlin.gui;

import java.awt.Frame;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiCheckBox;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IPropertySet;
import thunderheadeng.util.PropertySet;

/**
 * Asks how to move objects vertically: to a given Z, by an offset, or onto the nearest of a series
 * of levels (offset + n * spacing); optionally flattening them at their new Z. The choices are
 * read and written as a property set ({@link #load}, {@link #save}).
 */
@SuppressWarnings("rawtypes")
public class SetZDialog extends guiDialog
{
    private static final long serialVersionUID = 1L;

    /** How the objects are moved. */
    public enum MoveOption
    {
        /** The bottom of each object goes to the Z given. */
        MOVE_ABS,
        /** Each object moves by the offset given. */
        MOVE_REL,
        /** The bottom of each object goes to the nearest level offset + n * spacing. */
        MOVE_TO_MULTIPLE
    }

    /**
     * The key names are what load and save read and write. The second argument is the value load
     * shows when the set lacks the key.
     */
    public static final IPropertySet.Prop<MoveOption> PROP_MOVE_OPTION = new IPropertySet.Prop<>("SetZDialog.MOVE_OPTION", MoveOption.MOVE_ABS);
    public static final IPropertySet.Prop<UnitDouble> PROP_MOVE_TO_LOCATION = new IPropertySet.Prop<>("SetZDialog.MOVE_TO_LOCATION", len(0));
    public static final IPropertySet.Prop<UnitDouble> PROP_OFFSET_LOCATION = new IPropertySet.Prop<>("SetZDialog.OFFSET_LOCATION", len(0));
    public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_OFFSET = new IPropertySet.Prop<>("SetZDialog.MULTIPLE_OFFSET", len(0));
    /**
     * A spacing of 1 length unit by default, so the level choice passes validation before any
     * edit. With offset 0 the levels are 0, 1, 2 and so on.
     */
    public static final IPropertySet.Prop<UnitDouble> PROP_MULTIPLE_SCALE = new IPropertySet.Prop<>("SetZDialog.MULTIPLE_SCALE", len(1));
    public static final IPropertySet.Prop<Boolean> PROP_FLATTEN = new IPropertySet.Prop<>("SetZDialog.FLATTEN", false);

    private final guiRadioButton d_absBtn;
    private final guiRadioButton d_relBtn;
    private final guiRadioButton d_multBtn;
    private final MerlinUDF d_absFld;
    private final MerlinUDF d_relFld;
    private final MerlinUDF d_multOffsetFld;
    private final MerlinUDF d_multScaleFld;
    private final guiCheckBox d_flattenBox;
    private final boolean d_anyHasHeight;

    @SuppressWarnings("unchecked")
    private static UnitDouble len(double v)
    {
        // All lengths here are in the geometry's length unit.
        return new UnitDouble(v, merlin.geom.Geometry.LENGTH_UNIT);
    }

    /**
     * @param owner the main window
     * @param minZ the lowest Z of the objects
     * @param maxZ the highest Z of the objects
     * @param anyHasHeight whether any object has a height (only then can it be flattened)
     */
    public SetZDialog(Frame owner, UnitDouble minZ, UnitDouble maxZ, boolean anyHasHeight)
    {
        super(owner, Intl.intl("Set Z"), OK | CANCEL);
        d_anyHasHeight = anyHasHeight;

        d_absBtn = new guiRadioButton(Intl.intl("Move to Z:"));
        d_relBtn = new guiRadioButton(Intl.intl("Offset by:"));
        d_multBtn = new guiRadioButton(Intl.intl("Snap to nearest level:"));
        // Grouped so that only one way of moving is selected.
        guiUtil.group(d_absBtn, d_relBtn, d_multBtn);
        d_absFld = new MerlinUDF(0);
        d_relFld = new MerlinUDF(0);
        d_multOffsetFld = new MerlinUDF(0);
        d_multScaleFld = new MerlinUDF(0);
        for (MerlinUDF fld : new MerlinUDF[] { d_absFld, d_relFld, d_multOffsetFld, d_multScaleFld })
            fld.setColumns(8);
        d_flattenBox = new guiCheckBox(Intl.intl("Flatten objects"));
        d_flattenBox.setToolTipText(Intl.intl("Squashes each object to zero height at its new Z."));
        // Flattening is offered only when some object has a height.
        d_flattenBox.setEnabled(anyHasHeight);

        guiLabel offsetLbl = new guiLabel(Intl.intl("Offset:"));
        guiLabel spacingLbl = new guiLabel(Intl.intl("Spacing:"));
        // The fields follow the selected radio button. Selecting a button in load fires these
        // listeners, which is how the fields first get enabled.
        d_absBtn.addItemListener(e -> updateEnabled(offsetLbl, spacingLbl));
        d_relBtn.addItemListener(e -> updateEnabled(offsetLbl, spacingLbl));
        d_multBtn.addItemListener(e -> updateEnabled(offsetLbl, spacingLbl));

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new guiLabel(String.format(Intl.intl("Selection spans Z = %s to %s."), guiUtil.format(minZ, 0),
                                             guiUtil.format(maxZ, 0))), GridBagHelper.REMAINING);
        gb.addRow(d_absBtn, d_absFld, GridBagHelper.REMAINING);
        gb.addRow(d_relBtn, d_relFld, GridBagHelper.REMAINING);
        gb.addRow(d_multBtn);
        gb.addIdentRow(offsetLbl, d_multOffsetFld, spacingLbl, d_multScaleFld);
        gb.addRow(d_flattenBox, GridBagHelper.REMAINING);
        gb.finalizeRows();

        // Loading an empty set shows the defaults and selects a radio button, which sets which
        // fields are enabled.
        load(new PropertySet());
    }

    private void updateEnabled(guiLabel offsetLbl, guiLabel spacingLbl)
    {
        d_absFld.setEnabled(d_absBtn.isSelected());
        d_relFld.setEnabled(d_relBtn.isSelected());
        boolean mult = d_multBtn.isSelected();
        d_multOffsetFld.setEnabled(mult);
        d_multScaleFld.setEnabled(mult);
        offsetLbl.setEnabled(mult);
        spacingLbl.setEnabled(mult);
    }

    /** Shows the choices of the property set (the defaults for those it lacks). */
    public void load(IPropertySet props)
    {
        MoveOption opt = props.get(PROP_MOVE_OPTION);
        (opt == MoveOption.MOVE_REL ? d_relBtn : opt == MoveOption.MOVE_TO_MULTIPLE ? d_multBtn : d_absBtn).setSelected(true);
        d_absFld.setValue(props.get(PROP_MOVE_TO_LOCATION));
        d_relFld.setValue(props.get(PROP_OFFSET_LOCATION));
        d_multOffsetFld.setValue(props.get(PROP_MULTIPLE_OFFSET));
        d_multScaleFld.setValue(props.get(PROP_MULTIPLE_SCALE));
        // The box is never shown checked when no object has a height.
        d_flattenBox.setSelected(d_anyHasHeight && Boolean.TRUE.equals(props.get(PROP_FLATTEN)));
    }

    /** The choices made, as a new property set. */
    public IPropertySet save()
    {
        PropertySet props = new PropertySet();
        props.set(PROP_MOVE_OPTION, d_relBtn.isSelected() ? MoveOption.MOVE_REL
                                    : d_multBtn.isSelected() ? MoveOption.MOVE_TO_MULTIPLE : MoveOption.MOVE_ABS);
        props.set(PROP_MOVE_TO_LOCATION, d_absFld.getValue());
        props.set(PROP_OFFSET_LOCATION, d_relFld.getValue());
        props.set(PROP_MULTIPLE_OFFSET, d_multOffsetFld.getValue());
        props.set(PROP_MULTIPLE_SCALE, d_multScaleFld.getValue());
        // A disabled box saves false, even if it was checked.
        props.set(PROP_FLATTEN, d_flattenBox.isEnabled() && d_flattenBox.isSelected());
        return props;
    }

    /** Also requires a spacing above zero for the levels. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // The common checks run first. The spacing is checked only if they pass.
        if (!super.validateData(showWarn, allowModify))
            return false;
        if (d_multBtn.isSelected()) {
            Object scale = d_multScaleFld.getValue();
            // A value that is not a UnitDouble is rejected, and so is a spacing of zero or below.
            // The spacing is checked only when snapping to levels.
            if (!(scale instanceof UnitDouble) || ((UnitDouble) scale).getRawValue() <= 0) {
                if (showWarn)
                    showInvalidEntryMessage(this, Intl.intl("The spacing of the levels must be above zero."));
                return false;
            }
        }
        return true;
    }
}

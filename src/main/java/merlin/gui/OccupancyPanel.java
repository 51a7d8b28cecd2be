package merlin.gui;

import java.util.List;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.egress.agents.ConstOccCount;
import merlin.data.egress.agents.IOccArea;
import merlin.data.egress.agents.IOccCount;
import merlin.util.OccAreaListCellRenderer;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiIntField;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.IntVR;

/**
 * Edits a number of occupants ({@link IOccCount}): either a fixed count of persons, or an
 * occupant load factor (floor area per person) chosen from those the model offers. The controls
 * are on the count panel ({@link #getCountPanel()}), which this panel holds until it is placed
 * elsewhere.
 */
public class OccupancyPanel extends guiPanel
{
    private static final long serialVersionUID = 1L;

    private final guiPanel d_countPnl;
    private final guiRadioButton d_countBtn;
    private final guiRadioButton d_areaBtn;
    private final guiButtonGroup d_btnGroup;
    private final guiIntField d_countFld;
    private final guiComboBox<IOccArea> d_areaCB;

    public OccupancyPanel(MerlinApp app, MerlinData md)
    {
        d_countBtn = new guiRadioButton(Intl.intl("Count:"));
        d_countBtn.setToolTipText(Intl.intl("A fixed number of occupants."));
        d_areaBtn = new guiRadioButton(Intl.intl("Load Factor:"));
        d_areaBtn.setToolTipText(Intl.intl("The number of occupants follows from the floor area, at the chosen area per occupant."));
        d_btnGroup = new guiButtonGroup(d_countBtn, d_areaBtn);

        // Counts from 0 up are allowed.
        d_countFld = new guiIntField(0, IntVR.above(0, true));
        d_countFld.setColumns(6);

        // This list is replaced by set, which also adds a load factor that is set but not offered.
        d_areaCB = new guiComboBox<>(md.occAreas.getAll());
        d_areaCB.setRenderer(new OccAreaListCellRenderer(app.getUnitSystem()));

        // only the control of the chosen kind of count can be edited (and is checked on OK)
        d_countBtn.addItemListener(e -> updateEnabled());
        d_areaBtn.addItemListener(e -> updateEnabled());

        // the controls report their changes to this panel's observers
        d_countBtn.addItemListener(getComm());
        d_areaBtn.addItemListener(getComm());
        d_countFld.addValueListener(getComm());
        d_areaCB.addItemListener(getComm());

        d_countPnl = new guiPanel();
        GridBagHelper gb = new GridBagHelper(d_countPnl);
        gb.addRow(d_countBtn, d_countFld, new guiLabel(Intl.intl("pers")));
        gb.addRow(d_areaBtn, d_areaCB, 2);
        gb.finalizeRows();

        GridBagHelper pgb = new GridBagHelper(this);
        // This panel only holds the count panel until the count panel is placed elsewhere.
        pgb.addRow(d_countPnl, 1.0);
        pgb.finalizeRows();

        set(md.defaultOccCount, md);
    }

    /**
     * Shows a number of occupants.
     *
     * @param count the count shown; null when it differs between the objects edited, then
     *        neither kind of count is chosen
     * @param md the model, whose load factors are offered
     */
    public void set(IOccCount count, MerlinData md)
    {
        List<IOccArea> areas = md.occAreas.getAll();
        // a load factor not (or no longer) offered by the model is still shown when it is set
        if (count instanceof IOccArea && !areas.contains(count))
            areas.add((IOccArea) count);
        d_areaCB.setItems(areas);

        if (count instanceof IOccArea) {
            d_areaBtn.setSelected(true);
            d_areaCB.setSelectedItem(count);
        } else if (count instanceof ConstOccCount) {
            d_countBtn.setSelected(true);
            d_countFld.setValue(((ConstOccCount) count).count);
        } else {
            // With mixed counts neither button is chosen, and both controls end up disabled.
            d_btnGroup.clearSelection();
        }
        // The enabled controls are brought in line with the kind of count just set.
        updateEnabled();
        // Showing a count is not an edit.
        setModified(false);
    }

    /**
     * @return the number of occupants chosen; null when no kind of count is chosen
     */
    public IOccCount getCount()
    {
        if (d_countBtn.isSelected())
            return new ConstOccCount(d_countFld.getInt());
        if (d_areaBtn.isSelected())
            return d_areaCB.getSelectedItem();
        return null;
    }

    /**
     * @return the panel with the controls
     */
    public guiPanel getCountPanel()
    {
        return d_countPnl;
    }

    private void updateEnabled()
    {
        d_countFld.setEnabled(d_countBtn.isSelected());
        d_areaCB.setEnabled(d_areaBtn.isSelected());
    }
}

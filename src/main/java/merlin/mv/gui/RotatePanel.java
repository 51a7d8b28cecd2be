/*
 * Edits a RotateManip through three stacked sections: the base point, the rotation axis and the
 * angle, followed by a completion panel. Each section reloads its fields from the manipulator in
 * updateFromProps when the manipulator reports a cancel, a finished transform or a transform
 * change, and writes its fields back in updateToProps. Entering the panel with the mouse pushes
 * only the base point to the manipulator. The axis and angle sections do not take part in that
 * push.
 */
package merlin.mv.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.gui.APropEditPanel;
import merlin.gui.MerlinUDF;
import merlin.manip.RotateManip;

import thunderheadeng.gui.GridBagUtil;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.units.UnitDouble;

/**
 * The panel for rotating things in 3D space - includes BasePanel, AxisPnl and AnglePanel
 *
 */
public class RotatePanel extends ATransformPanel<RotateManip> {

    private static final long serialVersionUID = -7001468233547839179L;
    private final BasePanel d_locPanel = new BasePanel();
    private final AxisPnl d_axisPanel = new AxisPnl();
    private final AnglePanel d_anglePanel = new AnglePanel();

    public RotatePanel(MerlinData data) {
        super(data, Integer.MAX_VALUE);
        addSeparator();
        addSection(d_locPanel);
        addSeparator();
        addSection(d_axisPanel);
        addSeparator();
        addSection(d_anglePanel);

        addCompletionPanel();

        // push the base location to the manipulator.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                // Only the base point is written here; the axis and angle reach the manipulator
                // only through their own updateToProps.
                d_locPanel.updateToProps(d_locPanel.props());
            }
        });
    }

    @Override
    protected String getXformName() {
        return Intl.intl("Rotate");
    }

    // //// Panels

    private class BasePanel extends LocationPanel<RotateManip> {
        private static final long serialVersionUID = -2727682185410657540L;

        public BasePanel() {
            // All three sections listen for the same three manipulator events, so a cancel or a
            // completed rotation refreshes every field together.
            super(Intl.intl("Rotate Base X"), Intl.intl("Rotate Base Y"), Intl.intl("Rotate Base Z"), new Object[] {
                    RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED });
        }

        @Override
        protected void updateToProps(RotateManip props) {
            props.setBase(getValue());
        }

        @Override
        protected void updateFromProps(RotateManip props) {
            setValue(props.getBase());
        }

    }

    private class AxisPnl extends VectorPanel<RotateManip> {
        private static final long serialVersionUID = -1221575794825770050L;

        public AxisPnl() {
            super(Intl.intl("Rotate Axis X"), Intl.intl("Rotate Axis Y"), Intl.intl("Rotate Axis Z"), new Object[] {
                    RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED });
        }

        @Override
        protected void updateToProps(RotateManip props) {
            props.setRotateAxis(getValue());
        }

        @Override
        protected void updateFromProps(RotateManip props) {
            setValue(props.getAxis());
        }

    }

    private class AnglePanel extends APropEditPanel<RotateManip> {
        private static final long serialVersionUID = -8536934343446714244L;
        private final MerlinUDF d_angleFld = initValueField(new MerlinUDF(7));

        public AnglePanel() {
            super(RotateManip.CANCELLED, RotateManip.OBJS_TRANSFORMED, RotateManip.TRANSFORM_CHANGED);
            // The last argument, 17, is GridBagConstraints.WEST, so the label and the field sit
            // left-aligned in columns 0 and 1 of row 0.
            GridBagUtil.add(this, new guiLabel(Intl.intl("Angle:")), 0, 0, 1, 1, 0, 0, 0, 6,
                    0, 0.0, 0.0, 17);
            GridBagUtil.add(this, d_angleFld, 1, 0, 1, 1, 0, 0, 0, 0, 0, 0.0, 0.0, 17);
        }

        @Override
        protected void updateToProps(RotateManip props) {
            // The cast assumes the angle field always holds a UnitDouble.
            props.setAngle((UnitDouble) d_angleFld.getValue());
        }

        @Override
        protected void updateFromProps(RotateManip props) {
            UnitDouble angle = props.getAngle();
            d_angleFld.setValue(angle);
        }

    }
}

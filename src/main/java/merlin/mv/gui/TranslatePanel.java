package merlin.mv.gui;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import merlin.Intl;
import merlin.data.MerlinData;
import merlin.manip.TranslateManip;

import org.jscience.physics.units.SI;

import thunderheadeng.units.UnitPoint3D;

/**
 * The Translate Panel for translating things in 3D space. Includes MoveVecPanel
 *
 */
public class TranslatePanel extends ATransformPanel<TranslateManip> {

    /**
     * Makes sure I'm properly serializable
     */
    private static final long serialVersionUID = 5852514131150857287L;

    /**
     * A single vector section holds the whole translation.
     */
    private final MoveVecPanel d_moveVecPanel = new MoveVecPanel();

    /**
     * Creates a panel for translations using the given data.
     * 
     * @param data the data to use.
     */
    public TranslatePanel(MerlinData data) {
        super(data, Integer.MAX_VALUE);
        addSeparator();
        addSection(d_moveVecPanel);
        addCompletionPanel();

        // force objects to move to the location.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                d_moveVecPanel.updateToProps(d_moveVecPanel.props());
            }
        });
    }

    @Override
    protected String getXformName() {
        return Intl.intl("Move");
    }

    // //// Inner Classes
    private static class MoveVecPanel extends LocationPanel<TranslateManip> {
        /**
         * Makes sure I'm properly serializable
         */
        private static final long serialVersionUID = -5114545946641091222L;

        public MoveVecPanel() {
            // The panel refreshes from the manipulator on transform changes, cancel and completed
            // transforms.
            super(Intl.intl("Move X"), Intl.intl("Move Y"), Intl.intl("Move Z"), new Object[] { TranslateManip.TRANSFORM_CHANGED, TranslateManip.CANCELLED, TranslateManip.OBJS_TRANSFORMED});
        }

        @Override
        protected void updateFromProps(TranslateManip props) {
            UnitPoint3D moveVec = props.getMoveVec();
            // With no move vector set, the fields show a zero offset in metres rather than being
            // left blank.
            if (moveVec != null) {
                setValue(moveVec);
            } else {
                setValue(new UnitPoint3D(0., 0., 0., SI.METER));
            }
        }

        @Override
        protected void updateToProps(TranslateManip props) {
            props.setMoveVec(getValue());
        }
    }
}

package merlin.gui;

import java.awt.Component;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

/**
 * A split pane that draws neither a border nor its divider: the divider is just a gap between the
 * two components, which can still be dragged to resize them.
 */
public class InvisibleSplitPane extends JSplitPane {
    private static final long serialVersionUID = 1L;

    public InvisibleSplitPane(int orientation, boolean continuousLayout, Component left, Component right) {
        super(orientation, continuousLayout, left, right);
    }

    /** Whatever the look and feel, the divider is replaced by one that paints nothing. */
    @Override
    public void updateUI() {
        // JSplitPane calls updateUI from its constructor and on every look and feel change, so the
        // painting-less divider is set again each time.
        setUI(new BasicSplitPaneUI() {
            @Override
            public BasicSplitPaneDivider createDefaultDivider() {
                return new BasicSplitPaneDivider(this) {
                    private static final long serialVersionUID = 1L;

                    /** Paints nothing, not even the border: only the gap shows. */
                    @Override
                    public void paint(Graphics g) {
                    }
                };
            }
        });
        // Installing the UI can bring back the look and feel's border, so it is cleared
        // afterwards.
        setBorder(BorderFactory.createEmptyBorder());
        revalidate();
    }
}

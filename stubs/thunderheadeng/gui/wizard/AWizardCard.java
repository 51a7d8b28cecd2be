// Replacement for the maker's library class thunderheadeng.gui.wizard.AWizardCard (not served by any registry), written from its callers.
package thunderheadeng.gui.wizard;

import java.awt.Dimension;

import thunderheadeng.gui.guiPanel;

/**
 * One page of a {@link WizardDlg}: loads its controls from the wizard's data ({@link #initFrom}),
 * stores them back ({@link #saveTo}), says which actions are possible and which page follows.
 */
public abstract class AWizardCard<T> extends guiPanel
{
    private static final long serialVersionUID = 1L;

    /** Actions of a wizard: back, next, finish. */
    public static final int ACTION_BACK = 0, ACTION_NEXT = 1, ACTION_FINISH = 4;

    private final String d_title;

    protected AWizardCard(String title)
    {
        d_title = title;
    }

    /** The page's heading. */
    public String getTitle()
    {
        return d_title;
    }

    /** Whether the action ({@link #ACTION_BACK}, {@link #ACTION_NEXT}, {@link #ACTION_FINISH}) is possible now. */
    public abstract boolean isActionEnabled(T data, int action);

    /** Shows the data in the page's controls. */
    public abstract void initFrom(T data);

    /** Stores the page's controls into the data. */
    public abstract void saveTo(T data);

    /** The page after this one, or null if this is the last. */
    public abstract AWizardCard<?> getNext();

    /** Called when the wizard is cancelled while the page has been shown. */
    public void cancel()
    {
    }

    /** The size the wizard needs for this page; by default its preferred size. */
    protected Dimension getMaxCardSize()
    {
        return getPreferredSize();
    }

    /** The largest preferred size of this page and the pages after it. */
    protected Dimension getMaxSizeThisOrNext()
    {
        Dimension d = new Dimension(getPreferredSize());
        AWizardCard<?> next = getNext();
        if (next != null) {
            Dimension n = next.getMaxCardSize();
            d.width = Math.max(d.width, n.width);
            d.height = Math.max(d.height, n.height);
        }
        return d;
    }

    Dimension maxCardSize()
    {
        return getMaxCardSize();
    }
}

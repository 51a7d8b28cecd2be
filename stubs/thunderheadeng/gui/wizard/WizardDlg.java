// Replacement for the maker's library class thunderheadeng.gui.wizard.WizardDlg (not served by any registry), written from its callers.
package thunderheadeng.gui.wizard;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Window;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSeparator;

import thunderheadeng.gui.guiDialog;

/**
 * A dialog leading through pages ({@link AWizardCard}) with Back, Next, Finish and Cancel.
 * {@link #init} gives the data the pages edit; {@link #doModal()} returns 1 when finished.
 */
public class WizardDlg<T> extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final AWizardCard<?> d_firstCard;
    private final JLabel d_heading = new JLabel();
    private final JPanel d_cardPanel = new JPanel(new BorderLayout());
    private final JButton d_back = new JButton("< Back");
    private final JButton d_next = new JButton("Next >");
    private final JButton d_finish = new JButton("Finish");
    private final JButton d_cancel = new JButton("Cancel");
    private final Deque<AWizardCard<?>> d_history = new ArrayDeque<>();
    private final List<AWizardCard<?>> d_shown = new ArrayList<>();
    private AWizardCard<?> d_current;
    private T d_data;

    /**
     * @param title   the window title
     * @param heading text above the pages (e.g. what is being done)
     */
    public WizardDlg(Window owner, String title, String heading, AWizardCard<?> firstCard)
    {
        super(owner, title, CANCEL);
        d_firstCard = firstCard;

        JPanel top = new JPanel(new BorderLayout(0, 4));
        JLabel main = new JLabel(heading);
        main.setFont(main.getFont().deriveFont(Font.BOLD, main.getFont().getSize2D() + 2f));
        top.add(main, BorderLayout.NORTH);
        top.add(d_heading, BorderLayout.CENTER);
        top.add(new JSeparator(), BorderLayout.SOUTH);
        top.setBorder(BorderFactory.createEmptyBorder(0, 0, 8, 0));
        getDialogPane().add(top, BorderLayout.NORTH);
        getDialogPane().add(d_cardPanel, BorderLayout.CENTER);

        d_back.addActionListener(e -> back());
        d_next.addActionListener(e -> next());
        d_finish.addActionListener(e -> finish());
        d_cancel.addActionListener(e -> cancelDialog());
        setButtons(new JButton[] { d_back, d_next, d_finish, d_cancel });
        getRootPane().setDefaultButton(d_next);
        setResizable(true);

        // the pages' states change as they are edited: the buttons follow while the dialog is shown
        javax.swing.Timer refresh = new javax.swing.Timer(300, e -> {
            if (d_current != null)
                updateButtons();
        });
        addComponentListener(new java.awt.event.ComponentAdapter() {
            @Override public void componentShown(java.awt.event.ComponentEvent e)  { refresh.start(); }
            @Override public void componentHidden(java.awt.event.ComponentEvent e) { refresh.stop(); }
        });
    }

    /** Sets the data the pages edit and shows the first page. */
    public void init(T data)
    {
        d_data = data;
        d_history.clear();
        d_shown.clear();
        Dimension max = d_firstCard.maxCardSize();
        d_cardPanel.setPreferredSize(new Dimension(Math.max(max.width, 350), Math.max(max.height, 150)));
        show(d_firstCard);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void show(AWizardCard<?> card)
    {
        d_current = card;
        if (!d_shown.contains(card))
            d_shown.add(card);
        ((AWizardCard) card).initFrom(d_data);
        d_cardPanel.removeAll();
        d_cardPanel.add(card, BorderLayout.CENTER);
        d_heading.setText(card.getTitle());
        d_cardPanel.revalidate();
        d_cardPanel.repaint();
        updateButtons();
    }

    /** Enables the buttons as the current page allows (call after a change on the page). */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void updateButtons()
    {
        AWizardCard c = d_current;
        d_back.setEnabled(!d_history.isEmpty() && c.isActionEnabled(d_data, AWizardCard.ACTION_BACK));
        d_next.setEnabled(c.getNext() != null && c.isActionEnabled(d_data, AWizardCard.ACTION_NEXT));
        d_finish.setEnabled(c.isActionEnabled(d_data, AWizardCard.ACTION_FINISH));
        getRootPane().setDefaultButton(d_next.isEnabled() ? d_next : d_finish);
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private boolean leaveCurrent()
    {
        if (!d_current.validateData(true, true))
            return false;
        ((AWizardCard) d_current).saveTo(d_data);
        return true;
    }

    private void next()
    {
        updateButtons();
        if (!d_next.isEnabled() || !leaveCurrent())
            return;
        AWizardCard<?> next = d_current.getNext();
        if (next == null)
            return;
        d_history.push(d_current);
        show(next);
    }

    private void back()
    {
        if (d_history.isEmpty())
            return;
        show(d_history.pop());
    }

    private void finish()
    {
        updateButtons();
        if (!d_finish.isEnabled() || !leaveCurrent())
            return;
        d_status = OK;
        fireButtonPressed(OK);
        closeDialog();
    }

    @Override
    protected void cancelDialog()
    {
        for (AWizardCard<?> c : d_shown)
            c.cancel();
        super.cancelDialog();
    }
}

// Replacement for the maker's library class thunderheadeng.gui.guiDialog (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;
import javax.swing.UIManager;

/**
 * Dialog with a content pane ({@link #getDialogPane()}) above a row of standard buttons.
 * <p>
 * The buttons are chosen by the sum of their codes: {@link #OK} 1, {@link #APPLY} 2,
 * {@link #RESET} 4, {@link #CANCEL} 8, {@link #CLOSE} 16, {@link #HELP} 32. OK and Apply first
 * check the data ({@link #validateData}); OK, Cancel and (when no listener handles it) Close end the
 * dialog. Each press is reported to the {@link DlgListener}s. {@link #doModal()} shows the dialog
 * and returns the code of the button that ended it (Cancel's when it is closed or Esc is pressed).
 */
public class guiDialog extends JDialog implements Modifiable, Validateable
{
    private static final long serialVersionUID = 1L;

    public static final int OK = 1;
    public static final int APPLY = 2;
    public static final int RESET = 4;
    public static final int CANCEL = 8;
    public static final int CLOSE = 16;
    public static final int HELP = 32;

    private static final int[] CODES = { OK, APPLY, RESET, CANCEL, CLOSE, HELP };

    /** Code of the button that ended the dialog (0 while it has not ended). */
    protected int d_status = 0;
    /** Runs the cancel path when the window is closed; subclasses may replace it. */
    protected WindowListener d_cancelListener;

    private final int d_buttonCodes;
    private final guiPanel d_dialogPane;
    private final guiPanel d_buttonPanel;
    private final Map<Integer, JButton> d_buttons = new LinkedHashMap<>();
    private final List<DlgListener> d_listeners = new ArrayList<>();
    private boolean d_modified = false;
    private boolean d_packed = false;
    private int d_waitCount = 0;

    public guiDialog(Window owner, String title, int buttons)
    {
        super(owner, title, ModalityType.MODELESS);
        d_buttonCodes = buttons;

        d_dialogPane = new guiPanel(new BorderLayout());
        d_dialogPane.setBorder(BorderFactory.createEmptyBorder(12, 12, 6, 12));

        d_buttonPanel = new guiPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        d_buttonPanel.setBorder(BorderFactory.createEmptyBorder(6, 12, 12, 12));
        for (int code : CODES) {
            if ((buttons & code) == 0)
                continue;
            JButton btn = new JButton(buttonText(code));
            btn.addActionListener(e -> buttonPressed(code));
            d_buttons.put(code, btn);
            d_buttonPanel.add(btn);
        }
        equalizeButtons();

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(d_dialogPane, BorderLayout.CENTER);
        getContentPane().add(d_buttonPanel, BorderLayout.SOUTH);

        if (d_buttons.containsKey(OK))
            getRootPane().setDefaultButton(d_buttons.get(OK));

        setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        d_cancelListener = new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e)
            {
                cancelDialog();
            }
        };
        addWindowListener(d_cancelListener);
        getRootPane().registerKeyboardAction(new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e)
            {
                cancelDialog();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
    }

    private static String buttonText(int code)
    {
        switch (code) {
            case OK:     return text("OptionPane.okButtonText", "OK");
            case APPLY:  return "Apply";
            case RESET:  return "Reset";
            case CANCEL: return text("OptionPane.cancelButtonText", "Cancel");
            case CLOSE:  return "Close";
            case HELP:   return "Help";
            default:     return "";
        }
    }

    private static String text(String key, String def)
    {
        String s = UIManager.getString(key);
        return s != null ? s : def;
    }

    private void equalizeButtons()
    {
        int w = 0;
        for (JButton b : d_buttons.values())
            w = Math.max(w, b.getPreferredSize().width);
        for (JButton b : d_buttons.values())
            b.setPreferredSize(new java.awt.Dimension(w, b.getPreferredSize().height));
    }

    /** The pane above the buttons where the dialog's content goes (a BorderLayout at first). */
    public guiPanel getDialogPane()
    {
        return d_dialogPane;
    }

    /** The panel holding the buttons. */
    public guiPanel getButtonPanel()
    {
        return d_buttonPanel;
    }

    /** The standard button of the code, or null if the dialog has none. */
    public JButton getButton(int code)
    {
        return d_buttons.get(code);
    }

    /** Replaces the buttons shown with the given ones, in that order. */
    public void setButtons(JButton[] buttons)
    {
        d_buttonPanel.removeAll();
        for (JButton b : buttons)
            d_buttonPanel.add(b);
        d_buttonPanel.revalidate();
        d_buttonPanel.repaint();
    }

    /** Makes the component the whole content of the dialog pane. */
    public void setDialogComponent(Component comp)
    {
        d_dialogPane.removeAll();
        d_dialogPane.setLayout(new BorderLayout());
        d_dialogPane.add(comp, BorderLayout.CENTER);
        d_dialogPane.revalidate();
    }

    public void addDlgListener(DlgListener l)
    {
        if (!d_listeners.contains(l))
            d_listeners.add(l);
    }

    /** Reports a press of the button of the code to the listeners. */
    public void fireButtonPressed(int code)
    {
        for (DlgListener l : new ArrayList<>(d_listeners)) {
            switch (code) {
                case OK:     l.okPressed(); break;
                case APPLY:  l.applyPressed(); break;
                case RESET:  l.resetPressed(); break;
                case CANCEL: l.cancelPressed(); break;
                case CLOSE:  l.closePressed(); break;
                case HELP:   l.helpPressed(); break;
                default: break;
            }
        }
    }

    /** Handles a press of the standard button of the code. */
    protected void buttonPressed(int code)
    {
        switch (code) {
            case OK:
                if (!validateData(true, true))
                    return;
                d_status = OK;
                fireButtonPressed(OK);
                closeDialog();
                break;
            case APPLY:
                if (!validateData(true, true))
                    return;
                fireButtonPressed(APPLY);
                break;
            case CANCEL:
                d_status = CANCEL;
                fireButtonPressed(CANCEL);
                closeDialog();
                break;
            case CLOSE:
                d_status = CLOSE;
                boolean handled = !d_listeners.isEmpty();
                fireButtonPressed(CLOSE);
                if (!handled)
                    closeDialog();
                break;
            default:
                d_status = code;
                fireButtonPressed(code);
                break;
        }
    }

    /** Ends the dialog as if cancelled (window closed or Esc). */
    protected void cancelDialog()
    {
        if ((d_buttonCodes & CANCEL) == 0 && (d_buttonCodes & CLOSE) != 0) {
            buttonPressed(CLOSE);
            return;
        }
        d_status = CANCEL;
        fireButtonPressed(CANCEL);
        closeDialog();
    }

    /** Hides the dialog and, unless hiding was refused, releases its window. */
    protected void closeDialog()
    {
        setVisible(false);
        if (!isVisible())
            dispose();
    }

    /** Shows the dialog modally; returns the code of the button that ended it. */
    public int doModal()
    {
        d_status = 0;
        if (GraphicsEnvironment.isHeadless())
            return CANCEL;
        setModalityType(ModalityType.APPLICATION_MODAL);
        prepareShow();
        setVisible(true);
        return d_status;
    }

    /** Shows the dialog without blocking. */
    public void doModeless()
    {
        d_status = 0;
        if (GraphicsEnvironment.isHeadless())
            return;
        setModalityType(ModalityType.MODELESS);
        prepareShow();
        setVisible(true);
    }

    private void prepareShow()
    {
        if (!d_packed) {
            pack();
            setLocationRelativeTo(getOwner());
            d_packed = true;
        }
    }

    /** Code of the button that ended the dialog. */
    public int getStatus()
    {
        return d_status;
    }

    @Override
    public boolean isModified()
    {
        return d_modified || guiUtil.anyModified(d_dialogPane);
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
        if (!modified)
            guiUtil.setModifiedAll(d_dialogPane, false);
    }

    /** Checks the data of the controls in the dialog pane; subclasses add their own checks. */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        return guiUtil.validateAll(d_dialogPane, showWarn, allowModify);
    }

    /** Tells the user that an entry is invalid. */
    public static void showInvalidEntryMessage(Component parent, String msg)
    {
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println("Invalid entry: " + msg);
            return;
        }
        JOptionPane.showMessageDialog(parent, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
    }

    /** Shows the busy cursor over the dialog until the matching {@link #endWaitCursor()}. */
    public void beginWaitCursor()
    {
        d_waitCount++;
        if (d_waitCount == 1)
            setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
    }

    public void endWaitCursor()
    {
        if (d_waitCount <= 0)
            return;
        d_waitCount--;
        if (d_waitCount == 0)
            setCursor(Cursor.getDefaultCursor());
    }
}

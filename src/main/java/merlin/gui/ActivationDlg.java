package merlin.gui;

import java.awt.Window;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JTextField;

import merlin.Intl;
import merlin.MerlinPrefs;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.MultiLineLabel;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.license3.LicenseManager;
import thunderheadeng.util.TeciProps;

/**
 * Shown when no licence could be activated at start: tells the licence state and lets the user
 * give the licence folder or licence server (kept in the preferences) and try to activate again.
 * Closing it without a licence leaves the program unlicensed, and the program then quits.
 */
public class ActivationDlg extends guiDialog
{
    private static final long serialVersionUID = 1L;

    private final LicenseManager d_licenseMgr;
    private final MultiLineLabel d_statusLbl;
    private final JTextField d_dirFld;
    private final JTextField d_serverFld;

    public ActivationDlg(Window owner, LicenseManager licenseMgr)
    {
        super(owner, Intl.intl("Licence Activation"), CLOSE);
        d_licenseMgr = licenseMgr;

        TeciProps prefs = MerlinPrefs.instance();
        d_statusLbl = new MultiLineLabel("");
        d_dirFld = new JTextField(prefs.get(MerlinPrefs.KEY_LICENSEDIR_PROP), 30);
        d_serverFld = new JTextField(prefs.get(MerlinPrefs.KEY_LICENSEDSERVER_PROP), 30);

        JButton browseBtn = new JButton(Intl.intl("Browse..."));
        browseBtn.addActionListener(e -> browse());
        JButton activateBtn = new JButton(Intl.intl("Activate"));
        activateBtn.addActionListener(e -> activate());
        // Closing without a licence ends the program, so the close button reads Quit.
        getButton(CLOSE).setText(Intl.intl("Quit"));

        GridBagHelper gb = new GridBagHelper(getDialogPane());
        gb.addRow(new MultiLineLabel(Intl.intl("A licence is required to run this program. "
                                               + "Give the folder holding your licence file, or the licence server "
                                               + "(port@host), and press Activate.")), GridBagHelper.REMAINING, 1.0);
        gb.addRow(Intl.intl("Licence folder:"), d_dirFld, 1.0, browseBtn);
        gb.addRow(Intl.intl("Licence server:"), d_serverFld, 1.0, GridBagHelper.REMAINING);
        gb.addRow(Intl.intl("Status:"), d_statusLbl, 1.0, GridBagHelper.REMAINING);
        gb.addRow(activateBtn, GridBagHelper.REMAINING, GridBagHelper.Anchor.RIGHT);
        gb.finalizeRows();

        // The licence state is shown as soon as the dialog opens.
        updateStatus();
    }

    private void browse()
    {
        JFileChooser chooser = new JFileChooser(d_dirFld.getText());
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
            File dir = chooser.getSelectedFile();
            d_dirFld.setText(dir.getAbsolutePath());
        }
    }

    /** Keeps the folder and server in the preferences and asks the licence manager for a licence. */
    private void activate()
    {
        TeciProps prefs = MerlinPrefs.instance();
        // The trimmed values are stored first because startFromPrefs reads the folder and server
        // back from the preferences under these keys.
        prefs.set(MerlinPrefs.KEY_LICENSEDIR_PROP, d_dirFld.getText().trim());
        prefs.set(MerlinPrefs.KEY_LICENSEDSERVER_PROP, d_serverFld.getText().trim());
        d_licenseMgr.startFromPrefs(prefs, MerlinPrefs.KEY_LICENSEDIR_PROP, MerlinPrefs.KEY_LICENSEDSERVER_PROP);
        updateStatus();
        // If activation fails, the dialog stays open with the new status so the user can change
        // the fields and try again.
        if (d_licenseMgr.isAuthorized()) {
            // licensed: the dialog ends as accepted
            d_status = OK;
            closeDialog();
        }
    }

    private void updateStatus()
    {
        d_statusLbl.setText(d_licenseMgr.getDescription());
        // The status text can change length, so the dialog is resized to fit it.
        pack();
    }
}

// Stand-in for the maker's licence library class thunderheadeng.license3.LicensePrompt (not served
// by any registry; the licence server is not rebuilt), written from its callers.
package thunderheadeng.license3;

import java.awt.Component;
import java.awt.GraphicsEnvironment;

import javax.swing.JOptionPane;

/** Prompts about the licence state. */
public final class LicensePrompt {
    private LicensePrompt() {
    }

    /**
     * Checks the licence and prompts the user. As the licence server's stand-in never grants a
     * licence, this shows that the licence could not be activated (on the console when there is no
     * screen).
     *
     * @param parent the parent of the dialog
     * @param lm the licence manager
     * @param product the product name shown
     * @param url where licences can be renewed
     * @param message extra text to show, may be null
     * @param licenseAction the action that opens the licence window (not offered here), may be null
     * @param warnDays how many days before expiry a renewal is prompted
     * @param afterPrompt run after the prompt is closed, may be null
     */
    public static void checkRenewPrompt(Component parent, LicenseManager lm, String product, String url,
            String message, Object licenseAction, int warnDays, Runnable afterPrompt) {
        if (!lm.isAuthorized()) {
            String text = "The " + product + " licence could not be activated.\n"
                    + "The licence server is not available in this build.";
            if (message != null)
                text += "\n" + message;
            if (url != null)
                text += "\nLicence information: " + url;
            if (GraphicsEnvironment.isHeadless())
                System.err.println(text);
            else
                JOptionPane.showMessageDialog(parent, text, product + " Licence", JOptionPane.WARNING_MESSAGE);
        }
        if (afterPrompt != null)
            afterPrompt.run();
    }
}

// Replacement for the maker's library class thunderheadeng.gui.ThemeChooserMenu (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Window;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.ButtonGroup;
import javax.swing.JMenu;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import com.formdev.flatlaf.FlatDarculaLaf;
import com.formdev.flatlaf.FlatDarkLaf;
import com.formdev.flatlaf.FlatIntelliJLaf;
import com.formdev.flatlaf.FlatLaf;
import com.formdev.flatlaf.FlatLightLaf;

/**
 * Menu of the FlatLaf themes. Choosing one switches the look and feel of all windows and keeps the
 * choice in the application's preference {@link Application#PREF_LAF}.
 */
public class ThemeChooserMenu extends JMenu
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(ThemeChooserMenu.class.getName());

    /** Theme names by look and feel class. */
    public static final Map<String, String> THEMES = new LinkedHashMap<>();
    static {
        THEMES.put(FlatLightLaf.class.getName(), "Light");
        THEMES.put(FlatDarkLaf.class.getName(), "Dark");
        THEMES.put(FlatIntelliJLaf.class.getName(), "IntelliJ");
        THEMES.put(FlatDarculaLaf.class.getName(), "Darcula");
    }

    public ThemeChooserMenu()
    {
        this("Theme");
    }

    public ThemeChooserMenu(String title)
    {
        super(title);
        ButtonGroup group = new ButtonGroup();
        String current = UIManager.getLookAndFeel() != null ? UIManager.getLookAndFeel().getClass().getName() : null;
        for (Map.Entry<String, String> e : THEMES.entrySet()) {
            JRadioButtonMenuItem item = new JRadioButtonMenuItem(e.getValue());
            item.setSelected(e.getKey().equals(current));
            item.addActionListener(ev -> setTheme(e.getKey()));
            group.add(item);
            add(item);
        }
    }

    /** Switches all windows to the look and feel and remembers it in the preferences. */
    public static void setTheme(String lafClassName)
    {
        try {
            UIManager.setLookAndFeel(lafClassName);
            updateUIKeys(lafClassName);
            FlatLaf.updateUI();
            for (Window w : Window.getWindows())
                SwingUtilities.updateComponentTreeUI(w);
            Application app = Application.getApp();
            if (app != null) {
                app.setPreference(Application.PREF_LAF, lafClassName);
                for (javax.swing.JPanel p : app.getHorizontalViewToolbars())
                    SwingUtilities.updateComponentTreeUI(p);
            }
        } catch (Exception e) {
            LOGGER.log(Level.WARNING, "Cannot switch to the look and feel " + lafClassName, e);
        }
    }

    /**
     * Sets the toolkit's own UI defaults for the look and feel: rounder controls and visible
     * table lines everywhere, and the link color on dark themes.
     */
    public static void updateUIKeys(String lafClassName)
    {
        boolean dark = lafClassName != null
            && (lafClassName.equals(FlatDarkLaf.class.getName()) || lafClassName.equals(FlatDarculaLaf.class.getName()));
        UIManager.put("Component.arc", 6);
        UIManager.put("Button.arc", 6);
        UIManager.put("TextComponent.arc", 4);
        UIManager.put("ScrollBar.showButtons", Boolean.TRUE);
        UIManager.put("Table.showHorizontalLines", Boolean.TRUE);
        UIManager.put("Table.showVerticalLines", Boolean.TRUE);
        UIManager.put("TabbedPane.showTabSeparators", Boolean.TRUE);
        UIManager.put("Component.linkColor", dark ? new java.awt.Color(0x589DF6) : new java.awt.Color(0x2470B3));
    }
}

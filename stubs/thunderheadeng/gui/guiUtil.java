// Replacement for the maker's library class thunderheadeng.gui.guiUtil (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.awt.image.RGBImageFilter;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EventListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListCellRenderer;
import javax.swing.GrayFilter;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JEditorPane;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.TableModel;

import thunderheadeng.util.Pair;

/** Static helpers of the Swing toolkit: labels, HTML text, icons, listeners, messages. */
public class guiUtil
{
    private static final Logger LOG = Logger.getLogger(guiUtil.class.getName());

    /** Grays out colors the way disabled icons and controls are drawn. */
    public static final RGBImageFilter DISABLED_FILTER = new GrayFilter(true, 50);

    /** How the icons of {@link #getIconsAsync} are drawn. */
    public enum ImageFilter
    {
        NORMAL, DISABLED, SELECTED;

        /** The icon drawn this way. */
        public Icon apply(Icon icon)
        {
            if (icon == null || this == NORMAL)
                return icon;
            BufferedImage img = toImage(icon);
            if (this == DISABLED)
                return new ImageIcon(GrayFilter.createDisabledImage(img));
            // SELECTED: tint with the selection color
            Color sel = UIManager.getColor("List.selectionBackground");
            if (sel == null) sel = new Color(0x2675BF);
            Graphics2D g = img.createGraphics();
            g.setComposite(java.awt.AlphaComposite.getInstance(java.awt.AlphaComposite.SRC_ATOP, 0.35f));
            g.setColor(sel);
            g.fillRect(0, 0, img.getWidth(), img.getHeight());
            g.dispose();
            return new ImageIcon(img);
        }
    }

    protected guiUtil() {}

    // ---------------------------------------------------------------------------------------------
    // modified / validate over a component tree

    /** Whether any {@link Modifiable} control inside the container (not the container itself) is modified. */
    public static boolean anyModified(Container cont)
    {
        for (Component c : cont.getComponents()) {
            if (c instanceof Modifiable) {
                if (((Modifiable) c).isModified())
                    return true;
            } else if (c instanceof Container && anyModified((Container) c)) {
                return true;
            }
        }
        return false;
    }

    /** Sets the modified flag of every {@link Modifiable} control inside the container. */
    public static void setModifiedAll(Container cont, boolean modified)
    {
        for (Component c : cont.getComponents()) {
            if (c instanceof Modifiable)
                ((Modifiable) c).setModified(modified);
            else if (c instanceof Container)
                setModifiedAll((Container) c, modified);
        }
    }

    /** Validates every enabled, visible {@link Validateable} control inside the container; stops at the first invalid one. */
    public static boolean validateAll(Container cont, boolean showWarn, boolean allowModify)
    {
        for (Component c : cont.getComponents()) {
            if (!c.isVisible() || !c.isEnabled())
                continue;
            if (c instanceof Validateable) {
                if (!((Validateable) c).validateData(showWarn, allowModify))
                    return false;
            } else if (c instanceof Container && !validateAll((Container) c, showWarn, allowModify)) {
                return false;
            }
        }
        return true;
    }

    // ---------------------------------------------------------------------------------------------
    // HTML text and labels

    /** Escapes the characters that have a meaning in HTML. */
    public static String escapeHTML(String text)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length() + 16);
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&#39;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Makes the text an HTML label (so that it may hold tags such as &lt;br&gt; and line breaks are
     * kept): wraps it in &lt;html&gt; unless it already is HTML. Null stays null.
     */
    public static String encodeToHtmlLabel(String text)
    {
        if (text == null)
            return null;
        if (text.regionMatches(true, 0, "<html>", 0, 6))
            return text;
        return "<html>" + text.replace("\r\n", "<br>").replace("\n", "<br>") + "</html>";
    }

    /** A label and its tooltip: the label text as is and the description as an HTML tooltip. */
    public static Pair<String, String> encodeToHtmlLabel(String label, String desc)
    {
        return new Pair<>(label, desc == null || desc.isEmpty() ? null : encodeToHtmlLabel(desc));
    }

    /** A label with the tooltip (if any). */
    public static guiLabel lbl(String text, String tooltip)
    {
        guiLabel lbl = new guiLabel(text);
        if (tooltip != null && !tooltip.isEmpty())
            lbl.setToolTipText(encodeToHtmlLabel(tooltip));
        return lbl;
    }

    /** A label whose text is HTML, with the tooltip (if any). */
    public static guiLabel lblHtml(String text, String tooltip)
    {
        return lbl(encodeToHtmlLabel(text), tooltip);
    }

    /** The label of a property: its name followed by a colon, with its description as tooltip. */
    public static guiLabel lblProp(String name, String desc)
    {
        String text = name == null ? "" : name.endsWith(":") ? name : name + ":";
        return lbl(text, desc);
    }

    /**
     * A read-only HTML pane that looks like a label; a click on one of its links calls onClick.
     */
    @SuppressWarnings("unchecked")
    public static <T extends JEditorPane> T getHtmlLabel(String html, Consumer<HyperlinkEvent> onClick)
    {
        JEditorPane pane = new JEditorPane("text/html", html == null ? "" : html);
        pane.setEditable(false);
        pane.setOpaque(false);
        pane.setBorder(null);
        pane.putClientProperty(JEditorPane.HONOR_DISPLAY_PROPERTIES, Boolean.TRUE);
        pane.setFont(UIManager.getFont("Label.font"));
        pane.addHyperlinkListener(e -> {
            if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED && onClick != null && pane.isEnabled())
                onClick.accept(e);
        });
        return (T) pane;
    }

    /** Shortens the text with "..." so that it is at most maxWidth pixels wide in the font. */
    public static String shorten(String text, int maxWidth, FontMetrics fm)
    {
        if (text == null || fm == null || fm.stringWidth(text) <= maxWidth)
            return text;
        String dots = "...";
        int dotsWidth = fm.stringWidth(dots);
        int end = text.length();
        while (end > 0 && fm.stringWidth(text.substring(0, end)) + dotsWidth > maxWidth)
            end--;
        return text.substring(0, end) + dots;
    }

    // ---------------------------------------------------------------------------------------------
    // combo boxes and buttons

    /** A combo box of the items, shown with the text (first) and tooltip (second) the formatter gives. */
    public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> formatter,
                                              Collection<? extends T> items)
    {
        guiComboBox<T> combo = new guiComboBox<T>(new ArrayList<T>(items));
        combo.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @SuppressWarnings("unchecked")
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index,
                                                          boolean isSelected, boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                Pair<String, String> desc = formatter.apply((T) value);
                setText(desc == null || desc.v1 == null ? "" : desc.v1);
                setToolTipText(desc == null ? null : desc.v2);
                if (index < 0)
                    combo.setToolTipText(desc == null ? null : desc.v2);
                return this;
            }
        });
        return combo;
    }

    /** A combo box of the items of the array (e.g. an enum's values()), shown as the formatter gives. */
    public static <T> guiComboBox<T> newCombo(Function<? super T, Pair<String, String>> formatter, T[] items)
    {
        return newCombo(formatter, java.util.Arrays.asList(items));
    }

    /** Puts the buttons in one new button group. */
    public static ButtonGroup group(AbstractButton... buttons)
    {
        ButtonGroup group = new ButtonGroup();
        for (AbstractButton b : buttons)
            if (b != null)
                group.add(b);
        return group;
    }

    /** Adds the listener to every button of the group. */
    public static void addItemListener(ButtonGroup group, ItemListener listener)
    {
        for (AbstractButton b : Collections.list(group.getElements()))
            b.addItemListener(listener);
    }

    /** Enables the components only while the button is selected; see {@link LinkStatus#link}. */
    public static void link(AbstractButton src, Component... targets)
    {
        LinkStatus.link(src, targets);
    }

    // ---------------------------------------------------------------------------------------------
    // listeners

    /**
     * Takes the listeners that report edits (action, item, change and property-change listeners,
     * not the look and feel's own ones) off the component until {@link IListenerStripper#restore()}.
     * For a table, its model's listeners other than the table itself are taken off.
     */
    public static IListenerStripper stripListeners(Object obj)
    {
        List<IListenerStripper> parts = new ArrayList<>();
        Component comp = obj instanceof Component ? (Component) obj
                       : obj instanceof thunderheadeng.gui.value.IValEditor
                           ? ((thunderheadeng.gui.value.IValEditor<?>) obj).getComponent() : null;
        if (comp instanceof JTable) {
            JTable table = (JTable) comp;
            TableModel model = table.getModel();
            if (model instanceof javax.swing.table.AbstractTableModel) {
                javax.swing.table.AbstractTableModel atm = (javax.swing.table.AbstractTableModel) model;
                parts.add(stripListeners(atm::addTableModelListener,
                    () -> userListeners(atm.getTableModelListeners(), table),
                    atm::removeTableModelListener));
            }
        }
        if (comp != null) {
            Component c = comp;
            parts.add(stripListeners(c::addPropertyChangeListener,
                () -> userListeners(c.getPropertyChangeListeners(), null), c::removePropertyChangeListener));
            if (c instanceof AbstractButton) {
                AbstractButton b = (AbstractButton) c;
                parts.add(stripListeners(b::addActionListener, () -> userListeners(b.getActionListeners(), null), b::removeActionListener));
                parts.add(stripListeners(b::addItemListener, () -> userListeners(b.getItemListeners(), null), b::removeItemListener));
                parts.add(stripListeners(b::addChangeListener, () -> userListeners(b.getChangeListeners(), null), b::removeChangeListener));
            } else if (c instanceof JComboBox) {
                JComboBox<?> b = (JComboBox<?>) c;
                parts.add(stripListeners(b::addActionListener, () -> userListeners(b.getActionListeners(), null), b::removeActionListener));
                parts.add(stripListeners(b::addItemListener, () -> userListeners(b.getItemListeners(), null), b::removeItemListener));
            } else if (c instanceof javax.swing.JTextField) {
                javax.swing.JTextField f = (javax.swing.JTextField) c;
                parts.add(stripListeners(f::addActionListener, () -> userListeners(f.getActionListeners(), null), f::removeActionListener));
            }
        }
        return () -> {
            for (int i = parts.size() - 1; i >= 0; i--)
                parts.get(i).restore();
        };
    }

    /** Takes all the listeners get gives off with remove, until restore adds them back with add. */
    public static <L> IListenerStripper stripListeners(Consumer<? super L> add, Supplier<L[]> get,
                                                       Consumer<? super L> remove)
    {
        L[] listeners = get.get();
        for (L l : listeners)
            remove.accept(l);
        return () -> {
            for (L l : listeners)
                add.accept(l);
        };
    }

    @SuppressWarnings("unchecked")
    private static <L extends EventListener> L[] userListeners(L[] all, Object except)
    {
        List<L> result = new ArrayList<>();
        for (L l : all) {
            if (l == except)
                continue;
            String name = l.getClass().getName();
            if (name.startsWith("javax.swing.") || name.startsWith("com.formdev.") || name.startsWith("sun.")
                || name.startsWith("java.awt."))
                continue;
            result.add(l);
        }
        return result.toArray((L[]) java.lang.reflect.Array.newInstance(all.getClass().getComponentType(), 0));
    }

    // ---------------------------------------------------------------------------------------------
    // icons and cursors

    private static final Map<String, Cursor> s_cursors = new HashMap<>();

    /**
     * Loads an image icon from the classpath (path relative to its root) or from the application's
     * resource folders; scaled down so that neither side is above maxDimension (when positive).
     * @return the icon, or null if there is no such image
     */
    public static ImageIcon loadIcon(String path, int maxDimension)
    {
        URL url = findResource(path);
        if (url == null) {
            LOG.log(Level.FINE, "Icon not found: {0}", path);
            return null;
        }
        ImageIcon icon = new ImageIcon(url);
        if (icon.getIconWidth() <= 0 || icon.getIconHeight() <= 0)
            return null;
        if (maxDimension > 0 && (icon.getIconWidth() > maxDimension || icon.getIconHeight() > maxDimension)) {
            double scale = (double) maxDimension / Math.max(icon.getIconWidth(), icon.getIconHeight());
            int w = Math.max(1, (int) Math.round(icon.getIconWidth() * scale));
            int h = Math.max(1, (int) Math.round(icon.getIconHeight() * scale));
            icon = new ImageIcon(icon.getImage().getScaledInstance(w, h, Image.SCALE_SMOOTH));
        }
        return icon;
    }

    public static ImageIcon loadIcon(String path)
    {
        return loadIcon(path, -1);
    }

    /** Loads one of the toolkit's own icons. */
    public static ImageIcon loadTeciIcon(String name)
    {
        return loadIcon("thunderheadeng/icons/" + name, -1);
    }

    /** The URL of a resource: on the classpath, else in the application's resource folders. */
    public static URL findResource(String path)
    {
        if (path == null)
            return null;
        String p = path.startsWith("/") ? path.substring(1) : path;
        URL url = guiUtil.class.getClassLoader().getResource(p);
        if (url != null)
            return url;
        Application app = Application.getApp();
        if (app != null) {
            File f = app.getResourcePaths().find(p);
            if (f != null) {
                try {
                    return f.toURI().toURL();
                } catch (java.net.MalformedURLException e) {
                    return null;
                }
            }
        }
        File f = new File(p);
        if (f.isFile()) {
            try {
                return f.toURI().toURL();
            } catch (java.net.MalformedURLException e) {
                return null;
            }
        }
        return null;
    }

    /** A cursor made from the image (cached under key); the default cursor if there is no image. */
    public static Cursor createCursor(String key, String path, int hotspotx, int hotspoty)
    {
        synchronized (s_cursors) {
            Cursor cursor = s_cursors.get(key);
            if (cursor != null)
                return cursor;
            cursor = Cursor.getDefaultCursor();
            if (!GraphicsEnvironment.isHeadless()) {
                ImageIcon icon = loadIcon(path, -1);
                if (icon != null) {
                    try {
                        cursor = Toolkit.getDefaultToolkit().createCustomCursor(icon.getImage(),
                            new Point(hotspotx, hotspoty), key);
                    } catch (RuntimeException e) {
                        LOG.log(Level.FINE, "Cannot make cursor " + key, e);
                    }
                }
            }
            s_cursors.put(key, cursor);
            return cursor;
        }
    }

    /**
     * Icons of width x height picturing the object, one per filter: the object itself if it is an
     * Icon or Image, a swatch if it is a Color, else the image or color given by the object's own
     * image, texture or color getter. whenReady is called with the icons once they are made.
     */
    public static Icon[] getIconsAsync(Consumer<Icon[]> whenReady, Object obj, int width, int height,
                                       int padding, ImageFilter[] filters)
    {
        Icon base = makeIcon(obj, width, height, padding);
        Icon[] icons = new Icon[filters.length];
        for (int i = 0; i < filters.length; i++)
            icons[i] = filters[i].apply(base);
        if (whenReady != null)
            whenReady.accept(icons);
        return icons;
    }

    private static Icon makeIcon(Object obj, int width, int height, int padding)
    {
        Object src = obj;
        if (!(src instanceof Icon || src instanceof Image || src instanceof Color))
            src = pictureOf(obj);
        if (src instanceof Icon)
            src = toImage((Icon) src);
        if (src instanceof Image) {
            BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            g.setRenderingHint(java.awt.RenderingHints.KEY_INTERPOLATION, java.awt.RenderingHints.VALUE_INTERPOLATION_BILINEAR);
            g.drawImage((Image) src, padding, padding, width - 2 * padding, height - 2 * padding, null);
            g.dispose();
            return new ImageIcon(img);
        }
        Color color = src instanceof Color ? (Color) src : Color.LIGHT_GRAY;
        return new ColorIcon(color, width - 2 * padding, height - 2 * padding, padding);
    }

    /** An Image or Color the object gives through a public getter (image/texture first, then color). */
    private static Object pictureOf(Object obj)
    {
        if (obj == null)
            return null;
        Object color = null;
        for (Method m : obj.getClass().getMethods()) {
            if (m.getParameterCount() != 0 || Modifier.isStatic(m.getModifiers()))
                continue;
            Class<?> rt = m.getReturnType();
            try {
                if (Image.class.isAssignableFrom(rt) || Icon.class.isAssignableFrom(rt)) {
                    Object v = m.invoke(obj);
                    if (v != null)
                        return v;
                } else if (color == null && Color.class.isAssignableFrom(rt)) {
                    color = m.invoke(obj);
                } else if (color == null && rt.getName().equals("javax.vecmath.Color3f")) {
                    javax.vecmath.Color3f c = (javax.vecmath.Color3f) m.invoke(obj);
                    if (c != null)
                        color = c.get();
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // not a usable getter
            }
        }
        return color;
    }

    static BufferedImage toImage(Icon icon)
    {
        int w = Math.max(1, icon.getIconWidth()), h = Math.max(1, icon.getIconHeight());
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = img.createGraphics();
        icon.paintIcon(null, g, 0, 0);
        g.dispose();
        return img;
    }

    // ---------------------------------------------------------------------------------------------
    // messages

    /** Shows an error message with the exception's details (logged; printed instead when headless). */
    public static void showError(Component parent, String title, String msg, Throwable e)
    {
        LOG.log(Level.WARNING, title + ": " + msg, e);
        if (GraphicsEnvironment.isHeadless()) {
            System.err.println(title + ": " + msg + (e != null ? " (" + e + ")" : ""));
            return;
        }
        Runnable show = () -> {
            Object content = msg;
            if (e != null) {
                StringWriter sw = new StringWriter();
                e.printStackTrace(new PrintWriter(sw));
                JTextArea details = new JTextArea(sw.toString(), 10, 60);
                details.setEditable(false);
                JPanel p = new JPanel(new java.awt.BorderLayout(0, 8));
                String text = e.getMessage() != null ? msg + "\n" + e.getMessage() : msg;
                p.add(new javax.swing.JLabel(encodeToHtmlLabel(escapeHTML(text))), java.awt.BorderLayout.NORTH);
                p.add(new JScrollPane(details), java.awt.BorderLayout.CENTER);
                content = p;
            }
            JOptionPane.showMessageDialog(parent, content, title, JOptionPane.ERROR_MESSAGE);
        };
        if (SwingUtilities.isEventDispatchThread())
            show.run();
        else
            SwingUtilities.invokeLater(show);
    }

    /** Shows an error message over the application's active window. */
    public static void showError(Application app, String title, String msg, Throwable e)
    {
        showError(app != null ? app.getActiveFrame() : null, title, msg, e);
    }

    /**
     * Asks a question with the option buttons of the JOptionPane option type, the one at
     * defaultOption index preselected.
     * @return the JOptionPane result (YES_OPTION, NO_OPTION, CANCEL_OPTION or CLOSED_OPTION)
     */
    public static int showConfirmDialog(Component parent, Object msg, String title, int optionType, int defaultOption)
    {
        String yes = UIManager.getString("OptionPane.yesButtonText");
        String no = UIManager.getString("OptionPane.noButtonText");
        String cancel = UIManager.getString("OptionPane.cancelButtonText");
        String ok = UIManager.getString("OptionPane.okButtonText");
        Object[] options;
        switch (optionType) {
            case JOptionPane.YES_NO_OPTION: options = new Object[] { yes, no }; break;
            case JOptionPane.YES_NO_CANCEL_OPTION: options = new Object[] { yes, no, cancel }; break;
            case JOptionPane.OK_CANCEL_OPTION: options = new Object[] { ok, cancel }; break;
            default: options = new Object[] { ok }; break;
        }
        Object initial = defaultOption >= 0 && defaultOption < options.length ? options[defaultOption] : options[0];
        int result = JOptionPane.showOptionDialog(parent, msg, title, optionType, JOptionPane.QUESTION_MESSAGE,
                                                  null, options, initial);
        if (result == JOptionPane.CLOSED_OPTION)
            return result;
        // option index 0 = YES/OK, 1 = NO (or CANCEL for OK_CANCEL), 2 = CANCEL
        if (optionType == JOptionPane.OK_CANCEL_OPTION && result == 1)
            return JOptionPane.CANCEL_OPTION;
        return result;
    }
}

package merlin.actions;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import merlin.MerlinApp;
import merlin.data.MerlinData;

import thunderheadeng.gui.guiAction;
import thunderheadeng.gui.guiUtil;

/**
 * The user interface side of a {@link MerlinOp}: an action for menus, tool bars and key bindings
 * that runs the operation through {@link #run(Component, String, MerlinOp, int)}. It is enabled
 * while its operation is.
 * <p>
 * The text has up to four comma separated fields: the name ('&amp;' marks the mnemonic), the
 * accelerator (one letter or digit for Ctrl+that key, "-" for none), the short description (tool
 * tip) and the long description. The accelerator field may be left out: "Name,Tip,Long tip".
 * <p>
 * The options are bit flags: {@link #OPT_LOG} writes the action to the action log before it runs,
 * {@link #OPT_LATER} runs it after the events being handled now (never inside the caller).
 */
public class UIHook extends guiAction {
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(UIHook.class.getName());
    /** The log of the actions the user ran. */
    private static final Logger ACTION_LOG = Logger.getLogger("merlin.actions.ActionLog");

    /** option: log the action before running it */
    public static final int OPT_LOG = 4;
    /** option: run the action later on the event dispatch thread, after the current events */
    public static final int OPT_LATER = 16;
    /** options of hooks made without options: user actions are logged */
    public static final int DEFAULT_OPTIONS = OPT_LOG;

    /** action value keys of the accelerators after the first */
    private static final String EXTRA_ACCELERATOR_KEY = "AcceleratorKey";

    private final MerlinOp d_op;
    private final int d_options;
    /** components whose key bindings hold this hook's accelerators */
    private final List<JComponent> d_registeredComps = new ArrayList<>();

    public UIHook(MerlinOp op, String text) {
        this(op, text, null, DEFAULT_OPTIONS);
    }

    public UIHook(MerlinOp op, String text, Icon icon) {
        this(op, text, icon, DEFAULT_OPTIONS);
    }

    public UIHook(MerlinOp op, String text, int options) {
        this(op, text, null, options);
    }

    public UIHook(MerlinOp op, String text, Icon icon, int options) {
        super();
        d_op = op;
        d_options = options;
        applyText(text);
        if (icon != null)
            setIcon(icon);
        // The hook is enabled exactly while its operation is; the listener below keeps it so.
        setEnabled(op.isEnabled());
        op.addPropertyChangeListener(new PropertyChangeListener() {
            @Override
            public void propertyChange(PropertyChangeEvent evt) {
                if ("enabled".equals(evt.getPropertyName()))
                    setEnabled(d_op.isEnabled());
            }
        });
        // keep the key bindings of registered components in step with the accelerators
        addPropertyChangeListener(evt -> {
            String key = evt.getPropertyName();
            if (key != null && (key.equals(ACCELERATOR_KEY) || key.startsWith(EXTRA_ACCELERATOR_KEY)))
                rebindAccelerators(evt.getOldValue());
        });
    }

    /** Splits the text into name, accelerator and descriptions. */
    private void applyText(String text) {
        if (text == null) {
            setName("");
            return;
        }
        // The limit of 4 stops the split at the fourth field. The long description is still taken
        // from the text itself, because without an accelerator field it starts at field 2. For
        // example, "Name,Tip,Long, more" gives the long description "Long, more".
        String[] fields = text.split(",", 4);
        setName(fields[0]);
        int ix = 1;
        // A tip of a single letter or digit is read as an accelerator.
        if (fields.length > 1 && isAcceleratorField(fields[1])) {
            KeyStroke ks = toAccelerator(fields[1]);
            if (ks != null)
                setAccelerator(ks);
            ix = 2;
        }
        if (fields.length > ix) {
            setShortDesc(fields[ix]);
            ix++;
        }
        if (fields.length > ix)
            putValue(LONG_DESCRIPTION, text.substring(indexOfField(text, ix)));
    }

    /** @return where field ix of the comma separated text starts */
    private static int indexOfField(String text, int ix) {
        int pos = 0;
        for (int m = 0; m < ix; ++m)
            pos = text.indexOf(',', pos) + 1;
        return pos;
    }

    private static boolean isAcceleratorField(String field) {
        String f = field.trim();
        return f.equals("-") || (f.length() == 1 && Character.isLetterOrDigit(f.charAt(0)));
    }

    private static KeyStroke toAccelerator(String field) {
        String f = field.trim();
        if (f.equals("-"))
            return null;
        // The char widens to an int key code. Key codes of letters and digits equal their upper
        // case characters, hence the upper casing: "z" gives Ctrl+Z.
        return KeyStroke.getKeyStroke(Character.toUpperCase(f.charAt(0)), InputEvent.CTRL_DOWN_MASK);
    }

    /** @return the operation this hook runs */
    public MerlinOp getMerOp() {
        return d_op;
    }

    /** @return a new menu item for this hook (each menu needs its own item) */
    public JMenuItem getMenuItem() {
        JMenuItem item = new JMenuItem(this);
        // menus show the tool tip text only when there is no better place for it
        if (getValue(LONG_DESCRIPTION) instanceof String longDesc)
            item.setToolTipText(longDesc);
        return item;
    }

    /**
     * Binds this hook's accelerators in the component, so they work while the focus is in it (or
     * in what it holds), e.g. in the 3D view that has no menu of its own.
     */
    public void registerUIComponent(JComponent comp) {
        // Registering a component twice does not list it twice; binding it again only puts the
        // same entries.
        if (!d_registeredComps.contains(comp))
            d_registeredComps.add(comp);
        bind(comp);
    }

    private void bind(JComponent comp) {
        // These bindings work while the focus is anywhere inside the component.
        InputMap im = comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        for (KeyStroke ks : getAccelerators())
            im.put(ks, this);
        // The hook itself is the action map key, so it cannot clash with another action's key.
        comp.getActionMap().put(this, this);
    }

    private void rebindAccelerators(Object oldKey) {
        for (JComponent comp : d_registeredComps) {
            InputMap im = comp.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
            // The old key is removed only while it still maps to this hook, so another action
            // bound to it since is kept.
            if (oldKey instanceof KeyStroke old && im.get(old) == this)
                im.remove(old);
            bind(comp);
        }
    }

    private List<KeyStroke> getAccelerators() {
        List<KeyStroke> keys = new ArrayList<>();
        if (getValue(ACCELERATOR_KEY) instanceof KeyStroke ks)
            keys.add(ks);
        // Extra accelerators are numbered from 1 with no gaps; the first missing number ends the
        // list.
        for (int m = 1; getValue(EXTRA_ACCELERATOR_KEY + m) instanceof KeyStroke ks; ++m)
            keys.add(ks);
        return keys;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        if (isEnabled())
            run(getComponent(e));
    }

    /** Runs the operation as if chosen in the component (which may be null). */
    public void run(Component c) {
        run(c, formatForActionLog(this, d_options), d_op, d_options);
    }

    /**
     * Runs an operation on the event dispatch thread with the running application and its model.
     * Called from another thread it waits until the operation is done, unless the options ask for
     * {@link #OPT_LATER}. An operation that leaves an undo step open (it failed) has it closed, so
     * the steps that follow are recorded apart.
     *
     * @param c the component the operation was chosen in, or null
     * @param logText what the action log records (with {@link #OPT_LOG}); may be null
     */
    public static void run(Component c, String logText, MerlinOp op, int options) {
        Runnable task = () -> runNow(c, logText, op, options);
        // With OPT_LATER the run is always deferred, even on the event dispatch thread.
        if ((options & OPT_LATER) != 0) {
            SwingUtilities.invokeLater(task);
        } else if (EventQueue.isDispatchThread()) {
            task.run();
        } else {
            try {
                // The calling thread waits; a failure of the operation comes back as an
                // InvocationTargetException.
                EventQueue.invokeAndWait(task);
            } catch (InterruptedException e) {
                // The interrupt flag is set again before the wait is reported as cancelled.
                Thread.currentThread().interrupt();
                throw new CancellationException("Interrupted while waiting for " + logText);
            } catch (InvocationTargetException e) {
                MerlinApp.crash(e.getCause() != null ? e.getCause() : e);
            }
        }
    }

    private static void runNow(Component c, String logText, MerlinOp op, int options) {
        if (logText != null && (options & OPT_LOG) != 0)
            ACTION_LOG.info(logText);
        MerlinApp app = MerlinApp.getApp();
        MerlinData md = app != null ? app.getData() : null;
        // The depth is taken before the run, so the finally block closes only the begins this
        // operation left open.
        int undoDepth = Undo.getDepth();
        if (app != null)
            app.beginWaitCursor();
        try {
            op.run(app, md);
        } catch (CancellationException e) {
            LOGGER.log(Level.FINE, "Cancelled: " + (logText != null ? logText : op), e);
        } catch (RuntimeException | Error e) {
            LOGGER.log(Level.SEVERE, "Failed: " + (logText != null ? logText : op), e);
            throw e;
        } finally {
            // Left-open steps are closed with end(md), so what they recorded is kept as an undo
            // step.
            Undo.closeTo(undoDepth, md);
            if (app != null)
                app.endWaitCursor();
        }
    }

    /**
     * @return the component an event came from: for items of a popup menu the component the menu
     *         was shown over; null if the source is not a component
     */
    public static Component getComponent(EventObject e) {
        if (e == null || !(e.getSource() instanceof Component))
            return null;
        Component c = (Component) e.getSource();
        // For an item of a popup menu, the component that showed the popup is returned instead of
        // the item.
        if (c instanceof JMenuItem && c.getParent() instanceof JPopupMenu popup && popup.getInvoker() != null)
            return popup.getInvoker();
        return c;
    }

    /** Loads an icon from the class path (e.g. "merlin/icons/run16.png"); null if missing. */
    public static Icon loadIcon(String path) {
        return guiUtil.loadIcon(path);
    }

    /** @return the line the action log records for an action run with these options */
    public static String formatForActionLog(Action action, int options) {
        Object name = action.getValue(NAME);
        Object op = action instanceof UIHook hook ? hook.d_op : action;
        String type = op.getClass().getName();
        // The result is the name followed by the operation's class in brackets, plus " (deferred)"
        // with OPT_LATER.
        return String.format("%s [%s]%s", name, type, (options & OPT_LATER) != 0 ? " (deferred)" : "");
    }
}

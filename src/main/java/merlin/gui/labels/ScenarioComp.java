/*
 * Wraps a Swing component with a narrow colored strip that shows whether the wrapped properties
 * are customized in the active scenario, and lets the user add or remove that customization. On
 * every paint the strip asks the callback for a tri-state answer: true, false, or null for a mixed
 * selection. When the mouse enters the base component, Shift press and release are bound to the
 * phantom preview flag, and they are unbound when it leaves. Shift-click and the context menu both
 * go through applyOverrideHelper, which applies the change and repaints the whole window.
 */
package merlin.gui.labels;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Function;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.ActionMap;
import javax.swing.BorderFactory;
import javax.swing.InputMap;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.MerlinOpImpl;
import merlin.actions.UIHook;
import merlin.data.MerlinData;
import merlin.data.property.IDisplayProp;
import merlin.data.property.PropertyDefs;
import merlin.data.scenario.ScenarioUtil;
import merlin.gui.guiUtil;

import thunderheadeng.gui.ContextMenuListener;
import thunderheadeng.gui.ContextMenuModel;

public class ScenarioComp<T extends JComponent> extends WrappedComp<T> implements ContextMenuModel {

    private static final long serialVersionUID = 1L;
    /**
     * Labels of the two context menu entries, also used to decide which entries a given state
     * offers.
     */
    private static final String MSG_ENABLE_CUSTOMIZED = Intl.intl("Customize property for active scenario");
    private static final String MSG_DISABLE_CUSTOMIZED = Intl.intl("Remove property customization for active scenario");

    /**
     * Keys in this component's action map; the Shift bindings added while the mouse is over the
     * base component point at them.
     */
    private static final Object ACTIVATE_ACTION_KEY = "Activate";
    private static final Object DEACTIVATE_ACTION_KEY = "Deactivate";

    private final MerlinData d_md;
    private final IScenarioLabelGenerator d_callback;
    /**
     * Properties whose scenario state is shown; null turns off the mouse handling and the context
     * menu, though paint still passes it to getState.
     */
    public Set<Object> d_props = null;
    /**
     * True while Shift is held over the base component; it paints a preview bar in the disabled
     * color for uncustomized properties and the full bar for a mixed selection.
     */
    private boolean d_showPhantom = false;

    public ScenarioComp(final T baseComp, final IScenarioLabelGenerator callback, final Set<Object> props) {
        this(baseComp, callback, true, props);
    }

    /**
     * FlowLayout with a 4-pixel horizontal gap and no vertical gap places the strip directly left
     * of the base component.
     */
    public ScenarioComp(final T baseComp, final IScenarioLabelGenerator callback, final boolean showTooltip, final Set<Object> props) {
        super(new FlowLayout(FlowLayout.LEFT, 4, 0), baseComp);

        ActionMap actionMap = getActionMap();
        // Each call builds a separate action fixed to one value, so Activate and Deactivate set
        // the preview on and off rather than toggling it.
        Function<Boolean, Action> showPhantom = (show) -> new AbstractAction() {
            private static final long serialVersionUID = 1L;

            @Override
            public void actionPerformed(ActionEvent e) {
                setShowPhantom(show);
            }
        };
        actionMap.put(ACTIVATE_ACTION_KEY, showPhantom.apply(true));
        actionMap.put(DEACTIVATE_ACTION_KEY, showPhantom.apply(false));
        d_md = MerlinApp.getAppData();
        d_callback = callback;
        d_props = props;

        JComponent colorComp = new JComponent() {

            private static final long serialVersionUID = 1L;

            @Override
            public void paint(Graphics g) {
                super.paint(g);

                // null marks a mixed state; because isCustomized is computed as !isMixed && state,
                // the short-circuit keeps a null state from being unboxed.
                Boolean state = d_callback.getState(d_props);

                boolean isMixed = state == null;
                boolean isCustomized = !isMixed && state;

                String tooltip = null;

                Color aColor = guiUtil.getActiveColor();
                g.setColor(aColor);
                if (!isMixed && isCustomized) {
                    // Centers a 16-pixel bar vertically: with a 24-pixel-high strip, yPos = 12 - 8
                    // = 4, so rows 4 to 19 are filled.
                    int rH = 16;
                    int yPos = getSize().height / 2 - rH / 2;
                    g.fillRect(0, yPos, getSize().width, rH);
                    if (showTooltip) {
                        tooltip = String.format(Intl.intl("Property is customized in scenario: %s."), d_md.scenarios.getActive().getName());
                    }
                } else if (isMixed) {
                    int rH = 16;
                    int yPos = getSize().height / 2 - rH / 2;
                    // An enabled base with no preview gets only a small square: rH becomes the
                    // strip width, so at the preferred width of 4, yPos = 8 - 2 = 6 and a 4x4
                    // square fills rows 6 to 9, measured from the top rather than centered.
                    if (baseComp.isEnabled() && !d_showPhantom) {
                        g.setColor(aColor);
                        rH = getSize().width;
                        yPos = 8 - rH / 2;
                        g.fillRect(0, yPos, getSize().width, rH);
                    }
                    else {
                        // When the base is disabled or the preview is on, the mixed state shows
                        // the full bar in the active color passed through the shared disabled
                        // filter.
                        int disabledColor = guiUtil.DISABLED_FILTER.filterRGB(0, 0, aColor.getRGB());
                        aColor = new Color(disabledColor);
                        g.setColor(aColor);
                        g.fillRect(0, yPos, getSize().width, rH);
                    }
                    if (showTooltip) {
                        tooltip = String.format(Intl.intl("Selection contains mixed customizations for this property in scenario: %s."), d_md.scenarios.getActive().getName());
                    }
                }
                else if (!isCustomized && d_showPhantom && !d_md.scenarios.getActive().isDefault()) {
                    int disabledColor = guiUtil.DISABLED_FILTER.filterRGB(0, 0, aColor.getRGB());
                    aColor = new Color(disabledColor);
                    g.setColor(aColor);
                    int rH = 16;
                    int yPos = getSize().height / 2 - rH / 2;
                    g.fillRect(0, yPos, getSize().width, rH);
                }

                // The tooltip is set only when it differs, since paint runs often; branches that
                // set no tooltip leave it null, which clears it.
                if (!Objects.equals(tooltip, getToolTipText())) {
                    setToolTipText(tooltip);
                }
            }
        };
        // The strip is 4 pixels wide and takes the preferred height of a default JCheckBox.
        colorComp.setPreferredSize(new Dimension(4, new JCheckBox().getPreferredSize().height));
        colorComp.setBorder(BorderFactory.createEmptyBorder());

        add(colorComp);
        add(baseComp);
        setBorder(BorderFactory.createEmptyBorder());

        // ContextMenuListener obtains its popup from getContextMenu below.
        baseComp.addMouseListener(new ContextMenuListener(this));

        baseComp.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseEntered(MouseEvent e) {
                super.mouseEntered(e);

                // Only show for real scenarios
                if (d_props == null || d_md.scenarios.getActive().isDefault()) {
                    return;
                }

                // The Shift bindings are added only if the current selection supports every one of
                // d_props as a scenario property.
                Set<IDisplayProp<?>> supportedProps = ScenarioUtil.getSupportedScenarioProps(d_callback.getSelection(), PropertyDefs.ScenarioProps.ALL);
                if (!supportedProps.containsAll(d_props)) {
                    return;
                }

                // Shift presses reach the actions only once bound; if Shift is already held on
                // entry no press event will arrive, so the preview is switched on here directly.
                registerKeyboard(true);
                if (e.isShiftDown()) {
                    d_showPhantom = true;
                    repaint();
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                super.mouseExited(e);
                // Leaving always clears the preview and the Shift bindings, whatever the entry
                // checks decided; removing bindings that were never added changes nothing.
                d_showPhantom = false;
                registerKeyboard(false);
                repaint();
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (d_props == null) {
                    return;
                }

                // Shift-click flips the state: a customized state removes the customization, while
                // both uncustomized and mixed states set it, because isCustomized is false when
                // mixed.
                if (e.isShiftDown() && !d_md.scenarios.getActive().isDefault()) {
                    Boolean state = callback.getState(props);

                    boolean isMixed = state == null;
                    boolean isCustomized = !isMixed && state;

                    applyOverrideHelper(props, callback, !isCustomized);
                }
                else {
                    // Without Shift, or in the default scenario, the click goes to MouseAdapter,
                    // whose mouseClicked does nothing.
                    super.mouseClicked(e);
                }
            }
        });
    }

    /**
     * Uses the WHEN_IN_FOCUSED_WINDOW map so Shift works without this component having focus. The
     * press stroke carries SHIFT_DOWN_MASK because pressing Shift reports that modifier, while the
     * release stroke has none since Shift is already up.
     */
    private void registerKeyboard(boolean mouseOver) {
        KeyStroke shiftDown = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, InputEvent.SHIFT_DOWN_MASK, false);
        KeyStroke shiftUp = KeyStroke.getKeyStroke(KeyEvent.VK_SHIFT, 0, true);

        InputMap inputMap = getInputMap(WHEN_IN_FOCUSED_WINDOW);

        if (mouseOver) {
            inputMap.put(shiftDown, ACTIVATE_ACTION_KEY);
            inputMap.put(shiftUp, DEACTIVATE_ACTION_KEY);
        } else {
            inputMap.remove(shiftDown);
            inputMap.remove(shiftUp);
        }
    }

    /**
     * Repaints the whole window so every strip showing the changed properties updates, and falls
     * back to the component alone when it has no window ancestor.
     */
    private static void repaintWindowAncestor(Component c) {
        Window parent = SwingUtilities.getWindowAncestor(c);
        if (parent != null) {
            parent.repaint();
        } else {
            c.repaint();
        }
    }

    /**
     * Repaints only on a real change, so repeated Shift press events while the key is held cause
     * no extra repaints.
     */
    public void setShowPhantom(boolean showPhantom) {
        if (d_showPhantom != showPhantom) {
            d_showPhantom = showPhantom;
            repaint();
        }
    }

    @Override
    public JPopupMenu getContextMenu(MouseEvent e) {
        // No menu is offered when the component is disabled or not interactable, in the default
        // scenario, without props, or, as checked below, when the selection does not support all
        // props.
        if (!isEnabled() || !d_callback.getInteractable() || d_md.scenarios.getActive().isDefault() || d_props == null) {
            return null;
        }

        ArrayList<UIHook> hooks = new ArrayList<>();

        Boolean state = d_callback.getState(d_props);

        boolean isMixed = state == null;
        boolean isCustomized = !isMixed && state;

        Set<IDisplayProp<?>> supportedProps = ScenarioUtil.getSupportedScenarioProps(d_callback.getSelection(),
                PropertyDefs.ScenarioProps.ALL);
        if (!supportedProps.containsAll(d_props)) {
            return null;
        }

        // Each entry wraps applyOverrideHelper in a MerlinOpImpl with a fixed customize or remove
        // flag and the current d_props.
        BiConsumer<Boolean, String> addHook = (override, label) -> hooks
                .add(new UIHook(new MerlinOpImpl((app, md) -> applyOverrideHelper(d_props, d_callback, override)), label));

        // A mixed state offers both entries; otherwise only the opposite of the current state is
        // offered.
        if (isMixed) {
            addHook.accept(true, MSG_ENABLE_CUSTOMIZED);
            addHook.accept(false, MSG_DISABLE_CUSTOMIZED);
        } else if (isCustomized) {
            addHook.accept(false, MSG_DISABLE_CUSTOMIZED);
        } else {
            addHook.accept(true, MSG_ENABLE_CUSTOMIZED);
        }

        JPopupMenu ctxMenu = new JPopupMenu();
        for (UIHook hook : hooks) {
            if (hook != null) {
                ctxMenu.add(hook);
            }
        }
        return ctxMenu;
    }

    /**
     * Drops any prop that is not an IDisplayProp, maps the rest to their storage props, then
     * widens those to the storage props related to them in the callback's selection before
     * applying. It ends by repainting the window so all strips refresh.
     */
    private void applyOverrideHelper(Collection<Object> props, IScenarioLabelGenerator callback, boolean setCustomized) {
        Set<IDisplayProp<?>> dispProps = new HashSet<>();
        props.forEach(p -> {
            if (p instanceof IDisplayProp<?> dp) {
                dispProps.add(dp);
            }
        });
        Set<IDisplayProp<?>> storageProps = ScenarioUtil.toStorage(dispProps);
        Set<? extends IDisplayProp<?>> relatedProps = ScenarioUtil.getRelatedStorageProps(callback.getSelection(), storageProps);
        callback.applyOverride(relatedProps, setCustomized);
        repaintWindowAncestor(this);
    }
}

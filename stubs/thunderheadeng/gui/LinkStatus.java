// Replacement for the maker's library class thunderheadeng.gui.LinkStatus (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.Component;
import java.awt.Container;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.swing.AbstractButton;
import javax.swing.JPanel;

/**
 * Links the enabled state of components to a toggle button: the components are enabled only while
 * the button is selected ({@link #link}), or selected and itself enabled ({@link #link2}, so that
 * links can be chained). A component linked to several buttons is enabled only when all of them
 * allow it. Panels pass the state on to the components in them.
 */
public class LinkStatus
{
    private static final class Link
    {
        final AbstractButton src;
        final boolean needsEnabledSrc;

        Link(AbstractButton src, boolean needsEnabledSrc)
        {
            this.src = src;
            this.needsEnabledSrc = needsEnabledSrc;
        }

        boolean allows()
        {
            boolean on = src instanceof guiMultiStateCheckBox
                ? ((guiMultiStateCheckBox) src).getState() != guiMultiStateCheckBox.UNSELECTED
                : src.isSelected();
            return on && (!needsEnabledSrc || src.isEnabled());
        }
    }

    /** Links of each target component. */
    private static final Map<Component, List<Link>> s_links = new WeakHashMap<>();
    /** Targets of each source button. */
    private static final Map<AbstractButton, List<Component>> s_targets = new WeakHashMap<>();

    private LinkStatus() {}

    /** Enables the targets only while src is selected. */
    public static void link(AbstractButton src, Component... targets)
    {
        addLinks(src, false, targets);
    }

    /** Enables the targets only while src is selected and enabled. */
    public static void link2(AbstractButton src, Component... targets)
    {
        addLinks(src, true, targets);
    }

    /** Applies the current state of the button to its linked components again. */
    public static void update(AbstractButton src)
    {
        List<Component> targets;
        synchronized (s_links) {
            List<Component> t = s_targets.get(src);
            targets = t == null ? List.of() : new ArrayList<>(t);
        }
        for (Component c : targets)
            apply(c, parentEnabled(c));
    }

    private static void addLinks(AbstractButton src, boolean needsEnabledSrc, Component... targets)
    {
        if (src == null)
            return;
        boolean first;
        synchronized (s_links) {
            first = !s_targets.containsKey(src);
            List<Component> srcTargets = s_targets.computeIfAbsent(src, k -> new ArrayList<>());
            for (Component t : targets) {
                if (t == null)
                    continue;
                s_links.computeIfAbsent(t, k -> new ArrayList<>()).add(new Link(src, needsEnabledSrc));
                srcTargets.add(t);
            }
        }
        if (first) {
            src.addItemListener(e -> update(src));
            src.addActionListener(e -> update(src));
            src.addPropertyChangeListener("enabled", e -> update(src));
            if (src instanceof guiMultiStateCheckBox)
                src.addPropertyChangeListener(guiMultiStateCheckBox.STATE_PROPERTY, e -> update(src));
        }
        update(src);
    }

    /** Whether the links of the component (if any) allow it to be enabled. */
    private static boolean allowed(Component c)
    {
        synchronized (s_links) {
            List<Link> links = s_links.get(c);
            if (links != null)
                for (Link l : links)
                    if (!l.allows())
                        return false;
        }
        return true;
    }

    /** Whether the links of the component (if any) allow it to be enabled (for panels enabling their controls). */
    static boolean allows(Component c)
    {
        return allowed(c);
    }

    private static boolean isLinked(Component c)
    {
        synchronized (s_links) {
            return s_links.containsKey(c);
        }
    }

    /** Whether the closest linked panel holding the component allows it. */
    private static boolean parentEnabled(Component c)
    {
        for (Container p = c.getParent(); p != null; p = p.getParent())
            if (isLinked(p))
                return allowed(p) && parentEnabled(p);
        return true;
    }

    private static void apply(Component c, boolean parentEnabled)
    {
        boolean enabled = parentEnabled && allowed(c);
        c.setEnabled(enabled);
        if (c instanceof JPanel)
            for (Component child : ((JPanel) c).getComponents())
                apply(child, enabled);
    }
}

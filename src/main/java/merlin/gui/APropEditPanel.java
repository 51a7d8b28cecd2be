package merlin.gui;

import java.awt.Component;
import java.awt.Container;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JSeparator;

import merlin.util.MerlinProps;

import thunderheadeng.gui.Validateable;
import thunderheadeng.gui.guiFormattedFld;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;

/**
 * A panel editing the properties of a tool (a builder or a manipulator, see {@link MerlinProps}).
 * <p>
 * The panel shows the props given to {@link #setProps} in its controls ({@link #updateFromProps}),
 * again each time the props announce one of the changes given to the constructor (every change
 * when none are given). A control hooked up with one of the {@code init...} methods, or
 * {@link #addDefaultListener}, writes the controls back to the props ({@link #updateToProps})
 * through the update command ({@link #getUpdateToCommand()}) each time it changes, unless the
 * panel is loading the props into its controls.
 * <p>
 * Panels are stacked: {@link #addSection} adds a section below the ones before, and
 * {@link #addSeparator} a line between sections. Every panel of this kind found in a section gets
 * the same props.
 */
public abstract class APropEditPanel<T extends MerlinProps> extends guiPanel implements Observer, IPropEditor
{
    private static final long serialVersionUID = 1L;

    /**
     * Writes the edit of a control to the props.
     */
    @FunctionalInterface
    public interface IUpdateCommand
    {
        /**
         * @param comp the control that was edited
         * @param hardValidate whether the controls' data are checked with warnings shown (an
         *        explicit action of the user) rather than quietly
         */
        void updateProp(Component comp, boolean hardValidate);
    }

    private final Object[] d_changes;
    private final transient MerlinProps.WeakRef<T> d_props = new MerlinProps.WeakRef<>(this);
    private final IUpdateCommand d_updateTo = this::updatePropsFrom;
    /**
     * This is a counter rather than a flag, so a load started during another load still blocks
     * writes until the outermost load ends.
     */
    private int d_loading = 0;
    /**
     * The next grid row for addRow. It restarts at 0 whenever the panel is emptied.
     */
    private int d_row = 0;

    /**
     * @param changes the change keys of the props on which the panel shows the props again; none
     *        means every change
     */
    protected APropEditPanel(Object... changes)
    {
        super(new GridBagLayout());
        // A null array passed as the varargs means the same as no keys: show the props again on
        // every change.
        d_changes = changes != null ? changes : new Object[0];
    }

    /** The props edited, or null when there are none. */
    public T props()
    {
        return d_props.val();
    }

    /**
     * Edits the given props (null for none): shows them in the controls of this panel and of the
     * panels in its sections, and follows their changes.
     */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void setProps(T props)
    {
        d_props.set(props);
        // The section panels get the props even when they are null, so they stop editing too. Only
        // non-null props are loaded into controls.
        for (APropEditPanel sub : findSubPanels(this, new ArrayList<>()))
            sub.setProps(props);
        if (props != null)
            loadFromProps(props);
    }

    /** Shows the props in the controls. The default shows nothing (a panel made of sections). */
    protected void updateFromProps(T props)
    {
    }

    /** Writes the controls to the props. The default writes nothing (a panel made of sections). */
    protected void updateToProps(T props)
    {
    }

    @Override
    public void update(Observable o, Object arg)
    {
        T props = props();
        // Notices from any other observable, or arriving after the props were dropped, are
        // ignored.
        if (props == null || o != props)
            return;
        if (d_changes.length == 0 || props.aPropChanged(d_changes))
            loadFromProps(props);
    }

    private void loadFromProps(T props)
    {
        // While this is raised, control listeners set off by updateFromProps return early in
        // updatePropsFrom. They do not write half-loaded controls back.
        d_loading++;
        try {
            updateFromProps(props);
        } finally {
            d_loading--;
        }
    }

    /** The command writing the controls to the props when a control is edited. */
    public IUpdateCommand getUpdateToCommand()
    {
        return d_updateTo;
    }

    private void updatePropsFrom(Component comp, boolean hardValidate)
    {
        if (d_loading > 0)
            return;
        T props = props();
        if (props == null)
            return;
        // commit passes the panel itself, which is not validated. If a control fails validation,
        // nothing is written.
        if (comp instanceof Validateable && comp != this
            && !((Validateable) comp).validateData(hardValidate, hardValidate))
            return;
        // the changes are announced together once all of them are written, so the panels showing
        // the props never see them half written
        props.pause();
        try {
            updateToProps(props);
        } finally {
            props.resume();
        }
    }

    /**
     * Reports that the component was edited: a true flag marks the panel modified and writes the
     * controls to the props; a false one is ignored.
     */
    protected void componentModified(Component comp, boolean modified)
    {
        if (!modified)
            return;
        setModified(true);
        // Edits reported here are validated quietly, with no warnings shown.
        getUpdateToCommand().updateProp(comp, false);
    }

    /** Writes the controls to the props each time the value of the field changes. @return the field */
    protected <F extends guiFormattedFld<?>> F initValueField(F fld)
    {
        fld.addValueListener(e -> getUpdateToCommand().updateProp(fld, true));
        return fld;
    }

    /** Writes the controls to the props each time an item is chosen in the combo box. @return the combo box */
    protected <C extends JComboBox<?>> C initComboBox(C combo)
    {
        combo.addItemListener(e -> {
            // A combo box change sends a DESELECTED and a SELECTED event. Only the SELECTED one
            // writes, so each choice writes once.
            if (e.getStateChange() == ItemEvent.SELECTED)
                getUpdateToCommand().updateProp(combo, true);
        });
        return combo;
    }

    /** Writes the controls to the props each time the button is pressed. @return the button */
    protected <B extends AbstractButton> B initButton(B btn)
    {
        // The command is looked up at each press, so an override of getUpdateToCommand takes
        // effect.
        return initButton(btn, (c, hardValidate) -> getUpdateToCommand().updateProp(c, hardValidate));
    }

    /** Runs the command each time the button is pressed. @return the button */
    protected <B extends AbstractButton> B initButton(B btn, IUpdateCommand command)
    {
        btn.addActionListener(e -> command.updateProp(btn, true));
        return btn;
    }

    /** Writes the controls to the props each time the value of the editor changes. */
    protected void addDefaultListener(IValEditor<?> editor)
    {
        editor.addValueListener(e -> getUpdateToCommand().updateProp(editor.getComponent(), true));
    }

    /** Adds the section below those already there, across the panel. @return the section */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    protected <C extends Component> C addSection(C section)
    {
        addRow(section, new Insets(0, 0, 0, 0));
        T props = props();
        // Without props, the section's panels get them at the next setProps, which searches all
        // sections.
        if (props != null) {
            List<APropEditPanel> subs = new ArrayList<>();
            if (section instanceof APropEditPanel)
                subs.add((APropEditPanel) section);
            else if (section instanceof Container)
                findSubPanels((Container) section, subs);
            for (APropEditPanel sub : subs)
                sub.setProps(props);
        }
        return section;
    }

    /** Adds a line below the sections already there. @return the line */
    protected JSeparator addSeparator()
    {
        JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
        addRow(sep, new Insets(4, 0, 4, 0));
        return sep;
    }

    private void addRow(Component comp, Insets insets)
    {
        if (!(getLayout() instanceof GridBagLayout))
            setLayout(new GridBagLayout());
        // After all components are removed, new rows start again at the top.
        if (getComponentCount() == 0)
            d_row = 0;
        GridBagConstraints c = new GridBagConstraints(0, d_row++, 1, 1, 1.0, 0.0, GridBagConstraints.NORTHWEST,
                                                      GridBagConstraints.HORIZONTAL, insets, 0, 0);
        add(comp, c);
        revalidate();
    }

    /**
     * Shows or hides the separator just before the component (when there is one), so a hidden
     * section leaves no stray line.
     */
    public void setPriorSeparatorVisible(Component comp, boolean visible)
    {
        Component[] comps = getComponents();
        // The loop starts at 1 because the first component has no separator before it.
        for (int ix = 1; ix < comps.length; ix++) {
            if (comps[ix] == comp) {
                if (comps[ix - 1] instanceof JSeparator)
                    comps[ix - 1].setVisible(visible);
                return;
            }
        }
    }

    /** Writes the controls of this panel and of its sections' panels to the props. */
    @SuppressWarnings("rawtypes")
    @Override
    public void commit()
    {
        // This panel's controls are written first, then each section panel commits its own
        // controls and sections.
        getUpdateToCommand().updateProp(this, true);
        for (APropEditPanel sub : findSubPanels(this, new ArrayList<>()))
            sub.commit();
    }

    @Override
    public JComponent getComponent()
    {
        return this;
    }

    /** The panels of this kind within the container, not looking inside them. */
    @SuppressWarnings("rawtypes")
    private static List<APropEditPanel> findSubPanels(Container cont, List<APropEditPanel> into)
    {
        // The search stops at the first panel on each path. Panels nested deeper are reached
        // through that panel's own setProps and commit, so no panel is handled twice.
        for (Component c : cont.getComponents()) {
            if (c instanceof APropEditPanel)
                into.add((APropEditPanel) c);
            else if (c instanceof Container)
                findSubPanels((Container) c, into);
        }
        return into;
    }
}

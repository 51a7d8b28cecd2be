package merlin.gui.filter;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import net.miginfocom.swing.MigLayout;

import thunderheadeng.gui.Comm;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Pair;

/**
 * The components necessary to edit a data record expressing a restriction against a list of objects
 * and associated attributes (mode).
 *
 * @param <ModeT> The type of classification of the restriction.
 * @param <ObjT>  The type of objects to be included in the restriction-by-list.
 */
public class ObjRestrictionEditorComponents<ModeT, ObjT> {

    /**
     * The data structure representing an object restriction.
     *
     * @param <ModeT> The type of classification of the restriction.
     * @param <ObjT>  The type of objects to be included in the restriction-by-list.
     */
    public static class Data<ModeT, ObjT> {

        /** The mode indicating how to interpret the given object list.  May not be <code>null</code>. */
        public final ModeT mode;

        /**
         * Whether the object list should be interpreted in an accepting (positive) or rejecting (negative) way depending
         * on the mode.
         */
        public final boolean accepted;

        /** The objects associated with the restriction. Never <code>null</code>. */
        public final Set<ObjT> objs;

        /**
         * Constructor for all final properties.
         *
         * @param mode     The mode indicating how to interpret the given object list.  May not be <code>null</code>.
         * @param accepted Whether the object list should be interpreted in an accepting (positive) or rejecting
         *                 (negative) way depending on the mode.
         * @param objs     The objects associated with the restriction. Never <code>null</code>.
         */
        public Data (final ModeT mode, final boolean accepted, final Set<ObjT> objs) {
            this.mode = mode;
            this.accepted = accepted;
            this.objs = objs;
        }
    }

    /** The implied class of objects to be maintained in the restriction object. */
    public final Class<ObjT> clazz;
    /** The label component to label this entire set of components. May be <code>null</code>. */
    public final Component d_compLbl;
    /** The component used to display the many ModeT alternatives and allow the user to select one. */
    public final guiComboBox<ModeT> d_modeCB;
    /** The component used to display the ObjT alternatives and allow the user to select some number of them.*/
    public final IValEditor<Set<ObjT>> d_chooser;
    /** The component used to allow the user to specify whether the restriction is positive- or negative-sense. */
    public final guiComboBox<Boolean> d_acceptCB;
    /** The mode indicating that the given set of objects is to be interpreted as a list. */
    public final ModeT d_fromListMode;

    /** The component used to communicate dirty state changes. */
    private final Comm d_comm;

    /**
     * Construct a new chooser with the indicated configuration/activation.
     *
     * @param md           The master data structure for the system.
     * @param chooserLbl   the name for the type of object to display in the set chooser.
     * @param objType      the class of the objects being chosen.
     * @param objRoot      the root composite whose elements are being chosen from.
     * @param allowedObjs  the user data objects that comprise the subset of the objects to admit.
     * @param <DataT>      the type of merlin objects in the chooser.
     * @return the chooser.
     */
    static public <DataT extends IMerlinObj>
    SetChooser<DataT> newChooser(final MerlinData md,
                                 final String chooserLbl,
                                 final Class<DataT> objType,
                                 final Composite<?> objRoot,
                                 final Predicate<? super DataT> allowedObjs) {
        // The chooser shows the translated "none" text when nothing is chosen; the 1 is passed
        // through unchanged.
        return new SetChooser<>(md,
                                chooserLbl,
                                Intl.intl("none"),
                                1,
                                objRoot,
                                objType,
                                allowedObjs);
    }

    /**
     * Constructor for an array of allowed modes
     *
     * @param compLbl       The label component to label this entire set of components.  May be <code>null</code>.
     * @param objType       The implied class of objects to be maintained in the restriction object.
     * @param objsChooser   The component used to display the user data objects comprising the universe of objects
     *                      available for admitting.
     * @param restrFormat   A function converting the given ModeT object to a string summarizing associated
     *                      restrictions.
     * @param fromListMode  The mode indicating that the given set of objects is to be interpreted as a list.
     * @param allowedModes  The allowed modes of classification for this restriction operation.
     */
    public ObjRestrictionEditorComponents(final Component compLbl,
                                          final Class<ObjT> objType,
                                          final IValEditor<Set<ObjT>> objsChooser,
                                          final Function<ModeT, Pair<String, String>> restrFormat,
                                          final ModeT fromListMode,
                                          final ModeT... allowedModes) {
        // The varargs form is wrapped as a fixed-size list view over the array and handed to the
        // collection constructor.
        this(compLbl, objType, objsChooser, restrFormat, fromListMode, Arrays.asList(allowedModes));
    }

    /**
     * Constructor for a collection of allowed modes
     *
     * @param compLbl       The label component to label this entire set of components.  May be <code>null</code>.
     * @param objType       The implied class of objects to be maintained in the restriction object.
     * @param objsChooser   The component used to display the user data objects comprising the universe of objects
     *                      available for admitting.
     * @param restrFormat   A function converting the given ModeT object to a string summarizing associated
     *                      restrictions.
     * @param fromListMode  The mode indicating that the given set of objects is to be interpreted as a list.
     * @param allowedModes  The allowed modes of classification for this restriction operation.
     */
    public ObjRestrictionEditorComponents(final Component compLbl,
                                          final Class<ObjT> objType,
                                          final IValEditor<Set<ObjT>> objsChooser,
                                          final Function<ModeT, Pair<String, String>> restrFormat,
                                          final ModeT fromListMode,
                                          final Collection<ModeT> allowedModes) {
        // Store the objects to display.
        this.clazz = objType;

        // Store the mode to indicate list usage.
        this.d_fromListMode = fromListMode;

        // Create the components.
        d_compLbl = compLbl;
        // A null mode stands for the mixed state, so the formatter must not pass null to
        // restrFormat, which in this class's subclasses dereferences the mode.
        d_modeCB = guiUtil.newCombo(
                mode -> mode == null
                        ? new Pair<>("<mixed>", null)
                        : restrFormat.apply(mode),
                allowedModes);
        d_chooser = objsChooser;
        // The combo holds Boolean keys true and false with translated labels, so load and save
        // work with the boolean directly.
        d_acceptCB = guiUtil.newCombo(true, Intl.intl("Accept"), false, Intl.intl("Reject"));

        // Drive the visibility of the list components off of the mode's item state change notification, but call it
        // immediately to get the initial state correct.
        final Runnable updateVis = () -> {
            // Reference comparison is used, so the chooser and accept combo are shown only when
            // the selected item is the very same instance as d_fromListMode; an equal but distinct
            // ModeT keeps them hidden.
            final boolean visible = d_modeCB.getSelectedItem() == d_fromListMode;
            d_acceptCB.setVisible(visible);
            d_chooser.getComponent().setVisible(visible);
        };
        d_modeCB.addItemListener(e -> updateVis.run());
        // The listener only fires on later changes, so running once here hides the list controls
        // when the initial selection is not the list mode or is empty.
        updateVis.run();

        // Reflect selection change in the comm
        d_comm = new Comm();
        // A selection change fires a DESELECTED and a SELECTED event; forwarding only SELECTED
        // gives the comm one notification per change instead of two.
        final ItemListener comboListener = e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                d_comm.itemStateChanged(e);
            }
        };
        d_modeCB.addItemListener(comboListener);
        d_acceptCB.addItemListener(comboListener);
        // Value changes in the chooser are forwarded with touch rather than itemStateChanged,
        // since they are not item events.
        d_chooser.addValueListener(e -> d_comm.touch(e));
    }

    /**
     * @return the comm that advertises state changes.
     */
    public Comm getComm() {
        return d_comm;
    }

    /**
     * Return whether these components are live for editing.
     */
    public boolean isLive() {
        return d_chooser.isLive();
    }

    /**
     * Add these components to the given layout at the next line. If a component label is available for the components
     * in this object, the label is added at the given next row and the given column. Otherwise, the label column width
     * will be available for the form components.
     *
     * @param gb the layout to populate with these components.
     */
    public void addToLayout(final GridBagHelper gb) {
        // Use a fixed-size place-holder panel to hold the accept/reject combo box and the chooser.
        final Dimension d = new Dimension(220, 24);
        // The placeholder keeps a fixed preferred size of 220 by 24, so the row does not shift
        // when the accept combo and chooser are hidden for non-list modes.
        final guiPanel doorPlaceHolder = new guiPanel();
        doorPlaceHolder.setPreferredSize(d);

        final GridBagHelper tempGB = new GridBagHelper(doorPlaceHolder);
        // The weight array gives the accept combo weight 1 and the chooser weight 0 when this
        // helper lays out the row.
        tempGB.addRow(new Object[]{d_acceptCB, d_chooser.getComponent(), new double[]{1, 0}});

        if (d_compLbl != null) {
            // With no label the mode combo moves into the first column, so the label column width
            // goes to the form components.
            gb.addRow(new Object[]{d_compLbl, d_modeCB, doorPlaceHolder, new double[]{1, 0}});
        } else {
            gb.addRow(new Object[]{d_modeCB, doorPlaceHolder, new double[]{1, 0}});
        }
    }

    /**
     * Add these components to the given panel as a new row. If a component label is available for the components
     * in this object, the label is added to the given panel as well.
     *
     * @param basePanel the parent panel to which to add this row to.
     */
    public void addToLayout(final guiPanel basePanel) {

        // Use a fixed-size place-holder panel to hold the accept/reject combo box and the chooser.
        final Dimension d = new Dimension(220, 24);
        final guiPanel doorPlaceHolder = new guiPanel();
        doorPlaceHolder.setPreferredSize(d);

        final GridBagHelper tempGB = new GridBagHelper(doorPlaceHolder);
        tempGB.addRow(new Object[]{d_acceptCB, d_chooser.getComponent(), new double[]{1, 0}});

        // Set the layout manager of the parent to MigLayout if it isn't already.
        if (!basePanel.getLayout().getClass().equals(MigLayout.class)) {
            basePanel.setLayout(new MigLayout("insets 0"));
        }

        if (d_compLbl != null) {
            basePanel.add(d_compLbl, "grow");
            basePanel.add(d_modeCB, "grow");
            // "span, wrap" makes the placeholder take the rest of the row and ends the row, so the
            // next caller starts on a new line.
            basePanel.add(doorPlaceHolder, "grow, span, wrap");
        } else {
            basePanel.add(d_modeCB, "grow");
            basePanel.add(doorPlaceHolder, "grow, span, wrap");
        }
    }

    /** Validate data. */
    public boolean validateData(final Component parent,
                                final boolean allowWarn,
                                @SuppressWarnings("unused") final boolean allowEdit) {

        // If the mode was not selected, raise the alarm and indicate it.
        if (d_modeCB.getSelectedItem() == null) {
            // Validation fails even when allowWarn is false; the flag only controls whether the
            // dialog is shown.
            if (allowWarn) {
                // Let the user know that the data is not complete.
                JOptionPane.showMessageDialog(SwingUtilities.getWindowAncestor(parent),
                                              Intl.intl("An empty selection is not allowed."),
                                              Intl.intl("Invalid data"),
                                              JOptionPane.ERROR_MESSAGE);
            }
            return false;
        }
        return true;
    }

    /**
     * Load the given state into these components.
     *
     * @param mode   the mode indicating how to interpret the given list, or <code>null</code> if no mode is
     *               selected.
     * @param accept whether the list should be treated as an accept list (or reject list if <code>false</code>).
     * @param list   the list of objects to impose on this component.
     */
    public void load(final ModeT mode, final boolean accept, final Set<ObjT> list) {
        if (mode == null) {
            // Index -1 clears the selection, which save, validateData and formatNonLiveValue all
            // treat as "no mode".
            d_modeCB.setSelectedIndex(-1);
        } else {
            d_modeCB.setSelectedItem(mode);
        }
        // This is set before the chooser value, but both are set whatever the mode, so switching
        // to the list mode later shows the loaded values.
        d_acceptCB.setSelectedItem(accept);
        d_chooser.setValue(list);
    }

    /**
     * Save this component into a structure.
     *
     * @return the data saved off this component or <code>null</code> if no mode is selected.
     */
    public Data<ModeT, ObjT> save() {
        // Quit now if the mode is not selected.
        final ModeT mode = d_modeCB.getSelectedItem();
        if (mode == null) {
            return null;
        }

        // If the mode is fromList, then populate the accepted and list values. Otherwise, use just the mode
        // with an accept, and a stand-in object list.
        else if (mode == d_fromListMode) {
            return new Data<>(mode, d_acceptCB.getSelectedItem(), d_chooser.getValue());
        } else {
            return new Data<>(mode, true, Collections.emptySet());
        }
    }

    /**
     * Commit this component's value into a data record.
     *
     * @param domain the mediator to the domain model for getting data.
     * @return the value within the editor (or <code>null</code> for mixed) or <code>null</code> if the editor value is
     * invalid.
     */
    public Data<ModeT, ObjT> commit(final Mediator domain) {
        // If the chooser had an error in committing its value, return now.
        if (d_chooser.commit(domain) == null) {
            return null;
        }

        // Then save the data record.
        return save();
    }

    /**
     * Return a string summary of the contents of this component when in a non-live state.
     *
     * @param formatAsString a function converting the given data record to a textual summary.
     * @return the summary of the data record within the component, as produced by <code>formatAsString</code>, or
     * <code>null</code> if no mode is selected or the chooser cannot format its value.
     */
    public String formatNonLiveValue(Function<Data<ModeT, String>, String> formatAsString) {
        // This path is only for the non-live mixed state; the live state is read through save or
        // commit.
        assert !isLive();

        // If nothing is selected return null.
        if (d_modeCB.getSelectedItem() == null) {
            return null;
        }

        // If the chooser component is not ready to interpret the data, return <code>null</code>.
        final String chooserFormatted = d_chooser.formatNonLiveValue();
        if (chooserFormatted == null) {
            return null;
        }

        // Construct the data record for stringification.
        final Data<ModeT, String> tdata = new Data<>(d_modeCB.getSelectedItem(), d_acceptCB.getSelectedItem(), Collections.singleton(chooserFormatted));

        // Convert the data to a string.
        return formatAsString.apply(tdata);
    }
}

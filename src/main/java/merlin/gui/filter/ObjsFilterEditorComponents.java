package merlin.gui.filter;

import java.awt.Component;
import java.util.Collections;
import java.util.Set;
import java.util.function.Function;

import merlin.Intl;
import merlin.data.Composite;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;
import merlin.data.ObjsFilter;
import merlin.gui.SetChooser;
import merlin.gui.guiUtil;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.Predicates;

/**
 * Builder for the components necessary to edit an attribute restriction against a list of objects and associated
 * attributes (mode).
 *
 * @param <T> the type of objects to be included in the restriction-by-list.
 */
public class ObjsFilterEditorComponents<T> extends ObjRestrictionEditorComponents<ObjsFilter.Mode, T> {

    /**
     * Construct a new chooser with the indicated configuration/activation.
     *
     * @param md        The master data structure for the system.
     * @param typeDesc  the name for the type of object to display in the set chooser.
     * @param type      the class of the objects being chosen.
     * @param objsRoot  the root composite whose elements are being chosen from.
     * @param <DataT>   the type of merlin objects in the chooser.
     * @return the chooser, admitting all objects.
     */
    static public <DataT extends IMerlinObj>
    SetChooser<DataT> newChooser(final MerlinData md,
                                 final String typeDesc,
                                 final Class<DataT> type,
                                 final Composite<? super DataT> objsRoot) {
        // The always-true predicate admits every object under the root.
        return ObjRestrictionEditorComponents.newChooser(md, typeDesc, type, objsRoot, Predicates.alwaysTrue());
    }
    
    /**
     * Constructor.
     *
     * @param typeDesc the name for the type of objects being chosen that is presented as a label.
     * @param type the class object representing the type of objects being chosen.
     * @param chooser the chooser to view/edit a list of objects.
     */
    public ObjsFilterEditorComponents (final String typeDesc,
                                       final Class<T> type,
                                       final IValEditor<Set<T>> chooser) {
        // A null typeDesc gives a null label, so the components lay out without a label column.
        super(formatDescLabel(typeDesc),
              type,
              chooser,
              mode -> guiUtil.encodeToHtmlLabel(mode.name, mode.desc),
              ObjsFilter.Mode.FROM_LIST,
              ObjsFilter.Mode.values());
    }
    
    /**
     * Constructor.
     *
     * @param typeDesc   the name for the type of objects being chosen that is presented as a label.
     * @param type       the class object representing the type of objects being chosen.
     * @param lblBuilder builds the component that displays the entire set's name (given the text formatted with
     *                   {@link #formatDescString(String)}).
     * @param chooser    the chooser to view/edit a list of objects.
     */
    public ObjsFilterEditorComponents (final String typeDesc,
                                       final Function<String, ? extends Component> lblBuilder,
                                       final Class<T> type,
                                       final IValEditor<Set<T>> chooser) {
        // The builder always receives the formatted text, which is null when typeDesc is null, so
        // it must accept null.
        super(lblBuilder.apply(formatDescString(typeDesc)),
              type,
              chooser,
              mode -> guiUtil.encodeToHtmlLabel(mode.name, mode.desc),
              ObjsFilter.Mode.FROM_LIST,
              ObjsFilter.Mode.values());
    }

    /**
     * Format the guiLabel in a nice way for the given type description, or return <code>null</code> if there is none.
     */
    private static guiLabel formatDescLabel(final String s) {
        final String formattedStr = formatDescString(s);
        if (formattedStr != null) {
            return new guiLabel(formattedStr);
        }
        return null;
    }

    /**
     * Format the label text for the given type description. Returns <code>null</code> if there is no description.
     */
    private static String formatDescString(final String s) {
        // If there is a label, format a nice string with it.
        if (s != null) {
            // A description such as "exits" becomes "Allowed exits:" when the format string is not
            // translated.
            return String.format(Intl.intl("Allowed %s:"), s);
        }
        return null;
    }

    /**
     * Load the given filter into the components.
     *
     * @param attrRestr A data structure containing the display state of attribute filter in the model.
     */
    public void setValue(final ObjsFilter<T> attrRestr) {

        // If there is no data structure, load the default state with no mode selected.
        if (attrRestr == null) {
            // With no filter, the mode is cleared, accept is set and the list is emptied, so a
            // later save returns null.
            load(null, true, Collections.<T>emptySet());
        }

        // Otherwise, fill it in with the given data.
        else {
            // The filter stores rejection while the components store acceptance, so the flag is
            // inverted on load and again in constructValue.
            load(attrRestr.mode, !attrRestr.rejected, attrRestr.objects);
        }
    }

    /**
     * Save this component into a data structure.
     *
     * @return the data saved off this component.
     */
    public ObjsFilter<T> getValue() {
        return constructValue(save());
    }

    /**
     * Commit the data in the editor and return it as a filter.
     *
     * @param domain the mediator to the domain model for getting data.
     * @return the value within the editor in the form of a filtering rule data object or <code>null</code> if the editor
     * value is invalid.
     */
    public ObjsFilter<T> commitValue (final Mediator domain) {
        return constructValue(commit(domain));
    }

    /**
     * Construct an ObjsFilter from the common data structure.
     *
     * @param <T> the type to use as the term for the filter.
     * @param data the data to store.
     * @return the ObjsFilter constructed from the given data.
     */
    private static <T> ObjsFilter<T> constructValue(final Data<ObjsFilter.Mode, T> data) {

        // A null record means no mode was selected or the commit failed, and both give a null
        // filter.
        return (data == null) ? null : new ObjsFilter<>(data.mode, !data.accepted, data.objs);
    }

    /**
     * Return a string summary of the contents of this component when it is not live (in mixed-data mode).
     *
     * @return the summary of the data record within the component.
     */
    public String formatNonLiveValue() {

        // Return the stringification of the associated value.
        return formatNonLiveValue(data -> {
            final ObjsFilter<String> strVal = constructValue(data);
            // The caller in the base class returns early when no mode is selected, so data is
            // never null here and strVal is never null; MAX_VALUE is passed as the format limit.
            return strVal.format(Integer.MAX_VALUE);
        });
    }

}

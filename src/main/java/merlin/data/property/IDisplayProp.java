package merlin.data.property;

import java.util.Optional;
import java.util.stream.Stream;

import merlin.Intl;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.gui.guiUtil;

import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.IPropertySet;

/**  An interface for properties that we want to display in the GUI.
 *
 * @param <T> value type
 */
public interface IDisplayProp<T>
{
    default Object getKey()
    {
        // Both defaults go through asProp, so an implementation only has to expose its stored
        // prop.
        return asProp().key;
    }

    default T getDefaultVal()
    {
        return asProp().defVal;
    }

    String getGroupDisplayName();

    String getDisplayName();

    default String getNameWithColon()
    {
        // The colon pattern goes through Intl so locales can change punctuation or spacing.
        return String.format(Intl.intl("%s:"), getDisplayName());
    }

    String getDisplayDesc();

    /**
     * @return the value editor supplier, or null to indicate that the user shouldn't be allowed to edit it.
     */
    ValEditorSupplier<T> getValEditorSupplier();

    default Optional<IValEditor<T>> newValueEditor(MerlinData md, boolean inline)
    {
        var ved = getValEditorSupplier();
        // A null supplier means read-only, so callers get an empty Optional instead of an editor.
        if (ved == null)
        {
            return Optional.empty();
        } else
        {
            return Optional.of(ved.get(md, inline));
        }
    }

    /**
     * @param src may be null
     */
    String formatValue(ICompElement src, T value);

    /**
     * Create a mutable clone of the value, or an unmodifiable instance.
     * It doesn't matter too much as long as clients understand they need to use this clone method to be completely safe.
     * <p>
     * This function can be identity if:</p>
     * <ul>
     *     <li>The value type is immutable.</li>
     *     <li>The value type is not meant to be mutated, but the {@link IDisplayProp}'s responsibility is to manage persisting a mutable property somewhere else in another collection.</li>
     * </ul>
     */
    T cloneValue(T value);

    /**
     * @return an unmodifiable prop for storing in an {@link IPropertySet}.
     */
    IPropertySet.Prop<T> asProp();

    boolean testMarker(Object marker);

    Stream<?> streamMarkers();

    default String getHtmlDescr()
    {
        // The description is encoded as HTML before being used as a label, so markup in it is
        // escaped rather than rendered.
        return guiUtil.encodeToHtmlLabel(getDisplayDesc());
    }

    /**
     * A functional interface which is effectively a 2-arg version of {@link java.util.function.Supplier}.
     */
    public interface ValEditorSupplier<T>
    {
        /**
         * @param metaData may not be null
         * @param inline should describe whether the editor will be placed into other editors which already have their own labels.
         *               This value can be ignored if it is not useful.
         */
        IValEditor<T> get(final MerlinData metaData, boolean inline);
    }
}

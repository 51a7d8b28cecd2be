// Replacement for the maker's library class thunderheadeng.gui.guiFormattedFld (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.awt.GraphicsEnvironment;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.Predicate;
import java.util.function.Supplier;

import javax.swing.JFormattedTextField;
import javax.swing.JOptionPane;

import thunderheadeng.gui.format.AFormat;

/**
 * A field holding a value of type T, shown and parsed by a {@link Formatter}.
 * <p>
 * The value is committed when Enter is pressed, when the field loses focus (if the text is valid)
 * and by {@link #validateData}; each change of the value is sent to the value listeners
 * (property {@link #VAL_CHANGE}) and to the value-commit listeners.
 * Aliases show chosen values as fixed texts and read those texts back as the same values.
 */
public class guiFormattedFld<T> extends guiField
{
    private static final long serialVersionUID = 1L;

    /** Property of the value change events. */
    public static final String VAL_CHANGE = "value";
    /** Property of the value-commit events. */
    public static final String VAL_COMMIT = "valueCommit";

    private final List<Alias<T>> d_aliases = new ArrayList<>();
    private final PropertyChangeSupport d_commitSupport = new PropertyChangeSupport(this);
    private boolean d_nullAllowed = false;
    private boolean d_emptyAllowed = false;
    private boolean d_accurateValidate = false;
    private boolean d_requestFocusOnFailedValidate = true;

    private static final class Alias<T>
    {
        final T value;
        final String[] texts;

        Alias(T value, String[] texts)
        {
            this.value = value;
            this.texts = texts;
        }
    }

    /**
     * Formatter of a guiFormattedFld: text is parsed with an {@link AFormat}; empty text stands for
     * null where the field or this formatter allows null. Subclasses may add checks in
     * {@link #validateValue}.
     */
    public static class Formatter<T> extends JFormattedTextField.AbstractFormatter
    {
        private static final long serialVersionUID = 1L;

        private final AFormat<T> d_format;
        private final boolean d_allowNull;
        private Predicate<? super T> d_rangeTest;
        private Supplier<String> d_rangeDesc;

        public Formatter(AFormat<T> format, boolean allowNull)
        {
            d_format = format;
            d_allowNull = allowNull;
        }

        /** Only values passing the test are valid; desc describes the valid values. */
        public void setRange(Predicate<? super T> test, Supplier<String> desc)
        {
            d_rangeTest = test;
            d_rangeDesc = desc;
        }

        private guiFormattedFld<T> field()
        {
            JFormattedTextField f = getFormattedTextField();
            @SuppressWarnings("unchecked")
            guiFormattedFld<T> gf = f instanceof guiFormattedFld ? (guiFormattedFld<T>) f : null;
            return gf;
        }

        private boolean nullAllowed()
        {
            guiFormattedFld<T> f = field();
            return d_allowNull || (f != null && (f.d_nullAllowed || f.d_emptyAllowed));
        }

        /** Throws if the value is not valid: null where null is not allowed, or out of range. */
        public void validateValue(T value) throws ParseException
        {
            if (value == null) {
                if (!nullAllowed())
                    throw new ParseException("A value is required.", 0);
                return;
            }
            if (d_rangeTest != null && !d_rangeTest.test(value))
                throw new ParseException("The value must be " + (d_rangeDesc != null ? d_rangeDesc.get() : "in range") + ".", 0);
        }

        @Override
        public Object stringToValue(String text) throws ParseException
        {
            guiFormattedFld<T> f = field();
            if (f != null) {
                Alias<T> alias = f.findAlias(text);
                if (alias != null)
                    return alias.value;
            }
            T value;
            if (text == null || text.trim().isEmpty()) {
                // blank text is no value where that is allowed; otherwise the format decides
                // (e.g. an empty set of tags), and text it cannot read needs a value
                if (nullAllowed()) {
                    value = null;
                } else {
                    try {
                        value = d_format.parseValue("");
                    } catch (ParseException e) {
                        throw new ParseException("A value is required.", 0);
                    }
                }
            } else {
                value = d_format.parseValue(text.trim());
            }
            validateValue(value);
            return value;
        }

        @SuppressWarnings("unchecked")
        @Override
        public String valueToString(Object value) throws ParseException
        {
            guiFormattedFld<T> f = field();
            if (f != null) {
                Alias<T> alias = f.aliasOf((T) value);
                if (alias != null)
                    return alias.texts.length > 0 ? alias.texts[0] : "";
            }
            if (value == null)
                return "";
            String s = d_format.formatValue((T) value);
            return s == null ? "" : s;
        }
    }

    public guiFormattedFld(AbstractFormatterFactory factory, T value)
    {
        super(factory, value);
        setModified(false);
    }

    /** Sets the value, typed. */
    public void setTypedValue(T value)
    {
        setValue(value);
    }

    /** The value, typed. */
    public T getTypedValue()
    {
        return getValue();
    }

    /** The (last committed) value. */
    @SuppressWarnings("unchecked")
    @Override
    public T getValue()
    {
        return (T) super.getValue();
    }

    @Override
    protected void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        super.firePropertyChange(propertyName, oldValue, newValue);
        // (the commit support is not there yet while the superclass constructor sets the value)
        if (d_commitSupport != null && VAL_CHANGE.equals(propertyName) && !Objects.equals(oldValue, newValue))
            d_commitSupport.firePropertyChange(VAL_COMMIT, oldValue, newValue);
    }

    // ---- listeners

    /** Listens to the value changes. */
    public void addValueListener(PropertyChangeListener l)
    {
        addPropertyChangeListener(VAL_CHANGE, l);
    }

    /** Listens to the property of this field (e.g. {@link #VAL_CHANGE}). */
    public void addValueListener(String property, PropertyChangeListener l)
    {
        addPropertyChangeListener(property, l);
    }

    /** Same as {@link #addValueListener(PropertyChangeListener)}. */
    public void addValueChangeListener(PropertyChangeListener l)
    {
        addValueListener(l);
    }

    /**
     * Listens to the changes of the value (committed edits and values set), on a channel of its own:
     * events fired as {@link #VAL_CHANGE} by others do not reach these listeners.
     */
    public void addValueCommitListener(PropertyChangeListener l)
    {
        d_commitSupport.addPropertyChangeListener(l);
    }

    public void removeValueCommitListener(PropertyChangeListener l)
    {
        d_commitSupport.removePropertyChangeListener(l);
    }

    public PropertyChangeListener[] getValueCommitListeners()
    {
        return d_commitSupport.getPropertyChangeListeners();
    }

    // ---- options

    /** Whether null (shown as empty text, e.g. for a mixed selection) is a valid value. */
    public void setNullAllowed(boolean allowed)
    {
        d_nullAllowed = allowed;
    }

    /** Whether empty text (the value null) is valid. */
    public void setEmptyAllowed(boolean allowed)
    {
        d_emptyAllowed = allowed;
    }

    /** With accurate validation, a valid value must also be shown as text that reads back as the same value. */
    public void setAccurateValidate(boolean accurate)
    {
        d_accurateValidate = accurate;
    }

    /** Whether the field takes the focus when its validation fails. */
    public void setRequestFocusOnFailedValidate(boolean request)
    {
        d_requestFocusOnFailedValidate = request;
    }

    // ---- aliases

    /** Shows the value as texts[0] and reads any of the texts as that very value. */
    public void aliasValue(T value, String[] texts)
    {
        removeAlias(value);
        d_aliases.add(new Alias<>(value, texts == null ? new String[0] : texts));
        refreshText();
    }

    private void removeAlias(T value)
    {
        d_aliases.removeIf(a -> a.value == value || (a.value != null && a.value.equals(value)));
    }

    /** Shows the value as the text and reads the text as the value. */
    public void addSpecialValue(String text, T value)
    {
        d_aliases.removeIf(a -> a.texts.length > 0 && a.texts[0].equals(text));
        d_aliases.add(0, new Alias<>(value, new String[] { text }));
        refreshText();
    }

    public void removeSpecialValue(String text)
    {
        d_aliases.removeIf(a -> a.texts.length > 0 && a.texts[0].equals(text));
    }

    private Alias<T> findAlias(String text)
    {
        // (no aliases yet while the superclass constructor shows the first value)
        if (d_aliases == null)
            return null;
        String t = text == null ? "" : text.trim();
        for (Alias<T> a : d_aliases)
            for (String s : a.texts)
                if (s != null && s.trim().equalsIgnoreCase(t))
                    return a;
        return null;
    }

    private Alias<T> aliasOf(T value)
    {
        if (d_aliases == null)
            return null;
        for (Alias<T> a : d_aliases)
            if (a.value == value)
                return a;
        for (Alias<T> a : d_aliases)
            if (a.value != null && a.value.equals(value))
                return a;
        return null;
    }

    private void refreshText()
    {
        AbstractFormatter f = getFormatter();
        if (f == null)
            return;
        try {
            boolean mod = isModified();
            setText(f.valueToString(getValue()));
            setModified(mod);
        } catch (ParseException e) {
            // keep the text
        }
    }

    // ---- validation

    /**
     * Commits the text (of an editable field); if it is not valid, tells the user why (showWarn) and, if so set, puts the
     * focus back in the field.
     */
    @Override
    public boolean validateData(boolean showWarn, boolean allowModify)
    {
        // a read-only field shows a value; there is nothing to check
        if (!isEditable())
            return true;
        try {
            Object old = getValue();
            commitEdit();
            if (d_accurateValidate) {
                AbstractFormatter f = getFormatter();
                if (f != null) {
                    Object val = getValue();
                    Object back = f.stringToValue(f.valueToString(val));
                    if (!Objects.equals(back, val))
                        throw new ParseException("The value cannot be shown exactly.", 0);
                }
            }
            if (!Objects.equals(old, getValue()))
                setModified(true);
            return true;
        } catch (ParseException e) {
            if (showWarn && !GraphicsEnvironment.isHeadless()) {
                String msg = "Invalid entry: \"" + getText() + "\"";
                if (e.getMessage() != null && !e.getMessage().isEmpty())
                    msg += "\n" + e.getMessage();
                JOptionPane.showMessageDialog(this, msg, "Invalid Entry", JOptionPane.WARNING_MESSAGE);
            }
            if (d_requestFocusOnFailedValidate)
                requestFocusInWindow();
            return false;
        }
    }
}

package merlin.gui.value;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiComboBox;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;

/**
 * Edits a value that may take one of several forms, each with its own editor (an {@link Entry}):
 * a combo box chooses the form and the form's editor is shown beside it. A value is shown in the
 * first entry that accepts it; choosing another entry converts the current value to that entry's
 * form. The value is null (and no entry chosen) when no entry accepts it, e.g. when the objects
 * edited have different values.
 */
public class MultiValEditor<T> extends AValEditor<T>
{
    private static final long serialVersionUID = 1L;

    /**
     * One form of the value: its name and description, its editor, which values it shows
     * (filter), what is done when it is chosen (init; false cancels the choice), and how a value
     * of another form is converted to it.
     */
    public static class Entry<T, E extends T>
    {
        public final String key;
        public final String tooltip;
        public final IValEditor<E> editor;
        public final Predicate<? super T> filter;
        public final BooleanSupplier init;
        public final Function<? super T, ? extends E> converter;

        public Entry(String key, String tooltip, IValEditor<E> editor, Predicate<? super T> filter, BooleanSupplier init,
                     Function<? super T, ? extends E> converter)
        {
            this.key = key;
            this.tooltip = tooltip;
            this.editor = editor;
            this.filter = filter;
            this.init = init;
            this.converter = converter;
        }

        /** An entry of one fixed value, shown when the value equals it. */
        @SuppressWarnings("unchecked")
        public Entry(String key, String tooltip, Class<?> type, E value)
        {
            // A fixed entry shows only a value equal to its own, is always allowed to be chosen,
            // and turns any previous value into its own value.
            this(key, tooltip, new FixedValEditor<>((Class<E>) type, value), v -> Objects.equals(v, value), () -> true,
                 v -> value);
        }

        /** Whether this entry shows the value (null only by an entry of the fixed value null). */
        boolean accepts(Object value)
        {
            // A null value has no type to check, so only a fixed entry whose value is null can
            // show it.
            if (value == null)
                return editor instanceof FixedValEditor && editor.getValue() == null && testFilter(null);
            return editor.getType().isInstance(value) && testFilter(value);
        }

        @SuppressWarnings("unchecked")
        private boolean testFilter(Object value)
        {
            // The filter accepts some supertype of T, but accepts() receives an Object. Callers
            // pass only values of T or null.
            return ((Predicate<Object>) filter).test(value);
        }
    }

    private final List<Entry<T, ? extends T>> d_entries;
    private final guiComboBox<Entry<T, ? extends T>> d_chooser;
    private final guiPanel d_cards;
    private final CardLayout d_cardLayout = new CardLayout();
    private Entry<T, ? extends T> d_current;
    /**
     * True while the form or value is set from code. It keeps the chooser and editor listeners
     * from reacting to those changes.
     */
    private boolean d_choosing = false;

    /**
     * @param type the type of the values
     * @param entries the forms of the value, in the order offered
     * @param buttonRight whether the chooser goes right of the form's editor (else left)
     */
    public MultiValEditor(Class<?> type, Collection<? extends Entry<T, ? extends T>> entries, boolean buttonRight)
    {
        super(type);
        d_entries = new ArrayList<>(entries);
        d_chooser = new guiComboBox<>(d_entries);
        d_chooser.setRenderer(new DefaultListCellRenderer() {
            private static final long serialVersionUID = 1L;

            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected,
                                                          boolean cellHasFocus)
            {
                super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
                if (value instanceof Entry) {
                    setText(((Entry<?, ?>) value).key);
                    setToolTipText(((Entry<?, ?>) value).tooltip);
                } else {
                    setText(" ");
                    setToolTipText(null);
                }
                return this;
            }
        });
        d_cards = new guiPanel(d_cardLayout);
        // The blank card, named "", is shown while no form is chosen. The other cards are named by
        // their entry's index in d_entries.
        d_cards.add(new guiPanel(), "");
        for (int ix = 0; ix < d_entries.size(); ix++) {
            Entry<T, ? extends T> entry = d_entries.get(ix);
            guiPanel card = new guiPanel();
            GridBagHelper gb = new GridBagHelper(card);
            gb.colSpace = 4;
            entry.editor.add(gb);
            gb.nextRow();
            d_cards.add(card, Integer.toString(ix));
            entry.editor.addValueListener(e -> {
                // Only edits in the shown form's editor change this editor's value. Edits made
                // while switching forms are ignored.
                if (entry == d_current && !d_choosing)
                    updateValue();
            });
        }
        // No form is chosen until a value is loaded or the user picks one.
        d_chooser.setSelectedIndex(-1);
        d_chooser.addItemListener(e -> {
            // Changing the selection also fires a DESELECTED event for the old item. Only the
            // newly selected item is acted on.
            if (e.getStateChange() == ItemEvent.SELECTED && !d_choosing)
                chosen(d_chooser.getSelectedItem());
        });

        setLayout(new BorderLayout(4, 0));
        add(d_chooser, buttonRight ? BorderLayout.EAST : BorderLayout.WEST);
        add(d_cards, BorderLayout.CENTER);
        d_cardLayout.show(d_cards, "");
        setModified(false);
    }

    /** The panel showing the editor of the chosen form. */
    protected guiPanel getCardPanel()
    {
        return d_cards;
    }

    /** The combo box choosing the form. */
    public guiComboBox<Entry<T, ? extends T>> getComboBox()
    {
        return d_chooser;
    }

    /** The user chose the entry: the value is converted to it, then the entry's init may cancel the choice. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    private void chosen(Entry<T, ? extends T> entry)
    {
        // Picking the form already shown, or nothing, leaves the value as it is.
        if (entry == null || entry == d_current)
            return;
        Entry<T, ? extends T> previous = d_current;
        // The value and form before the switch are kept so that a cancelled choice can restore
        // them.
        T oldValue = getValue();
        d_choosing = true;
        try {
            ((IValEditor) entry.editor).setValue(entry.converter.apply(oldValue));
            show(entry);
        } finally {
            d_choosing = false;
        }
        // Init runs after the new form is shown and outside d_choosing. Any edit it makes to the
        // entry's editor therefore already updates the value.
        if (!entry.init.getAsBoolean()) {
            // cancelled: back to the form and value before
            d_choosing = true;
            try {
                d_chooser.setSelectedItem(previous);
                // With no previous form, the chooser is cleared to an empty selection.
                if (previous == null)
                    d_chooser.setSelectedIndex(-1);
                show(previous);
                // With no previous form there is no editor to restore. The editor's value is left
                // as it was, because updateValue is not called.
                if (previous != null)
                    ((IValEditor) previous.editor).setValue(oldValue);
            } finally {
                d_choosing = false;
            }
            return;
        }
        // The value changes only once init has accepted the choice.
        updateValue();
    }

    private void show(Entry<T, ? extends T> entry)
    {
        d_current = entry;
        int ix = entry == null ? -1 : d_entries.indexOf(entry);
        d_cardLayout.show(d_cards, ix < 0 ? "" : Integer.toString(ix));
        revalidate();
        repaint();
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    protected void loadValue(T value)
    {
        Entry<T, ? extends T> entry = null;
        // The first entry that accepts the value wins. An entry with a narrower filter must come
        // before a broader one.
        for (Entry<T, ? extends T> e : d_entries)
            if (e.accepts(value)) {
                entry = e;
                break;
            }
        d_choosing = true;
        try {
            if (entry != null) {
                ((IValEditor) entry.editor).setValue(value);
                d_chooser.setSelectedItem(entry);
            } else {
                // No entry accepts the value, for instance when the edited objects differ. The
                // blank card is shown and d_current becomes null.
                d_chooser.setSelectedIndex(-1);
            }
            show(entry);
        } finally {
            d_choosing = false;
        }
    }

    @Override
    protected T saveValue(Mediator mediator)
    {
        // With no form chosen, the current value is returned unchanged.
        if (d_current == null)
            return getValue();
        // Without a mediator the form's value is read but not committed.
        return mediator != null ? d_current.editor.commit(mediator) : d_current.editor.getValue();
    }

    @Override
    public boolean isLive()
    {
        // With no form chosen this editor counts as live.
        return d_current == null || d_current.editor.isLive();
    }

    @Override
    public String formatNonLiveValue()
    {
        return d_current == null ? "" : d_current.editor.formatNonLiveValue();
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        d_chooser.setEnabled(enabled);
        // Hidden forms are enabled or disabled too, so a form chosen later matches the shown
        // state.
        for (Entry<T, ? extends T> e : d_entries)
            e.editor.getComponent().setEnabled(enabled);
    }
}

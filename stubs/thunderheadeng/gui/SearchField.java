// Replacement for the maker's library class thunderheadeng.gui.SearchField (not served by any registry), written from its callers.
package thunderheadeng.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/**
 * Search box filtering objects by their text: an object matches when its text (from the format
 * function) contains every word typed, ignoring case. Observers hear {@link #TEXT_CHANGED} as the
 * text changes and {@link #SHOW_ALL_MATCHES} when Enter is pressed.
 */
public class SearchField<T> extends JTextField
{
    private static final long serialVersionUID = 1L;

    /** Event: the search text changed. */
    public static final Object TEXT_CHANGED = "SearchField.TEXT_CHANGED";
    /** Event: the user asked to see all the matches (Enter). */
    public static final Object SHOW_ALL_MATCHES = "SearchField.SHOW_ALL_MATCHES";

    private final Supplier<? extends Stream<? extends T>> d_objs;
    private final Function<? super T, String> d_format;
    private final List<BiConsumer<? super SearchField<T>, Object>> d_observers = new ArrayList<>();

    /**
     * @param objs   the objects searched (for the count of matches)
     * @param format the text of an object
     */
    public SearchField(Supplier<? extends Stream<? extends T>> objs, Function<? super T, String> format)
    {
        super(15);
        d_objs = objs;
        d_format = format;
        putClientProperty("JTextField.placeholderText", "Search");
        putClientProperty("JTextField.showClearButton", Boolean.TRUE);
        getDocument().addDocumentListener(new DocumentListener() {
            @Override public void insertUpdate(DocumentEvent e)  { changed(); }
            @Override public void removeUpdate(DocumentEvent e)  { changed(); }
            @Override public void changedUpdate(DocumentEvent e) {}
        });
        addActionListener(e -> fire(SHOW_ALL_MATCHES));
    }

    private void changed()
    {
        updateTooltip();
        fire(TEXT_CHANGED);
    }

    private void fire(Object evt)
    {
        for (BiConsumer<? super SearchField<T>, Object> o : new ArrayList<>(d_observers))
            o.accept(this, evt);
    }

    /**
     * Adds an observer told of each event with the field and the event.
     * @param notifyNow whether to tell it at once (with {@link #TEXT_CHANGED})
     */
    public void addObserver(BiConsumer<? super SearchField<T>, Object> observer, boolean notifyNow)
    {
        d_observers.add(observer);
        if (notifyNow)
            observer.accept(this, TEXT_CHANGED);
    }

    /** Whether no search text is entered. */
    public boolean isEmpty()
    {
        return getText().trim().isEmpty();
    }

    /** Clears the search text (the observers hear it). */
    public void clear()
    {
        setText("");
    }

    /** The objects matching the search text (all while it is empty). */
    public Predicate<T> getFilter()
    {
        String[] words = getText().trim().toLowerCase(Locale.ROOT).split("\\s+");
        if (isEmpty())
            return o -> true;
        return o -> {
            String s = o == null ? "" : d_format.apply(o);
            String text = s == null ? "" : s.toLowerCase(Locale.ROOT);
            for (String w : words)
                if (!text.contains(w))
                    return false;
            return true;
        };
    }

    private void updateTooltip()
    {
        if (isEmpty() || d_objs == null) {
            setToolTipText(null);
            return;
        }
        Predicate<T> f = getFilter();
        long n = d_objs.get().filter(o -> f.test(o)).count();
        setToolTipText(n + (n == 1 ? " match" : " matches"));
    }
}

// Replacement for the maker's library class thunderheadeng.util.NameGenerator (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Makes unique names: a base name followed by a number (zero padded to a minimum width), e.g.
 * "Behavior00", "Behavior01". Names in use are registered, and generated names skip them.
 */
public class NameGenerator implements Serializable {
    private static final long serialVersionUID = 1L;

    private String d_baseName;
    private final int d_minNumWidth;
    /** Whether a space separates the base name from the number. */
    private final boolean d_space;
    private final Set<String> d_used = new HashSet<>();
    /** The number tried first by {@link #generateName()}. */
    private int d_next;

    public NameGenerator(String baseName) {
        this(baseName, 1, false);
    }

    /**
     * @param baseName    the text before the number
     * @param minNumWidth the minimum number of digits (numbers are padded with zeros)
     * @param space       whether a space separates the base name and the number
     */
    public NameGenerator(String baseName, int minNumWidth, boolean space) {
        d_baseName = baseName != null ? baseName : "";
        d_minNumWidth = Math.max(1, minNumWidth);
        d_space = space;
    }

    /**
     * Changes the text before the number; numbering starts again from zero, and names already
     * registered are still skipped.
     */
    public synchronized void setBaseName(String baseName) {
        d_baseName = baseName != null ? baseName : "";
        d_next = 0;
    }

    /** @return the base name with the lowest number not yet registered (not registered itself). */
    public synchronized String generateName() {
        while (true) {
            String name = format(d_baseName, d_next);
            if (!d_used.contains(name))
                return name;
            d_next++;
        }
    }

    /**
     * @return the desired name when it is not registered, otherwise that name with a number added
     *         (or its trailing number replaced) so it is unique.
     */
    public synchronized String generateValidName(String desired) {
        if (desired == null || desired.isEmpty())
            return generateName();
        if (!d_used.contains(desired))
            return desired;
        // Strip a trailing number and count up from it.
        int end = desired.length();
        while (end > 0 && Character.isDigit(desired.charAt(end - 1)))
            end--;
        String base = desired.substring(0, end);
        if (d_space && base.endsWith(" "))
            base = base.substring(0, base.length() - 1);
        int num = 0;
        if (end < desired.length()) {
            try {
                num = Integer.parseInt(desired.substring(end)) + 1;
            } catch (NumberFormatException e) {
                num = 0;
            }
        }
        while (true) {
            String name = format(base, num);
            if (!d_used.contains(name))
                return name;
            num++;
        }
    }

    /** Marks the name as in use. */
    public synchronized void registerName(String name) {
        if (name != null)
            d_used.add(name);
    }

    public synchronized void registerNames(Collection<? extends String> names) {
        for (String name : names)
            registerName(name);
    }

    private String format(String base, int num) {
        String digits = String.valueOf(num);
        StringBuilder sb = new StringBuilder(base);
        if (d_space)
            sb.append(' ');
        for (int i = digits.length(); i < d_minNumWidth; i++)
            sb.append('0');
        return sb.append(digits).toString();
    }
}

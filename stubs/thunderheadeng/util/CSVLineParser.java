// Replacement for the maker's library class thunderheadeng.util.CSVLineParser (not served by any registry), written from its callers.
package thunderheadeng.util;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits one line of a CSV file into fields. Fields are separated by any of the delimiter
 * characters; a field in double quotes may hold delimiters, and "" inside it stands for one
 * quote. Unquoted fields are trimmed.
 */
public final class CSVLineParser {
    private CSVLineParser() {
    }

    /**
     * @param line       the line (without its line break)
     * @param delimiters the characters that separate fields, e.g. ","
     * @param comment    text starting a comment that runs to the end of the line (outside
     *                   quotes), or "" for none
     * @return the fields; an empty or comment-only line gives no fields
     */
    public static List<String> parse(String line, String delimiters, String comment) {
        List<String> fields = new ArrayList<>();
        if (line == null)
            return fields;
        boolean hasComment = comment != null && !comment.isEmpty();
        StringBuilder field = new StringBuilder();
        boolean quoted = false;       // inside quotes
        boolean wasQuoted = false;    // the current field had quotes
        int i = 0;
        int n = line.length();
        while (i < n) {
            char c = line.charAt(i);
            if (quoted) {
                if (c == '"') {
                    if (i + 1 < n && line.charAt(i + 1) == '"') {
                        field.append('"');
                        i++;
                    } else {
                        quoted = false;
                    }
                } else {
                    field.append(c);
                }
            } else if (hasComment && line.startsWith(comment, i)) {
                break;
            } else if (delimiters.indexOf(c) >= 0) {
                fields.add(wasQuoted ? field.toString() : field.toString().trim());
                field.setLength(0);
                wasQuoted = false;
            } else if (wasQuoted && Character.isWhitespace(c)) {
                // space after a closing quote
            } else if (c == '"' && field.toString().trim().isEmpty()) {
                field.setLength(0);
                quoted = true;
                wasQuoted = true;
            } else {
                field.append(c);
            }
            i++;
        }
        String last = wasQuoted ? field.toString() : field.toString().trim();
        // A blank (or comment-only) line has no fields.
        if (!fields.isEmpty() || wasQuoted || !last.isEmpty())
            fields.add(last);
        return fields;
    }
}

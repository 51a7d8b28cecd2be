package merlin.gui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.io.PrintStream;

import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import thunderheadeng.gui.guiPanel;

/**
 * A read-only text log that keeps its last line in view: lines are added at the end (from any
 * thread) in a style, and the oldest are dropped past a limit.
 */
public class ScrollingConsole extends guiPanel
{
    private static final long serialVersionUID = 1L;

    /** Style of ordinary lines. */
    public static final AttributeSet STYLE_DEFAULT;
    /** Style of warnings and errors. */
    public static final AttributeSet STYLE_WARN;

    static {
        SimpleAttributeSet def = new SimpleAttributeSet();
        StyleConstants.setFontFamily(def, Font.MONOSPACED);
        STYLE_DEFAULT = def;
        // Built from the default style, so warnings keep the monospaced font.
        SimpleAttributeSet warn = new SimpleAttributeSet(def);
        StyleConstants.setForeground(warn, new Color(200, 40, 20));
        STYLE_WARN = warn;
    }

    /** Lines kept at most. */
    private static final int MAX_LINES = 5000;

    private final JTextPane d_text = new JTextPane();
    private final JScrollPane d_scroll;
    private int d_lines = 0;

    public ScrollingConsole()
    {
        super(new BorderLayout());
        d_text.setEditable(false);
        d_scroll = new JScrollPane(d_text);
        add(d_scroll, BorderLayout.CENTER);
    }

    /** Adds a line in the default style. */
    public void addLine(String line)
    {
        addLine(STYLE_DEFAULT, line);
    }

    /** Adds a line in the style. */
    public void addLine(AttributeSet style, String line)
    {
        // A null line adds an empty line. The newline makes each call add at least one line.
        String text = (line == null ? "" : line) + "\n";
        // The document is changed only on the event thread. Other threads queue their lines, which
        // keeps the lines of one thread in order.
        if (EventQueue.isDispatchThread())
            append(style, text);
        else
            EventQueue.invokeLater(() -> append(style, text));
    }

    /** Writes the whole log to the stream. */
    public void writeText(PrintStream ps)
    {
        ps.print(d_text.getText());
        ps.flush();
    }

    private void append(AttributeSet style, String text)
    {
        StyledDocument doc = d_text.getStyledDocument();
        try {
            doc.insertString(doc.getLength(), text, style != null ? style : STYLE_DEFAULT);
            // Counts every newline, since a line may hold several: "a\nb" is stored as "a\nb\n"
            // and counts 2.
            d_lines += text.chars().filter(c -> c == '\n').count();
            if (d_lines > MAX_LINES) {
                // drop the oldest lines
                String all = doc.getText(0, doc.getLength());
                int cut = 0;
                // Moves cut past one newline per excess line. E.g. with 5003 lines, cut ends just
                // after the third newline and the first three lines are removed.
                while (d_lines > MAX_LINES && cut >= 0) {
                    cut = all.indexOf('\n', cut) + 1;
                    // No newline left to cut at, so stop.
                    if (cut <= 0)
                        break;
                    d_lines--;
                }
                if (cut > 0)
                    doc.remove(0, cut);
            }
        } catch (BadLocationException e) {
            // the document is only changed here, so offsets are valid
        }
        // Moving the caret to the end keeps the last line in view.
        d_text.setCaretPosition(doc.getLength());
    }
}

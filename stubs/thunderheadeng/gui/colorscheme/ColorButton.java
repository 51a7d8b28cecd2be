// Replacement for the maker's library class thunderheadeng.gui.colorscheme.ColorButton (not served by any registry), written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.Color;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JColorChooser;

import thunderheadeng.gui.ColorIcon;
import thunderheadeng.gui.Modifiable;

/**
 * Button showing a color as a swatch; clicking lets the user choose another color. A null color
 * (e.g. a mixed selection) shows the button's text instead. Observers are told of each color the
 * user chooses; the button counts as modified once its color changed.
 */
@SuppressWarnings("deprecation")
public class ColorButton extends JButton implements Modifiable
{
    private static final long serialVersionUID = 1L;

    /** Option: the swatch is wide (else square). */
    public static final int OPT_WIDE = 1;

    private final int d_options;
    private final ChangeNotifier d_notifier = new ChangeNotifier();
    private Color d_color;
    private String d_nullText = "";
    private boolean d_modified = false;

    private static final class ChangeNotifier extends Observable
    {
        void notifyChange(Object arg)
        {
            setChanged();
            notifyObservers(arg);
        }
    }

    public ColorButton()
    {
        this(0);
    }

    public ColorButton(int options)
    {
        super();
        d_options = options;
        setColor(Color.WHITE);
        d_modified = false;
        addActionListener(e -> chooseColor());
    }

    private void chooseColor()
    {
        Color c = JColorChooser.showDialog(this, "Choose Color", d_color != null ? d_color : Color.WHITE);
        if (c != null && !c.equals(d_color)) {
            setColor(c);
            d_notifier.notifyChange(c);
        }
    }

    public Color getColor()
    {
        return d_color;
    }

    /** Shows the color (null shows the button's text). */
    public void setColor(Color color)
    {
        if (color == null ? d_color != null : !color.equals(d_color))
            d_modified = true;
        d_color = color;
        if (color != null) {
            int h = 12;
            setIcon(new ColorIcon(color, (d_options & OPT_WIDE) != 0 ? 36 : h, h, 0));
            super.setText("");
        } else {
            setIcon(null);
            super.setText(d_nullText);
        }
    }

    /** The text shown while the color is null. */
    @Override
    public void setText(String text)
    {
        d_nullText = text == null ? "" : text;
        if (d_color == null)
            super.setText(d_nullText);
    }

    public void addObserver(Observer o)
    {
        d_notifier.addObserver(o);
    }

    @Override
    public boolean isModified()
    {
        return d_modified;
    }

    @Override
    public void setModified(boolean modified)
    {
        d_modified = modified;
    }
}

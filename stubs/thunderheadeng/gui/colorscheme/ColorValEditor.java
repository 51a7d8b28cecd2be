// Replacement for the maker's library class thunderheadeng.gui.colorscheme.ColorValEditor (not served by any registry), written from its callers.
package thunderheadeng.gui.colorscheme;

import java.awt.BorderLayout;
import java.awt.Color;
import java.util.function.Function;

import javax.vecmath.Tuple3f;

import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.value.AValEditor;

/** Value editor of a color (held as T, e.g. a Tuple3f of 0..1 components), shown as a {@link ColorButton}. */
@SuppressWarnings("deprecation")
public class ColorValEditor<T> extends AValEditor<T>
{
    private static final long serialVersionUID = 1L;

    private final ColorButton d_button = new ColorButton(ColorButton.OPT_WIDE);
    private final Function<? super T, Color> d_toColor;
    private final Function<Color, ? extends T> d_fromColor;

    public ColorValEditor(Class<T> type, Function<? super T, Color> toColor, Function<Color, ? extends T> fromColor)
    {
        super(type);
        d_toColor = toColor;
        d_fromColor = fromColor;
        setLayout(new BorderLayout());
        add(d_button, BorderLayout.WEST);
        d_button.addObserver((o, arg) -> updateValue());
    }

    /** An editor of Tuple3f colors (Point3f, Color3f, ...) of the class, components 0..1. */
    public static <T extends Tuple3f> ColorValEditor<T> t3f(Class<T> type)
    {
        return new ColorValEditor<>(type, t -> new Color(clamp(t.x), clamp(t.y), clamp(t.z)), c -> {
            try {
                T t = type.getDeclaredConstructor().newInstance();
                float[] rgb = c.getRGBColorComponents(null);
                t.set(rgb[0], rgb[1], rgb[2]);
                return t;
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot make a " + type.getName(), e);
            }
        });
    }

    private static float clamp(float v)
    {
        return Math.max(0f, Math.min(1f, v));
    }

    @Override
    protected void loadValue(T value)
    {
        d_button.setColor(value == null ? null : d_toColor.apply(value));
    }

    @Override
    protected T saveValue(Mediator mediator)
    {
        Color c = d_button.getColor();
        return c == null ? getValue() : d_fromColor.apply(c);
    }
}

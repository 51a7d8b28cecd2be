package merlin.gui.value;

import java.util.Map;
import java.util.Objects;

import merlin.Intl;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.Mediator;
import thunderheadeng.gui.guiLabel;
import thunderheadeng.gui.value.AValEditor;
import thunderheadeng.gui.value.IValEditor;
import thunderheadeng.util.stat.IUrn;
import thunderheadeng.util.stat.Urn;
import thunderheadeng.util.stat.UrnUtil;

/**
 * Edits an urn (a weighted choice of values) as its single value ("ball"), with the editor of one
 * value: an urn of one value shows that value, and editing it makes an urn of the new value. An
 * urn of several values shows its most likely value with a note, and stays as it is until the
 * value is edited.
 */
public class UrnToBallEditor<T> extends AValEditor<IUrn<T>>
{
    private static final long serialVersionUID = 1L;

    private final IValEditor<T> d_ball;
    private final guiLabel d_note = new guiLabel(Intl.intl("(distribution)"));
    /** The urn loaded, kept while its value is not edited. */
    private IUrn<T> d_loaded;
    private T d_loadedBall;

    public UrnToBallEditor(IValEditor<T> ball)
    {
        super(IUrn.class);
        d_ball = registerEd(ball);
        GridBagHelper gb = new GridBagHelper(this);
        gb.colSpace = 4;
        d_ball.add(gb);
        gb.add(d_note);
        gb.nextRow();
        d_note.setVisible(false);
    }

    @Override
    protected void loadValue(IUrn<T> value)
    {
        d_loaded = value;
        // An urn of several values shows its most likely value.
        d_loadedBall = value == null ? null : UrnUtil.getDominant(value);
        d_ball.setValue(d_loadedBall);
        // The note shows only for an urn holding more than one value. Its tooltip lists each value
        // with its weight rounded to a whole percent, e.g. 0.333 as "33%".
        boolean several = value != null && value.getWeights().size() > 1;
        d_note.setVisible(several);
        if (several) {
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<T, Double> e : value.getWeights().entrySet()) {
                if (sb.length() > 0)
                    sb.append(", ");
                sb.append(e.getKey()).append(String.format(" (%.0f%%)", e.getValue() * 100));
            }
            d_note.setToolTipText(sb.toString());
        }
    }

    @Override
    protected IUrn<T> saveValue(Mediator mediator)
    {
        T ball = mediator != null ? d_ball.commit(mediator) : d_ball.getValue();
        // If the value shown was not changed, the loaded urn is kept with all its weights. Opening
        // and saving a distribution therefore never collapses it.
        if (d_loaded != null && Objects.equals(ball, d_loadedBall))
            return d_loaded;
        // With no value entered, the loaded urn is returned, which may itself be null.
        if (ball == null)
            return d_loaded;
        // Any changed value replaces the whole urn with one holding only that value.
        return new Urn<>(ball);
    }

    @Override
    public boolean isLive()
    {
        return d_ball.isLive();
    }

    @Override
    public String formatNonLiveValue()
    {
        return d_ball.formatNonLiveValue();
    }

    @Override
    public void add(GridBagHelper gb)
    {
        gb.add(this, 1.0);
    }
}

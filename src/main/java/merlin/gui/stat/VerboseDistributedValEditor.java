package merlin.gui.stat;

import java.util.ArrayList;
import java.util.List;

import merlin.gui.value.MultiValEditor;

import thunderheadeng.units.UnitDouble;
import thunderheadeng.units.UnitDoubleVR;
import thunderheadeng.util.stat.ICurve;
import thunderheadeng.util.stat.IDistributedVal;

/**
 * Edits a distributed value with a unit (e.g. a delay) as a curve: a combo box chooses the kind of
 * distribution and fields edit its parameters (see {@link VerboseCurveEditor}). Values that are
 * not curves are shown as none chosen.
 */
public class VerboseDistributedValEditor extends MultiValEditor<IDistributedVal<UnitDouble>>
{
    private static final long serialVersionUID = 1L;

    /**
     * @param unit the unit type of the values
     * @param inline whether the parameters are shown in one row
     */
    public VerboseDistributedValEditor(int unit, boolean inline)
    {
        this(unit, inline, VerboseCurveEditor.DEFAULT_OPTS, UnitDoubleVR.UNBOUNDED);
    }

    VerboseDistributedValEditor(int unit, boolean inline, int opts, UnitDoubleVR range)
    {
        super(IDistributedVal.class, getEntries(unit, opts, inline, range), false);
        // Same start as the curve editor: the first kind's default, unless no kinds are offered.
        if (!getComboBox().getItems().isEmpty())
            setValue(getComboBox().getItems().get(0).converter.apply(null));
        setModified(false);
    }

    /** The curve entries, taking distributed values: curves are shown in their kind, others in none. */
    private static List<Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> getEntries(
        int unit, int opts, boolean inline, UnitDoubleVR range)
    {
        List<Entry<IDistributedVal<UnitDouble>, ? extends IDistributedVal<UnitDouble>>> entries = new ArrayList<>();
        for (Entry<ICurve, ? extends ICurve> e : VerboseCurveEditor.getEntries(unit, opts, inline, range))
            entries.add(wrap(e));
        return entries;
    }

    /**
     * Only curves match an entry, so other distributed values (e.g. urns) match no kind.
     * Converting one starts the kind from its default, as null does.
     */
    private static <E extends ICurve> Entry<IDistributedVal<UnitDouble>, E> wrap(Entry<ICurve, E> e)
    {
        // The curve entry's name, tooltip, editor and init are reused as they are; only the value
        // type changes.
        return new Entry<IDistributedVal<UnitDouble>, E>(e.key, e.tooltip, e.editor,
            v -> v instanceof ICurve && e.filter.test((ICurve) v), e.init,
            v -> e.converter.apply(v instanceof ICurve ? (ICurve) v : null));
    }
}

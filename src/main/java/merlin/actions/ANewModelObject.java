package merlin.actions;

import java.util.function.Function;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Adds a new object with the next generated name and selects it, where its properties are then
 * edited: to its root group (from the menu) or to the selected group of that kind (from the
 * context menu).
 */
abstract class ANewModelObject<T extends ICompElement> extends AMerlinOp implements IEventObserver {
    private final String d_undoName;
    private final Class<? extends Composite<? super T>> d_groupType;
    private final Function<MerlinData, Composite<? super T>> d_getRoot;
    private final Function<MerlinData, INameGenerator> d_getNameGen;
    private final boolean d_inSelectedGroup;

    /**
     * @param inSelectedGroup true for the context menu: enabled while one group of groupType is
     *        selected, which gets the object
     */
    ANewModelObject(String undoName, Class<? extends Composite<? super T>> groupType,
                    Function<MerlinData, Composite<? super T>> getRoot, Function<MerlinData, INameGenerator> getNameGen,
                    boolean inSelectedGroup) {
        d_undoName = undoName;
        d_groupType = groupType;
        d_getRoot = getRoot;
        d_getNameGen = getNameGen;
        d_inSelectedGroup = inSelectedGroup;
        if (inSelectedGroup) {
            // Running update once right after registering makes the enabled state match the
            // current selection from the start.
            SelectionObserver.add(this, groupType);
            update(null);
        }
    }

    /** @return a new object of the name */
    protected abstract T create(MerlinApp app, MerlinData md, String name);

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // The menu variant is always enabled. The context variant is enabled only while
        // isSingleExclusive holds for the group type.
        setEnabled(!d_inSelectedGroup || (md != null && md.selection.isSingleExclusive(d_groupType)));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // This relies on update having enabled the action, so that at least one group of the type
        // is selected. The first one gets the object.
        Composite<? super T> parent = d_inSelectedGroup
            ? d_groupType.cast(md.selection.getSelected(d_groupType).iterator().next())
            : d_getRoot.apply(md);
        INameGenerator names = d_getNameGen.apply(md);
        // create gets the current name before the generator advances. If create returns null,
        // nothing is added and the name is not used up.
        T obj = create(app, md, names.getCurrentName());
        if (obj == null)
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(d_undoName);
            names.nextName();
            // The object goes at the end of the parent's members.
            AddObject.add(md, parent, parent.getMembers().size(), obj);
            Undo.end(md);
        }
    }
}

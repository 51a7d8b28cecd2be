package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.egress.scripting.attractors.Attractor;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Turns the selected triggers into trigger templates (which behaviors create at run time instead
 * of existing from the start).
 */
public class ConvertToAttractorTemplate extends AMerlinOp implements IEventObserver {
    public static final UIHook CONTEXT_HOOK = new UIHook(new ConvertToAttractorTemplate(),
        Intl.intl("Convert to Trigger Template,-,Turns the selected triggers into trigger templates."));

    public ConvertToAttractorTemplate() {
        SelectionObserver.add(this, Attractor.class);
        update(null);
    }

    private static Collection<Attractor> getAttractors(MerlinData md) {
        // Only attractors under md.attractors qualify, so ones already moved elsewhere are not
        // converted again.
        return md.selection.flatten(Attractor.class, a -> md.hierarchy.isDescendent(md.attractors, a));
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getAttractors(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Collection<Attractor> attractors = getAttractors(md);
        if (attractors.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Convert to Trigger Template"));
            // The old TYPE values are saved before they change, so undo restores them.
            Undo.insertUndoEntry_propRestore(md, attractors, Attractor.TYPE);
            for (Attractor attractor : attractors)
                attractor.set(Attractor.TYPE, Attractor.PlaceType.TEMPLATE);
            // The raw cast lets the templates group be passed to move as a Composite of
            // ICompElement; the compiler cannot check it.
            @SuppressWarnings({ "unchecked", "rawtypes" })
            merlin.data.Composite<ICompElement> templates = (merlin.data.Composite) md.attractorTemplates;
            // Appends at the end of the templates group. move records its own undo entries inside
            // this step.
            ChangeGroupAction.move(md, attractors, templates, templates.getMembers().size());
            // The selection is reset to the converted objects, which now sit in the templates
            // group.
            Undo.insertUndoEntry_restoreSelection(md);
            md.selection.set(attractors);
            Undo.end(md);
        }
    }
}

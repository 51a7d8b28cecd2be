package merlin.actions;

import java.awt.Color;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.ICompElement;
import merlin.data.MerlinData;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;

/**
 * Selects every object of the model that has the color of a selected object (and is of the same
 * kind as one of the selected objects of that color).
 */
public class SelectByColor extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectByColor(),
        Intl.intl("Select All by Color,-,Selects all objects of the same kind and color as the selected ones."));

    public SelectByColor() {
        SelectionObserver.add(this, ICompElement.class);
        update(null);
    }

    private static Color getColor(ICompElement obj) {
        Object val = obj.getProperty(MerlinData.COLOR);
        // Values that aren't Colors count as no color.
        return val instanceof Color c ? c : null;
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        boolean enabled = false;
        if (md != null) {
            // Only directly selected objects are looked at, not the contents of selected groups.
            for (ICompElement obj : md.selection.getSelected(ICompElement.class)) {
                if (getColor(obj) != null) {
                    enabled = true;
                    break;
                }
            }
        }
        setEnabled(enabled);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Set<ICompElement> matches = new LinkedIdentityHashSet<>();
        try (MerlinData.ReadLock lock = md.lockRead()) {
            // the colors wanted, by kind of object
            Set<Class<?>> types = new LinkedIdentityHashSet<>();
            // Colors are kept per exact class. A selected red room and a blue door select red
            // rooms and blue doors, but not red doors.
            java.util.Map<Class<?>, Set<Color>> colors = new java.util.IdentityHashMap<>();
            for (ICompElement obj : md.selection.getSelected(ICompElement.class)) {
                Color c = getColor(obj);
                if (c != null) {
                    types.add(obj.getClass());
                    colors.computeIfAbsent(obj.getClass(), k -> new java.util.LinkedHashSet<>()).add(c);
                }
            }
            for (ICompElement obj : ShowAll.getAllObjs(md)) {
                // Only the exact class matches, not subclasses. Because of this check, the map
                // always holds a set for the class.
                if (!types.contains(obj.getClass()))
                    continue;
                Color c = getColor(obj);
                if (c != null && colors.get(obj.getClass()).contains(c))
                    matches.add(obj);
            }
        }
        if (matches.isEmpty())
            return;
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Select All by Color"));
            // The previous selection is recorded so that undo brings it back.
            Undo.insertUndoEntry_restoreSelection(md);
            // The selection is replaced, not extended. It includes the matching objects that were
            // already selected.
            md.selection.set(matches);
            Undo.end(md);
        }
        JOptionPane.showMessageDialog(app.getActiveFrame(), String.format(Intl.intl("%d objects selected."), matches.size()),
                                      Intl.intl("Selected Objects"), JOptionPane.INFORMATION_MESSAGE);
    }
}

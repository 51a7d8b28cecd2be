/*
 * Action that selects every imported geometry object in the model that uses the same material as
 * the current selection. Under one read lock, a dependency snapshot of material references is
 * built, the materials referenced by selected geometry are collected, and, if there are several,
 * the user picks all of them or one. The same snapshot then yields every geometry object
 * referencing a matched material. The selection is replaced afterwards under a separate write
 * lock, with an undo entry that restores the old selection.
 */
package merlin.actions;

import java.util.Collection;
import java.util.Set;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.IMerlinObj;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;
import merlin.data.material.Material;
import merlin.gui.MerlinComboBox;
import merlin.util.MerlinDepSnapshot;

import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.LinkStatus;
import thunderheadeng.gui.guiButtonGroup;
import thunderheadeng.gui.guiPanel;
import thunderheadeng.gui.guiRadioButton;
import thunderheadeng.util.Events;
import thunderheadeng.util.Filters;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.LinkedIdentityHashSet;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.Sets;
import thunderheadeng.util.TypeFilter;

public class SelectByMaterial extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK = new UIHook(new SelectByMaterial(), Intl.intl("Select All by Material..."));

    public SelectByMaterial() {
        // Listens for selection changes involving ImportedGeom; the update(null) call sets the
        // initial enabled state.
        SelectionObserver.add(this, ImportedGeom.class);
        update(null);
    }

    protected Collection<ImportedGeom> getObjs(MerlinData md) {
        return md.selection.getDeepSelected(ImportedGeom.class);
    }

    @Override
    public void update(Events events) {
        setEnabled(!getObjs(MerlinApp.getApp().getData()).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Gather information first under a read lock; the selection is updated
        // afterwards under a separate write lock.
        Set<Material> selMats = new LinkedIdentityHashSet<>();
        Set<IMerlinObj> selObjects = new LinkedIdentityHashSet<>();
        try (var lock = md.lockRead()) {
            // Get the materials in the selection
            MerlinDepSnapshot deps = new MerlinDepSnapshot(md, MerlinDepSnapshot.ACTIVE_SCENARIO,
                    new TypeFilter(Material.class));
            deps.start(md, md.getChildren());
            // For each geometry-to-material reference, the material is kept only when its source
            // geometry is selected.
            deps.getObjReferences(ImportedGeom.class, Material.class, Predicates.<Material>alwaysTrue(), (source, link, target) -> {
                if (md.selection.isSelected((ImportedGeom) source))
                    selMats.add((Material) target);
            });

            if (selMats.isEmpty()) {
                JOptionPane.showMessageDialog(app.getActiveFrame(), Intl.intl("There are no materials in the selection."),
                        Intl.intl("No Materials in Selection"), JOptionPane.INFORMATION_MESSAGE);
                return;
            }

            // Get the material to match
            Set<Material> matchMats;
            if (selMats.size() == 1) {
                // With exactly one material there is nothing to ask, so it is matched directly.
                matchMats = selMats;
            }
            else {
                guiRadioButton anyBtn = new guiRadioButton(Intl.intl("Any"));
                guiRadioButton oneBtn = new guiRadioButton("");
                // The group makes the two radio buttons exclusive, which is all it is needed for;
                // the object itself is not kept.
                new guiButtonGroup(anyBtn, oneBtn);
                // The combo offers only the materials found in the selection.
                MerlinComboBox<Material> matsCB = new MerlinComboBox<>(md, Material.class,
                        Filters.accept(selMats));
                LinkStatus.link(oneBtn, matsCB);
                guiPanel matsPnl = new guiPanel();
                GridBagHelper gb = new GridBagHelper(matsPnl);
                gb.addRow(Intl.intl("The selection contains multiple materials.  Which one should be matched?"), 0);
                gb.indent();
                gb.addRow(anyBtn, 0);
                gb.addRow(oneBtn, matsCB, 0);
                gb.finalizeRows();
                anyBtn.setSelected(true);

                int sel = JOptionPane.showConfirmDialog(app.getActiveFrame(), matsPnl,
                        Intl.intl("Which Material?"), JOptionPane.OK_CANCEL_OPTION);
                if (sel != JOptionPane.OK_OPTION)
                    return;

                // Any matches every material in the selection; otherwise only the combo's choice
                // is wrapped into an identity set.
                if (anyBtn.isSelected())
                    matchMats = selMats;
                else
                    matchMats = Sets.fromArrayIHS(new Material[] { (Material) matsCB.getSelectedItem() });
            }

            // Get the objects to select
            deps.getObjReferences(ImportedGeom.class, Material.class, Filters.accept(matchMats),
                    (src, link, target) -> selObjects.add((ImportedGeom) src));
        }

        // The matched materials came from selected objects, so this should never be empty.
        if (selObjects.isEmpty()) {
            assert false;
            return;
        }

        // Update the selection!
        try (var lock = md.lockWrite()) {
            // The restore-selection entry must be recorded before the selection is replaced, so
            // undo brings back the previous selection.
            Undo.begin(Intl.intl("Select All by Material"));
            Undo.insertUndoEntry_restoreSelection(md);

            md.selection.set(selObjects);

            Undo.end(md);
        }
        // Reports the count of objects now selected; for example, two geometry objects sharing one
        // matched material give 2.
        JOptionPane.showMessageDialog(app.getActiveFrame(),
                String.format(Intl.intl("%d objects selected."), selObjects.size()),
                Intl.intl("Selected Objects"), JOptionPane.INFORMATION_MESSAGE);
    }
}

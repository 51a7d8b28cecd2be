package merlin.actions.floorextract;

import java.util.Collection;

import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.SelectionObserver;
import merlin.actions.UIHook;
import merlin.data.ImportedGeom;
import merlin.data.MerlinData;

import thunderheadeng.cad.bim.BIMType;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Generates rooms, stairs and doors from imported BIM geometry (the selected geometry, or all of
 * it). The BIM objects come from the CAD/BIM library, which is only a stand-in here: it reads no
 * CAD file, so imported geometry never carries the BIM objects to build from, and the action
 * reports that nothing could be generated.
 */
public class GenerateModelFromBIM extends AMerlinOp implements IEventObserver {
    public static final UIHook UI_HOOK_GLOBAL = new UIHook(new GenerateModelFromBIM(false),
            Intl.intl("Generate Model from BIM...,-,Generates rooms, stairs and doors from all imported BIM geometry."));
    public static final UIHook UI_HOOK_CONTEXT = new UIHook(new GenerateModelFromBIM(true),
            Intl.intl("Generate Model from BIM...,-,Generates rooms, stairs and doors from the selected BIM geometry."));

    /** Whether the action works on the selected geometry rather than all of it. */
    private final boolean d_selected;

    public GenerateModelFromBIM(boolean selected) {
        d_selected = selected;
        if (selected) {
            SelectionObserver.add(this, ImportedGeom.class);
        } else {
            MerlinData md = MerlinApp.getAppData();
            if (md != null) {
                md.getEvents().addObserver(this);
            }
        }
        update(null);
    }

    private Collection<ImportedGeom> getGeoms(MerlinData md) {
        return d_selected ? md.selection.flatten(ImportedGeom.class, g -> !g.isIgnoredInModelGeneration())
                : md.sceneGeom.flatten(ImportedGeom.class, g -> !g.isIgnoredInModelGeneration());
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && !getGeoms(md).isEmpty());
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        boolean anyBIM;
        try (MerlinData.ReadLock lock = md.lockRead()) {
            anyBIM = getGeoms(md).stream().anyMatch(g -> g.getBIMType() != null && g.getBIMType() != BIMType.UNKNOWN);
        }
        String msg = anyBIM
                ? Intl.intl("Generating a model from BIM objects needs the CAD/BIM library, which is not available. Nothing was generated.")
                : Intl.intl("The imported geometry holds no BIM objects (such as slabs, stairs and doors). Nothing could be generated from it.");
        JOptionPane.showMessageDialog(app.getActiveFrame(), msg, Intl.intl("Generate Model from BIM"),
                JOptionPane.INFORMATION_MESSAGE);
    }
}

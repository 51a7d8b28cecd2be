/*
 * Pastes floor-root objects in two phases across all entries. First, each entry's hint transform
 * is applied to the geometry of its egress components, with all entries handled in a single
 * TransformAction.transform call. Then all egress components are added to the model together
 * through NewCompUtil.addEgressComps and reported as pasted. It never reads the entries' paste
 * locations, and its hints come from the shared geometry overlap test.
 */
package merlin.actions.copypaste;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.builders.NewCompUtil;
import merlin.data.MerlinData;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.geom.IEgressComp;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.theUtil;

public class FloorPasteHandler implements PasteHandler {

    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
        return FloorComposite.class.getName().equals(mdRootClassName);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
        return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj,
        Consumer<? super IDomainObject> allPastedObjs,
        Consumer<? super Warning> warnings,
        Collection<? extends PasteEntry> entries
    ) {
        List<Pair<IMerlinGeomSrc, TransformInfo>> xformObjs = new ArrayList<>();

        for (PasteEntry entry : entries) {
            Collection<IEgressComp> egressObjs = MerlinUtil.flatten(entry.pasteObj(), IEgressComp.class);
            // Each entry's geometry is paired with that entry's own transform, so entries may move
            // by different amounts.
            Collection<IMerlinGeomSrc> geomObjs = TransformAction.getGeom(md, egressObjs);

            geomObjs.stream().map(obj -> new Pair<IMerlinGeomSrc, TransformInfo>(obj, entry.hints().geomTransform))
                .forEach(xformObjs::add);
        }

        // Runs before NewCompUtil.addEgressComps, so the components are added in their transformed
        // positions.
        TransformAction.transform(app, md, xformObjs);

        Collection<IEgressComp> geomObjs = MerlinUtil.flatten(theUtil.map(entries, e -> e.pasteObj()), IEgressComp.class);
        NewCompUtil.addEgressComps(md, false, geomObjs);
        // Only the flattened egress components are reported, not the objects that contained them.
        geomObjs.forEach(allPastedObjs);
    }

}

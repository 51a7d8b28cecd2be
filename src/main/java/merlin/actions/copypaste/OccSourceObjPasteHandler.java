/*
 * Pastes occ-source objects with default renaming. When the pasted object is a single OccSourceObj
 * whose component was not copied with it, a GeomPasteHandler also pastes that component where a
 * component of its kind would go. Overlap hints are computed only when such a component exists;
 * otherwise the hints are empty.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.geom.IEgressComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class OccSourceObjPasteHandler implements PasteHandler {
    
    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
        return OccSourceObj.OccSourceComp.class.getName().equals(mdRootClassName);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
        IEgressComp component = getComponent(pasteObj);
        if (component != null) {
            // The bounds for the test still come from pasteObj, not from the component.
            return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
        }
        return new PasteHints();
    }

    private IEgressComp getComponent(IDomainObject<MerlinData> pasteObj) {
        // finds the component only when the paste object is a single OCC
        IEgressComp component = null;
        if (pasteObj instanceof OccSourceObj) {
            OccSourceObj oso = (OccSourceObj) pasteObj;
            component = oso.getComponent();
        }
        return component;
    }
    
    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj,
        Consumer<? super IDomainObject> allPastedObjs,
        Consumer<? super Warning> warnings,
        Collection<? extends PasteEntry> entries
    ) {
        for (PasteEntry entry : entries) {
            Composite<ICompElement> insertRoot = (Composite) entry.pasteLoc();
            
            // The occ source is pasted first, with default renaming, before its component is
            // looked at.
            CopyPasteUtil.pasteIntoAndTransform(md, app, entry.pasteObj(),
                entry.hints(), allPastedObjs,
                insertRoot, -1, CopyPasteUtil.DEFAULT_NAME_GEN);
            
            IEgressComp component = getComponent(entry.pasteObj());
            // When the component is not among the pasted objects, the geometry handler pastes it
            // alone, where a copied component of its kind would go.
            if (component != null && !isPasteObj.test(component)) {
                GeomPasteHandler componentHandler = new GeomPasteHandler();
                // The component's own root string and default root drive placement, and the empty
                // selection lists leave no selected targets to choose from.
                String rootName = CopyPasteUtil.getRootString(md, component);
                IDomainObject loc = componentHandler.getPasteLocation(md,
                    CopyPasteUtil.getDefaultRoot(md, component, rootName), component, List.of(), List.of());
                // A null location adds a warning and skips the component; the occ source stays
                // pasted.
                if (CopyPasteUtil.validInsertRoot(getClass(), component, loc, warnings)) {
                    // The new entry reuses the occ source's hints, so the component gets the same
                    // transform.
                    componentHandler.pasteApply(md, app, isPasteObj, allPastedObjs, warnings,
                        List.of(new PasteEntry(component, rootName, loc, entry.hints())));
                }
            }
        }
    }
    
}

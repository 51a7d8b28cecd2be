/*
 * Handles scene-geometry, agent and occ-source roots by appending each entry to its paste location
 * with CopyPasteUtil.pasteIntoAndTransform. Hints come from the geometry overlap test. Names are
 * made unique only when the insert root is an EgressAgentComp.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.MerlinData;
import merlin.data.OccSourceObj;
import merlin.data.egress.agents.EgressAgentComp;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class GeomPasteHandler implements PasteHandler {

    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootClassName) {
        return GeomComposite.class.getName().equals(mdRootClassName)
            || EgressAgentComp.class.getName().equals(mdRootClassName)
            || OccSourceObj.OccSourceComp.class.getName().equals(mdRootClassName);
    }

    /**
     * pasteApply passes the insert root's own class name here, not the root string that
     * isHandlerFor receives.
     */
    public boolean shouldRename(String mdRootClassName) {
        return EgressAgentComp.class.getName().equals(mdRootClassName);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
        return CopyPasteUtil.getGeomPasteHints(md, pasteObj);
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj,
        Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings,
        Collection<? extends PasteEntry> entries) {

        for (PasteEntry entry : entries) {
            // pasteLoc is cast to Composite; each entry uses its own location.
            Composite<ICompElement> insertRoot = (Composite) entry.pasteLoc();
            boolean shouldRename = shouldRename(insertRoot.getClass().getName());
            CopyPasteUtil.pasteIntoAndTransform(md, app, entry.pasteObj(),
                entry.hints(), allPastedObjs,
                insertRoot, -1, shouldRename ? CopyPasteUtil.DEFAULT_NAME_GEN : null);
        }
    }

}

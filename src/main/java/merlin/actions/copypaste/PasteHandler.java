package merlin.actions.copypaste;

import java.util.Collection;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.MerlinData;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

/**
 * Pastes the copied objects that come from one part of the model (named by the class of the model
 * root field they were copied from).
 */
@SuppressWarnings("rawtypes")
public interface PasteHandler {

    /**
     * One object to paste: the object, the class name of the model root it was copied from, where
     * it goes and its hints.
     */
    public record PasteEntry(IDomainObject pasteObj, String mdRootClassName, IDomainObject pasteLoc, PasteHints hints) {
    }

    /**
     * Whether this handler pastes the object copied from the model root named mdRootClassName.
     */
    boolean isHandlerFor(IDomainObject pasteObj, String mdRootClassName);

    /**
     * The hints for pasting the object into the model.
     */
    PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj);

    /**
     * Where the object goes: by default the deepest composite that can take it, among the default
     * root and the selected objects under it; null when there is none.
     */
    default IDomainObject getPasteLocation(MerlinData md, Composite<ICompElement> defaultRoot, IDomainObject pasteObj,
            Collection<Composite<ICompElement>> selectedComposites, Collection<IMerlinObj> selectedLeaves) {
        // Handlers override this when their objects need another target. The caller must handle
        // the null this gives when no composite among the root and the selection can take the
        // object.
        return CopyPasteUtil.getBestPasteTarget(md, pasteObj, defaultRoot, selectedComposites, selectedLeaves);
    }

    /**
     * Pastes the entries into the model, which is locked for writing inside an undo step.
     *
     * @param isPasteObj tells the objects that are pasted, or in the model already
     * @param allPastedObjs receives the objects pasted (to be selected)
     * @param warnings receives the problems met
     */
    void pasteApply(MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj,
            Consumer<? super IDomainObject> allPastedObjs, Consumer<? super Warning> warnings,
            Collection<? extends PasteEntry> entries);
}

/*
 * Generic paste handler matched by one root class name. For each entry it makes the names of the
 * pasted object and of its descendants of listed types unique, then inserts it at the entry's
 * paste location through CopyPasteUtil.pasteIntoAndTransform. Each entry has its own cache of
 * in-use names per type, built on first use, so lookups are not repeated within that entry.
 */
package merlin.actions.copypaste;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Predicate;

import merlin.MerlinApp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.util.MerlinUtil;

import thunderheadeng.gui.IDomainObject;
import thunderheadeng.util.Warning;

public class DefaultPasteHandler implements PasteHandler {
    
    /**
     * Compared by class name against the root string passed to isHandlerFor.
     */
    public final Class<?> rootType;
    public final CopyPasteUtil.INameGenerator generateName;
    /**
     * Types whose instances need a name unique among all objects of that type under the default
     * root; the first entry assignable from an object is the one used.
     */
    public final Set<Class<?>> uniqueNameTypes;
    
    /**
     * With no unique-name types, only the top-level object is renamed, and the default generator
     * is used.
     */
    public DefaultPasteHandler(Class<?> rootType) {
        this(rootType, Collections.emptySet(), CopyPasteUtil.DEFAULT_NAME_GEN);
    }
    
    public DefaultPasteHandler(Class<?> rootType, Set<Class<?>> uniqueNameTypes, CopyPasteUtil.INameGenerator nameGen) {
        this.rootType = rootType;
        this.uniqueNameTypes = uniqueNameTypes;
        this.generateName = nameGen;
    }
    
    @Override
    public boolean isHandlerFor(IDomainObject obj, String mdRootField) {
        return rootType.getName().equals(mdRootField);
    }

    @Override
    public PasteHints getPasteHints(MerlinData md, IDomainObject pasteObj) {
        // no hints for the default handler
        return new PasteHints();
    }

    @Override
    public void pasteApply(MerlinData md, MerlinApp app, Predicate<? super IDomainObject> isPasteObj,
        Consumer<? super IDomainObject> allPastedObjs,
        Consumer<? super Warning> warnings,
        Collection<? extends PasteEntry> entries
    ) {
        for (PasteEntry entry : entries) {
            IDomainObject pasteObj = entry.pasteObj();
            Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteObj, entry.mdRootClassName());
            // pasteLoc is cast to Composite; defaultRoot is used only for the per-type name
            // lookups below.
            Composite<ICompElement> insertRoot = (Composite) entry.pasteLoc();
            
            // recursively rename paste objects
            Map<Class<?>, Set<String>> inUseNames = new HashMap<>();
            // For the forced top-level object with no matching type, the key is null, and that
            // key's set comes from insertRoot's members.
            BiConsumer<? super IDomainObject, Boolean> testRename = (obj, forceRename) -> {
                // find the first unique-name type matching the object
                Class<?> renameSibType = uniqueNameTypes.stream()
                    .filter(c -> c.isAssignableFrom(obj.getClass()))
                    .findFirst()
                    .orElse(null);
                // skip objects without a unique-name type unless forced
                if (renameSibType == null && !forceRename) {
                    return;
                }
                // get all of the names used by the type
                Set<String> inUse = inUseNames.computeIfAbsent(renameSibType, t -> {
                    // without a type use the insert root's members, otherwise all objects of the type
                    Collection<INamed> nameSibs = t == null
                        ? insertRoot.getMembers(INamed.class)
                        : defaultRoot.flatten(INamed.class, t::isInstance);
                    return CopyPasteUtil.getInUseNames(nameSibs);
                });
                CopyPasteUtil.renamePasteObj(obj, inUse, generateName);
            };
            // always rename top level
            // recursively check other items - so that we make sure all of the objects
            // are unique when added
            testRename.accept(pasteObj, true);
            // The filter excludes pasteObj, which was already handled with forceRename;
            // descendants with no unique-name type keep their names.
            for (IDomainObject descendant : MerlinUtil.flatten(Collections.singleton(pasteObj), IDomainObject.class, o -> o != pasteObj)) {
                testRename.accept(descendant, false);
            }
            
            // Renaming is already done above, so null is passed and pasteIntoAndTransform does not
            // rename again; -1 appends to the insert root.
            CopyPasteUtil.pasteIntoAndTransform(md, app, pasteObj,
                entry.hints(), allPastedObjs,
                insertRoot, -1,
                null);
            allPastedObjs.accept(pasteObj);
        }
    }
    
}

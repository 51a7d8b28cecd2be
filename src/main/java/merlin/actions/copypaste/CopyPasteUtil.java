/*
 * Static helpers that decide where a copied object may be pasted and then insert it as one
 * undoable edit that can also transform the pasted geometry. A caller first derives a root class
 * name with getRootString and uses it to pick a default root. getBestPasteTarget then picks the
 * deepest compatible composite among that root and the current selection, using
 * compositeCanContain's type rules. Paste handlers then call pasteIntoAndTransform, which renames,
 * inserts through the Undo ops and applies the hint transform under one write lock and one undo
 * group. getGeomPasteHints decides whether that transform should prompt, and the Warning builders
 * report skipped objects both to stderr and to the caller.
 */
package merlin.actions.copypaste;

import inferno.elevator.ElevatorLevel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import merlin.EntryPoint;
import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.TransformAction;
import merlin.actions.Undo;
import merlin.data.Composite;
import merlin.data.GeomComposite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MerlinData;
import merlin.data.OccGroupObj;
import merlin.data.egress.FloorComposite;
import merlin.data.egress.elevators.Elevator;
import merlin.data.egress.elevators.ElevatorGroup;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.Behavior;
import merlin.data.egress.scripting.IBehaviorAction;
import merlin.data.egress.scripting.attractors.Attractor;
import merlin.data.egress.scripting.attractors.AttractorComp;
import merlin.data.egress.scripting.attractors.AttractorTemplateComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.data.egress.scripting.queues.QueuePath;
import merlin.data.egress.scripting.queues.QueuePathNode;
import merlin.geom.IMerlinGeomSrc;
import merlin.util.MerlinUtil;

import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.AABoxTest;
import thunderheadeng.geometry.search.Containment;
import thunderheadeng.geometry.search.IResult;
import thunderheadeng.geometry.search.ITest;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.scene3d.geom.IDisplayableGeomSrc;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Warning;
import thunderheadeng.util.theUtil;

public class CopyPasteUtil {

    /**
     * True only for the three geometry roots that getGeomRoot can resolve; the match is on the
     * fully qualified class name, the form getRootString produces.
     */
    public static boolean isGeomRoot(String mdRootClassName) {
        return GeomComposite.class.getName().equals(mdRootClassName)
            || FloorComposite.class.getName().equals(mdRootClassName)
            || ElevatorRoot.class.getName().equals(mdRootClassName);
    }

    public static Composite<ICompElement> getGeomRoot(MerlinData md, String mdRootClassName) {
        Composite<? extends ICompElement> root;
        if (GeomComposite.class.getName().equals(mdRootClassName)) {
            root = md.sceneGeom;
        } else if (FloorComposite.class.getName().equals(mdRootClassName)) {
            root = md.floors;
        } else if (ElevatorRoot.class.getName().equals(mdRootClassName)) {
            root = md.elevators;
        } else {
            // Any other name is a caller error, so callers check isGeomRoot first, as
            // getDefaultRoot does.
            throw new IllegalArgumentException("No root for " + mdRootClassName);
        }
        // The three fields are held through a wildcard type, so the unchecked cast gives callers
        // one common Composite<ICompElement> type.
        @SuppressWarnings("unchecked")
        Composite<ICompElement> typedRoot = (Composite<ICompElement>) root;
        return typedRoot;
    }

    /**
     * Geometry roots come straight from the MerlinData fields; every other object gets its root
     * from its EntryPoint, the same lookup getRootString uses.
     */
    public static Composite<ICompElement> getDefaultRoot(MerlinData md, IDomainObject pasteObj, String mdRootClassName) {
        if (isGeomRoot(mdRootClassName)) {
            return getGeomRoot(md, mdRootClassName);
        }
        EntryPoint ep = EntryPointFactory.get(pasteObj);
        return ep.getRootComposite(md);
    }

    /**
     * Returns the class name of the path element just below md on the way to the object's root
     * composite. It returns an empty string when the root is null or its path does not start at
     * md. Example: a root path [md, X, root] yields X's class name, which isGeomRoot and the
     * handlers' isHandlerFor compare against.
     */
    public static String getRootString(MerlinData md, IDomainObject pasteObj) {
        // determine paste tree root to avoid constructing invalid hierarchies
        String mdRootClassName = "";
        EntryPoint ep = EntryPointFactory.get(pasteObj);
        Composite root = ep.getRootComposite(md);
        if (root != null) {
            Object rootPath[] = md.hierarchy.getPath(root);
            if (rootPath.length > 1 && rootPath[0] == md) {
                mdRootClassName = rootPath[1].getClass().getName();
            }
        }
        return mdRootClassName;
    }

    public static void pasteInto(MerlinData md, Composite dest, int insertIx, IDomainObject pasteObj) {
        // An index of -1 appends through AddOp; any other index inserts at that position through
        // InsertOp.
        Undo.UndoOp op = insertIx != -1
            ? new Undo.InsertOp(dest, Collections.singleton(pasteObj), insertIx)
            : new Undo.AddOp(dest, Collections.singleton(pasteObj));
        // The op is performed and its result recorded as one undo entry.
        Undo.insertEntry(md, op.perform());
    }

/*
    checks if composite can contain obj

    Must handle the following scenarios
    - single non-composite, collection of non-composite
    - single composite, collection of composite
    - non-composite and composite
    - empty collection
*/
    public static boolean compositeCanContain(Composite comp, IDomainObject obj) {
        // occ zone root cant be inserted to or from (paste the actual occ group comp or one of its children instead)
        if (OccGroupObj.class.isAssignableFrom(comp.getClass())) {
            // Returning false rules out the occ-zone root itself, so getDeepestComposite settles
            // on some other composite in the path, or on none.
            return false;
        }

        // elevator groups can only be added to elevator roots
        if (ElevatorGroup.class.isAssignableFrom(obj.getClass())
            && !ElevatorRoot.class.isAssignableFrom(comp.getClass())) {
            return false;
        }

        // elevator groups can only contain elevators
        if (ElevatorGroup.class.isAssignableFrom(comp.getClass())
            && !Elevator.class.isAssignableFrom(obj.getClass())) {
            return false;
        }

        // Attractors are decided entirely here: templates go only into AttractorTemplateComp and
        // other attractors only into AttractorComp, so the pair table below never applies to them.
        if (obj instanceof Attractor) {
            Attractor attractor = (Attractor) obj;
            if (attractor.isTemplate()) {
                return comp instanceof AttractorTemplateComp;
            } else {
                return comp instanceof AttractorComp;
            }
        }

        // parent/child exclusivity - behaviors can only contain behavior actions and
        // behavior actions can only be pasted into behaviors
        // elevator levels can only be pasted into elevators and
        // elevators can only contain elevator levels
        // etc
        Map<Class, Class> exclusiveParentChildMap = new HashMap<>();
        exclusiveParentChildMap.put(Behavior.class, IBehaviorAction.class);
        exclusiveParentChildMap.put(Elevator.class, ElevatorLevel.class);
        exclusiveParentChildMap.put(QueueObjectComp.class, QueueObject.class);
        exclusiveParentChildMap.put(QueuePath.class, QueuePathNode.class);
        // Each pair is checked in both directions: a listed parent accepts only its child type,
        // and a listed child goes only into its parent. Example: pasting an ElevatorLevel into a
        // Behavior fails the Behavior pair's first test, since ElevatorLevel is not an
        // IBehaviorAction there.
        for (Map.Entry<Class, Class> entry : exclusiveParentChildMap.entrySet()) {
            Class parentClass = entry.getKey();
            Class childClass = entry.getValue();
            if (parentClass.isAssignableFrom(comp.getClass()) && !childClass.isAssignableFrom(obj.getClass())) {
                return false;
            }
            if (childClass.isAssignableFrom(obj.getClass()) && !parentClass.isAssignableFrom(comp.getClass())) {
                return false;
            }
        }

        // Anything that no rule above excludes is allowed, including types not mentioned in any
        // rule.
        return true;
    }

    // find the deepest composite object in the path that can contain the supposed
    // paste objects (pasteObj)
    // pasteObj can be an individual object or a composite object that contains the
    // objects to paste
    private static Composite getDeepestComposite(IDomainObject pasteObj, Object path[]) {
        Composite deepest = null;
        // search entire path
        for (Object obj : path) {
            // Overwriting on each match keeps the last compatible composite in the path, so the
            // result is null when no composite in the path matches.
            if (obj instanceof Composite && compositeCanContain((Composite) obj, pasteObj)) {
                deepest = (Composite) obj;
            }
        }
        return deepest;
    }

    // check the composites vs selection, see if can find a good paste location
    // find the deepest composite from existing paste location candidates
    // only considers candidates under the default root
    public static Composite getBestPasteTarget(MerlinData md, IDomainObject pasteObj,
        Composite defaultRoot, Collection<Composite<ICompElement>> selectedComposites,
        Collection<IMerlinObj> selectedLeaves) {

        // get set of possible locations and combine them
        // set prevents multiple lookups from multiple ancestors
        Set<Object> potentialTargets = new HashSet<>();
        // The default root is always among the candidates, so the selection lists may be empty.
        potentialTargets.add(defaultRoot);
        potentialTargets.addAll(selectedComposites);
        potentialTargets.addAll(selectedLeaves);

        // get the individual paths; drop paths that arent to the specific base root
        Map<Composite, Object[]> compatTargets = new HashMap<>();
        for (Object obj : potentialTargets) {
            Object path[] = md.hierarchy.getPath(obj);
            // Only paths whose second element is defaultRoot qualify, which keeps the paste inside
            // the object's own tree; a null path is skipped.
            if (path != null && path.length > 1 && path[1] == defaultRoot) {
                Composite deepestComp = getDeepestComposite(pasteObj, path);
                // do not add duplicates
                if (deepestComp != null) {
                    // Keying by the composite collapses candidates that resolve to the same
                    // target, for example two selected leaves under one group.
                    compatTargets.put(deepestComp, md.hierarchy.getPath(deepestComp));
                }
            }
        }
        // now order by the one that is in the most directly contained to highest
        // container with paste support (ie deepest compatible composite)
        List<Composite> sortedTargets = new ArrayList<>(compatTargets.keySet());
        Collections.sort(sortedTargets, (a, b) -> {
            // longest path (deepest composite) first
            Object[] pathToA = compatTargets.get(a);
            Object[] pathToB = compatTargets.get(b);
            // Arguments are swapped to sort by descending path length; the sort is stable, so
            // equal depths stay in HashMap iteration order.
            return Integer.compare(pathToB.length, pathToA.length);
        });
        // Returns null when no candidate yielded a compatible composite.
        return compatTargets.isEmpty() ? null : sortedTargets.get(0);
    }

    /**
     * Builds a candidate name from the original name and a counter; renamePasteObj passes null on
     * the first attempt and 2, 3, and so on afterwards.
     */
    public interface INameGenerator {
        String generate(String existing, Integer i);
    }

    /**
     * Example: for Room it yields Room - Copy, then Room - Copy (2) and so on, with both format
     * strings passed through Intl.intl.
     */
    public static final INameGenerator DEFAULT_NAME_GEN = (srcName, n) -> {
        return n == null
            ? String.format(Intl.intl("%s - Copy"), srcName)
            : String.format(Intl.intl("%s - Copy (%d)"), srcName, n);
    };

    public static void renamePasteObj(Collection<INamed> siblingsToBe, IDomainObject pasteObj, INameGenerator generateName) {
        renamePasteObj(pasteObj, getInUseNames(siblingsToBe), generateName);
    }

    /**
     * Objects that are not INamed are left unchanged. Example: with Room and Room - Copy in use,
     * the name goes Room, then Room - Copy, then Room - Copy (2), which is free and kept. Only the
     * first generated candidate gets a null counter; numbering starts at 2.
     */
    public static void renamePasteObj(IDomainObject pasteObj, Set<String> inUseNames, INameGenerator generateName) {
        if (pasteObj instanceof INamed) {
            INamed nobj = (INamed) pasteObj;

            String srcName = nobj.getName();

            String dstName = srcName;
            if (inUseNames.contains(dstName)) {
                dstName = generateName.generate(srcName, null);
            }
            int n = 2;
            while (inUseNames.contains(dstName)) {
                dstName = generateName.generate(srcName, n);
                n++;
            }
            nobj.setName(dstName);
        }
    }

    /**
     * Names are collected into a set, so duplicate names among the siblings appear once.
     */
    public static Set<String> getInUseNames(Collection<INamed> siblingsToBe) {
        Set<String> inUseNames = new HashSet<>();
        for (INamed siblingToBe : siblingsToBe) {
            inUseNames.add(siblingToBe.getName());
        }
        return inUseNames;
    }

    /**
     * Only geomTransformShouldPrompt is set: it becomes true when the paste bounds hit at least
     * one existing egress component.
     */
    public static PasteHints getGeomPasteHints(MerlinData md, IDomainObject pasteObj) {
        PasteHints hints = new PasteHints();
        // test the bounds of the paste objects against the located geometry
        // note: AABoxTest expects robustValue to be large enough to capture no geom
        //       with no overlap, and small enough to test against tiny geom (i.e. TOL)
        ITest<AABox> test = (ITest) new AABoxTest(getBounds(pasteObj), 1.0E-6);
        List<IEgressComp> hitComps = new ArrayList<>();
        IResult<IDisplayableGeomSrc> result = new IResult<IDisplayableGeomSrc>() {
            @Override
            public void mark(IDisplayableGeomSrc src, Containment ctmt) {
                if (src instanceof IEgressComp) { // probably always true...
                    hitComps.add((IEgressComp) src);
                }
            }
        };
        // The locator reports hits through mark, which collects the egress components; the list is
        // only tested for emptiness.
        md.geomLocation.getLocator().find(test, result, 3);
        hints.geomTransformShouldPrompt = !hitComps.isEmpty();
        return hints;
    }

    /**
     * Union of the bounds of every IMerlinGeomSrc found in obj; when there is none, the result is
     * a newly constructed AABox with nothing added.
     */
    private static AABox getBounds(IDomainObject<MerlinData> obj) {
        Collection<IMerlinGeomSrc> elems = flattenToType(obj, IMerlinGeomSrc.class);
        AABox bounds = new AABox();
        for (IMerlinGeomSrc elem : elems) {
            bounds.add(elem.getBounds());
        }
        return bounds;
    }

    /**
     * A composite is flattened by its own flatten, and a single matching object becomes a
     * one-element list. Anything else, including null, fails the assertion when assertions are
     * enabled and otherwise yields an empty list.
     */
    public static <T> Collection<T> flattenToType(IDomainObject<MerlinData> obj, Class<T> type) {
        if (obj instanceof Composite) {
            return ((Composite) obj).flatten(type);
        } else if (obj != null && type.isAssignableFrom(obj.getClass())) {
            return Arrays.asList((T) obj);
        } else {
            assert false : "Unknown geom element: " + (obj != null ? obj.getClass() : "Null obj");
            return Collections.emptyList();
        }
    }

    public static void pasteIntoAndTransform(MerlinData md, MerlinApp app, IDomainObject pasteObj,
        PasteHints hints, Consumer<? super IDomainObject> pastedObjs,
        Composite<ICompElement> insertRoot, int insertIx, INameGenerator generateName) {

        // Flattened before insertion; this list is what the transform below searches for geometry.
        Collection<IMerlinObj> merlinObjs = flattenToType(pasteObj, IMerlinObj.class);
        // Renaming, insertion and transform run under one write lock and between Undo.begin and
        // Undo.end, so the whole paste forms one undo group; try-with-resources releases the lock
        // even if a step throws.
        try (MerlinData.WriteLock lock = md.lockWrite();) {
            Undo.begin(Intl.intl("Set Offset"));
            Undo.insertUndoEntry_restoreSelection(md);

            // generate unique names
            if (generateName != null) {
                // Names are checked against insertRoot's INamed members before insertion, so the
                // pasted object cannot take the name of one of them.
                Collection<INamed> nameSibs = insertRoot.getMembers(INamed.class);
                CopyPasteUtil.renamePasteObj(nameSibs, pasteObj, generateName);
            }

            pasteInto(md, insertRoot, insertIx, pasteObj);
            Collection<IMerlinGeomSrc> geomObjs = TransformAction.getGeom(md,
                MerlinUtil.flatten(merlinObjs, IMerlinObj.class));
            // Every geometry source gets the same hints.geomTransform.
            TransformAction.transform(app, md, theUtil.map(geomObjs, o -> new Pair<>(o, hints.geomTransform)));
            Undo.end(md);
        }
        // The pasted object is reported only after the lock is released and the undo group closed.
        pastedObjs.accept(pasteObj);
    }

    /**
     * Adds a warning only when pasteLoc is null, and returns whether the paste may go ahead.
     */
    public static boolean validInsertRoot(Class caller, IDomainObject pasteObj,
        IDomainObject pasteLoc, Consumer<? super Warning> warnings) {

        if (pasteLoc == null) {
            warnings.accept(getInsertRootWarning(caller, pasteObj));
        }
        return pasteLoc != null;
    }

    /**
     * Logs to stderr and returns a Warning that names the object as name:SimpleClassName.
     */
    public static Warning getInsertRootWarning(Class caller, IDomainObject obj) {
        String name = String.format("%s:%s",
            MerlinUtil.getName(obj), obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unable to determine valid insert location: %s%n",
            caller.getName(), obj); // no stack trace
        return new Warning(
            Intl.intl("Unable to determine valid insert location."),
            String.format(Intl.intl("%s object was not pasted."), name));
    }

    /**
     * onCopy only chooses between the not copied and not pasted wording of the detail line.
     */
    public static Warning getPasteSupportWarning(IDomainObject obj, boolean onCopy) {
        String name = String.format("%s:%s",
            MerlinUtil.getName(obj), obj.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unsupported object skipped: %s%n",
            Paste.class.getName(), obj); // no stack trace
        return new Warning(
            String.format(Intl.intl("%s is not currently supported for copy/paste."),
                obj.getClass().getSimpleName()),
            onCopy ? String.format(Intl.intl("%s was not copied."), name)
                : String.format(Intl.intl("%s was not pasted."), name));
    }

    /**
     * Used when a dependency of a pasted object is dropped; the detail names the dependent's class
     * and the removed dependency.
     */
    public static Warning getPasteDependencySupportWarning(IDirectDependent dependent,
        IDomainObject dependency) {

        String name = String.format("%s:%s",
            MerlinUtil.getName(dependency), dependency.getClass().getSimpleName());
        System.err.printf("[WARN] [%s] unresolved paste dependency %s%n",
            Paste.class.getName(), dependency); // no stack trace
        return new Warning(
            String.format(Intl.intl("%s is not currently supported for copy/paste."),
                dependency.getClass().getSimpleName()),
            String.format(Intl.intl("%1$s paste dependency: %2$s was removed."),
                dependent.getClass().getSimpleName(), name));
    }
}

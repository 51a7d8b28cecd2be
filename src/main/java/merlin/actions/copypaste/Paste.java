package merlin.actions.copypaste;

import java.awt.HeadlessException;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;

import javax.swing.Icon;
import javax.swing.JOptionPane;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.actions.AMerlinOp;
import merlin.actions.UIHook;
import merlin.actions.Undo;
import merlin.data.AMerlinObj;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INamed;
import merlin.data.MeasurementRegions;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.camera.CameraList;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.OccTargetComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.data.egress.blockages.EgressBlockageComp;
import merlin.data.egress.elevators.ElevatorRoot;
import merlin.data.egress.geom.IEgressComp;
import merlin.data.egress.scripting.queues.QueueObject;
import merlin.data.egress.scripting.queues.QueueObjectComp;
import merlin.geom.Geometry;
import merlin.geom.IMerlinGeomSrc;
import merlin.gui.guiUtil;
import merlin.io.MerlinIO;
import merlin.util.MerlinDepSnapshot;
import merlin.util.MerlinUtil;

import org.jscience.physics.units.Unit;

import thunderheadeng.dependencies.DepCallback;
import thunderheadeng.dependencies.Dependency;
import thunderheadeng.dependencies.IDirectDependent;
import thunderheadeng.geometry.AABox;
import thunderheadeng.geometry.objs.transform.TransformInfo;
import thunderheadeng.geometry.objs.transform.TransformUtil;
import thunderheadeng.gui.GridBagHelper;
import thunderheadeng.gui.IDomainObject;
import thunderheadeng.gui.WarningDlg;
import thunderheadeng.gui.guiDialog;
import thunderheadeng.gui.guiUnitDoubleField;
import thunderheadeng.units.UnitDouble;
import thunderheadeng.util.IdentityHashSet;
import thunderheadeng.util.LinkedIdentityHashMap;
import thunderheadeng.util.ResultsIdGen;
import thunderheadeng.util.Warning;
import thunderheadeng.util.WarningReport;

/**
 * Pastes the objects copied with {@link Copy} from the clipboard into the model.
 * <p>
 * The copied objects come with the objects they refer to. References to objects that are not
 * pasted are turned to the objects of this model they were copied from (the same results id and
 * name), or else, for objects other than geometry, to an object of the same kind and name. A
 * reference that can do without its object is then removed, a required one is given another
 * object of its kind; a pasted object that cannot do without a missing object is not pasted. The
 * problems are reported as warnings.
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class Paste extends AMerlinOp {
    public static final Icon ICON = UIHook.loadIcon("thunderheadeng/gui/graphics/Paste16.gif");
    public static final UIHook UI_HOOK = new UIHook(new Paste(), Intl.intl("&Paste...,V,Paste copied objects"), ICON);

    /**
     * The handlers by the model root the objects were copied from; the first that takes an object
     * pastes it.
     */
    private static final List<PasteHandler> s_handlers = List.of(
            new AttractorPasteHandler(),
            new BehaviorPasteHandler(),
            new FloorPasteHandler(),
            new OccSourceObjPasteHandler(),
            new GeomPasteHandler(),
            new DefaultPasteHandler(OccProfileComp.class, Set.of(OccProfile.class), CopyPasteUtil.DEFAULT_NAME_GEN),
            new DefaultPasteHandler(VehicleShapeComp.class, Set.of(VehicleShape.class), CopyPasteUtil.DEFAULT_NAME_GEN),
            new DefaultPasteHandler(AssistedEvacTeamComp.class, Set.of(AssistedEvacTeam.class), CopyPasteUtil.DEFAULT_NAME_GEN),
            new DefaultPasteHandler(OccGroupTypeObj.OccGroupTypeComp.class, Set.of(OccGroupTypeObj.class), CopyPasteUtil.DEFAULT_NAME_GEN),
            new DefaultPasteHandler(QueueObjectComp.class, Set.of(QueueObject.class), CopyPasteUtil.DEFAULT_NAME_GEN),
            new DefaultPasteHandler(OccTargetComp.class),
            new DefaultPasteHandler(EgressBlockageComp.class),
            new DefaultPasteHandler(MeasurementRegions.class),
            new DefaultPasteHandler(CameraList.class),
            new DefaultPasteHandler(ElevatorRoot.class));

    public Paste() {
        // The enabled state follows the clipboard's contents.
        Clipboard clipboard = getClipboard();
        if (clipboard != null) {
            clipboard.addFlavorListener(e -> updateEnabled());
        }
        updateEnabled();
    }

    private void updateEnabled() {
        setEnabled(hasContents(getClipboard()));
    }

    /**
     * The system clipboard, or null where there is none (no display).
     */
    private static Clipboard getClipboard() {
        try {
            return Toolkit.getDefaultToolkit().getSystemClipboard();
        } catch (HeadlessException | SecurityException e) {
            return null;
        }
    }

    private static boolean hasContents(Clipboard clipboard) {
        try {
            return clipboard != null && clipboard.isDataFlavorAvailable(PthCopyDataContainer.DATAFLAVOR_BINARY);
        } catch (IllegalStateException e) {
            // the clipboard is busy: nothing can be told now
            return false;
        }
    }

    // The first handler in s_handlers order that accepts the object wins. Null is returned when
    // none does.
    private static PasteHandler findHandler(IDomainObject obj, String mdRootClassName) {
        for (PasteHandler handler : s_handlers) {
            if (handler.isHandlerFor(obj, mdRootClassName)) {
                return handler;
            }
        }
        return null;
    }

    /**
     * Whether no handler pastes the object copied from the model root named mdRootClassName.
     */
    public static boolean isUnsupported(IDomainObject obj, String mdRootClassName) {
        return findHandler(obj, mdRootClassName) == null;
    }

    /**
     * Shows the problems met while copying or pasting; nothing when there are none.
     */
    public static void showWarnings(MerlinApp app, List<Warning> warnings) {
        if (warnings.isEmpty()) {
            return;
        }
        WarningReport<Warning> report = new WarningReport<>(Warning.class, Warning.getWarningInfoTypes(),
                Warning.getWarningInfoDescriptions(), 0);
        warnings.forEach(report::addWarning);
        new WarningDlg<>(app.getActiveFrame(), Intl.intl("Copy/Paste Warning"),
                Intl.intl("Some objects could not be copied or pasted as they are."), report).doModal();
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        PthCopyDataContainer data;
        try {
            data = readClipboard();
        } catch (IOException | UnsupportedFlavorException | ClassNotFoundException | RuntimeException e) {
            guiUtil.showError(app, Intl.intl("Paste Error"), Intl.intl("The clipboard contents could not be read."), e);
            return;
        }
        if (data == null) {
            return;
        }
        // The version check comes before the objects are read, so objects from a newer format are
        // never deserialized.
        if (data.version > MerlinIO.Version.curr().num) {
            JOptionPane.showMessageDialog(app.getActiveFrame(),
                    Intl.intl("The objects were copied from a newer version of the program and cannot be pasted."),
                    Intl.intl("Paste Error"), JOptionPane.ERROR_MESSAGE);
            return;
        }

        Map<IDomainObject, String> objMap;
        try {
            objMap = data.readObjects();
        } catch (IOException | ClassNotFoundException | RuntimeException e) {
            guiUtil.showError(app, Intl.intl("Paste Error"), Intl.intl("The copied objects could not be read."), e);
            return;
        }
        paste(app, md, objMap);
    }

    /**
     * The copy on the clipboard, or null when it holds none.
     */
    private static PthCopyDataContainer readClipboard() throws IOException, UnsupportedFlavorException, ClassNotFoundException {
        Clipboard clipboard = getClipboard();
        if (!hasContents(clipboard)) {
            return null;
        }
        // The clipboard may hold either the container itself or a stream of its serialized form.
        Object contents = clipboard.getData(PthCopyDataContainer.DATAFLAVOR_BINARY);
        if (contents instanceof PthCopyDataContainer) {
            return (PthCopyDataContainer) contents;
        }
        if (!(contents instanceof InputStream)) {
            return null;
        }
        try (ObjectInputStream in = new ObjectInputStream((InputStream) contents)) {
            Object obj = in.readObject();
            // Anything other than a container counts as nothing to paste, and run returns without
            // a message.
            return obj instanceof PthCopyDataContainer ? (PthCopyDataContainer) obj : null;
        }
    }

    /**
     * Pastes the objects (fresh copies, each with the class name of the model root it was copied
     * from) into the model as one undo step, and selects them.
     */
    public static void paste(MerlinApp app, MerlinData md, Map<IDomainObject, String> objMap) {
        List<Warning> warnings = new ArrayList<>();

        // only the objects some handler pastes
        Map<IDomainObject, String> roots = new LinkedIdentityHashMap<>();
        for (Map.Entry<IDomainObject, String> entry : objMap.entrySet()) {
            if (isUnsupported(entry.getKey(), entry.getValue())) {
                warnings.add(CopyPasteUtil.getPasteSupportWarning(entry.getKey(), false));
            } else {
                roots.put(entry.getKey(), entry.getValue());
            }
        }

        Resolver resolver;
        List<PasteHandler.PasteEntry> entries = new ArrayList<>();
        // Resolving and choosing locations happen under the read lock only. The offset dialog
        // below runs with no lock held.
        try (MerlinData.ReadLock lock = md.lockRead()) {
            resolver = new Resolver(md, roots.keySet());
            resolver.resolve(warnings);
            // resolve can drop whole roots, so the map is cut down to the roots that are still
            // pasted.
            roots.keySet().retainAll(resolver.roots);
            // This must come after resolve, because matching copies to the model's objects uses
            // the copies' old results ids.
            resolver.renewResultsIds();

            Collection<Composite<ICompElement>> selComposites = (Collection) md.selection.getSelected(Composite.class);
            Collection<IMerlinObj> selLeaves = md.selection.get(IMerlinObj.class, o -> !(o instanceof Composite));

            for (Map.Entry<IDomainObject, String> entry : roots.entrySet()) {
                IDomainObject pasteObj = entry.getKey();
                String rootName = entry.getValue();
                PasteHandler handler = findHandler(pasteObj, rootName);
                Composite<ICompElement> defaultRoot = CopyPasteUtil.getDefaultRoot(md, pasteObj, rootName);
                IDomainObject pasteLoc = handler.getPasteLocation(md, defaultRoot, pasteObj, selComposites, selLeaves);
                // An object with no valid place to go is skipped, and the reason is added as a
                // warning.
                if (!CopyPasteUtil.validInsertRoot(Paste.class, pasteObj, pasteLoc, warnings::add)) {
                    continue;
                }
                entries.add(new PasteHandler.PasteEntry(pasteObj, rootName, pasteLoc, handler.getPasteHints(md, pasteObj)));
            }
        }

        // Cancelling the offset dialog ends the paste before the write lock is taken.
        if (!entries.isEmpty() && !askOffset(app, entries)) {
            return;
        }

        // handlers paste their entries together, in the order of the first entry of each
        Map<PasteHandler, List<PasteHandler.PasteEntry>> byHandler = new LinkedIdentityHashMap<>();
        for (PasteHandler.PasteEntry entry : entries) {
            byHandler.computeIfAbsent(findHandler(entry.pasteObj(), entry.mdRootClassName()), h -> new ArrayList<>()).add(entry);
        }

        Predicate<IDomainObject> isPasteObj = resolver::isPastedOrLive;
        Set<IDomainObject> pastedSet = new IdentityHashSet<>();
        List<IDomainObject> pasted = new ArrayList<>();
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Paste"));
            for (Map.Entry<PasteHandler, List<PasteHandler.PasteEntry>> entry : byHandler.entrySet()) {
                entry.getKey().pasteApply(md, app, isPasteObj, obj -> {
                    // The set drops objects reported twice, and the list keeps the order in which
                    // they were reported.
                    if (pastedSet.add(obj)) {
                        pasted.add(obj);
                    }
                }, warnings::add, entry.getValue());
            }
            // only what actually went into the model is selected
            pasted.removeIf(obj -> obj.getDomain() != md);
            if (!pasted.isEmpty()) {
                // The selection-restoring undo entry goes in before the selection changes, and
                // only when something was pasted.
                Undo.insertUndoEntry_restoreSelection(md);
                md.selection.set(pasted);
            }
            Undo.end(md);
        }

        showWarnings(app, warnings);
    }

    /**
     * When some pasted geometry would land on the model's, asks the user for an offset and gives it
     * to every entry. Returns false when the user cancels.
     */
    private static boolean askOffset(MerlinApp app, List<PasteHandler.PasteEntry> entries) {
        // Only entries whose hints ask for a prompt count toward the bounds.
        AABox bounds = new AABox();
        for (PasteHandler.PasteEntry entry : entries) {
            if (entry.hints().geomTransformShouldPrompt) {
                for (IMerlinGeomSrc src : CopyPasteUtil.flattenToType((IDomainObject<MerlinData>) entry.pasteObj(), IMerlinGeomSrc.class)) {
                    bounds.add(src.getBounds());
                }
            }
        }
        // Without such geometry, no dialog is shown and the paste goes ahead unmoved.
        if (!bounds.isValid()) {
            return true;
        }

        Unit unit = app.getUnitSystem().getLength();
        guiUnitDoubleField dx = new guiUnitDoubleField(unit);
        guiUnitDoubleField dy = new guiUnitDoubleField(unit);
        guiUnitDoubleField dz = new guiUnitDoubleField(unit);
        // beside the copied objects by default
        dx.set(new UnitDouble(bounds.getWidth(), Geometry.LENGTH_UNIT).convert(unit));
        dy.set(new UnitDouble(0.0, Geometry.LENGTH_UNIT).convert(unit));
        dz.set(new UnitDouble(0.0, Geometry.LENGTH_UNIT).convert(unit));

        guiDialog dlg = new guiDialog(app.getActiveFrame(), Intl.intl("Paste Offset"), guiDialog.OK | guiDialog.CANCEL);
        GridBagHelper gb = new GridBagHelper(dlg.getDialogPane(), true);
        gb.addRow(Intl.intl("The pasted objects overlap existing geometry. Move them by:"));
        gb.addRow(Intl.intl("X:"), dx);
        gb.addRow(Intl.intl("Y:"), dy);
        gb.addRow(Intl.intl("Z:"), dz);
        gb.finalizeRows();
        if (dlg.doModal() != guiDialog.OK) {
            return false;
        }

        TransformInfo offset = TransformUtil.translate(value(dx), value(dy), value(dz)).getInfo();
        for (PasteHandler.PasteEntry entry : entries) {
            // Every entry gets the same offset, including entries that did not ask for the prompt.
            entry.hints().geomTransform = offset;
        }
        return true;
    }

    private static double value(guiUnitDoubleField fld) {
        UnitDouble val = fld.get();
        // An empty field counts as 0.
        return val == null ? 0.0 : val.getValue(Geometry.LENGTH_UNIT);
    }

    /**
     * Turns the references of the pasted objects to objects that are not pasted into references to
     * this model's objects.
     */
    private static final class Resolver {
        private final MerlinData d_md;

        /** The pasted objects that are still pasted. */
        final Set<IDomainObject> roots = new IdentityHashSet<>();

        /** Every object of the pasted trees, with its parent there (null for a root). */
        private final Map<Object, Object> d_parents = new IdentityHashMap<>();

        /** The model's objects, and the same by class and results id, and by class and name. */
        private final Set<Object> d_live = new IdentityHashSet<>();
        /**
         * The keys are lists of class and id, so they compare by content. putIfAbsent keeps the
         * first object met in the breadth-first walk.
         */
        private final Map<List<Object>, IMerlinObj> d_liveById = new LinkedHashMap<>();
        /**
         * Every object is kept under its name, so that find can tell when a name is shared.
         */
        private final Map<List<Object>, List<Object>> d_liveByName = new LinkedHashMap<>();

        Resolver(MerlinData md, Collection<IDomainObject> pasteRoots) {
            d_md = md;
            roots.addAll(pasteRoots);
            for (IDomainObject root : pasteRoots) {
                walk(root, null);
            }

            // This walks the model breadth-first. Null entries are skipped, and the set skips
            // objects already seen.
            Deque<Object> open = new ArrayDeque<>(md.getChildren());
            // placeholders offered as choices without being members of their groups
            open.add(md.behaviors.NO_CHANGE);
            open.add(md.profiles.NO_CHANGE);
            open.add(md.occGroupTypes.NO_GROUP_TYPE);
            while (!open.isEmpty()) {
                Object obj = open.removeFirst();
                if (obj == null || !d_live.add(obj)) {
                    continue;
                }
                if (obj instanceof IMerlinObj) {
                    IMerlinObj mobj = (IMerlinObj) obj;
                    // An id of -1 means the object has no results id, so it cannot be found by id.
                    if (mobj.getResultsId() != -1) {
                        d_liveById.putIfAbsent(List.of(obj.getClass(), mobj.getResultsId()), mobj);
                    }
                    open.addAll(mobj.getChildren());
                }
                if (obj instanceof INamed && ((INamed) obj).getName() != null) {
                    d_liveByName.computeIfAbsent(List.of(obj.getClass(), ((INamed) obj).getName()), k -> new ArrayList<>()).add(obj);
                }
            }
        }

        private void walk(Object obj, Object parent) {
            Deque<Object[]> open = new ArrayDeque<>();
            open.add(new Object[] { obj, parent });
            while (!open.isEmpty()) {
                Object[] next = open.removeFirst();
                // An object reachable from two pasted trees keeps the parent it was first reached
                // from.
                if (d_parents.containsKey(next[0])) {
                    continue;
                }
                d_parents.put(next[0], next[1]);
                if (next[0] instanceof IMerlinObj) {
                    for (IMerlinObj child : ((IMerlinObj) next[0]).getChildren()) {
                        open.add(new Object[] { child, next[0] });
                    }
                }
            }
        }

        boolean isPastedOrLive(Object obj) {
            return d_parents.containsKey(obj) || d_live.contains(obj);
        }

        /**
         * The model's object the copy was made from, or for objects other than geometry the one
         * object of the same kind and name; null when there is none.
         */
        private Object find(Object target) {
            if (d_live.contains(target)) {
                return target;
            }
            String name = target instanceof INamed ? ((INamed) target).getName() : null;
            if (target instanceof IMerlinObj && ((IMerlinObj) target).getResultsId() != -1) {
                IMerlinObj live = d_liveById.get(List.of(target.getClass(), ((IMerlinObj) target).getResultsId()));
                // A results id match counts only when the names also agree, where two missing
                // names count as agreeing.
                if (live != null && Objects.equals(name, live instanceof INamed ? ((INamed) live).getName() : null)) {
                    return live;
                }
            }
            // Geometry is never matched by name. A name matches only when exactly one object of
            // that class has it, and a shared name gives null.
            if (name != null && !(target instanceof IEgressComp)) {
                List<Object> named = d_liveByName.get(List.of(target.getClass(), name));
                if (named != null && named.size() == 1) {
                    return named.get(0);
                }
            }
            return null;
        }

        /**
         * The first of the model's objects of the target's kind that may replace it.
         */
        private Object findSubstitute(Dependency dep, Object target) {
            DepCallback callback = dep.callback;
            Predicate<Object> filter = callback.getReplFilter() == null ? null
                    : (Predicate<Object>) callback.getReplFilter().getReplacementFilter(d_md, dep.source);
            if (filter == null) {
                return null;
            }
            for (Object live : d_live) {
                // Only objects of exactly the same class are taken, not subclasses.
                if (live.getClass() == target.getClass() && filter.test(live)) {
                    return live;
                }
            }
            return null;
        }

        void resolve(List<Warning> warnings) {
            // This is a live view of d_parents, so objects dropped earlier in the loop no longer
            // count as pasted.
            Set<Object> pasted = d_parents.keySet();
            MerlinDepSnapshot deps = new MerlinDepSnapshot(d_md, MerlinDepSnapshot.ALL_SCENARIOS,
                    (Predicate<Object>) o -> !pasted.contains(o));
            deps.takeSnapshot(new ArrayList<>(roots));

            for (Object target : deps.getAllDirectDependedOn()) {
                if (d_live.contains(target)) {
                    continue;
                }
                // The match is looked up once per target and used for all of its dependents.
                Object repl = find(target);
                for (Dependency dep : (Set<Dependency>) (Set) deps.getDependents(target)) {
                    // references found in fields, with no way to change them, are left as read
                    if (dep.callback == null || !pasted.contains(dep.source)) {
                        continue;
                    }
                    // A match whose reference cannot be replaced is left pointing at the copy,
                    // with no warning.
                    if (repl != null) {
                        if (dep.supportsReplacement()) {
                            dep.replaceDependency(d_md, target, repl);
                        }
                        continue;
                    }
                    // The order of choices is: the matching object, then removing the reference,
                    // then a substitute, and last dropping the dependent's object.
                    if (dep.supportsNullReplacement()) {
                        dep.replaceDependency(d_md, target, null);
                        warnings.add(dep.source instanceof IDirectDependent && target instanceof IDomainObject
                                ? CopyPasteUtil.getPasteDependencySupportWarning((IDirectDependent) dep.source, (IDomainObject) target)
                                : new Warning(String.format(Intl.intl("%s is not in the model."), MerlinUtil.getName(target)),
                                        String.format(Intl.intl("%1$s paste dependency: %2$s was removed."),
                                                MerlinUtil.getName(dep.source), MerlinUtil.getName(target))));
                        continue;
                    }
                    // Geometry is never given a substitute.
                    Object subst = dep.supportsReplacement() && !(target instanceof IEgressComp)
                            ? findSubstitute(dep, target) : null;
                    if (subst != null) {
                        dep.replaceDependency(d_md, target, subst);
                        warnings.add(new Warning(
                                String.format(Intl.intl("%s is not in the model."), MerlinUtil.getName(target)),
                                String.format(Intl.intl("%1$s refers to %2$s instead."), MerlinUtil.getName(dep.source),
                                        MerlinUtil.getName(subst))));
                        continue;
                    }
                    drop(dep.source, target, warnings);
                }
            }
        }

        /**
         * Leaves out the pasted object that holds the dependent (removed from its pasted group, or
         * not pasted at all).
         */
        private void drop(Object dependent, Object target, List<Warning> warnings) {
            Object obj = dependent;
            // This climbs to the nearest ancestor that can be left out, either a root or an
            // element of a pasted Composite. A dependent that is no longer pasted leaves nothing
            // to do.
            while (d_parents.containsKey(obj)) {
                Object parent = d_parents.get(obj);
                if (parent == null || (parent instanceof Composite && obj instanceof ICompElement)) {
                    if (parent == null) {
                        roots.remove(obj);
                    } else {
                        ((Composite) parent).remove((ICompElement) obj);
                    }
                    forget(obj);
                    warnings.add(new Warning(
                            String.format(Intl.intl("%s is not in the model."), MerlinUtil.getName(target)),
                            String.format(Intl.intl("%s was not pasted."), MerlinUtil.getName(obj))));
                    return;
                }
                obj = parent;
            }
        }

        /**
         * Forgets the object and what lies below it in the pasted trees.
         */
        private void forget(Object obj) {
            Deque<Object> open = new ArrayDeque<>();
            open.add(obj);
            while (!open.isEmpty()) {
                Object next = open.removeFirst();
                // Objects already forgotten, or never pasted, are skipped along with everything
                // below them.
                if (!d_parents.containsKey(next)) {
                    continue;
                }
                d_parents.remove(next);
                if (next instanceof IMerlinObj) {
                    open.addAll(((IMerlinObj) next).getChildren());
                }
            }
        }

        /**
         * Gives the pasted objects results ids of their own; they kept the copied objects' ids so
         * those could be found.
         */
        void renewResultsIds() {
            // Only objects still pasted get new ids, since dropped ones are no longer in
            // d_parents.
            for (Object obj : d_parents.keySet()) {
                if (obj instanceof AMerlinObj) {
                    ((AMerlinObj) obj).generateResultsIds(ResultsIdGen.INSTANCE);
                }
            }
        }
    }
}

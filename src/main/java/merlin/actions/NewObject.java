/*
 * Asks the user for a name, and optionally a base object to copy, then inserts a new composite
 * element into MerlinData as one undo step, optionally opening an edit dialog for it afterwards.
 * Each instance is set up with strategy functions: where the root composite lives, which name
 * generator suggests names, how to build the new-object and edit dialogs, and how to make a fresh
 * object or copy an existing one. run calls add, which prompts under a read lock, creates the
 * object under a separate write lock, and opens the edit dialog only after both locks are
 * released. The static fields hold ready-made instances for profiles, vehicle shapes, assisted
 * evacuation teams and movement group templates, each wrapped in a UIHook with its menu label.
 */
package merlin.actions;

import java.awt.Color;
import java.awt.Component;
import java.awt.Window;
import java.util.Collection;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Predicate;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.vecmath.Point3f;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.AssistedEvacTeamComp;
import merlin.data.Composite;
import merlin.data.ICompElement;
import merlin.data.IMerlinObj;
import merlin.data.INameGenerator;
import merlin.data.MerlinData;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.OccProfileComp;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.egress.agents.VehicleShapeComp;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.INewDlg;
import merlin.gui.NewDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.VehicleShapesDlg;
import merlin.util.MerlinUtil;

import thunderheadeng.util.CachedValue;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;
import thunderheadeng.util.Pair;
import thunderheadeng.util.Predicates;
import thunderheadeng.util.QuintFunction;
import thunderheadeng.util.TriConsumer;
import thunderheadeng.util.Tuple3;

/**
 * Merlin operation to add a new composite data object.
 */
public class NewObject<T extends ICompElement, TNewDlg extends INewDlg<T>>
    extends AMerlinOp implements IEventObserver
{
    /**
     * Profiles created from scratch get a random colour through newProfile; a profile made from a
     * chosen base is a clone of that base. Because requireSelection is true, this operation
     * follows the selection to set its enabled state.
     */
    public static final NewObject<OccProfile, NewDlg<OccProfile>> NEW_PROFILE_OP =
        new NewObject<>(
            OccProfile.class,
            md -> md.profiles,
            md -> md.profNameGen,
            NewDlg::new,
            (mgr, obj) -> {
                // The edit step receives the composite manager and the new profile, and runs the
                // profiles dialog modally on the main frame.
                ProfilesDlg dlg = new ProfilesDlg(
                    MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                dlg.doModal();
            },
            Intl.intl("New Profile"), OccProfile.PROP_NAME, OccProfileComp.class,
            md -> newProfile(md), (md, base) -> base.clone(), true);
    public static final UIHook UI_HOOK_PROFILE =
        new UIHook(NEW_PROFILE_OP, Intl.intl("Add a Profile..."));

    /**
     * Builds a blank profile with a random occupant colour, stored as a Point3f of the colour's
     * float components (each in 0..1), so that new profiles can be told apart.
     */
    public static OccProfile newProfile(MerlinData md) {
        OccProfile prof = new OccProfile();
        Color c = MerlinUtil.newRandomOccColor();
        float[] cc = new float[3];
        c.getColorComponents(cc);
        prof.setProperty(OccProfile.PROP_COLOR, new Point3f(cc));
        return prof;
    }

    /**
     * This vehicle-shape operation is held only inside its UIHook, so nothing else refers to it
     * directly.
     */
    public static final UIHook UI_HOOK_VEHICLE_SHAPE =
        new UIHook(
            new NewObject<VehicleShape, NewDlg<VehicleShape>>(
                VehicleShape.class,
                md -> md.vehicleShapes,
                md -> md.vehicleShapeNameGen,
                NewDlg::new,
                (mgr, obj) -> {
                    VehicleShapesDlg dlg = new VehicleShapesDlg(
                        MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getData(),
                        MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                    dlg.doModal();
                },
                Intl.intl("New Vehicle Shape"), VehicleShape.PROP_NAME, VehicleShapeComp.class,
                md -> new VehicleShape(), (md, base) -> base.clone(),
                true), Intl.intl("Add a Vehicle Shape..."));

    public static final UIHook UI_HOOK_ASSISTED_EVAC_TEAM =
        new UIHook(
            new NewObject<AssistedEvacTeam, NewDlg<AssistedEvacTeam>>(
                AssistedEvacTeam.class,
                md -> md.assistedEvacTeams,
                md -> md.assistedEvacTeamNameGen,
                NewDlg::new,
                (mgr, obj) -> {
                    AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(
                        MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                    dlg.doModal();
                },
                Intl.intl("New Assisted Evacuation Team"),
                AssistedEvacTeam.PROP_NAME, AssistedEvacTeamComp.class,
                md -> new AssistedEvacTeam(), (md, base) -> base.clone(),
                true),
            Intl.intl("Add an Assisted Evacuation Team..."));

    public static final UIHook UI_HOOK_OCCGROUP_TYPE =
        new UIHook(
            new NewObject<OccGroupTypeObj, NewDlg<OccGroupTypeObj>>(
                OccGroupTypeObj.class,
                md -> md.occGroupTypes,
                md -> md.occGroupTypeNameGen,
                NewDlg::new,
                (mgr, obj) -> {
                    OccGroupTypesDlg dlg = new OccGroupTypesDlg(
                        MerlinApp.getApp().getMainFrame(), MerlinApp.getApp().getUnitSystem());
                    dlg.init(MerlinApp.getApp().getData(), mgr, obj);
                    dlg.doModal();
                },
                Intl.intl("New Movement Group Template"),
                OccGroupTypeObj.PROP_NAME,
                OccGroupTypeObj.OccGroupTypeComp.class,
                md -> new OccGroupTypeObj(), (md, base) -> base.clone(),
                true),
            Intl.intl("Add a Movement Group Template..."));

    /**
     * NO_UNDO makes newObj run with undoSupported false, which inserts an undo break-chain entry
     * before the object is created.
     */
    public enum Option {
        NO_UNDO,
    }

    private final String                                                         d_newMsg;
    private final EnumSet<Option>                                                d_options;
    private final Object                                                         d_propName;
    private final Class<T>                                                       d_clazz;
    private final Class<? extends Composite<? super T>>                          d_compClass;
    private final Function<MerlinData, Composite<? super T>>                     d_getRoot;
    private final Function<MerlinData, INameGenerator>                           d_getNameGenerator;
    /**
     * Extra check on a typed name, applied after the non-empty test in the prompt loop; the short
     * constructor accepts every name.
     */
    private final Predicate<String>                                              d_nameFormat;
    private final BiConsumer<EditObjects.CompositeManager<T>, T>                 d_createEditDlg;
    /**
     * Builds the new-object dialog from the owner window, the data, the title message, the
     * suggested name and the element class.
     */
    private final QuintFunction<Window, MerlinData, String, String, Class<T>, TNewDlg> d_createNewDlg;
    private final Function<MerlinData, T>                                        d_getNewObject;
    private final BiFunction<MerlinData, T, T>                                   d_fromExistingObject;
    /**
     * Runs after the object has been inserted, with the dialog that created it, so that choices
     * made in the dialog can be applied.
     */
    private final TriConsumer<MerlinData, T, TNewDlg>                            d_postCreate;
    private final boolean                                                        d_requireSelection;

    /**
     * Convenience constructor that accepts any name format, does nothing after creation and sets
     * no options, so creation is undoable.
     */
    public NewObject(
        Class<T> clazz,
        Function<MerlinData, Composite<? super T>> getRoot,
        Function<MerlinData, INameGenerator> getNameGenerator,
        QuintFunction<Window, MerlinData, String, String, Class<T>, TNewDlg> createNewDlg,
        BiConsumer<EditObjects.CompositeManager<T>, T> createEditDlg,
        String newMsg,
        Object propName,
        Class<? extends Composite<? super T>> compClass,
        Function<MerlinData, T> getNewObject,
        BiFunction<MerlinData, T, T> fromExistingObject,
        boolean requireSelection)
    {
        this(
            clazz, getRoot, getNameGenerator, Predicates.alwaysTrue(),
            createNewDlg, createEditDlg, newMsg, propName, compClass,
            getNewObject, fromExistingObject, (md, obj, dlg) -> {}, requireSelection,
            EnumSet.noneOf(Option.class));
    }

    public NewObject(
        Class<T> clazz,
        Function<MerlinData, Composite<? super T>> getRoot,
        Function<MerlinData, INameGenerator> getNameGenerator,
        Predicate<String> getNameFormat,
        QuintFunction<Window, MerlinData, String, String, Class<T>, TNewDlg> createNewDlg,
        BiConsumer<EditObjects.CompositeManager<T>, T> createEditDlg,
        String newMsg,
        Object propName,
        Class<? extends Composite<? super T>> compClass,
        Function<MerlinData, T> getNewObject,
        BiFunction<MerlinData, T, T> fromExistingObject,
        TriConsumer<MerlinData, T, TNewDlg> postCreate,
        boolean requireSelection,
        EnumSet<Option> options)
    {
        d_clazz = clazz;
        d_getRoot = getRoot;
        d_getNameGenerator = getNameGenerator;
        d_nameFormat = getNameFormat;
        d_createNewDlg = createNewDlg;
        d_createEditDlg = createEditDlg;
        d_newMsg = newMsg;
        d_propName = propName;
        d_compClass = compClass;
        d_getNewObject = getNewObject;
        d_fromExistingObject = fromExistingObject;
        d_postCreate = postCreate;
        d_requireSelection = requireSelection;
        d_options = options;
        // Only operations that need a selection listen for selection changes; calling update(null)
        // here sets the enabled state before the first selection event arrives.
        if (d_requireSelection) {
            SelectionObserver.add(this, IMerlinObj.class);
            update(null);
        }
    }

    @Override
    public void update(Events events) {
        // Enabled only when md.selection.isSingleExclusive holds for the configured composite
        // class.
        MerlinData md = MerlinApp.getApp().getData();
        setEnabled(md.selection.isSingleExclusive(d_compClass));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        add(app, md, true);
    }

    /**
     * Creates one object in three phases: prompt (read lock), create (write lock), then, if
     * editAfter is true, open the edit dialog with no lock held. Cancelling the prompt ends the
     * call with nothing changed.
     */
    public void add(MerlinApp app, MerlinData md, boolean editAfter) {
        Tuple3<String, T, TNewDlg> newObjInfo;
        // The read lock covers the prompt because the in-use names are read from the data tree
        // while the dialog is open.
        try (MerlinData.ReadLock lock = md.lockRead()) {
            newObjInfo = promptForNewObject(
                app.getActiveFrame(), md,
                d_getNameGenerator.apply(md).getCurrentName(),
                d_getRoot.apply(md), d_clazz, d_nameFormat, d_newMsg,
                d_propName, d_createNewDlg);
            // A null result means the user cancelled; returning here still closes the read lock
            // through try-with-resources.
            if (newObjInfo == null) {
                return;
            }
        }

        T newObj;
        // The write lock is taken only after the prompt closes, so the tree stays writable by
        // others during user input.
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            // With editAfter and requireSelection both true, the first selected Composite becomes
            // the parent; otherwise the configured root is used. So add(..., false) always adds
            // under the root.
            Composite<? super T> parent = editAfter && d_requireSelection
                ? md.selection.getSelected(Composite.class).iterator().next()
                : d_getRoot.apply(md);
            assert parent != null;

            // v2 is the base object chosen in the dialog (null means build a fresh one), v1 is the
            // accepted name and v3 is the dialog itself.
            newObj = newObj(
                md, newObjInfo.v2, newObjInfo.v1, newObjInfo.v3, d_clazz, d_newMsg, parent,
                d_getNameGenerator, d_getNewObject, d_fromExistingObject,
                d_postCreate, !d_options.contains(Option.NO_UNDO));
        }

        // Editing runs after the write lock is released, because the edit dialogs are modal and
        // take further user input.
        if (editAfter) {
            EditObjects.editObject(
                app, md, newObj, d_propName, d_getRoot.apply(md),
                d_createEditDlg, d_clazz);
        }
    }

    /**
     * Public overload for callers with no dialog; it passes a null dialog and a post-create step
     * that does nothing.
     */
    public static <T extends ICompElement> T newObj(
        MerlinData md, T objBase, String name, Class<T> clazz, String newMsg,
        Composite<? super T> parent, Function<MerlinData, INameGenerator> getNameGenerator,
        Function<MerlinData, T> getNewObject,
        BiFunction<MerlinData, T, T> fromExisting,
        boolean undoSupported)
    {
        return newObj(
            md, objBase, name, null, clazz, newMsg, parent, getNameGenerator,
            getNewObject, fromExisting, (md2, obj, dlg) -> {}, undoSupported);
    }

    private static <T extends ICompElement, TNewDlg extends INewDlg<T>> T newObj(
        MerlinData md, T objBase, String name, TNewDlg dlg, Class<T> clazz, String newMsg,
        Composite<? super T> parent, Function<MerlinData, INameGenerator> getNameGenerator,
        Function<MerlinData, T> getNewObject,
        BiFunction<MerlinData, T, T> fromExisting,
        TriConsumer<MerlinData, T, TNewDlg> postCreate,
        boolean undoSupported)
    {
        T objNew = null;
        // Begin and end are paired through finally, so the undo group is closed even when creation
        // throws.
        Undo.begin(Intl.intl(newMsg));
        try {
            // When undo is not wanted, a break-chain entry is inserted at the start of the group.
            if (!undoSupported) {
                Undo.insertEntry_breakChain(md);
            }

            // A base object from the dialog is copied through fromExisting; otherwise getNewObject
            // builds a default one.
            objNew = objBase != null
                ? fromExisting.apply(md, objBase)
                : getNewObject.apply(md);

            objNew.setName(name);
            INameGenerator nameGenerator = getNameGenerator.apply(md);
            // The generator advances only when its own suggestion was accepted. If the user typed
            // a different name, the same suggestion is offered next time.
            if (name.equals(nameGenerator.getCurrentName())) {
                nameGenerator.nextName();
            }
            // Inserting at index getMembers().size() appends the object after the parent's
            // existing members.
            AddObject.add(md, parent, parent.getMembers().size(), objNew);
            postCreate.accept(md, objNew, dlg);
        }
        catch (Throwable e) {
            // in a correct implementation, we should never be here
            assert false;
            // Returns whatever was created before the failure, which is null if the exception came
            // before construction.
            return objNew;
        }
        finally {
            Undo.end(md);
        }
        return objNew;
    }

    /**
     * Overload that uses the typed text unchanged as the name.
     */
    public static <T extends ICompElement> String promptForName(
        Component owner, MerlinData md, String initName,
        Composite<? extends ICompElement> group,
        Class<T> clazz, Predicate<String> nameFormat, String newMsg,
        Object propName)
    {
        return promptForName(owner, md, initName, group, clazz, nameFormat, newMsg, propName, n -> n);
    }

    public static <T extends ICompElement> String promptForName(
        Component owner, MerlinData md, String initName,
        Composite<? extends ICompElement> group,
        Class<T> clazz, Predicate<String> nameFormat, String newMsg,
        Object propName, Function<String, String> formatName)
    {
        // A plain text input box; cancelling gives null, which ends the prompt loop. No base
        // object is ever offered, so the pair's second value is null.
        Function<String, Pair<String, IMerlinObj>> getName = name -> {
            String result = JOptionPane.showInputDialog(owner, Intl.intl("Name"), name);
            return result == null ? null : new Pair<>(formatName.apply(result), null);
        };


        // The in-use names are gathered inside the supplier, so they reflect the data at the
        // moment the prompt runs.
        Pair<String, ?> result = md.ui(
            () -> promptForName(
                owner, initName, getInUseNames(md, group, clazz, propName),
                nameFormat, getName));

        return result != null ? result.v1 : null;
    }

    /**
     * Returns (name, base object, dialog), or null if the user cancelled. The dialog is returned
     * so that a post-create step can read its other settings.
     */
    public static <T extends ICompElement, TNewDlg extends INewDlg<T>> Tuple3<String, T, TNewDlg>
    promptForNewObject(
        Component owner, MerlinData md, String initName,
        Composite<? extends ICompElement> group, Class<T> clazz,
        Predicate<String> nameFormat, String newMsg, Object propName,
        QuintFunction<Window, MerlinData, String, String, Class<T>, TNewDlg> createNewDlg)
    {
        // Caches the dialog so that it is built on the first attempt and the same instance is
        // shown again after a rejected name.
        CachedValue<TNewDlg> cdlg = new CachedValue<>();
        Function<String, Pair<String, T>> getName = name -> {
            INewDlg<T> dlg = cdlg.get(() -> {
                // The dialog needs a Window owner; a component that is not itself a window is
                // resolved to its enclosing window.
                Window wowner = owner instanceof Window
                    ? (Window) owner : SwingUtilities.getWindowAncestor(owner);
                return createNewDlg.apply(wowner, MerlinApp.getApp().getData(), newMsg, name, clazz);
            });
            // A doModal result of 1 means the user accepted; any other value is treated as a
            // cancel.
            if (dlg.doModal() != 1) {
                return null;
            }
            return new Pair<>(dlg.getName(), dlg.getBaseObject());
        };
        return md.ui(
            () -> {
                Pair<String, T> val = promptForName(
                    owner, initName, getInUseNames(md, group, clazz, propName),
                    nameFormat, getName);
                return val == null
                    ? null
                    : new Tuple3<>(val.v1, val.v2, cdlg.get(() -> null));
            });
    }

    /**
     * Repeats the prompt until the name is non-empty, passes nameFormat, and is either unused or
     * equal to initName. It returns null as soon as getName reports a cancel.
     */
    private static <T extends IMerlinObj> Pair<String, T> promptForName(
        Component owner, String initName, Collection<String> inUse,
        Predicate<String> nameFormat, Function<String, Pair<String, T>> getName)
    {
        String newName = null;
        T baseObject = null;
        boolean valid = false, same = false, contained = true;
        do {
            // The first prompt shows initName; each retry shows the name that was just rejected,
            // so the user can correct it.
            Pair<String, T> result = getName.apply(newName != null ? newName : initName);
            if (result == null) {
                return null;
            }
            newName = result.v1;
            baseObject = result.v2;
            valid = newName.length() > 0 && nameFormat.test(newName);
            // Keeping the initial name is allowed even when it is in use. For example, if "A" is
            // used and initName is "A", entering "A" is accepted, while entering another used name
            // such as "B" is rejected.
            same = initName.equals(newName);
            contained = inUse.contains(newName);

            if (!valid) {
                String msg = Intl.intl("Provided name is not valid.");
                JOptionPane.showMessageDialog(
                    owner, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
            }
            else if (!same && contained) {
                String msg = String.format(Intl.intl("The name \"%s\" is already in use."), newName);
                JOptionPane.showMessageDialog(
                    owner, msg, Intl.intl("Invalid Entry"), JOptionPane.ERROR_MESSAGE);
            }
        }
        while (!valid || (!same && contained));
        return new Pair<>(newName, baseObject);
    }

    /**
     * Collects the name property of every element of objType in the flattened group. The
     * LinkedHashSet keeps flatten order and merges duplicates, and the cast assumes the property
     * holds a String.
     */
    public static Set<String> getInUseNames(
        MerlinData md, Composite<? extends ICompElement> group,
        Class<? extends ICompElement> objType, Object nameProp)
    {
        Set<String> inUse = new LinkedHashSet<>();
        for (ICompElement ce : group.flatten(objType)) {
            inUse.add((String) ce.getProperty(nameProp));
        }
        return inUse;
    }
}

package merlin.actions;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.Action;

import merlin.MerlinApp;
import merlin.actions.copypaste.Copy;
import merlin.actions.copypaste.Paste;
import merlin.actions.importgeom.Import;

import thunderheadeng.io.KeyboardAcceleratorIO;

/**
 * The registry of the editor's actions whose keys the user can bind: the public static
 * {@link UIHook}s of the action classes, each known by "ClassName.FIELD" (which stays the same
 * across versions and languages).
 */
public class MerlinActionMap {
    private static final Logger LOGGER = Logger.getLogger(MerlinActionMap.class.getName());

    /** the name of the file of key bindings, in the application's data folder */
    public static final String ACCELERATORS_FILE = "keyboard_accelerators.properties";

    /** the classes whose hooks are registered */
    private static final List<Class<?>> ACTION_CLASSES = List.of(
        New.class, Open.class, Save.class, SaveAs.class, Exit.class, Import.class, Screenshot.class,
        EditPreferences.class, Undo.class, Copy.class, Paste.class, Delete.class, FindAction.class,
        Hide.class, Show.class, FilterVisible.class, ShowAll.class, ShowAllFloors.class,
        ClearSelection.class, SelectSubitems.class, SelectNonGroupDescendants.class,
        SelectConnectedObjs.class, SelectConnectedComps.class, SelectByColor.class, SelectByMaterial.class,
        RenameAction.class, NewFloor.class, SetActiveFloor.class, NewGroup.class, NewViewFromCamera.class,
        ShowView.class, CaptureCamera.class, AddOccupants.class, EditProps.class, EditSimParams.class,
        RunInferno.class, Behemoth.class, SetZAction.class, AddBGImage.class, ManageMaterials.class,
        TimeHistoryPlots.class, AboutAction.class);

    /**
     * Built once, on first use, under the class lock; later calls return the same map.
     */
    private static Map<String, UIHook> s_actions;

    /** @return the registered hooks by their ids, in a fixed order */
    public static synchronized Map<String, UIHook> getActions() {
        if (s_actions == null) {
            // Insertion order keeps the ids in the order of ACTION_CLASSES.
            s_actions = new LinkedHashMap<>();
            for (Class<?> clazz : ACTION_CLASSES)
                addHooks(clazz);
        }
        return s_actions;
    }

    private static void addHooks(Class<?> clazz) {
        // getFields returns public fields, inherited ones included; the declaring-class test gives
        // each hook a single id under its own class.
        for (Field field : clazz.getFields()) {
            int mods = field.getModifiers();
            if (!Modifier.isStatic(mods) || !UIHook.class.isAssignableFrom(field.getType())
                || field.getDeclaringClass() != clazz)
                continue;
            try {
                // Reading the field can initialize its class first; a failing initializer only
                // skips this hook, with a warning.
                UIHook hook = (UIHook) field.get(null);
                // A null hook gets no id.
                if (hook != null)
                    s_actions.put(clazz.getSimpleName() + "." + field.getName(), hook);
            } catch (IllegalAccessException | RuntimeException | ExceptionInInitializerError e) {
                LOGGER.log(Level.WARNING, "Cannot register the action " + clazz.getSimpleName() + "." + field.getName(), e);
            }
        }
    }

    /** What {@link KeyboardAcceleratorIO} reads and writes the editor's key bindings with. */
    public static class MerlinKeyboardAcceleratorIOHelper implements KeyboardAcceleratorIO.IHelper {
        private final MerlinApp d_app;

        public MerlinKeyboardAcceleratorIOHelper(MerlinApp app) {
            d_app = app;
        }

        @Override
        public File getAcceleratorsFile() {
            // The bindings file sits in the application's data folder, named by ACCELERATORS_FILE.
            return new File(d_app.getAppDataDir(), ACCELERATORS_FILE);
        }

        @Override
        public Map<String, ? extends Action> getActions() {
            return MerlinActionMap.getActions();
        }
    }
}

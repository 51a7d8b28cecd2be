package merlin.actions;

import java.util.Optional;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.AssistedEvacTeam;
import merlin.data.ICompElement;
import merlin.data.JsonObj;
import merlin.data.MerlinData;
import merlin.data.NamedMerlinObj;
import merlin.data.OccGroupTypeObj;
import merlin.data.egress.agents.OccProfile;
import merlin.data.egress.agents.VehicleShape;
import merlin.data.material.Material;
import merlin.data.scenario.Scenario;
import merlin.gui.AssistedEvacTeamsDlg;
import merlin.gui.JsonDlg;
import merlin.gui.OccGroupTypesDlg;
import merlin.gui.ProfilesDlg;
import merlin.gui.ScenariosDlg;
import merlin.gui.VehicleShapesDlg;

import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Opens the editor of the selected object, for the kinds of objects edited in a dialog of their
 * own: profiles, vehicle shapes, assisted evacuation teams, movement group templates, scenarios,
 * materials and JSON objects.
 */
public class EditProps extends AMerlinOp implements IEventObserver {
    /**
     * the kinds of objects this opens an editor for (declared before UI_HOOK: the hook's operation
     * reads it while the class initializes)
     */
    private static final Class<?>[] EDITABLE = { OccProfile.class, VehicleShape.class, AssistedEvacTeam.class,
        OccGroupTypeObj.class, Scenario.class, Material.class, JsonObj.class };

    public static final UIHook UI_HOOK = new UIHook(new EditProps(), Intl.intl("Edit Properties...,-,Edit the selected object"));

    public EditProps() {
        SelectionObserver.add(this, ICompElement.class);
        update(null);
    }

    private static Object getObj(MerlinData md) {
        // Only a single selection can be edited; none or several disable the action.
        if (md.selection.getSelectionCount() != 1)
            return null;
        // Asking for Object returns the selected item whatever its kind; the loop below decides
        // whether it is editable.
        Object obj = md.selection.getSelected(Object.class).iterator().next();
        for (Class<?> type : EDITABLE) {
            if (type.isInstance(obj))
                return obj;
        }
        return null;
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        // Uses the same test as run, so the action is enabled exactly when run finds an object to
        // edit.
        setEnabled(md != null && getObj(md) != null);
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        // Read again at run time; if nothing editable is selected, no branch matches and nothing
        // opens.
        Object obj = getObj(md);
        if (obj instanceof OccProfile prof) {
            EditObjects.editObject(app, md, prof, OccProfile.PROP_NAME, md.profiles, (mgr, o) -> {
                ProfilesDlg dlg = new ProfilesDlg(app.getMainFrame(), app.getUnitSystem());
                dlg.init(md, mgr, o);
                dlg.doModal();
            }, OccProfile.class);
        } else if (obj instanceof VehicleShape shape) {
            editVehicleShapes(app, md, Optional.of(shape));
        } else if (obj instanceof AssistedEvacTeam team) {
            EditObjects.editObject(app, md, team, AssistedEvacTeam.PROP_NAME, md.assistedEvacTeams, (mgr, o) -> {
                AssistedEvacTeamsDlg dlg = new AssistedEvacTeamsDlg(app.getMainFrame(), app.getUnitSystem());
                dlg.init(md, mgr, o);
                dlg.doModal();
            }, AssistedEvacTeam.class);
        } else if (obj instanceof OccGroupTypeObj type) {
            EditObjects.editObject(app, md, type, OccGroupTypeObj.PROP_NAME, md.occGroupTypes, (mgr, o) -> {
                OccGroupTypesDlg dlg = new OccGroupTypesDlg(app.getMainFrame(), app.getUnitSystem());
                dlg.init(md, mgr, o);
                dlg.doModal();
            }, OccGroupTypeObj.class);
        } else if (obj instanceof Scenario scenario) {
            EditObjects.editObject(app, md, scenario, NamedMerlinObj.NAME, md.scenarios, (mgr, o) -> {
                // Unlike the other dialogs, the scenario dialog takes no unit system.
                ScenariosDlg dlg = new ScenariosDlg(app.getMainFrame());
                dlg.init(md, mgr, o);
                dlg.doModal();
            }, Scenario.class);
        } else if (obj instanceof Material) {
            // Materials go through the materials manager instead of the generic editor, and the
            // selected material is not handed over.
            ManageMaterials.UI_HOOK.getMerOp().run(app, md);
        } else if (obj instanceof JsonObj json) {
            EditObjects.editObject(app, md, json, NamedMerlinObj.NAME, md.json, (mgr, o) -> {
                JsonDlg dlg = new JsonDlg(app.getMainFrame(), app.getUnitSystem());
                dlg.init(md, mgr, o);
                dlg.doModal();
            }, JsonObj.class);
        }
    }

    /** Opens the vehicle shape editor, starting at the given shape if there is one. */
    public static void editVehicleShapes(MerlinApp app, MerlinData md, Optional<VehicleShape> init) {
        // An empty Optional opens the editor with no shape chosen.
        EditObjects.editObject(app, md, init.orElse(null), VehicleShape.PROP_NAME, md.vehicleShapes, (mgr, o) -> {
            // This dialog also receives the model in its constructor.
            VehicleShapesDlg dlg = new VehicleShapesDlg(app.getMainFrame(), md, app.getUnitSystem());
            dlg.init(md, mgr, o);
            dlg.doModal();
        }, VehicleShape.class);
    }
}

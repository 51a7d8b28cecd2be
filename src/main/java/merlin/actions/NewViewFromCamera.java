package merlin.actions;

import merlin.EntryPointFactory;
import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;
import merlin.data.camera.CameraList;

/**
 * Saves the 3D view's current camera as a new view.
 */
public class NewViewFromCamera extends ANewModelObject<Camera> {
    public static final UIHook MENU_HOOK = new UIHook(new NewViewFromCamera(false),
        Intl.intl("New View from Camera,-,Saves the current camera as a view."), EntryPointFactory.cameraIcon);
    public static final UIHook CONTEXT_HOOK = new UIHook(new NewViewFromCamera(true),
        Intl.intl("New View from Camera,-,Saves the current camera as a view in the selected group."), EntryPointFactory.cameraIcon);

    private NewViewFromCamera(boolean inSelectedGroup) {
        super(Intl.intl("New View"), CameraList.class, md -> md.cameras, md -> md.cameraNameGen, inSelectedGroup);
    }

    @Override
    protected Camera create(MerlinApp app, MerlinData md, String name) {
        Camera cam = new Camera(name);
        // Takes the main 3D view's camera state at the moment of creation; this needs the app's
        // model view.
        cam.setCameraState(app.getModelView().getMainView().getCamera().getRecord());
        return cam;
    }
}

package merlin.actions;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.IViewObj;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.scene3d.nativebuffered.OrthoCamera;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Sets the 3D view's camera to the selected view.
 */
public class ShowView extends AMerlinOp implements IEventObserver {
    public static final UIHook CONTEXT_HOOK = new UIHook(new ShowView(),
        Intl.intl("Show View,-,Looks through the selected view."));

    public ShowView() {
        SelectionObserver.add(this, IViewObj.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && md.selection.isSingleExclusive(IViewObj.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        if (!md.selection.isSingleExclusive(IViewObj.class))
            return;
        CameraRecord rec = md.selection.getSelected(IViewObj.class).iterator().next().getCameraState();
        // a camera of the view's projection first: a camera keeps its own kind of projection
        if (rec.frustum instanceof OrthoCamera.FrustumRecord)
            app.getModelView().setTopView();
        else
            app.getModelView().setPerspectiveView();
        app.getModelView().getMainView().getCamera().setRecord(rec);
        app.getModelView().repaint();
    }
}

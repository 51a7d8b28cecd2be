package merlin.actions;

import java.util.Collection;

import merlin.Intl;
import merlin.MerlinApp;
import merlin.data.MerlinData;
import merlin.data.camera.Camera;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;
import thunderheadeng.util.Events;
import thunderheadeng.util.IEventObserver;

/**
 * Sets the selected views to the 3D view's current camera.
 */
public class CaptureCamera extends AMerlinOp implements IEventObserver {
    public static final UIHook CONTEXT_HOOK = new UIHook(new CaptureCamera(),
        Intl.intl("Update View from Camera,-,Sets the selected view to the current camera."));

    public CaptureCamera() {
        // Selection events for cameras re-run update; the call below sets the enabled state before
        // any event arrives.
        SelectionObserver.add(this, Camera.class);
        update(null);
    }

    @Override
    public void update(Events events) {
        MerlinData md = MerlinApp.getAppData();
        setEnabled(md != null && md.selection.isExclusive(Camera.class));
    }

    @Override
    public void run(MerlinApp app, MerlinData md) {
        Collection<Camera> cams = md.selection.getSelected(Camera.class);
        if (cams.isEmpty())
            return;
        // The record is read before the write lock is taken, and every selected camera receives
        // this same state.
        CameraRecord rec = app.getModelView().getMainView().getCamera().getRecord();
        try (MerlinData.WriteLock lock = md.lockWrite()) {
            Undo.begin(Intl.intl("Update View"));
            // Recorded before the cameras change, so undo brings back each camera's previous
            // state.
            Undo.insertUndoEntry_restore(md, cams);
            for (Camera cam : cams)
                cam.setCameraState(rec);
            Undo.end(md);
        }
    }
}

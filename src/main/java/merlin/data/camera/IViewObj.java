package merlin.data.camera;

import thunderheadeng.scene3d.nativebuffered.CameraRecord;

/**
 * An object that holds one camera state, which a view can be set to, and can be shown in the
 * views.
 */
public interface IViewObj
{
	public void setCameraState(CameraRecord cs);

	public CameraRecord getCameraState();

	public boolean isVisible();

	public void setVisible(boolean visible);
}

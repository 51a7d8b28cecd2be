package merlin.data.camera;

import merlin.data.ICompElement;

/**
 * An object kept in the model's list of views ({@link CameraList}): a view or a tour.
 */
public interface ICameraObj extends ICompElement
{
}

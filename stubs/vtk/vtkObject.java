// Replacement for the VTK class vtk.vtkObject (VTK's Java wrapping is not served by any registry),
// written from its callers. This small pure-Java VTK has no native peers.
package vtk;

/** Base of all objects of this small pure-Java VTK. */
public class vtkObject {
    /** The manager of the Java side of VTK objects (see {@link vtkJavaMemoryManager}). */
    public static final vtkJavaMemoryManager JAVA_OBJECT_MANAGER = new vtkJavaMemoryManager();

    public vtkObject() {
        JAVA_OBJECT_MANAGER.register(this);
    }
}

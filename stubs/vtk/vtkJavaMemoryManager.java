// Replacement for the VTK class vtk.vtkJavaMemoryManager (VTK's Java wrapping is not served by
// any registry), written from its callers.
package vtk;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Keeps track of the VTK objects made from Java. In VTK, {@link #gc(boolean)} frees the native
 * objects no longer referenced from Java; the objects of this pure-Java VTK have no native part,
 * so gc only drops the records of objects the Java collector has already freed and reports how
 * many are still alive.
 */
public class vtkJavaMemoryManager {
    private final List<WeakReference<vtkObject>> d_objects = new ArrayList<>();

    synchronized void register(vtkObject obj) {
        d_objects.add(new WeakReference<>(obj));
    }

    /**
     * Forgets the objects that are no longer reachable.
     *
     * @param debug if true, prints the number of freed and live objects
     * @return the number of objects still alive
     */
    public synchronized int gc(boolean debug) {
        int freed = 0;
        for (Iterator<WeakReference<vtkObject>> it = d_objects.iterator(); it.hasNext();) {
            if (it.next().get() == null) {
                it.remove();
                freed++;
            }
        }
        if (debug)
            System.out.println("vtk gc: " + freed + " freed, " + d_objects.size() + " alive");
        return d_objects.size();
    }
}

/*
 * Answers value queries at arbitrary points and times against a DataFinder's time series. update
 * reloads the source only when its modification time has moved past the last reload. probeInterp
 * finds the time steps around the request by binary search, probes them through a VTK composite
 * probe filter, and blends two steps linearly. The datasets come from a two-entry cache, so
 * repeated queries between the same steps do not reload them. After each probe the VTK Java object
 * manager is collected at most once per GC_DELAY_MS, and the transient cache and timestamp are
 * reset on deserialization.
 */
package inferno.io.fdsout;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import javax.vecmath.Point3d;

import vtk.vtkCharArray;
import vtk.vtkCompositeDataProbeFilter;
import vtk.vtkDataArray;
import vtk.vtkDataObject;
import vtk.vtkDataSet;
import vtk.vtkFloatArray;
import vtk.vtkObject;
import vtk.vtkPointData;
import vtk.vtkPoints;
import vtk.vtkUnstructuredGrid;

public class DataInquisitor implements Serializable {
  private static final long serialVersionUID = 1L;
  private static final long GC_DELAY_MS = 1000L;

  /**
   * Holds at most two datasets, enough for the pair of time steps that one interpolation needs.
   */
  private transient List<CacheObj> d_cachePlot3dData = new ArrayList<>(2);
  private transient long d_lastGc = Long.MIN_VALUE;
  private DataFinder d_source;

  /**
   * Starts at Long.MIN_VALUE so the first update always reloads the source.
   */
  private long d_lastUpdate;

  private static record CacheObj(int tPos, vtkDataObject value) {
  }

  public DataInquisitor(DataFinder source) {
    d_source = source;
    d_lastUpdate = Long.MIN_VALUE;
  }

  public void cleanup() {
    d_cachePlot3dData.clear();
    vtkObject.JAVA_OBJECT_MANAGER.gc(false);
  }

  private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
    stream.defaultReadObject();
    // defaultReadObject does not restore transient fields, so they are rebuilt here; without this
    // the cache would be null.
    d_cachePlot3dData = new ArrayList<>(2);
    d_lastGc = Long.MIN_VALUE;
  }

  @Override
  public String toString() {
    return String.format("DataInquisitor[d_source=%s,d_lastUpdate=%s]",
            d_source.getClass().getSimpleName(), d_lastUpdate);
  }

  public double[] getTimeRange() {
    Float[] times = d_source.getTimes();
    // A single time step also yields {0, 0}, not a zero-length range at that time.
    if (times.length < 2) return new double[]{0, 0};
    return new double[]{times[0], times[times.length - 1]};
  }

  public DataFinder.Quantity[] getQuantities() {
    try {
      update();
    } catch (IOException e) { throw new RuntimeException(e); }
    return d_source.getQuantities();
  }

  public void update() throws IOException {
    if (d_lastUpdate < d_source.getLastModified()) {
      d_source.update();
      d_lastUpdate = d_source.getLastModified();
    }
  }

  public double[][] probeInterp(float t, List<Point3d> pts) {
    Float[] times = d_source.getTimes();
    if (times.length == 0) return new double[0][];
    // t is boxed and compared as a Float; a negative result encodes the insertion point as
    // -(insertAt) - 1.
    int pos = Arrays.binarySearch(times, t);

    if (0 <= pos) { return probeDirect(pos, pts); }

    int insertAt = -(pos + 1);
    // Times before the first step or after the last are clamped to the nearest step, with no
    // extrapolation.
    if (insertAt == 0) { return probeDirect(0, pts); }
    if (insertAt == times.length) { return probeDirect(insertAt - 1, pts); }

    // linear interpolation between the two surrounding time steps
    double dt = times[insertAt] - times[insertAt - 1];
    // Example: times {0, 10, 20} and t = 15 give pos -3, insertAt 2, dt 10, f1 0.5 and f0 0.5, an
    // equal blend of steps 1 and 2.
    double f1 = (t - times[insertAt - 1]) / dt;
    double f0 = 1 - f1;

    double[][] v0 = probeDirect(insertAt - 1, pts);
    double[][] v1 = probeDirect(insertAt, pts);
    // The column count comes from the first point of the earlier step; both steps must yield the
    // same arrays in the same order for the blend to line up.
    double[][] v = new double[pts.size()][v0[0].length];
    for (int j = 0; j < pts.size(); j++) {
      for (int i = 0; i < v[j].length; i++) {
        v[j][i] = f0 * v0[j][i] + f1 * v1[j][i];
      }
    }
    return v;
  }

  private vtkDataObject memoGetVtkDataAt(int tPos) {
    Optional<CacheObj> foundOpt = d_cachePlot3dData.stream()
            .filter((obj) -> obj.tPos == tPos)
            .findFirst();

    if (foundOpt.isPresent()) { return foundOpt.get().value; }

    vtkDataObject plt3dData = d_source.getVtkDataAt(tPos);
    CacheObj obj = new CacheObj(tPos, plt3dData);

    // Evicts the entry added first; hits do not reorder the list, so eviction is
    // first-in-first-out rather than least recently used.
    if (d_cachePlot3dData.size() >= 2) {
      d_cachePlot3dData.remove(0);
      assert d_cachePlot3dData.size() == 1;
    }
    d_cachePlot3dData.add(obj);
    assert 0 < d_cachePlot3dData.size() && d_cachePlot3dData.size() <= 2;

    return obj.value;
  }

  private double[][] probeDirect(int tPos, List<Point3d> ptsJava) {
    try {
      return probeDirectVTK(tPos, ptsJava);
    } finally {

      // d_lastGc starts at Long.MIN_VALUE, so the first probe always collects, and later
      // collections wait GC_DELAY_MS; in finally, a probe that throws still triggers it.
      if (d_lastGc + GC_DELAY_MS <= System.currentTimeMillis()) {
        vtkObject.JAVA_OBJECT_MANAGER.gc(false);
        d_lastGc = System.currentTimeMillis();
      }
    }
  }

  private double[][] probeDirectVTK(int tPos, List<Point3d> ptsJava) {
    vtkDataObject plt3dData = memoGetVtkDataAt(tPos);

    vtkPoints pts = new vtkPoints();
    // Coordinates are narrowed to float, three per point, to fill a three-component VTK float
    // array.
    float[] ptsJavaArr = new float[ptsJava.size() * 3];
    int ix = 0;
    for (Point3d p : ptsJava) {
      ptsJavaArr[ix++] = (float) p.x;
      ptsJavaArr[ix++] = (float) p.y;
      ptsJavaArr[ix++] = (float) p.z;
    }

    vtkFloatArray vtkArray = new vtkFloatArray();
    vtkArray.SetNumberOfComponents(3);
    vtkArray.SetJavaArray(ptsJavaArr);
    pts.SetData(vtkArray);

    vtkUnstructuredGrid ptsGrid = new vtkUnstructuredGrid();
    ptsGrid.SetPoints(pts);

    vtkCompositeDataProbeFilter probe = new vtkCompositeDataProbeFilter();
    probe.SetSourceData(plt3dData);
    probe.SetInputData(ptsGrid);
    // Keeps arrays that exist in only some pieces of the composite source instead of dropping
    // them.
    probe.SetPassPartialArrays(true);
    probe.Update();

    return dataSetToArray(probe.GetOutput());
  }

  private double[][] dataSetToArray(vtkDataSet ds) {
    int n = (int) ds.GetNumberOfPoints();
    vtkPointData pd = ds.GetPointData();
    int numArrays = pd.GetNumberOfArrays();
    // One row per probed point and one column per point-data array, in the probe output's own
    // array order.
    double[][] values = new double[(int) ds.GetNumberOfPoints()][numArrays];
    for (int ai = 0; ai < numArrays; ai++) {
      vtkDataArray array = pd.GetArray(ai);
      if (array instanceof vtkFloatArray) {
        float[] arr = ((vtkFloatArray) array).GetJavaArray();
        for (int i = 0; i < n; i++) {
          values[i][ai] = arr[i];
        }
      } else if (array instanceof vtkCharArray) {
        char[] arr = ((vtkCharArray) array).GetJavaArray();
        for (int i = 0; i < n; i++) {
          values[i][ai] = arr[i];
        }
      } else {
        for (int i = 0; i < n; i++) {
          values[i][ai] = array.GetTuple1(i);
        }
      }
    }

    return values;
  }
}

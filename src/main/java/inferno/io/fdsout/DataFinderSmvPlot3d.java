/*
 * Reads PLOT3D output listed in an .smv index file and turns it into VTK grids. update parses the
 * index's XYZ and PL3D sections, loads each mesh's grid coordinates and blank flags once, and
 * groups the per-file metadata by time step with a sorted array of the distinct times.
 * getVtkDataAt takes an index into that sorted array, loads the Q file of every mesh listed at
 * that time, and builds one rectilinear grid per mesh carrying five quantity arrays plus an
 * embedded-solid array. The XYZ data is shared across all times, while Q values are read again on
 * each call.
 */
package inferno.io.fdsout;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import thunderheadeng.util.SmvParseUtil;

import vtk.vtkDataObject;
import vtk.vtkFloatArray;
import vtk.vtkMultiPieceDataSet;
import vtk.vtkRectilinearGrid;

public class DataFinderSmvPlot3d implements DataFinder, Serializable {
  private static final long serialVersionUID = 1L;

  private File d_smvFile;
  /**
   * Distinct time steps in ascending order; getVtkDataAt's timeIndex indexes this array, and the
   * same values key d_metaAtTimes.
   */
  private Float[] d_times;
  private Map<Float, List<Pl3dMeta>> d_metaAtTimes;
  /**
   * Grid data indexed by mesh id minus one; it stays empty until update runs.
   */
  private XyzData[] d_xyzForMesh;

  public DataFinderSmvPlot3d(File f) {
    d_smvFile = f;
    d_times = new Float[0];
    d_metaAtTimes = new HashMap<>();
    d_xyzForMesh = new XyzData[0];
  }

  @Override
  public String getSourceFile() {
    return d_smvFile.getPath();
  }

  @Override
  public long getLastModified() {
    return d_smvFile.lastModified();
  }

  public boolean hasMeshData() {
    return d_xyzForMesh != null && d_xyzForMesh.length != 0;
  }

  @Override
  public void update() throws IOException {
    Collection<SmvParseUtil.ISmvSectionData> smvSectionData =
        SmvParseUtil.parseSmv(
            d_smvFile.toString(),
            new SmvParseUtil.SmvSectionType[] {SmvParseUtil.SmvSectionType.XYZ, SmvParseUtil.SmvSectionType.PL3D});

    List<SmvParseUtil.XYZSectionData> xyzSections =
        smvSectionData.stream()
            .filter(sec -> sec instanceof SmvParseUtil.XYZSectionData)
            .map(sec -> (SmvParseUtil.XYZSectionData) sec)
            .collect(Collectors.toList());

    // Sized to the number of XYZ sections and filled at meshId - 1, so mesh ids must run from 1 to
    // n; an id above n throws ArrayIndexOutOfBoundsException and a gap leaves a null slot.
    d_xyzForMesh = new XyzData[xyzSections.size()];
    for (SmvParseUtil.XYZSectionData xyz : xyzSections) {
      d_xyzForMesh[xyz.meshId - 1] = loadXyz(new File(d_smvFile.getParentFile(), xyz.getFilename()));
    }

    List<SmvParseUtil.Pl3dSectionData> pl3dSections =
        smvSectionData.stream()
            .filter(sec -> sec instanceof SmvParseUtil.Pl3dSectionData)
            .map(sec -> (SmvParseUtil.Pl3dSectionData) sec)
            .collect(Collectors.toList());
    d_metaAtTimes = new HashMap<>();

    for (SmvParseUtil.Pl3dSectionData pl3d : pl3dSections) {
      // Sections that share the same float time step end up in one list, one entry per mesh file.
      List<Pl3dMeta> metas = d_metaAtTimes.computeIfAbsent(pl3d.timeStep, t -> new ArrayList<>());
      metas.add(pl3dSectionInfoToPl3dMeta(pl3d));
    }

    d_times = new Float[d_metaAtTimes.size()];
    d_metaAtTimes.keySet().toArray(d_times);
    Arrays.sort(d_times);
  }

  /**
   * A single read call must return the full count or this throws; the buffer uses the platform's
   * native byte order and is rewound so callers read from its start.
   */
  private static ByteBuffer readBytes(FileChannel srcFile, int bytes) throws IOException {
    ByteBuffer bb = ByteBuffer.allocate(bytes);
    bb.order(ByteOrder.nativeOrder());
    int read = srcFile.read(bb);
    if (read != bytes) throw new IOException("Unexpected end of file.");
    bb.position(0);
    return bb;
  }

  /**
   * Reads a Fortran unformatted record: a 4-byte length, that many bytes of data, then the length
   * repeated; the tail check runs only when assertions are enabled.
   */
  private static ByteBuffer readFortBlock(FileChannel srcFile) throws IOException {
    ByteBuffer szBuff = readBytes(srcFile, 4);
    int sz = szBuff.getInt();
    ByteBuffer data = readBytes(srcFile, sz);
    ByteBuffer szTailBuff = readBytes(srcFile, 4);
    assert (sz == szTailBuff.getInt());
    return data;
  }

  public static XyzData loadXyz(File f) throws IOException {
    FileInputStream strm = new FileInputStream(f);
    FileChannel chn = strm.getChannel();
    ByteBuffer bb = readFortBlock(chn);
    assert (bb.limit() == 3 * 4);
    // Point counts along i, j and k.
    int ibar1 = bb.getInt();
    int jbar1 = bb.getInt();
    int kbar1 = bb.getInt();

    bb.clear();
    // The second record holds all x values, then all y, then all z, then one int blank flag per
    // point, each in Fortran order with i varying fastest. Example: 2×3×4 points give 24 floats
    // per coordinate plus 24 ints, 384 bytes in all.
    bb = readFortBlock(chn);

    float[] xs = new float[ibar1];
    // Each (j,k) row overwrites xs, so xs keeps the x values of the last row; the grid is built as
    // rectilinear, where every row holds the same x values.
    for (int k = 0; k < kbar1; k++) {
      for (int j = 0; j < jbar1; j++) {
        for (int i = 0; i < ibar1; i++) {
          xs[i] = bb.getFloat();
        }
      }
    }

    float[] ys = new float[jbar1];
    float y = Float.NaN;
    for (int k = 0; k < kbar1; k++) {
      for (int j = 0; j < jbar1; j++) {
        for (int i = 0; i < ibar1; i++) {
          y = bb.getFloat();
        }
        // ys[j] takes the y of the last point in row j and is overwritten for each k, since on a
        // rectilinear grid y depends only on j.
        ys[j] = y;
      }
    }

    float[] zs = new float[kbar1];
    float z = Float.NaN;
    for (int k = 0; k < kbar1; k++) {
      for (int j = 0; j < jbar1; j++) {
        for (int i = 0; i < ibar1; i++) {
          z = bb.getFloat();
        }
      }
      // In the same way, zs[k] takes the last z read within plane k.
      zs[k] = z;
    }

    // Stored as [i][j][k] though read with i fastest; getVtkDataAt flattens it back in that same
    // order.
    int[][][] blanks = new int[ibar1][jbar1][kbar1];
    for (int k = 0; k < kbar1; k++) {
      for (int j = 0; j < jbar1; j++) {
        for (int i = 0; i < ibar1; i++) {
          blanks[i][j][k] = bb.getInt();
        }
      }
    }

    strm.close();
    return new XyzData(ibar1, jbar1, kbar1, xs, ys, zs, blanks);
  }

  public static QData loadQ(Pl3dMeta meta, XyzData xyz, File f) throws IOException {
    FileInputStream strm = new FileInputStream(f);
    FileChannel chn = strm.getChannel();

    ByteBuffer bb = readFortBlock(chn);
    assert (bb.limit() == 3 * 4);
    int ibar1 = bb.getInt();
    int jbar1 = bb.getInt();
    int kbar1 = bb.getInt();

    bb.clear();
    bb = readFortBlock(chn); // four-float header block, skipped
    assert (bb.limit() == 4 * 4);

    bb = readFortBlock(chn); // Q values
    // Five floats per point; for example, 2×3×4 points give 120 floats, 480 bytes.
    assert (bb.limit() == ibar1 * jbar1 * kbar1 * 5 * 4);

    float[] values = new float[ibar1 * jbar1 * kbar1 * 5];
    // asFloatBuffer keeps the native order set in readBytes. The values are quantity-major, with
    // all points of quantity 0 first, then quantity 1 and so on, which getVtkDataAt relies on when
    // slicing at iq * nflat.
    bb.asFloatBuffer().get(values);

    strm.close();
    return new QData(ibar1, jbar1, kbar1, values);
  }

  @Override
  public DataFinder.Quantity[] getQuantities() {
    // Quantities come from the first entry at the earliest time, so every file is taken to list
    // the same ones; the result is empty when update found no PL3D sections.
    if (d_times.length == 0) return new DataFinder.Quantity[0];
    List<Pl3dMeta> metas = d_metaAtTimes.get(d_times[0]);
    if (metas.isEmpty()) return new DataFinder.Quantity[0];
    Pl3dMeta meta = metas.get(0);
    return meta.params.toArray(new Quantity[meta.params.size()]);
  }

  @Override
  public Float[] getTimes() {
    return d_times;
  }

  private static Pl3dMeta pl3dSectionInfoToPl3dMeta(SmvParseUtil.Pl3dSectionData section) {
    List<Quantity> params = new ArrayList<>();
    for (String[] quant : section.quantInfos) {
      params.add(new Quantity(quant[0], quant[1], quant[2]));
    }
    return new Pl3dMeta(section.timeStep, section.meshId, section.fileName, params);
  }

  private static class Pl3dMeta implements Serializable {
    private static final long serialVersionUID = 1L;
    public final float t;
    public final int mesh;
    public final String fn;
    public final List<Quantity> params;

    public Pl3dMeta(float t, int mesh, String fn, List<Quantity> params) {
      this.t = t;
      this.mesh = mesh;
      this.fn = fn;
      this.params = params;
    }

    @Override
    public String toString() {
      return String.format("Pl3dMeta[t=%s,mesh=%s,fn=%s,params=%s]", t, mesh, fn, params);
    }
  }

  @Override
  public vtkDataObject getVtkDataAt(int timeIndex) {
    List<Pl3dMeta> metas = d_metaAtTimes.get(d_times[timeIndex]);

    vtkMultiPieceDataSet data = new vtkMultiPieceDataSet();
    data.SetNumberOfPieces(metas.size());

    int pieceId = 0;

    for (Pl3dMeta meta : metas) {
      XyzData xyz = null;
      QData qdata;

      try {
        // A mesh id beyond the loaded XYZ data lands here and is reported as missing XYZ output.
        xyz = d_xyzForMesh[meta.mesh - 1];
        qdata = null;
      } catch (ArrayIndexOutOfBoundsException e) {
        throw new Error("XYZ data not found. FDS parameter WRITE_XYZ=.TRUE. required.", e);
      }

      try {
        qdata = loadQ(meta, xyz, new File(d_smvFile.getParentFile(), meta.fn));
      } catch (IOException e) { e.printStackTrace(); }
      // A Q file that fails to load is printed and skipped; pieceId is not advanced, so later
      // meshes shift down and the trailing pieces stay unset.
      if (qdata == null) continue;

      vtkFloatArray xCoords = new vtkFloatArray();
      xCoords.SetJavaArray(xyz.xs);

      vtkFloatArray yCoords = new vtkFloatArray();
      yCoords.SetJavaArray(xyz.ys);

      vtkFloatArray zCoords = new vtkFloatArray();
      zCoords.SetJavaArray(xyz.zs);

      vtkRectilinearGrid grid = new vtkRectilinearGrid();
      // The dimensions come from the coordinate array lengths, which equal ibar1, jbar1 and kbar1
      // from loadXyz.
      grid.SetDimensions(xyz.xs.length, xyz.ys.length, xyz.zs.length);
      grid.SetXCoordinates(xCoords);
      grid.SetYCoordinates(yCoords);
      grid.SetZCoordinates(zCoords);
      int nflat = qdata.kbar1 * qdata.jbar1 * qdata.ibar1;
      // Exactly five quantities are added, so meta.params needs at least five entries; quantity iq
      // occupies values iq*nflat through (iq+1)*nflat-1.
      for (int iq = 0; iq < 5; iq++) {
        Quantity param = meta.params.get(iq);
        vtkFloatArray q = new vtkFloatArray();
        q.SetName(String.format("%s (%s)", param.friendlyName, param.unit));
        float[] jArr = new float[nflat];
        System.arraycopy(qdata.valuesIJKQ, iq * nflat, jArr, 0, nflat);
        q.SetJavaArray(jArr);
        grid.GetPointData().AddArray(q);
      }
      {
        vtkFloatArray q = new vtkFloatArray();
        q.SetName("Embedded Solid");
        float[] blanksFlat = new float[nflat];
        int n = 0;
        // Flattened with i fastest to match VTK's point order for a rectilinear grid, where x
        // varies fastest.
        for (int k = 0; k < xyz.kbar1; k++) {
          for (int j = 0; j < xyz.jbar1; j++) {
            for (int i = 0; i < xyz.ibar1; i++) {
              blanksFlat[n] = xyz.blanks[i][j][k];
              n++;
            }
          }
        }
        q.SetJavaArray(blanksFlat);
        grid.GetPointData().AddArray(q);
      }

      data.SetPiece(pieceId++, grid);
    }

    return data;
  }
}

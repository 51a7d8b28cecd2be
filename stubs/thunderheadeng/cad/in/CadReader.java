// Stand-in for the maker's CAD import library (not served by any registry; CAD import is not
// rebuilt), written from its callers. It reads the mesh formats, Wavefront OBJ (through the
// de.javagl:obj reader) and STL (ASCII and binary); the CAD and BIM formats need the library
// itself and are refused.
package thunderheadeng.cad.in;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;

import javax.vecmath.Point3d;

import de.javagl.obj.FloatTuple;
import de.javagl.obj.Obj;
import de.javagl.obj.ObjFace;
import de.javagl.obj.ObjGroup;
import de.javagl.obj.ObjReader;

import thunderheadeng.geometry.objs.GeomUtil;
import thunderheadeng.geometry.objs.IGeom;
import thunderheadeng.geometry.objs.Mesh;
import thunderheadeng.geometry.objs.NGon;

/** Reads the faces of a geometry file, in the file's own units and coordinates. */
public final class CadReader {
    private CadReader() {
    }

    /** A named part of a file (an OBJ group; the whole of an STL file) and its faces. */
    public static final class Part {
        public final String name;
        public final IGeom geom;

        Part(String name, IGeom geom) {
            this.name = name;
            this.geom = geom;
        }
    }

    /**
     * @return the parts of the file that hold faces, in file order
     * @throws IOException when the file cannot be read, or its format needs the CAD library
     */
    public static List<Part> read(File f) throws IOException {
        String name = f.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        switch (dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT)) {
        case "obj":
            return readObj(f, base);
        case "stl":
            return List.of(new Part(base, readStl(f)));
        default:
            throw new IOException("Cannot read " + name + ": its format needs the CAD import library, which is not available in this build.");
        }
    }

    private static List<Part> readObj(File f, String base) throws IOException {
        Obj obj;
        try (InputStream in = new FileInputStream(f)) {
            obj = ObjReader.read(in);
        }
        Point3d[] pts = new Point3d[obj.getNumVertices()];
        for (int m = 0; m < pts.length; m++) {
            FloatTuple v = obj.getVertex(m);
            pts[m] = new Point3d(v.getX(), v.getY(), v.getZ());
        }
        List<Part> parts = new ArrayList<>();
        for (int g = 0; g < obj.getNumGroups(); g++) {
            ObjGroup group = obj.getGroup(g);
            // triangles and quads in one mesh each, other polygons on their own
            List<Integer> tris = new ArrayList<>(), quads = new ArrayList<>();
            List<IGeom> geoms = new ArrayList<>();
            for (int m = 0; m < group.getNumFaces(); m++) {
                ObjFace face = group.getFace(m);
                int n = face.getNumVertices();
                if (n == 3 || n == 4) {
                    for (int k = 0; k < n; k++)
                        (n == 3 ? tris : quads).add(face.getVertexIndex(k));
                } else if (n > 4) {
                    Point3d[] poly = new Point3d[n];
                    for (int k = 0; k < n; k++)
                        poly[k] = pts[face.getVertexIndex(k)];
                    geoms.add(new NGon(poly));
                }
            }
            if (!quads.isEmpty())
                geoms.add(0, new Mesh(pts, quads.stream().mapToInt(Integer::intValue).toArray(), Mesh.QUADS).fix());
            if (!tris.isEmpty())
                geoms.add(0, new Mesh(pts, tris.stream().mapToInt(Integer::intValue).toArray(), Mesh.TRIANGLES).fix());
            if (!geoms.isEmpty())
                parts.add(new Part("default".equals(group.getName()) ? base : group.getName(), GeomUtil.group(geoms)));
        }
        return parts;
    }

    /** The triangles of an STL file: binary when its size is that of its triangle count, else ASCII. */
    private static IGeom readStl(File f) throws IOException {
        byte[] bytes = Files.readAllBytes(f.toPath());
        ByteBuffer buf = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        List<Point3d> pts = new ArrayList<>();
        if (bytes.length >= 84 && bytes.length == 84 + 50L * Integer.toUnsignedLong(buf.getInt(80))) {
            for (int t = 84; t < bytes.length; t += 50)
                for (int k = 0; k < 3; k++)
                    pts.add(new Point3d(buf.getFloat(t + 12 + 12 * k), buf.getFloat(t + 16 + 12 * k), buf.getFloat(t + 20 + 12 * k)));
        } else {
            try (Scanner s = new Scanner(new String(bytes, "US-ASCII")).useLocale(Locale.ROOT)) {
                while (s.hasNext())
                    if (s.next().equals("vertex"))
                        pts.add(new Point3d(s.nextDouble(), s.nextDouble(), s.nextDouble()));
            } catch (RuntimeException e) {
                throw new IOException("Cannot read " + f.getName() + ": not an STL file.", e);
            }
        }
        if (pts.isEmpty() || pts.size() % 3 != 0)
            throw new IOException("Cannot read " + f.getName() + ": not an STL file.");
        int[] ix = new int[pts.size()];
        for (int m = 0; m < ix.length; m++)
            ix[m] = m;
        return new Mesh(pts.toArray(new Point3d[0]), ix, Mesh.TRIANGLES).fix();
    }
}
